/*
 * Gives an activity a stream of device locations from the Google Play services fused provider,
 * with a fallback provider that is used when a connection fails and cannot be resolved. onCreate
 * builds the client, onStart connects it, and onStop removes updates and disconnects. onConnected
 * stops any fallback, then starts periodic requests. Fixes from both sources reach the abstract
 * onLocationChanged. Connection outcomes reach subclasses through the other abstract callbacks,
 * and onPause commits the shared-preferences editor.
 */
package com.evvivo.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evvivo.location.fallback.FallbackLocationProvider;
import com.evvivo.location.fallback.IFallbackLocationProvider;
import com.evvivo.utils.ActionTracker;

public abstract class LocationAwareFragmentActivity extends AppCompatActivity implements
        LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Wraps a Dialog built elsewhere so the support fragment manager can show it; setDialog must
	 * be called before show.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;

		public ErrorDialogFragment() {
			super();
		}

		public void setDialog(final Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Returns whatever was set by setDialog. A fragment restored after a recreate has none,
			// so it then shows nothing instead of failing.
			if (mDialog == null) {
				setShowsDialog(false);
			}
			return mDialog;
		}
	}

	private LocationRequest mLocationRequest;
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;
	private GoogleApiClient mGoogleApiClient;
	private IFallbackLocationProvider mFallbackLocationProvider;
	/**
	 * Created on the first unresolvable failure and reused by later failures, so each new fallback
	 * provider gets the same adapter.
	 */
	private android.location.LocationListener fallbackLocationListener;

	@Override
	public void onConnectionFailed(final ConnectionResult connectionResult) {

		if (connectionResult.hasResolution()) {
			try {
				// The request code must match the case in onActivityResult, which reports the
				// resolution outcome to the subclass.
				connectionResult.startResolutionForResult(this, LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);

			} catch (final IntentSender.SendIntentException e) {
				ActionTracker.trackException(this, e);
			}
		} else {
			// No resolution exists, so a platform listener is adapted to forward each fix to the
			// abstract onLocationChanged, which then serves both sources.
			if(fallbackLocationListener == null){

				fallbackLocationListener = new android.location.LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onLocationChanged(Location location) {
						LocationAwareFragmentActivity.this.onLocationChanged(location);
					}
				};
			}
			setUpFallbackLocationProvider(fallbackLocationListener);
		}
	}

	/**
	 * Replaces the field with a new provider and resumes it at once, because this can run after
	 * onResume has already passed.
	 */
	private void setUpFallbackLocationProvider(final android.location.LocationListener fallbackLocationListener) {
		mFallbackLocationProvider = new FallbackLocationProvider(this, fallbackLocationListener);
		mFallbackLocationProvider.onResume();

	}

	private void showErrorDialog(final int errorCode) {

		final Dialog errorDialog =
				GooglePlayServicesUtil.getErrorDialog(errorCode, this, LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);

		if (errorDialog != null) {

			final ErrorDialogFragment errorFragment = new ErrorDialogFragment();

			errorFragment.setDialog(errorDialog);

			// Uses the same fragment tag as the dialog in servicesConnected.
			errorFragment.show(getSupportFragmentManager(), "Evvivo");
		}

	}

	@Override
	public void onConnected(final Bundle bundle) {
		// Fused updates take over from a fallback provider started by an earlier failure.
		if (mFallbackLocationProvider != null) {
			mFallbackLocationProvider.onPause();
			mFallbackLocationProvider = null;
		}
		startPeriodicUpdates();
		onServiceConnected(true);
	}

	@Override
	public void onConnectionSuspended(final int code) {
		onServiceDisconnected();
	}

	protected void startPeriodicUpdates() {
		// The activity is the fused listener, so updates arrive in onLocationChanged, asking for a
		// fix every 10000 ms and accepting them as often as every 5000 ms at high accuracy.
		if (!isFinishing() && mGoogleApiClient != null) {
			final LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(10000L);
			locationRequest.setFastestInterval(5000L);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
		}

	}

	protected void stopPeriodicUpdates() {
		if (!isFinishing() && mGoogleApiClient != null) {
			// Removal passes this as the listener, matching the object registered in
			// startPeriodicUpdates.
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocationRequest = LocationRequest.create();

		mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);

		// One editor is opened here for the activity's life and committed on every onPause.
		mPrefs = getSharedPreferences("com.evvivo.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);

		mEditor = mPrefs.edit();

		// This activity receives both the connection callbacks and the failure callbacks.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The result arrives later in onConnected or onConnectionFailed; onStop disconnects, so
		// each start reconnects.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFallbackLocationProvider != null) {
			mFallbackLocationProvider.onResume();
		}

	}

	@Override
	protected void onPause() {
		// Commits edits made through mEditor since the last pause.
		mEditor.commit();
		if (mFallbackLocationProvider != null) {
			mFallbackLocationProvider.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mGoogleApiClient != null) {
			// Updates are only removed while connected, since removal needs a connected client;
			// disconnect still runs either way.
			if (mGoogleApiClient.isConnected()) {
				stopPeriodicUpdates();
			}
			mGoogleApiClient.disconnect();
		}

		super.onStop();
	}

	/**
	 * Returns the last fused fix, or null when Play services are missing (after a dialog is shown)
	 * or there is no client. getLastLocation may also return null when no fix is known.
	 */
	protected Location getLocation() {
		if (servicesConnected() && mGoogleApiClient != null) {

			return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}
		return null;
	}

	/** Check if GooglePlayServices are available and up to date. */
	private boolean servicesConnected() {
		// Anything other than SUCCESS shows the error dialog, when one exists, and makes the check
		// false.
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {

			return true;
		} else {

			final Dialog dialog =
					GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
			if (dialog != null) {

				final ErrorDialogFragment errorFragment = new ErrorDialogFragment();

				errorFragment.setDialog(dialog);

				errorFragment.show(getSupportFragmentManager(), "Evvivo");
			}

			return false;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// The failure is resolved, so the client connects again.
						mGoogleApiClient.connect();
						onServiceConnected(true);
						break;
					default:
						onServiceDisconnected();
						break;
				}
				break;

			default:
				break;
		}

		// This runs after every activity result, whatever the request code, and after the
		// connected or disconnected callback for the resolution request.
		onServiceResponseInvalid();
	}

	/**
	 * Subclasses receive fused updates here, along with fallback fixes forwarded by the adapter.
	 */
	@Override
	public abstract void onLocationChanged(final Location location);

	public abstract void onServiceDisconnected();

	/**
	 * Every call shown here passes true.
	 */
	public abstract void onServiceConnected(boolean asynchronously);

	public abstract void onServiceResponseInvalid();
}
