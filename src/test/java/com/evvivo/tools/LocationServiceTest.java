/*
 * Runs LocationService under Robolectric against the shadow location manager. The service tests
 * enable the GPS and network providers as needed, bind the service, feed it simulated fixes and
 * check what recording callers receive. Fixes reach listeners through the main looper, so each
 * simulated fix is followed by idling it. The timeout test instead polls from the test thread. The
 * last test checks the text given for each connection error code.
 */
package com.evvivo.tools;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.evvivo.R;
import com.evvivo.location.LocationServiceErrorMessages;
import com.evvivo.tools.location.LocationService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Provider states, last known locations and simulated fixes are all set through this shadow.
	 */
	private final ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

	/** A caller that records what it receives. */
	private static final class Caller implements LocationListener {
		/**
		 * A list that may be appended to from another thread while the test thread polls its size.
		 */
		final List<Location> received = new CopyOnWriteArrayList<>();

		@Override
		public void onLocationChanged(final Location location) {
			received.add(location);
		}
	}

	/**
	 * Providers are switched before the service is created, then onBind's LocalBinder hands back
	 * the service instance itself.
	 */
	private LocationService bind(final boolean gps, final boolean network) {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		final ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create();
		return ((LocationService.LocalBinder) controller.get().onBind(new Intent())).getService();
	}

	/**
	 * Longitude is fixed, so distances between fixes come from latitude alone; 0.01° of latitude
	 * is about 1.1 km.
	 */
	private static Location fix(final String provider, final long time, final double latitude) {
		final Location location = new Location(provider);
		location.setTime(time);
		location.setLatitude(latitude);
		location.setLongitude(16.37);
		return location;
	}

	private void simulate(final Location location) {
		locations.simulateLocation(location);
		// Runs the listener callbacks posted for the fix before the test asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstAvailableLocationIsTheFirstFixOnly() {
		final LocationService service = bind(true, true);
		final Caller caller = new Caller();
		assertTrue(service.getFirstAvailableLocation(60000, caller));
		final Location first = fix(LocationManager.GPS_PROVIDER, 1000, 48.2);
		simulate(first);
		simulate(fix(LocationManager.NETWORK_PROVIDER, 2000, 48.3));
		// The later network fix is not passed on: a first-location request ends with its first
		// fix.
		assertEquals(1, caller.received.size());
		assertEquals(48.2, caller.received.get(0).getLatitude(), 0);
	}

	@Test
	public void afterTheTimeoutTheNewerLastKnownLocationIsGiven() throws Exception {
		final LocationService service = bind(true, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1000, 48.1));
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000, 48.2));
		final Caller caller = new Caller();
		// No fix is simulated and the timeout is 10 ms. The service is expected to fall back to
		// the last known locations and give the one with the later time, 2000 over 1000, so the
		// network provider. Polling waits at most 250 × 20 ms, about 5 s.
		assertTrue(service.getFirstAvailableLocation(10, caller));
		for (int i = 0; i < 250 && caller.received.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(1, caller.received.size());
		assertEquals(LocationManager.NETWORK_PROVIDER, caller.received.get(0).getProvider());
	}

	@Test
	public void callersShareOneRegistrationWithTheirOwnMinimumTimeAndDistance() {
		final LocationService service = bind(true, false);
		final Caller often = new Caller();
		final Caller seldom = new Caller();
		final Caller far = new Caller();
		assertTrue(service.requestLocationUpdates(5000, 0, often));
		assertTrue(service.requestLocationUpdates(1000, 0, often)); // replaces its first request
		assertTrue(service.requestLocationUpdates(10000, 0, seldom));
		assertTrue(service.requestLocationUpdates(0, 5000, far));
		// All callers share a single GPS registration; each caller's own time and distance limits
		// are applied when fixes are handed out.
		assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());

		simulate(fix(LocationManager.GPS_PROVIDER, 0, 48.20));
		simulate(fix(LocationManager.GPS_PROVIDER, 2000, 48.21)); // 1.1 km away, 2 s later
		simulate(fix(LocationManager.GPS_PROVIDER, 11000, 48.30)); // 10 km away, 9 s later
		// Fix at 2 s: often passes its 1 s limit, seldom fails its 10 s limit, and far fails at
		// 1.1 km of its 5 km. Fix at 11 s: seldom gets it because 11 s have passed since its own
		// last fix at 0. Measured from the 2 s fix it would be 9 s and fail. So the limits count
		// from the fix each caller last received.
		assertEquals(3, often.received.size());
		assertEquals(2, seldom.received.size());
		assertEquals(2, far.received.size());

		service.removeUpdates(often);
		simulate(fix(LocationManager.GPS_PROVIDER, 20000, 48.40));
		assertEquals(3, often.received.size());
		// The fix at 48.40 lies about 11 km from far's last fix at 48.30, so far gets it, while
		// the removed caller gets nothing.
		assertEquals(3, far.received.size());
	}

	@Test
	public void startingIsRefusedAndWithoutProvidersNothingIsRequested() {
		try {
			// startCommand is expected to throw IllegalStateException, since the service is meant
			// to be used only by binding.
			Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
			fail("started");
		} catch (final IllegalStateException expected) {
			// bound only
		}
		final LocationService service = bind(false, false);
		assertFalse(service.getFirstAvailableLocation(1000, new Caller()));
		assertFalse(service.requestLocationUpdates(0, 0, new Caller()));
	}

	@Test
	public void errorCodesGiveTheirMessages() {
		// Messages are listed in code order, so code n maps to messages[n - 1]; codes 0 and 12,
		// just outside 1..11, give the unknown-error text.
		final int[] messages = {R.string.connection_error_missing, R.string.connection_error_outdated, R.string.connection_error_disabled,
				R.string.connection_error_sign_in_required, R.string.connection_error_invalid_account, R.string.connection_error_needs_resolution,
				R.string.connection_error_network, R.string.connection_error_internal, R.string.connection_error_invalid,
				R.string.connection_error_misconfigured, R.string.connection_error_license_check_failed};
		for (int code = 1; code <= messages.length; code++) {
			assertEquals(context.getString(messages[code - 1]), LocationServiceErrorMessages.getErrorString(context, code));
		}
		assertEquals(context.getString(R.string.connection_error_unknown), LocationServiceErrorMessages.getErrorString(context, 0));
		assertEquals(context.getString(R.string.connection_error_unknown), LocationServiceErrorMessages.getErrorString(context, 12));
	}
}
