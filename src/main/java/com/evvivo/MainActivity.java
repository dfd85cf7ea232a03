package com.evvivo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.architect.ArchitectStartupConfiguration;
import com.evvivo.architect.ArchitectView;
import com.evvivo.beans.ClientMeta;
import com.evvivo.beans.Favorite;
import com.evvivo.utils.ActionTracker;
import com.evvivo.utils.FavoritesUtils;
import com.evvivo.utils.WebViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements ActionTracker.CamLaunchActivity, ActionTracker.PageLaunchActivity {

	/** Drawer layout holding the side menu */
	private DrawerLayout mPanelLayout = null;

	/** Side menu */
	private ExpandableListView mDrawerList = null;
	/** Drawer toggle used by the side menu */
	private ActionBarDrawerToggle mDrawerToggle = null;

	/** Title of the activity */
	private CharSequence mTitle = null;

	/** Architect View of the activity */
	private ArchitectView mArchitectView = null;

	/** Search view */
	private SearchView mSearchView = null;
	/** Search option item. */
	private MenuItem mSearchViewOptionItem = null;
	/** Favorites */
	private List<Favorite> mFavorites = new ArrayList<Favorite>();
	/** On long click, the hovered favorite item gets button actions */
	private String mFocusedFavoriteId = null;
	private ActionMode mActionMode = null;
	boolean mWorldLoaded = false;
	/** Javascript call that passes the searchterm to the search function of the world. */
	private static final String JS_FUNCTION_SEARCHSCREEN_CALL = "if (typeof doSearch =='function') { doSearch(\"" + MainActivity.JS_FUNCTION_SEARCHSCREEN_TERM_PLACEHOLDER + "\"); }";

	/** Javascript placeholder that will be replaced with the searchterm. */
	private static final String JS_FUNCTION_SEARCHSCREEN_TERM_PLACEHOLDER = "$SEARCHTERM$";
	/** Search string passed via Google Now. */
	private String mGoogleNowSearchString = null;

	private static final String SAVED_INSTANCE_KEY_SELECTED_FAVORITE_ID = "selectedFavorite";

	/**
	 * Styles the contextual action bar which is used to add / remove favorites
	 */
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		/**
		 * Called when the action mode is created; startActionMode() was called
		 */
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			// Inflate a menu resource providing context menu menuItems
			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.favorites, menu);
			return true;
		}

		/**
		 * Called each time the action mode is shown. Always called after
		 * onCreateActionMode, but may be called multiple times if the mode is
		 * invalidated.
		 */
		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			return false; // Return false if nothing is done
		}

		/**
		 * Called when the user selects a contextual menu item
		 */
		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			switch (item.getItemId()) {
				case R.id.addToHome:
					FavoritesUtils.addToHomescreen(mFocusedFavoriteId, MainActivity.this);
					// show the user feedback
					Toast.makeText(MainActivity.this, R.string.WT_HINT_LABEL_FAVORITE_ADDED_TO_HOMESCREEN, Toast.LENGTH_SHORT).show();
					break;
				case R.id.delete:
					FavoritesUtils.removeFavorite(mFocusedFavoriteId, MainActivity.this);
					break;
			}
			// The mode is finished for any item, including unknown ids, so onDestroyActionMode
			// always resets the focus state.
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		/**
		 * Called when the user exits the action mode
		 */
		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// Clearing the id and refreshing the panel removes the pressed background from the
			// long clicked row.
			mActionMode = null;
			mFocusedFavoriteId = null;
			updatePanel();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar();


		// Only a non-empty search query from the launch intent is kept; it is applied when the
		// options menu is first prepared after the world has loaded.
		if (getIntent() != null &&
			getIntent().getExtras() != null &&
			getIntent().getExtras().getString(SearchManager.QUERY) != null &&
			getIntent().getExtras().getString(SearchManager.QUERY).length() > 0) {
			mGoogleNowSearchString = getIntent().getExtras().getString(SearchManager.QUERY);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// WebView remote debugging is turned on only for debuggable builds.
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// Reload the saved Favorites
		mFavorites = FavoritesUtils.getFavorites(this);
		// Restores the long clicked favorite after recreation so the row is drawn as pressed
		// again.
		mFocusedFavoriteId = savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_KEY_SELECTED_FAVORITE_ID) ? savedInstanceState.getString(SAVED_INSTANCE_KEY_SELECTED_FAVORITE_ID) : null;

		// Initialize the Panel (Menu)
		initDrawerLayout((DrawerLayout) findViewById(R.id.drawer_layout), savedInstanceState);

		// Create and register ArchitectView
		try {
			mArchitectView = (ArchitectView) this.findViewById(R.id.architectView);
			final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
			config.setLicenseKey(this.getString(R.string.evvivoSdkLicenseKey));
			mArchitectView.onCreate( config );

		} catch (ArchitectView.CamNotAccessibleException e) {
			ActionTracker.trackException(this, e);
			Toast.makeText(this, R.string.WT_CAMERA_NOT_ACCESSIBLE, Toast.LENGTH_LONG).show();
			// Any startup failure ends the activity, but onPostCreate and later callbacks can
			// still run with a view that was never set up, hence their own try blocks.
			this.finish();
		} catch (ArchitectView.LibraryLoadFailedException e) {
			ActionTracker.trackException(this, e);
			Toast.makeText(this, R.string.WT_INVALID_APPLICATION_LAUNCH, Toast.LENGTH_LONG).show();
			this.finish();
		} catch (Exception e) {
			ActionTracker.trackException(this, e);
			Toast.makeText(this, R.string.WT_INVALID_APPLICATION_LAUNCH, Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionTracker.trackActivityStart(this);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate( savedInstanceState );

		// ArchitectView needs to know when OnPostCreate happens
		try {
			mArchitectView.onPostCreate();
		} catch (Exception e) {
			ActionTracker.trackException(this, e);
		}

		// Sync state of Side menu
		mDrawerToggle.syncState();

		// load content
		final JSONObject clientMeta = new ClientMeta(this).toJson();
		// Unencoded fallback, used only if UTF-8 encoding throws.
		String homePath = this.getString(R.string.server_url_home) + clientMeta.toString();


		try {

			homePath = this.getString(R.string.server_url_home) + URLEncoder.encode(clientMeta.toString(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			ActionTracker.trackException(this, e);
		}

		if ( mArchitectView != null ) {
			try {
				// The same URL serves as first load and retry target.
				initArchitectView(mArchitectView, savedInstanceState, homePath, homePath);
			} catch(final Exception e) {
				ActionTracker.trackException(this, e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On resume reread the favorites since they might have changed
		mFavorites = FavoritesUtils.getFavorites(this);
		// Call SDK to run the resume process there
		try {
			// Favorites are reread before the panel refresh so changes made in other activities
			// show up.
			mArchitectView.onResume();
		} catch (Exception e) {
			ActionTracker.trackException(this, e);
		}

		if (findViewById(R.id.webview) != null) {
			findViewById(R.id.webview).setEnabled(true);
		}
		updatePanel();
	}

	@Override
	protected void onPause() {
		try {
			// The SDK is paused before the superclass call, mirroring resume where it runs after.
			mArchitectView.onPause();
		} catch (Exception e) {
			ActionTracker.trackException(this, e);
		}
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if ( mArchitectView != null ) {
			mArchitectView.onLowMemory();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActionTracker.trackActivityStop(this);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save instance activity data (it has been set from a long click on a favortie)
		if (outState != null) {
			if (mFocusedFavoriteId != null) {
				outState.putString(SAVED_INSTANCE_KEY_SELECTED_FAVORITE_ID, mFocusedFavoriteId);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if ( mArchitectView != null ) {
			try {
				mArchitectView.onDestroy();
			} catch (Exception e) {
				ActionTracker.trackException(this, e);
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate menu items (adds menu items to action bar)
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Option Item used for Side/Drawer Menu
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// handle menuItem selection
		switch (item.getItemId()) {

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		final boolean drawerOpen = mPanelLayout.isDrawerOpen(mDrawerList);
		if (searchView != null) {

			// Set content description, (a11y)
			searchView.setContentDescription("Search");

			// Keep the search field expanded
			searchView.setIconifiedByDefault(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

				searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				// Adds both flags to the existing options on Jelly Bean and later.
				searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
			}
			searchView.setQueryHint(getString(R.string.WT_SEARCH_HINT_NEW));
			searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				/**
				 * Hides the softkeyboard
				 */
				@Override
				public boolean onQueryTextSubmit(String query) {
					hideSoftKeyboard();
					return true;
				}

				/**
				 * Passes the changed text to the Javascript search function.
				 */
				@Override
				public boolean onQueryTextChange(final String newText) {
					if (mArchitectView != null) {
						// Every keystroke runs the world's doSearch; the typeof check makes this a
						// no-op until the loaded world defines it.
						MainActivity.evaluateJavascript(mArchitectView, JS_FUNCTION_SEARCHSCREEN_CALL.replace(JS_FUNCTION_SEARCHSCREEN_TERM_PLACEHOLDER, newText.replace("\\", "\\\\").replace("\"", "\\\"")
								.replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")));
					}
					return true;
				}
			});

			// Hide search field if the navigation drawer is visible
			mSearchViewOptionItem = menu.findItem(R.id.action_search);
			// The search item stays hidden until the world has loaded and while the drawer is
			// open.
			mSearchViewOptionItem.setVisible(!drawerOpen && mWorldLoaded);
			mSearchView = searchView;
			mSearchView.setContentDescription("searchview");
			// A query handed over by the launching search intent is applied once the world has
			// loaded, then cleared so later menu rebuilds do not overwrite what the user typed.
			if (mGoogleNowSearchString != null && mWorldLoaded) {
				mSearchView.setQuery(mGoogleNowSearchString, false);
				mGoogleNowSearchString = null;
			}
		}
		// Always reports the menu as shown, whatever the superclass returns.
		return super.onPrepareOptionsMenu(menu) | true;
	}


	/**
	 * Shows the connection error message in the view
	 *
	 * @param architectView ArchitectView to retry loading
	 * @param urlToReload   Url to load from scratch again when retry button is clicked.
	 */
	private void showConnectionErrorMessage(final ArchitectView architectView, final String urlToReload) {
		findViewById(R.id.msg_layout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.msg_text)).setText(R.string.PLACES_CHECK_CONNECTION_TITLE);

		((Button) findViewById(R.id.msg_button)).setText(R.string.WT_LABEL_RETRY);
		((Button) findViewById(R.id.msg_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Hide error container view
				findViewById(R.id.msg_layout).setVisibility(View.GONE);
				// Retry loading the url (from scratch)
				try {
					architectView.load(urlToReload);
				} catch (IOException e1) {
					showConnectionErrorMessage(architectView, urlToReload);
					return;
				}
			}
		});
	}


	/**
	 * Hides the error container which shows connection errors.
	 */
	private void hideErrorMessage() {
		findViewById(R.id.msg_layout).setVisibility(View.GONE);
	}

	/**
	 * Hides the softkeyboard.
	 */
	public synchronized void hideSoftKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Skips when no input is accepting text or the activity is finishing.
		if (imm != null && imm.isAcceptingText() && !isFinishing()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// Hide keyboard if tap appears outside of active EditText
		final View v = this.getCurrentFocus();
		// Focus is captured before dispatch, so a tap that moved focus still checks against the
		// EditText focused at touch down.
		boolean ret = super.dispatchTouchEvent(event);
		if (v instanceof EditText) {
			View w = this.getCurrentFocus();
			int[] scrcoords = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the raw screen position into the view's parent coordinates, e.g. raw x 300,
			// view on screen at 100 with left 20 gives 220, compared against left 20 and right.
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];
			// Only a finished tap outside the field hides the keyboard; taps inside keep it open.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight()
							|| y < w.getTop() || y > w.getBottom())) {
				final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}

	/* --------------------------------------------------------------------- */
	/**
	 * Sets up the ArchitectView: download handling, world load callbacks and loading of the given url.
	 *
	 * @param architectView ArchitectView that loads the content
	 * @param url           Url to load
	 * @param urlRetry      Url to load from scratch again when retry button is clicked.
	 */
	@SuppressLint("NewApi")
	private void initArchitectView(final ArchitectView architectView, final Bundle savedInstanceState, final String url, final String urlRetry) {
		findViewById(R.id.laoding).setVisibility(View.VISIBLE);


		WebView webView = WebViewUtils.getWebView(mArchitectView);

		if ( webView != null ) {
			webView.setDownloadListener( new DownloadListener() {

				@Override
				public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {

					// Downloads with the ARLink MIME type open in CamActivity; any other download
					// goes to whatever app handles the URL, and a missing handler is only tracked.
					final boolean isARLink = mimetype.equalsIgnoreCase( getString(R.string.ARLink_mimeType) );
					final Intent intent;
					if (isARLink) {
						intent = new Intent(MainActivity.this, CamActivity.class);
					} else {
						intent = new Intent(Intent.ACTION_VIEW);
					}
					if (isARLink) {
						/**
						 * Notify callback activity that the CAM was opened because an ARLink was clicked.
						 */
						intent.putExtra("launchInfo", "launch-arlink-cam");
					}

					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (Exception e) {
						ActionTracker.trackException(MainActivity.this, e);
					}
				}
			});
		}

		// On world loaded
		architectView.registerWorldLoadedListener(new ArchitectView.ArchitectWorldLoadedListener() {

			@Override
			public void worldWasLoaded(final String url) {
				// Ignored while finishing so no views are touched on a closing activity.
				if (!isFinishing()) {
					// Hide loading screen
					findViewById(R.id.laoding).setVisibility(View.GONE);

					// If the world loaded then assume the internet connection to be ok
					hideErrorMessage();

					mWorldLoaded = true;
					ActionTracker.trackPageView(MainActivity.this);

					// Force the options menu (search icon) to update it's visibility state now that the world is loaded.
					invalidateOptionsMenu();
				}
			}

			@Override
			public void worldLoadFailed(final int errorCode, final String description, final String failingUrl) {
				// If the world failed to load, show the user an information message in the overlay
				showConnectionErrorMessage(mArchitectView, urlRetry);
				mWorldLoaded = false;
			}
		});
		try {
			architectView.load( url );
		} catch (IOException e) {
			ActionTracker.trackException(this, e);
		}
	}

	/**
	 * Updates the drawer panel
	 */
	private void updatePanel() {
		final ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.left_drawer);
		// get the expandable list adapter from the list view and notify the data set change
		((CustomExpandableListAdapter) expandableListView.getExpandableListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Inits the Panel (Side menu) layout
	 *
	 * @param drawerLayout      which is used to show the favorites / links
	 * @param savedInstanceState can have data stored from the last times
	 */
	private void initDrawerLayout(DrawerLayout drawerLayout, final Bundle savedInstanceState) {
		mTitle = getTitle();
		mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The drawable layout which receives the current page and the drawer
		mPanelLayout = drawerLayout;
		this.mPanelLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// The menu list data adapter
		ExpandableListAdapter expandableListAdapter = new CustomExpandableListAdapter(this);


		expandableListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		});


		mDrawerList.addFooterView(inflater.inflate(R.layout.app_info, null));
		/* Associate the list data adapter with the element we added our element to ! */
		mDrawerList.setAdapter(expandableListAdapter);
		mDrawerList.setGroupIndicator(null);
		mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
				// Child positions index straight into mFavorites, so this relies on the adapter
				// having reloaded the list; with no favorites the hint row is ignored.
				if (isFavoriteGroupPosition(groupPosition) && mFavorites != null && mFavorites.size() > 0) {
					final Favorite favorite = mFavorites.get(childPosition);

					final Intent intent = new Intent(MainActivity.this, CamActivity.class);
					intent.putExtra("activityArchitectWorldUrl", favorite.toJsonString());
					/*
					 * Notify callback activity which trigerred the CAM.
					 */
					intent.putExtra("launchInfo", "launch-favorite");
					startActivity(intent);
				}

				return true;
			}
		});

		mDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Only one action mode at a time; the focused id is what the delete and home
				// screen actions operate on.
				if (mActionMode == null && mFavorites.size() >= 1 && view != null) {
					if (view.getTag() instanceof Favorite) {
						mFocusedFavoriteId = ((Favorite) view.getTag()).getId();
						// start the CAB using the ActionMode.Callback defined above
						mActionMode = startActionMode(mActionModeCallback);
						// Marks the row immediately; later rebinds mark it through
						// mFocusedFavoriteId in getChildView.
						view.setBackgroundResource(R.drawable.pressed_color);
						return true;
					}
				}
				return false;
			}
		});

		mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
				if (!isFavoriteGroupPosition(groupPosition)) {
					Intent intent;
					String title = null;
					String url = null;
					switch (groupPosition) {
						// Group positions 1 to 4 must match the order of panel_labels and
						// panel_icons; any other position opens nothing but still consumes the
						// click.
						case 1:
							intent = new Intent(MainActivity.this, HelpActivity.class);
							url = MainActivity.this.getString(R.string.server_url_help);
							title = MainActivity.this.getString(R.string.WT_PANEL_HELP);
							break;
						case 2:
							intent = new Intent(MainActivity.this, AboutActivity.class);
							url = MainActivity.this.getString(R.string.server_url_about);
							title = MainActivity.this.getString(R.string.WT_PANEL_ABOUT);
							break;
						case 3:
							intent = new Intent(MainActivity.this, DeveloperActivity.class);
							url = MainActivity.this.getString(R.string.server_url_developer);
							title = MainActivity.this.getString(R.string.WT_PANEL_DEVELOPER);
							break;
						case 4:
							intent = new Intent(MainActivity.this, DebugActivity.class);
							url = MainActivity.this.getString(R.string.server_url_debug);
							title = MainActivity.this.getString(R.string.WT_PANEL_DEBUG);
							break;

						default:
							intent = null;
					}
					if (intent != null) {
						intent.putExtra("url", url);
						intent.putExtra("title", title);
						MainActivity.this.startActivity(intent);
					}
					return true;
				} else {
					return false;
				}
			}
		});
		// Enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this, /* host Activity */
				drawerLayout, /* DrawerLayout object */
				R.string.drawer_open, /* "open drawer" description for accessibility */
				R.string.drawer_close /* "close drawer" description for accessibility */
		) {

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(final View drawerView) {
				super.onDrawerOpened(drawerView);
				// creates call to onPrepareOptionsMenu()
				invalidateOptionsMenu();
				updatePanel();
				hideSoftKeyboard();
				// Re-registers the toggle as the listener each time the drawer opens.
				mPanelLayout.setDrawerListener(mDrawerToggle);

			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(final View view) {
				super.onDrawerClosed(view);

				// Closing the drawer drops any pending favorite action, so the action bar cannot
				// act on an id the user no longer sees.
				if (mActionMode != null) {
					mActionMode.finish();
				}
				mActionMode = null;
				mFocusedFavoriteId = null;
				updatePanel();
				// creates call to onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(mDrawerToggle);
		this.mPanelLayout.setContentDescription("mainpanel");

	}

	/* --------------------------------------------------------------------- */

	/**
	 * Changes the activity title to the given charsequence
	 */
	@Override
	public void setTitle(final CharSequence title) {
		mTitle = title;

		// Uses the framework action bar, not the support one, so with AppCompat this may be null
		// and the title is only kept in mTitle.
		if (getActionBar() != null) {
			getActionBar().setTitle(mTitle);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first clears an active search, then closes the drawer, and only then leaves the
		// activity.
		if (mSearchView != null &&
			mSearchView.getQuery() != null &&
			mSearchView.getQuery().length() > 0 &&
			mSearchViewOptionItem != null &&
			mSearchViewOptionItem.isVisible()) {
			mSearchView.setQuery("", true);

		} else if (mPanelLayout != null && mDrawerList != null && mPanelLayout.isDrawerOpen(mDrawerList)) {
			mPanelLayout.closeDrawers();

		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void startActivity(final Intent i) {
		super.startActivity(i);
	}

	@Override
	public void finish() {
		super.finish();
	}

	private static void evaluateJavascript(final ArchitectView av, final String javascript) {
		// Skips the call once the hosting activity is finishing; SDK errors are tracked, never
		// thrown.
		if (av != null
			&& av.getContext() != null
			&& av.getContext() instanceof Activity
			&& !((Activity) av.getContext()).isFinishing()) {
			try {
				av.callJavascript(javascript);
			} catch (Exception e) {
				ActionTracker.trackException(av.getContext(), e);
			}
		}
	}

	@Deprecated
	public SearchView getSearchView() {
		return mSearchView;
	}

	/**
	 * Returns the launch information which is used for analytics.
	 */
	@Override
	public String getLaunchInfo() {
		// A non-empty query marks camera launches as coming from search for analytics.
		if (mSearchView != null && mSearchView.getQuery() != null && mSearchView.getQuery().length() > 0) {
			return "launch-search";
		} else {
			return "launch-feature";
		}
	}

	@Override
	public String getPageTrackInfo() {
	    // Page track info for activity launches in the home activity
		return "home";
	}

	@Override
	public void onCamLaunchFailed() {
	}

	@Override
	public void onCamLaunchStarted() {
	}

	/* --------------------------------------------------------------------- */

	/**
	 * This class provides a data adapter for the expandable list view which displays the side menu.
	 */
	public class CustomExpandableListAdapter extends BaseExpandableListAdapter {
		/** Sets the base context for this ListView. */
		private final Context adapterContext;

		/**
		 * Constructor of the data adapter for the panel menu. (All context data
		 * is provided by the context)
		 *
		 * @param context for this menu
		 */
		public CustomExpandableListAdapter(final Context context) {
			this.adapterContext = context;
		}

		/**
		 * Returns the number of favorites currently stored
		 *
		 * @return the favorite list size
		 */
		private int getNumberOfFavorites() {
			return mFavorites.size();
		}

		/**
		 * This method is called when data in the data set for this adapter has changed.
		 */
		@Override
		public void notifyDataSetChanged() {

			// Every notification reloads favorites from storage, so the list in the activity
			// always matches what FavoritesUtils holds after add or delete.
			mFavorites = FavoritesUtils.getFavorites(adapterContext);
			super.notifyDataSetChanged();
		}

		/**
		 * Gets a View that displays the given child within the given group.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
			Favorite favorite;
			final LayoutInflater inflater = (LayoutInflater) adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// If there is no data found, tell the user he should assign some favorites
			if (getNumberOfFavorites() < 1) {
				return inflater.inflate(R.layout.hint_favorites, null);
			}

			// ... or if there are favorites, construct the child entires view with the stored favorites information
			View contentView = convertView;
			// A recycled view may be the hint layout, which has no title field, so it is inflated
			// fresh in that case.
			if (contentView == null || contentView.findViewById(R.id.favoriteTitle) == null) {
				contentView = inflater.inflate(R.layout.panel_child_favorite, null);
			}

			final TextView tvTitle = (TextView) contentView.findViewById(R.id.favoriteTitle);
			final TextView tvDescription = (TextView) contentView.findViewById(R.id.favoriteDescription);

			favorite = null;

			// Guards against a child position that outlives a shrunk favorites list; the view is
			// then returned without a tag or text.
			if (mFavorites.size() > childPosition) {
				favorite = mFavorites.get(childPosition);
			}

			if (favorite != null) {

				if (favorite.getTitle() != null) {
					tvTitle.setText(favorite.getTitle());
				} else {
					tvTitle.setText(getString(R.string.PLACES_NO_TITLE_MSG));
				}

				if (favorite.getDescription() != null) {
					tvDescription.setText(favorite.getDescription());
				} else {
					tvDescription.setText(getString(R.string.PLACES_NO_DESCR_MSG));
				}


				// Each bind starts a new download and resets the icon to the placeholder first; in a
				// recycled row only the latest task sets the image.
				new DownloadImageTask(MainActivity.this, (ImageView) contentView.findViewById(R.id.favoriteIcon), R.drawable.default_world, R.drawable.default_world)
						.execute(favorite.getThumbnail());

				// Save the favorite to the view tag
				contentView.setTag(favorite);
				contentView.setContentDescription("favorite-" + childPosition);

				// Mark the long clicked ones as pressed
				boolean isHovered = mFocusedFavoriteId != null && favorite.getId().equals(mFocusedFavoriteId);
				if (isHovered) {
					contentView.setBackgroundColor(getResources().getColor(R.color.pressed_color));

				} else {
					contentView.setBackgroundResource(R.drawable.bg_favorites);
				}
			}
			return contentView;

		}

		/**
		 * Gets the number of children in a specified group.
		 */
		@Override
		public int getChildrenCount(final int groupPosition) {
			// The favorites group always reports at least one child, so that getChildView can show
			// the hint row when no favorites are stored; other groups never expand.
			return isFavoriteGroupPosition(groupPosition) ? Math.max(getNumberOfFavorites(), 1) : 0;
		}

		/**
		 * Gets the data associated with the given group.
		 */
		@Override
		public Object getGroup(final int groupPosition) {
			return groupPosition;
		}

		/**
		 * Gets the number of groups. The last panel entry is only shown in debuggable builds.
		 */
		@Override
		public int getGroupCount() {
			// The last entry of panel_labels is dropped in non-debuggable builds, so the debug
			// item (group 4) must stay last in that array.
			boolean isDebuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

			return getResources().getStringArray(R.array.panel_labels).length - (isDebuggable ? 0 : 1);
		}

		/**
		 * Gets the ID for the group at the given position. This group ID the
		 * expandable list view AND will be passed to other expandable list adapter methods.
		 */
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		/**
		 * Gets a View that displays the given group. This View is only for the
		 * group--the Views for the group's children will be fetched using
		 * {@link ExpandableListAdapter#getChildView}.
		 */
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView;

			// Expandable item (the favorites item)
			if (isFavoriteGroupPosition(groupPosition)) {
				contentView = inflater.inflate(R.layout.panel_item_expandable, null);
			} else {
				/* Simple item (other items than the favorites one) */
				contentView = inflater.inflate(R.layout.panel_item_simple, null);
			}

			final TextView labelView = (TextView) contentView.findViewById(R.id.groupLabel);
			final ImageView iconView = (ImageView) contentView.findViewById(R.id.group_icon);

			// Get the icons and texts for the various side menu items.
			final TypedArray imgs = getResources().obtainTypedArray(R.array.panel_icons);
			final String[] labels = getResources().getStringArray(R.array.panel_labels);

			// Set the corresponding image
			iconView.setImageDrawable(imgs.getDrawable(groupPosition));
			// The typed array has to be recycled after each lookup; the drawable is read before
			// that.
			imgs.recycle();

			// Set the corresponding text label
			String label = labels[groupPosition];

			if (isFavoriteGroupPosition(groupPosition)) {
				// Label for group 0 follows the favorites count, e.g. 0 or 1 picks different
				// plural forms; the rotation of newPageHint shows the expanded state.
				label = getResources().getQuantityString(R.plurals.plurals_favorites, getNumberOfFavorites());
				contentView.findViewById(R.id.newPageHint).setRotation(isExpanded ? 270 : 90);
			}
			labelView.setText(label);

			// Set a11y content description.
			contentView.setContentDescription("main-" + groupPosition);
			contentView.setTag("main-" + groupPosition);
			return contentView;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isChildSelectable(final int groupPosition, final int childPosition) {
			return isFavoriteGroupPosition(groupPosition);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public long getChildId(final int groupPosition, final int childPosition) {
			// Packs group and child into one id, e.g. group 0, child 7 gives 7 and group 1, child
			// 0 gives 1000; ids only stay distinct while a group has fewer than 1000 children.
			return groupPosition * 1000 + childPosition;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getChild(final int groupPosition, final int childPosition) {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public void onGroupExpanded(final int groupPosition) {
			super.onGroupExpanded(groupPosition);

		}

		/**
		 * {@inheritDoc}
		 */
		public void onGroupCollapsed(final int groupPosition) {
			super.onGroupCollapsed(groupPosition);

			// Leaves the custom action mode (stops the hovering state of the long clicked list entries)
			if (mActionMode != null) {
				mActionMode.finish();
				mFocusedFavoriteId = null;
				mActionMode = null;
			}
		}
	}

	/**
	 * Returns true if the groupPosition is the favorite group.
	 */
	public boolean isFavoriteGroupPosition(final int groupPosition) {
		// Group 0 is the favorites group; the other positions map to the side menu entries handled
		// in onGroupClick.
		return groupPosition == 0;
	}

	/**
	 * Downloads a picture for a given url and sets it to the given imageview.
	 */
	private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private final ImageView bmImage;
		private final Activity activity;
		private final int errorResourceId;
		/**
		 * Keys are held weakly, so an entry can vanish once no caller holds that URL string; a
		 * cache hit is therefore never guaranteed and a repeat download is always possible.
		 */
		private static WeakHashMap<String, Bitmap> pictureCache = new WeakHashMap<String, Bitmap>();

		/**
		 * Create a new Download Task which gets the image in background and fills it with the given information.
		 *
		 * @param activity the current activity
		 * @param bmImage  the imageview that should display the image
		 */
		public DownloadImageTask(final Activity activity, final ImageView bmImage, int placeholderResource, int errorResource) {
			this.errorResourceId = errorResource;
			this.activity = activity;
			this.bmImage = bmImage;
			this.bmImage.setImageResource(placeholderResource);
			this.bmImage.setTag(this);
		}

		/**
		 * Downloads the image in backround.
		 */
		@Override
		protected Bitmap doInBackground(final String... urls) {
			final String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				// A failed decode stores null under the URL, so later calls for the same URL
				// return null without retrying and the error image is shown.
				if (!pictureCache.containsKey(urldisplay)) {
					InputStream in = new java.net.URL(urldisplay).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					pictureCache.put(urldisplay, bitmap);
				}

				// Reads back through the map rather than returning the fresh bitmap, so a cached
				// value from an earlier task is reused; the local is only the fallback when an
				// exception skips this line.
				return pictureCache.get(urldisplay);

			} catch (final Exception e) {
				// ignore the error, the error image is shown instead
			}
			return bitmap;
		}

		/**
		 * Displays the downloaded image.
		 */
		@Override
		protected void onPostExecute(final Bitmap result) {
			if (bmImage != null && bmImage.getTag() == this && activity != null && !activity.isFinishing()) {
				if (result != null && !result.isRecycled()) {
					bmImage.setImageBitmap(result);
				} else {
					bmImage.setImageResource(errorResourceId);
				}

			} else {
				return;
			}
		}
	}


}
