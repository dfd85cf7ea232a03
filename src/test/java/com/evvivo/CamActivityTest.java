/*
 * Robolectric tests for CamActivity, which downloads an ARL from a url, a link, a content uri or
 * an arLink, resolves the world url against the ARL's location and loads it into the AR WebView.
 * They also check the minSDK/maxSDK range, the close message for each kind of failure, analytics
 * hits, downloads, the favorite menu items, the back-twice exit, compass calibration toasts and
 * survival across recreate. ARL downloads run in the background, so open() polls with Host.waitFor
 * until a url is loaded or the activity is finishing.
 */
package com.evvivo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evvivo.utils.FavoritesUtils;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {

	/**
	 * The world url is relative, so where it ends up depends on where the ARL came from. For
	 * example, /worlds/castle.arl resolves it to /worlds/castle/index.html.
	 */
	private static final String ARL = "{\"id\":\"castle\",\"name\":\"Castle\",\"url\":\"castle/index.html\"}";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() returns before the background ARL download ends, so each opened activity is awaited
	 * before the test asserts anything.
	 */
	private static ActivityController<CamActivity> open(final Intent intent) throws InterruptedException {
		final ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), CamActivity.class)).setup();
		waitForWorld(controller.get());
		return controller;
	}

	private static ActivityController<CamActivity> view(final String uri) throws InterruptedException {
		return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * activityArchitectWorldUrl carries the ARL JSON itself rather than a url. launchInfo is the
	 * label reported with the opened world.
	 */
	private static ActivityController<CamActivity> favorite(final String arl, final String launchInfo) throws InterruptedException {
		return open(new Intent().putExtra("activityArchitectWorldUrl", arl).putExtra("launchInfo", launchInfo));
	}

	/** Waits until the AR view loads a world or the activity closes. */
	private static void waitForWorld(final Activity activity) throws InterruptedException {
		// Either outcome ends the wait, so failure tests get a finished activity and success tests
		// get a loaded url.
		Host.waitFor(() -> activity.isFinishing() || shadowOf(Host.arWebView(activity)).getLastLoadedUrl() != null);
	}

	private static String loaded(final ActivityController<CamActivity> controller) {
		return shadowOf(Host.arWebView(controller.get())).getLastLoadedUrl();
	}

	private static void assertClosedWith(final ActivityController<CamActivity> controller, final int message) {
		assertTrue(controller.get().isFinishing());
		assertEquals(controller.get().getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensTheWorldOfAnArlFromEachSource() throws Exception {
		try (Host.FileServer server = new Host.FileServer()) {
			server.files.put("/worlds/castle.arl", ARL.getBytes(StandardCharsets.UTF_8));
			final String arlUrl = server.url("/worlds/castle.arl");
			final Intent web = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(arlUrl), "application/vnd.evvivo.arl+json");
			// The ARL mime type on a web url must resolve to CamActivity through the manifest, so
			// a browser hands such links to the camera.
			assertEquals(CamActivity.class.getName(), app.getPackageManager().resolveActivity(web, 0).activityInfo.name);
			final Uri content = Uri.parse("content://com.evvivo.test/worlds/castle.arl");
			shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(ARL.getBytes(StandardCharsets.UTF_8)));

			final List<ActivityController<CamActivity>> castles = new ArrayList<>();
			castles.add(view(arlUrl));
			// A favorite holding only arLink makes the activity fetch that ARL. Its relative url
			// then resolves against the arLink, the same way a viewed ARL does.
			castles.add(favorite("{\"arLink\":\"" + arlUrl + "\"}", "launch-favorite"));
			for (final ActivityController<CamActivity> controller : castles) {
				assertEquals(server.url("/worlds/castle/index.html"), loaded(controller));
				assertEquals("Castle", controller.get().getTitle().toString());
			}
			server.files.put("/garden.arl", "{\"name\":\"Garden\",\"url\":\"https://www.evvivo.com/garden/\"}".getBytes(StandardCharsets.UTF_8));
			// The app's own scheme link carries the ARL's location URL-encoded in the arl query
			// parameter. An absolute world url in the ARL is loaded unchanged.
			final ActivityController<CamActivity> garden = view("evvivo://www.evvivo.com/open?arl=" + URLEncoder.encode(server.url("/garden.arl"), "UTF-8"));
			assertEquals("https://www.evvivo.com/garden/", loaded(garden));
			assertEquals("Garden", garden.get().getTitle().toString());
			// A content uri is read through the ContentResolver, and the relative world url
			// resolves against the content uri as well.
			assertEquals("content://com.evvivo.test/worlds/castle/index.html", loaded(view(content.toString())));
		}
	}

	@Test
	public void openedWorldIsReportedWithItsLaunchInfo() throws Exception {
		ShadowLog.clear();
		// An absolute url in the favorite JSON is loaded as it stands, with no download.
		final ActivityController<CamActivity> controller = favorite(new JSONObject(ARL).put("url", "http://127.0.0.1/castle/index.html").toString(), "launch-favorite");
		assertEquals("http://127.0.0.1/castle/index.html", loaded(controller));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.laoding).getVisibility());
		Host.pageLoaded(Host.arWebView(controller.get()));
		assertEquals(View.GONE, controller.get().findViewById(R.id.laoding).getVisibility());

		final StringBuilder hits = new StringBuilder();
		for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			hits.append(item.msg).append('\n');
		}
		// The screen name is cam_ followed by the ARL id. The provider_stats event uses the id as
		// action and the launchInfo as label.
		assertTrue(hits.toString(), hits.toString().contains("screen=cam_castle {hitType=screenview}"));
		assertTrue(hits.toString(), hits.toString().contains("category=provider_stats, action=castle, label=launch-favorite, value=1"));
	}

	@Test
	public void sdkVersionMustLieInTheArlsRangePartByPart() throws Exception {
		// The stand-in engine is version 3.4.1.
		final String[][] supported = {{"3.4.1", "3.4.1"}, {"2.99", null}, {"3.4", "3.10"}, {null, "4"}};
		// These ranges are compared part by part as numbers against 3.4.1. 3.10 counts as above
		// 3.4, so min 3.10 fails while max 3.10 passes. Max 3.4 fails because 3.4.1 has a third
		// part of 1. Min 2.99 passes because 3 is greater than 2.
		final String[][] unsupported = {{"3.4.2", null}, {"3.10", null}, {null, "3.4"}, {"1", "3.3.9"}};
		for (final String[] range : supported) {
			// putOpt skips null values, so a null in a range means the ARL has no such bound.
			final JSONObject arl = new JSONObject(ARL).put("url", "http://127.0.0.1/w.html").putOpt("minSDK", range[0]).putOpt("maxSDK", range[1]);
			assertEquals(arl.toString(), "http://127.0.0.1/w.html", loaded(favorite(arl.toString(), null)));
		}
		for (final String[] range : unsupported) {
			// Only the close message is checked here, so the ARL keeps its relative url.
			final JSONObject arl = new JSONObject(ARL).putOpt("minSDK", range[0]).putOpt("maxSDK", range[1]);
			assertClosedWith(favorite(arl.toString(), null), R.string.WT_UNSUPPORTED_APPVERSION);
		}
	}

	@Test
	public void brokenOrMissingArlsAndConnectionErrorsCloseWithTheirMessage() throws Exception {
		try (Host.FileServer server = new Host.FileServer()) {
			server.files.put("/broken.arl", "<html>not json</html>".getBytes(StandardCharsets.UTF_8));
			ShadowLog.clear();
			// A body that is not JSON closes with the invalid-file message. The first analytics
			// hit records the JSONException.
			assertClosedWith(view(server.url("/broken.arl")), R.string.WT_INVALID_FILE);
			assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("hitType=exception, description=JSONException"));
			// An ARL without a url fails in the World constructor's getString and closes as an
			// invalid file.
			assertClosedWith(favorite("{\"id\":\"x\",\"name\":\"No world\"}", null), R.string.WT_INVALID_FILE);
			// An intent with neither data nor the ARL extra is an invalid launch.
			assertClosedWith(open(new Intent()), R.string.WT_INVALID_APPLICATION_LAUNCH);
			// The .invalid host cannot resolve, so the download fails as a connection problem.
			assertClosedWith(view("http://no-such-host.invalid/castle.arl"), R.string.PLACES_CHECK_CONNECTION_TITLE);

			final ActivityController<CamActivity> controller = view(server.url("/broken.arl").replace("broken", "castle"));
			// The server answers 404 for a path it does not hold, and that response closes as an
			// invalid file rather than as a connection error.
			assertClosedWith(controller, R.string.WT_INVALID_FILE); // 404
			server.files.put("/castle.arl", ARL.getBytes(StandardCharsets.UTF_8));
			final ActivityController<CamActivity> failing = view(server.url("/castle.arl"));
			// A page error in the AR WebView after a good ARL also closes the activity. The close
			// is awaited on the looper before its message is checked.
			Host.pageFailed(Host.arWebView(failing.get()));
			Host.waitFor(() -> failing.get().isFinishing());
			assertClosedWith(failing, R.string.PLACES_CHECK_CONNECTION_TITLE);
		}
	}

	@Test
	public void arLinkDownloadsInTheWorldOpenAnotherCameraAndOthersAViewer() throws Exception {
		// Opened with no launchInfo, yet ARL downloads started from inside the world still carry
		// launch-arlink-cam.
		final CamActivity activity = favorite(new JSONObject(ARL).put("url", "http://127.0.0.1/w.html").toString(), null).get();
		Host.assertDownloadsOpen(activity, Host.arWebView(activity), "launch-arlink-cam");
	}

	private static View menuItem(final Activity activity, final int title) {
		// Idling first lets any pending menu update finish. The search only finds items drawn in
		// the window, and null means the item is not shown.
		shadowOf(Looper.getMainLooper()).idle();
		final ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void worldIsAddedToAndRemovedFromTheFavoritesAndOpensAgainFromThem() throws Exception {
		try (Host.FileServer server = new Host.FileServer()) {
			server.files.put("/worlds/castle.arl", ARL.getBytes(StandardCharsets.UTF_8));
			final CamActivity activity = view(server.url("/worlds/castle.arl")).get();
			// A world that is not yet a favorite offers only the add item, and adding swaps it for
			// the remove item.
			assertNull(menuItem(activity, R.string.action_favorite_remove));
			menuItem(activity, R.string.action_favorite_add).performClick();
			assertNull(menuItem(activity, R.string.action_favorite_add));
			assertEquals(1, FavoritesUtils.getFavorites(app).size());

			// The stored string holds the world url already made absolute, so reopening from it
			// loads the same resolved page.
			final String stored = FavoritesUtils.getFavorites(app).get(0).toJsonString();
			final CamActivity again = favorite(stored, "launch-favorite").get();
			assertEquals(server.url("/worlds/castle/index.html"), shadowOf(Host.arWebView(again)).getLastLoadedUrl());
			menuItem(again, R.string.action_favorite_remove).performClick();
			assertTrue(FavoritesUtils.getFavorites(app).isEmpty());
			// Removing from the favorites brings the add item back into view.
			assertTrue(menuItem(again, R.string.action_favorite_add).isShown());
		}
	}

	/** Moves the time the activity keeps in the given field back, as if that many seconds had passed. */
	private static void secondsPass(final CamActivity activity, final String field, final int seconds) {
		// Reads the activity's private millisecond timestamp by field name and moves it back, so
		// the field names must match CamActivity's own.
		final long time = ReflectionHelpers.getField(activity, field);
		ReflectionHelpers.setField(activity, field, time - seconds * 1000L);
	}

	@Test
	public void backLeavesOnlyWhenPressedAgainWithinSevenSeconds() throws Exception {
		final CamActivity activity = favorite(new JSONObject(ARL).put("url", "http://127.0.0.1/w.html").toString(), null).get();
		// The first back press only shows the exit hint.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.WT_BACK_IS_EXIT_HINT), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Eight seconds later, outside the seven-second window, a press shows the hint again
		// instead of closing.
		secondsPass(activity, "lastBackbuttonHintShown", 8);
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.WT_BACK_IS_EXIT_HINT), ShadowToast.getTextOfLatestToast());
		// Six seconds after that second hint, inside the window, the press closes the activity.
		secondsPass(activity, "lastBackbuttonHintShown", 6);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lowCompassAccuracyAsksForCalibrationAtMostEveryFiveSeconds() throws Exception {
		final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// With a magnetometer present, the activity registers exactly one sensor listener, which
		// receives the accuracy changes below.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		final CamActivity activity = favorite(new JSONObject(ARL).put("url", "http://127.0.0.1/w.html").toString(), null).get();
		final Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		final List<SensorEventListener> listeners = shadowOf(sensors).getListeners();
		assertEquals(1, listeners.size());
		// Moving the last toast time six seconds back puts the first low reading outside the
		// five-second quiet period.
		secondsPass(activity, "lastCalibrationToastShownTimeMillis", 6);

		// High accuracy never asks for calibration.
		listeners.get(0).onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertNull(ShadowToast.getTextOfLatestToast());
		listeners.get(0).onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertEquals(activity.getString(R.string.WT_CALIBRATE_COMPASS), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// An unreliable reading right after the last toast falls inside five seconds and is
		// silent.
		listeners.get(0).onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertNull(ShadowToast.getTextOfLatestToast());
		// Six more seconds later, the same reading shows the toast again.
		secondsPass(activity, "lastCalibrationToastShownTimeMillis", 6);
		listeners.get(0).onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertEquals(activity.getString(R.string.WT_CALIBRATE_COMPASS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOpenWorldSurvivesARecreate() throws Exception {
		try (Host.FileServer server = new Host.FileServer()) {
			server.files.put("/worlds/castle.arl", ARL.getBytes(StandardCharsets.UTF_8));
			final ActivityController<CamActivity> controller = view(server.url("/worlds/castle.arl"));
			// With the server emptied, the recreated activity can only get its world from saved
			// state, not from a new download.
			server.files.clear();
			controller.recreate();
			waitForWorld(controller.get());
			assertFalse(controller.get().isFinishing());
			assertEquals(server.url("/worlds/castle/index.html"), loaded(controller));
			assertEquals("Castle", controller.get().getTitle().toString());
		}
	}
}
