package com.evvivo.sdk;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.Toast;

import com.evvivo.architect.ArchitectStartupConfiguration;
import com.evvivo.architect.ArchitectView;
import com.evvivo.utils.ActionTracker;

/**
 * Base activity that forwards each lifecycle step to the ArchitectView. Subclasses supply the
 * layout, the view id, the license key and an optional accuracy listener.
 */
@SuppressWarnings("unused")
public abstract class AbstractArchitectCamActivity extends AppCompatActivity implements ArchitectViewHolderInterface {

	/**
	 * protected, so subclasses can access the architect view
	 */
	protected ArchitectView architectView;
	protected ArchitectView.SensorAccuracyChangeListener sensorAccuracyListener;

	/**
	 * called once during whole lifecycle of this activity instance. it is, therefore, ideal for initializing/settings
	 * stuff, that live during whole lifecycle.
	 *
	 * important:
	 * in case of updating subclass, make sure to call super.onCreate(savedInstanceState) before trying to load the
	 * arview or interacting with it
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * force set the VolumeControlStream of this Activity
		 */
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Must come before findViewById below, or the ArchitectView cannot be found in the layout.
		this.setContentView(getContentViewId());
		
		/**
		 * WebView debugging is enabled for debuggable apps on Kitkat and above
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Only debuggable builds enable WebView debugging. The SDK check is needed because
			// setWebContentsDebuggingEnabled exists from API 19.
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// The id must name an ArchitectView in the content view, or the cast fails.
		this.architectView = (ArchitectView)this.findViewById(getArchitectViewId());
		final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
		config.setLicenseKey(this.getEvvivoSDKLicenseKey());
		try {
			this.architectView.onCreate(config);
		} catch (ArchitectView.CamNotAccessibleException e) {
                Toast.makeText(this, "Camera not accessible", Toast.LENGTH_LONG).show();
                // finish() does not return from onCreate, so the listener is still fetched below.
                finish();
        } catch (ArchitectView.LibraryLoadFailedException e) {
                Toast.makeText(this, "Invalid Application Launch", Toast.LENGTH_LONG).show();
                finish();
        }
		// Fetched once and cached, so onResume and onPause register and unregister the same
		// instance.
		sensorAccuracyListener = this.getSensorAccuracyListener(); // may be null, in which case no listener is registered
	}
	
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if ( this.architectView !=null ) {
			try {
				this.architectView.onPostCreate();
				// setCullingDistance is called only when the value differs from 50000 m, the
				// default.
				if ( this.getInitialCullingDistanceMeters()!= ArchitectViewHolderInterface.CULLING_DISTANCE_DEFAULT_METERS ) {
					// set if not default
					this.architectView.setCullingDistance(getInitialCullingDistanceMeters());
				}
			} catch (Exception ex ) {
				// Exceptions from the view are tracked and swallowed, so the activity lifecycle
				// carries on.
				ActionTracker.trackException(this, ex);
			}
		}
	}
	
	/**
	 * call onResume() on the architectView and register the sensor accuracy listener
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if ( this.architectView !=null ) {
			try {
				this.architectView.onResume();
				if ( this.sensorAccuracyListener!=null ) {
					this.architectView.registerSensorAccuracyChangeListener(this.sensorAccuracyListener);
				}
			} catch (Exception ex ) {
				ActionTracker.trackException(this, ex);
			}
		}
	}
	
	/**
	 * call onPause() on the architectView and unregister the sensor accuracy listener
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if ( this.architectView!=null ) {
			try {
				this.architectView.onPause();
				if ( this.sensorAccuracyListener!=null ) {
					this.architectView.unregisterSensorAccuracyChangeListener(this.sensorAccuracyListener);
				}
			} catch (Exception ex ) {
				ActionTracker.trackException(this, ex);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * called once during lifecycle of this activity, at the end of it. use this to clean up resources...
	 */
	@Override 
	protected void onDestroy() {
		// The activity is destroyed first, then the view releases its resources.
		super.onDestroy();
		if ( this.architectView!=null ) {
			try {
				this.architectView.onDestroy();
			} catch (Exception ex ) {
				ActionTracker.trackException(this, ex);
			}
		}
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if ( this.architectView!=null ) {
			try {
				this.architectView.onLowMemory();
			} catch (Exception ex ) {
				ActionTracker.trackException(this, ex);
			}
		}
	}
	
	/**
	 *  Checks if the available device configuration supports the video drawables feature.
	 */
	public static final boolean isVideoDrawablesSupported() {
		// Can return null, which the check below covers.
		final String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		// Video drawables need the external OES image extension and API 14 or above.
		return (null!=ext) && (ext.contains("GL_OES_EGL_image_external")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	} 

	@Override
	public abstract int getArchitectViewId();

	@Override
	public abstract int getContentViewId();

	@Override
	public abstract ArchitectView.SensorAccuracyChangeListener getSensorAccuracyListener();

	@Override
	public abstract String getEvvivoSDKLicenseKey();
	
}
