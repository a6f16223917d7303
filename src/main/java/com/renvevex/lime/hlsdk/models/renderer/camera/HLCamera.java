/*
 * Wraps one android.hardware.Camera device behind a message queue: the public calls post messages
 * to a handler on the camera looper, and handleMessage runs them there in the order they were
 * posted. Opening sizes three NV21 buffers that preview frames cycle through on their way to the
 * callback. Freezing takes a JPEG picture, which stops the preview, and holds it as the frozen
 * image; the state moves NOT_FROZEN, FREEZING, FROZEN and back. Fields are shared under the
 * object's lock by the message, frame, picture and getter paths.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.helplightning.camera.FrozenState;
import com.helplightning.camera.HLCameraCallback;
import com.helplightning.camera.HLCameraSetup;
import com.renvevex.lime.hlsdk.R;

import java.io.IOException;

import timber.log.Timber;

/**
 * The hardware camera shared by the front and back camera entries, over android.hardware.Camera.
 * The camera is opened and driven on the camera thread, so its frames and callbacks come on that
 * thread's looper; high-resolution pictures are reported on the main thread.
 */
public class HLCamera implements Handler.Callback, Camera.PreviewCallback {
    /**
     * Each buffer holds one NV21 frame; onPreviewFrame hands every buffer back, so the preview
     * cycles through these without allocating per frame.
     */
    private static final int PREVIEW_BUFFERS = 3;

    private final HLCameraCallback callback;
    private final Handler cameraHandler;
    private final Handler mainHandler;

    /** What the owner asked for; the camera thread opens and releases the device in that order. */
    private boolean cameraOpen = false;
    private int deviceRotation = 0;
    private int rotation = 0;

    /**
     * Non-null only from a successful open until close; the frame and picture callbacks compare
     * their device against it to drop results from a released device.
     */
    private Camera camera;
    private int cameraId = -1;
    private Camera.CameraInfo cameraInfo;
    private HLCameraParameters parameters;
    private SurfaceTexture previewTexture;
    private FrozenState frozenState = FrozenState.NOT_FROZEN;
    private byte[] frozenImage;
    /**
     * A START_PREVIEW that arrives while FREEZING is remembered here and posted again once the
     * picture lands.
     */
    private boolean unfreezeRequested = false;

    public HLCamera(HLCameraCallback callback, Looper cameraLooper, Handler mainHandler) {
        this.callback = callback;
        this.cameraHandler = new Handler(cameraLooper, this);
        this.mainHandler = mainHandler;
    }

    public synchronized void openCamera(HLCameraSetup setup) {
        // Set at once, before the camera thread acts, so isCameraOpen reflects the request; a
        // failed open clears it again.
        cameraOpen = true;
        // A copy: the owner changes its setup for later openings.
        send(CameraMessage.OPEN_CAMERA, new HLCameraSetup(setup.getCameraId(), setup.getCallProfile()));
    }

    public synchronized void releaseCamera() {
        // Without an open request in between, a second release posts nothing, so onCameraReleased
        // fires once per request.
        if (!cameraOpen) {
            return;
        }
        cameraOpen = false;
        send(CameraMessage.RELEASE_CAMERA, null);
    }

    public void startPreview() {
        send(CameraMessage.START_PREVIEW, null);
    }

    public void freeze() {
        send(CameraMessage.FREEZE, null);
    }

    public void takeHighResPicture() {
        send(CameraMessage.TAKE_PICTURE, null);
    }

    private void send(CameraMessage message, Object argument) {
        // The enum ordinal travels as the message's what and handleMessage maps it back; the
        // looper runs messages in posting order, so open and release keep the caller's order.
        cameraHandler.sendMessage(cameraHandler.obtainMessage(message.ordinal(), argument));
    }

    @Override
    public synchronized boolean handleMessage(Message message) {
        switch (CameraMessage.values()[message.what]) {
            case OPEN_CAMERA:
                open((HLCameraSetup) message.obj);
                break;
            case RELEASE_CAMERA:
                close();
                callback.onCameraReleased();
                break;
            case FREEZE:
                // FREEZE is ignored while FREEZING or FROZEN.
                if (camera != null && frozenState == FrozenState.NOT_FROZEN) {
                    frozenState = FrozenState.FREEZING;
                    unfreezeRequested = false;
                    takePicture();
                }
                break;
            case START_PREVIEW:
                // While FREEZING the restart waits for the picture; while FROZEN the preview,
                // stopped by the picture, restarts; while NOT_FROZEN nothing happens.
                if (camera != null && frozenState == FrozenState.FREEZING) {
                    unfreezeRequested = true;
                } else if (camera != null && frozenState == FrozenState.FROZEN) {
                    camera.startPreview();
                    frozenState = FrozenState.NOT_FROZEN;
                    callback.onCameraFreezeStateChanged(FrozenState.NOT_FROZEN);
                }
                break;
            case TAKE_PICTURE:
                // FROZEN hands back the held image without a new capture and FREEZING reports an
                // error; the locals fix the values the main-thread lambda sees.
                if (camera == null) {
                    mainHandler.post(callback::onHighResPictureCaptureError);
                } else if (frozenState == FrozenState.FROZEN) {
                    byte[] jpeg = frozenImage;
                    int degrees = rotation;
                    mainHandler.post(() -> callback.onHighResPictureCaptured(jpeg, degrees));
                } else if (frozenState == FrozenState.NOT_FROZEN) {
                    takePicture();
                } else {
                    mainHandler.post(callback::onHighResPictureCaptureError);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void open(HLCameraSetup setup) {
        close();
        int id = setup.getCameraId();
        Camera device = null;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            device = Camera.open(id);
            HLCameraParameters params = new HLCameraParameters(device.getParameters(), setup.getCallProfile());
            // Parameters are applied before the buffers are sized, since the buffer size comes
            // from the capture size they chose.
            device.setParameters(params.getParameters());
            if (previewTexture == null) {
                // One texture is kept across openings as the preview's target; the frames
                // themselves are read through the callback buffers.
                previewTexture = new SurfaceTexture(0);
            }
            device.setPreviewTexture(previewTexture);
            // NV21 has 12 bits per pixel, so a 640x480 capture needs 640 * 480 * 12 / 8 = 460800
            // bytes per buffer.
            int frameBytes = params.getCaptureWidth() * params.getCaptureHeight()
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < PREVIEW_BUFFERS; i++) {
                device.addCallbackBuffer(new byte[frameBytes]);
            }
            device.setPreviewCallbackWithBuffer(this);
            device.startPreview();
            // Fields are set only after the preview starts, so a failure above leaves camera null;
            // rotation comes last because frameRotation reads cameraInfo.
            camera = device;
            cameraId = id;
            cameraInfo = info;
            parameters = params;
            rotation = frameRotation();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "could not open camera %s", id);
            if (device != null) {
                device.release();
            }
            cameraOpen = false;
            callback.onCameraOpenError(id);
            return;
        }
        callback.onCameraOpened(id);
    }

    private void close() {
        if (camera == null) {
            return;
        }
        // The frame callback is removed first so no frame arrives during teardown; the reset state
        // makes the next opening start unfrozen, while cameraId and cameraInfo stay.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        parameters = null;
        frozenState = FrozenState.NOT_FROZEN;
        frozenImage = null;
        unfreezeRequested = false;
    }

    /** The picture comes at the largest picture size; the device stops its preview to take it. */
    private void takePicture() {
        Camera device = camera;
        try {
            device.takePicture(null, null, (jpeg, taken) -> onPictureTaken(device, jpeg));
        } catch (RuntimeException e) {
            Timber.e(e, "could not take a picture");
            // A failed freeze drops back to NOT_FROZEN without a callback; a failed
            // high-resolution picture reports an error on the main thread.
            if (frozenState == FrozenState.FREEZING) {
                frozenState = FrozenState.NOT_FROZEN;
            } else {
                mainHandler.post(callback::onHighResPictureCaptureError);
            }
        }
    }

    private synchronized void onPictureTaken(Camera device, byte[] jpeg) {
        if (device != camera) {
            return;
        }
        int degrees = rotation;
        if (frozenState == FrozenState.FREEZING) {
            frozenState = FrozenState.FROZEN;
            frozenImage = jpeg;
            callback.onCameraFreezeStateChanged(FrozenState.FROZEN);
            callback.onFrozenImageCaptured(jpeg, degrees, false);
            // The deferred restart is posted rather than run here, so START_PREVIEW finds FROZEN,
            // restarts the preview and notifies.
            if (unfreezeRequested) {
                unfreezeRequested = false;
                send(CameraMessage.START_PREVIEW, null);
            }
        } else {
            // The picture stopped the preview; it restarts before the JPEG goes to the main
            // thread.
            device.startPreview();
            mainHandler.post(() -> callback.onHighResPictureCaptured(jpeg, degrees));
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] nv21, Camera device) {
        if (device != camera) {
            return;
        }
        // Frames are not reported while freezing or frozen, but the buffer still goes back to the
        // device.
        if (frozenState == FrozenState.NOT_FROZEN) {
            callback.onFrameCaptured(nv21, parameters.getCaptureWidth(), parameters.getCaptureHeight(), rotation, cameraId);
        }
        device.addCallbackBuffer(nv21);
    }

    /** Degrees that turn the camera's frames upright on the display. */
    private int frameRotation() {
        if (cameraInfo == null) {
            return 0;
        }
        // Back orientation 90 with ROTATION_90 (1) gives (90 - 90 + 360) % 360 = 0; front
        // orientation 270 adds instead, (270 + 90) % 360 = 0.
        int degrees = deviceRotation * 90;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraInfo.orientation + degrees) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    public synchronized FrozenState getFrozenState() {
        return frozenState;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public int getOffIcon() {
        // Both icon getters return the back-camera drawables whichever camera is open.
        return R.drawable.hltheme_ic_camera_back_off;
    }

    public int getOnIcon() {
        return R.drawable.hltheme_ic_camera_back_on;
    }

    public synchronized boolean isCameraOpen() {
        return cameraOpen;
    }

    public synchronized boolean isTorched() {
        // False whenever no camera is open, since parameters is null then.
        return parameters != null && parameters.isTorch();
    }

    /**
     * @param deviceRotation the display's rotation, a Surface.ROTATION_ value
     * @return the rotation of the frames now, in degrees
     */
    public synchronized int setCurrentRotation(int deviceRotation) {
        this.deviceRotation = deviceRotation;
        rotation = frameRotation();
        return rotation;
    }

    /**
     * The torch is the flash's torch mode; off goes back to the default flash mode.
     *
     * @return whether the torch state changed
     */
    public synchronized boolean setTorch(boolean on) {
        // No open camera, or a torch already in the requested state, changes nothing and returns
        // false.
        if (camera == null || parameters.isTorch() == on) {
            return false;
        }
        parameters.changeFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : parameters.getDefaultFlashMode());
        camera.setParameters(parameters.getParameters());
        // The result re-reads the parameters after the change, so it is true only if they now
        // report the requested state.
        return parameters.isTorch() == on;
    }
}
