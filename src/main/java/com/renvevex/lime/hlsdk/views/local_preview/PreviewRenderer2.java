/*
 * GLSurfaceView renderer that hands all preview drawing to one PreviewRenderer and keeps the
 * current surface size as its viewport.
 */
package com.renvevex.lime.hlsdk.views.local_preview;

import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class PreviewRenderer2 implements GLSurfaceView.Renderer {

    public final PreviewRenderer previewRenderer = new PreviewRenderer();
    public Rect viewport = new Rect(0,0,640, 480);

    public final void resume() {
        previewRenderer.setup();
    }
    public final void pause() {
        previewRenderer.tearDown();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        // The clear color set here affects only the next frame's glClear; onSurfaceCreated already
        // set the same value.
        GLES30.glClearColor(0, 0, 0, 0);
        previewRenderer.draw(viewport);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport is rebuilt only on a real size change; because it starts at 640x480, a
        // first surface of exactly that size never calls updateViewport.
        if (viewport.width() != width || viewport.height() != height) {
            viewport = new Rect(0, 0, width, height);
            previewRenderer.updateViewport(viewport);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES30.glClearColor(0f, 0f, 0f, 0.0f);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        previewRenderer.setup();
    }
}
