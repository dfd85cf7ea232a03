/*
 * Stand-in for Google Analytics' tracker: writes each hit, with its screen name, to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	static final String TAG = "Analytics";

	private String screenName;

	Tracker() {
	}

	public void setScreenName(final String screenName) {
		this.screenName = screenName;
	}

	public void send(final Map<String, String> hit) {
		Log.i(TAG, "screen=" + screenName + " " + hit);
	}
}
