/*
 * Stand-in for the AR engine's view of the SDK (camera, 3D rendering, sensors and native library
 * are not rebuilt). It hosts an ArchitectWebView driven by the project's ArchitectWebViewClient:
 * a world's url is loaded in that web view, and the client reports the world loaded or failed.
 */
package com.evvivo.architect;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ArchitectView extends FrameLayout {

	private static final String SDK_VERSION = "3.4.1";

	private final ArchitectWebView webView;
	private final ArchitectWebViewClient webViewClient = new ArchitectWebViewClient();
	private final Map<SensorAccuracyChangeListener, SensorEventListener> compassListeners = new HashMap<>();

	public ArchitectView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		webView = new ArchitectWebView(context);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}

	/**
	 * Empty here, so neither declared exception is ever thrown, unlike the SDK's view, which
	 * starts its engine and camera at this call.
	 */
	public void onCreate(final ArchitectStartupConfiguration config) throws CamNotAccessibleException, LibraryLoadFailedException {
	}

	public void onPostCreate() {
	}

	public void onResume() {
		webView.onResume();
	}

	public void onPause() {
		webView.onPause();
	}

	public void onDestroy() {
		webView.destroy();
	}

	public void onLowMemory() {
		webView.freeMemory();
	}

	/**
	 * The distance is ignored here, while the SDK's view uses it as the range beyond which objects
	 * are not drawn.
	 */
	public void setCullingDistance(final float meters) {
	}

	/**
	 * Loads the world at the given url from scratch.
	 */
	public void load(final String url) throws IOException {
		webViewClient.reset();
		webViewClient.setInitNewPage();
		webView.loadArchitectFileFromUrl(url);
	}

	public void callJavascript(final String js) {
		webView.evaluateJavascript(js, null);
	}

	public void registerWorldLoadedListener(final ArchitectWorldLoadedListener listener) {
		webViewClient.registerPageLoadedHandler(listener);
	}

	public void registerSensorAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		final SensorEventListener compassListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(final SensorEvent event) {
			}

			@Override
			public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
				listener.onCompassAccuracyChanged(accuracy);
			}
		};
		compassListeners.put(listener, compassListener);
		sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterSensorAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		final SensorEventListener compassListener = compassListeners.remove(listener);
		if (compassListener != null) {
			((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(compassListener);
		}
	}

	public interface ArchitectWorldLoadedListener {
		void worldWasLoaded(String url);

		void worldLoadFailed(int errorCode, String description, String failingUrl);
	}

	public interface SensorAccuracyChangeListener {
		void onCompassAccuracyChanged(int accuracy);
	}

	public static class CamNotAccessibleException extends Exception {
	}

	public static class LibraryLoadFailedException extends Exception {
	}
}
