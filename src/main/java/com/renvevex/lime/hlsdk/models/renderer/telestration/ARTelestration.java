/*
 * Keeps a telestration's geometry in native vertex and index buffers, draws it with GLES30, and
 * ties it to the AR world. The intended order is setupForLocalCamera first, then setBaseMatrix,
 * which records the base pose and creates an anchor on that camera. Each anchor update then
 * recomputes correctionMatrix as anchor pose times inverse base, once drawingCompleted is set, and
 * sendCorrectionMatrix queues that matrix as a command. The matrices, anchor and buffers are
 * shared across threads through one ReadWriteLock taken with tryLock timeouts, so a timeout skips
 * the operation instead of blocking. Other helpers place objects in front of the camera, project
 * screen points onto the anchor's plane, and hit-test ARCore frames.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.misc.MatrixUtil;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.AbstractLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import timber.log.Timber;

/**
 * Base class for telestrations placed in the AR world. The base matrix marks where the
 * drawing was made; for a local camera an anchor tracks it and the resulting correction
 * matrix is sent to the telestration server.
 */
public abstract class ARTelestration extends TelestrationDrawable {

    /**
     * Four floats of four bytes each, so 16 bytes per vertex; setVertexData sizes its buffer with
     * this.
     */
    public static final int BYTES_PER_VERTEX = 4 * 4;
    public static final int FLOATS_PER_VERTEX = 4;

    /**
     * Timeouts in milliseconds for tryLock; when they expire, the read or write is skipped rather
     * than retried.
     */
    public static final long READ_LOCK_TIMEOUT = 100;
    public static final long WRITE_LOCK_TIMEOUT = 500;

    public static final float HALF_DEPTH_OFFSET = 0.5f;
    /**
     * Multiplying a matrix by this vector yields its translation column, which is how several
     * methods below extract positions.
     */
    public static final float[] HOMOGENEOUS_ORIGIN = {0f, 0f, 0f, 1f};
    public static final int DIMENSIONS_2D = 2;
    public static final int REQUIRED_ANDROID_API = 24;

    /**
     * Held weakly, so once the camera is collected, getCamera returns null and every
     * camera-dependent method returns false or null.
     */
    public WeakReference<ARCamera> cameraRef;
    public boolean useLocalCamera = false;

    /**
     * Direct, native-order buffers, because draw hands them to GL as client-side pointers.
     */
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;

    public Anchor anchor;

    /**
     * Gates draw and getVertices: neither touches the buffers while this is false.
     */
    public boolean hasVertices;

    public final boolean readOnly;

    public BaseLockSession lockSession;
    public boolean finishedReceivingTouchPoints;

    public final ArrayList<WorldPoint> worldPoints = new ArrayList<>();
    public ArrayList<PointF> imagePoints = new ArrayList<>();

    /** locking for multithreaded access */
    public ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * updateAnchor refuses to touch the correction matrix until this is true.
     */
    public boolean drawingCompleted = false;

    /**
     * All three start as identity, so before the first anchor update the correction applies no
     * change.
     */
    public float[] baseMatrix = new float[16];
    public boolean hasBaseMatrix = false;
    public float[] correctionMatrix = new float[16];
    public float[] inverseBaseMatrix = new float[16];

    public ARTelestration(String drawableType, String uid, int drawableOrderRank, String colorRGB, boolean readOnly) {
        super(drawableType, uid, drawableOrderRank, colorRGB);

        this.readOnly = readOnly;
        Matrix.setIdentityM(baseMatrix, 0);
        Matrix.setIdentityM(inverseBaseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
    }

    /**
     * Inverts anchorMatrix, multiplies it by the 4x4 worldPoint matrix and takes that product's
     * origin, giving worldPoint's position expressed in the anchor's space.
     */
    public void transformWorldPoint(float[] resultPoint, float[] anchorMatrix, float[] worldPoint) {
        float[] matrix = new float[16];
        float[] inverse = new float[16];
        // transform to the base matrix space.
        Matrix.invertM(inverse, 0, anchorMatrix, 0);
        Matrix.multiplyMM(matrix, 0, inverse, 0, worldPoint, 0);
        Matrix.multiplyMV(resultPoint, 0, matrix, 0, HOMOGENEOUS_ORIGIN, 0);
    }

    /**
     * Strips the translation from m, then rotates (0,1,0,1); since w stays 1, up holds m's local
     * +y axis in world axes, with up[3] equal to 1.
     */
    public void transformUpVector(float[] up, float[] m) {
        float[] inv = new float[16];
        computeInverseAnchorMatrix(inv, m);
        Matrix.multiplyMV(up, 0, inv, 0, new float[]{0f, 1f, 0f, 1f}, 0);
    }

    /**
     * Bounds are inclusive: with a 1920x1080 video, the point (1920, 1080) still counts as on
     * screen. Without a camera, the result is false.
     */
    public boolean isPointOnScreen(ControlPoint ctlPt) {
        boolean result = false;

        ARCamera cam = getCamera();
        if (null == cam) { return result; }

        PointF imgPt = ctlPt.getImagePoint();

        return (imgPt.x >= 0 && imgPt.x <=  cam.getVideoWidth()
                &&
                imgPt.y >= 0 && imgPt.y <= cam.getVideoHeight());
    }

    /**
     * Copies the 16 floats into boxed doubles and queues them as a REPLACE operation. If the read
     * lock is not won within 100 ms, nothing is sent for this call.
     */
    public void sendCorrectionMatrix(TelestrationQueue tq) {
        if (tq == null) {
            return;
        }

        Lock lck = lock.readLock();
        boolean locked = false;
        try {
            locked = lck.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (locked) {
                Double[] correction = new Double[16];
                for (int i = 0; i < correctionMatrix.length; i++) {
                    correction[i] = (double) correctionMatrix[i];
                }
                tq.addToQueue(TelestrationCommandGenerator.INSTANCE
                                        .updateCorrectionMatrix(getDrawableType(), getUid(), correction),
                              TelestrationQueue.OperationType.REPLACE);
            }
        }
        catch (InterruptedException interruptedException) {
            Timber.v(interruptedException);
        }
        finally {
            if (locked) {
                lck.unlock();
            }
        }
    }

    /**
     * Only arrays of at least 16 floats are accepted, and only the first 16 are copied. A null or
     * shorter array, a lock timeout or an interrupt all leave the current matrix unchanged.
     */
    public void setCorrectionMatrix(float[] correctionMatrix) {
        if (correctionMatrix != null && correctionMatrix.length >= this.correctionMatrix.length) {
            Lock lck = lock.writeLock();
            boolean locked = false;
            try {
                locked = lck.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
                if (locked) {
                    System.arraycopy(correctionMatrix, 0, this.correctionMatrix, 0, this.correctionMatrix.length);
                }
            }
            catch (InterruptedException interruptedException) {
                Timber.v(interruptedException);
            }
            finally {
                if (locked) {
                    lck.unlock();
                }
            }
        }
    }

    public ARCamera getCamera() {
        return cameraRef != null ? cameraRef.get() : null;
    }

    public boolean isUseLocalCamera() {
        return useLocalCamera;
    }

    /**
     * Returns every matrix to identity and marks the drawable dirty, but leaves cameraRef as it
     * was.
     */
    public void setupForRemoteCamera() {
        useLocalCamera = false;
        dirty = true;
        Matrix.setIdentityM(baseMatrix, 0);
        hasBaseMatrix = false;
        Matrix.setIdentityM(inverseBaseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
    }

    /**
     * With a null camera, nothing changes. Otherwise the camera is stored weakly, the matrices are
     * reset to identity, and hasBaseMatrix is cleared until setBaseMatrix runs again.
     */
    public void setupForLocalCamera(ARCamera camera) {
        if (camera == null) {
            return;
        }
        this.cameraRef = new WeakReference<>(camera);
        useLocalCamera = true;

        Matrix.setIdentityM(baseMatrix, 0);
        hasBaseMatrix = false;
        Matrix.setIdentityM(inverseBaseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
        
        dirty = true;
    }

    public boolean isEmptyVertexIndices() {
        // The field is read once into a local, so the null check and limit() see the same buffer
        // even if another thread swaps it.
        ShortBuffer indices = indexBuffer;
        return indices == null || indices.limit() == 0;
    }

    public boolean isEmptyVertices() {
        FloatBuffer vertices = vertexBuffer;
        return vertices == null || vertices.limit() == 0;
    }

    /**
     * Runs updateAnchor under the write lock. It returns false when the lock is not won within 500
     * ms or the wait is interrupted.
     */
    public boolean onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors) {
        Lock lck = lock.writeLock();
        boolean locked = false;
        try {
            locked = lck.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (!locked) {
                return false;
            }
            return updateAnchor(anchors);
        }
        catch (InterruptedException interruptedException) {
            Timber.v(interruptedException);
            return false;
        }
        finally {
            if (locked) {
                lck.unlock();
            }
        }
    }

    /**
     * Anchor is updated for each frame, so update the correction matrix
     * as well.
     *
     * @param anchors all updated anchors
     * @return true if the anchor is included, the drawing is complete and the information updated
     */
    public boolean updateAnchor(Collection<Anchor> anchors) {
        // Returns early unless this drawing's own anchor is among the updated ones and the drawing
        // is complete.
        if (anchors == null) { return false; }
        if (anchor == null) { return false; }
        if (!anchors.contains(anchor)) { return false; }
        if (!drawingCompleted) { return false; }

        // A stopped anchor is detached and dropped and the correction is reset to identity, so the
        // drawing falls back to its base placement.
        if (anchor.getTrackingState() == TrackingState.STOPPED) {
            anchor.detach();
            anchor = null;
            Matrix.setIdentityM(correctionMatrix, 0);
            Timber.d("Anchor stopped and removed");
        }
        else if (anchor.getTrackingState() == TrackingState.PAUSED) {
            // A paused anchor keeps the last correction matrix unchanged and returns false.
            Timber.d("Anchor paused");
        }
        else if (anchor.getTrackingState() == TrackingState.TRACKING) {
            float[] anchorMatrix = new float[16];
            anchor.getPose().toMatrix(anchorMatrix, 0);
            // correction = anchor * inverse(base). For example, if the base is a pure translation
            // to p and the anchor has drifted to p + (0.1, 0, 0), the correction is a translation
            // by (0.1, 0, 0).
            Matrix.multiplyMM(correctionMatrix, 0, anchorMatrix, 0, inverseBaseMatrix, 0);
            Timber.d("%s - %s: Pose Updated: %s", getDrawableType(), getUid(),
                     Arrays.toString(correctionMatrix));
            return true; // the correction matrix was updated
        }
        return false;
    }

    /**
     * Returns dest expressed in the frame of source, that is, source inverted and then composed
     * with dest.
     */
    public Pose relativePose(Pose sourcePoseMatrix, Pose destPoseMatrix) {
        return sourcePoseMatrix.inverse().compose(destPoseMatrix);
    }

    /**
     * Wraps setBaseMatrix in the write lock. A null matrix, a lock timeout or an interrupt leaves
     * everything unchanged.
     */
    public void setBaseMatrixLocked(float[] baseMatrix, Pose overridePose) {
        if (baseMatrix == null) {
            return;
        }
        Lock lck = lock.writeLock();
        boolean locked = false;
        try {
            locked = lck.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (locked) {
                setBaseMatrix(baseMatrix, overridePose);
            }
        }
        catch (InterruptedException interruptedException) {
            Timber.v(interruptedException);
        }
        finally {
            if (locked) {
                lck.unlock();
            }
        }
    }

    /**
     * Needs at least 16 floats in baseMatrix, or arraycopy throws. It resets the correction,
     * because a new base makes the old correction meaningless.
     */
    public void setBaseMatrix(float[] baseMatrix, Pose overridePose) {
        System.arraycopy(baseMatrix, 0, this.baseMatrix, 0, this.baseMatrix.length);
        hasBaseMatrix = true;
        Matrix.setIdentityM(correctionMatrix, 0);

        // The inverse base comes from the override pose when one is given, so later corrections
        // are measured against the pose the anchor was actually created at.
        Pose finalPose = overridePose;
        if (finalPose == null) {
            finalPose = createPoseFromMatrix(baseMatrix);
            Matrix.invertM(inverseBaseMatrix, 0, baseMatrix, 0);
        }
        else {
            float[] m = new float[16];
            finalPose.toMatrix(m, 0);
            Matrix.invertM(inverseBaseMatrix, 0, m, 0);
        }
        // Without a camera, no anchor is created and any existing anchor stays attached. With a
        // camera, the old anchor is detached before the new one is made, so at most one anchor is
        // held.
        ARCamera cam = getCamera();
        if (null != cam) {
            if (null != anchor) {
                anchor.detach();
                anchor = null;
            }
            anchor = cam.createAnchor(finalPose);
        }

    }

    /**
     * indexCount only sizes the buffer, at (indexCount / 4 - 2) * 6 bytes. For example, 40 gives
     * 48 bytes, room for 24 shorts; put throws BufferOverflowException if indices holds more. The
     * limit stays at capacity, and draw reads that as its index count.
     */
    public void setIndexData(short[] indices, final int indexCount) {
        ShortBuffer vib = ByteBuffer.allocateDirect((indexCount / 4 - 2) * 6)
                                    .order(ByteOrder.nativeOrder())
                                    .asShortBuffer();
        vib.position(0);
        vib.put(indices);
        vib.position(0);
        indexBuffer = vib;
    }

    public void setVertexData(float[] vertices) {
        // For a length that is a multiple of four this is length * 4 bytes; for example, 10
        // vertices of 40 floats take 160 bytes. Position is reset to 0 so readers start at the
        // first vertex.
        FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length / FLOATS_PER_VERTEX * BYTES_PER_VERTEX)
                                   .order(ByteOrder.nativeOrder())
                                   .asFloatBuffer();
        fb.position(0);
        fb.put(vertices);
        fb.position(0);
        vertexBuffer = fb;
    }

    /**
     * Returns a heap copy in the requested byte order, or in ByteBuffer's default big-endian order
     * when byteOrder is null. The result is null when there are no vertices or the read lock times
     * out.
     */
    public FloatBuffer getVertices(ByteOrder byteOrder) {

        FloatBuffer c = null;

        Lock lck = lock.readLock();
        boolean locked = false;
        try {
            locked = lck.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (locked) {
                if (hasVertices) {
                    FloatBuffer src = vertexBuffer.duplicate();
                    src.position(0);
                    ByteBuffer b = ByteBuffer.allocate(src.remaining() * 4);
                    if (byteOrder != null) {
                        b.order(byteOrder);
                    }
                    c = b.asFloatBuffer();
                    c.put(src);
                    c.position(0);
                    // The copy reads a duplicate, so the shared buffer's position is left
                    // untouched for draw and other readers.
                }
            }
        }
        catch (InterruptedException interruptedException) {
            Timber.v(interruptedException);
        }
        finally {
            if (locked) {
                lck.unlock();
            }
        }

        return c;
    }

    /**
     * Returns null when the read lock is not won within 100 ms or the wait is interrupted.
     */
    public Double[] getVerticesForGSS() {
        Double[] result = null;

        Lock lck = lock.readLock();
        boolean locked = false;
        try {
            locked = lck.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (locked) {
                result = toDoubleArray(vertexBuffer);
            }
        }
        catch (InterruptedException interruptedException) {
            Timber.v(interruptedException);
        }
        finally {
            if (locked) {
                lck.unlock();
            }
        }

        return result;
    }

    /**
     * Keeps x, y and z of each four-float vertex and drops w. For example,
     * [x0,y0,z0,w0,x1,y1,z1,w1] becomes six doubles. Counting starts at the buffer's current
     * position, and the read goes through a duplicate, so the caller's position is unchanged.
     */
    public static Double[] toDoubleArray(FloatBuffer vertexBuffer) {
        int count = vertexBuffer.remaining();
        float[] tmp = new float[count];
        vertexBuffer.duplicate().get(tmp);
        Double[] verticesForGSS = new Double[(count * 3) / 4];
        for (int i = 0, j = 0; i < count; ++i) {
            if (i % 4 < 3) {
                verticesForGSS[j++] = (double) tmp[i];
            }
        }
        return verticesForGSS;
    }

    public void draw(Shader shader, Rect viewport) {
        if (!hasVertices) { return; }
        if (vertexBuffer == null) { return; }
        if (indexBuffer == null) { return; }

        // GL reads client-side pointers from the current position, so both buffers are rewound
        // before being handed over.
        vertexBuffer.position(0);
        indexBuffer.position(0);

        // Specify the index elements of the object
        int indexCount = indexBuffer.remaining();

        int mPositionHandle = shader.getAttribLocation("a_Position");

        int mColorHandle = shader.getUniformLocation("u_Color");

        // Set the color for the object
        GLES30.glUniform3fv(mColorHandle, 1, color);

        // Four floats per vertex with stride 0 means tightly packed x, y, z, w, matching
        // FLOATS_PER_VERTEX.
        GLES30.glVertexAttribPointer(mPositionHandle, 4, GLES30.GL_FLOAT, false, 0,
                              vertexBuffer);
        GLES30.glEnableVertexAttribArray(mPositionHandle);

        // Draw the element
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        // Disabling the attribute afterwards keeps later draws from reading this drawable's vertex
        // pointer.
        GLES30.glDisableVertexAttribArray(mPositionHandle);

    }

    /**
     * Reads translation and rotation from the baseMatrix field, which setBaseMatrix has just
     * filled from the same array; the argument is only checked for null and length. It returns
     * null for a null array or one shorter than 16 floats.
     */
    public Pose createPoseFromMatrix(float[] base) {
        if (base != null && base.length >= 16) {
            float[] trans = new float[4];
            float[] mb = new float[16];
            float[] mbi = new float[16];
            float[] mt = new float[16];

            // retrieve the translation vector
            Matrix.multiplyMV(trans, 0, baseMatrix, 0, new float[]{0f, 0f, 0f, 1f}, 0);

            // create a translation matrix
            Matrix.setIdentityM(mb, 0);
            // Multiplying inverse(T) by the matrix cancels its translation; for an affine matrix
            // that leaves only the rotation, which is then turned into a quaternion.
            Matrix.translateM(mb, 0, trans[0], trans[1], trans[2]);

            // invert the translation matrix
            Matrix.invertM(mbi, 0, mb, 0);

            // remove the translation, leaving the rotation
            Matrix.multiplyMM(mt, 0, mbi, 0, baseMatrix, 0);

            // compute the quaternion
            float[] quat = new float[4];
            MatrixUtil.matrixToQuaternion(quat, mt);

            return new Pose(trans, quat);
        }
        return null;
    }

    /**
     * Computes the world matrix of an object placed half a unit in front of the camera
     * and rotated upright.
     */
    public boolean computeWorldMatrix(float[] world) {

        if (world == null) {
            return false;
        }

        ARCamera cam = getCamera();
        if (null == cam) { return false; }

        ARMetaData smd = cam.getCurrentMetaData();
        if (null == smd) { return false; }

        float[] cameraMatrix = new float[16];

        try {
            // The pose is copied inside the metadata's read callback, so a consistent snapshot is
            // used while the camera updates it.
            smd.read(() -> System.arraycopy(smd.getPoseMatrix(), 0, cameraMatrix, 0, cameraMatrix.length));
        }
        catch (InterruptedException e) {
            Timber.d(e);
            return false;
        }

        float[] rMatrix;
        float[] tMatrix;
        float[] tempMatrix;

        // flip the object upright. [Opengl world -> Anchor]
        rMatrix = new float[16];
        Matrix.setIdentityM(rMatrix, 0);
        // Turning 90 degrees about -x maps the object's +y onto camera -z and its +z onto camera
        // +y.
        Matrix.rotateM(rMatrix, 0, 90.f, -1.f, 0f, 0f);

        // offset the object in front of the camera [part of anchor]
        tMatrix = new float[16];
        Matrix.setIdentityM(tMatrix, 0);
        Matrix.translateM(tMatrix, 0, 0f, 0f, -HALF_DEPTH_OFFSET);

        // create anchor matrix
        tempMatrix = new float[16];
        Matrix.multiplyMM(tempMatrix, 0, tMatrix, 0, rMatrix, 0);

        // Anchor -> Opengl World
        Matrix.multiplyMM(world, 0, cameraMatrix, 0, tempMatrix, 0);

        return true; // success
    }

    public float[] transformOrigin(Pose pose) {
        if (pose == null) {
            return null;
        }
        // Transforming the origin yields the pose's translation; a null pose gives null.
        return pose.transformPoint(HOMOGENEOUS_ORIGIN);
    }

    /**
     * Despite the name, this returns the model with its translation removed, that is, T(-origin) *
     * model. For model = T(1,2,3) * R, the result is R.
     */
    public void computeInverseAnchorMatrix(float[] result, float[] model) {
        float[] or = new float[4];
        float[] tmt = new float[16];
        float[] inv = new float[16];

        Matrix.multiplyMV(or, 0, model, 0, HOMOGENEOUS_ORIGIN, 0);

        Matrix.setIdentityM(tmt, 0);
        Matrix.translateM(tmt, 0, or[0], or[1], or[2]);

        Matrix.invertM(inv, 0, tmt, 0);

        Matrix.multiplyMM(result, 0, inv, 0, model, 0);
    }

    /**
     * Finds the anchor's position in camera space and pairs it with either the anchor's rotation
     * or a fixed upright turn. Because the rotation is applied in camera space, the camera's
     * rotation is composed on top. With an identity camera, cameraRelative false and an anchor at
     * (0,0,-2), the result is T(0,0,-2) * Rx(-90).
     */
    public boolean computeCameraRelativeMatrix(float[] result, Pose anchorPose, boolean cameraRelative) {

        if (anchorPose == null || result == null) {
            return false;
        }

        ARCamera cam = getCamera();
        if (null == cam) { return false; }

        ARMetaData smd = cam.getCurrentMetaData();
        if (null == smd) { return false; }

        // get the pose matrix
        float[] cameraMatrix = new float[16];
        try {
            smd.read(() -> System.arraycopy(smd.getPoseMatrix(), 0, cameraMatrix, 0, cameraMatrix.length));
        }
        catch (InterruptedException e) {
            Timber.d(e);
            return false;
        }

        // get the inverse pose matrix.
        float[] inverseMatrix = new float[16];
        Matrix.invertM(inverseMatrix, 0, cameraMatrix, 0);


        float[] anchorMatrix = new float[16];
        anchorPose.toMatrix(anchorMatrix, 0);

        // get the camera-relative matrix
        float[] cameraRelativeMatrix = new float[16];
        // inverse(camera) * anchor expresses the anchor in camera coordinates, and the origin of
        // that product is the anchor's position as seen from the camera.
        Matrix.multiplyMM(cameraRelativeMatrix, 0, inverseMatrix, 0, anchorMatrix, 0);

        float[] origin = new float[4];
        Matrix.multiplyMV(origin, 0, cameraRelativeMatrix, 0, HOMOGENEOUS_ORIGIN, 0);

        float[] rotation = new float[16];
        if (cameraRelative) {
            // inherit the rotation of the anchor
            computeInverseAnchorMatrix(rotation, anchorMatrix);
        }
        else {
            // flip the view to be upright
            Matrix.setIdentityM(rotation, 0);
            Matrix.rotateM(rotation, 0, 90.f, -1.f, 0f, 0f);
        }

        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, origin[0], origin[1], origin[2]);

        float[] cameraSpace = new float[16];
        Matrix.multiplyMM(cameraSpace, 0, translationMatrix, 0, rotation, 0);

        // apply the pose matrix
        Matrix.multiplyMM(result, 0, cameraMatrix, 0, cameraSpace, 0);

        return true;
    }

    /**
     * Casts a ray through screenPoint and intersects it with the plane through the anchor's origin
     * whose normal is the anchor's up axis. The result is in world coordinates with w set to 1. It
     * returns false when inputs are missing, the camera or metadata is gone, unprojection fails,
     * or the ray is parallel to the plane.
     */
    public boolean unprojectToWorld(float[] result, float[] anchorMatrix, PointF screenPoint) {

        if (result == null || screenPoint == null || anchorMatrix == null) { return false; }

        ARCamera cam = getCamera();
        if (null == cam) { return false; }

        ARMetaData smd = cam.getCurrentMetaData();
        if (null == smd) { return false; }

        float[] projMatrix = new float[16];
        float[] poseMatrix = new float[16];

        int [] viewport = {
                0, 0,
                cam.getVideoWidth(), cam.getVideoHeight()
        };

        try {
            smd.read(() -> {
                System.arraycopy(smd.getProjectionMatrix(), 0, projMatrix, 0, projMatrix.length);
                System.arraycopy(smd.getPoseMatrix(), 0, poseMatrix, 0, poseMatrix.length);
            });
        }
        catch (InterruptedException e) {
            Timber.d(e);
            return false;
        }

        // transform the origin and up vector of the anchor
        float [] or = new float[4];
        Matrix.multiplyMV(or, 0, anchorMatrix, 0, HOMOGENEOUS_ORIGIN, 0);

        float[] up = new float[4];
        transformUpVector(up, anchorMatrix);

        // compute the D coefficient of the plane defined by the origin and up vector of the anchor
        float coeffD = -(or[0] * up[0] + or[1] * up[1] + or[2] * up[2]);

        // create a 4x4 identity matrix
        float[] identityMatrix = new float[16];
        Matrix.setIdentityM(identityMatrix, 0);

        float[] nearPointWorld = new float[4];
        float[] nearPointScreenSpace = new float[4];
        // The identity model-view unprojects into camera space. y is flipped because screen y
        // grows downward and GL window y upward: with a height of 1080, y = 100 becomes 980.
        if (1 != GLU.gluUnProject(
                screenPoint.x, (float)viewport[3] - screenPoint.y, 1.0f,
                identityMatrix, 0, projMatrix, 0, viewport, 0,
                nearPointScreenSpace, 0)) {
            return false;
        }

        // Dividing by the fourth component turns the homogeneous result into Cartesian
        // coordinates.
        nearPointWorld[0] = nearPointScreenSpace[0] / nearPointScreenSpace[3];
        nearPointWorld[1] = nearPointScreenSpace[1] / nearPointScreenSpace[3];
        nearPointWorld[2] = nearPointScreenSpace[2] / nearPointScreenSpace[3];
        nearPointWorld[3] = 1.0f;

        float[] farPointWorld = new float[4];
        float[] farPointScreenSpace = new float[4];
        // A second depth along the same pixel gives another point on the ray; only the line
        // through the two points matters.
        if (1 != GLU.gluUnProject(
                screenPoint.x, (float)viewport[3] - screenPoint.y, 100.0f,
                identityMatrix, 0, projMatrix, 0, viewport, 0,
                farPointScreenSpace, 0)) {
            return false;
        }

        farPointWorld[0] = farPointScreenSpace[0] / farPointScreenSpace[3];
        farPointWorld[1] = farPointScreenSpace[1] / farPointScreenSpace[3];
        farPointWorld[2] = farPointScreenSpace[2] / farPointScreenSpace[3];
        farPointWorld[3] = 1.0f;

        float[] resultNear = new float[4];
        float[] resultFar = new float[4];
        // The camera pose matrix carries both camera-space points into world space.
        Matrix.multiplyMV(resultNear, 0, poseMatrix, 0, nearPointWorld, 0);
        Matrix.multiplyMV(resultFar, 0, poseMatrix, 0, farPointWorld, 0);

        // compute the direction of the line
        float directionX = resultFar[0] - resultNear[0];
        float directionY = resultFar[1] - resultNear[1];
        float directionZ = resultFar[2] - resultNear[2];

        float normalX = up[0];
        float normalY = up[1];
        float normalZ = up[2];

        float normalDotDirection = normalX * directionX + normalY * directionY + normalZ * directionZ;

        // check if the line is parallel to the plane
        if (normalDotDirection == 0.0f) {
            return false;
        }

        float normalDotResultNear = normalX * resultNear[0] + normalY * resultNear[1] + normalZ * resultNear[2];

        // find the intersection point between the line and the plane
        float t = -(normalDotResultNear + coeffD) / normalDotDirection;
        float intersectionX = resultNear[0] + t * directionX;
        float intersectionY = resultNear[1] + t * directionY;
        float intersectionZ = resultNear[2] + t * directionZ;

        result[0] = intersectionX;
        result[1] = intersectionY;
        result[2] = intersectionZ;
        result[3] = 1.0f;

        return true; // intersection point found
    }

    /**
     * Converts a normalized point into a point on the video image.
     *
     * @return the image point, or null if there is no camera
     */
    public PointF convertNormalizedPointToImagePoint(PointF normal) {

        if (null == normal) {
            return null;
        }

        ARCamera cam = getCamera();
        if (null == cam) { return null; }

        float width = cam.getVideoWidth();
        float height = cam.getVideoHeight();

        // Scales by the video size, so (0.5, 0.25) on 1920x1080 becomes (960, 270).
        PointF imgPt = new PointF(normal.x * width, normal.y * height);
        return imgPt;
    }

    /**
     * Euclidean distance using x, y and z only.
     */
    public float distanceBetween(WorldPoint wPoint1, WorldPoint wPoint2) {
        float dx = wPoint1.x - wPoint2.x;
        float dy = wPoint1.y - wPoint2.y;
        float dz = wPoint1.z - wPoint2.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Reads only the first three entries, so four-element homogeneous points can be passed
     * directly.
     */
    public float distanceBetween(float[] wPoint1, float[] wPoint2) {
        float dx = wPoint1[0] - wPoint2[0];
        float dy = wPoint1[1] - wPoint2[1];
        float dz = wPoint1[2] - wPoint2[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public void setDrawingCompleted(boolean drawingCompleted) {
        this.drawingCompleted = drawingCompleted;
    }

    public void setFinishedReceivingNewTouchPoints(boolean finishedReceivingNewTouchPoints) {
        this.finishedReceivingTouchPoints = finishedReceivingNewTouchPoints;
        // The Handler binds to the calling thread's Looper, so this must be called on a Looper
        // thread. After 2000 ms the runnable completes whatever lock session is set at that
        // moment, then closes this uid's relaying stream.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Timber.d(">>>andrsdk-342 close the stream and complete lock session: %s", lockSession);
                // The session is read once into a local, so the null check and complete() use the
                // same object.
                AbstractLockSession session = lockSession;
                if (null != session) {
                    session.complete();
                }
                HLGssVideoManager.INSTANCE.getTelestrationCommunicator().closeRelayingStream(getUid());
            }
        }, 2000);
    }

    /**
     * Adds to the given list, which need not be worldPoints, and returns wp. The hook runs only
     * while a lock session exists, and a null list makes the method return null without adding.
     */
    public WorldPoint addWorldPoint(WorldPoint wp, ArrayList<WorldPoint> resources) {
        if (resources == null) {
            return null;
        }
        resources.add(wp);
        if (null != lockSession) {
            onWorldPointAdded(wp);
        }

        return wp;
    }

    /** optional hook to augment process after worldpoint added. */
    public void onWorldPointAdded(WorldPoint wp) {}

    /**
     * Converts a point array into a WorldPoint and adds it to the list.
     * @param worldPoint
     */
    public WorldPoint addWorldPointFromArray(float[] worldPoint, ArrayList<WorldPoint> pointList) {
        // Returns null without adding anything when the array cannot be converted.
        WorldPoint wp = TelestrationUtil.getWorldPointFromArray(worldPoint);
        if (wp != null) {
            return addWorldPoint(wp, pointList);
        }
        return null;
    }

    public BaseLockSession getLockSession() {
        return lockSession;
    }

    public void processImagePoint(ControlPoint pt) {

    }

    /**
     * Prefers a hit inside a detected plane; otherwise takes a hit on a feature point
     * that is not right at the camera.
     */
    public HitResult hitTest(PointF point) {

        // Searches in two passes over the same list: first for a plane hit, then for a
        // feature-point hit. The result is null when neither pass finds one or there is no frame.
        if (point == null) { return null; }

        Frame frame = getCurrentFrame();
        if (frame == null) {
            return null;
        }

        HitResult basicResult = null;
        List<HitResult> hits = frame.hitTest(point.x, point.y);

        // try to find a hitpoint on a plane
        for (HitResult hit : hits) {
            Trackable hitTrackable = hit.getTrackable();
            if (hitTrackable != null && hitTrackable instanceof Plane) {
                Plane plane = (Plane) hitTrackable;
                // Check if any plane was hit, and if it was hit inside the plane extents polygon
                if (plane.isPoseInExtents(hit.getHitPose()) ||
                    plane.isPoseInPolygon(hit.getHitPose())) {
                    Timber.d("Found a hit result on a physical plane");
                    basicResult = hit;
                    break;
                }
            }
        }

        if (basicResult != null) {
            return basicResult;
        }

        // try to find a hitpoint on a feature point
        for (HitResult hit : hits) {
            Trackable hitTrackable = hit.getTrackable();
            if (hitTrackable != null && hitTrackable instanceof Point) {
                Pose cameraPose = frame.getCamera().getPose();
                Point point1 = (Point) hitTrackable;
                Pose point1Pose = point1.getPose();

                // Feature points within 0.02 units of the camera are skipped, so the first point
                // farther away is taken.
                if (distanceBetween(point1Pose.transformPoint(HOMOGENEOUS_ORIGIN),
                                    cameraPose.transformPoint(HOMOGENEOUS_ORIGIN)) > 0.02) {
                    Timber.d("Found a hit result on a feature point");
                    basicResult = hit;
                    break;
                }
            }
        }

        return basicResult;
    }

    /**
     * Returns null when the camera reference is empty or has been collected.
     */
    public final Frame getCurrentFrame() {
        ARCamera cam = getCamera();
        if (cam == null) {
            return null;
        }
        return cam.getCurrentFrame();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void tearDown() {
        // The anchor is detached later on the camera's async task, but the field is cleared
        // immediately, so no later call here uses it.
        super.tearDown();

        // the anchor is detached through the camera's async task
        ARCamera cam = getCamera();
        if (null != cam) {
            Anchor oldAnchor = anchor;
            if (null != oldAnchor) {
                cam.executeAsyncTask(() -> oldAnchor.detach());
                anchor = null;
            }
        }
        // After this, getCamera returns null and every matrix is identity again, so
        // camera-dependent methods return early until setupForLocalCamera runs again.
        cameraRef = null;
        useLocalCamera = false;
        Matrix.setIdentityM(baseMatrix, 0);
        hasBaseMatrix = false;
        Matrix.setIdentityM(inverseBaseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);

        // The list is cleared under its own monitor.
        synchronized (worldPoints) {
            worldPoints.clear();
        }
    }
}
