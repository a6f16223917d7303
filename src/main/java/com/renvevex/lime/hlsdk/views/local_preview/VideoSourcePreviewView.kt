/*
 * Inflates the preview layout and ties camera-preview rendering to visibility. Becoming visible
 * from a non-visible state starts rendering and makes the share-camera button blink. Any
 * non-visible request stops rendering. startPreview and stopPreview do the same work on demand,
 * with no visibility change.
 */
package com.renvevex.lime.hlsdk.views.local_preview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvevex.lime.hlsdk.R

class VideoSourcePreviewView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.video_source_preview_view, this)
    }

    /**
     * Looks the view up on every call, and the generic findViewById supplies the type.
     */
    private fun getCameraPreview(): PreviewSurfaceView = findViewById(R.id.camera_preview)

    override fun setVisibility(requestedVisibility: Int) {
        // Acts only on the transition, so repeated VISIBLE requests do not restart rendering.
        if (this.visibility != VISIBLE && requestedVisibility == VISIBLE) {
            getCameraPreview().startRendering()
            startBlinking()
        }
        // Runs on every INVISIBLE or GONE request, even when the view is already hidden.
        if(requestedVisibility != VISIBLE) {
            getCameraPreview().stopRendering()
        }
        // Runs last, so the check above still sees the old visibility.
        super.setVisibility(requestedVisibility)
    }

    fun getMoreShareOptions(): View = findViewById(R.id.more_share_options)

    fun getShareMyCameraButton(): View = findViewById(R.id.share_my_camera)

    fun startBlinking() {
        // Loads a new animation on each call, which replaces any blink already running on the
        // button.
        val cameraShareBlinkAnimator = AnimationUtils.loadAnimation(context, R.anim.preview_camera_button_blink)
        val shareMyCameraButton = getShareMyCameraButton()
        shareMyCameraButton.startAnimation(cameraShareBlinkAnimator)
    }

    fun startPreview() {
        getCameraPreview().startRendering()
        startBlinking()
    }

    fun stopPreview() {
        getCameraPreview().stopRendering()
    }
}
