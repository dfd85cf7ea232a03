package com.evvivo.common.runtime.internal;

/**
 * Receives the device orientation from an {@link OrientationProvider}.
 */
public interface OrientationChangeListener {

	/**
	 * @param orientation the device orientation in degrees (0 to 359), or
	 *                    {@link android.view.OrientationEventListener#ORIENTATION_UNKNOWN} when the device lies flat
	 */
	void onOrientationChanged(int orientation);
}
