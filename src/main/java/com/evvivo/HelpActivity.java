/*
 * Reuses BrowserActivity, supplying only fixed launch and page-tracking strings for help.
 */
package com.evvivo;

public class HelpActivity extends BrowserActivity {
    @Override
    public String getLaunchInfo() {
        return "launch-help";
    }

    @Override
    public String getPageTrackInfo() {
        return "help";
    }
}
