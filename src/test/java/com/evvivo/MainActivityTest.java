/*
 * Robolectric tests for MainActivity, whose AR WebView loads the home world with URL-encoded
 * client meta appended to the home url. They cover the loading and retry views, the search view
 * that appears after load and passes its text into page script, and the side menu's favorites
 * group and pages, including a Debug page for debuggable builds. They also check opening a
 * favorite in CamActivity, home screen shortcuts, deleting through the contextual bar and
 * downloads. Favorites persist through FavoritesUtils, and the list rows are read back by
 * measuring and laying out the ExpandableListView.
 */
package com.evvivo;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivo.beans.Favorite;
import com.evvivo.beans.World;
import com.evvivo.utils.FavoritesUtils;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity launch() {
		// The plain launcher start, without a search query.
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private MainActivity launch(final Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
	}

	private static void addFavorite(final Context context, final String arl) throws Exception {
		FavoritesUtils.addFavorite(new World(new JSONObject(arl), "http://127.0.0.1/worlds/list.arl"), context);
	}

	/** Opens the side menu with the favorites expanded and gives its rows. */
	private static List<View> openSideMenu(final MainActivity activity) {
		// The drawer is opened and group 0, the favorites, is expanded before the rows are read,
		// so favorite rows and the hint row exist as children.
		final ExpandableListView list = activity.findViewById(R.id.left_drawer);
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		list.expandGroup(0);
		return rows(list);
	}

	private static List<View> rows(final ExpandableListView list) {
		// Pending adapter work runs first. The list only creates child views once measured and
		// laid out, and 4000 pixels of height is enough for every row here.
		ShadowLooper.idleMainLooper();
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 4000);
		final List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String text(final View row, final int id) {
		final TextView view = row.findViewById(id);
		// Rows without that text view give null, so group and child rows can be searched with the
		// same call.
		return view == null ? null : view.getText().toString();
	}

	private static View favoriteRow(final List<View> rows, final String title) {
		for (final View row : rows) {
			if (title.equals(text(row, R.id.favoriteTitle))) {
				return row;
			}
		}
		// Fails the test at once when no row carries the title.
		throw new AssertionError("no favorite " + title);
	}

	private static SearchView searchView(final View view) {
		if (view instanceof SearchView) {
			// Searches the view tree depth first, and only a SearchView that is shown counts.
			return view.isShown() ? (SearchView) view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final SearchView found = searchView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void homeWorldLoadsWithClientMetaAndHidesTheLoadingView() throws Exception {
		final MainActivity activity = launch();
		final WebView webView = Host.arWebView(activity);
		final String url = shadowOf(webView).getLastLoadedUrl();
		final String home = activity.getString(R.string.server_url_home);
		// The loaded url is the home url followed by the URL-encoded client meta JSON. Decoding
		// the rest yields the object ClientMeta builds.
		assertTrue(url, url.startsWith(home));
		final JSONObject meta = new JSONObject(URLDecoder.decode(url.substring(home.length()), "UTF-8"));
		assertEquals("3.4.1", meta.getString("sdkVersion"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.laoding).getVisibility());
		// No screen hit is logged before the home world has finished loading.
		assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());

		Host.pageLoaded(webView);
		assertEquals(View.GONE, activity.findViewById(R.id.laoding).getVisibility());
		assertEquals("screen=home {hitType=screenview}", ShadowLog.getLogsForTag("Analytics").get(0).msg);
	}

	@Test
	public void failedLoadShowsRetryWhichLoadsTheWorldAgain() {
		final MainActivity activity = launch();
		final WebView webView = Host.arWebView(activity);
		final String url = shadowOf(webView).getLastLoadedUrl();
		// A page error shows the message layout with the connection title and a retry label.
		Host.pageFailed(webView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_layout).getVisibility());
		assertEquals(activity.getString(R.string.PLACES_CHECK_CONNECTION_TITLE), ((TextView) activity.findViewById(R.id.msg_text)).getText().toString());
		assertEquals(activity.getString(R.string.WT_LABEL_RETRY), ((TextView) activity.findViewById(R.id.msg_button)).getText().toString());

		// Retry hides the message and loads the same url again.
		activity.findViewById(R.id.msg_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.msg_layout).getVisibility());
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		Host.pageLoaded(webView);
		assertEquals(View.GONE, activity.findViewById(R.id.laoding).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.msg_layout).getVisibility());
	}

	@Test
	public void searchShowsOnceTheWorldIsLoadedAndPassesTheTextToIt() {
		final MainActivity activity = launch();
		final View decor = activity.getWindow().getDecorView();
		// No search view is shown until the world has loaded.
		assertNull(searchView(decor));
		Host.pageLoaded(Host.arWebView(activity));
		ShadowLooper.idleMainLooper();
		final SearchView search = searchView(decor);
		assertNotNull(search);

		// The query is passed as a quoted script string, so quotes come out as \" inside
		// doSearch("…").
		search.setQuery("say \"hi\"", false);
		final String js = shadowOf(Host.arWebView(activity)).getLastEvaluatedJavascript();
		assertTrue(js, js.contains("doSearch(\"say \\\"hi\\\"\")"));
		// A backslash is doubled and a newline becomes \n, so a pasted path cannot break the
		// script string.
		search.setQuery("C:\\worlds\ncastle", false);
		final String pasted = shadowOf(Host.arWebView(activity)).getLastEvaluatedJavascript();
		assertTrue(pasted, pasted.contains("doSearch(\"C:\\\\worlds\\ncastle\")"));
	}

	@Test
	public void launchQueryFillsTheSearchOnceAndBackClearsItThenClosesTheMenu() {
		// A search intent's query is run in the world after load and shown in the search view.
		final MainActivity activity = launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "castle"));
		final WebView webView = Host.arWebView(activity);
		webView.evaluateJavascript("loading", null); // so that only a script run after the load can be the last one
		Host.pageLoaded(webView);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("doSearch(\"castle\")"));
		assertEquals("castle", searchView(activity.getWindow().getDecorView()).getQuery().toString());
		// After the menu is rebuilt, the search must not go back to the launch query, so the query
		// is applied only once.
		searchView(activity.getWindow().getDecorView()).setQuery("tower", false);
		activity.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		final SearchView search = searchView(activity.getWindow().getDecorView());
		assertFalse("castle".equals(search.getQuery().toString()));
		search.setQuery("tower", false);

		// The first back press clears a non-empty query instead of closing.
		activity.onBackPressed();
		assertEquals("", search.getQuery().toString());
		final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		// With the drawer open, back closes the drawer and the activity stays.
		activity.onBackPressed();
		for (int frame = 0; frame < 20; frame++) { // the closing drawer slides out frame by frame
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sideMenuOpensThePagesAndShowsDebugInDebuggableBuildsOnly() throws Exception {
		MainActivity activity = launch();
		List<View> rows = openSideMenu(activity);
		// Without favorites the group label is plural. Row 1 holds the hint, so the pages start at
		// row 2.
		assertEquals("Favorites", text(rows.get(0), R.id.groupLabel));
		final String[] pages = {"Help", "About", "Developer"};
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], text(rows.get(i + 2), R.id.groupLabel));
		}
		for (final View row : rows) {
			assertFalse("Debug".equals(text(row, R.id.groupLabel)));
		}

		addFavorite(app, "{\"id\":\"a\",\"name\":\"Alpha\",\"url\":\"a.html\"}");
		// The debuggable flag is set on the shared ApplicationInfo before the second launch, which
		// then shows Debug after the three pages at row 5.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		activity = launch();
		rows = openSideMenu(activity);
		// With one favorite the label is singular, and that favorite takes row 1.
		assertEquals("Favorite", text(rows.get(0), R.id.groupLabel));
		assertEquals("Debug", text(rows.get(5), R.id.groupLabel));

		final ExpandableListView list = activity.findViewById(R.id.left_drawer);
		final Class<?>[] activities = {HelpActivity.class, AboutActivity.class, DeveloperActivity.class, DebugActivity.class};
		final int[] urls = {R.string.server_url_help, R.string.server_url_about, R.string.server_url_developer, R.string.server_url_debug};
		final int[] titles = {R.string.WT_PANEL_HELP, R.string.WT_PANEL_ABOUT, R.string.WT_PANEL_DEVELOPER, R.string.WT_PANEL_DEBUG};
		for (int i = 0; i < activities.length; i++) {
			// Clicking each page row starts its activity with that page's url and title string as
			// extras.
			list.performItemClick(rows.get(i + 2), i + 2, i + 1);
			final Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(activities[i].getName(), started.getComponent().getClassName());
			assertEquals(activity.getString(urls[i]), started.getStringExtra("url"));
			assertEquals(activity.getString(titles[i]), started.getStringExtra("title"));
		}
	}

	@Test
	public void favoritesListShowsEachFavoriteAndOpensItInTheCamera() throws Exception {
		try (Host.FileServer server = new Host.FileServer()) {
			// The launcher icon is read from the project's resources to serve a real PNG as a
			// thumbnail.
			server.files.put("/alpha.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
			addFavorite(app, "{\"id\":\"a\",\"name\":\"Alpha\",\"description\":\"First\",\"thumbnail\":\"" + server.url("/alpha.png") + "\",\"url\":\"a.html\"}");
			// Beta has no name or description and its thumbnail is a 404, so its row shows the
			// placeholder texts and keeps the default icon.
			addFavorite(app, "{\"id\":\"b\",\"thumbnail\":\"" + server.url("/missing.png") + "\",\"url\":\"b.html\"}");
			final MainActivity activity = launch();
			final List<View> rows = openSideMenu(activity);
			final View alpha = favoriteRow(rows, "Alpha");
			final View untitled = favoriteRow(rows, activity.getString(R.string.PLACES_NO_TITLE_MSG));
			assertEquals("First", text(alpha, R.id.favoriteDescription));
			assertEquals(activity.getString(R.string.PLACES_NO_DESCR_MSG), text(untitled, R.id.favoriteDescription));

			final ImageView icon = alpha.findViewById(R.id.favoriteIcon);
			// The default world drawable is shown first. The downloaded thumbnail later replaces
			// it with a BitmapDrawable not created from a resource id, which reads as -1.
			assertEquals(R.drawable.default_world, shadowOf(icon.getDrawable()).getCreatedFromResId());
			Host.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
			assertEquals(R.drawable.default_world, shadowOf(((ImageView) untitled.findViewById(R.id.favoriteIcon)).getDrawable()).getCreatedFromResId());

			final ExpandableListView list = activity.findViewById(R.id.left_drawer);
			list.performItemClick(alpha, rows.indexOf(alpha), 0);
			final Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(CamActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("launch-favorite", started.getStringExtra("launchInfo"));
			// Each favorite row is tagged with its Favorite, and the click passes that Favorite's
			// JSON to CamActivity as the ARL extra.
			assertEquals(((Favorite) alpha.getTag()).toJsonString(), started.getStringExtra("activityArchitectWorldUrl"));
			// The passed ARL holds the absolute url resolved when the favorite was added.
			assertEquals("http://127.0.0.1/worlds/a.html", new JSONObject(started.getStringExtra("activityArchitectWorldUrl")).getString("url"));
		}
	}

	@Test
	public void withoutFavoritesTheMenuShowsTheHintRow() {
		final List<View> rows = openSideMenu(launch());
		// An empty favorites group still shows one child row with the no-favorites hint.
		assertEquals(app.getString(R.string.hint_no_favorites), ((TextView) rows.get(1)).getText().toString());
	}

	private static List<Intent> shortcuts(final Application app) {
		final List<Intent> shortcuts = new ArrayList<>();
		for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Only broadcasts with the launcher's install-shortcut action count as home screen
			// shortcuts.
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				shortcuts.add(intent);
			}
		}
		return shortcuts;
	}

	/** Long-presses the favorite's row and picks the contextual bar's item, as the user does. */
	private static void favoriteAction(final MainActivity activity, final View row, final int itemId) {
		final ExpandableListView list = activity.findViewById(R.id.left_drawer);
		// The long press must be consumed, which starts the contextual action mode. Its mode and
		// callback are private fields, read by reflection.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0));
		final ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
		final ActionMode.Callback callback = ReflectionHelpers.getField(activity, "mActionModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
		// Picking an item finishes the action mode, which clears the field.
		assertNull(ReflectionHelpers.getField(activity, "mActionMode"));
	}

	@Test
	public void favoriteGoesToTheHomeScreenWithItsThumbnailOrTheAppIcon() throws Exception {
		try (Host.FileServer server = new Host.FileServer()) {
			server.files.put("/alpha.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
			addFavorite(app, "{\"id\":\"a\",\"name\":\"Alpha\",\"thumbnail\":\"" + server.url("/alpha.png") + "\",\"url\":\"a.html\"}");
			addFavorite(app, "{\"id\":\"b\",\"name\":\"Beta\",\"url\":\"b.html\"}");
			final MainActivity activity = launch();
			List<View> rows = openSideMenu(activity);

			// A thumbnail is downloaded before the shortcut is broadcast, so the test waits for
			// it. Its Bitmap becomes the shortcut icon.
			favoriteAction(activity, favoriteRow(rows, "Alpha"), R.id.addToHome);
			assertEquals(activity.getString(R.string.WT_HINT_LABEL_FAVORITE_ADDED_TO_HOMESCREEN), ShadowToast.getTextOfLatestToast());
			Host.waitFor(() -> !shortcuts(app).isEmpty());
			Intent shortcut = shortcuts(app).get(0);
			assertEquals(1, shortcuts(app).size());
			assertEquals("Alpha", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
			final Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(CamActivity.class.getName(), open.getComponent().getClassName());
			// The shortcut opens CamActivity with its own launchInfo and the favorite's ARL, whose
			// id is a.
			assertEquals("launch-favorite-homescreen", open.getStringExtra("launchInfo"));
			assertEquals("a", new JSONObject(open.getStringExtra("activityArchitectWorldUrl")).getString("id"));

			rows = openSideMenu(activity);
			favoriteAction(activity, favoriteRow(rows, "Beta"), R.id.addToHome);
			// Without a thumbnail, the second shortcut is expected at once and uses the app icon
			// resource instead of a bitmap.
			assertEquals(2, shortcuts(app).size());
			shortcut = shortcuts(app).get(1);
			final Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
		}
	}

	@Test
	public void deletedFavoriteLeavesTheList() throws Exception {
		addFavorite(app, "{\"id\":\"a\",\"name\":\"Alpha\",\"url\":\"a.html\"}");
		addFavorite(app, "{\"id\":\"b\",\"name\":\"Beta\",\"url\":\"b.html\"}");
		final MainActivity activity = launch();
		favoriteAction(activity, favoriteRow(openSideMenu(activity), "Beta"), R.id.delete);

		// Deleting removes Beta from storage and from the list shown, while Alpha stays.
		assertEquals(1, FavoritesUtils.getFavorites(activity).size());
		final List<View> rows = rows(activity.findViewById(R.id.left_drawer));
		favoriteRow(rows, "Alpha");
		for (final View row : rows) {
			assertFalse("Beta".equals(text(row, R.id.favoriteTitle)));
		}
	}

	@Test
	public void arLinkDownloadsOpenTheCameraAndOthersOpenAViewer() {
		final MainActivity activity = launch();
		// The home world's WebView labels ARL downloads launch-arlink-cam, the same as inside a
		// camera world.
		Host.assertDownloadsOpen(activity, Host.arWebView(activity), "launch-arlink-cam");
	}
}
