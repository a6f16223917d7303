/*
 * Computes the transform that fits content into the screen, and keeps it with its inverse for
 * renderers that read it through the SharingRendererListener methods. Screen size, content aspect
 * ratio and the letterbox switch arrive as callbacks. Each real change resets the initial matrix
 * and recomputes through updateLetterbox, which picks either a scaled, centred matrix or identity.
 * New matrices pass through setPhotoTransformationMatrix, which drops unchanged ones, stores a
 * copy, refreshes the inverse and fires a PhotoTransformationMatrixChangedEvent.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Rect
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import com.renvevex.lime.hlsdk.models.renderer.Renderable
import java.util.Arrays
import timber.log.Timber

class LetterboxTransformController: SharingRendererListener {

    companion object {
        val IDENTITY_MATRIX: FloatArray = FloatArray(16).also{
            Matrix.setIdentityM(it, 0)
        }
        /**
         * Starts as screenRect, and its height() is bottom minus top, which is -1, so the first
         * onScreenSizeChanged with a non-negative height always counts as a change.
         */
        val UNIT_RECT = Rect(
            0, //left
            1, //top
            1, //right
            0, //bottom
        )
        const val HALF_SCALE = 0.5f
    }

    private var letterboxEnabled = false
    /**
     * Width over height of the renderable. The value 0 means none is known yet, which makes
     * updateLetterbox choose the identity path for any positive screen ratio.
     */
    private var contentAspectRatio = 0f
    private var screenAspectRatio = 0f
    private var screenRect = UNIT_RECT

    private var photoTransformationMatrix = IDENTITY_MATRIX.clone()
    private var invertedPhotoTransformationMatrix = IDENTITY_MATRIX.clone()

    private var initialTransformMatrix = IDENTITY_MATRIX.clone()

    /**
     * Only acts while letterbox is on, so size or content changes leave the current matrices
     * untouched when it is off.
     */
    fun refreshTransforms() {
        if (letterboxEnabled) {
            setInitialTransformMatrix(IDENTITY_MATRIX.clone())
            updateLetterbox()
        }
    }

    fun updateLetterbox() {
        // Letterboxing applies only when the screen is narrower than the content, e.g. a screen
        // ratio of 0.5625 against content at 1.0; otherwise the identity matrix is used.
        if (letterboxEnabled && screenAspectRatio < contentAspectRatio) {
            renderLetterBox()
        } else {
            renderWithoutLetterBox()
        }
    }

    /**
     * Letter boxed rendering: scales the content down by the ratio of the screen's aspect ratio
     * to the content's aspect ratio and shifts it by (1 - scale) / 2 so that it stays centred.
     */
    fun renderLetterBox() {
        Timber.d("renderEnableLetterBox")
        val scaleX = screenAspectRatio / contentAspectRatio
        val translateX = (1f - scaleX) * HALF_SCALE
        val transformMatrix = IDENTITY_MATRIX.clone()
        // translateM followed by scaleM gives T*S, so points are scaled first and then shifted.
        // With scaleX 0.5 and translateX 0.25, the unit range 0..1 maps to 0.25..0.75, which is
        // centred; both axes use the same values, so proportions are kept.
        Matrix.translateM(transformMatrix, 0, translateX, translateX, 0f)

        Matrix.scaleM(
            /* m = */ transformMatrix,
            /* smOffset = */ 0,
            /* x = */ scaleX,
            /* y = */ scaleX,
            /* z = */ 1f
        )
        // The letterbox matrix becomes both the initial transform and the current photo transform.
        setInitialTransformMatrix(transformMatrix)
        setPhotoTransformationMatrix(transformMatrix)
    }

    fun renderWithoutLetterBox() {
        Timber.d("renderDisableLetterBox")
        val identityMatrix = IDENTITY_MATRIX
        val transformMatrix = identityMatrix.clone()
        setInitialTransformMatrix(identityMatrix.clone())
        setPhotoTransformationMatrix(transformMatrix)
    }

    fun resetInitialTransform() {
        setInitialTransformMatrix(IDENTITY_MATRIX.clone())
    }

    /**
     * Returns the stored array itself, whereas getPhotoTransformationMatrix hands out a copy.
     */
    override fun getInitialTransformMatrix(): FloatArray {
        return initialTransformMatrix
    }

    /**
     * function to expose "inverter" matrix, used by texture photo functions
     */
    override fun getInvertedPhotoTransformationMatrix(): FloatArray {
        return invertedPhotoTransformationMatrix
    }

    /**
     * Element 0 is the x scale of a matrix without rotation, e.g. 0.5 after letterboxing a 0.5
     * ratio screen against square content.
     */
    override fun getPhotoScale(): Float {
        return photoTransformationMatrix[0]
    }

    override fun getPhotoTransformationMatrix(): FloatArray {
        return photoTransformationMatrix.clone()
    }

    override fun onRenderablesReset() {
        Timber.d("onRenderablesReset")
        // Only clears the ratio without recomputing, so the next renderable update with any
        // nonzero ratio counts as a change and triggers refreshTransforms.
        contentAspectRatio = 0f
    }

    override fun onLetterboxStateChanged(enabled: Boolean) {
        Timber.d("onLetterboxStateChanged: $enabled")
        // Unlike refreshTransforms, this recomputes even when letterbox is turned off, so
        // disabling it restores the identity transform.
        if (letterboxEnabled != enabled) {
            letterboxEnabled = enabled
            setInitialTransformMatrix(IDENTITY_MATRIX.clone())
            updateLetterbox()
        }
    }

    override
    fun onScreenSizeChanged(width: Int, height: Int) {
        Timber.d("onScreenSizeChanged width = $width and height = $height")
        if (screenRect.width() != width || screenRect.height() != height) {
            screenRect = Rect(0, 0, width, height)
            screenAspectRatio = width.toFloat() / height
            refreshTransforms()
        }
    }

    override fun onSharingRenderableUpdate(renderable: Renderable?) {
        if (renderable != null) {
            val aspectRatio = renderable.getRenderableAspectRatio()
            if (contentAspectRatio != aspectRatio) {
                contentAspectRatio = aspectRatio
                refreshTransforms()
            }
        }
    }

    override fun setInitialTransformMatrix(matrix: FloatArray) {
        // Stores a copy, so later writes to the caller's array do not alter the initial matrix.
        initialTransformMatrix = matrix.clone()
    }

    fun applyPhotoTransformMatrix(matrix: FloatArray) {
        // Matrices are column-major, so elements 12 and 13 are the x and y translation.
        Timber.d("internalSetPhotoTransformMatrix with scale: ${matrix[0]},and translation: ${matrix[12]} : ${matrix[13]}")

        photoTransformationMatrix = matrix.clone()
        // Writes the inverse into the existing array in place rather than allocating a new one.
        Matrix.invertM(invertedPhotoTransformationMatrix, 0, photoTransformationMatrix, 0)
        // Listeners are notified only from here, so matrices filtered out as unchanged raise no
        // event.
        HLGssVideoManager.fireEvent(PhotoTransformationMatrixChangedEvent(), false)
    }

    @Throws(IllegalArgumentException::class)
    override fun setPhotoTransformationMatrix(matrix: FloatArray?) {
        require(matrix != null && matrix.size == 16) {"matrix must be non null and have 16} elements"}
        // Arrays.equals compares contents, so reapplying an identical matrix, as repeated
        // renderWithoutLetterBox calls do, neither recomputes the inverse nor fires an event.
        if (Arrays.equals(matrix, photoTransformationMatrix)) {
            Timber.d("arrays are equal, so skip applying new matrix")
        } else {
            applyPhotoTransformMatrix(matrix)
        }
    }
}
