/*
 * Builds the triangles for a straight arrow between two annotation-space points. Both points are
 * mapped to screen pixels for the given viewport, and a unit direction is taken between them. From
 * that direction it makes a shaft quad and a tapered head quad, both sized from the viewport
 * height. The setters change the points and set the dirty flag. This flag is what tells the base
 * drawable to call buildGeometry again. All point access and the rebuild are synchronized on the
 * instance, so a move from another thread is not seen half-done.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.TelestrationType;

import java.util.UUID;

/**
 * A straight arrow from a start to an end point in annotation space: a shaft and a head at the end.
 */
public class TelestrationDrawableArrow extends TelestrationDrawable {
    /**
     * The arrow shares the curve's stroke width, so both tools draw lines of the same thickness at
     * the same viewport size.
     */
    public static final float LINE_WIDTH = TelestrationDrawableCurve.LINE_WIDTH;
    /** The head is this many line widths long and wide. */
    public static final float HEAD_LENGTH = 4f;
    public static final float HEAD_WIDTH = 3f;

    private final String telestrateParticipantId;
    private PointF start;
    private PointF end;

    /**
     * Makes a new arrow with a random UID. The other constructor takes a given UID, for an arrow
     * that already has one.
     */
    public TelestrationDrawableArrow(String ownerParticipantId, String telestrateParticipantId, PointF start, PointF end, int zIndex, String hexColor) {
        this(ownerParticipantId, telestrateParticipantId, start, end, zIndex, hexColor, UUID.randomUUID().toString());
    }

    public TelestrationDrawableArrow(String ownerParticipantId, String telestrateParticipantId, PointF start, PointF end, int zIndex, String hexColor, String uid) {
        super(ownerParticipantId, uid, zIndex, hexColor);
        this.telestrateParticipantId = telestrateParticipantId;
        this.type = TelestrationType.ARROWS;
        this.start = start;
        this.end = end;
    }

    public String getTelestrateParticipantId() {
        return telestrateParticipantId;
    }

    public synchronized PointF getStartPosition() {
        return start;
    }

    public synchronized PointF getEndPosition() {
        return end;
    }

    /**
     * Setting dirty means the next build recomputes the geometry for the new end point. Only the
     * end has a setter, so the start stays fixed once the arrow is made.
     */
    public synchronized void setEndPosition(PointF end) {
        this.end = end;
        dirty = true;
    }

    @Override
    protected synchronized void buildGeometry(Rect viewport) {
        PointF a = TelestrationUtil.pointToScreenCoordinates(start, viewport);
        PointF b = TelestrationUtil.pointToScreenCoordinates(end, viewport);
        // Width is in pixels. For example, with a viewport 1000 px high and scale 1, it is 0.008 ×
        // 1000 = 8 px.
        float width = LINE_WIDTH * viewport.height() * scale;
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float length = (float) Math.hypot(dx, dy);
        // When both points fall on the same pixel, the direction would be 0/0. Pointing it along
        // +x with length 1 keeps ux and uy finite.
        if (length == 0) {
            dx = 1;
            dy = 0;
            length = 1;
        }
        float ux = dx / length;
        float uy = dy / length;
        // The head is at most four widths long but never longer than the arrow. At 8 px width the
        // head is 32 px. An arrow only 20 px long gets a 20 px head, its base falls on the start,
        // and the shaft quad has zero length.
        float headLength = Math.min(HEAD_LENGTH * width, length);
        float baseX = b.x - ux * headLength;
        float baseY = b.y - uy * headLength;
        // (sx, sy) is the direction turned a quarter turn and scaled to half the shaft width. (hx,
        // hy) is the same, but three times as wide, for the head base.
        float sx = -uy * width / 2;
        float sy = ux * width / 2;
        float hx = -uy * width * HEAD_WIDTH / 2;
        float hy = ux * width * HEAD_WIDTH / 2;

        // Room for two quads of four vertices and six indices each: slot 0 is the shaft and slot 1
        // is the head.
        float[] vertices = new float[2 * 4 * FLOATS_PER_VERTEX];
        short[] indices = new short[12];
        putQuad(vertices, indices, 0, a.x + sx, a.y + sy, a.x - sx, a.y - sy, baseX - sx, baseY - sy, baseX + sx, baseY + sy);
        // The head is a quad whose last two corners meet at the tip.
        putQuad(vertices, indices, 1, baseX + hx, baseY + hy, baseX - hx, baseY - hy, b.x, b.y, b.x, b.y);
        setBuffers(vertices, indices);
    }
}
