// Stand-in for ARCore's Pose (the device's AR runtime, not served on Maven): a rigid transform, a translation and a unit quaternion (x, y, z, w).
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = new float[]{translation[0], translation[1], translation[2]};
        this.rotation = new float[]{rotation[0], rotation[1], rotation[2], rotation[3]};
    }

    public float[] getTranslation() {
        return translation.clone();
    }

    public float[] getRotationQuaternion() {
        return rotation.clone();
    }

    /**
     * Writes the column-major 4x4 matrix of this pose at offset.
     */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        dest[offset] = 1 - 2 * (y * y + z * z);
        dest[offset + 1] = 2 * (x * y + z * w);
        dest[offset + 2] = 2 * (x * z - y * w);
        dest[offset + 3] = 0;
        dest[offset + 4] = 2 * (x * y - z * w);
        dest[offset + 5] = 1 - 2 * (x * x + z * z);
        dest[offset + 6] = 2 * (y * z + x * w);
        dest[offset + 7] = 0;
        dest[offset + 8] = 2 * (x * z + y * w);
        dest[offset + 9] = 2 * (y * z - x * w);
        dest[offset + 10] = 1 - 2 * (x * x + y * y);
        dest[offset + 11] = 0;
        dest[offset + 12] = translation[0];
        dest[offset + 13] = translation[1];
        dest[offset + 14] = translation[2];
        dest[offset + 15] = 1;
    }

    private float[] rotate(float[] v) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        // v' = v + 2w (q x v) + 2 q x (q x v)
        float cx = y * v[2] - z * v[1];
        float cy = z * v[0] - x * v[2];
        float cz = x * v[1] - y * v[0];
        float ccx = y * cz - z * cy;
        float ccy = z * cx - x * cz;
        float ccz = x * cy - y * cx;
        return new float[]{v[0] + 2 * (w * cx + ccx), v[1] + 2 * (w * cy + ccy), v[2] + 2 * (w * cz + ccz)};
    }

    public float[] transformPoint(float[] point) {
        float[] r = rotate(point);
        return new float[]{r[0] + translation[0], r[1] + translation[1], r[2] + translation[2]};
    }

    public Pose inverse() {
        float[] conjugate = {-rotation[0], -rotation[1], -rotation[2], rotation[3]};
        Pose rotationOnly = new Pose(new float[]{0, 0, 0}, conjugate);
        float[] t = rotationOnly.rotate(translation);
        return new Pose(new float[]{-t[0], -t[1], -t[2]}, conjugate);
    }

    /**
     * This pose applied after rhs: the result maps a point p to this(rhs(p)).
     */
    public Pose compose(Pose rhs) {
        float ax = rotation[0], ay = rotation[1], az = rotation[2], aw = rotation[3];
        float bx = rhs.rotation[0], by = rhs.rotation[1], bz = rhs.rotation[2], bw = rhs.rotation[3];
        float[] q = {
                aw * bx + ax * bw + ay * bz - az * by,
                aw * by - ax * bz + ay * bw + az * bx,
                aw * bz + ax * by - ay * bx + az * bw,
                aw * bw - ax * bx - ay * by - az * bz};
        return new Pose(transformPoint(rhs.translation), q);
    }
}
