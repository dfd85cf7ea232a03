package com.evvivo.tools.device.features;

import com.evvivo.common.annotations.internal.PublicApi;

/**
 * MissingDeviceFeatures hold the result of a check for needed device features.
 */

@PublicApi
public class MissingDeviceFeatures {

	private boolean mFeaturesMissing = false;
	private String mMissingFeatureMessage;

	/**
	 * Both values are stored as given; nothing ties the message to the flag, and either may
	 * describe no missing features.
	 */
	public MissingDeviceFeatures(boolean featuresMissing, String missingFeatureMessage) {
		mFeaturesMissing = featuresMissing;
		mMissingFeatureMessage = missingFeatureMessage;
	}

	/**
	 * @return human readable message describing the missing features
	 */
	@PublicApi
	public String getMissingFeatureMessage() {
		return mMissingFeatureMessage;
	}

	/**
	 * @return true if one or more features are missing, false otherwise
	 */
	@PublicApi
	public boolean areFeaturesMissing() {
		return mFeaturesMissing;
	}
}
