/*
 * Builds TelestrationDrawableKnowledge stickers from injected dependencies: an attachment
 * repository, a coroutine scope, a context and the host callbacks. Each sticker gets a
 * TextureProviderImpl tied to the shared TextureManager and a fresh PlaneHolderImpl. A sticker
 * made from a local Uri gets a random uid, the local participant as owner and no initial pose. A
 * sticker made from a received OverlayImage keeps that image's resource id, owner, id and pose.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.content.Context
import android.net.Uri
import com.renvevex.libballyhooj.gss.models.OverlayImage
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks
import com.renvevex.lime.hlsdk.models.renderer.TextureManager
import com.renvevex.lime.hlsdk.models.renderer.TextureProviderImpl
import com.renvevex.lime.hlsdk.models.renderer.TextureResource
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ModelMatrixHolderImpl
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.PlaneHolderImpl
import kotlinx.coroutines.CoroutineScope
import java.util.UUID
import javax.inject.Inject

class DrawableKnowledgeFactory @Inject constructor(
    @Gss val gssResourceRepository: AttachmentRepository,
    val externalScope: CoroutineScope,
    val context: Context,
    val gssNetworkFacade: GssHostCallbacks) {

    /**
     * The TextureResource has no resource id here, so the texture is loaded from the Uri. Because
     * a new UUID is drawn on every call, two calls with the same Uri still give two separate
     * stickers.
     */
    fun create(uri: Uri, zIndex: Int, mimeType: String): TelestrationDrawableKnowledge {
        return TelestrationDrawableKnowledge(
            TextureProviderImpl(
                TextureManager, gssResourceRepository, externalScope, context,
                TextureResource(null, uri, mimeType)),
            gssNetworkFacade.getLocalParticipant().getParticipantId(),
            UUID.randomUUID().toString(),
            zIndex,
            ModelMatrixHolderImpl(null),
            PlaneHolderImpl())
    }

    /**
     * The sticker keeps the OverlayImage's id and pose instead of getting a new uid. A later
     * update for that id can therefore reach the same drawable. An id that is not a String throws
     * ClassCastException at the cast.
     */
    fun create(overlayImage: OverlayImage, zIndex: Int): TelestrationDrawableKnowledge {
        return TelestrationDrawableKnowledge(
            TextureProviderImpl(
                TextureManager, gssResourceRepository, externalScope, context,
                TextureResource(overlayImage.resourceId, null, overlayImage.mimeType)),
            overlayImage.owner,
            overlayImage.id as String,
            zIndex,
            ModelMatrixHolderImpl(overlayImage.pose),
            PlaneHolderImpl())
    }
}
