/*
 * Chooses capture settings for an android.hardware.Camera from a Parameters object and a
 * CallProfile: frame rate, preview size, picture size, flash mode and focus mode. configure() runs
 * in the constructor and again whenever the profile or the parameters are replaced. It writes its
 * choices into the Parameters object and caches the chosen dimensions and flash state in fields.
 * changeFlashMode later edits the flash mode and the torch flag on the same Parameters object.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.helplightning.camera.CallProfile;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;

import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class HLCameraParameters {
    public boolean cameraHasTorch;
    /**
     * Stay -1 until configure() has run.
     */
    public int captureWidth = -1, captureHeight = -1;
    public int freezeWidth = -1, freezeHeight = -1;
    public Camera.Parameters parameters;
    public CallProfile callProfile;
    public boolean torch;
    public String defaultFlashMode;

    /**
     * With no positive request it returns the highest supported rate, or 0 if the list is null or
     * empty. Otherwise it returns the nearest rate, and ties keep the earlier entry. For example,
     * rates [15, 24, 30] and request 25 give 24, with a difference of 1. With a null or empty list
     * and a positive request, it returns Integer.MAX_VALUE.
     */
    public final int findClosestFrameRate(List<Integer> supportedRates, Integer request) {
        if (request == null || request <= 0) {
            int bestDefault = 0;
            if (supportedRates != null) {
                for (Integer r : supportedRates) {
                    if (r > bestDefault)
                        bestDefault = r;
                }
            }
            return bestDefault;
        } else {
            int bestMatch = Integer.MAX_VALUE;
            if (supportedRates != null) {
                for (Integer r : supportedRates) {
                    if (Math.abs(r - request) < Math.abs(bestMatch - request))
                        bestMatch = r;
                }
            }
            return bestMatch;
        }
    }

    /**
     * Removes the first entry from the caller's list and uses it as the starting best without the
     * square and multiple-of-16 filters. Later entries must pass those filters and win only with a
     * strictly smaller area difference. For example, a request of 1280×720 = 921600 picks
     * 1280×720, difference 0, over 1920×1080. An empty list throws.
     */
    public final Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int desiredWidth, int desiredHeight) {
        int requestedSize = desiredWidth * desiredHeight;
        Camera.Size best = sizes.remove(0);
        int bestDiff = Math.abs(best.width * best.height - requestedSize);
        for (Camera.Size size : sizes) {
            if (size.width == size.height)
                continue;
            if (size.width % 16 != 0 || size.height % 16 != 0)
                continue;
            int diff = Math.abs(size.width * size.height - requestedSize);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    /**
     * Unlike findBestPreviewSize, the list is left intact. The first entry is the fallback and is
     * revisited in the loop, and only strictly larger filtered areas replace it. An empty list
     * throws.
     */
    public final Camera.Size findLargestPictureSize(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        int bestResolution = best.width * best.height;
        for (Camera.Size size : sizes) {
            if (size.width == size.height)
                continue;
            if (size.width % 16 != 0 || size.height % 16 != 0)
                continue;
            int resolution = size.width * size.height;
            if (resolution > bestResolution) {
                best = size;
                bestResolution = resolution;
            }
        }
        return best;
    }

    public final void configure(int desiredWidth, int desiredHeight) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        List<Integer> rates = parameters.getSupportedPreviewFrameRates();
        // A null or non-positive capturing FPS in the profile selects the highest supported rate.
        int rate = findClosestFrameRate(rates, callProfile.getCapturingFPS());
        Camera.Size captureDims = findBestPreviewSize(sizes, desiredWidth, desiredHeight);
        captureWidth = captureDims.width;
        captureHeight = captureDims.height;
        Camera.Size freezeDims = findLargestPictureSize(parameters.getSupportedPictureSizes());
        freezeWidth = freezeDims.width;
        freezeHeight = freezeDims.height;

        parameters.setPreviewSize(captureWidth, captureHeight);
        parameters.setPictureSize(freezeWidth, freezeHeight);
        Timber.d("andr-1887 %s preview res: %s x %s", Build.MODEL, captureWidth, captureHeight);
        parameters.setJpegQuality(100);
        parameters.setPreviewFormat(ImageFormat.NV21);

        parameters.setPreviewFrameRate(rate);

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        String defaultFlashMode = DeviceProfileFactory.getInstance().getDeviceProfile().getDefaultCameraFlashMode();
        // The device profile's flash mode is applied only if the camera lists it; defaultFlashMode
        // below records whatever mode the parameters report afterwards.
        if (supportedFlashModes != null && supportedFlashModes.contains(defaultFlashMode)) {
            parameters.setFlashMode(defaultFlashMode);
        }

        cameraHasTorch = (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));

        this.defaultFlashMode = parameters.getFlashMode();

        // Continuous-video focus is set only when supported; otherwise the existing focus mode
        // stays.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    public HLCameraParameters(Camera.Parameters parameters, CallProfile callProfile) {
        this.parameters = parameters;
        this.callProfile = callProfile;
        // Requires non-null parameters and callProfile, because configure() reads both
        // immediately.
        configure(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    /**
     * An unsupported mode leaves the Parameters unchanged but still sets `torch` to false. It
     * returns true only when the mode is supported and is FLASH_MODE_TORCH.
     */
    public boolean changeFlashMode(String mode) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        boolean torchEnabled = false;
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            torchEnabled = Objects.equals(mode, Camera.Parameters.FLASH_MODE_TORCH);
        }
        torch = torchEnabled;
        return torchEnabled;
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    public String getDefaultFlashMode() {
        return defaultFlashMode;
    }

    public int getFreezeHeight() {
        return freezeHeight;
    }

    public int getFreezeWidth() {
        return freezeWidth;
    }

    public Camera.Parameters getParameters() {
        return parameters;
    }

    public boolean isCameraHasTorch() {
        return cameraHasTorch;
    }

    public boolean isTorch() {
        return torch;
    }

    /**
     * Replacing the profile reruns configure(), which overwrites the flash mode in the current
     * parameters with the profile default and so drops any torch setting.
     */
    public void setCallProfile(CallProfile callProfile) {
        this.callProfile = callProfile;
        configure(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    /**
     * The new Parameters object is reconfigured from the current profile, so sizes, rate, flash
     * and focus are chosen again for it.
     */
    public void setParameters(Camera.Parameters parameters) {
        this.parameters = parameters;
        configure(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }
}
