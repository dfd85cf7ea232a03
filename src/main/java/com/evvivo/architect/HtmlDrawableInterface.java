/*
 * Exposes methods, marked with @JavascriptInterface, that page JavaScript can call, and hands each
 * call to a native counterpart identified by nativeHandle. The counterpart is created in the
 * constructor, linked to the native view by connectNative, and released by onDestroy. While the
 * activity is finishing, calls are dropped.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

/**
 * The HTML drawable interface enables communication between WebView and the native C++ layer
 */

class HtmlDrawableInterface extends ArchitectInterface {

    static final String INTERFACE_NAME = "htmlDrawableInterface";
    /**
     * Used only to ask whether the hosting activity is finishing.
     */
    private final ArchitectWebView webView;
    private long nativeHandle;

    static {
        // Loads the native library when the class is first initialized, unless ArchitectView
        // reports it already loaded, so that createNative can be called in the constructor.
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public HtmlDrawableInterface(Context context, ArchitectWebView webView) {
        super(context);
        this.webView = webView;
        nativeHandle = createNative();
    }

    @JavascriptInterface
    public void updateHtmlDrawableTexture(long nativeHtmlDrawable, Bitmap bitmap, int scaleFactor) {
        // Calls that arrive while the activity is finishing are ignored, so they do not reach
        // native code during teardown.
        if (!webView.isActivityFinishing()) {
            updateHtmlDrawableTextureInternal(nativeHandle, nativeHtmlDrawable, bitmap, scaleFactor);
        }
    }

    @JavascriptInterface
    public boolean onDocumentLocationChange(long nativeHtmlDrawable, String newUrl) {
        if (!webView.isActivityFinishing()) {
            return onDocumentLocationChangeInternal(nativeHandle, nativeHtmlDrawable, newUrl);
        } else {
            // A finishing activity always gets false here, without asking native code.
            return false;
        }
    }

    @JavascriptInterface
    public void finishedLoading(long nativeHtmlDrawable) {
        if (!webView.isActivityFinishing()) {
            finishedLoadingInternal(nativeHandle, nativeHtmlDrawable);
        }
    }

    @JavascriptInterface
    public void errorLoading(long nativeHtmlDrawable, String description) {
        if (!webView.isActivityFinishing()) {
            errorLoadingInternal(nativeHandle, nativeHtmlDrawable, description);
        }
    }

    /**
     * Destroys the native counterpart of this interface.
     */
    public void onDestroy() {
        // nativeHandle is not cleared, so no bridge method should be invoked after this.
        destroyNative(nativeHandle);
    }

    /**
     * Connects this interface to the native C++ {@link ArchitectView}.
     *
     * @param architectNativeViewPointer pointer reference to the native C++ {@link ArchitectView}
     */
    public void connectNative(long architectNativeViewPointer) {
        setNativeArchitectView(nativeHandle, architectNativeViewPointer);
    }

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }

    private native void setNativeArchitectView(long handle, long nativeArchitectView);

    private native long createNative();

    private native void updateHtmlDrawableTextureInternal(long handle, long nativeHtmlDrawable, Bitmap texture, int scaleFactor);

    private native boolean onDocumentLocationChangeInternal(long handle, long nativeHtmlDrawable, String newUrl);

    private native void finishedLoadingInternal(long handle, long nativeHtmlDrawable);

    private native void errorLoadingInternal(long handle, long nativeHtmlDrawable, String description);

    private native void destroyNative(long handle);

}
