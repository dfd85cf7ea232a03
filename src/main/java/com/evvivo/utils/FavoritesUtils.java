/*
 * Keeps the user's favourite worlds as a set of JSON strings under one key in a private
 * SharedPreferences file, and can turn a stored favourite into a home-screen shortcut. Presence
 * checks and removal by world compare whole serialized strings, while lookup and removal by id
 * parse every stored entry. Updates to an existing key remove the key, then put the set back,
 * committing each step synchronously. For a shortcut it builds a CamActivity intent carrying the
 * favourite's JSON. It then either broadcasts the install at once with the default icon or, when a
 * thumbnail URL exists, downloads the image on a background task and broadcasts from the task's
 * callback with a composited icon.
 */
package com.evvivo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;

import com.evvivo.CamActivity;
import com.evvivo.R;
import com.evvivo.beans.Favorite;
import com.evvivo.beans.World;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesUtils {

	public static final String SHARED_PREFERENCES = "com.evvivo.favorites.SHARED_PREFERENCES";
	public static final String SHARED_PREFERENCES_KEY_FAVORITES = "com.evvivo.favorites.KEY_FAVORITES";

	/**
	 * Each stored string is parsed into a Favorite. Entries that fail to parse are reported
	 * through ActionTracker and skipped, so the list can be shorter than the stored set. The order
	 * follows the set's iteration, which the set does not define.
	 */
	public static final List<Favorite> getFavorites(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		List<Favorite> favorites = new ArrayList<Favorite>();
		Set<String> jsonFavorites = new HashSet<String>();

		// add empty set to prevent NPE (first access)
		if (!settings.contains(SHARED_PREFERENCES_KEY_FAVORITES)) {
			settings.edit().putStringSet(SHARED_PREFERENCES_KEY_FAVORITES, jsonFavorites).commit();
		}

		// The set returned here belongs to SharedPreferences and is only read in this method.
		jsonFavorites = settings.getStringSet(SHARED_PREFERENCES_KEY_FAVORITES, new HashSet<String>());

		Iterator<String> it = jsonFavorites.iterator();
		while (it.hasNext()) {
			try {
				favorites.add(new Favorite(it.next()));
			} catch (JSONException je) {
				ActionTracker.trackException(context, je);
			}
		}

		return favorites;
	}
	
	/**
	 * Every call rereads and parses all stored favourites, then scans them in order. It returns
	 * the first one whose id equals the given id, or null. The id must be non-null, since equals
	 * is called on it.
	 */
	private static Favorite getFavoriteById(final String id, final Context context) {
		for (Favorite f : FavoritesUtils.getFavorites(context)) {
			if (id.equals(f.getId())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * An entry whose JSON equals this world's serialized form is removed first and then added
	 * back.
	 */
	public static final void addFavorite(final World world, final Context context) {

		if (hasFavorite(world, context)) {
			removeFavorite(world, context);
		}

		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Set<String> jsonFavorites = new HashSet<String>();
		Favorite favorite = new Favorite(world);

		// With no key stored yet, the new set holds just this favourite.
		if (!settings.contains(SHARED_PREFERENCES_KEY_FAVORITES)) {
			jsonFavorites.add(favorite.toJsonString());
			settings.edit().putStringSet(SHARED_PREFERENCES_KEY_FAVORITES, jsonFavorites).commit();
		} else {
			jsonFavorites = settings.getStringSet(SHARED_PREFERENCES_KEY_FAVORITES, jsonFavorites);
			// Skips the write when the identical string is already stored.
			if (!jsonFavorites.contains(favorite.toJsonString())) {
				jsonFavorites.add(favorite.toJsonString());

				// remove the key first, then store the modified set again
				settings.edit().remove(SHARED_PREFERENCES_KEY_FAVORITES).commit();
				settings.edit().putStringSet(SHARED_PREFERENCES_KEY_FAVORITES, jsonFavorites).commit();
			}
		}
	}

	/**
	 * True only when the exact JSON string of a Favorite built from this world is stored. A
	 * missing key counts as an empty set.
	 */
	public static final boolean hasFavorite(final World world, final Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Favorite favorite = new Favorite(world);
		

		return settings.getStringSet(SHARED_PREFERENCES_KEY_FAVORITES, new HashSet<String>()).contains(favorite.toJsonString());

	}

	/**
	 * add the favorite with the given id to the homescreen
	 * 
	 * @param worldId
	 * @param activity
	 * @return true if successfully generated launcher, false if failed (favorite not found)
	 */
	public static final boolean addToHomescreen(final String worldId, final Activity activity) {

		// Returns false before any intent is built if no stored favourite has this id.
		final Favorite f = FavoritesUtils.getFavoriteById(worldId, activity);
		if (f == null) {
			// favorite not found
			return false;

		}

		// The shortcut reopens CamActivity with the favourite's full JSON as
		// "activityArchitectWorldUrl". Its launchInfo marks the launch as coming from the home
		// screen.
		final Intent shortcutIntent = new Intent(activity.getApplicationContext(), CamActivity.class);
		shortcutIntent.putExtra("launchInfo", ActionTracker.CamLaunchActivity.LAUNCH_FAVORITE_HOMESCREEN);
		shortcutIntent.putExtra("activityArchitectWorldUrl", f.toJsonString());
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		// The outer intent goes to the launcher's INSTALL_SHORTCUT action, with the inner intent,
		// the world name as label, and one of the two icon extras added below.
		final Intent shortCutInstallerIntent = new Intent();
		shortCutInstallerIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		shortCutInstallerIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, f.getWorld().getName());
		shortCutInstallerIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		// With a thumbnail this method returns true before the download finishes. The broadcast is
		// sent later from bitmapLoaded, and is never sent if the activity is finishing by then.
		if (f.getThumbnail() != null) {
			// generate new icon, layering the world launcher icon over the thumbnail

			DownloadImageTask downloadWorker = new DownloadImageTask(activity,
					new DownloadImageTask.OnBitmapLoadedListener() {

						@Override
						public void bitmapLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								// bitmap was fetched (and potentially cached), so use it as icon base
								int iconSize = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
								// The thumbnail is stretched to a square of the platform's app
								// icon size, with no filtering.
								bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);

								Drawable thumbnail = new BitmapDrawable(activity.getResources(), bitmap);

								Bitmap layerBmp = BitmapFactory.decodeResource(activity.getResources(),
										R.drawable.world_launcher);
								Drawable launcherLayer = new BitmapDrawable(activity.getResources(), layerBmp);

								// Layers draw in array order, so the world_launcher image is
								// painted over the thumbnail.
								Drawable[] layerList = { thumbnail, launcherLayer };

								Drawable icon = new LayerDrawable(layerList).mutate();
								// ARGB_8888 is chosen when the composite may be transparent so
								// that alpha survives; RGB_565 is used only for a fully opaque
								// icon.
								Bitmap mutableBmp = Bitmap.createBitmap(iconSize, iconSize,
										icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
								Canvas canvas = new Canvas(mutableBmp);
								icon.setBounds(0, 0, iconSize, iconSize);
								icon.draw(canvas);

								shortCutInstallerIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mutableBmp);


							} else {
								// download failed
								shortCutInstallerIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
										.fromContext(activity.getApplicationContext(), R.drawable.ic_launcher));
							}

							activity.getApplicationContext().sendBroadcast(shortCutInstallerIntent);
						}


					});
			downloadWorker.execute(f.getThumbnail());

		} else {
			// use default ic_launcher as icon
			shortCutInstallerIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
					.fromContext(activity.getApplicationContext(), R.drawable.ic_launcher));

			activity.getApplicationContext().sendBroadcast(shortCutInstallerIntent);
		}

		return true;
	}

	/**
	 * Removes the entry whose JSON equals a Favorite built from this world. The set is rewritten
	 * even when no entry matched.
	 */
	public static void removeFavorite(final World world, final Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Favorite favorite = new Favorite(world);

		Set<String> jsonFavorites = settings.getStringSet(SHARED_PREFERENCES_KEY_FAVORITES, new HashSet<String>());
		jsonFavorites.remove(favorite.toJsonString());

		// remove the key first, then store the modified set again
		settings.edit().remove(SHARED_PREFERENCES_KEY_FAVORITES).commit();
		settings.edit().putStringSet(SHARED_PREFERENCES_KEY_FAVORITES, jsonFavorites).commit();
	}

	/**
	 * Rebuilds the set, keeping only entries whose "id" differs from itemId. Entries that fail to
	 * parse or lack an id are reported and left out of the new set. A null itemId matches nothing.
	 */
	public static void removeFavorite(final String itemId, final Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Set<String> jsonFavorites = settings.getStringSet(SHARED_PREFERENCES_KEY_FAVORITES, new HashSet<String>());

		Set<String> newFavorites = new HashSet<String>();
		Iterator<String> it = jsonFavorites.iterator();

		while (it.hasNext()) {
			try {
				JSONObject json = new JSONObject(it.next());
				if (!json.getString("id").equals(itemId)) {
					newFavorites.add(json.toString());
				}
			} catch (JSONException je) {
				ActionTracker.trackException(context, je);
			}
		}

		// remove the key first, then store the new set
		settings.edit().remove(SHARED_PREFERENCES_KEY_FAVORITES).commit();
		settings.edit().putStringSet(SHARED_PREFERENCES_KEY_FAVORITES, newFavorites).commit();
	}

	/**
	 * Fetches one image URL off the UI thread and hands the bitmap to the listener on the UI
	 * thread.
	 */
	private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private final Activity activity;
		private final OnBitmapLoadedListener listener;

		/** url as key, bitmap as value */
		private static WeakHashMap<String, Bitmap> pictureCache = new WeakHashMap<String, Bitmap>();



		public DownloadImageTask(final Activity activity, OnBitmapLoadedListener listener) {
			this.activity = activity;
			this.listener = listener;
		}

		interface OnBitmapLoadedListener {
			void bitmapLoaded(Bitmap bitmap);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only the first URL passed to execute is used.
			String urlDisplay = urls[0];
			Bitmap bitmap = null;
			try {

				if (pictureCache.containsKey(urlDisplay) && pictureCache.get(urlDisplay) != null) {
					return pictureCache.get(urlDisplay);

				} else {

					InputStream in = new URL(urlDisplay).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}

					if (bitmap != null) {
						/* re-encode the bitmap as png */
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 80 does not change the output.
						bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
						byte[] bitmapdata = baos.toByteArray();

						/* decode a fresh copy */
						bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

						pictureCache.remove(urlDisplay);
						pictureCache.put(urlDisplay, bitmap);

						return pictureCache.get(urlDisplay);
					}

				}



			} catch (Exception e) {
				// Any failure, from a bad URL to a network or decode error, is printed. The method
				// then returns the bitmap decoded so far, or null if none was decoded.
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The listener is skipped when the activity is gone or finishing, so a late download
			// produces no shortcut broadcast.
			if (listener != null && activity != null && !activity.isFinishing()) {
				listener.bitmapLoaded(result);
			}
		}

	}

}
