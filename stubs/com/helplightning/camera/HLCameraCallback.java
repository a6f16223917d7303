// Stands in for the camera-device library (com.helplightning.camera): what a camera reports to its owner.
package com.helplightning.camera;

public interface HLCameraCallback {
    void onCameraOpened(int cameraId);

    void onCameraOpenError(int cameraId);

    void onCameraReleased();

    void onExternalCameraConnected(int cameraId);

    void onExternalCameraDisconnected(int cameraId);

    void onFrozenImageCaptured(byte[] frozenImage, int frozenImageFormat, boolean isUntilViewed);

    void onCameraFreezeStateChanged(FrozenState frozenState);

    void onFrameCaptured(byte[] frameData, int imageFormat, int width, int height, int rotatedRotationDegrees);

    void onHighResPictureCaptured(byte[] frameData, int imageFormat);

    void onHighResPictureCaptureError();

    boolean isThisCameraActive(HLCameraInterface camera);
}
