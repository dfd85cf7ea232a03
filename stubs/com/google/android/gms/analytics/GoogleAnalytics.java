/*
 * Stand-in for Google Analytics (play-services-analytics is not served): it sends nowhere, its
 * trackers write each hit to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(final Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * @param configResId the tracker's configuration (an xml resource), which the stand-in does not read
	 */
	public Tracker newTracker(final int configResId) {
		return new Tracker();
	}
}
