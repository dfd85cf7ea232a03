/*
 * Sends screen-view, event and exception hits to Google Analytics through one static Tracker,
 * built on first use from the global_tracker XML resource and then shared by all three sending
 * methods. Activities take part in page tracking by implementing PageLaunchActivity, whose
 * getPageTrackInfo value becomes the screen name. A camera launch reports a screen named "cam_"
 * plus the world's id, and a provider_stats event labelled with the launch source. JSON read
 * errors are passed to trackException, which swallows any failure of its own so reporting never
 * throws to callers.
 */
package com.evvivo.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.evvivo.R;
import com.evvivo.sdk.AbstractArchitectCamActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ActionTracker {

	private static final String PAGE_TRACK_CAM_PREFIX = "cam_";
	private static final String PAGE_TRACK_CAM_ARL_ATTR_TRACKING_ID = "id";

	/**
	 * Shared by every sending method: whichever call first finds it null creates it, and later
	 * calls reuse it.
	 */
	private static Tracker mTracker;

	/**
	 * Only PageLaunchActivity implementations are tracked. A null page info sends nothing, so an
	 * activity can skip tracking for an instance by returning null.
	 */
	public static void trackPageView(final Activity activity) {

			if (activity != null && activity instanceof PageLaunchActivity) {

				if (mTracker == null) {
					mTracker = GoogleAnalytics.getInstance(activity).newTracker(R.xml.global_tracker);
				}

				if (activity instanceof PageLaunchActivity) {
					String info = ((PageLaunchActivity) activity).getPageTrackInfo();

					if (info != null) {
						mTracker.setScreenName(info);
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					}

				}
			}

	}

	/**
	 * Example: for a world {"id":"abc"} it sets screen name "cam_abc", sends a screen view, then
	 * sends an event with category provider_stats, action "abc", label info and value 1. Nothing
	 * is sent when the id key is missing or the id is blank after trimming.
	 */
	public static void trackPageViewCam(final AbstractArchitectCamActivity camActivity, 
										final JSONObject architectWorld,
										String info
										) {

			if (mTracker == null) {
				mTracker = GoogleAnalytics.getInstance(camActivity).newTracker(R.xml.global_tracker);
			}

			if (camActivity != null && architectWorld != null && architectWorld.has(PAGE_TRACK_CAM_ARL_ATTR_TRACKING_ID)) {
				
				try {
					
					// A caller that gives no launch source is counted as an AR link launch.
					if (info == null) {
						info = CamLaunchActivity.LAUNCH_ARLINK;
					}
					
					String trackingId = architectWorld.getString(PAGE_TRACK_CAM_ARL_ATTR_TRACKING_ID);
					if (trackingId != null && trackingId.trim().length() > 0) {
						mTracker.setScreenName(PAGE_TRACK_CAM_PREFIX + trackingId);
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
						mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("provider_stats")
								.setAction(trackingId)
								.setLabel(info)
								.setValue(1L)
								.build());
					}
				} catch (JSONException e) {
					// A JSON read failure is reported as a non-fatal exception instead of being
					// thrown to the caller.
					trackException(camActivity, e);
				}

			}
	}

	public static void trackActivityStart(final Activity activity) {

	}

	public static void trackActivityStop(Activity activity) {

	}

	/**
	 * The description comes from StandardExceptionParser, built from the current thread's name and
	 * the exception, and is sent as non-fatal. A null context or exception sends nothing, and any
	 * failure while building or sending is ignored.
	 */
	public static void trackException(final Context context, final Exception e) {

			if (context != null && e != null) {

				try {
					if (mTracker == null) {
						mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
					}
					mTracker.send(new HitBuilders.ExceptionBuilder()
							.setDescription(new StandardExceptionParser(context, null).getDescription(Thread
									.currentThread().getName(), e))
							.setFatal(false)
							.build());
				} catch (Exception ignore) {
				}

			}
	}

	/**
	 * PAGE_* values are ready-made screen names for getPageTrackInfo to return.
	 */
	public interface PageLaunchActivity {
		public String PAGE_HOME = "home";
		public String PAGE_HELP = "help";
		public String PAGE_ABOUT = "about";
		public String PAGE_DEVELOPER = "developer";
		public String PAGE_DEBUG = "debug";

		public String getPageTrackInfo();
	}

	/**
	 * interface to signal the activity, that it is used or launched for given to launch a cam tab
	 */
	public interface CamLaunchActivity {

		/**
		 * LAUNCH_* strings name where a camera launch came from. They travel as the launchInfo
		 * intent extra and become the event label in trackPageViewCam.
		 */
		public String LAUNCH_HELP = "launch-help";
		public String LAUNCH_ABOUT = "launch-about";
		public String LAUNCH_DEBUG = "launch-debug";
		public String LAUNCH_DEVELOPER = "launch-developer";
		public String LAUNCH_SEARCH = "launch-search";
		public String LAUNCH_ARLINK = "launch-arlink";
		public String LAUNCH_FAVORITE = "launch-favorite";

		public String LAUNCH_CAMINTERNAL = "launch-arlink-cam";
		public String LAUNCH_FEATURE = "launch-feature";
		public String LAUNCH_FAVORITE_HOMESCREEN = "launch-favorite-homescreen";
		public String LAUNCH_INTEROPERABILITY = "launch-interop";

		public String getLaunchInfo();

		/**
		 * The download listener in WebViewUtils calls onCamLaunchStarted before it starts a
		 * launch. It calls onCamLaunchFailed when a request is discarded or posting the launch
		 * fails.
		 */
		public void onCamLaunchStarted();

		public void onCamLaunchFailed();
	}
}
