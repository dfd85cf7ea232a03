/*
 * Maps an integer connection error code to a localized message: codes 1 through 11 each pick their
 * own string resource, and any other code falls back to an unknown-error string.
 */
package com.evvivo.location;

import android.content.Context;
import android.content.res.Resources;

import com.evvivo.R;

/**
 * This class maps the constant error codes into errors which are related to location services.
 */
public class LocationServiceErrorMessages {
	/**
	 * Private so the class is used only through its static lookup.
	 */
	private LocationServiceErrorMessages() {
		/* Can't instantiate */
	}

	public static String getErrorString(Context context, int errorCode) {
		String errorString;
		// The context must be non-null, as its resources are read before the code is checked.
		Resources resources = context.getResources();
		switch (errorCode) {
			case 1:
				errorString = resources.getString(R.string.connection_error_missing);
				break;
			case 2:
				errorString = resources.getString(R.string.connection_error_outdated);
				break;
			case 3:
				errorString = resources.getString(R.string.connection_error_disabled);
				break;
			case 4:
				errorString = resources.getString(R.string.connection_error_sign_in_required);
				break;
			case 5:
				errorString = resources.getString(R.string.connection_error_invalid_account);
				break;
			case 6:
				errorString = resources.getString(R.string.connection_error_needs_resolution);
				break;
			case 7:
				errorString = resources.getString(R.string.connection_error_network);
				break;
			case 8:
				errorString = resources.getString(R.string.connection_error_internal);
				break;
			case 9:
				errorString = resources.getString(R.string.connection_error_invalid);
				break;
			case 10:
				errorString = resources.getString(R.string.connection_error_misconfigured);
				break;
			case 11:
				errorString = resources.getString(R.string.connection_error_license_check_failed);
				break;
			// Zero, negative codes and anything above 11 land here; code 12, for example, yields
			// the unknown-error text.
			default:
				errorString = resources.getString(R.string.connection_error_unknown);
				break;
		}
		return errorString;
	}
}
