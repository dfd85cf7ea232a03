/*
 * Groups the camera option enums a startup configuration can ask for. Each enum holds one
 * constant, and the private constructor keeps the holder class from being instantiated.
 */
package com.evvivo.common.camera;

import com.evvivo.common.annotations.internal.PublicApi;

/**
 * The camera settings a {@link com.evvivo.common.startup.StartupConfiguration} can ask for.
 */
@PublicApi
public final class CameraSettings {

    private CameraSettings() {
    }

    @PublicApi
    public enum CameraPosition {
        DEFAULT
    }

    @PublicApi
    public enum CameraFocusMode {
        CONTINUOUS
    }

    @PublicApi
    public enum CameraResolution {
        SD_640x480
    }

    @PublicApi
    public enum Camera2SupportLevel {
        FULL
    }
}
