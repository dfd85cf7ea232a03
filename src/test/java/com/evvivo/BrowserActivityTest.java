/*
 * Robolectric tests for the page activities built on BrowserActivity, here HelpActivity,
 * AboutActivity and DeveloperActivity. They cover loading the decoded url extra under the title
 * extra, the loading view, the analytics screen hit, the retry view after a page error, closing
 * when no url is given, back and up navigation, and the page script bridge and downloads. Host
 * drives the page events by calling the WebView's client directly, so each test decides when a
 * page finishes or fails.
 */
package com.evvivo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	private static final String PAGE = "https://www.evvivo.com/portal/help?topic=worlds&lang=en";

	/**
	 * Sets the activity class as the intent's component, then setup() runs the activity through
	 * create, start and resume before returning it.
	 */
	private static <T extends BrowserActivity> T open(final Class<T> page, final Intent intent) {
		return Robolectric.buildActivity(page, intent.setClass(RuntimeEnvironment.getApplication(), page)).setup().get();
	}

	private static HelpActivity help() throws Exception {
		// The url extra is URL-encoded here, so the first test proves the activity decodes it
		// before loading. DeveloperActivity in the back test gets a plain url.
		return open(HelpActivity.class, new Intent().putExtra("url", URLEncoder.encode(PAGE, "UTF-8")).putExtra("title", "Help"));
	}

	private static WebView webView(final Activity activity) {
		return activity.findViewById(R.id.webview);
	}

	@Test
	public void pageOpensItsDecodedUrlWithItsTitleAndIsReported() throws Exception {
		ShadowLog.clear();
		final HelpActivity activity = help();
		assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("Help", activity.getTitle().toString());
		// Until a page event arrives, the loading view stays visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.laoding).getVisibility());

		Host.pageLoaded(webView(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.laoding).getVisibility());
		// The first hit under the Analytics log tag is the screen view, logged only after the page
		// has finished.
		assertEquals("screen=help {hitType=screenview}", ShadowLog.getLogsForTag("Analytics").get(0).msg);
	}

	@Test
	public void pageErrorShowsRetryWhichLoadsThePageAgain() throws Exception {
		final HelpActivity activity = help();
		final WebView webView = webView(activity);
		// A failed load is followed by a finished event for the error page, and the message layout
		// must stay in front of the hidden WebView despite it.
		Host.pageFailed(webView);
		Host.pageLoaded(webView); // the error page
		assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_layout).getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(activity.getString(R.string.PLACES_CHECK_CONNECTION_TITLE), ((TextView) activity.findViewById(R.id.msg_text)).getText().toString());

		// Retry loads the same decoded url again, and the next finished event hides the message
		// and shows the WebView.
		activity.findViewById(R.id.msg_button).performClick();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		Host.pageLoaded(webView);
		assertEquals(View.GONE, activity.findViewById(R.id.msg_layout).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void withoutUrlThePageClosesAsAnInvalidLaunch() {
		final AboutActivity activity = open(AboutActivity.class, new Intent().putExtra("title", "About"));
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.WT_INVALID_APPLICATION_LAUNCH), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backStepsBackInThePagesHistoryBeforeUpOrBackCloses() throws Exception {
		final HelpActivity activity = help();
		final WebView webView = webView(activity);
		Host.pageLoaded(webView);
		// pageLoaded pushes each url into the shadow history, so after this second page the
		// WebView can go back once.
		webView.loadUrl("https://www.evvivo.com/portal/help/worlds");
		Host.pageLoaded(webView);

		// With two history entries, the first back press calls goBack on the WebView. Only the
		// second press closes the activity.
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// The action bar's up item (android.R.id.home) is handled as consumed and closes the page
		// at once, without stepping through history.
		final DeveloperActivity developer = open(DeveloperActivity.class, new Intent().putExtra("url", PAGE).putExtra("title", "Dev"));
		assertTrue(developer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(developer.isFinishing());
	}

	@Test
	public void pageScriptOpensLinksInTheBrowserAndArlDownloadsInTheCamera() throws Exception {
		final HelpActivity activity = help();
		// The object registered as the JavaScript interface named platform is called by
		// reflection, the way page script would call openInBrowser.
		final Object platform = shadowOf(webView(activity)).getJavascriptInterface("platform");
		ReflectionHelpers.callInstanceMethod(platform, "openInBrowser", ReflectionHelpers.ClassParameter.from(String.class, "https://www.evvivo.com/"));
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://www.evvivo.com/", started.getDataString());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

		Host.assertDownloadsOpen(activity, webView(activity), "launch-help");
	}
}
