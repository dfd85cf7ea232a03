package com.evvivo.architect;

import com.evvivo.common.annotations.internal.PublicApi;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * ArchitectStartupConfiguration is the startup configuration of the ArchitectView. It adds the architect specific origins and features to the {@link StartupConfiguration}.
 */
@PublicApi
public final class ArchitectStartupConfiguration extends StartupConfiguration {

    /**
     * Origin constants for Phonegap.
     */
    @PublicApi
    public static final String ORIGIN_PHONEGAP = "CORDOVA";

    /**
     * Origin constants for Titanium.
     */
    @PublicApi
    public static final String ORIGIN_TITANIUM = "TITANIUM";

    /**
     * The default origin which is used, if origin is not set.
     */
    @PublicApi
    public static final String ORIGIN_DEFAULT = "JAVASCRIPT_API";

    /**
     * Origin constants for Xamarin.
     */
    @PublicApi
    public static final String ORIGIN_XAMARIN = "XAMARIN";

    /**
     * Feature flags for {@link ArchitectStartupConfiguration#setFeatures(int)}. The values are bits and can be combined.
     */
    @Deprecated
    @PublicApi
    public interface Features {
        /**
         * Location based content.
         */
        @PublicApi
        int Geo = 1;

        /**
         * This feature can be used, if the app uses 2d image tracking.
         */
        @PublicApi
        int ImageTracking = 2;

        /**
         * This feature can be used, if the app uses instant tracking.
         */
        @PublicApi
        int InstantTracking = 4;

        /**
         * This feature can be used, if the app uses object tracking.
         */
        @PublicApi
        int ObjectTracking = 8;
    }

    // set once the features were set explicitly
    private boolean featuresSet = false;
    private int features = Features.Geo | Features.ImageTracking;

    /**
     * @return the feature the ArchitectView will start with
     */
    @Deprecated
    @PublicApi
    public int getFeatures() {
        return features;
    }

    /**
     * Sets the features the ArchitectView is initialized with.
     *
     * @param features The required features that are needed for initializing the ArchitectView. The parameter passed is a bitmask for the features defined in the {@link Features} interface.
     */
    @Deprecated
    @PublicApi
    public void setFeatures(int features) {
        this.featuresSet = true;
        this.features = features;
    }

    boolean isFeaturesSet() {
        return featuresSet;
    }

    @Override
    @PublicApi
    public boolean isValidOrigin() {
        final List<String> validOrigins = new ArrayList<>();
        validOrigins.add(ORIGIN_PHONEGAP);
        validOrigins.add(ORIGIN_TITANIUM);
        validOrigins.add(ORIGIN_XAMARIN);
        validOrigins.add(ORIGIN_DEFAULT);

        return mOrigin != null && validOrigins.contains(mOrigin);
    }

    @Override
    @PublicApi
    public String getDefaultOrigin() {
        return ORIGIN_DEFAULT;
    }

}
