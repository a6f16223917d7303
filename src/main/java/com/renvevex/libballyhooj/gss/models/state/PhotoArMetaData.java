package com.renvevex.libballyhooj.gss.models.state;

import java.util.List;
import java.util.Map;

/**
 * The camera matrices and mirroring of a photo taken in AR.
 */
public class PhotoArMetaData {

    private final float[] projectionMatrix;
    private final float[] poseMatrix;
    private final boolean mirrorX;
    private final boolean mirrorY;

    public PhotoArMetaData(Map<String, Object> map) {
        projectionMatrix = map != null ? toFloats(map.get("projection_matrix")) : null;
        poseMatrix = map != null ? toFloats(map.get("pose_matrix")) : null;
        mirrorX = map != null && Boolean.TRUE.equals(map.get("mirror_x"));
        mirrorY = map != null && Boolean.TRUE.equals(map.get("mirror_y"));
    }

    private static float[] toFloats(Object value) {
        Object[] items;
        if (value instanceof Object[]) {
            items = (Object[]) value;
        } else if (value instanceof List) {
            items = ((List<?>) value).toArray();
        } else if (value instanceof float[]) {
            return (float[]) value;
        } else {
            return null;
        }
        float[] result = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = ((Number) items[i]).floatValue();
        }
        return result;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getPoseMatrix() {
        return poseMatrix;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }
}
