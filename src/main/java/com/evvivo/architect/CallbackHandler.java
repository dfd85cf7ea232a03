/*
 * Serves the native layer's requests from Java and reports results back to it. Calls for sounds,
 * video textures, HTML renderers, JavaScript and opening the browser are forwarded to the
 * SoundPlayer, VideoPlayer, HtmlRenderManager and ArchitectView. Player and calibration events
 * flow the other way, through native methods keyed by nativeHandle. That handle is created in the
 * constructor and released in destroy(). The players, the calibration listener and the render
 * manager must be set through their setters before the callbacks that use them arrive. updateScale
 * supplies the scale bounds that getGlobalSceneScalingFactor reads.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evvivo.architect.impl.android.video.VideoItem;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The CallbackHandler class provides communication between the web and Java layer. It allows for example to play sound, video, create HTML elements, etc. natively
 * </p>
 */
class CallbackHandler implements IArchitectCallbackListener, com.evvivo.architect.abstraction.video.VideoPlayerListener,
        SoundPlayerListener, CalibrationCheckListener {

    private static final String TAG = "CallbackHandler";

    private static final float PHONE_SCALE = 3.55f;
    private static final float TABLET_SCALE = 2.03f;
    /**
     * Reference values for updateScale: passing exactly these as the arguments makes both minScale
     * and maxScale 1.
     */
    private static final float SCALE_REFERENCE_A = 56.3f;
    private static final float SCALE_REFERENCE_B = 33.55f;

    private final Activity activity;
    private final ArchitectView architectView;
    /**
     * These collaborators are set after construction, and their callbacks use them without a null
     * check, so each must be set before its first use.
     */
    private SoundPlayer soundPlayer;
    private VideoPlayer videoPlayer;
    private CalibrationListener calibrationListener;
    private HtmlRenderManager htmlRenderManager;

    /**
     * Both bounds stay 1 until updateScale runs, so until then getGlobalSceneScalingFactor depends
     * on the screen size alone.
     */
    private float minScale = 1.0f;
    private float maxScale = 1.0f;
    /**
     * Only ever set to true in this class, by onLowMemory; from then on soundLoadUrlCallback
     * refuses to load.
     */
    private boolean lowMemory = false;
    /**
     * Address of the native counterpart returned by createNative; it is passed as the first
     * argument of every native call.
     */
    private long nativeHandle;

    public CallbackHandler(Activity activity, ArchitectView architectView) {
        this.activity = activity;
        this.architectView = architectView;
        // The native counterpart exists from construction on, so destroy() must be called to
        // release it.
        this.nativeHandle = createNative();
    }

    public void setSoundPlayer(SoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
    }

    public void setVideoPlayer(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    public void setCalibrationListener(CalibrationListener calibrationListener) {
        this.calibrationListener = calibrationListener;
    }


    @Override
    public int createTextBitmapAsByteArray(String text, StyleOptionsFont fontStyle, ByteBuffer output) {
        // Delegates entirely to ArchitectUtils.createTextBitmap; the caller's buffer receives the
        // output, and its return value is passed through unchanged.
        return ArchitectUtils.createTextBitmap(text, fontStyle, output);
    }

    @Override
    public void callJavaScript(String jScript) {
        architectView.callJavascript(jScript);
    }

    @Override
    public void injectJavaScript(String jScript) {
        architectView.injectJavascript(jScript);
    }

    @Override
    public void startVideoPlayerCallback(String fileName) {
        ArchitectUtils.startVideoActivity(activity, new VideoItem(-1L, fileName), 1);
    }

    @Override
    public void openInBrowser(String url, boolean fullScreen) {
        architectView.openInBrowser(url, fullScreen);
    }

    /**
     * The instant variants take the same path as the regular play calls, passing the URL where
     * those expect a path.
     */
    @Override
    public int soundInstantPlayCallback(String soundUrl) {
        return soundPlayCallback(soundUrl);
    }

    @Override
    public int soundInstantPlayLoopCallback(String soundUrl, int count) {
        return soundPlayLoopCallback(soundUrl, count);
    }

    @Override
    public void soundLoadUrlCallback(String soundUrl) {
        // Load errors and the low-memory state are reported to native code as sound errors with
        // handle -1 rather than thrown.
        if (!lowMemory) {
            try {
                soundPlayer.load(soundUrl);
            } catch (Exception e) {
                onSoundError(soundUrl, -1, "CACHING ERROR " + e.getMessage());
                Log.e("Evvivo SDK", "SoundCachingError occurred, " + e.getMessage());
            }
        } else {
            onSoundError(soundUrl, -1, "LOW MEMORY ERROR ");
        }
    }

    @Override
    public int soundPlayCallback(String absolutePath) {
        return soundPlayer.play(absolutePath);
    }

    @Override
    public void soundStopCallback(int handle) {
        soundPlayer.stop(handle);
    }

    @Override
    public void soundResumeCallback(int handle) {
        soundPlayer.resume(handle);
    }

    @Override
    public void soundPauseCallback(int handle) {
        soundPlayer.pause(handle);
    }

    @Override
    public int soundPlayLoopCallback(String absolutePath, int loopValue) {
        return soundPlayer.playLoop(absolutePath, loopValue);
    }

    @Override
    public void soundDestroyCallback(String soundUrl) {
        soundPlayer.destroy(soundUrl);
    }

    @Override
    public boolean isActivityFinishing() {
        return architectView.isActivityFinishing();
    }

    @Override
    public long getUsedMainMemory() {
        // Reports the bytes allocated on the process's native heap, not Java heap usage.
        return Debug.getNativeHeapAllocatedSize();
    }

    @Override
    public float getGlobalSceneScalingFactor() {
        // Measures the physical screen in inches as pixels over dpi; for example, 1080 x 1920 at
        // 420 dpi gives 2.571 by 4.571 inches.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float horizontalInInch = dm.widthPixels / dm.xdpi;
        float verticalInInch = dm.heightPixels / dm.ydpi;
        float longestSideInInch;
        float shortestSideInInch;
        if (horizontalInInch > verticalInInch) {
            longestSideInInch = horizontalInInch;
            shortestSideInInch = verticalInInch;
        } else {
            longestSideInInch = verticalInInch;
            shortestSideInInch = horizontalInInch;
        }

        // Tablets divide by the short side and phones by the long side. Each is scaled by one
        // bound, capped by the side ratio times the other bound.
        if (ArchitectUtils.isTablet(activity)) { // interpret as tablet
            float adjust = shortestSideInInch * maxScale / longestSideInInch;
            return TABLET_SCALE / (shortestSideInInch * Math.min(minScale, adjust));
        } else { // interpret as phone
            // Example with both bounds at 1 and the phone above: adjust = 4.571 * 1 / 2.571 =
            // 1.778, min(1, 1.778) = 1, result 3.55 / 4.571 ≈ 0.777.
            float adjust = longestSideInInch * minScale / shortestSideInInch;
            return PHONE_SCALE / (longestSideInInch * Math.min(maxScale, adjust));
        }
    }

    @Override
    public void createVideoTexture(long textureReference, String javascriptVideoPath) {
        videoPlayer.create(textureReference, javascriptVideoPath);
    }

    @Override
    public void playVideoCallback(long textureReference, int positionMillis) {
        videoPlayer.play(textureReference, positionMillis);
    }

    @Override
    public void stopVideoCallback(long textureReference) {
        videoPlayer.stop(textureReference);
    }

    @Override
    public void resumeVideoCallback(long textureReference) {
        videoPlayer.resume(textureReference);
    }

    @Override
    public void pauseVideoCallback(long textureReference) {
        videoPlayer.pause(textureReference);
    }

    @Override
    public void destroyVideoCallback(long textureReference) {
        videoPlayer.destroy(textureReference);
    }

    @Override
    public void onVideoError(long textureReference, String error) {
        // Video events are dropped once the hosting activity is finishing, so native code is not
        // called during teardown.
        if (!architectView.isActivityFinishing()) {
            nativeVideoError(this.nativeHandle, textureReference, error);
        }
    }

    @Override
    public void onVideoLoaded(long textureReference) {
        if (!architectView.isActivityFinishing()) {
            nativeVideoLoaded(this.nativeHandle, textureReference);
        }
    }

    @Override
    public void onVideoFinished(long textureReference) {
        if (!architectView.isActivityFinishing()) {
            nativeVideoFinishedPlaying(this.nativeHandle, textureReference);
        }
    }

    @Override
    public void onVideoPlaybackStarted(long textureReference, int currentPositionInMilliseconds) {
        if (!architectView.isActivityFinishing()) {
            nativeVideoPlaybackStarted(this.nativeHandle, textureReference);
        }
    }

    @Override
    public void onVideoTextureUpdated(long texture, int textureId, float surfaceTextureGLSide, float[] matrix) {
        if (!architectView.isActivityFinishing()) {
            nativeUpdateVideoTextureId(this.nativeHandle, texture, textureId, surfaceTextureGLSide, matrix);
        }
    }

    /**
     * Used by the {@link ArchitectView} to provide native binding to C++ implementation of {@link ArchitectView}.
     *
     * @param mArchitectViewHandle The handle to the C++ implementation.
     */
    public void setArchitectViewHandle(long mArchitectViewHandle) {
        nativeSetNativeArchitectView(this.nativeHandle, mArchitectViewHandle);
    }

    public void onLowMemory() {
        lowMemory = true;
    }

    public void setHtmlRenderManager(HtmlRenderManager htmlRenderManager) {
        this.htmlRenderManager = htmlRenderManager;
    }

    @Override
    public void createHtmlRendererWithUri(long rendererId, String url, int width, int height, String defaultPathToFonts) {
        htmlRenderManager.createWithUri(rendererId, url, width, height, defaultPathToFonts);
    }

    @Override
    public void createHtmlRendererWithHtml(long rendererId, String html, int width, int height, String defaultPathToFonts) {
        // Unlike the URI variant, the HTML variant also passes the view's last loaded URL to the
        // render manager.
        htmlRenderManager.createWithHtml(rendererId, html, width, height, defaultPathToFonts, architectView.getLastLoadedUrl());
    }

    @Override
    public void destroyHtmlRenderer(long rendererId) {
        htmlRenderManager.destroy(rendererId);
    }

    @Override
    public void evaluateJsOnHtmlRenderer(long rendererId, String jscode) {
        htmlRenderManager.evaluateJs(rendererId, jscode);
    }

    @Override
    public void callHtmlRendererSetBackgroundColor(long rendererId, String color) {
        htmlRenderManager.setBackgroundColor(rendererId, color);
    }

    @Override
    public void setHtmlRendererHidden(long rendererId) {
        htmlRenderManager.setHidden(rendererId);
    }

    @Override
    public void setHtmlRendererViewportSize(long rendererId, int width, int height) {
        htmlRenderManager.setViewportSize(rendererId, width, height);
    }

    @Override
    public void updateHtmlRendererTransformation(long rendererId, float[] affineTrans) {
        htmlRenderManager.updateTransformation(rendererId, affineTrans);
    }

    public void updateScale(float width, float height) {
        // Each argument is read as degrees and halved before the tangent is taken. The smaller one
        // is set against SCALE_REFERENCE_B and the larger against SCALE_REFERENCE_A, so argument
        // order does not matter. Example: updateScale(56.3, 33.55) gives minScale = tan(16.775°) /
        // tan(16.775°) = 1 and likewise maxScale = 1.
        double widthAngle = Math.min(width, height) * Math.PI / 360.0;
        minScale = (float) (Math.tan(widthAngle) / Math.tan(SCALE_REFERENCE_B * Math.PI / 360.0));

        double heightAngle = Math.max(width, height) * Math.PI / 360.0;
        maxScale = (float) (Math.tan(heightAngle) / Math.tan(SCALE_REFERENCE_A * Math.PI / 360.0));
    }

    /**
     * This callback provides data created in JavaScript to the native application
     *
     * @param json Json encoded string communicated by the JavaScript.
     */
    @Override
    public void forwardJSONObject(String json) {
        try {
            // Malformed JSON is logged and dropped. Each listener in the view's set receives the
            // same parsed object; with none registered, only a warning is logged.
            JSONObject jsonObject = new JSONObject(json);
            if (architectView.getArchitectJavaScriptInterfaceListenerSet().isEmpty()) {
                Log.w(TAG, "forwardJSONObject: There are no ArchitectJavaScriptInterfaceListener set.\n" +
                        "Use architectView.addArchitectJavaScriptInterfaceListener to receive the data.");
            }
            for (ArchitectJavaScriptInterfaceListener listener : architectView.getArchitectJavaScriptInterfaceListenerSet()) {
                listener.onJSONObjectReceived(jsonObject);
            }
        } catch (JSONException e) {
            Log.e(TAG, "forwardJSONObject: ", e);
        }
    }

    @Override
    public void onSoundLoaded(String sound) {
        nativeOnSoundFinishedLoading(this.nativeHandle, sound);
    }

    @Override
    public void onSoundFinished(String absolutePath, int handleId, int status) {
        // The status argument is not passed on; only the path and the handle reach native code.
        nativeOnSoundFinishedPlaying(this.nativeHandle, absolutePath, handleId);
    }

    @Override
    public void onSoundStarted(String absolutePath, int handleId, int status) {
    }

    @Override
    public void onSoundError(String absolutePath, int handleId, String errorMessage) {
        // Also used by soundLoadUrlCallback to report load and low-memory failures.
        nativeOnSoundError(this.nativeHandle, absolutePath, handleId, errorMessage);
    }

    @Override
    public void checkForCalibration(String source) {
        nativeCheckForCalibration(nativeHandle, source);
    }

    @Override
    public void onCalibrationExit(boolean notNeeded) {
        // Calibration results go to the listener set through setCalibrationListener; requests in
        // the other direction reach native code through checkForCalibration.
        calibrationListener.onCalibrationExit(notNeeded);
    }

    @Override
    public void onCalibrationNeeded(boolean ios) {
        calibrationListener.onCalibrationNeeded(ios);
    }

    /**
     * Destroys native implementation for the {@link CallbackHandler}.
     */
    public void destroy() {
        // Frees the native counterpart. nativeHandle keeps its value, so no callback that reaches
        // native code should run after this.
        destroyNative(this.nativeHandle);
    }

    /**
     * Native entry points; each takes nativeHandle first so that native code can find its
     * counterpart.
     */
    private native void nativeUpdateVideoTextureId(long handle, long textureReference, int textureId,
                                                   float surfaceTextureGLSide, float[] matrix);

    private native void nativeVideoPlaybackStarted(long handle, long textureReference);

    private native void nativeVideoFinishedPlaying(long handle, long textureReference);

    private native void nativeVideoLoaded(long handle, long textureReference);

    private native void nativeVideoError(long handle, long textureReference, String errorMessage);

    private native void nativeSetNativeArchitectView(long handle, long nativeArchitectView);

    private native void nativeOnSoundFinishedLoading(long handle, String source);

    private native void nativeOnSoundError(long handle, String source, int handleId, String errorMessage);

    private native void nativeOnSoundFinishedPlaying(long handle, String source, int handleId);

    private native void nativeCheckForCalibration(long handle, String soundFile);

    private native long createNative();

    private native void destroyNative(long handle);

    private native void nativeIsSupportedCallback(long handle, int supported);
}
