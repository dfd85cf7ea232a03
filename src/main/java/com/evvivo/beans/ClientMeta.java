/*
 * Builds a JSON object of facts about the running client: the app's version name, the Android
 * release and API level, the device maker and model, the default language and the version
 * ArchitectView reports. If the package lookup or a put fails, the exception goes to ActionTracker
 * and the object is still returned, holding only the keys put before the failure.
 */
package com.evvivo.beans;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evvivo.architect.ArchitectView;
import com.evvivo.utils.ActionTracker;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts of the client that the portal receives with the home world's url.
 */
public class ClientMeta {

	private final Context context;

	public ClientMeta(final Context context) {
		this.context = context;
	}

	public JSONObject toJson() {
		final JSONObject json = new JSONObject();
		try {
			// The app looks itself up by its own package name; flag 0 asks for no extra package
			// details, since only versionName is read.
			json.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			json.put("androidVersion", Build.VERSION.RELEASE);
			json.put("apiLevel", Build.VERSION.SDK_INT);
			json.put("device", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("language", Locale.getDefault().getLanguage());
			json.put("sdkVersion", ArchitectView.getSDKVersion());
		} catch (final JSONException | PackageManager.NameNotFoundException e) {
			ActionTracker.trackException(context, e);
		}
		return json;
	}
}
