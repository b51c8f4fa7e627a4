/*
 * Thin wrapper that forwards camera queries and commands to the CameraSource given at
 * construction, keeping no state of its own.
 */
package io.privobex.android.sdk.streaming;

import io.privobex.android.sdk.streaming.internal.CameraSource;

public class CameraController {
    private CameraSource cameraInterface;

    public CameraController(CameraSource cameraInterface){
        this.cameraInterface = cameraInterface;
    }

    public @StreamConfig.CAMERA_TYPE  int currentCamera() {
        return cameraInterface.getCurrentCamera();
    }

    public boolean isflashOpening() {
        return cameraInterface.isFlashOpening();
    }

    /**
     * Returns whatever the source reports; this class does not track which camera is active.
     */
    public boolean switchCamera() {
        return cameraInterface.switchCamera();
    }

    public boolean toggleFlash() {
        return cameraInterface.toggleFlash();
    }

}
