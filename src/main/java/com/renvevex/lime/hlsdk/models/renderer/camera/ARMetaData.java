/*
 * Holds an AR camera's pose, projection, view and combined projection-view 4x4 matrices in
 * android.opengl.Matrix column-major layout, plus the two mirroring flags. from() builds an
 * instance from PhotoArMetaData and derives the view matrix from the pose and mirroring. update()
 * instead takes a ready view matrix from the caller, recomputes projection times view and returns
 * a snapshot. The getters hand out the live arrays with no locking, so a consistent set of
 * matrices is only seen inside read() or through clone().
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Carries AR state between threads. Updates, copies and reads through
 * {@link #read(ARMetaDataReadBlock)} are guarded by a read/write lock.
 */
public class ARMetaData implements Cloneable {

    /**
     * Homogeneous point at the origin; w = 1 makes translations apply when it is multiplied by a
     * matrix.
     */
    public static final float[] ORIGIN = new float[] {0, 0, 0, 1};

    public float[] poseMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    public float[] viewMatrix = new float[16];
    public float[] projectionViewMatrix = new float[16];

    public boolean mirrorX = false;
    public boolean mirrorY = false;

    public ReadWriteLock lock = new ReentrantReadWriteLock();

    public ARMetaData() {
        Matrix.setIdentityM(poseMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionViewMatrix, 0);
    }

    /**
     * The view matrix is inverse(pose × S), where S = diag(xMod, yMod, 1, 1). For example, with
     * mirrorX true, S negates x before inversion, so the camera's x axis is flipped in the result.
     * A null pose yields identity.
     */
    public static float[] buildViewMatrix(float[] poseMatrix, boolean mirrorX, boolean mirrorY) {
        float[] result = new float[16];
        if (poseMatrix == null) {
            Matrix.setIdentityM(result, 0);
            return result;
        }
        float xMod = mirrorX ? -1.0f : 1.0f;
        float yMod = mirrorY ? -1.0f : 1.0f;
        float[] mirroringMatrix = new float[16];
        Matrix.setIdentityM(mirroringMatrix, 0);
        Matrix.scaleM(mirroringMatrix, 0, xMod, yMod, 1.0f);
        float[] tempMatrix = new float[16];
        Matrix.multiplyMM(tempMatrix, 0, poseMatrix, 0, mirroringMatrix, 0);
        Matrix.invertM(result, 0, tempMatrix, 0);
        return result;
    }

    public static ARMetaData from(PhotoArMetaData source) {
        if (source == null)
            return null;

        ARMetaData data = new ARMetaData();

        float[] src = source.getProjectionMatrix();
        // A source array shorter than 16 is ignored and the identity from the constructor is kept;
        // any elements past 16 are not copied.
        if (src != null && src.length >= data.projectionMatrix.length) {
            System.arraycopy(src, 0, data.projectionMatrix, 0, data.projectionMatrix.length);
        }

        src = source.getPoseMatrix();
        if (src != null && src.length >= data.poseMatrix.length) {
            System.arraycopy(src, 0, data.poseMatrix, 0, data.poseMatrix.length);
        }

        data.mirrorX = source.isMirrorX();
        data.mirrorY = source.isMirrorY();

        // At this point `src` still holds the pose array, so the same length check decides between
        // the copied pose and identity; projectionView = projection × view.
        data.viewMatrix = buildViewMatrix(src != null && src.length >= data.poseMatrix.length ? data.poseMatrix : null, source.isMirrorX(), source.isMirrorY());
        Matrix.multiplyMM(data.projectionViewMatrix, 0, data.projectionMatrix, 0, data.viewMatrix, 0);
        return data;
    }

    /**
     * Deep copy of every array, with no locking of its own; clone() and update() call it while
     * holding the lock, so the snapshot is consistent.
     */
    public final ARMetaData copy() {
        ARMetaData data = new ARMetaData();
        System.arraycopy(poseMatrix, 0, data.poseMatrix, 0, poseMatrix.length);
        System.arraycopy(projectionMatrix, 0, data.projectionMatrix, 0, projectionMatrix.length);
        System.arraycopy(viewMatrix, 0, data.viewMatrix, 0, viewMatrix.length);
        System.arraycopy(projectionViewMatrix, 0, data.projectionViewMatrix, 0, projectionViewMatrix.length);
        data.mirrorX = mirrorX;
        data.mirrorY = mirrorY;
        return data;
    }

    @Override
    public Object clone() {
        Lock rl = lock.readLock();
        rl.lock();
        try {
            return copy();
        } finally {
            rl.unlock();
        }
    }

    public float[] getPoseMatrix() {
        return poseMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getProjectionViewMatrix() {
        return projectionViewMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    /**
     * Waits at most 1 s for the write lock and throws InterruptedException("TIMEOUT") if it is not
     * obtained. Each source array needs at least 16 elements, or arraycopy throws after some
     * fields may already be overwritten. The mirror flags are stored but not applied to viewMatrix
     * here.
     */
    public ARMetaData update(float[] src_poseMatrix, float[] src_projMatrix, float[] src_viewMatrix, boolean src_mirrorX, boolean src_mirrorY) throws InterruptedException {
        Lock wl = lock.writeLock();
        if (!wl.tryLock(1000, TimeUnit.MILLISECONDS))
            throw new InterruptedException("TIMEOUT");
        try {
            System.arraycopy(src_poseMatrix, 0, poseMatrix, 0, poseMatrix.length);
            System.arraycopy(src_projMatrix, 0, projectionMatrix, 0, projectionMatrix.length);
            System.arraycopy(src_viewMatrix, 0, viewMatrix, 0, viewMatrix.length);
            Matrix.multiplyMM(projectionViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            mirrorX = src_mirrorX;
            mirrorY = src_mirrorY;
            // The snapshot is taken before the write lock is released, so it cannot mix this
            // update with a later one.
            return copy();
        } finally {
            wl.unlock();
        }
    }

    public void read(ARMetaDataReadBlock block) throws InterruptedException {
        read(block, 1000);
    }

    /**
     * The block runs with the read lock held. Several readers may run together, but writers wait
     * until they finish. Failing to get the lock within `timeout` ms throws
     * InterruptedException("TIMEOUT") without running the block.
     */
    public void read(ARMetaDataReadBlock block, long timeout) throws InterruptedException {
        Lock rl = lock.readLock();
        if (!rl.tryLock(timeout, TimeUnit.MILLISECONDS))
            throw new InterruptedException("TIMEOUT");
        try {
            block.read();
        } finally {
            rl.unlock();
        }
    }

    public interface ARMetaDataReadBlock {
        void read();
    }
}
