/*
 * Bound service that serves device locations from the GPS and network providers, whose enabled
 * state is read once in onCreate. getFirstAvailableLocation delivers a single fix, or after the
 * timeout the newest last-known fix. requestLocationUpdates lets several listeners share one
 * provider registration. For that, LocationDispatcher is registered with the smallest minTime and
 * minDistance of all requests and filters each incoming fix per request through
 * LocationRequest.isUpdateDue. Clients reach the instance through LocalBinder.
 */
package com.evvivo.tools.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {

	/**
	 * One-shot requests use zero time and distance so that the first fix from either provider
	 * arrives as soon as possible.
	 */
	private static final long MIN_UPDATE_TIME = 0;
	private static final long MIN_UPDATE_DISTANCE = 0;
	private static final long MIN_ACCURACY = 0;
	private static final long MAX_LOCATION_AGE = 0;

	private LocationManager locationManager;

	private final IBinder binder = new LocalBinder();
	/**
	 * The one listener registered with both providers for all continuous requests.
	 */
	private final LocationDispatcher locationDispatcher = new LocationDispatcher();

	/**
	 * Captured once in onCreate and never refreshed, so this instance does not use a provider that
	 * is switched on later.
	 */
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Starting through startService always throws; only binding is supported, so the service
		// lives while clients are bound.
		throw new IllegalStateException("This Service cant be started to run indefinitely. Use bindService instead!");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		try {
			// A failing check leaves the flag false, so that provider is never used.
			this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (final Exception e) {
			// do nothing
		}

		try {
			this.networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (final Exception e) {
			// do nothing
		}
	}

	@Override
	public void onDestroy() {
		// remove listeners
		this.locationManager.removeUpdates(this.locationDispatcher);
		this.locationDispatcher.clearRequests();

		super.onDestroy();
	}

	public boolean getFirstAvailableLocation(final long timeout, final LocationListener listener) {
		// Returns false without scheduling anything when neither provider is enabled, and the
		// listener is then never called.
		if (!this.gpsEnabled && !this.networkEnabled) {
			return false;
		}

		final TimeoutLocationListener timeoutListener = new TimeoutLocationListener(listener);
		// The timeout counts from this call. Because the same listener object is registered with
		// both providers, one removeUpdates on it stops both.
		timeoutListener.scheduleTimeout(timeout);

		if (this.gpsEnabled) {
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, timeoutListener);
		}
		if (this.networkEnabled) {
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, timeoutListener);
		}

		return true;
	}

	/**
	 * GPS wins whenever it is enabled, even if its last fix is null; the network provider is asked
	 * only when GPS is disabled.
	 */
	public Location getLastKnownLocation() {
		if (this.gpsEnabled) {
			return this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (this.networkEnabled) {
			return this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return null;
	}

	public boolean requestLocationUpdates(final long minTime, final float minDistance, final LocationListener listener) {
		if (!this.gpsEnabled && !this.networkEnabled) {
			return false;
		}

		final LocationRequest request = new LocationRequest(minTime, minDistance, listener);
		// addRequest is true only when this request now sorts first by time or by distance. With
		// an existing 10000 ms/50 m request, a new 2000 ms/100 m one lowers the time minimum, so
		// the dispatcher re-registers with 2000 ms and 50 m; a new 20000 ms/100 m leaves the
		// registration as it is.
		if (this.locationDispatcher.addRequest(request)) {
			// new request defines new min values
			this.locationManager.removeUpdates(this.locationDispatcher);
			if (this.gpsEnabled) {
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.locationDispatcher.getMinTime(), this.locationDispatcher.getMinDistance(), this.locationDispatcher);
			}
			if (this.networkEnabled) {
				this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.locationDispatcher.getMinTime(), this.locationDispatcher.getMinDistance(), this.locationDispatcher);
			}
		}

		// True means the request is stored, whether or not the registration changed.
		return true;
	}

	public void removeUpdates(final LocationListener listener) {
		// Unknown listeners are ignored. While other requests remain, the registration keeps the
		// minima it was last given.
		this.locationDispatcher.removeRequest(listener);

		// stop updates if there are no more
		if (this.locationDispatcher.hasNoRequests()) {
			this.locationManager.removeUpdates(this.locationDispatcher);
		}
	}

	/**
	 * Special case, where we cannot differentiate between successful location fix or timeout.
	 */
	class TimeoutLocationListener extends TimerTask implements LocationListener {
		/**
		 * Each instance owns its own Timer; cancelling it in onLocationChanged stops the pending
		 * timeout.
		 */
		private final Timer timer = new Timer();

		private final LocationListener listener;

		public TimeoutLocationListener(final LocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(final Location location) {
			// Cancelling first keeps the timeout from firing after a real fix; the updates from
			// both providers are then removed.
			this.timer.cancel();
			this.listener.onLocationChanged(location);
			LocationService.this.locationManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(final String provider) {
			// Provider events are passed through unchanged while the fix is awaited.
			this.listener.onProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(final String provider) {
			this.listener.onProviderEnabled(provider);
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			this.listener.onStatusChanged(provider, status, extras);
		}

		public void scheduleTimeout(final long timeout) {
			this.timer.schedule(this, timeout);
		}

		@Override
		public void run() {
			// Runs on the Timer thread, not on the main thread; cancel ends that thread after this run.
			this.timer.cancel();
			// Live updates are removed, so the listener gets only this fallback answer.
			LocationService.this.locationManager.removeUpdates(this);

			Location gpsLocation = null;
			if (LocationService.this.gpsEnabled) {
				gpsLocation = LocationService.this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			Location networkLocation = null;
			if (LocationService.this.networkEnabled) {
				networkLocation = LocationService.this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// Of two last-known fixes the newer by getTime wins, and on equal times the network
			// fix is used: GPS at 1000 and network at 2000 gives the network fix. With no fix at
			// all the listener receives null.
			if ((gpsLocation != null) && (networkLocation != null)) {
				if (gpsLocation.getTime() > networkLocation.getTime()) {
					this.listener.onLocationChanged(gpsLocation);
				} else {
					this.listener.onLocationChanged(networkLocation);
				}
			} else if (gpsLocation != null) {
				this.listener.onLocationChanged(gpsLocation);
			} else if (networkLocation != null) {
				this.listener.onLocationChanged(networkLocation);
			} else {
				this.listener.onLocationChanged((Location) null);
			}
		}
	}

	/**
	 * Spreads one provider stream over every registered request. Two lists sorted by minTime and
	 * minDistance hold the current minima at index 0, and the map finds a listener's request for
	 * replacement or removal.
	 */
	static class LocationDispatcher implements LocationListener {
		// list of all requests, sorted by min. time between consecutive updates (shortest first)
		private final List<LocationRequest> timeSortedRequests = new ArrayList<LocationRequest>();
		// list of all requests, sorted by min. distance between consecutive updates (shortest first)
		private final List<LocationRequest> distanceSortedRequests = new ArrayList<LocationRequest>();
		// mapping between listener and request
		private final HashMap<LocationListener, LocationRequest> requestsByListener = new HashMap<LocationListener, LocationRequest>();

		private LocationDispatcher() {
		}

		/**
		 * Both getters return 0 when there are no requests, which means no throttling.
		 */
		public long getMinTime() {
			if (this.timeSortedRequests.isEmpty()) {
				return 0;
			}
			return this.timeSortedRequests.get(0).minTime;
		}

		public float getMinDistance() {
			if (this.distanceSortedRequests.isEmpty()) {
				return 0;
			}
			return this.distanceSortedRequests.get(0).minDistance;
		}

		public boolean addRequest(final LocationRequest request) {
			// A listener's new request replaces its old one.
			removeRequest(request.listener);
			this.timeSortedRequests.add(request);
			// Collections.sort is stable, so a new request tying the current minimum sorts after
			// it and does not count as a new minimum.
			Collections.sort(this.timeSortedRequests, new TimeComparator());

			this.distanceSortedRequests.add(request);
			Collections.sort(this.distanceSortedRequests, new DistanceComparator());

			this.requestsByListener.put(request.listener, request);

			// check if the new request defines a new minimum
			return (request == this.timeSortedRequests.get(0)) || (request == this.distanceSortedRequests.get(0));
		}

		public boolean hasNoRequests() {
			return this.requestsByListener.isEmpty();
		}

		public void removeRequest(final LocationListener listener) {
			// Removes the request from all three structures; an unknown listener is a no-op.
			final LocationRequest request = this.requestsByListener.remove(listener);
			if (request != null) {
				this.timeSortedRequests.remove(request);
				this.distanceSortedRequests.remove(request);
			}
		}

		public void clearRequests() {
			this.requestsByListener.clear();
			this.timeSortedRequests.clear();
			this.distanceSortedRequests.clear();
		}

		@Override
		public void onLocationChanged(final Location location) {
			// Each request decides for itself through isUpdateDue, so one fix may reach some
			// listeners and not others.
			for (final LocationRequest request : this.timeSortedRequests) {
				if (request.isUpdateDue(location)) {
					request.lastLocation = location;
					// A request with a null listener still tracks lastLocation but notifies
					// nobody.
					if (request.listener != null) {
						request.listener.onLocationChanged(location);
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(final String provider) {
			// Provider state changes go to every request without filtering.
			for (final LocationRequest request : this.timeSortedRequests) {
				if (request.listener != null) {
					request.listener.onProviderDisabled(provider);
				}
			}
		}

		@Override
		public void onProviderEnabled(final String provider) {
			for (final LocationRequest request : this.timeSortedRequests) {
				if (request.listener != null) {
					request.listener.onProviderEnabled(provider);
				}
			}
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			for (final LocationRequest request : this.timeSortedRequests) {
				if (request.listener != null) {
					request.listener.onStatusChanged(provider, status, extras);
				}
			}
		}

		class TimeComparator implements Comparator<Object> {
			private TimeComparator() {
			}

			@Override
			public int compare(final Object o1, final Object o2) {
				return compareTime((LocationRequest) o1, (LocationRequest) o2);
			}

			public int compareTime(final LocationRequest o1, final LocationRequest o2) {
				// Orders by ascending minTime through the difference of the two values.
				return (int) (o1.minTime - o2.minTime);
			}
		}

		class DistanceComparator implements Comparator<Object> {
			private DistanceComparator() {
			}

			@Override
			public int compare(final Object o1, final Object o2) {
				return compareDistance((LocationRequest) o1, (LocationRequest) o2);
			}

			public int compareDistance(final LocationRequest o1, final LocationRequest o2) {
				// Ascending by minDistance, returning -1, 0 or 1.
				if (o1.minDistance < o2.minDistance) {
					return -1;
				} else if (o1.minDistance > o2.minDistance) {
					return 1;
				}
				return 0;
			}
		}
	}

	/**
	 * One listener's thresholds together with the last fix delivered to it.
	 */
	class LocationRequest {
		public final long minTime;
		public final float minDistance;
		public final LocationListener listener;
		/**
		 * Set by the dispatcher only when a fix is delivered, so both thresholds count from the
		 * last delivered fix and not from the last one received.
		 */
		public Location lastLocation = null;

		public LocationRequest(final long minTime, final float minDistance, final LocationListener listener) {
			this.minTime = minTime;
			this.minDistance = minDistance;

			this.listener = listener;
		}

		public boolean isUpdateDue(final Location location) {
			// Both thresholds must be reached. Example: with 5000 ms and 20 m, a fix 2 s later and 30 m
			// away is not delivered, one 6 s later and 30 m away is. The first location is always due.
			return (this.lastLocation == null) || (((location.getTime() - this.lastLocation.getTime()) >= this.minTime) && (location.distanceTo(this.lastLocation) >= this.minDistance));
		}
	}

	public class LocalBinder extends Binder {
		/**
		 * onBind returns this binder; a bound client casts its IBinder to LocalBinder and calls
		 * this to use the service's methods directly.
		 */
		public LocationService getService() {
			return LocationService.this;
		}
	}
}
