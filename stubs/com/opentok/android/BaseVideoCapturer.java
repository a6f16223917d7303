// Stand-in for the video service SDK (com.opentok.android): base of a capturer; the frames it provides go to its publisher as I420.
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseVideoCapturer {
    private static final int NV21 = 1;
    private static final int ARGB = 2;
    private static final int I420 = 3;
    private static final int BGRA = 7;
    private static final int ABGR = 10;

    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
    }

    PublisherKit publisher;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * The frame is turned upright by rotation (degrees, clockwise) before it is sent. The mirror flag
     * asks for no work here: frames travel as they are captured.
     */
    protected void provideBufferFrame(ByteBuffer frame, int format, int width, int height, int rotation,
                                      boolean mirror, byte[] metadata) {
        ByteBuffer source = frame.duplicate();
        source.clear();
        byte[] data = new byte[source.remaining()];
        source.get(data);
        // The metadata argument stops here and never reaches the publisher in this stub, unlike
        // the SDK, which sends frame metadata along with the video.
        provideByteArrayFrame(data, format, width, height, rotation, mirror);
    }

    protected void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation,
                                         boolean mirror) {
        PublisherKit target = publisher;
        if (target == null) {
            return;
        }
        byte[] i420 = toI420(data, format, width, height);
        if (i420 == null) {
            return;
        }
        int turns = ((rotation / 90) % 4 + 4) % 4;
        for (int i = 0; i < turns; i++) {
            i420 = rotateClockwise(i420, width, height);
            int w = width;
            width = height;
            height = w;
        }
        target.sendFrame(i420, width, height);
    }

    private static byte[] toI420(byte[] data, int format, int width, int height) {
        int ySize = width * height;
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        byte[] out = new byte[ySize + 2 * cw * ch];
        switch (format) {
            case I420:
                System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
                return out;
            case NV21:
                System.arraycopy(data, 0, out, 0, ySize);
                for (int i = 0; i < cw * ch; i++) {
                    out[ySize + cw * ch + i] = data[ySize + 2 * i];
                    out[ySize + i] = data[ySize + 2 * i + 1];
                }
                return out;
            case ARGB:
                rgbToI420(data, width, height, 1, 2, 3, out);
                return out;
            case ABGR:
                rgbToI420(data, width, height, 3, 2, 1, out);
                return out;
            case BGRA:
                rgbToI420(data, width, height, 2, 1, 0, out);
                return out;
            default:
                return null;
        }
    }

    /** BT.601 studio range; chroma from the top-left pixel of each 2x2 block. */
    private static void rgbToI420(byte[] px, int width, int height, int r, int g, int b, byte[] out) {
        int ySize = width * height;
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = (y * width + x) * 4;
                int rv = px[o + r] & 0xff;
                int gv = px[o + g] & 0xff;
                int bv = px[o + b] & 0xff;
                out[y * width + x] = (byte) (((66 * rv + 129 * gv + 25 * bv + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * cw + x / 2;
                    out[ySize + c] = (byte) (((-38 * rv - 74 * gv + 112 * bv + 128) >> 8) + 128);
                    out[ySize + cw * ch + c] = (byte) (((112 * rv - 94 * gv - 18 * bv + 128) >> 8) + 128);
                }
            }
        }
    }

    private static byte[] rotateClockwise(byte[] in, int width, int height) {
        byte[] out = new byte[in.length];
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        rotatePlane(in, 0, width, height, out, 0);
        rotatePlane(in, width * height, cw, ch, out, width * height);
        rotatePlane(in, width * height + cw * ch, cw, ch, out, width * height + cw * ch);
        return out;
    }

    private static void rotatePlane(byte[] in, int offset, int w, int h, byte[] out, int outOffset) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[outOffset + x * h + (h - 1 - y)] = in[offset + y * w + x];
            }
        }
    }
}
