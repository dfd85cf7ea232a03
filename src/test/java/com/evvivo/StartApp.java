/*
 * Drives one of the two activities through its startup under Robolectric, then reads back the
 * screen. It prints the title, the side-menu group labels, the URL the AR web view last loaded,
 * whether the loading and message views are visible, and the latest toast. Each is printed as one
 * line to standard output.
 */
package com.evvivo;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evvivo.architect.ArchitectView;
import com.evvivo.utils.WebViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its Android host (Robolectric) as the launcher does, and prints what the
 * screen shows. With -Darl=LOCATION it opens that ARL file in CamActivity (a VIEW intent) instead.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A missing or empty property takes the launcher path; any other value is parsed as the
		// URI of the VIEW intent.
		final String arl = System.getProperty("arl");
		final ActivityController<? extends android.app.Activity> controller;
		if (arl == null || arl.isEmpty()) {
			final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("com.evvivo", MainActivity.class.getName());
			// setup() runs create, start, post-create and resume, and makes the activity visible
			// before anything is read.
			controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		} else {
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(arl)).setClassName("com.evvivo", CamActivity.class.getName());
			controller = Robolectric.buildActivity(CamActivity.class, view).setup();
			// CamActivity reads the ARL file on a thread of its own.
			for (int i = 0; i < 50 && ((CamActivity) controller.get()).getTitle().equals(controller.get().getString(R.string.app_name)) && !controller.get().isFinishing(); i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
		}
		final android.app.Activity activity = controller.get();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : ""));
		System.out.println("Title: " + activity.getTitle());
		// Null when the shown layout has no side menu, so the menu lines are then left out.
		final ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
		if (drawer != null) {
			for (int group = 0; group < drawer.getExpandableListAdapter().getGroupCount(); group++) {
				// A null convertView makes the adapter build a fresh row for each group, drawn
				// collapsed.
				final View row = drawer.getExpandableListAdapter().getGroupView(group, false, null, drawer);
				System.out.println("Side menu: " + ((TextView) row.findViewById(R.id.groupLabel)).getText());
			}
		}
		final ArchitectView architectView = activity.findViewById(R.id.architectView);
		System.out.println("AR view loads: " + shadowOf(WebViewUtils.getWebView(architectView)).getLastLoadedUrl());
		System.out.println("Loading view: " + visibility(activity.findViewById(R.id.laoding)));
		System.out.println("Message box: " + visibility(activity.findViewById(R.id.msg_layout)));
		// Null when no toast was shown during the run.
		final CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			System.out.println("Toast: " + toast);
		}
	}

	/**
	 * A view that is not found prints "none"; INVISIBLE and GONE both print "hidden".
	 */
	private static String visibility(final View view) {
		if (view == null) {
			return "none";
		}
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
