/*
 * Keeps arrows, curves and push pins in the inherited drawables map and draws them with OpenGL ES
 * 3.0. onSetup must run before any rendering, because the render methods read the two shader
 * fields it fills; releaseResources only drops those fields. The short creator overloads chain
 * down to one synchronized creator per type. That creator fills in the local participant as owner,
 * registers the drawable, sets it up, scales it, posts a TelestrationCreatedEvent and invalidates
 * the OpenGL z-index. render calls the base render and then sends each drawable to the shader for
 * its type.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

/**
 * Model for managing line/arrow renderer (2D)
 */
public class TelestrationModel extends TelestrationModelBase2D {
    /**
     * Draws both arrows and curves; null until onSetup runs and again after releaseResources, so
     * renderLine needs onSetup first.
     */
    public Shader arrowShader = null;
    /**
     * Draws push pins only; it has the same null lifetime as arrowShader, which renderPushPin
     * relies on.
     */
    public Shader textureShader = null;

    @Override
    public void onSetup() {
        // Both shaders come from the shared RenderModel shader manager, so setup has to happen
        // where that manager can create GL shaders.
        textureShader = RenderModel.INSTANCE.getShaderManager().createShader("texture",
                R.raw.texture_vert,
                R.raw.texture_frag);
        arrowShader = RenderModel.INSTANCE.getShaderManager().createShader("arrow",
                R.raw.arrow_vert,
                R.raw.arrow_frag);
    }

    @Override
    public void releaseResources() {
        // Only clears this model's references; a render call after this dereferences null, so
        // onSetup has to run again first.
        textureShader = null;
        arrowShader = null;
    }

    /**
     * @return List of Arrows
     */
    synchronized public List<TelestrationDrawableArrow> getArrows() {
        // Filters the drawables map by type and collects a new list, so a caller can iterate the
        // result without holding this model's lock.
        return StreamSupport.stream(drawables.values()).filter(item -> item instanceof TelestrationDrawableArrow).map(item -> (TelestrationDrawableArrow) item).collect(Collectors.toList());
    }

    synchronized public List<TelestrationDrawableCurve> getCurves() {
        return StreamSupport.stream(drawables.values()).filter(item -> item instanceof TelestrationDrawableCurve).map(item -> (TelestrationDrawableCurve) item).collect(Collectors.toList());
    }

    /**
     * @param from   Start point for arrow
     * @param to     End point for arrow
     * @param userId uid of user that created this
     * @return New instance of Arrow
     */
    public TelestrationDrawableArrow newArrow(final PointF from, final PointF to, String userId) {
        // Chains through the five-argument overload: no telestrate participant, z-index
        // Integer.MAX_VALUE, and the local participant as owner.
        return newArrow(null, from, to, Integer.MAX_VALUE, userId);
    }

    /**
     * Runs inside the model lock, so a concurrent render never sees the curve half set up.
     */
    synchronized public TelestrationDrawableCurve newCurve(String ownerParticipantId, String telestrateParticipantId, List<PointF> pointList, int zIndex, String userId) {
        TelestrationDrawableCurve curve = new TelestrationDrawableCurve(ownerParticipantId, telestrateParticipantId, pointList, zIndex, userId);
        // Keyed by the drawable's own uid; the single-item getters below look up by that same key.
        addTelestration(curve.getUid(), curve);
        curve.setup();
        // The scale factor is read once, at creation; drawables made earlier keep whatever factor
        // they were given.
        curve.setScale(TelestrationUtil.getTelestrationLineWidthScaleFactor());
        // Posted while the lock is still held, so subscribers that EventBus delivers on the
        // posting thread run inside it.
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        invalidateOpenGLZIndex();
        return curve;
    }

    public TelestrationDrawablePushPin newPushPin(final PointF pos, String userId) {
        return newPushPin(null, pos, Integer.MAX_VALUE, userId);
    }

    /**
     * Activation must come before the uniform uploads, since glUniform writes into the currently
     * bound program; then the drawable issues its own draw with the base class's modelMatrix and
     * scaleMatrix in place.
     */
    public final void renderPushPin(Rect targetRect, TelestrationDrawable telestration) {
        // Activate shader
        RenderModel.INSTANCE.getShaderManager().activateShader(textureShader, false);

        // Setup model matrix
        GLES30.glUniformMatrix4fv(textureShader.getMatrixHandle(), 1, false, modelMatrix, 0);

        // The uniform location is looked up by name on every draw.
        int scaleMatrixHandle = textureShader.getUniformLocation("transformationMatrix");
        GLES30.glUniformMatrix4fv(scaleMatrixHandle, 1, false, scaleMatrix, 0);

        telestration.render(textureShader, targetRect);
    }

    /**
     * Same sequence as renderPushPin but bound to the arrow shader, which both curves and arrows
     * use.
     */
    public final void renderLine(Rect targetRect, TelestrationDrawable telestration) {
        // Activate shader
        RenderModel.INSTANCE.getShaderManager().activateShader(arrowShader, false);

        // Setup model matrix
        GLES30.glUniformMatrix4fv(arrowShader.getMatrixHandle(), 1, false, modelMatrix, 0);

        int scaleMatrixHandle = arrowShader.getUniformLocation("transformationMatrix");
        GLES30.glUniformMatrix4fv(scaleMatrixHandle, 1, false, scaleMatrix, 0);

        telestration.render(arrowShader, targetRect);
    }

    synchronized public TelestrationDrawableArrow newArrow(String ownerParticipantId, String telestrateParticipantId, PointF position1, PointF position2, int zIndex, String userId) {
        TelestrationDrawableArrow arrow = new TelestrationDrawableArrow(ownerParticipantId, telestrateParticipantId, position1, position2, zIndex, userId);
        addTelestration(arrow.getUid(), arrow);
        arrow.setup();
        arrow.setScale(TelestrationUtil.getTelestrationLineWidthScaleFactor());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        invalidateOpenGLZIndex();
        return arrow;
    }

    /**
     * Add a curve based on given points
     *
     * @param points   List of points that form the curve
     * @param userId uid of user that created this
     * @return Instance of new curve
     */
    public TelestrationDrawableCurve newCurve(final ArrayList<PointF> points, String userId) {
        // Delegates with no telestrate participant and the topmost z-index Integer.MAX_VALUE.
        return newCurve(null, points, Integer.MAX_VALUE, userId);
    }

    synchronized public TelestrationDrawablePushPin newPushPin(String ownerParticipantId, String telestrateParticipantId, PointF position1, int zIndex, String userId) {
        TelestrationDrawablePushPin pushPin = new TelestrationDrawablePushPin(ownerParticipantId, telestrateParticipantId, position1, zIndex, userId);
        addTelestration(pushPin.getUid(), pushPin);
        pushPin.setup();
        pushPin.setScale(TelestrationUtil.getTelestrationLineWidthScaleFactor());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        invalidateOpenGLZIndex();
        return pushPin;
    }

    public TelestrationDrawableArrow newArrow(String telestrateParticipantId, PointF from, PointF to, int zIndex, String userId) {
        // getLocalParticipant is dereferenced directly, so a local participant must exist when any
        // of these three overloads is called.
        return newArrow(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), telestrateParticipantId, from, to, zIndex, userId);
    }

    public TelestrationDrawableCurve newCurve(String telestrateParticipantId, List<PointF> pointList, int zIndex, String userId) {
        return newCurve(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), telestrateParticipantId, pointList, zIndex, userId);
    }

    public TelestrationDrawablePushPin newPushPin(String telestrateParticipantId, PointF position, int zIndex, String userId) {
        return newPushPin(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), telestrateParticipantId, position, zIndex, userId);
    }

    /**
     * Returns null both when the key is absent and when it belongs to an arrow or curve.
     */
    public TelestrationDrawablePushPin getPushPin(String userId) {
        TelestrationDrawable telestrationDisplayable = drawables.get(userId);
        if (telestrationDisplayable instanceof TelestrationDrawablePushPin) {
            return (TelestrationDrawablePushPin) telestrationDisplayable;
        } else {
            return null;
        }
    }

    /**
     * @return List of Pushpins
     */
    synchronized public List<TelestrationDrawablePushPin> getPushPins() {
        return StreamSupport.stream(drawables.values()).filter(item -> item instanceof TelestrationDrawablePushPin).map(item -> (TelestrationDrawablePushPin) item).collect(Collectors.toList());
    }

    /**
     * Same lookup as getPushPin, but returns null for anything that is not an arrow.
     */
    synchronized public TelestrationDrawableArrow getArrow(String userId) {
        TelestrationDrawable telestrationDisplayable = drawables.get(userId);
        if (telestrationDisplayable instanceof TelestrationDrawableArrow) {
            return (TelestrationDrawableArrow) telestrationDisplayable;
        } else {
            return null;
        }
    }

    synchronized public TelestrationDrawableCurve getCurve(String userId) {
        TelestrationDrawable telestrationDisplayable = drawables.get(userId);
        if (telestrationDisplayable instanceof TelestrationDrawableCurve) {
            return (TelestrationDrawableCurve) telestrationDisplayable;
        } else {
            return null;
        }
    }

    /**
     * A curve wins over an arrow stored under the same id; the result is null when neither type
     * matches.
     */
    public TelestrationDrawable getCurveOrArrowById(String id) {
        if (getCurve(id) != null) {
            return getCurve(id);
        } else
            return getArrow(id);
    }

    @Override
    synchronized public void render(Rect rect) {
        // The base render runs first; after it, drawables are drawn in the map's iteration order.
        super.render(rect);
        for (TelestrationDrawable telestrationDisplayable : drawables.values()) {
            // A push pin goes through renderPushPin and the texture shader, while a curve or an
            // arrow goes through renderLine and the arrow shader; any other drawable type is
            // skipped.
            if (telestrationDisplayable instanceof TelestrationDrawablePushPin) {
                renderPushPin(rect, telestrationDisplayable);
            } else if (telestrationDisplayable instanceof TelestrationDrawableCurve ||
                    telestrationDisplayable instanceof TelestrationDrawableArrow) {
                renderLine(rect, telestrationDisplayable);

            }
        }
    }
}
