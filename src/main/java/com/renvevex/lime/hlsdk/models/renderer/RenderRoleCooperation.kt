/*
 * Draws the cooperation view each frame. After the base render it stops if the local participant
 * is presenting its own screen share. Otherwise it fits a full-screen plane to the screen, draws
 * the sharing frame, then draws telestrations and, when enabled, AR overlays. The sharing frame
 * takes one of two paths: the composer path first merges the sharing renderable with
 * quick-knowledge overlay images into a composition texture, and the direct path binds the first
 * two renderables itself. reset stores the renderables, builds shaders for the sharing and merging
 * roles and sets up the AR and renderable composers, which tearDown releases.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES30
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager

class RenderRoleCooperation(
    renderables: Array<Renderable>
)
    : RenderRole(renderables)
    , RoleCooperationShaderHolder by RoleCooperationShaderHolderImpl()
    , ARComposeHolder by ARComposeHolderImpl()
    , RenderableTelestration by RenderableTelestrationComposer(RenderableTelestrationFrameComposer(FrameBufferHolderImpl())) {

    /**
     * Starts with top 1 and bottom 0, so its height is -1 and the first resizePlane call with a
     * real screen size always replaces it.
     */
    private var planeRect = RectF(0.0f, 1.0f, 1.0f, 0.0f)
    private val plane = DrawablePlane("main", planeRect)

    /**
     * Runs after planeRect and plane are initialised, so shaders and composers exist as soon as
     * the instance is built, without a separate reset call.
     */
    init {
        reset(renderables)
    }

    fun renderARTelestrations2(
        screenRect: Rect
    ) {
        val hlGssVideoLayoutManager = HLGssVideoManager
        // Returns unless the local role is RECEIVER or isFrozen is not false, so a non-receiver
        // with live video draws no AR telestrations.
        if (hlGssVideoLayoutManager.localRoleType.value != RoleType.RECEIVER
            && hlGssVideoLayoutManager.isFrozen == false
        ) return

        TelestrationManager.getInstance().telestrationModelAR.renderARTelestrations(screenRect)
    }

    fun renderSharingFrame(
        screenRect: Rect
    ) {
        val tm = TelestrationManager.getInstance()
        // Any quick-knowledge overlay image switches to the composer path, which draws the sharing
        // renderable with the overlays into a composition texture before the main pass.
        val useComposer = !tm.telestrationModelQKO.overlayImages.isEmpty()

        if (useComposer) {
            val sharingRenderable = findRenderableByRole(role = ShaderRole.SHARING)
            composeRenderableAndQuickKnowledge(sharingRenderable, screenRect)
        }

        // Which shader is used depends on the path: the composed frame is sampled from the
        // composition texture, not from the raw renderables.
        val shader = getShader(useComposer)

        activateShader(shader)

        // Only the composed frame clears and sets its own viewport
        if (useComposer) {
            val clearBits = GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT
            GLES30.glClear(clearBits)

            // The viewport starts at the origin and uses only the rect's size, e.g. 0, 0, 1080,
            // 1920 for a 1080 by 1920 screen, whatever the rect's offset.
            GLES30.glViewport(
                0,
                0,
                screenRect.width(),
                screenRect.height()
            )
        }

        if (useComposer) {
            // The composition texture takes unit 0 and the merging renderable unit 1 with
            // skipScale set. The screen texture is passed as the target of the merge uniforms.
            enableCompositionTexture(shader, textureLocation = 0, rect = planeRect)
            val mergingRenderable = findRenderableByRole(ShaderRole.MERGING)
            mergingRenderable?.let {
                it.enable(shader, textureLocation = 1, rect = planeRect, skipScale = true)
                applyMergeUniforms(it, shader, getScreenTexture())
            }
            plane.render(shader.program())
            findRenderableByRole(ShaderRole.MERGING)?.disable(shader)
            disableCompositionTexture(shader)
        } else {
            // Both renderables go through applyMergeUniforms with the other one as target. It acts
            // only for a MERGING I420 renderable, so only that one sets merge uniforms, and only
            // that one gets skipScale.
            renderables.getOrNull(0)?.let {
                it.enable(shader, textureLocation = 0, rect = planeRect, skipScale = it.shaderRole == ShaderRole.MERGING)
                applyMergeUniforms(it, shader, renderables.getOrNull(1))
            }
            // The second renderable starts after the texture units the first occupies; with the
            // default count of 1 it binds to unit 1.
            val textureLocation = renderables.getOrNull(0)?.getNumberOfLocations() ?: 0

            renderables.getOrNull(1)?.let {
                it.enable(shader, textureLocation = textureLocation, rect = planeRect, skipScale = it.shaderRole == ShaderRole.MERGING)
                applyMergeUniforms(it, shader, renderables.getOrNull(0))
            }

            plane.render(shader.program())

            renderables.getOrNull(0)?.disable(shader)
            renderables.getOrNull(1)?.disable(shader)

            // applyMergeUniforms may have enabled a_TaskFieldCoordinate, so it is disabled after
            // the draw and later draws don't read it.
            val taskFieldCoordinateAttributeHandle = shader.getAttribLocation("a_TaskFieldCoordinate")
            if (taskFieldCoordinateAttributeHandle >= 0) {
                GLES30.glDisableVertexAttribArray(
                    taskFieldCoordinateAttributeHandle
                )
            }
        }
    }

    override fun update() {
        // Pulls the newest buffer from the ring for each of the first two renderables; renderables
        // beyond index 1 are not updated here.
        renderables.getOrNull(0)?.let { BufferManager.readFromRing(it) }
        renderables.getOrNull(1)?.let { BufferManager.readFromRing(it) }
    }

    /**
     * Does nothing unless mergingRenderable has the MERGING role and is a RenderableI420. Each
     * location is checked against -1, which GL returns for a name the shader doesn't declare, so
     * shaders lacking some of these names still draw.
     */
    fun applyMergeUniforms(mergingRenderable: Renderable, shader: Shader, renderableToMerge: Renderable?) {
        if (mergingRenderable.shaderRole != ShaderRole.MERGING || mergingRenderable !is RenderableI420) return

        val mergeBlendUniformHandle = shader.getUniformLocation("u_Blending")
        if (mergeBlendUniformHandle >= 0) {
            GLES30.glUniform1i(
                mergeBlendUniformHandle,
                mergingRenderable.videoEffect
            )
        }

        // The merge source rect is the merging texture's four coordinates, uploaded as one vec4.
        val uMergeSourceTextureRectHandle = shader.getUniformLocation("u_MergeSourceTextureRect")
        if (uMergeSourceTextureRectHandle >= 0) {
            GLES30.glUniform4fv(
                uMergeSourceTextureRectHandle, Renderable.SINGLE_LOCATION,
                mergingRenderable.getPrimaryTexture().coordinates,
                0
            )
        }

        // With a target renderable, its texture matrix, its per-vertex coordinates (two floats
        // each) and its texture rect feed the task-field uniforms and attribute.
        renderableToMerge?.let { renderable ->
            val uTaskFieldMatrixHandle = shader.getUniformLocation("u_TaskFieldMatrix")
            val taskFieldCoordinateAttributeHandle =
                shader.getAttribLocation("a_TaskFieldCoordinate")
            val taskFieldTextureRectHandle = shader.getUniformLocation("u_TaskFieldTextureRect")


            if (uTaskFieldMatrixHandle >= 0) {
                GLES30.glUniformMatrix4fv(
                    uTaskFieldMatrixHandle,
                    Renderable.SINGLE_LOCATION,
                    false,
                    renderable.getPrimaryTextureMatrix(),
                    0
                )
            }

            if (taskFieldCoordinateAttributeHandle >= 0) {
                val buffer = renderable.getPrimaryTextureCoordinates()
                if (null != buffer) {
                    GLES30.glVertexAttribPointer(
                        taskFieldCoordinateAttributeHandle,
                        2,
                        GLES30.GL_FLOAT,
                        false,
                        0,
                        buffer
                    )
                    GLES30.glEnableVertexAttribArray(taskFieldCoordinateAttributeHandle)
                }
            }

            if (taskFieldTextureRectHandle >= 0) {
                GLES30.glUniform4fv(
                    taskFieldTextureRectHandle, Renderable.SINGLE_LOCATION,
                    renderable.getPrimaryTexture().coordinates, 0
                )
            }
        }
    }

    override fun render(
        screenRect: Rect
    ) {
        super.render(screenRect)

        val hlGssVideoManager = HLGssVideoManager
        val screenSharing = hlGssVideoManager.screenSharingState.value
        // When a screen share is active and the local participant is its presenter, nothing beyond
        // the base render is drawn.
        if (screenSharing != null && screenSharing.isScreenSharing && hlGssVideoManager.localParticipant.participantId == screenSharing.presenter) {
            return
        }

        // The plane is resized before the sharing frame is drawn, because that frame passes
        // planeRect to every renderable for its texture matrix.
        resizePlane(screenRect)
        renderSharingFrame(screenRect)
        TelestrationManager.getInstance().render(screenRect)

        if (hlGssVideoManager.isArTelestrationEnabled) {
            renderARTelestrations2(screenRect)
            composeAR()
        }

        // Reports the sharing renderable after each fully drawn frame; it may be null if no
        // renderable has that role.
        hlGssVideoManager.onSharingRenderableUpdate(findRenderableByRole(ShaderRole.SHARING))
    }

    /**
     * Shaders are set up for the new sharing and merging renderables and the AR composer is reset
     * before setup creates shader and composers; the video manager is notified last.
     */
    override fun reset(renderables: Array<Renderable>) {
        this.renderables = renderables
        setupShader(
            findRenderableByRole(role = ShaderRole.SHARING),
            findRenderableByRole(role = ShaderRole.MERGING)
        )
        resetARComposer()
        setup()
        HLGssVideoManager.onRenderablesReset()
    }

    override fun setup() {
        createShader()
        setupARComposer()
        setupRenderableComposer(findRenderableByRole(ShaderRole.SHARING))
    }

    /**
     * Rebuilds only when the size changes: a 1080 by 1920 screen against a plane of that size does
     * nothing, while rotation to 1920 by 1080 replaces both plane position and planeRect.
     */
    fun resizePlane(screenRect: Rect) {
        if (planeRect.width() != screenRect.width().toFloat() || planeRect.height() != screenRect.height().toFloat()) {
            val rect = RectF(screenRect)
            plane.updatePosition(rect = rect)
            planeRect = rect
        }
    }

    /**
     * Releases what setup created, in the same order: shader, AR composer, renderable composer.
     */
    override fun tearDown() {
        clearShader()
        tearDownARComposer()
        tearDownRenderableComposer()
    }
}
