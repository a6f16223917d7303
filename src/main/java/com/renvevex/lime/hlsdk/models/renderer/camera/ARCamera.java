// Stand-in for the AR camera: it wraps the device AR runtime, which this build does not have (com.google.ar.core is stubbed), so it is supported only when a run makes the runtime report itself installed, and its frames carry no tracked geometry.
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.content.Context;
import android.os.Handler;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.helplightning.camera.BaseHLCamera;
import com.helplightning.camera.FrozenState;
import com.helplightning.camera.HLCameraCallback;
import com.helplightning.camera.HLCameraSetup;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.GssSessionManager;

/**
 * The AR camera entry of the camera list. AR telestrations read its video size, current frame and
 * AR metadata, and detach their anchors on its camera thread.
 */
public class ARCamera extends BaseHLCamera {
    /**
     * The id this camera reports through getOpenCameraId and passes to the open and open-error
     * callbacks.
     */
    public static final int AR_CAMERA_ID = 101;
    /**
     * These fixed sizes are returned by getVideoWidth and getVideoHeight whatever the rotation.
     */
    public static final int DEFAULT_VIDEO_WIDTH = 1280;
    public static final int DEFAULT_VIDEO_HEIGHT = 720;

    private final HLCameraCallback callback;
    private final Handler cameraHandler;
    private final Handler mainHandler;
    /**
     * Read only by setup, so setArCoreReady takes effect at the next setup.
     */
    private boolean arCoreReady;
    /**
     * Set only by setup and cleared by tearDown. It gates openCamera and isCameraAppropriate.
     */
    private boolean supported = false;
    private boolean cameraOpen = false;
    private int rotation = 0;
    /**
     * Goes to FROZEN only through freeze while open, and back through startPreview or a new open.
     */
    private FrozenState frozenState = FrozenState.NOT_FROZEN;
    private GssSessionManager delegate;
    /**
     * One instance is reused and handed out only while the camera is open.
     */
    private final ARMetaData currentMetaData = new ARMetaData();
    private Frame currentFrame;
    private boolean currentFrameLocked = false;

    public ARCamera(HLCameraCallback callback, Handler cameraHandler, Handler mainHandler, boolean arCoreReady) {
        this.callback = callback;
        this.cameraHandler = cameraHandler;
        this.mainHandler = mainHandler;
        this.arCoreReady = arCoreReady;
    }

    public void setup(Context context) {
        // Both conditions must hold. With arCoreReady false, availability is never queried.
        supported = arCoreReady
                && ArCoreApk.getInstance().checkAvailability(context) == ArCoreApk.Availability.SUPPORTED_INSTALLED;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setArCoreReady(boolean ready) {
        arCoreReady = ready;
    }

    public void setDelegate(GssSessionManager delegate) {
        this.delegate = delegate;
    }

    public GssSessionManager getDelegate() {
        return delegate;
    }

    public void tearDown() {
        // Release runs first so an open camera still posts onCameraReleased. setup must run again
        // before the camera can open.
        releaseCamera();
        currentFrame = null;
        supported = false;
    }

    public void executeAsyncTask(Runnable task) {
        // Runs the task on the camera handler, in order with the callbacks this class posts there.
        cameraHandler.post(task);
    }

    public int getVideoWidth() {
        return DEFAULT_VIDEO_WIDTH;
    }

    public int getVideoHeight() {
        return DEFAULT_VIDEO_HEIGHT;
    }

    public ARMetaData getCurrentMetaData() {
        // Null whenever the camera is closed.
        return cameraOpen ? currentMetaData : null;
    }

    public Frame getCurrentFrame() {
        return currentFrame;
    }

    /**
     * While locked, strokes being drawn keep working on the frame they started on.
     */
    public void setCurrentFrameLocked(boolean locked) {
        currentFrameLocked = locked;
    }

    public boolean isCurrentFrameLocked() {
        return currentFrameLocked;
    }

    public Anchor createAnchor(Pose pose) {
        // Each call returns a new anchor.
        return new Anchor(pose);
    }

    @Override
    public void freeze() {
        // Ignored when closed or already frozen, so the callback fires once per change.
        if (cameraOpen && frozenState == FrozenState.NOT_FROZEN) {
            frozenState = FrozenState.FROZEN;
            // The callback is posted, not called directly, so the state has already changed when
            // it runs.
            cameraHandler.post(() -> callback.onCameraFreezeStateChanged(FrozenState.FROZEN));
        }
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    @Override
    public String getName() {
        return "AR";
    }

    @Override
    public int getNumberOfCameras() {
        return 1;
    }

    @Override
    public int getOffIcon() {
        return R.drawable.hltheme_ic_camera_back_off;
    }

    @Override
    public int getOnIcon() {
        return R.drawable.hltheme_ic_camera_back_on;
    }

    @Override
    public int getOpenCameraId() {
        return AR_CAMERA_ID;
    }

    @Override
    public boolean isCameraAppropriate() {
        return supported;
    }

    @Override
    public boolean isCameraOpen() {
        return cameraOpen;
    }

    @Override
    public boolean isTorched() {
        return false;
    }

    @Override
    public void onConfigurationChanged() {
    }

    /**
     * The session starts with the camera at the origin, looking down -Z.
     */
    @Override
    public void openCamera(HLCameraSetup setup) {
        // When unsupported, the error is posted and no state changes.
        if (!supported) {
            cameraHandler.post(() -> callback.onCameraOpenError(AR_CAMERA_ID));
            return;
        }
        // Reopening clears any frozen state without posting a freeze callback.
        cameraOpen = true;
        frozenState = FrozenState.NOT_FROZEN;
        // The first array is the translation and the second the rotation quaternion (x, y, z, w),
        // here the identity.
        currentFrame = new Frame(new Camera(new Pose(new float[]{0f, 0f, 0f}, new float[]{0f, 0f, 0f, 1f})));
        cameraHandler.post(() -> callback.onCameraOpened(AR_CAMERA_ID));
    }

    @Override
    public void releaseCamera() {
        // The guard makes onCameraReleased fire once per open.
        if (cameraOpen) {
            cameraOpen = false;
            cameraHandler.post(callback::onCameraReleased);
        }
    }

    @Override
    public int setCurrentRotation(int rotation) {
        this.rotation = rotation;
        return rotation;
    }

    @Override
    public boolean setTorch(boolean on) {
        return false;
    }

    @Override
    public void startPreview() {
        // Posts only when leaving a frozen state.
        if (frozenState != FrozenState.NOT_FROZEN) {
            frozenState = FrozenState.NOT_FROZEN;
            cameraHandler.post(() -> callback.onCameraFreezeStateChanged(FrozenState.NOT_FROZEN));
        }
    }

    @Override
    public void takeHighResPicture() {
        // Always reports a capture error. Unlike the other callbacks, it is posted on the main
        // handler.
        mainHandler.post(callback::onHighResPictureCaptureError);
    }
}
