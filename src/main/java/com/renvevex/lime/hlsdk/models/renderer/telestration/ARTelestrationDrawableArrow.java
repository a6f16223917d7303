/*
 * Turns touched points into a straight AR arrow mesh between two world points. addPoint and
 * processNormalizedImagePoint map a point into the world through
 * ARTelestrationDrawableCurve.worldPointAt; the first hit fixes the start, every hit moves the
 * end, and rebuildGeometry then writes seven vertices and three triangles through setGeometry.
 * Geometry placed by another participant comes in through setVertices instead, and
 * getVertexIndicesForGSS reads the indices back out for the session.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.UUID;

/**
 * A straight AR arrow from the first touched point to the last, as seven vertices: a shaft of four
 * and a head of three.
 */
public class ARTelestrationDrawableArrow extends ARTelestration {
    public static final int VERTEX_COUNT = 7;
    /**
     * Shaft width in world units; the head is up to four widths long and three widths across.
     */
    public static final float LINE_WIDTH = 0.01f;
    /**
     * Triangles (0,1,2) and (0,2,3) form the shaft quad, (4,5,6) the head.
     */
    public static final short[] INDICES = {0, 1, 2, 0, 2, 3, 4, 5, 6};

    /**
     * Set by the first world hit and never moved after.
     */
    private float[] start;
    private float[] end;

    public ARTelestrationDrawableArrow(String owner, String uid, int zIndex, String color, BaseLockSession lockSession) {
        this(owner, uid, zIndex, color, lockSession, false);
    }

    public ARTelestrationDrawableArrow(String owner, String uid, int zIndex, String color, BaseLockSession lockSession, boolean readOnly) {
        super(owner, uid != null ? uid : UUID.randomUUID().toString(), zIndex, color, readOnly);
        this.type = TelestrationType.AR_ARROWS;
        this.lockSession = lockSession;
    }

    /**
     * The first point starts the arrow, every later one moves its end. A stroke with a lock session
     * sends its new geometry.
     */
    public void addPoint(PointF screenPoint, RectF viewBounds) {
        // imagePoints keeps two entries at most, the first point and the latest, stored even when
        // the point misses the world.
        if (imagePoints.size() < 2) {
            imagePoints.add(screenPoint);
        } else {
            imagePoints.set(1, screenPoint);
        }
        // An update is sent only when the point landed in the world.
        if (placePoint(screenPoint) && lockSession != null && !readOnly) {
            sendUpdateToGSS();
        }
    }

    /**
     * @return whether the point, given in [0, 1] image coordinates, changed the arrow
     */
    public boolean processNormalizedImagePoint(PointF normalizedPoint) {
        return placePoint(convertNormalizedPointToImagePoint(normalizedPoint));
    }

    private synchronized boolean placePoint(PointF screenPoint) {
        float[] world = ARTelestrationDrawableCurve.worldPointAt(this, screenPoint);
        if (world == null) {
            return false;
        }
        if (start == null) {
            start = world;
        }
        end = world;
        rebuildGeometry();
        return true;
    }

    private void rebuildGeometry() {
        float dx = end[0] - start[0];
        float dy = end[1] - start[1];
        float dz = end[2] - start[2];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Example: start (0,0,0) and end (0.1,0,0) give length 0.1, head 0.04 and base x 0.06,
        // with across yielding (0, 0.005) for the shaft and (0, 0.015) for the wings. An arrow
        // shorter than 0.04 puts the base on the start; a zero length puts the base on the end and
        // across falls back to a fixed y offset.
        float head = Math.min(4 * LINE_WIDTH, length);
        float bx = length > 0 ? end[0] - dx / length * head : end[0];
        float by = length > 0 ? end[1] - dy / length * head : end[1];
        float bz = length > 0 ? end[2] - dz / length * head : end[2];
        // Offsets lie in the x-y plane, so width never changes z.
        float[] shaft = ARTelestrationDrawableCurve.across(dx, dy, LINE_WIDTH / 2);
        float[] wing = ARTelestrationDrawableCurve.across(dx, dy, LINE_WIDTH * 1.5f);

        float[] vertices = new float[VERTEX_COUNT * FLOATS_PER_VERTEX];
        ARTelestrationDrawableCurve.putVertex(vertices, 0, start[0] + shaft[0], start[1] + shaft[1], start[2]);
        ARTelestrationDrawableCurve.putVertex(vertices, 1, start[0] - shaft[0], start[1] - shaft[1], start[2]);
        ARTelestrationDrawableCurve.putVertex(vertices, 2, bx - shaft[0], by - shaft[1], bz);
        ARTelestrationDrawableCurve.putVertex(vertices, 3, bx + shaft[0], by + shaft[1], bz);
        ARTelestrationDrawableCurve.putVertex(vertices, 4, bx + wing[0], by + wing[1], bz);
        ARTelestrationDrawableCurve.putVertex(vertices, 5, bx - wing[0], by - wing[1], bz);
        ARTelestrationDrawableCurve.putVertex(vertices, 6, end[0], end[1], end[2]);
        ARTelestrationDrawableCurve.setGeometry(this, vertices, INDICES);
    }

    /**
     * Takes seven vertices built elsewhere, as another participant placed them.
     */
    public void setVertices(FloatBuffer vertices) {
        float[] data = new float[vertices.remaining()];
        // Reading from a duplicate leaves the caller's buffer position unchanged; the indices used
        // are the fixed INDICES.
        vertices.duplicate().get(data);
        ARTelestrationDrawableCurve.setGeometry(this, data, INDICES);
    }

    public Integer[] getVertexIndicesForGSS() {
        ShortBuffer indices = indexBuffer;
        // Null while there is no index buffer yet.
        if (indices == null) {
            return null;
        }
        // A duplicate rewound to 0 reads every index without moving the shared buffer's position.
        ShortBuffer copy = indices.duplicate();
        copy.position(0);
        Integer[] result = new Integer[copy.remaining()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int) copy.get();
        }
        return result;
    }

    public void sendUpdateToGSS() {
        HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendArrowUpdate(this);
    }
}
