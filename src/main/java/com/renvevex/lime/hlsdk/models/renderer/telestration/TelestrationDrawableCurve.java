/*
 * Builds a free-hand stroke from a growing list of annotation-space points. The points can be
 * given at construction or appended later with addPoints, which marks the drawable dirty. On
 * rebuild, every point is mapped to screen pixels and passed to buildStroke. buildStroke gives
 * each pair of neighbouring points its own quad, with no joins between them. getPoints and
 * addPoints share the instance lock with the rebuild, so points cannot be added while the geometry
 * is being built from them.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.TelestrationType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A free-hand stroke through annotation-space points, drawn as one quad per segment.
 */
public class TelestrationDrawableCurve extends TelestrationDrawable {
    /** Stroke width as a share of the viewport height. */
    public static final float LINE_WIDTH = 0.008f;

    private final String telestrateParticipantId;
    /**
     * The list is owned here. The constructor copies the caller's points into it, so later changes
     * to the caller's list do not reach the stroke.
     */
    private final List<PointF> points = new ArrayList<>();

    public TelestrationDrawableCurve(String ownerParticipantId, String telestrateParticipantId, List<PointF> points, int zIndex, String hexColor) {
        this(ownerParticipantId, telestrateParticipantId, points, zIndex, hexColor, UUID.randomUUID().toString());
    }

    public TelestrationDrawableCurve(String ownerParticipantId, String telestrateParticipantId, List<PointF> points, int zIndex, String hexColor, String uid) {
        super(ownerParticipantId, uid, zIndex, hexColor);
        this.telestrateParticipantId = telestrateParticipantId;
        this.type = TelestrationType.CURVES;
        // A null list leaves the stroke empty. buildStroke then clears both buffers, and nothing
        // is drawn.
        if (points != null) {
            this.points.addAll(points);
        }
    }

    public String getTelestrateParticipantId() {
        return telestrateParticipantId;
    }

    /**
     * Appends the points after the existing ones in order and marks the drawable dirty, so the
     * next build includes them.
     */
    public synchronized void addPoints(ArrayList<PointF> newPoints) {
        points.addAll(newPoints);
        dirty = true;
    }

    /**
     * Returns a copy of the list, so callers can iterate over it while more points are being
     * added.
     */
    public synchronized List<PointF> getPoints() {
        return new ArrayList<>(points);
    }

    @Override
    protected synchronized void buildGeometry(Rect viewport) {
        List<PointF> screen = new ArrayList<>(points.size());
        for (PointF p : points) {
            screen.add(TelestrationUtil.pointToScreenCoordinates(p, viewport));
        }
        // Half of the full stroke width in pixels. Each quad extends this far on both sides of its
        // segment.
        float halfWidth = 0.5f * LINE_WIDTH * viewport.height() * scale;
        buildStroke(screen, halfWidth);
    }

    /**
     * One quad of the given half width per segment; a single point gives a square dot.
     */
    void buildStroke(List<PointF> screen, float halfWidth) {
        // With no points there is nothing to draw. Both buffers are set to null instead of being
        // kept from an earlier build.
        if (screen.isEmpty()) {
            vertexBuffer = null;
            indexBuffer = null;
            return;
        }
        // A single point becomes a horizontal segment of length 2·halfWidth centred on it, so its
        // quad is a square. For example, p = (100, 50) with halfWidth 4 gives (96, 50)–(104, 50),
        // and a square spanning y 46 to 54.
        if (screen.size() == 1) {
            PointF p = screen.get(0);
            // The list is copied before changing it, so the list the caller passed in keeps its
            // one point.
            screen = new ArrayList<>(screen);
            screen.add(new PointF(p.x + halfWidth, p.y));
            screen.set(0, new PointF(p.x - halfWidth, p.y));
        }
        // n points give n − 1 segments. Each segment uses four vertices and six indices.
        int segments = screen.size() - 1;
        float[] vertices = new float[segments * 4 * FLOATS_PER_VERTEX];
        short[] indices = new short[segments * 6];
        for (int i = 0; i < segments; i++) {
            PointF a = screen.get(i);
            PointF b = screen.get(i + 1);
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            float length = (float) Math.hypot(dx, dy);
            // (nx, ny) is the segment's normal scaled to halfWidth. A repeated point gives length
            // 0, and the fallback normal (0, halfWidth) then gives a quad of zero area for that
            // segment.
            float nx = length == 0 ? 0 : -dy / length * halfWidth;
            float ny = length == 0 ? halfWidth : dx / length * halfWidth;
            putQuad(vertices, indices, i, a.x + nx, a.y + ny, a.x - nx, a.y - ny, b.x - nx, b.y - ny, b.x + nx, b.y + ny);
        }
        setBuffers(vertices, indices);
    }
}
