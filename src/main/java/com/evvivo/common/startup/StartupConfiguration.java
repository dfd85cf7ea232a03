package com.evvivo.common.startup;

import com.evvivo.common.annotations.internal.PublicApi;
import com.evvivo.common.camera.CameraSettings;

/**
 * The StartupConfiguration declares all base configuration parameters which can be set within Evvivo SDK
 */
@PublicApi
public abstract class StartupConfiguration {

    /**
     * The licenseKey activates the Evvivo SDK.
     */
    private String licenseKey = "";

    /**
     * The desired camera position, see {@link CameraSettings.CameraPosition}.
     */
    private CameraSettings.CameraPosition           cameraPosition = CameraSettings.CameraPosition.DEFAULT;

    /**
     * The desired camera focus mode, see {@link CameraSettings.CameraFocusMode}.
     */
    private CameraSettings.CameraFocusMode          cameraFocusMode = CameraSettings.CameraFocusMode.CONTINUOUS;

    /**
     * The desired camera's resolution, see {@link CameraSettings.CameraResolution}.
     */
    private CameraSettings.CameraResolution cameraResolution = CameraSettings.CameraResolution.SD_640x480;

    /**
     * The desired camera focus distance to be set when using manual focus mode, see {@link #cameraFocusMode}, {@link CameraSettings.CameraFocusMode}.
     */
    private float                   cameraManualFocusDistance = 0f;

    /**
     * Indicate camera2 usage.
     */
    private boolean camera2Enabled = true;

    /**
     * Indicate minimal camera support level.
     */
    private CameraSettings.Camera2SupportLevel minCamera2SupportLevel = CameraSettings.Camera2SupportLevel.FULL;

    /**
     * The origin is an optional property. If it is not valid, the default origin is used.
     */
    protected String mOrigin = null;


    /**
     * The key is returned exactly as stored; nothing here validates it.
     */
    @PublicApi
    public String getLicenseKey() {
        return licenseKey;
    }

    @PublicApi
    public void setLicenseKey(final String licenseKey) {
        // No null or format check; the value is stored as given.
        this.licenseKey = licenseKey;
    }

    /**
     * Desired camera position, see {@link CameraSettings.CameraPosition}.
     *
     * @return camera position
     */
    @PublicApi
    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @PublicApi
    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        // No null check; a null position is stored and returned as is.
        this.cameraPosition = cameraPosition;
    }

    /**
     * Desired camera focus mode, see {@link CameraSettings.CameraFocusMode}.
     *
     * @return camera focus mode
     */
    @PublicApi
    public CameraSettings.CameraFocusMode getCameraFocusMode() {
        return cameraFocusMode;
    }

    @PublicApi
    public void setCameraFocusMode(CameraSettings.CameraFocusMode cameraFocusMode) {
        this.cameraFocusMode = cameraFocusMode;
    }

    /**
     * A custom focus distance used in manual focus mode. Default value is 0.
     *
     * @return camera custom focus distance
     */
    @PublicApi
    public float getCameraManualFocusDistance() {
        return cameraManualFocusDistance;
    }

    @PublicApi
    public void setCameraManualFocusDistance(float cameraManualFocusDistance) {
        // Stored without a range check; the default is 0.
        this.cameraManualFocusDistance = cameraManualFocusDistance;
    }

    /**
     * The desired camera's resolution, see {@link CameraSettings.CameraResolution}.
     *
     * @return camera resolution
     */
    @PublicApi
    public CameraSettings.CameraResolution getCameraResolution() {
        return cameraResolution;
    }

    @PublicApi
    public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    @PublicApi
    public boolean isCamera2Enabled() {
        return camera2Enabled;
    }

    @PublicApi
    public void setCamera2Enabled(boolean camera2Enabled) {
        // Defaults to true, so camera2 is used unless a caller turns it off.
        this.camera2Enabled = camera2Enabled;
    }

    @PublicApi
    public CameraSettings.Camera2SupportLevel getMinCamera2SupportLevel() {
        return minCamera2SupportLevel;
    }

    @PublicApi
    public void setMinCamera2SupportLevel(CameraSettings.Camera2SupportLevel minCamera2SupportLevel) {
        // Defaults to FULL; the value is only stored here and is never checked against
        // camera2Enabled.
        this.minCamera2SupportLevel = minCamera2SupportLevel;
    }


    @PublicApi
    public String getOrigin() {
        // The stored origin is returned only when the subclass accepts it; otherwise, including
        // when it was never set, the subclass default is returned instead.
        return isValidOrigin() ? mOrigin : getDefaultOrigin();
    }

    @PublicApi
    public void setOrigin(String origin) {
        // Validation is deferred to getOrigin, so a rejected value is kept and the default is
        // reported until a valid origin replaces it.
        this.mOrigin = origin;
    }

    /**
     * Deprecated, replaced by {@link #getLicenseKey()}.
     *
     * @return license key
     */
    @Deprecated
    @PublicApi
    public String getKey() {
        // Reads the same field as getLicenseKey, so both always agree.
        return this.licenseKey;
    }

    /**
     * Subclasses decide both the fallback origin and the validity rule. isValidOrigin takes no
     * argument and is consulted on every getOrigin call.
     */
    @PublicApi
    public abstract String getDefaultOrigin();

    @PublicApi
    public abstract boolean isValidOrigin();

}
