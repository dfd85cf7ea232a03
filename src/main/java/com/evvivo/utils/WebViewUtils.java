/*
 * Configures a WebView for the app's pages: storage, JavaScript, a JavaScript bridge named
 * "platform", debugging for debuggable builds, optional touch, progress and page-load listeners, a
 * background colour and a fixed user agent. Its download listener turns downloads into launches.
 * The AR link mime type opens CamActivity with a launchInfo extra, and any other type opens an
 * ACTION_VIEW intent. The optional CamLaunchActivity is told when a launch starts or is discarded.
 * The view's context must be an Activity, because it is cast and used to start activities and to
 * post work to the UI thread.
 */
package com.evvivo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evvivo.CamActivity;
import com.evvivo.R;
import com.evvivo.views.DefaultWebViewClient;

import java.util.Locale;

public class WebViewUtils {

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public static final void enableDefaults(final WebView webView,
												 final View.OnTouchListener touchListener,
												 final DefaultWebViewClient.PageLoadedListener pageLoadedListener,
												 final OnProgressChangedListener onProgressChangedListener,
												 final int backgroundColor,
												 final ActionTracker.CamLaunchActivity launchActivity
												 ) {

		final Context context = webView.getContext();
		// Throws ClassCastException if the WebView was created with a context that is not an
		// Activity.
		final Activity activity = (Activity) context;

		WebSettings settings = webView.getSettings();


		settings.setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Before KitKat the database location is set explicitly under the app's files
			// directory; from KitKat on, WebView manages it itself.
			settings.setDatabasePath(context.getFilesDir().getPath() + "/data/" + context.getPackageName() + "/databases");
		}

		// Below API 17 a page's scripts reach every public method of the bridge through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JsPlatformInterface(activity), JsPlatformInterface.INTERFACE_NAME);
		}

		/* enable debug and action-bar-hack for debuggable builds */
		if ( (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

			try {
				View homeButton = activity.getWindow().getDecorView().findViewById(android.R.id.home);
				if (homeButton != null) {
					View parent = (View) homeButton.getParent();
					parent.setContentDescription("actionbar-home");
				}

				/* enable remote debugging */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					// This setting is static, so it turns on debugging for every WebView in the
					// process.
					WebView.setWebContentsDebuggingEnabled(true);

				}
			}
			catch(Exception e) {
				// A failure here is reported, and the rest of the configuration still runs.
				ActionTracker.trackException(activity, e);
			}
		}

		if (touchListener != null) {
			webView.setOnTouchListener(touchListener);
		}

		webView.setBackgroundColor(backgroundColor);

		webView.setDownloadListener(new DownloadListener() {

			// One per configured WebView. It holds the URL being launched, so a repeated request
			// for the same URL, compared ignoring case, is dropped until the posted launch runs.
			private String currentlyRequestingUrl = null;

			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
					final String mimetype, final long contentLength) {

				// if ViewCam was already closed or the url is already requested, discard request
				if (activity == null || activity.isFinishing() || url == null || url.equalsIgnoreCase(currentlyRequestingUrl)) {

					// Dropped requests are still reported to the launch activity as failed.
					if (launchActivity != null) {
						launchActivity.onCamLaunchFailed();
					}

					return;
				}

				if (launchActivity != null) {
					launchActivity.onCamLaunchStarted();
				}

				// remember the url, the webview may request the same url multiple times
				currentlyRequestingUrl = url;

				Intent intent;
				// The mime type is compared, ignoring case, with the ARLink_mimeType string
				// resource. This alone decides between CamActivity and a generic viewer.
				final boolean isFileArLink = mimetype.equalsIgnoreCase(context.getString(R.string.ARLink_mimeType));

				if (isFileArLink) {
					intent = new Intent(activity, CamActivity.class);
				}
				else {
					intent = new Intent(Intent.ACTION_VIEW);
				}

				if (isFileArLink) {
					// Without a launch activity the source defaults to LAUNCH_ARLINK. A launch
					// activity that returns null leaves out the extra entirely.
					String launchInfo = ActionTracker.CamLaunchActivity.LAUNCH_ARLINK;
					if (launchActivity != null) {
						launchInfo = launchActivity.getLaunchInfo();
					}

					if (launchInfo != null) {
						intent.putExtra("launchInfo", launchInfo);
					}
				}

				intent.setData(Uri.parse(url));

				// This try block covers only posting the Runnable. startActivity runs later inside
				// run, outside this catch.
				try {
					final Intent launchIntent = intent;

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							activity.startActivity(launchIntent);
							// Cleared after the launch so the same URL can be requested again.
							currentlyRequestingUrl = null;
						}
					});


				}
				catch (Exception e) {
					ActionTracker.trackException(activity, e);
					currentlyRequestingUrl = null;

					if (launchActivity != null) {
						launchActivity.onCamLaunchFailed();
					}
				}

			}
		});

		if (onProgressChangedListener != null) {
			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int newProgress) {

					if (onProgressChangedListener != null) {
						onProgressChangedListener.onProgressChanged(view, newProgress);
					}
				}

			});
		}

		if (pageLoadedListener != null) {
			webView.setWebViewClient(new DefaultWebViewClient(activity, pageLoadedListener));
		}

		settings.setAppCacheEnabled(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		// enable plugins on older android versions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    settings.setPluginState(WebSettings.PluginState.ON);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


			// Builds a lowercase language tag from the configuration locale, so en_US becomes
			// "en-us". It falls back to "en-gb" if reading the locale fails.
			String locale = "en-gb";
			try {
				locale = context.getResources().getConfiguration().locale.toString().replace("_", "-").toLowerCase(Locale.getDefault());
			} catch (Exception e) {
			}

			// From KitKat on, the WebView's own user agent is replaced by this fixed string, which
			// reports Android 4.4 and the device locale.
			String defaultUserAgent = "Mozilla/5.0 (Linux; U; Android 4.4; " + locale
					+ " ManylandWebView) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
			settings.setUserAgentString(defaultUserAgent);

		}
	}

	/**
	 * search the direct children of the given view group for a WebView
	 * 
	 * @param view
	 * @return null if not found, otherwise reference to WebView
	 */
	public static WebView getWebView(final ViewGroup view) {

		// Checks only direct children and returns the first WebView found.
		for (int cnt = 0; cnt < view.getChildCount(); cnt++) {
			if (view.getChildAt(cnt) instanceof WebView) {
				return (WebView) (view.getChildAt(cnt));
			}
		}

		return null;
	}

	@SuppressWarnings("unused")
	private static class JsPlatformInterface {

		/**
		 * Pages reach this object as the global "platform", for example
		 * platform.openInBrowser(url).
		 */
		public static final String INTERFACE_NAME = "platform";
		private final Activity mActivity;

		public JsPlatformInterface(final Activity activity) {
			mActivity = activity;
		}

		@JavascriptInterface
		public boolean openInBrowser(String url) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Pages name any url, so only activities that accept links from a browser open it.
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setData(Uri.parse(url));
			mActivity.startActivity(i);

			return true;
		}

	}

	/**
	 * Receives WebChromeClient progress values, from 0 to 100.
	 */
	public interface OnProgressChangedListener {
		void onProgressChanged(final WebView view, final int newProgress);
	}
}
