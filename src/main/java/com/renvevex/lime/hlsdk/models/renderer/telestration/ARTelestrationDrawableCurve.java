package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;

import com.google.ar.core.HitResult;
import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * A free-hand AR stroke: a ribbon through points in the world. Each world point added while the
 * stroke has a lock session is sent to the session.
 */
public class ARTelestrationDrawableCurve extends ARTelestration {
    /** Ribbon width in world units (metres). */
    public static final float LINE_WIDTH = 0.005f;

    public ARTelestrationDrawableCurve(String owner, String uid, int zIndex, String color) {
        this(owner, uid, zIndex, color, null, false);
    }

    public ARTelestrationDrawableCurve(String owner, String uid, int zIndex, String color, BaseLockSession lockSession, boolean readOnly) {
        super(owner, uid != null ? uid : UUID.randomUUID().toString(), zIndex, color, readOnly);
        this.type = TelestrationType.AR_CURVES;
        this.lockSession = lockSession;
    }

    /**
     * Adds touched screen points; those that land in the world extend the stroke.
     */
    public void addPoints(List<PointF> screenPoints) {
        for (PointF screenPoint : screenPoints) {
            imagePoints.add(screenPoint);
            float[] world = worldPointAt(this, screenPoint);
            if (world != null) {
                addWorldPointFromArray(world, worldPoints);
            }
        }
        rebuildGeometry();
    }

    /**
     * @return the world point under a point given in [0, 1] image coordinates, or null
     */
    public WorldPoint convertNormalizedImagePoint(PointF normalizedPoint) {
        PointF imagePoint = convertNormalizedPointToImagePoint(normalizedPoint);
        float[] world = worldPointAt(this, imagePoint);
        return world != null ? new WorldPoint(world[0], world[1], world[2]) : null;
    }

    public void addControlPoint(ControlPoint controlPoint) {
        if (controlPoint.getWorldPoint() != null) {
            addWorldPoint(controlPoint.getWorldPoint(), worldPoints);
            rebuildGeometry();
        }
    }

    /**
     * A point the receiver already placed in the world; it is drawn, not sent again.
     */
    public void addWorldPointFromReceiver(WorldPoint worldPoint) {
        synchronized (worldPoints) {
            worldPoints.add(worldPoint);
        }
        rebuildGeometry();
    }

    @Override
    public void onWorldPointAdded(WorldPoint worldPoint) {
        if (!readOnly) {
            HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendCurvePoint(this, worldPoint);
        }
    }

    /**
     * Two vertices per point, across the stroke, and two triangles per segment.
     */
    public void rebuildGeometry() {
        List<WorldPoint> points;
        synchronized (worldPoints) {
            points = new ArrayList<>(worldPoints);
        }
        if (points.size() < 2) {
            return;
        }
        int count = points.size();
        float[] vertices = new float[count * 2 * FLOATS_PER_VERTEX];
        short[] indices = new short[(count - 1) * 6];
        for (int i = 0; i < count; i++) {
            WorldPoint from = points.get(i < count - 1 ? i : i - 1);
            WorldPoint to = points.get(i < count - 1 ? i + 1 : i);
            float[] across = across(to.x - from.x, to.y - from.y, LINE_WIDTH / 2);
            WorldPoint p = points.get(i);
            putVertex(vertices, 2 * i, p.x + across[0], p.y + across[1], p.z);
            putVertex(vertices, 2 * i + 1, p.x - across[0], p.y - across[1], p.z);
        }
        for (int i = 0; i < count - 1; i++) {
            short a = (short) (2 * i);
            int k = i * 6;
            indices[k] = a;
            indices[k + 1] = (short) (a + 1);
            indices[k + 2] = (short) (a + 2);
            indices[k + 3] = (short) (a + 1);
            indices[k + 4] = (short) (a + 3);
            indices[k + 5] = (short) (a + 2);
        }
        setGeometry(this, vertices, indices);
    }

    /**
     * The world point under a screen point: a detected surface if the frame has one there,
     * otherwise the plane half a unit in front of the camera.
     */
    static float[] worldPointAt(ARTelestration telestration, PointF screenPoint) {
        if (screenPoint == null) {
            return null;
        }
        HitResult hit = telestration.hitTest(screenPoint);
        if (hit != null) {
            float[] translation = hit.getHitPose().getTranslation();
            return new float[]{translation[0], translation[1], translation[2]};
        }
        float[] plane = new float[16];
        float[] result = new float[4];
        if (telestration.computeWorldMatrix(plane) && telestration.unprojectToWorld(result, plane, screenPoint)) {
            return new float[]{result[0], result[1], result[2]};
        }
        return null;
    }

    /**
     * A vector of the given length at right angles to (dx, dy) in the x-y plane.
     */
    static float[] across(float dx, float dy, float length) {
        float norm = (float) Math.hypot(dx, dy);
        if (norm == 0) {
            return new float[]{0f, length};
        }
        return new float[]{-dy / norm * length, dx / norm * length};
    }

    static void putVertex(float[] vertices, int index, float x, float y, float z) {
        int v = index * FLOATS_PER_VERTEX;
        vertices[v] = x;
        vertices[v + 1] = y;
        vertices[v + 2] = z;
        vertices[v + 3] = 1f;
    }

    /**
     * Replaces the vertices and triangle indices under the write lock.
     */
    static void setGeometry(ARTelestration telestration, float[] vertices, short[] indices) {
        Lock writeLock = telestration.lock.writeLock();
        writeLock.lock();
        try {
            telestration.setVertexData(vertices);
            telestration.setIndexData(indices, (indices.length / 3 + 2) * FLOATS_PER_VERTEX);
            telestration.hasVertices = true;
            telestration.dirty = true;
        } finally {
            writeLock.unlock();
        }
    }
}
