/*
 * Stand-in for the AR engine's web view of the SDK: a plain WebView that loads the world's url.
 */
package com.evvivo.architect;

import android.content.Context;
import android.webkit.WebView;

class ArchitectWebView extends WebView {

	ArchitectWebView(final Context context) {
		super(context);
	}

	void loadArchitectFileFromUrl(final String url) {
		loadUrl(url);
	}

	void clearJSCache() {
		clearCache(false);
	}

	void finishedLoading() {
	}
}
