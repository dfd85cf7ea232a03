/*
 * Forwards a WebView's page-finished and page-error callbacks to a PageLoadedListener, after the
 * base WebViewClient handling has run. Both callbacks are dropped once the given activity is
 * finishing. The error hook is the four-argument onReceivedError, which passes an int error code,
 * a description and the failing url on to the listener unchanged.
 */
package com.evvivo.views;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports each finished page and each page error to a {@link PageLoadedListener}, while its activity is not finishing.
 */
public class DefaultWebViewClient extends WebViewClient {

	private final Activity activity;
	private final PageLoadedListener pageLoadedListener;

	public DefaultWebViewClient(final Activity activity, final PageLoadedListener pageLoadedListener) {
		this.activity = activity;
		this.pageLoadedListener = pageLoadedListener;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// Checked on each event, because page callbacks can still arrive after the activity has
		// started finishing.
		if (!activity.isFinishing()) {
			pageLoadedListener.onPageLoaded(view, url);
		}
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (!activity.isFinishing()) {
			pageLoadedListener.onPageError(view, errorCode, description, failingUrl);
		}
	}

	public interface PageLoadedListener {
		void onPageLoaded(WebView view, String url);

		void onPageError(WebView view, int errorCode, String description, String failingUrl);
	}
}
