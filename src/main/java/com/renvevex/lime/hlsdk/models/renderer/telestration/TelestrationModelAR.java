/*
 * Holds the AR strokes and draws them with one shader, using the AR camera's combined
 * projection-view matrix. New strokes are built through factory methods that register them, set
 * them up, post a TelestrationCreatedEvent and invalidate the z order. Strokes that this device
 * tracks on its own camera go through startLocal, which puts them in the drawing set. Every change
 * to that set re-evaluates whether the AR camera must hold its current frame. The camera, the
 * drawing set and the drawables are all used under the instance lock.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;
import android.opengl.GLES30;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.ShaderManager;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Model of the AR strokes (curves, arrows, pins), placed in the world seen by the AR camera. A
 * stroke is "local" when this device's AR camera tracks it and "remote" when it is drawn on
 * another participant's view.
 */
public class TelestrationModelAR extends TelestrationModelBase2D {
    /**
     * Stays null until onSetup finds a shader manager, and goes back to null in releaseResources.
     * While it is null, renderARTelestrations draws nothing.
     */
    public Shader arShader = null;
    /**
     * May be null. The frame-lock update then only tidies the drawing set, and rendering falls
     * back to modelMatrix.
     */
    private ARCamera arCamera;
    /** Strokes still being drawn; the camera keeps its current frame while there are any. */
    private final Set<ARTelestration> drawing = new HashSet<>();

    @Override
    public void onSetup() {
        ShaderManager shaderManager = RenderModel.INSTANCE.getShaderManager();
        if (shaderManager != null) {
            // When no shader manager exists yet, setup leaves arShader null, and the AR strokes
            // are not drawn.
            arShader = shaderManager.createShader("ar_telestration", R.raw.arrow_vert, R.raw.arrow_frag);
        }
    }

    @Override
    public void releaseResources() {
        arShader = null;
    }

    /**
     * Strokes drawn on a frozen photo follow its pan and zoom. Declared here as well, since the
     * event index looks the handler up on this class.
     */
    @Override
    @Subscribe
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent e) {
        // Only calls the base class's handler, so the behaviour stays the base behaviour.
        super.handlePhotoTransformationMatrixChangedEvent(e);
    }

    /**
     * Replacing the camera does not push the current lock state to the new camera. That only
     * happens on the next begin, finish or update call.
     */
    public synchronized void setARCamera(ARCamera camera) {
        arCamera = camera;
    }

    public synchronized ARCamera getARCamera() {
        return arCamera;
    }

    public synchronized void beginDrawingARTelestration(ARTelestration telestration) {
        drawing.add(telestration);
        updateARCameraCurrentFrameLock();
    }

    public synchronized void finishDrawingARTelestration(ARTelestration telestration) {
        // The stroke is flagged as completed before it is removed. If the same object is added
        // again later, the next lock update drops it from the set.
        telestration.setDrawingCompleted(true);
        drawing.remove(telestration);
        updateARCameraCurrentFrameLock();
    }

    /**
     * Forgets completed strokes and tells the camera whether a stroke still needs the current
     * frame.
     */
    public synchronized void updateARCameraCurrentFrameLock() {
        // The loop runs over a copy of the set, because removing from the HashSet while iterating
        // over it directly would throw ConcurrentModificationException.
        for (ARTelestration telestration : new ArrayList<>(drawing)) {
            if (telestration.drawingCompleted) {
                drawing.remove(telestration);
            }
        }
        if (arCamera != null) {
            // The frame stays locked while at least one stroke is still being drawn. It is
            // unlocked once the set is empty.
            arCamera.setCurrentFrameLocked(!drawing.isEmpty());
        }
    }

    public String localParticipantId() {
        // The id of the participant on this device. The short factory methods use it as the owner
        // of every stroke they create.
        return HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId();
    }

    /**
     * Any lock session that is not a BaseLockSession reaches the stroke as null. See
     * asBaseSession.
     */
    public synchronized ARTelestrationDrawableCurve newARCurve(String owner, String uid, int zIndex, String color, LockSession lockSession, boolean readOnly) {
        ARTelestrationDrawableCurve curve = new ARTelestrationDrawableCurve(owner, uid, zIndex, color, asBaseSession(lockSession), readOnly);
        add(curve);
        return curve;
    }

    public synchronized ARTelestrationDrawableArrow newARArrow(String owner, String uid, int zIndex, String color, LockSession lockSession, boolean readOnly) {
        ARTelestrationDrawableArrow arrow = new ARTelestrationDrawableArrow(owner, uid, zIndex, color, asBaseSession(lockSession), readOnly);
        add(arrow);
        return arrow;
    }

    public synchronized ARTelestrationDrawablePushPin newARPushPin(String owner, String uid, int zIndex, String color, LockSession lockSession, boolean readOnly) {
        ARTelestrationDrawablePushPin pushPin = new ARTelestrationDrawablePushPin(owner, uid, zIndex, color, asBaseSession(lockSession), readOnly);
        add(pushPin);
        return pushPin;
    }

    /**
     * These overloads only fix readOnly to false before calling the general factory.
     */
    public ARTelestrationDrawableCurve newRemoteARCurve(String owner, String uid, int zIndex, String color, LockSession lockSession) {
        return newARCurve(owner, uid, zIndex, color, lockSession, false);
    }

    public ARTelestrationDrawableArrow newRemoteARArrow(String owner, String uid, int zIndex, String color, LockSession lockSession) {
        return newARArrow(owner, uid, zIndex, color, lockSession, false);
    }

    public ARTelestrationDrawablePushPin newRemoteARPushPin(String owner, String uid, int zIndex, String color, LockSession lockSession) {
        return newARPushPin(owner, uid, zIndex, color, lockSession, false);
    }

    /**
     * A stroke this device draws on another participant's frozen view.
     */
    public ARTelestrationDrawableCurve newRemoteARCurve(String color, BaseLockSession lockSession) {
        // Created with a null uid and the largest possible z index, then prepared for another
        // participant's camera. It is not added to the drawing set, so it does not lock this
        // device's frame.
        ARTelestrationDrawableCurve curve = newRemoteARCurve(localParticipantId(), null, Integer.MAX_VALUE, color, lockSession);
        curve.setupForRemoteCamera();
        return curve;
    }

    public ARTelestrationDrawableArrow newRemoteARArrow(String color, BaseLockSession lockSession) {
        ARTelestrationDrawableArrow arrow = newRemoteARArrow(localParticipantId(), null, Integer.MAX_VALUE, color, lockSession);
        arrow.setupForRemoteCamera();
        return arrow;
    }

    public ARTelestrationDrawablePushPin newRemoteARPushPin(String color, BaseLockSession lockSession) {
        ARTelestrationDrawablePushPin pushPin = newRemoteARPushPin(localParticipantId(), null, Integer.MAX_VALUE, color, lockSession);
        pushPin.setupForRemoteCamera();
        return pushPin;
    }

    /**
     * A stroke the receiver draws on its own camera view.
     */
    public ARTelestrationDrawableCurve newLocalARCurve(String color, BaseLockSession lockSession) {
        // Uses the same factory as the remote variant. It then calls startLocal instead of
        // setupForRemoteCamera, which binds the stroke to this device's AR camera and locks the
        // current frame.
        ARTelestrationDrawableCurve curve = newRemoteARCurve(localParticipantId(), null, Integer.MAX_VALUE, color, lockSession);
        startLocal(curve);
        return curve;
    }

    public ARTelestrationDrawableArrow newLocalARArrow(String color, BaseLockSession lockSession) {
        ARTelestrationDrawableArrow arrow = newRemoteARArrow(localParticipantId(), null, Integer.MAX_VALUE, color, lockSession);
        startLocal(arrow);
        return arrow;
    }

    public ARTelestrationDrawablePushPin newLocalARPushPin(String color, BaseLockSession lockSession) {
        ARTelestrationDrawablePushPin pushPin = newRemoteARPushPin(localParticipantId(), null, Integer.MAX_VALUE, color, lockSession);
        startLocal(pushPin);
        return pushPin;
    }

    public synchronized ARTelestrationDrawableCurve getARCurve(String uid) {
        // Returns null when the uid is unknown or belongs to a different kind of stroke.
        TelestrationDrawable drawable = drawables.get(uid);
        return drawable instanceof ARTelestrationDrawableCurve ? (ARTelestrationDrawableCurve) drawable : null;
    }

    public synchronized ARTelestrationDrawableArrow getARArrow(String uid) {
        TelestrationDrawable drawable = drawables.get(uid);
        return drawable instanceof ARTelestrationDrawableArrow ? (ARTelestrationDrawableArrow) drawable : null;
    }

    public synchronized ARTelestrationDrawablePushPin getARPushPin(String uid) {
        TelestrationDrawable drawable = drawables.get(uid);
        return drawable instanceof ARTelestrationDrawablePushPin ? (ARTelestrationDrawablePushPin) drawable : null;
    }

    /**
     * Draws the strokes with the AR camera's projection and view.
     */
    public synchronized void renderARTelestrations(Rect rect) {
        ShaderManager shaderManager = RenderModel.INSTANCE.getShaderManager();
        // The method returns without drawing if setup never created the shader or if no shader
        // manager exists yet.
        if (arShader == null || shaderManager == null) {
            return;
        }
        ARMetaData metaData = arCamera != null ? arCamera.getCurrentMetaData() : null;
        // Without current camera metadata, the model's own matrix is used instead of a
        // projection-view matrix.
        float[] projectionView = metaData != null ? metaData.getProjectionViewMatrix() : modelMatrix;

        shaderManager.activateShader(arShader, false);
        // The matrix is set once before the loop. Every AR stroke in this draw uses the same
        // projection-view.
        GLES30.glUniformMatrix4fv(arShader.getMatrixHandle(), 1, false, projectionView, 0);
        for (TelestrationDrawable drawable : drawables.values()) {
            // Only drawables that are ARTelestration instances are drawn here. Any other drawable
            // in the map is skipped.
            if (drawable instanceof ARTelestration) {
                ((ARTelestration) drawable).draw(arShader, rect);
            }
        }
    }

    private void startLocal(ARTelestration telestration) {
        // The camera binding has to be set before the stroke joins the drawing set, because
        // joining it locks that camera's current frame.
        telestration.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(telestration);
    }

    private void add(ARTelestration telestration) {
        // Order matters here. The stroke is registered under its uid first, then set up, then
        // announced through the event. The z order is invalidated last, so the next render sorts
        // the new stroke in.
        addTelestration(telestration.getUid(), telestration);
        telestration.setup();
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        invalidateOpenGLZIndex();
    }

    private static BaseLockSession asBaseSession(LockSession lockSession) {
        // Narrows the session type: any other LockSession, and null, become null.
        return lockSession instanceof BaseLockSession ? (BaseLockSession) lockSession : null;
    }
}
