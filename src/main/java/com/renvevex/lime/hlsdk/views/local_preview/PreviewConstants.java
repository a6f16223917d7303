/*
 * Shared names for the preview shader and plane, plus the preview size of 256.
 */
package com.renvevex.lime.hlsdk.views.local_preview;

public final class PreviewConstants {
    public static final String PREVIEW_SHARE_SHADER_NAME = "preview_share_shader";
    public static final String PREVIEW_PLANE_NAME = "preview_plane";
    public static final int PREVIEW_SIZE = 256;

}
