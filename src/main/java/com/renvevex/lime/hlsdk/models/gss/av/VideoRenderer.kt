/*
 * Draws subscriber video from OpenTok into an OpenGL picture-in-picture view. The library calls
 * onFrame; while the local role is FACE_TO_FACE each frame goes to GlFrameRenderer and a redraw is
 * requested, and otherwise the frame is destroyed unrendered. When the frame size or participant
 * count changes, the layout is recomputed on the main thread: more than two participants fills the
 * parent, and fewer keep the frame's aspect ratio scaled to pip_screen_width. After releaseSurface
 * drops the view, every view call does nothing.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

import com.opentok.android.BaseVideoRenderer
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

class VideoRenderer(
	context: Context,
) : BaseVideoRenderer() {

	/**
	 * Nullable so releaseSurface can drop it, which is why every use goes through ?.
	 */
	private var surfaceView: PipSurfaceView?

	private val renderer: GlFrameRenderer

	/**
	 * Layout updates are posted through this handler so they run on the main looper's thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())


	/**
	 * These hold the size and participant count from the last layout pass, and onFrame compares
	 * against them. Starting at zero, the first frame shown while video is visible always triggers
	 * a layout.
	 */
	private var frameWidth = 0
	private var frameHeight = 0
	private var participantCount = 0

	/**
	 * Pixel width from the pip_screen_width dimension, used as the longer side in the aspect
	 * layout.
	 */
	private val pipWidth: Int


	init {

		val view = PipSurfaceView(context)
		val params = FrameLayout.LayoutParams(DEFAULT_WIDTH, DEFAULT_HEIGHT)
		view.id = View.generateViewId()
		view.setEGLContextClientVersion(EGL_CONTEXT_VERSION)
		view.layoutParams = params


		renderer = GlFrameRenderer()
		renderer.setLocalParticipant(HLGssVideoManager.localParticipant)
		view.setRenderer(renderer)
		// The view draws only when requestRender is called, which renderFrame does once per frame.
		view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
		view.setZOrderMediaOverlay(true)
		pipWidth = view.resources.getDimension(R.dimen.pip_screen_width).toInt()


		surfaceView = view
	}


	fun renderFrame(frame: Frame) {

		renderer.queueFrame(frame)
		surfaceView?.requestRender()
	}

	fun updateLayoutForFrame(frame: Frame) {

		// While video is hidden the stored size is left unchanged, so the next frame triggers a
		// layout again.
		if(renderer.videoVisible) {
			surfaceView?.apply {
				viewWidth = frame.width
				viewHeight = frame.height

				frameWidth = frame.width
				frameHeight = frame.height


				participantCount = HLGssVideoManager.gssSessionState.stateParticipants.size

				// For example, with 3 participants the view fills its parent, and with 2 or fewer
				// it keeps the frame's aspect ratio.
				if (participantCount > 2) {


					setFullScreenLayout()
				} else {

					updateAspectLayout()
				}
			}
		}
	}

	fun setPipVisible(visible: Boolean) {
		surfaceView?.apply {
			renderer.showVideo(visible)
			// Hiding requests one more draw so the renderer redraws after showVideo(false).
			if (!visible) {
				requestRender()
			}
			setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
		}
	}

	/**
	 * Drops the reference to the surface view.
	 */
	fun releaseSurface() {
		surfaceView = null
	}

	/**
	 * OpenTok library calls this function.
	 *
	 * @return the surface view, or null once it was released
	 */
	override fun getView(): View? {
		return surfaceView
	}

	/**
	 * OpenTok library calls this function when this Renderer is set on the Subscriber to render the
	 * callback Frames.
	 */
	override fun onFrame(frame: Frame) {

		// This also counts as a change when only the participant count differs from the last
		// layout.
		var frameSizeChanged =
			frame.width != frameWidth || frame.height != frameHeight || HLGssVideoManager.gssSessionState.stateParticipants.size != participantCount

		if (HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE) {
			if (frameSizeChanged) {
				mainHandler.post { updateLayoutForFrame(frame) }
			}

			renderFrame(frame)
		} else {
			// For other roles the frame is freed without being drawn.
			frame.destroy()
		}

	}

	/**
	 * OpenTok library calls this function.
	 */
	override fun onPause() {
		surfaceView?.onPause()
	}

	/**
	 * OpenTok library calls this function.
	 */
	override fun onResume() {
		surfaceView?.onResume()
	}

	/**
	 * OpenTok library calls this function.
	 */
	override fun onVideoPropertiesChanged(videoOrientationOnly: Boolean) {
		// Passes true only when more than the orientation changed.
		renderer.setPropertiesChanged(!videoOrientationOnly)
	}

	/**
	 * Handles the video scale style: fit displays the full video keeping its aspect ratio,
	 * fill crops it.
	 */
	override fun setStyle(key: String, value: String) {
		if (BaseVideoRenderer.STYLE_VIDEO_SCALE == key) {
			// A value other than fit or fill returns without changing the fit mode.
			var fit: Boolean = false
			if(value == BaseVideoRenderer.STYLE_VIDEO_FIT){
				fit = true
			}else if (value == BaseVideoRenderer.STYLE_VIDEO_FILL){
				fit = false
			}else{
				return
			}
			renderer.setFitMode(fit)
		}
	}

	inner class PipSurfaceView(context: Context): GLSurfaceView(context){


		var viewWidth = DEFAULT_WIDTH
		var viewHeight = DEFAULT_HEIGHT

		fun updateAspectLayout() {

			// For example, 1280x720 gives a ratio of about 1.78, so with pipWidth 300 the view is
			// 300x168. A 720x1280 frame gives 168x300, and a square frame takes the else branch at
			// pipWidth by pipWidth.
			val aspectRatio = viewWidth.toFloat() / viewHeight
			val params = if (viewWidth > viewHeight) {
				FrameLayout.LayoutParams(
					pipWidth,
					(pipWidth / aspectRatio).toInt()
				)
			} else {
				FrameLayout.LayoutParams(
					(pipWidth * aspectRatio).toInt(),
					pipWidth
				)
			}
			this.layoutParams = params
		}

		fun setFullScreenLayout() {
			val params = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
			this.layoutParams = params
		}

		override fun onVisibilityChanged(changedView: View, visibility: Int) {
			super.onVisibilityChanged(changedView, visibility)
			// Stay hidden while the renderer has no video to show
			if (visibility == View.VISIBLE && !renderer.videoVisible) {
				// Setting INVISIBLE calls this again with a value that is not VISIBLE, so it does
				// not recurse further.
				this.visibility = View.INVISIBLE
			}
		}


	}


	companion object{
		const val EGL_CONTEXT_VERSION = 2
		/**
		 * Initial view size before any frame has set the layout.
		 */
		const val DEFAULT_WIDTH = 100
		const val DEFAULT_HEIGHT = 100
	}
}
