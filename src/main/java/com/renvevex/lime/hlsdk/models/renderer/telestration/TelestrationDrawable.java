package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;
import android.opengl.GLES30;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * One annotation drawn over the video: its owner, uid, colour and depth. Subclasses build their
 * triangles as (x, y, z, w) vertices; the models sort drawables by depth to draw them in order.
 */
public abstract class TelestrationDrawable implements Comparable<TelestrationDrawable> {
    public static final int FLOATS_PER_VERTEX = 4;

    protected final String owner;
    protected final String uid;
    protected final String hexColor;
    protected TelestrationType type;

    /** The colour as red, green and blue in [0, 1], for the u_Color uniform. */
    protected final FloatBuffer color;

    public int gssZIndex;
    public float openGLZIndex = TelestrationDepthManager.Z_INDEX_BASE;
    public boolean isSetUp = false;
    public volatile boolean dirty = true;
    protected boolean initialized = false;
    protected float scale = 1.0f;

    protected FloatBuffer vertexBuffer;
    protected ShortBuffer indexBuffer;

    public TelestrationDrawable(String owner, String uid, int zIndex, String hexColor) {
        this.owner = owner;
        this.uid = uid;
        this.gssZIndex = zIndex;
        this.hexColor = hexColor;
        this.color = ByteBuffer.allocateDirect(3 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        int rgb = parseColor(hexColor);
        color.put(((rgb >> 16) & 0xFF) / 255f).put(((rgb >> 8) & 0xFF) / 255f).put((rgb & 0xFF) / 255f);
        color.position(0);
    }

    /**
     * "#RRGGBB", "RRGGBB" or "#AARRGGBB"; anything else is drawn red.
     */
    static int parseColor(String hexColor) {
        if (hexColor == null) {
            return 0xFF0000;
        }
        String digits = hexColor.startsWith("#") ? hexColor.substring(1) : hexColor;
        try {
            return (int) (Long.parseLong(digits, 16) & 0xFFFFFF);
        } catch (NumberFormatException e) {
            return 0xFF0000;
        }
    }

    public String getUid() {
        return uid;
    }

    public String getOwner() {
        return owner;
    }

    public String getHexColor() {
        return hexColor;
    }

    public TelestrationType getDrawableType() {
        return type;
    }

    public void setType(TelestrationType type) {
        this.type = type;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Line widths are multiplied by this factor, so strokes keep their width on screen while the
     * photo is zoomed.
     */
    public void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            dirty = true;
        }
    }

    /**
     * Builds the geometry; the drawable counts as initialized from here on.
     */
    public void setup() {
        dirty = true;
        initialized = true;
    }

    public void setupGL() {
        isSetUp = true;
    }

    public void pause() {
        isSetUp = false;
    }

    public void resume() {
        dirty = true;
    }

    public void tearDown() {
        isSetUp = false;
        vertexBuffer = null;
        indexBuffer = null;
    }

    /**
     * Rebuilds vertexBuffer and indexBuffer for the viewport. Called when dirty.
     */
    protected void buildGeometry(Rect viewport) {
    }

    public void render(Shader shader, Rect viewport) {
        if (!isSetUp) {
            setupGL();
        }
        if (dirty) {
            dirty = false;
            buildGeometry(viewport);
        }
        drawTriangles(shader);
    }

    protected void drawTriangles(Shader shader) {
        if (vertexBuffer == null || indexBuffer == null) {
            return;
        }
        vertexBuffer.position(0);
        indexBuffer.position(0);
        int positionHandle = shader.getAttribLocation("a_Position");
        GLES30.glUniform3fv(shader.getUniformLocation("u_Color"), 1, color);
        GLES30.glVertexAttribPointer(positionHandle, FLOATS_PER_VERTEX, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glEnableVertexAttribArray(positionHandle);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexBuffer.remaining(), GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        GLES30.glDisableVertexAttribArray(positionHandle);
    }

    /**
     * Writes quad number `quad` from its four corners (x, y pairs) as two triangles.
     */
    protected static void putQuad(float[] vertices, short[] indices, int quad, float... corners) {
        int v = quad * 4 * FLOATS_PER_VERTEX;
        for (int c = 0; c < 4; c++) {
            vertices[v++] = corners[2 * c];
            vertices[v++] = corners[2 * c + 1];
            vertices[v++] = 0f;
            vertices[v++] = 1f;
        }
        short base = (short) (quad * 4);
        int i = quad * 6;
        indices[i++] = base;
        indices[i++] = (short) (base + 1);
        indices[i++] = (short) (base + 2);
        indices[i++] = base;
        indices[i++] = (short) (base + 2);
        indices[i] = (short) (base + 3);
    }

    protected void setBuffers(float[] vertices, short[] indices) {
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        indexBuffer = ByteBuffer.allocateDirect(indices.length * Short.BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices).position(0);
    }

    /**
     * Draw order: lower GL depth first, then lower GSS z-index.
     */
    @Override
    public int compareTo(TelestrationDrawable other) {
        int byDepth = Float.compare(openGLZIndex, other.openGLZIndex);
        return byDepth != 0 ? byDepth : Integer.compare(gssZIndex, other.gssZIndex);
    }
}
