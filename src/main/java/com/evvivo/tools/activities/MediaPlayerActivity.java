/*
 * Plays one media source full screen with a controller that a single tap shows or hides, and keeps
 * the picture at its aspect ratio. onCreate reads the extras and onResume builds the views. When
 * the surface is created, startPlayback sets the data source and prepares the player
 * asynchronously, and onPrepared then wires the MediaController through playerControl and starts
 * playback. onCompletion replays while counted plays remain and otherwise finishes. onPause saves
 * the position and releases the player and views, and onStop finishes the activity; touchLock
 * guards mediaController and playerLock guards mediaPlayer across the tap handler, start and
 * release.
 */
package com.evvivo.tools.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvivo.common.runtime.internal.OrientationChangeListener;
import com.evvivo.common.runtime.internal.OrientationProvider;

import java.util.concurrent.locks.ReentrantLock;

/**
 * This activity is used to play videos in fullscreen mode.<br />
 * It plays the clip centered and scaled to fit the screen while keeping its aspect ratio.<br />
 * <br />
 * To programmatically present this activity the following extras are read:<br />
 * EXTRA_MEDIA_TYPE: The type of the media resource.<br />
 * EXTRA_MEDIA_URI: An asset path, a file url or any other data source accepted by the MediaPlayer.<br />
 * EXTRA_PLAY_TIMES: (Optional) The number of times the media should play in a row. Set to -1 to loop the media.
 */
public class MediaPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, OrientationChangeListener {
	private static final String TAG = MediaPlayerActivity.class.getSimpleName();

	public static final String EXTRA_MEDIA_TYPE = "mediatype";
	public static final String EXTRA_MEDIA_TITLE = "mediatitle";
	public static final String EXTRA_MEDIA_URI = "mediaUri";
	public static final String EXTRA_PLAY_TIMES = "mediaPlayTimes";
	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String EXTRA_MEDIA_ID = "mediaId";
	public static final String ASSET_PATH_PREFIX = "/android_asset/";
	/**
	 * Id passed to showDialog by onError and matched again in onCreateDialog.
	 */
	private static final int DIALOG_LOAD_ERROR = 304;

	/**
	 * Only checked for null, in initVideoView; its value is never compared with MEDIA_TYPE_VIDEO.
	 */
	private String mediaType;
	private String mediaUri;

	/**
	 * These are created in initVideoView and startPlayback and set back to null by releaseViews
	 * and releasePlayer; null means not yet built or already released, and the callbacks check for
	 * it.
	 */
	private VideoView videoView = null;
	private SurfaceHolder surfaceHolder = null;
	private MediaController mediaController = null;
	private MediaPlayer mediaPlayer = null;
	private ProgressBar progressBar;

	/**
	 * getInt gives 0 when EXTRA_PLAY_TIMES is absent; a negative value turns on looping, 0 plays
	 * once and n > 0 plays n times.
	 */
	private int playTimes;
	/**
	 * resumePlayback decrements this once per counted start and onCompletion reads it. With
	 * playTimes 2, the first start leaves 1, the first completion replays and leaves 0, and the
	 * next completion finishes.
	 */
	private int remainingPlays;
	/**
	 * Playback position in milliseconds, taken in onPause and applied once by resumePlayback
	 * after start(); the resumed play is not counted again.
	 */
	private int savedPosition = 0;

	// Controlling the locks to prevent race conditions between the "softkeypad" hide/show event and
	// the start of the player
	private ReentrantLock touchLock;
	private ReentrantLock playerLock;

	// values used to keep the aspect ration of the video centered and not stretched
	private int videoWidth;
	/**
	 * Both stay 0 until onVideoSizeChanged reports a size, which is why onOrientationChanged waits
	 * for positive values before relayout.
	 */
	private int videoHeight;

	/**
	 * Delivers rotations to onOrientationChanged; it is enabled in onResume and disabled in
	 * onPause.
	 */
	private OrientationProvider orientationProvider;
	private GestureDetector.SimpleOnGestureListener simpleGestureListener;
	/**
	 * Fed by onTouchEvent; of its gestures only the confirmed single tap does anything.
	 */
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.touchLock = new ReentrantLock();
		this.playerLock = new ReentrantLock();

		this.orientationProvider = new OrientationProvider(this, this);

		// The hardware volume keys then adjust the music stream that the player is set to.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.simpleGestureListener = new GestureDetector.SimpleOnGestureListener();
		this.gestureDetector = new GestureDetector(getApplicationContext(), simpleGestureListener);
		this.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e) {
				boolean result = false;
				// touchLock keeps startPlayback or releasePlayer from replacing or dropping the
				// controller mid-toggle; without a controller the method returns false and the tap
				// is not consumed.
				touchLock.lock();
				if (mediaController != null) {
					if (mediaController.isShowing()) {
						mediaController.hide();
					} else {
						mediaController.show();
					}
					result = true;
				}
				touchLock.unlock();
				return result;
			}

			@Override
			public boolean onDoubleTapEvent(final MotionEvent e) {
				// Returning false from both double-tap callbacks leaves double taps unhandled.
				return false;
			}

			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				return false;
			}
		});

		// fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This works because setContentView first runs later, in initVideoView during onResume;
		// requestWindowFeature after content has been set would throw.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// extract parameters
		try {
			Bundle settings;
			// Without extras, mediaUri and mediaType stay null and initVideoView shows a text
			// message instead of playing.
			if ((settings = getIntent().getExtras()) != null) {

				final String mediatype = settings.getString(EXTRA_MEDIA_TYPE);
				final String mediauri = settings.getString(EXTRA_MEDIA_URI);

				this.playTimes = settings.getInt(EXTRA_PLAY_TIMES);

				if (mediatype != null) {
					this.mediaType = mediatype;
				}

				if (mediauri != null) {
					this.mediaUri = mediauri;
				}

				this.remainingPlays = this.playTimes;
			}
		} catch (final Exception ex) {
			// A failure while reading the extras ends the activity before any view is built.
			finish();
		}
	}

	/**
	 * Views must be recreated after being stopped and resumed again. This does **not** trigger the actual playback.
	 */
	private void initVideoView() {
		// Guards against a second build while views still exist; releaseViews clears videoView, so
		// each pause and resume rebuilds.
		if (this.videoView != null) {
			Log.e(TAG, "View already created");
			return;
		}

		if ((this.mediaUri == null) || (this.mediaType == null)) {
			final TextView textviewNotLoadedMessage = new TextView(this);
			textviewNotLoadedMessage.setText("File is not available. Please check data!");
			setContentView(textviewNotLoadedMessage);
			return;
		}

		try {

			// A black FrameLayout stacks the centred VideoView and a centred spinner; onPrepared
			// hides the spinner.
			final FrameLayout rootView = new FrameLayout(this);
			rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			rootView.setBackgroundColor(Color.BLACK);

			this.videoView = new VideoView(this);
			// WRAP_CONTENT with CENTER lets updateVideoLayout set an explicit size later while the
			// frame stays centred.
			this.videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			rootView.addView(this.videoView);

			final LinearLayout progressBarLayout = new LinearLayout(this);
			progressBarLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			this.progressBar = new ProgressBar(this);
			this.progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			this.progressBar.setVisibility(View.VISIBLE);

			progressBarLayout.addView(this.progressBar);

			rootView.addView(progressBarLayout);

			setContentView(rootView);

			// prepare surface holder
			this.surfaceHolder = this.videoView.getHolder();
			// Registering the callback links playback to the surface: surfaceCreated calls
			// startPlayback, and nothing here starts it directly.
			this.surfaceHolder.addCallback(this);

		} catch (final Exception ex) {
			finish();
		}
	}

	/**
	 * Start the playback of the media provided with the Intents parameters
	 */
	private void startPlayback() {
		// An existing player means playback is already set up, so a repeated surfaceCreated does
		// not build a second one.
		if (this.mediaPlayer != null) {
			return;
		}

		// Both locks are held while player and controller are created, so the tap handler never
		// sees a half-built controller.
		this.playerLock.lock();
		this.touchLock.lock();

		try {
			this.mediaPlayer = new MediaPlayer();
			this.mediaController = new MediaController(this);

			if (this.mediaUri.contains(ASSET_PATH_PREFIX)) {
				// mediaUri keeps its prefix, so a resume opens the asset again.
				final String assetPath = this.mediaUri.substring(this.mediaUri.indexOf(ASSET_PATH_PREFIX) + ASSET_PATH_PREFIX.length());
				final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The player no longer needs the descriptor once setDataSource has returned, so it
				// is closed here.
				descriptor.close();
			} else if (this.mediaUri.startsWith("file://")) { // e.g. file:///sdcard/...
				this.mediaUri = this.mediaUri.substring(7);
				this.mediaPlayer.setDataSource(this.mediaUri);
			} else {
				this.mediaPlayer.setDataSource(this.mediaUri);
			}

			// Only a negative play count loops; while looping the player repeats by itself and
			// does not reach onCompletion.
			this.mediaPlayer.setLooping(this.playTimes < 0);
			this.mediaPlayer.setOnPreparedListener(this);
			// For the model named here the size listener is not registered, so the video keeps its
			// wrap-content size instead of going through updateVideoLayout.
			if (!Build.MODEL.equals("Nexus One")) {
				this.mediaPlayer.setOnVideoSizeChangedListener(this);
			}
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.setOnErrorListener(this);
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			this.mediaPlayer.setDisplay(this.surfaceHolder);

			// prepareAsync returns at once, and onPrepared or onError follows; the spinner stays
			// visible until then.
			this.mediaPlayer.prepareAsync();
		} catch (final Exception e) {
			// Any setup failure, such as a missing asset or a bad path, releases the half-built
			// player and ends the activity.
			releasePlayer();
			finish();
		}

		this.playerLock.unlock();
		this.touchLock.unlock();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Every touch goes to the gesture detector, and its result decides whether the event
		// counts as consumed.
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * Start playback from the saved playback position.
	 */
	private void resumePlayback() {
		// start() comes before seekTo so that a resumed play continues at the saved offset; if
		// start fails it is only logged, and the counters below still change.
		this.playerLock.lock();

		try {
			this.mediaPlayer.start();
			if (this.savedPosition > 0) {
				this.mediaPlayer.seekTo(this.savedPosition);
			}
		} catch (final Exception e) {
			Log.e(TAG, "Could not start playback");
		}

		// Only counted plays decrement; looping (-1) and single-play (0) values stay unchanged,
		// and a play resumed at its saved position goes on as the same play.
		if (this.playTimes > 0 && this.savedPosition == 0) {
			this.remainingPlays--;
		}
		// Cleared so the saved offset applies only to the first start after a resume; replays from
		// onCompletion begin at 0.
		this.savedPosition = 0;

		this.playerLock.unlock();
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// touchLock keeps the controller from being released while it is being wired to the
		// player.
		this.touchLock.lock();

		this.progressBar.setVisibility(View.GONE);

		// Playback starts only when the controller, the view, the player and the view's parent all
		// exist; otherwise the prepared player stays idle.
		if ((this.mediaController != null) && (this.videoView != null) && (this.mediaPlayer != null) && (this.videoView.getParent() != null)) {
			this.mediaController.setMediaPlayer(this.playerControl);
			// The controller is anchored to the FrameLayout holding the video when there is one,
			// so it overlays the whole screen.
			final View parent = (this.videoView.getParent() instanceof View) ? (View) this.videoView.getParent() : this.videoView;
			this.mediaController.setAnchorView(parent);
			this.videoView.setMediaController(this.mediaController);
			this.mediaController.setEnabled(true);

			// resumePlayback takes playerLock while touchLock is still held here.
			resumePlayback();
			this.mediaController.show();
		}

		this.touchLock.unlock();
	}

	/**
	 * Invalidate all components and release native resources
	 */
	private void releasePlayer() {
		// The controller is dropped under touchLock before the player is stopped under playerLock,
		// and each lock is held only for its own field.
		this.touchLock.lock();

		if (this.mediaController != null) {
			this.mediaController.removeAllViews();
			this.mediaController = null;
		}

		this.touchLock.unlock();

		this.playerLock.lock();

		if (this.mediaPlayer != null) {
			try {
				this.mediaPlayer.stop();
			} catch (final IllegalStateException e) {
				// onError releases a player in the error state, where stop() throws; release() works in any state.
			}
			// Nulling the field lets startPlayback build a fresh player and turns every
			// playerControl call into a no-op.
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}

		this.playerLock.unlock();
	}

	/**
	 * Invalidate all pointers to external views.
	 */
	private void releaseViews() {
		// Only the references are dropped; the views stay on screen until the next setContentView
		// or until the activity ends.
		this.videoView = null;
		this.surfaceHolder = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releasePlayer();
		releaseViews();

		// releasePlayer must run before this because it locks both.
		this.touchLock = null;
		this.playerLock = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// restore orientation again as well as its listener
		this.orientationProvider.enable();

		// Rebuilds the views that onPause dropped; playback resumes only once the new surface has
		// been created.
		initVideoView();
	}

	@Override
	public void onCompletion(final MediaPlayer player) {
		// When remainingPlays is above 0, resumePlayback replays and counts the play; at 0, which
		// includes playTimes 0, the activity finishes.
		if (this.remainingPlays > 0) {
			resumePlayback();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stop orientation while not in foreground
		this.orientationProvider.disable();

		if (this.mediaPlayer != null) {
			// Saved before release so that resumePlayback can seek back to it after the next
			// prepare.
			this.savedPosition = this.mediaPlayer.getCurrentPosition();
		}

		releasePlayer();
		releaseViews();
	}

	@Override
	protected void onStop() {
		// Finishing on stop means an activity that was fully hidden is not resumed; only a pause
		// without a stop keeps the saved position.
		finish();

		super.onStop();
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		// PASS
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// Runs whenever a new surface exists, for example after initVideoView has rebuilt the
		// view.
		startPlayback();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// PASS
	}

	@Override
	public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
		if (this.videoView != null) {
			// The size is read from the player rather than from the callback arguments and kept
			// for later orientation changes.
			this.videoWidth = mp.getVideoWidth();
			this.videoHeight = mp.getVideoHeight();
			updateVideoLayout();
		}
	}

	private void updateVideoLayout() {
		// calculate the frame again, to fit the video into the display
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int newWidth = metrics.widthPixels;
		int newHeight = metrics.heightPixels;

		// calculate aspect ratio to fit video centered
		final float videoRatio = (float) this.videoWidth / this.videoHeight;
		final float newRatio = (float) newWidth / newHeight;
		if (newRatio < videoRatio) {
			newHeight = (int) (newRatio / videoRatio * newHeight);
		} else {
			newWidth = (int) (videoRatio / newRatio * newWidth);
		}

		// Writing into the existing LayoutParams and calling requestLayout resizes the view while
		// its CENTER gravity stays.
		this.videoView.getLayoutParams().height = newHeight;
		this.videoView.getLayoutParams().width = newWidth;
		this.videoView.requestLayout();
	}

	@Override
	public boolean onError(final MediaPlayer player, final int what, final int extra) {

		// Errors from any other player instance are left unhandled by returning false.
		if (player == this.mediaPlayer) {

			// Codes that match no case leave the text empty; the texts only go into the log line.
			String whatMessage = "";
			switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					whatMessage = "The video is streamed and its container is not valid for progressive playback";
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					whatMessage = "Media player died";
					break;
			}

			String extraMessage = "";
			switch (extra) {
				case MediaPlayer.MEDIA_ERROR_IO:
					extraMessage = "Network error. Wrong filename?";
					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					extraMessage = "Unrecognized video file";
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					extraMessage = "Network timed out while streaming video";
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					extraMessage = "Videofile not supported";
					break;
			}

			Log.e(TAG, "Error while opening the file for fullscreen. Unloading the media player (" + whatMessage + " " + extraMessage + " )");

			// The failed player is released and nulled before the error dialog appears.
			releasePlayer();

			showDialog(DIALOG_LOAD_ERROR);

			// Returning true marks the error as handled, so the player does not go on to call
			// onCompletion.
			return true;
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_LOAD_ERROR: {
			// showDialog caches this dialog per id, and its OK button removes it again, so a later
			// error builds a fresh one.
			return MediaPlayerActivity.createErrorDialog(DIALOG_LOAD_ERROR, this);
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Static so any activity can show the same non-cancelable error; OK removes the dialog by its
	 * id and finishes the given activity.
	 */
	static public Dialog createErrorDialog(final int dialogId, final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage("Sorry. Could not load video file or stream.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				if (activity != null) {
					activity.removeDialog(dialogId);
					activity.finish();
				}
			}
		});
		return builder.create();
	}

	/**
	 * Used for the rotation event
	 */
	@Override
	public void onOrientationChanged(final int orientation) {
		// Before the first size report both dimensions are 0, so the view keeps its wrap-content
		// size.
		if ((this.videoView != null) && (this.videoWidth > 0) && (this.videoHeight > 0)) {
			updateVideoLayout();
		}
	}

	/**
	 * Adapter through which the MediaController drives playback; each call reads the current
	 * field, so after releasePlayer positions read 0 and the controls do nothing.
	 */
	private final MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {

		@Override
		public int getCurrentPosition() {
			if (MediaPlayerActivity.this.mediaPlayer != null) {
				return MediaPlayerActivity.this.mediaPlayer.getCurrentPosition();
			} else {
				return 0;
			}
		}

		@Override
		public int getDuration() {
			if (MediaPlayerActivity.this.mediaPlayer != null) {
				return MediaPlayerActivity.this.mediaPlayer.getDuration();
			} else {
				return 0;
			}
		}

		@Override
		public boolean isPlaying() {
			if (MediaPlayerActivity.this.mediaPlayer != null) {
				return MediaPlayerActivity.this.mediaPlayer.isPlaying();
			} else {
				return false;
			}
		}

		@Override
		public void pause() {
			if (MediaPlayerActivity.this.mediaPlayer != null) {
				MediaPlayerActivity.this.mediaPlayer.pause();
			}
		}

		@Override
		public void seekTo(final int position) {
			if (MediaPlayerActivity.this.mediaPlayer != null) {
				MediaPlayerActivity.this.mediaPlayer.seekTo(position);
			}
		}

		@Override
		public void start() {
			if (MediaPlayerActivity.this.mediaPlayer != null) {
				MediaPlayerActivity.this.mediaPlayer.start();
			}
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getBufferPercentage() {
			// A fixed 100 is reported for every source, local or streamed.
			return 100;
		}

		@Override
		public int getAudioSessionId() {
			if (MediaPlayerActivity.this.mediaPlayer != null) {
				return MediaPlayerActivity.this.mediaPlayer.getAudioSessionId();
			} else {
				return 0;
			}
		}

	};
}
