package com.evvivo.common.runtime.internal;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Passes the device orientation, read from the accelerometer, to its listener between
 * {@link #enable()} and {@link #disable()}.
 */
public class OrientationProvider extends OrientationEventListener {

	private final OrientationChangeListener listener;

	public OrientationProvider(final Context context, final OrientationChangeListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public void onOrientationChanged(final int orientation) {
		this.listener.onOrientationChanged(orientation);
	}
}
