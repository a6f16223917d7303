/*
 * Converts the rotation in the upper-left 3x3 block of a column-major 4x4 matrix into a
 * quaternion. It chooses one of four formulas by the largest of the trace and the diagonal terms,
 * so the square root always gets the largest available argument.
 */
package com.renvevex.lime.hlsdk.misc;

/**
 * Matrix helpers for column-major 4x4 OpenGL matrices.
 */
public final class MatrixUtil {
    private MatrixUtil() {
    }

    /**
     * Writes the rotation of a pure rotation matrix as the quaternion (x, y, z, w).
     */
    public static void matrixToQuaternion(float[] quat, float[] m) {
        // Column-major layout: element row R, column C sits at m[C*4+R], so m01 is m[4], not m[1].
        float m00 = m[0], m01 = m[4], m02 = m[8];
        float m10 = m[1], m11 = m[5], m12 = m[9];
        float m20 = m[2], m21 = m[6], m22 = m[10];
        float trace = m00 + m11 + m22;
        float x, y, z, w;
        if (trace > 0) {
            // For example, the identity gives trace 3 and s = sqrt(4)*2 = 4, so w = 1 and x = y =
            // z = 0.
            float s = (float) Math.sqrt(trace + 1.0) * 2;
            w = 0.25f * s;
            x = (m21 - m12) / s;
            y = (m02 - m20) / s;
            z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1.0 + m00 - m11 - m22) * 2;
            w = (m21 - m12) / s;
            x = 0.25f * s;
            y = (m01 + m10) / s;
            z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1.0 + m11 - m00 - m22) * 2;
            w = (m02 - m20) / s;
            x = (m01 + m10) / s;
            y = 0.25f * s;
            z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1.0 + m22 - m00 - m11) * 2;
            w = (m10 - m01) / s;
            x = (m02 + m20) / s;
            y = (m12 + m21) / s;
            z = 0.25f * s;
        }
        quat[0] = x;
        quat[1] = y;
        quat[2] = z;
        quat[3] = w;
    }
}
