package com.evvivo.common.camera.internal;

import android.content.Context;
import android.os.Build;

import com.evvivo.common.PlatformService;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

/**
 * Camera interface used by the engine.
 * This class will instantiate the appropriate camera controller according to the devices API level.
 */
public class CameraService implements PlatformService, CameraListener, OrientationListener {
    /**
     * Name of the camera service.
     */
    public static final String CAMERA_NAME = "camera";

    private PlatformService.State state = State.STOPPED;

    private CameraController cameraController;

    /**
     * Receiver of forwarded camera events; it may be null.
     */
    private CameraListener listener;

    /**
     * Public constructor which instantiates a camera controller based on the devices API level.
     *
     * @param context view context
     */
    @SuppressWarnings("UnusedDeclaration")
    public CameraService(Context context, CameraListener cameraListener, StartupConfiguration configuration, int cameraPositionConstant) {
        // Camera2 is chosen only when both the device runs API 22 or later and the configuration
        // enables it; otherwise Camera1 is used on any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && configuration.isCamera2Enabled()) {
            // The controller gets this service as its listener, so camera events reach the outer
            // listener through the forwarding methods below.
            cameraController = new Camera2Controller(context, configuration, this, cameraPositionConstant);
        } else {
            cameraController = new Camera1Controller(context, configuration, this, cameraPositionConstant);
        }
        this.listener = cameraListener;
    }

    @Override
    public long translateTimestamp(long timestamp) {
        return cameraController.translateTimestamp(timestamp);
    }

    @Override
    public boolean start() {
        // The state is set to STARTED before the controller runs, so isStarted() reports true even
        // when start() returns false.
        this.state = State.STARTED;
        return cameraController.start();
    }

    @Override
    public boolean isStarted() {
        return this.state == State.STARTED;
    }

    @Override
    public void stop() {
        // Stop and release both leave the service STOPPED; after release the same controller is
        // still held and may be started again.
        this.state = State.STOPPED;
        cameraController.stop();
    }

    @Override
    public void release() {
        this.state = State.STOPPED;
        cameraController.release();
    }

    /**
     * Returns the active camera controller as its extended interface.
     */
    @SuppressWarnings("UnusedDeclaration")
    public final CameraControllerExtension getCameraController() {
        // This cast assumes every controller built in the constructor also implements
        // CameraControllerExtension, or a ClassCastException is thrown here.
        return (CameraControllerExtension) cameraController;
    }

    /**
     * Indicates that the camera has been opened successfully.
     */
    @Override
    public void onCameraOpen() {
        // The outer listener may be null, in which case camera events are dropped silently.
        if (listener != null) {
            listener.onCameraOpen();
        }
    }

    /**
     * Indicates that the camera has been released.
     */
    @Override
    public void onCameraReleased() {
        if (listener != null) {
            listener.onCameraReleased();
        }
    }

    /**
     * Indicates that opening the camera has been aborted.
     */
    @Override
    public void onCameraOpenAbort() {
        if (listener != null) {
            listener.onCameraOpenAbort();
        }
    }

    /**
     * Passes the current orientation on to the camera controller.
     *
     * @param orientation current orientation
     */
    @Override
    public void updateScreenOrientation(int orientation) {
        ((OrientationListener) cameraController).updateScreenOrientation(orientation);
    }

}
