package com.evvivo;

/**
 * Class which shows the About page.
 */
public class AboutActivity extends BrowserActivity {

	@Override
	public String getLaunchInfo() {
		return "launch-about";
	}

	@Override
	public String getPageTrackInfo() {
		return "about";
	}
}
