/*
 * Drives page loading for an ArchitectWebView: it routes navigations, serves the architect.js
 * script locally, and tracks load state in flags that the navigation, page-start, page-finish and
 * error callbacks share. onPageStarted records the URL and marks the page not ready.
 * onPageFinished marks it ready and notifies registered world-loaded listeners. onReceivedError
 * raises a failure flag that suppresses those success notifications until reset() clears it.
 */
package com.evvivo.architect;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ArchitectWebViewClient extends WebViewClient {

    private static final String TAG = "ArchitectWebViewClient";

    private String pageUrl;
    /**
     * Starts true so that a navigation before any page load does not trigger a JS cache clear;
     * isLoadingFinished still reports false until pageStarted is set.
     */
    private boolean pageReady = true;
    private boolean jsCacheClearPending = false;
    private boolean pageStarted = false;
    private boolean loadFailed = false;
    private final List<ArchitectView.ArchitectWorldLoadedListener> worldLoadedListeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A navigation that arrives while the current page is still loading first clears the
        // view's JS cache and records that for onPageFinished.
        if (!pageReady) {
            jsCacheClearPending = true;
            ((ArchitectWebView) view).clearJSCache();
        }
        try {
            if (url.startsWith("intent://")) {
                view.loadUrl(url.replace("intent://", "http://"));
                return true;
            } else if (url.startsWith("http")) {
                pageReady = false;
                ((ArchitectWebView) view).loadArchitectFileFromUrl(url);
                return true;
            } else {
                // Other schemes go to an external app through ACTION_VIEW. If no activity resolves
                // the intent, false is returned; if one resolving activity belongs to the checked
                // browser package, the view loads the URL itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                List<ResolveInfo> activities = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
                if (activities.isEmpty()) {
                    pageReady = false;
                    return false;
                }

                for (ResolveInfo info : activities) {
                    if (info.activityInfo.packageName.equals("com.android.browser")) {
                        view.loadUrl(url);
                        return true;
                    }
                }

                try {
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    pageReady = false;
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("ArchitectWebView", "Error during url loading, " + e.getMessage());
            return false;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Both architect.js locations are answered with the stream from
        // ArchitectUtils.openArchitectJs instead of a network fetch; all other requests take the
        // default path.
        if (url.startsWith("architect://architect.js")
                || url.startsWith("https://www.evvivo.com/libs/architect.js")) {
            return new WebResourceResponse("text/javascript", "UTF-8", ArchitectUtils.openArchitectJs(view.getContext()));
        }

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageUrl = url;
        pageReady = false;
        pageStarted = true;
        super.onPageStarted(view, url, favicon);
    }

    public String getLastLoadedUrl() {
        return pageUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (pageReady && !jsCacheClearPending) {
            // nothing to do here
        } else if (jsCacheClearPending) {
            jsCacheClearPending = false;
        }
        super.onPageFinished(view, url);
        if (!jsCacheClearPending) {
            pageReady = true;
            ((ArchitectWebView) view).finishedLoading();
        }

        // Success is reported only when no error has occurred since the last reset() and the
        // finished URL equals the one recorded in onPageStarted, so a finish for any other URL
        // notifies no listener.
        if (!loadFailed && url.equals(pageUrl)) {
            for (ArchitectView.ArchitectWorldLoadedListener listener : worldLoadedListeners) {
                listener.worldWasLoaded(url);
            }
        }
    }

    public boolean isLoadingFinished() {
        return pageReady && pageStarted;
    }

    public void setInitNewPage() {
        pageStarted = false;
    }

    public void registerPageLoadedHandler(ArchitectView.ArchitectWorldLoadedListener pageLoadedHandler) {
        // Duplicates are ignored; the copy-on-write list lets the callbacks iterate over a
        // snapshot while listeners are being added.
        if (!this.worldLoadedListeners.contains(pageLoadedHandler)) {
            this.worldLoadedListeners.add(pageLoadedHandler);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        loadFailed = true;

        // clear webview
        view.loadData("", "", "");

        for (ArchitectView.ArchitectWorldLoadedListener listener : worldLoadedListeners) {
            listener.worldLoadFailed(errorCode, description, failingUrl);
        }
    }

    public void reset() {
        pageReady = false;
        loadFailed = false;
    }
}
