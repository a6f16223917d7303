// Stand-in for the video service SDK (com.opentok.android): base of a renderer that receives decoded I420 frames.
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    /** One I420 picture: the Y plane, then U and V at half width and height. */
    public static class Frame {
        private final int width;
        private final int height;
        private ByteBuffer buffer;

        Frame(ByteBuffer i420, int width, int height) {
            this.buffer = i420;
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public void destroy() {
            buffer = null;
        }
    }

    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String key, String value);

    public abstract void onVideoPropertiesChanged(boolean videoOrientationOnly);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();
}
