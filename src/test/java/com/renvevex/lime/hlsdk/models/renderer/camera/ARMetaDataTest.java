/*
 * Builds AR metadata from photo session parameters and checks that the projection is copied and
 * the x mirror flag is kept. It also checks that the view matrix maps world points into the pose's
 * mirrored camera frame, and that the combined matrix is the projection times the view.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ARMetaDataTest {

    /**
     * Converts a matrix to a list of doubles in array order, the column-major layout
     * android.opengl.Matrix uses, which is the form the parameters map carries.
     */
    private static List<Double> column(float[] matrix) {
        List<Double> values = new ArrayList<>();
        for (float v : matrix) {
            values.add((double) v);
        }
        return values;
    }

    @Test
    public void photoMetaDataFromTheSessionGivesTheMirroredViewOfThePose() {
        float[] pose = new float[16];
        Matrix.setIdentityM(pose, 0);
        Matrix.translateM(pose, 0, 1f, 2f, 3f);
        float[] projection = new float[16];
        Matrix.orthoM(projection, 0, -1f, 1f, -1f, 1f, 0.1f, 10f);
        Map<String, Object> params = new HashMap<>();
        params.put("pose_matrix", column(pose));
        params.put("projection_matrix", column(projection));
        params.put("mirror_x", true);
        params.put("mirror_y", false);

        ARMetaData data = ARMetaData.from(new PhotoArMetaData(params));

        assertTrue(data.mirrorX);
        assertArrayEquals(projection, data.projectionMatrix, 1e-6f);
        // A point one unit along x from the camera is seen mirrored: at -1 in view space.
        float[] seen = new float[4];
        // The point (2,2,3) minus the pose translation (1,2,3) is (1,0,0), and mirror_x flips its
        // x to -1.
        Matrix.multiplyMV(seen, 0, data.viewMatrix, 0, new float[]{2f, 2f, 3f, 1f}, 0);
        assertArrayEquals(new float[]{-1f, 0f, 0f, 1f}, seen, 1e-5f);
        float[] expected = new float[16];
        Matrix.multiplyMM(expected, 0, projection, 0, data.viewMatrix, 0);
        assertArrayEquals(expected, data.projectionViewMatrix, 1e-6f);
    }
}
