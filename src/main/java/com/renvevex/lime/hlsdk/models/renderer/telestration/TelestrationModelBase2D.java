package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.misc.MapSorter;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Base class to manage all pieces of telestration that get rendered using OpenGL.
 */
public abstract class TelestrationModelBase2D {
    /**
     * Holds insertion order until reorderDrawables replaces it with the map that MapSorter
     * returns. Code holding the old map reference will not see later changes.
     */
    public Map<String, TelestrationDrawable> drawables; // a list of active drawables (telestrations)
    /**
     * triggerUpdate sets this flag, including from the photo-transform event. Only updateIfDirty
     * clears it.
     */
    public boolean needsUpdate; // whether the drawables need to be updated/rendered

    /**
     * Projection times photo transform. Rebuilt by updateModelMatrix on each dirty update.
     */
    final public float[] modelMatrix; // final model matrix <P, V and M>

    /**
     * Identity after setup and tearDown. updateScaleMatrix sets it to scale by 1/width and
     * 1/height, so in a 1920x1080 viewport pixel (960, 540) maps to (0.5, 0.5).
     */
    final public float[] scaleMatrix; // scales the part of the range [0, 1] which is covered by the video

    final public float[] annotationMatrix; // matrix that converts points from annotation space to screen space


    /*
     * Create a new instance of Model with some default values.
     */
    public TelestrationModelBase2D() {
        // containers for drawables
        drawables = new LinkedHashMap<String, TelestrationDrawable>();

        // this model is dirty by default
        needsUpdate = true;

        // set up matrices

        modelMatrix = new float[TelestrationUtil.MATRIX_SIZE];

        // Java zero-fills new arrays, so this is not an identity matrix until setup() runs.
        scaleMatrix = new float[TelestrationUtil.MATRIX_SIZE];

        // Stays all zeros until setup(), then identity until updateAnnotationToScreenSpaceMatrix
        // fills it.
        annotationMatrix = new float[TelestrationUtil.MATRIX_SIZE];

    }


    /**
     * Adds a telestration to the list.
     *
     * @param id   the id of the telestration
     * @param tstn the telestration to add
     */
    public synchronized void addTelestration(final String id, final TelestrationDrawable tstn) {

        // An existing id is overwritten, and tearDown is not called on the replaced drawable. The
        // map is re-sorted after every insert.
        drawables.put(id, tstn);
        reorderDrawables();
    }

    /**
     * Updates the model if it is dirty.
     */
    public synchronized void updateIfDirty(final Rect viewportRect) {
        // The flag is cleared only after both the matrix and the line widths are recomputed. Both
        // run under this object's lock.
        if (needsUpdate) {
            // (re)calculate the model matrix
            updateModelMatrix(viewportRect);

            // make sure we scale everything by the right factor since we need to adapt to the video
            applyLineWidthScale();

            // mark everything clean again
            needsUpdate = false;
        }
    }

    /**
     * Updates the model matrix for this scene when the size has changed
     *
     * @param viewportRect the viewport rect (rect representing the dimensions of the viewport in pixels)
     */
    public void updateModelMatrix(final Rect viewportRect) {
        // build the projection matrix
        float[] projMat = new float[TelestrationUtil.MATRIX_SIZE];
        // Maps [0, 1] x [0, 1] to clip space [-1, 1], so x = 0.5 lands at 0. Depths between -100
        // and 100 are not clipped.
        Matrix.orthoM(projMat, 0, 0.0f, 1.0f, 0.0f, 1.0f, TelestrationUtil.NEAR_PLANE, TelestrationUtil.FAR_PLANE);

        float[] photoTransformMatrix = TelestrationUtil.updatePhotoTransformMatrix(viewportRect);

        // build modelMatrix
        Matrix.setIdentityM(modelMatrix, 0);
        // multiplyMM's result is undefined if it overlaps an input, so modelMatrix must not alias
        // projMat or photoTransformMatrix.
        Matrix.multiplyMM(modelMatrix, 0,
                /* P */ projMat, 0,
                /* S * T */photoTransformMatrix, 0);
    }

    /**
     * Notify the model that it should schedule an update. This is useful for you if you know the
     * model needs to be updated and you don't have access to other update mechanisms.
     */
    public void triggerUpdate() {
        // The flag is only read on the next render or updateIfDirty. This can be called off the
        // render thread without the lock.
        needsUpdate = true;
    }

    /**
     * Notify all telestrationDrawables to scale their line width so that it accounts for the
     * photoScale being displayed.
     */
    public void applyLineWidthScale() {
        // the scale factor is the inverse of the photoScale, so strokes keep their width while zooming
        float scaleFactor = TelestrationUtil.getTelestrationLineWidthScaleFactor();

        // Null entries are skipped. The factor is 1 / photoScale, so a photoScale of 2 halves the
        // line width.
        StreamSupport.stream(drawables.values()).filter(Objects::nonNull).forEach(target -> target.setScale(scaleFactor));
    }

    /**
     * Clears the list of telestrations
     */
    public synchronized void clear() {
        // tear down all the drawables
        StreamSupport.stream(drawables.values()).filter(Objects::nonNull).forEach(tstn -> tstn.tearDown());

        // The map is emptied only after every drawable has been torn down. The event is posted
        // after this, so listeners see hasTelestration() as false. It is posted even if the map
        // was already empty.
        drawables.clear();

        // let listeners know that the telestrations were cleared
        EventBus.getDefault().post(new TelestrationClearedEvent());
    }

    /**
     * Re-sorts the drawables by value.
     */
    public void reorderDrawables() {
        // Replaces the field rather than sorting in place.
        drawables = MapSorter.INSTANCE.sortByValue(drawables);
    }

    /**
     * Gets a telestration by some identifier, typically a UUID.
     *
     * @param telestrationId the id to search for
     * @return the telestration if found, otherwise null
     */
    public TelestrationDrawable getTelestrationById(String telestrationId) {
        // Returns null both for an unknown id and for an id mapped to null.
        return drawables.get(telestrationId);
    }

    /**
     * handles any changes to the current photo being displayed.
     */
    @Subscribe
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent e) {
        // trigger an update
        triggerUpdate();
    }

    /**
     * Returns whether this model currently contains any telestrations.
     *
     * @return true if this model contains telestrations, otherwise false
     */
    public synchronized boolean hasTelestration() {
        return !drawables.isEmpty();
    }

    /**
     * invalidates the currently depth sort order. You should call this if you believe
     * the relative depth in GL space has changed in some way. For instance, if you add a new set
     * of telestrations and would like to know their relative depths.
     */
    public void invalidateOpenGLZIndex() {
        // Re-sort after the depth manager runs so the map order reflects whatever it changed.
        TelestrationDepthManager.INSTANCE.invalidateOpenGLZIndex(drawables.values());
        reorderDrawables();
    }

    /**
     * Drawables are paused before the subclass releases its resources. resume runs the reverse
     * order. Drawables stay in the map so they can be resumed.
     */
    public void pause() {
        Timber.v("pause");

        StreamSupport.stream(drawables.values()).filter(Objects::nonNull).forEach(tstn -> tstn.pause());

        releaseResources();
    }

    /**
     * Releases resources when the model goes offline. You should implement this in your concrete model.
     */
    public abstract void releaseResources();

    /**
     * Deletes a drawable by id, thus removing it from this model.
     *
     * @param drawableId the id of the drawable to remove
     * @return the drawable that was removed, or null if the drawable could not be located
     */
    public synchronized TelestrationDrawable removeTelestrationDrawableById(String drawableId) {
        TelestrationDrawable drawable = drawables.remove(drawableId);
        // Only a drawable that was actually present is torn down and causes a re-sort.
        if (drawable != null) {
            drawable.tearDown();
            reorderDrawables();
        }
        return drawable;
    }

    /**
     * Prepares the telestrations for rendering by updating the model if it is dirty.
     */
    public synchronized void render(final Rect viewportRect) {
        // Only refreshes matrices and line widths. Nothing is drawn here.
        updateIfDirty(viewportRect);
    }

    /**
     * Resumes from the paused state. Some drawables need to initialize resources again.
     */
    public void resume() {
        Timber.v("resume");

        // Subclass setup runs before drawables resume, so they can rebuild on top of it.
        onSetup();

        StreamSupport.stream(drawables.values()).filter(Objects::nonNull).forEach(tstn -> tstn.resume());
    }

    /**
     * Sets up the model.
     */
    public synchronized void setup() {
        // Drawables still present are dropped without tearDown. EventBus.register throws if this
        // object is already registered, so call tearDown before calling setup again.
        drawables.clear();

        // do some sub-class specific set-up stuff
        onSetup();

        // subscribe to events
        EventBus.getDefault().register(this);

        // set up the matrices
        Matrix.setIdentityM(scaleMatrix, 0);
        // Identity, so both matrices are usable before their first update.
        Matrix.setIdentityM(annotationMatrix, 0);
    }

    /**
     * Called by both setup and resume, so it may run more than once per instance.
     */
    public abstract void onSetup();

    /**
     * Unregistering first stops photo-transform events from marking the model dirty during
     * teardown. clear() tears down the drawables and posts TelestrationClearedEvent.
     */
    public synchronized void tearDown() {
        Timber.v("tearDown");

        // unsubscribe
        EventBus.getDefault().unregister(this);
        clear();

        releaseResources();

        // reset the scale matrix
        Matrix.setIdentityM(scaleMatrix, 0);
    }

    /**
     * Update the scale matrix based on the current viewportRect.
     */
    public synchronized void updateScaleMatrix(final Rect viewportRect) {
        // set scale matrix so it scales any coordinates you apply it to by the inverse of the viewport size
        Matrix.setIdentityM(scaleMatrix, 0);
        // Float division, so a zero-sized viewport yields Infinity rather than an exception.
        Matrix.scaleM(scaleMatrix, 0, 1.0f / viewportRect.width(), 1.0f / viewportRect.height(), 1.0f);
    }

    /**
     * Updates the annotation space to screen space matrix based on the current viewport.
     *
     * @param viewportRect the viewport rect
     */
    public synchronized void updateAnnotationToScreenSpaceMatrix(final Rect viewportRect) {
        // Overwrites annotationMatrix in place.
        TelestrationUtil.annotationSpaceToScreenSpace(viewportRect, annotationMatrix);
    }

}
