/*
 * Process-wide entry point that owns the renderer's managers and forwards render and update calls
 * to a RenderRoleCooperation built over the current renderables. setup and resume create the
 * shader manager first, then the renderable manager from HLGssVideoManager.stateRenderData, then
 * start telestration and build the cooperation. pause and tearDown release these in nearly reverse
 * order. Renderable changes are deferred: updateRenderables only raises a flag, and the next
 * update() resets the cooperation.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import timber.log.Timber

object RenderModel {

    var shaderManager : ShaderManager? = null
        private set

    private var renderRoleCooperation: RenderRoleCooperation? = null

    // Set when the renderables were updated and the cooperation needs a reset.
    private var renderablesChanged: Boolean = false

    var renderableManager: RenderableManager? = null
        private set

    /**
     * Does nothing while renderableManager is null; otherwise it builds the cooperation over its
     * renderables and sets it up, so it must run after the renderable manager exists.
     */
    private fun setupCooperation() {
        renderableManager?.let {
            renderRoleCooperation = RenderRoleCooperation(it.renderables)
                .also { cooperation -> cooperation.setup() }
        }
    }

    /**
     * Differs from tearDown only in pausing telestration instead of tearing it down; the shader
     * manager is released last, after everything that draws with it.
     */
    fun pause() {
        Timber.v("pause")
        renderRoleCooperation?.tearDown()
        renderableManager?.tearDown()
        renderableManager = null
        TextureManager.tearDown()
        TelestrationManager.getInstance().pause()
        shaderManager?.tearDown()
        shaderManager = null
    }

    fun resume() {
        Timber.v("resume")

        shaderManager = ShaderManager()
            .also { shaderManager -> shaderManager.setup() }

        renderableManager = RenderableManager()
            .also { renderableManager -> renderableManager.setup(HLGssVideoManager.stateRenderData) }

        TelestrationManager.getInstance().resume()

        setupCooperation()
    }

    /**
     * No-op until a cooperation has been built.
     */
    fun render(rect: Rect) {
        renderRoleCooperation?.render(rect)
    }

    fun setParticipantMirrorX(participantId: String, mirrorX: Boolean) {
        // Returns silently when there is no manager, no renderable for the id, or the renderable
        // is not a RenderableI420; the other two setters follow the same pattern.
        val renderable =
            renderableManager?.getRenderableFromParticipantId(participantId) ?: return

        val renderableI420 = renderable as? RenderableI420
            ?: return

        renderableI420.updateMirrorX(mirrorX)
    }

    fun setParticipantMirrorY(participantId: String, mirrorY: Boolean) {
        val renderable =
            renderableManager?.getRenderableFromParticipantId(participantId) ?: return

        val renderableI420 = renderable as? RenderableI420
            ?: return

        renderableI420.updateMirrorY(mirrorY)
    }

    fun setParticipantVideoEffect(participantId: String, videoEffect: Int) {
        val renderable =
            renderableManager?.getRenderableFromParticipantId(participantId) ?: return

        val renderableI420 = renderable as? RenderableI420
            ?: return

        renderableI420.updateVideoEffect(videoEffect)
    }

    fun setup() {
        Timber.v("setup")

        shaderManager = ShaderManager()
            .also { shaderManager -> shaderManager.setup() }

        renderableManager = RenderableManager()
            .also { renderableManager -> renderableManager.setup(HLGssVideoManager.stateRenderData) }

        TelestrationManager.getInstance().setup()

        setupCooperation()
    }

    fun tearDown() {
        Timber.v("tearDown")
        renderRoleCooperation?.tearDown()

        renderableManager?.tearDown()
        renderableManager = null
        TextureManager.tearDown()
        TelestrationManager.getInstance().tearDown()

        shaderManager?.tearDown()
        shaderManager = null
    }

    fun update() {
        renderRoleCooperation?.let {
            if (renderablesChanged) {
                // Throws IllegalStateException if the flag was set but the renderable manager has
                // since been released.
                it.reset(renderableManager?.renderables
                    ?: error("Trying to reset with null renderableManager")
                )
                renderablesChanged = false
            }
            // Runs on every call, after any pending reset.
            it.update()
        }
    }

    fun updateRenderables(stateRenderData: StateRenderData) {
        Timber.d("updateRenderables with $stateRenderData")
        // Ignored when no renderable manager exists; otherwise the cooperation is reset on the
        // next update() call, not here.
        renderableManager?.apply {
            setup(stateRenderData)
            renderablesChanged = true
        }
    }

}
