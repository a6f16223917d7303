/*
 * Hosts an OpenGL ES 3 drawing surface with 8-bit RGBA and a 24-bit depth buffer drawn by a
 * SurfaceRenderer, and turns capture requests into a bitmap for
 * HLGssVideoManager.onScreenCaptured. On API 24 and up the frame is read back with PixelCopy; on
 * older versions a capture flag is set on the renderer instead. Pausing also calls the gesture
 * controller's onStart and queues RenderModel.pause on the GL thread.
 */
package com.renvevex.lime.hlsdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PixelCopy;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;

import timber.log.Timber;

public class RenderSurfaceView extends GLSurfaceView {
	public SurfaceRenderer renderer;
	public TouchGestureHandler controller;

	/**
	 *  Used by XML
	 */
	public RenderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Timber.v("RenderSurfaceView(Context, AttributeSet)");
		// With a null controller, onPause skips the controller step.
		controller = null;

		setEGLContextClientVersion(3);
		setEGLConfigChooser(8, 8, 8, 8, 24, 0);
		setRenderer(renderer = new SurfaceRenderer());
	}

	/**
	 *  Used programmatically
	 */
	public RenderSurfaceView(Context context, TouchGestureHandler controller) {
		super(context);
		Timber.v("RenderSurfaceView(Context)");
		// Places this surface above other media surfaces in the window; controller must be
		// non-null here because resetGesture is called on it.
		setZOrderMediaOverlay(true);
		this.controller = controller;

		setEGLContextClientVersion(3);
		setEGLConfigChooser(8, 8, 8, 8, 24, 0);
		setRenderer(renderer = new SurfaceRenderer());
		this.controller.resetGesture();
	}

	@SuppressLint("NewApi")
	public void captureFrame() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// create a handler to listen to the copied frame
			Handler handler = new Handler();
			// The bitmap takes the view's current size, so capture needs a laid-out view, since
			// Bitmap.createBitmap rejects a zero width or height. The listener runs on the calling
			// thread's looper, and a copy that does not succeed delivers nothing.
			final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			PixelCopy.request(this, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
				@Override
				public void onPixelCopyFinished(int copyResult) {
					if (copyResult == PixelCopy.SUCCESS) {
						HLGssVideoManager.INSTANCE.onScreenCaptured(bitmap);
					}
				}
			}, handler);
		} else {
			renderer.setCaptureRequested(true);
		}
	}

	/**
	 * Captures what is on screen now; the bitmap goes to the call through onScreenCaptured.
	 */
	public void takeScreenshot() {
		captureFrame();
	}

	public GLSurfaceView.Renderer getRenderer() {
		return renderer;
	}

	public Rect getRendererRect(){
		return renderer.getViewport();
	}

	@Override
	public void onPause() {
		Timber.v("onPause");
		super.onPause();
		if (null != controller) {
			controller.onStart();
		}
		queueEvent(RenderModel.INSTANCE::pause);
	}

	@Override
	public void onResume() {
		Timber.v("onResume");
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves every touch unconsumed, so it passes to views behind this one.
		return false;
	}
}
