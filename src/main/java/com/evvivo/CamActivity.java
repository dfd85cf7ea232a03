/*
 * Loads an augmented-reality world described by a JSON file and shows it in the architectView with
 * a favorites menu. The file comes from saved state, from a JSON intent extra, or from the intent
 * data URI. onPostResume reads that URI on a background thread from a content provider, via the
 * interoperability forwarding URL, from an AR link's query parameter, or directly. onARLFileLoaded
 * checks the file's minSDK and maxSDK against the running SDK version, builds a World and loads
 * its URL on the UI thread, setting worldLoaded so later resumes do not load again. arlFile,
 * originPath and launchInfo are saved and restored so a recreated activity reuses the file without
 * fetching it, and the failure paths show a toast and finish.
 */
package com.evvivo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.evvivo.architect.ArchitectView;
import com.evvivo.beans.World;
import com.evvivo.sdk.AbstractArchitectCamActivity;
import com.evvivo.utils.ActionTracker;
import com.evvivo.utils.FavoritesUtils;
import com.evvivo.utils.WebViewUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity triggering the loading and processing the {@link World} objects.
 * Gets hit by the App, a Deeplink, an AR-Link or an Interoperability call.
 */
@SuppressWarnings( "deprecation" )
public class CamActivity extends AbstractArchitectCamActivity implements ActionTracker.PageLaunchActivity {

	/** internal handling */
	private static final String SAVED_INSTANCE_KEY_ARLFILE = "arlFile";
	/**
	 * Saved-state keys for the world's origin and launch source, restored in onCreate.
	 */
	private static final String SAVED_INSTANCE_KEY_ORIGINPATH = "originPath";
	private static final String SAVED_INSTANCE_KEY_LAUNCHINFO = "launchInfo";

	/** provide json.string (from intent-extra) to directly load this world */
	public static final String EXTRAS_KEY_ARL_FILE_JSON_STRING = "activityArchitectWorldUrl";
	/**
	 * Intent extra telling how the camera was launched; it is passed on to page-view tracking.
	 */
	public static final String EXTRAS_KEY_LAUNCH_INFO_STRING = "launchInfo";

	/** Time the compass calibration hint was last shown */
	private long lastCalibrationToastShownTimeMillis = System.currentTimeMillis();

	/** JSON keys and other constants related to the ARL File */
	protected static final String ARL_FILE_ATTR_MINSDK = "minSDK";
	/**
	 * Optional dotted version bounds in the world file, both inclusive, checked by
	 * isVersionSupported.
	 */
	protected static final String ARL_FILE_ATTR_MAXSDK = "maxSDK";

	/** current world being loaded */
	private World currentWorld;

	/** flag checking if world has been loaded previously */
	private boolean worldLoaded = false;

	/** global variable of launched AR-Content arl-link or composite json. */
	private JSONObject arlFile;
	/**
	 * Where the world file was read from, passed to World and saved across recreation; for fetched
	 * files it is the resolved fetch URL.
	 */
	private Uri originPath;
	/**
	 * How this screen was launched; set from saved state or the intent, or overwritten on the
	 * loader thread for interop and AR-link URIs.
	 */
	private String launchInfo = null;

	/**
	 * Time of the last back-press hint; -1 makes the first press always show the hint.
	 */
	private long lastBackbuttonHintShown = -1;
	/**
	 * A second Back press within this many milliseconds of the hint exits.
	 */
	private static final long BACKBUTTON_HINT_SHOW_BEFORE_EXIT_MS = 7000;

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// The loading view stays up until worldWasLoaded hides it; a load failure instead ends the
		// activity.
		this.findViewById( R.id.laoding ).setVisibility( View.VISIBLE );

		/*
		 * Hides the loading-screen once the world is loaded.
		 * If there is an issue with loading the world, it is handled as a connection error.
		 */
		this.architectView.registerWorldLoadedListener( new ArchitectView.ArchitectWorldLoadedListener() {
			@Override
			public void worldWasLoaded( final String url ) {
				// Callbacks may arrive after finish has been called, so views are touched only
				// while the activity is not finishing.
				if (!CamActivity.this.isFinishing()){
					CamActivity.this.findViewById(R.id.laoding).setVisibility( View.GONE);
				}
			}

			@Override
			public void worldLoadFailed( final int errorCode, final String description, final String failingUrl ) {
				if (!CamActivity.this.isFinishing()){
					CamActivity.this.handleConnectionError();
				}
			}
		} );
		// Reset so onPostResume starts loading for this instance.
		this.worldLoaded = false;

		// Back / Close Button in Top Navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );

		try {
			// A stored file that fails to parse is tracked and left null, so the intent extra or
			// data is tried next.
			this.arlFile = savedInstanceState != null && savedInstanceState.containsKey( SAVED_INSTANCE_KEY_ARLFILE ) ? new JSONObject( savedInstanceState.getString( SAVED_INSTANCE_KEY_ARLFILE ) ) : null;
		} catch ( final JSONException e ) {
			ActionTracker.trackException( this, e );
		}

		// Saved launch info wins; the intent extra fills it only when nothing was saved.
		this.launchInfo = savedInstanceState != null && savedInstanceState.containsKey( SAVED_INSTANCE_KEY_LAUNCHINFO ) ? savedInstanceState.getString( SAVED_INSTANCE_KEY_LAUNCHINFO ) : null;
		if (this.launchInfo == null && getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra( EXTRAS_KEY_LAUNCH_INFO_STRING )) {
			this.launchInfo = getIntent().getExtras().getString( EXTRAS_KEY_LAUNCH_INFO_STRING );
		}

		try {
			this.originPath = savedInstanceState != null && savedInstanceState.containsKey( SAVED_INSTANCE_KEY_ORIGINPATH ) ? Uri.parse( savedInstanceState.getString( SAVED_INSTANCE_KEY_ORIGINPATH ) ) : null;
		} catch ( final Exception e ) {
			ActionTracker.trackException( this, e );
		}

		// The extra is used only when nothing was restored. If its JSON holds an arLink, that link
		// becomes the intent data and the file is dropped, so onPostResume fetches it like a
		// clicked AR link.
		if ( this.arlFile == null && getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra( EXTRAS_KEY_ARL_FILE_JSON_STRING ) ) {
			if ( getIntent().getExtras().get( EXTRAS_KEY_ARL_FILE_JSON_STRING ) != null ) {
				try {
					this.arlFile = new JSONObject( getIntent().getExtras().getString( EXTRAS_KEY_ARL_FILE_JSON_STRING ) );

					if (this.arlFile != null && this.arlFile.has("arLink")) {
						getIntent().setData( Uri.parse( this.arlFile.getString( "arLink" ) ) );
						this.arlFile = null;
					}
				} catch ( JSONException e ) {
					ActionTracker.trackException( this, e );
				}
			}
		}

		// The world's WebView gets database storage; releases below KitKat also get an explicit
		// path under the app's files directory.
		final WebView webView = WebViewUtils.getWebView( this.architectView );
		if ( webView != null ) {
			webView.getSettings().setDatabaseEnabled( true );

			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
				webView.getSettings().setDatabasePath( getFilesDir().getPath() + "/data/" + getPackageName() + "/databases" );
			}
		}
	}

	/**
	 * Standard function to save the current World-File into saveInstanceState if present
	 * @param outState: Bundle with all instanceStates
	 */
	@Override
	public void onSaveInstanceState( final Bundle outState ) {
		// Only non-null values are stored, so onCreate leaves missing ones null.
		if ( outState != null ) {
			if ( this.arlFile != null ) {
				outState.putString( SAVED_INSTANCE_KEY_ARLFILE, this.arlFile.toString() );
			}

			if ( this.originPath != null ) {
				outState.putString( SAVED_INSTANCE_KEY_ORIGINPATH, this.originPath.toString() );
			}

			if (this.launchInfo != null) {
				outState.putString( SAVED_INSTANCE_KEY_LAUNCHINFO, this.launchInfo );
			}
		}

		super.onSaveInstanceState( outState );
	}

	private void updateForUITest() {
		// Only in debuggable builds is the visible favorites item retitled to a fixed string,
		// giving UI tests one title for both add and remove.
		if ((( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0) && mCurrentFavoritesMenuItem != null) { // debugging is enabled
			mCurrentFavoritesMenuItem.setTitle( "favorite-add-remove" ); // ui-automato-tests
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		final WebView webView = WebViewUtils.getWebView( this.architectView );
		if ( webView != null ) {
			// Add handling of ARLink's to be opened in a new Activity, by the Cam
			webView.setDownloadListener( new DownloadListener() {
				@Override
				public void onDownloadStart( final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength ) {
					final boolean isArlink = mimeType.equalsIgnoreCase( CamActivity.this.getString( R.string.ARLink_mimeType ) );
					final Intent dlIntent;

					// Handle arlink via Browser / System if not
					if ( isArlink ) {
						dlIntent = new Intent( CamActivity.this, CamActivity.class );
					} else {
						dlIntent = new Intent( Intent.ACTION_VIEW );
					}
					if ( isArlink ) {
						// Tags the new instance so its page view is tracked as launched from an AR
						// link.
						dlIntent.putExtra( "launchInfo", "launch-arlink-cam" ); //extra info
					}
					dlIntent.setData( Uri.parse( url ) );

					// A failed start, such as no app handling the URL, is only tracked and the
					// world stays open.
					try {
						CamActivity.this.startActivity( dlIntent );
					} catch ( final Exception e ) {
						ActionTracker.trackException( CamActivity.this, e );
					}
				}
			} );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActionTracker.trackActivityStart( this );
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		updateForUITest();

		// worldLoaded is set only after a successful architectView.load, so returning to the
		// screen does not load the world again.
		if ( this.worldLoaded ) {
			return;
		}

		// First, check if arLink has been already loaded
		if ( this.arlFile != null ) {
			// A restored or extra-provided file is used at once, on the UI thread, with its saved
			// origin.
			onARLFileLoaded( this.arlFile, this.originPath );
		} else {
			// Check if intent-data is present (means something has been clicked)
			if ( getIntent().getData() != null ) {
				// Reading and fetching block, so they run on a new thread; each outcome goes
				// through onARLFileLoaded or a handler that posts to the UI thread.
				final Runnable openArlTask = new Runnable() {

					@Override
					public void run() {
						final Uri urlToLoad = getIntent().getData();

						if ( "content".equals( urlToLoad.getScheme() ) ) {
							// If Activity launched via Uri, parsing content from ContentProvider
							try {
								// access via CR
								final InputStream is = CamActivity.this.getContentResolver().openInputStream( urlToLoad );

								// parse into JSON-Object
								final Scanner s = new Scanner( is );
								// The \A delimiter makes the whole stream one token; an empty
								// stream gives an empty string that fails JSON parsing and ends as
								// an invalid file.
								s.useDelimiter( "\\A" );
								final String jsonString = s.hasNext() ? s.next() : "";
								s.close();

								try {
									final JSONObject json = new JSONObject( jsonString );
									CamActivity.this.onARLFileLoaded( json, urlToLoad );

								} catch ( final JSONException e ) {
									ActionTracker.trackException(CamActivity.this, e);
									handleInvalidFile();
									return;
								}
							} catch ( final FileNotFoundException e ) {
								ActionTracker.trackException(CamActivity.this, e);
								handleInvalidAccess();
								return;
							}
						} else {
							try {
								final URL urlToFetch;
								// Interop URIs are not fetched directly: the whole URI string is
								// appended to the forwarding URL from resources.
								if ( CamActivity.this.getString( R.string.InterOperabilityAR_protocol ).equalsIgnoreCase( urlToLoad.getScheme() ) ||
										CamActivity.this.getString( R.string.InterOperabilitySAR_protocol ).equalsIgnoreCase( urlToLoad.getScheme() ) ) {
									// Handling interop scheme
									urlToFetch = new URL( CamActivity.this.getString( R.string.InterOperabilityAR_fwdUrl ) + urlToLoad.toString() );
									CamActivity.this.launchInfo = "launch-interop";

								} else if ( CamActivity.this.getString( R.string.ARLink_protocol ).equalsIgnoreCase( urlToLoad.getScheme() )
										&& urlToLoad.getHost().contains( CamActivity.this.getString( R.string.ARLink_host ) )
										&& urlToLoad.getQueryParameterNames().contains( CamActivity.this.getString( R.string.ARLink_queryParam ) ) ) {

									// Handling ARLinks
									final String arlUrl = urlToLoad.getQueryParameter( CamActivity.this.getString( R.string.ARLink_queryParam ) );
									// The AR link must use the configured scheme, have a host
									// containing the configured host and carry the configured
									// query parameter; that parameter's value is the file URL
									// fetched.
									urlToFetch = new URL( arlUrl );
									CamActivity.this.launchInfo = "launch-arlink";

								} else {
									// Handling any other url directly
									urlToFetch = new URL( urlToLoad.toString() );
								}

								// Load the file from the resolved url
								final InputStream arUrlStream = urlToFetch.openStream();
								// Lines are joined with their breaks dropped; valid JSON needs no
								// line breaks between tokens, so parsing is unaffected. The reader
								// is closed in the finally block even when reading fails.
								final BufferedReader r = new BufferedReader( new InputStreamReader( arUrlStream ) );
								String jsonString = "";
								try {
									while (true) {
										final String line = r.readLine();
										if ( line == null ) {
											break;
										}

										jsonString += line;
									}
								} finally {
									r.close();
								}

								// parse into JSON-Object
								final JSONObject json = new JSONObject( jsonString );
								// The origin recorded is the URL actually fetched, e.g. the
								// forwarding URL for interop links, not the URI the activity was
								// started with.
								CamActivity.this.onARLFileLoaded( json, Uri.parse( urlToFetch.toURI().toString() ) );

							} catch ( final UnknownHostException uhe ) {
								CamActivity.this.handleConnectionError();
								ActionTracker.trackException( CamActivity.this, uhe );
							} catch ( final Exception e ) {
								ActionTracker.trackException(CamActivity.this, e);
								handleInvalidFile();
							}
						}
					}
				};

				new Thread( openArlTask ).start();
			}
			else {
				// With no saved file, no usable extra and no data there is nothing to show, so the
				// launch is treated as invalid.
				ActionTracker.trackException( this, new NullPointerException( "No info about cam-content set" ) );
				handleInvalidAccess();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		ActionTracker.trackActivityStop( this );
	}

	/**
	 * Each handler below may be called from the loader thread, so the toast and finish are posted
	 * to the UI thread.
	 */
	private void handleConnectionError(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CamActivity.this, R.string.PLACES_CHECK_CONNECTION_TITLE, Toast.LENGTH_LONG).show();
				CamActivity.this.finish();
			}
		});
	}

	private void handleInvalidAccess(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CamActivity.this, R.string.WT_INVALID_APPLICATION_LAUNCH, Toast.LENGTH_LONG).show();
				CamActivity.this.finish();
			}
		});
	}

	/**
	 * Used when the running SDK version falls outside the file's minSDK to maxSDK range.
	 */
	private void handleUnsupportedAccess(){
		this.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Toast.makeText( CamActivity.this, R.string.WT_UNSUPPORTED_APPVERSION, Toast.LENGTH_LONG ).show();
				CamActivity.this.finish();
			}
		} );
	}

	private void handleInvalidFile(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CamActivity.this, R.string.WT_INVALID_FILE, Toast.LENGTH_SHORT).show();
				CamActivity.this.finish();
			}
		});
	}

	/**
	 * Runs on the UI thread from onPostResume or on the loader thread. It stores the file and
	 * origin first so they are saved even if the world is rejected, validates and builds the World
	 * on the calling thread, and posts only the view work to the UI thread; it does nothing once
	 * the activity is finishing.
	 */
	private void onARLFileLoaded( final JSONObject loadedArlFile, final Uri loadedOriginPath ) {
		if (this.isFinishing()) {
			return;
		}

		this.arlFile = loadedArlFile;
		this.originPath = loadedOriginPath;

		try {
			final String minSDK = loadedArlFile.has( ARL_FILE_ATTR_MINSDK ) ? loadedArlFile.getString( ARL_FILE_ATTR_MINSDK ) : null;
			final String maxSDK = loadedArlFile.has( ARL_FILE_ATTR_MAXSDK ) ? loadedArlFile.getString( ARL_FILE_ATTR_MAXSDK ) : null;
			// A non-numeric version part, or a World that cannot be built from the JSON, throws
			// and is handled below as an invalid file.
			if ( isVersionSupported( minSDK, maxSDK, ArchitectView.getSDKVersion()) ) {
				this.currentWorld = new World( loadedArlFile, this.originPath != null ? this.originPath.toString() : null );
			} else {
				handleUnsupportedAccess();
				return;
			}
		} catch ( final Exception e ) {
			ActionTracker.trackException( this, e );
			handleInvalidFile();
			return;
		}

		this.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				try {
					final String worldUrl = CamActivity.this.currentWorld.getWorldUrl();
					CamActivity.this.architectView.load( worldUrl );
					// Marked only after load returns without an IOException.
					CamActivity.this.worldLoaded = true;

					ActionTracker.trackPageViewCam( CamActivity.this, loadedArlFile, CamActivity.this.launchInfo );

					if ( CamActivity.this.currentWorld.getName() != null ) {
						CamActivity.this.setTitle( CamActivity.this.currentWorld.getName() );
					}
					// Rebuilds the menu so the favorites item matches the newly set world.
					invalidateOptionsMenu();
				} catch ( final IOException e ) {
					ActionTracker.trackException( CamActivity.this, e );
					handleInvalidFile();
				}
			}
		} );
	}

	/**
	 * The currently visible favorites item, add or remove, kept for updateForUITest.
	 */
	private MenuItem mCurrentFavoritesMenuItem;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.cam, menu);

		// Favorite handling
		if ( this.currentWorld != null ){
			// Until a world is set neither favorites item is touched; afterwards exactly one of
			// add or remove is shown, depending on whether the world is already a favorite.
			if ( FavoritesUtils.hasFavorite(this.currentWorld, this) ) {
				menu.findItem(R.id.action_favorite_remove).setVisible(true);
				menu.findItem(R.id.action_favorite_add).setVisible(false);
				mCurrentFavoritesMenuItem = menu.findItem(R.id.action_favorite_remove);
			} else {
				menu.findItem(R.id.action_favorite_add).setVisible(true);
				menu.findItem(R.id.action_favorite_remove).setVisible(false);
				mCurrentFavoritesMenuItem = menu.findItem(R.id.action_favorite_add);
			}

			updateForUITest();
		}

		return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Back / Close Button in Top Navigation
				finish();
				return true;
			case R.id.action_favorite_add:
				// Add World to Favorites
				FavoritesUtils.addFavorite(this.currentWorld, this);
				// Redraws the menu so add is swapped for remove; the removal below swaps back.
				invalidateOptionsMenu();
				return true;
			case R.id.action_favorite_remove:
				// Remove World from Favorites
				FavoritesUtils.removeFavorite(this.currentWorld, this);
				invalidateOptionsMenu();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getEvvivoSDKLicenseKey() {
		return getString( R.string.evvivoSdkLicenseKey );
	}

	@Override
	public float getInitialCullingDistanceMeters() {
		// POIs further away than 50km are culled while loading
		return CULLING_DISTANCE_DEFAULT_METERS;
	}

	@Override
	public ArchitectView.SensorAccuracyChangeListener getSensorAccuracyListener() {
		// A new listener per call. The hint shows only when compass accuracy is below MEDIUM and
		// more than 5 s have passed since the last hint, or since creation for the first one,
		// because the timestamp starts at construction time.
		return new ArchitectView.SensorAccuracyChangeListener() {
			private static final long MIN_TIME_BEFORE_HINT_IS_SHOWN_MS = 5000;

			@Override
			public void onCompassAccuracyChanged( final int accuracy ) {
				/* UNRELIABLE = 0, LOW = 1, MEDIUM = 2, HIGH = 3 */
				if ( accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
						&& !CamActivity.this.isFinishing()
						&& System.currentTimeMillis() - CamActivity.this.lastCalibrationToastShownTimeMillis > MIN_TIME_BEFORE_HINT_IS_SHOWN_MS ) {
					Toast.makeText( CamActivity.this, R.string.WT_CALIBRATE_COMPASS, Toast.LENGTH_LONG ).show();
					CamActivity.this.lastCalibrationToastShownTimeMillis = System.currentTimeMillis();
				}
			}
		};
	}

	/**
	 * Compares the first three dot-separated numeric parts, filling missing parts with 0; both
	 * bounds are inclusive and a null bound is not checked. E.g. current 7.2 against min 7.1.5: 7
	 * equals 7, then 2 > 1 ends the loop as supported; against max 7.2 all three parts are equal,
	 * so it stays supported; against max 7.1, 2 > 1 makes it unsupported. A non-numeric part
	 * throws NumberFormatException to the caller.
	 */
	private static final boolean isVersionSupported( final String minSDK, final String maxSDK, final String currentSDK ) {
		// handling major - minor - patch set
		final String[] currentSDKSplit = currentSDK.split( "\\." );
		boolean isVersionSupported = true;

		if ( minSDK != null ) {
			final String[] minSDKSplit = minSDK.split( "\\." );
			for ( int index = 0; index < 3; index++ ){
				final int currentPart = currentSDKSplit.length > index ? Integer.parseInt( currentSDKSplit[ index ] ) : 0;
				final int minPart = minSDKSplit.length > index ? Integer.parseInt( minSDKSplit[ index ] ) : 0;

				if ( currentPart > minPart ) {
					// current is greater than min -> supported
					break;
				} else if ( currentPart == minPart ) {
					// is equal -> check next index

				} else {
					// is lower -> unsupported
					isVersionSupported = false;
					break;
				}
			}
		}

		if ( isVersionSupported && maxSDK != null ) {
			final String[] maxSDKSplit = maxSDK.split( "\\." );
			for ( int index = 0; index < 3; index++ ){
				final int currentPart = currentSDKSplit.length > index ? Integer.parseInt( currentSDKSplit[ index ] ) : 0;
				final int maxPart = maxSDKSplit.length > index ? Integer.parseInt( maxSDKSplit[ index ] ) : 0;

				if ( currentPart < maxPart ) {
					// current is lower than max -> can be included
					break;
				} else if ( currentPart == maxPart ) {
					// is equal -> check next index
				} else {
					// is greater -> unsupported
					isVersionSupported = false;
					break;
				}
			}
		}

		return isVersionSupported;
	}

	@Override
	public void onBackPressed(){
		// The first Back shows the hint and a second press within 7 s exits; after 7 s the next
		// press shows the hint again.
		if (System.currentTimeMillis() - this.lastBackbuttonHintShown > BACKBUTTON_HINT_SHOW_BEFORE_EXIT_MS ) {
			Toast.makeText( this, R.string.WT_BACK_IS_EXIT_HINT, Toast.LENGTH_SHORT ).show();
			this.lastBackbuttonHintShown = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void startActivity(Intent intent){
		super.startActivity(intent);
	}


	@Override
	public void finish(){
		super.finish();
	}


	// template implementation
	@Override
	public int getArchitectViewId() {
		return R.id.architectView;
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_cam;
	}

	/**
	 * Returns null; cam page views are reported with trackPageViewCam in onARLFileLoaded instead.
	 */
	@Override
	public String getPageTrackInfo() {
		return null;
	}
}
