package com.renvevex.lime.hlsdk.views;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

/**
 * Implements {@link GLSurfaceView.Renderer} to handle OpenGL commands associated with
 * rendering video and telestration shapes.
 */
public class SurfaceRenderer implements GLSurfaceView.Renderer {

    public boolean surfaceInitialized = false;

    /**
     * Placeholder 640x480 size until onSurfaceChanged reports the real surface size.
     */
    public Rect viewport = new Rect(0, 0, 640, 480);
    private boolean viewportApplied = false;
    /**
     * Consumed by the next onDrawFrame and cleared there, whether or not the capture succeeded.
     */
    public boolean captureRequested = false;

    /**
     * @return The dimensions of the current viewport
     */
    public Rect getViewport() {
        return viewport;
    }

    public void setCaptureRequested(boolean requested) {
        captureRequested = requested;
    }

    /**
     * Called when the GLSurfaceView requests a new frame to be rendered.
     *
     * @param gl GL object passed by external callback
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Catching Throwable keeps one bad frame from ending the GL thread; the error is logged
        // and the frame is skipped.
        try {
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);

            RenderModel.INSTANCE.update();
            RenderModel.INSTANCE.render(viewport);

            // Readback runs after render, so the capture holds the frame just drawn.
            if (captureRequested) {
                try {
                    // One int per pixel in each buffer, e.g. 640x480 gives 307200 ints apiece.
                    int[] rgb = new int[viewport.width() * viewport.height()];
                    int[] rearranged = new int[viewport.width() * viewport.height()];
                    IntBuffer buf = IntBuffer.wrap(rgb);
                    GLES30.glReadPixels(0, 0, viewport.width(), viewport.height(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);

                    // flip and swizzle
                    int offset1, offset2;
                    // GL rows come bottom-up, so row i is written to row height-1-i; with height
                    // 480, row 0 lands in row 479.
                    for (int i = 0; i < viewport.height(); i++) {
                        offset1 = i * viewport.width();
                        offset2 = (viewport.height() - i - 1) * viewport.width();
                        for (int j = 0; j < viewport.width(); j++) {
                            int texturePixel = rgb[offset1 + j];
                            // RGBA bytes read as a little-endian int give 0xAABBGGRR. Swapping red
                            // and blue while the 0xff00ff00 mask keeps alpha and green gives the
                            // ARGB_8888 layout, e.g. 0xFF0000FF becomes 0xFFFF0000.
                            int blue = (texturePixel >> 16) & 0xff;
                            int red = (texturePixel << 16) & 0x00ff0000;
                            int pixel = (texturePixel & 0xff00ff00) | red | blue;
                            rearranged[offset2 + j] = pixel;
                        }
                    }

                    Bitmap bitmap = Bitmap.createBitmap(rearranged, viewport.width(), viewport.height(), Bitmap.Config.ARGB_8888);
                    HLGssVideoManager.INSTANCE.onScreenCaptured(bitmap);
                } catch (Exception err) {
                    Timber.d(err);
                } finally {
                    captureRequested = false;
                }
            }
        } catch (Throwable err) {
            Timber.w(err);
        }
    }

    /**
     * Called when the size of the GLSurfaceView changes, or the orientation changes.
     * <p>On the first call, or when the size differs, the viewport is updated and then passed on to
     * HLGssVideoManager#updateViewWindow and the telestration model.</p>
     *
     * @param gl     GL object passed by external callback
     * @param width  width of the GLSurfaceView
     * @param height height of the GLSurfaceView
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Timber.v("onSurfaceChanged");

        // Only the first callback or a real size change updates the video window and telestration
        // matrices; repeated callbacks with the same size do nothing.
        if (!viewportApplied || viewport == null || viewport.width() != width || viewport.height() != height) {
            viewport = new Rect(0, 0, width, height);
            viewportApplied = true;

            HLGssVideoManager.INSTANCE.updateViewWindow(width, height);
            TelestrationManager.getInstance().getTelestrationModel().updateScaleMatrix(viewport);

            // Both matrices are derived from the new viewport, so it must be replaced before these
            // calls.
            TelestrationManager.getInstance().getTelestrationModel().updateAnnotationToScreenSpaceMatrix(viewport);
        }
    }

    /**
     * Called when the GL surface is created.
     * <p>The first time this calls {@link RenderModel#tearDown()} and {@link RenderModel#setup()};
     * later calls pause and resume the {@link RenderModel}.</p>
     *
     * @param gl     GL object passed by external callback
     * @param config {@link EGLConfig} object passed by the external callback
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Timber.v("onSurfaceCreated");

        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);

        // The flag is per renderer. The first surface tears down any earlier RenderModel state
        // before setup; a recreated surface only pauses and resumes.
        if (!surfaceInitialized) {
            RenderModel.INSTANCE.tearDown();
            RenderModel.INSTANCE.setup();

            surfaceInitialized = true;
        } else {
            RenderModel.INSTANCE.pause();
            RenderModel.INSTANCE.resume();
        }
    }
}
