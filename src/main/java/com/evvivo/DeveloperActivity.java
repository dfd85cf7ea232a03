package com.evvivo;

/**
 * Class which shows the Developer page.
 */
public class DeveloperActivity extends BrowserActivity {

	@Override
	public String getLaunchInfo() {
		return "launch-developer";
	}

	@Override
	public String getPageTrackInfo() {
		return "developer";
	}
}
