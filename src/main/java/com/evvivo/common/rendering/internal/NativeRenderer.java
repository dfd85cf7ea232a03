package com.evvivo.common.rendering.internal;

import com.evvivo.common.annotations.internal.NativePointer;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.orientation.internal.OrientationListener;

/**
 * This class implements the bridge to the native renderer.
 */
public class NativeRenderer implements NativeBinding, OrientationListener {

	/**
	 * Handle to the native object, written from native code; it is read through getNativePtr.
	 */
	@NativePointer
	private long nativePtr;

	/**
	 * The native object must be created first, because setRendererInterface works on the native
	 * side that createNative sets up.
	 */
	public NativeRenderer(long rendererInterface) {
		createNative();
		setRendererInterface(rendererInterface);
	}

	/**
	 * After this call the native pointer must not be used; the Java object itself stays alive.
	 */
	public void destroy() {
		destroyNative();
	}

	@Override
	public long getNativePtr() {
		return nativePtr;
	}

	@Override
	public native void createNative();

	@Override
	public native void destroyNative();

	/**
	 * Rendering surface and frame callbacks.
	 */
	public native void onSurfaceChanged(int width, int height, int rotation);

	public native void onSurfaceCreated();

	public native void onDrawFrame();

	public native void onUpdate();

	/**
	 * Pause the rendering.
	 */
	public native void onPause();

	/**
	 * Resume the rendering.
	 */
	public native void onResume();

	/**
	 * OrientationListener interface methods
	 *
	 * @param rotation new screen orientation
	 */
	@Override
	public void updateScreenOrientation(int rotation) {
		// Forwards the rotation to the native renderer unchanged.
		this.onScreenOrientationUpdate(rotation);
	}

	public native void onScreenOrientationUpdate(int rotation);

	/**
	 * Set the current rendering api.
	 */
	public native void setRenderingAPI(int renderingAPI);

	/**
	 * Sets the renderer interface which is used for drawing.
	 */
	private native void setRendererInterface(long rendererInterface);
}
