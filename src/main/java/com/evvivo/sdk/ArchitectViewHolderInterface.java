package com.evvivo.sdk;

import com.evvivo.architect.ArchitectView;

/**
 * AbstractArchitectCamActivity fetches the listener once and pairs register and unregister calls
 * on it, hence the same-instance rule. A culling distance of 50000 m is treated as the default and
 * is not passed on.
 */
public interface ArchitectViewHolderInterface {

    /**
     * use this value, if you don't want any specific culling task
     */
    int CULLING_DISTANCE_DEFAULT_METERS = 50000;

    /**
     * @return the Evvivo SDK license key
     */
    String getEvvivoSDKLicenseKey();

    /**
     * @return float value in meters, specifying the culling distance for higher performance. default is 50km
     */
    float getInitialCullingDistanceMeters();

    /**
     * @return Id of the ArchitectView in the content view
     */
    int getArchitectViewId();

    /**
     * @return Id of the content view that will be set when onCreate is called.
     */
    int getContentViewId();

    /**
     * @return a concrete implementation of sensor accuracy listener, or null to ignore this feature. Important: do NOT
     * construct a new instance in every call, always return the same instance
     */
    ArchitectView.SensorAccuracyChangeListener getSensorAccuracyListener();

}
