package com.evvivo;

/**
 * Class which shows the Debug page.
 */
public class DebugActivity extends BrowserActivity {

	@Override
	public String getLaunchInfo() {
		return "launch-debug";
	}

	@Override
	public String getPageTrackInfo() {
		return "debug";
	}
}
