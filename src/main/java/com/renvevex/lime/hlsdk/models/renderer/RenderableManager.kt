/*
 * Builds at most two renderables, a helper and a receiver, from a StateRenderData snapshot and
 * maps participant ids to them. setup always clears the previous references first. It then decides
 * which side is local from the local participant's role and calls setup on each renderable it
 * created; tearDown tears both down before clearing. The helper is always I420 with the MERGING
 * role, while the receiver is ARGB in photo mode and I420 with the SHARING role otherwise.
 */
package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.libballyhooj.gss.models.RoleType

class RenderableManager {
    companion object {
        /**
         * Every renderable starts at 256x256; I420 frames then pass their own plane sizes on each
         * update.
         */
        const val TEXTURE_WIDTH = 256
        const val TEXTURE_HEIGHT = 256
    }

    /**
     * Null whenever the current render data produced no renderable for that side.
     */
    var helperRenderable: Renderable? = null
        private set
    var receiverRenderable: Renderable? = null
        private set

    private var helperId: String? = null
    private var receiverId: String? = null

    /**
     * Drops references only and calls no tearDown on them; tearDown does that before calling this.
     */
    private fun clear() {
        helperRenderable = null
        receiverRenderable = null

        helperId = null
        receiverId = null
    }

    /**
     * Mirror flags and effect are applied here, before setup is called on the renderable, so the
     * first frame upload already sees them.
     */
    private fun createParticipantRenderable(
        renderParticipant: StateRenderData.RenderParticipant,
        shaderRole: ShaderRole,
        localParticipant: Boolean
    ): RenderableI420 {
        return RenderableI420(shaderRole, TEXTURE_WIDTH, TEXTURE_HEIGHT, localParticipant).apply {
            streamId = renderParticipant.streamId
            updateMirrorX(renderParticipant.isMirrorX)
            updateMirrorY(renderParticipant.isMirrorY)
            updateVideoEffect(renderParticipant.videoEffect)
        }
    }

    /**
     * The id is passed separately because a local helper is keyed by the local participant's id
     * rather than the helper entry's id. When shouldShowStream is false, the helper stays null
     * after the clear.
     */
    private fun setHelper(
        participantId: String,
        renderParticipant: StateRenderData.RenderParticipant,
        localParticipant: Boolean
    ) {
        if (renderParticipant.shouldShowStream) {
            helperId = participantId
            helperRenderable =
                createParticipantRenderable(renderParticipant, ShaderRole.MERGING, localParticipant)
        }
    }

    /**
     * In photo mode, an ARGB receiver is created even when shouldShowStream is false; otherwise
     * that flag decides as for the helper.
     */
    private fun setReceiver(
        renderParticipant: StateRenderData.RenderParticipant,
        isPhotoMode: Boolean,
        localParticipant: Boolean
    ) {
        if (isPhotoMode) {
            receiverId = renderParticipant.id
            receiverRenderable = RenderableARGB(ShaderRole.SHARING, TEXTURE_WIDTH, TEXTURE_HEIGHT, localParticipant)
        } else {
            if (renderParticipant.shouldShowStream) {
                receiverId = renderParticipant.id
                receiverRenderable =
                    createParticipantRenderable(renderParticipant, ShaderRole.SHARING, localParticipant)
            }
        }
    }

    /**
     * Nothing is created when there is no local participant or its role is null. OBSERVER treats
     * both sides as remote, and any other role creates nothing.
     */
    private fun updateFromRenderData(stateRenderData: StateRenderData?) {
        val localParticipant = stateRenderData?.localRenderParticipant ?: return
        val localParticipantRole = localParticipant.role
        if (localParticipantRole != null) {
            val presenter = stateRenderData.receiver
            val helper = stateRenderData.helper
            when (localParticipantRole) {
                RoleType.HELPER -> {
                    // Let's set the local participant's state (Helper)
                    helper?.let {
                        setHelper(localParticipant.id, it, localParticipant = true)
                    }
                    // Let's set the remote participant's (Receiver) state
                    presenter?.let {
                        setReceiver(
                            it,
                            stateRenderData.isPhotoMode,
                            localParticipant = false
                        )
                    }
                }
                RoleType.RECEIVER -> {
                    // Let's set the remote participant's (Helper) state
                    helper?.let { setHelper(it.id, it, localParticipant = false) }
                    // Let's set the local participant's state (Receiver)
                    presenter?.let {
                        setReceiver(
                            it,
                            stateRenderData.isPhotoMode,
                            localParticipant = true
                        )
                    }
                }
                RoleType.OBSERVER -> {
                    // Let's treat the local participant as a remote participant
                    // Let's set the remote participant's (Helper) state
                    helper?.let { setHelper(it.id, it, localParticipant = false) }
                    // Let's set the remote participant's (Presenter) state
                    presenter?.let {
                        setReceiver(
                            it,
                            stateRenderData.isPhotoMode,
                            localParticipant = false
                        )
                    }
                }
                else -> { /* do nothing */
                }
            }
        }
    }

    /**
     * Checked in order, so if both ids were equal the helper would win; null ids never match the
     * non-null argument.
     */
    fun getRenderableFromParticipantId(participantId: String): Renderable? =
        when (participantId) {
            helperId -> helperRenderable
            receiverId -> receiverRenderable
            else -> null
        }

    /**
     * Built anew on each access, helper first, holding only non-null entries.
     */
    val renderables: Array<Renderable> get() =
        arrayOf(helperRenderable, receiverRenderable).filterNotNull().toTypedArray()

    /**
     * Null data leaves both renderables null after the clear.
     */
    fun setup(stateRenderData: StateRenderData?) {
        clear()
        if (stateRenderData == null) {
            return
        }
        updateFromRenderData(stateRenderData)
        helperRenderable?.setup()
        receiverRenderable?.setup()
    }

    fun tearDown() {
        helperRenderable?.tearDown()
        receiverRenderable?.tearDown()
        clear()
    }

}
