/*
 * Places an AR pin as a flat diamond around a model matrix. updatePosition and
 * processNormalizedImagePoint map a point into the world through
 * ARTelestrationDrawableCurve.worldPointAt and build a translation-only matrix there.
 * setModelMatrix, also open to poses from elsewhere, stores the matrix and rebuilds four corners
 * and two triangles through setGeometry. getModelMatrix and getPoseForGss export the stored
 * matrix.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * An AR pin: a small marker placed by its model matrix (pose) in the world.
 */
public class ARTelestrationDrawablePushPin extends ARTelestration {
    /**
     * Distance in world units from the pin's centre to each corner of its diamond.
     */
    public static final float PIN_SIZE = 0.02f;
    public static final short[] INDICES = {0, 1, 2, 0, 2, 3};

    private final float[] modelMatrix = new float[16];
    /**
     * Tells a real pose from the identity the constructor sets.
     */
    private boolean placed = false;

    public ARTelestrationDrawablePushPin(String owner, String uid, int zIndex, String color, BaseLockSession lockSession) {
        this(owner, uid, zIndex, color, lockSession, false);
    }

    public ARTelestrationDrawablePushPin(String owner, String uid, int zIndex, String color, BaseLockSession lockSession, boolean readOnly) {
        super(owner, uid != null ? uid : UUID.randomUUID().toString(), zIndex, color, readOnly);
        this.type = TelestrationType.AR_PUSH_PINS;
        this.lockSession = lockSession;
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Moves the pin under the touched point; a pin with a lock session sends its new pose.
     */
    public void updatePosition(PointF screenPoint, RectF viewBounds) {
        // Only the latest touch is kept, even when it misses the world.
        imagePoints.clear();
        imagePoints.add(screenPoint);
        if (placeAt(screenPoint) && lockSession != null && !readOnly) {
            sendUpdateToGSS();
        }
    }

    /**
     * @return whether the point, given in [0, 1] image coordinates, moved the pin
     */
    public boolean processNormalizedImagePoint(PointF normalizedPoint) {
        return placeAt(convertNormalizedPointToImagePoint(normalizedPoint));
    }

    /**
     * Only a translation is built, so the pin keeps the world axes with no rotation from the point
     * it lands on.
     */
    private boolean placeAt(PointF screenPoint) {
        float[] world = ARTelestrationDrawableCurve.worldPointAt(this, screenPoint);
        if (world == null) {
            return false;
        }
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, world[0], world[1], world[2]);
        setModelMatrix(matrix);
        return true;
    }

    public synchronized void setModelMatrix(float[] matrix) {
        // Copies the first 16 floats, so later changes to the caller's array don't move the pin.
        System.arraycopy(matrix, 0, modelMatrix, 0, modelMatrix.length);
        placed = true;
        float[] corners = {0f, PIN_SIZE, PIN_SIZE, 0f, 0f, -PIN_SIZE, -PIN_SIZE, 0f};
        float[] vertices = new float[4 * FLOATS_PER_VERTEX];
        float[] corner = new float[4];
        for (int i = 0; i < 4; i++) {
            // Each corner goes through the matrix; with a translation (1, 2, 3), corner (0,
            // PIN_SIZE) lands at (1, 2 + PIN_SIZE, 3).
            Matrix.multiplyMV(corner, 0, modelMatrix, 0, new float[]{corners[2 * i], corners[2 * i + 1], 0f, 1f}, 0);
            ARTelestrationDrawableCurve.putVertex(vertices, i, corner[0], corner[1], corner[2]);
        }
        ARTelestrationDrawableCurve.setGeometry(this, vertices, INDICES);
    }

    /**
     * The 16 floats of the model matrix, 64 bytes, in the given order.
     */
    public synchronized ByteBuffer getModelMatrix(ByteOrder byteOrder) {
        ByteBuffer buffer = ByteBuffer.allocate(16 * 4);
        buffer.order(byteOrder);
        for (float value : modelMatrix) {
            buffer.putFloat(value);
        }
        // The position is rewound to 0 so a reader gets the whole matrix.
        buffer.position(0);
        return buffer;
    }

    /**
     * @return the model matrix as the session stores a pose, or null before the pin is placed
     */
    public synchronized Double[] getPoseForGss() {
        // Null until setModelMatrix has run; values are widened to double in the stored order.
        if (!placed) {
            return null;
        }
        Double[] pose = new Double[16];
        for (int i = 0; i < 16; i++) {
            pose[i] = (double) modelMatrix[i];
        }
        return pose;
    }

    public void sendUpdateToGSS() {
        HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendPushPinPose(this);
    }
}
