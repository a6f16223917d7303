/*
 * Draws a pin at one annotation-space point. The pin is a screen-aligned square centred on that
 * point, sized from the viewport height. The square's four corners get fixed texture coordinates,
 * held in a direct buffer that is built once in the constructor. drawTriangles binds that buffer
 * as an extra vertex attribute around the base class's draw. setPoint moves the pin and marks the
 * drawable dirty, so the square is rebuilt.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.UUID;

/**
 * A pin at one annotation-space point: a square around it that the texture program draws as a
 * round pin head.
 */
public class TelestrationDrawablePushPin extends TelestrationDrawable {
    /** Pin size as a share of the viewport height. */
    public static final float PIN_SIZE = 0.04f;
    /**
     * There is one (u, v) pair per quad corner, given in the same order that buildGeometry passes
     * the corners to putQuad.
     */
    private static final float[] TEXTURE_COORDINATES = {0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f};

    private final String telestrateParticipantId;
    private PointF point;
    /**
     * A direct buffer in native byte order, because GLES30.glVertexAttribPointer reads client-side
     * arrays straight from this memory.
     */
    private final FloatBuffer textureCoordinates;

    public TelestrationDrawablePushPin(String ownerParticipantId, String telestrateParticipantId, PointF point, int zIndex, String hexColor) {
        this(ownerParticipantId, telestrateParticipantId, point, zIndex, hexColor, UUID.randomUUID().toString());
    }

    public TelestrationDrawablePushPin(String ownerParticipantId, String telestrateParticipantId, PointF point, int zIndex, String hexColor, String uid) {
        super(ownerParticipantId, uid, zIndex, hexColor);
        this.telestrateParticipantId = telestrateParticipantId;
        this.type = TelestrationType.PUSH_PINS;
        this.point = point;
        textureCoordinates = ByteBuffer.allocateDirect(TEXTURE_COORDINATES.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is rewound to 0 after filling the buffer, because GL starts reading at the
        // buffer's current position.
        textureCoordinates.put(TEXTURE_COORDINATES).position(0);
    }

    public String getTelestrateParticipantId() {
        return telestrateParticipantId;
    }

    public synchronized PointF getPoint() {
        return point;
    }

    public synchronized void setPoint(PointF point) {
        this.point = point;
        dirty = true;
    }

    @Override
    protected synchronized void buildGeometry(Rect viewport) {
        PointF p = TelestrationUtil.pointToScreenCoordinates(point, viewport);
        // Half the side of the square. For example, with a viewport 1000 px high and scale 1, half
        // is 0.5 × 0.04 × 1000 = 20 px, which gives a 40 px pin.
        float half = 0.5f * PIN_SIZE * viewport.height() * scale;
        float[] vertices = new float[4 * FLOATS_PER_VERTEX];
        short[] indices = new short[6];
        // The corners are given as top-left, bottom-left, bottom-right, then top-right in screen
        // y. This is the order in which TEXTURE_COORDINATES lists its pairs.
        putQuad(vertices, indices, 0, p.x - half, p.y + half, p.x - half, p.y - half, p.x + half, p.y - half, p.x + half, p.y + half);
        setBuffers(vertices, indices);
    }

    @Override
    protected void drawTriangles(Shader shader) {
        int texCoordHandle = shader.getAttribLocation("a_TexCoordinate");
        // The position is reset before every draw, so the attribute always starts at the first
        // corner.
        textureCoordinates.position(0);
        GLES30.glVertexAttribPointer(texCoordHandle, 2, GLES30.GL_FLOAT, false, 0, textureCoordinates);
        GLES30.glEnableVertexAttribArray(texCoordHandle);
        super.drawTriangles(shader);
        // The attribute array is disabled after the draw, so a later draw with the same program
        // does not read these coordinates.
        GLES30.glDisableVertexAttribArray(texCoordHandle);
    }
}
