/*
 * Plays a fake one-second clip through MediaPlayerActivity under Robolectric. It checks repeat
 * counts, pause and resume, asset playback, the missing-media message, taps, the error dialog and
 * refitting after rotation. ShadowMediaPlayer plays only sources registered with addMediaInfo, and
 * its playback advances with the main looper's clock, so tests move time with idleFor. The
 * VideoView's surface callbacks are invoked by hand after each start or resume. The player and
 * controller are read from the activity's private fields by reflection, so renaming those fields
 * breaks these tests.
 */
package com.evvivo.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvivo.tools.activities.MediaPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

	private static final String CLIP = "/sdcard/clip.mp4";

	/** Starts the player with the given extras and lets its surface appear, as the device does. */
	private static ActivityController<MediaPlayerActivity> play(final Intent intent) {
		// MediaInfo(1000, 0) makes the clip last 1000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)).setup();
		surfaceAppears(controller);
		return controller;
	}

	private static void surfaceAppears(final ActivityController<MediaPlayerActivity> controller) {
		final ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video(controller))).getFakeSurfaceHolder();
		// Iterating over a copy lets a callback add or remove itself without a
		// ConcurrentModificationException.
		for (final SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static VideoView video(final ActivityController<MediaPlayerActivity> controller) {
		// Relies on the activity's layout: the content view's first child is a group whose first
		// child is the VideoView.
		return (VideoView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static Intent video(final String uri, final int playTimes) {
		return new Intent().putExtra(MediaPlayerActivity.EXTRA_MEDIA_TYPE, MediaPlayerActivity.MEDIA_TYPE_VIDEO)
				.putExtra(MediaPlayerActivity.EXTRA_MEDIA_URI, uri).putExtra(MediaPlayerActivity.EXTRA_PLAY_TIMES, playTimes);
	}

	private static MediaPlayer player(final ActivityController<MediaPlayerActivity> controller) {
		// Reads the activity's private player field by its name.
		return ReflectionHelpers.getField(controller.get(), "mediaPlayer");
	}

	private static void clipEnds() {
		// The 1000 ms clip plus a 100 ms margin, so its completion has run when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsTheVideoTheGivenNumberOfTimes() {
		final ActivityController<MediaPlayerActivity> controller = play(video("file://" + CLIP, 2));
		assertEquals(DataSource.toDataSource(CLIP), shadowOf(player(controller)).getDataSource());
		assertTrue(player(controller).isPlaying());
		clipEnds();
		assertFalse(controller.get().isFinishing());
		assertTrue(player(controller).isPlaying());
		clipEnds();
		// With a count of 2, the first end restarts playback and the second finishes the activity.
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aResumeGoesOnWithThePausedPlayAndEachRepeatStartsAtTheBeginning() {
		final ActivityController<MediaPlayerActivity> controller = play(video(CLIP, 3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		final int paused = player(controller).getCurrentPosition();
		controller.pause().resume();
		surfaceAppears(controller);
		assertEquals(paused, player(controller).getCurrentPosition());
		// 400 ms plus 1000 − 400 ms reaches the end of the first play. A repeat starts from 0, so
		// the position falls below the paused one. Two more ends then make three plays in total.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 - paused));
		assertTrue(player(controller).getCurrentPosition() < paused);
		clipEnds();
		assertFalse(controller.get().isFinishing());
		clipEnds();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void playsOnceWithoutACountAndLoopsAtMinusOne() {
		// A count of 0 plays once, and -1 sets the player looping, so three ends in a row leave
		// the activity open.
		final ActivityController<MediaPlayerActivity> once = play(video(CLIP, 0));
		clipEnds();
		assertTrue(once.get().isFinishing());

		final ActivityController<MediaPlayerActivity> loop = play(video(CLIP, -1));
		assertTrue(player(loop).isLooping());
		for (int i = 0; i < 3; i++) {
			clipEnds();
		}
		assertFalse(loop.get().isFinishing());
	}

	@Test
	public void anAssetVideoPlaysOnAfterAPause() {
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset"); // each opening gives a new descriptor
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ActivityController<MediaPlayerActivity> controller = play(video("file:///android_asset/images/clock_font.png", 0)); // the framework's asset
		assertTrue(player(controller).isPlaying());
		// After the pause, the asset is expected to be reopened and played on rather than ending
		// the activity.
		controller.pause().resume();
		surfaceAppears(controller);
		assertFalse(controller.get().isFinishing());
		assertTrue(player(controller).isPlaying());
	}

	@Test
	public void withoutMediaThePlayerSaysTheFileIsMissing() {
		final ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class).setup();
		final TextView message = (TextView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// Started without extras, the activity shows this text in place of the video.
		assertEquals("File is not available. Please check data!", message.getText().toString());
	}

	@Test
	public void tapTogglesTheControls() {
		final ActivityController<MediaPlayerActivity> controller = play(video(CLIP, 0));
		final MediaController controls = ReflectionHelpers.getField(controller.get(), "mediaController");
		assertTrue(controls.isShowing());
		final long now = SystemClock.uptimeMillis();
		// A down and up at one spot, 50 ms apart, count as a tap. The 500 ms idle lets the
		// resulting hide of the controls run.
		controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		controller.get().onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(controls.isShowing());
	}

	@Test
	public void playerErrorShowsTheErrorDialogWhoseOkCloses() {
		final ActivityController<MediaPlayerActivity> controller = play(video(CLIP, 0));
		shadowOf(player(controller)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(controller.get().isFinishing());
		// The activity stays open while the dialog shows; OK posts the finish, which runs when the
		// looper is idled.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void turningTheDeviceRefitsTheVideoKeepingItsAspectRatio() {
		final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-port-mdpi");
		final ActivityController<MediaPlayerActivity> controller = play(video(CLIP, 0));
		final MediaPlayer player = player(controller);
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 480);
		// The shadow's size fields are set so the player reports 640 × 480, then the size callback
		// is invoked directly.
		controller.get().onVideoSizeChanged(player, 640, 480);
		final View video = video(controller);
		// Portrait at mdpi is 320 px wide, so the 4:3 video fits the width: 320 × 480 / 640 = 240
		// px high.
		assertEquals(320, video.getLayoutParams().width);
		assertEquals(240, video.getLayoutParams().height);

		RuntimeEnvironment.setQualifiers("w480dp-h320dp-land");
		final Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Gravity along x means the device lies on its side. Landscape is 320 px high, so the
		// width becomes 320 × 640 / 480 = 426.67, truncated to 426.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {9.8f, 0, 0}).build());
		assertEquals(426, video.getLayoutParams().width);
		assertEquals(320, video.getLayoutParams().height);
		// The layout params are set at once, while the view's measured size follows only after a
		// layout pass on the looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(426, video.getWidth());
		assertEquals(320, video.getHeight());

		controller.pause();
		// Pausing is expected to unregister the activity's sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
