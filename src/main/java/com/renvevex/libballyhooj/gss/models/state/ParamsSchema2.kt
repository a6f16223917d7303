/*
 * Holds the photo-sharing part of a session's parameters on top of ParamsSchema1: the photo state
 * number, the initiator, the resource URI and the per-participant photo locks. The map constructor
 * reads these from raw keyed values and fills in 0, an empty string or an empty concurrent map
 * when keys are absent. The assign and current method pairs write and read the same backing fields
 * as the overridden properties.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.PhotoLockType
import java.util.concurrent.ConcurrentHashMap

open class ParamsSchema2 : ParamsSchema1 {

    override var photoLocks: MutableMap<String, PhotoLockType>? = null

    override var usePhotoState = 0
    private var usePhotoResourceUri: String = ""
    override var usePhotoInitiator: String? = null

    // Resource URIs are reduced to their resource id
    override var usePhotoResourceId: String
        get() = if (usePhotoResourceUri.contains("hl://resource")) {
            // Only values containing the resource marker go through ParamsBase; anything else,
            // including the empty default, is returned as stored.
            ParamsBase.getResourceIdFromUri(usePhotoResourceUri)
        } else {
            usePhotoResourceUri
        }
        set(value) {
            usePhotoResourceUri = value
        }

    constructor(params: Map<String, Any?>) : super(params) {
        // A missing key gives 0; a value that is present but not an Int fails the cast.
        usePhotoState = if (params.containsKey("use_photo")) params["use_photo"] as Int else 0
        // A missing key gives an empty string, not null, but an explicit null is kept.
        usePhotoInitiator =
            if (params.containsKey("use_photo_initiator")) params["use_photo_initiator"] as String? else ""

        // A null photo_uri leaves the URI at its empty default.
        if (params.containsKey("photo_uri")) {
            usePhotoResourceUri = params["photo_uri"] as String? ?: ""
        }

        photoLocks = ConcurrentHashMap<String, PhotoLockType>(0)
    }

    constructor() : super()

    fun assignPhotoLocks(joinedLocks: MutableMap<String, PhotoLockType>?) {
        photoLocks = joinedLocks
    }

    fun assignUsePhotoState(newUsePhoto: Int) {
        usePhotoState = newUsePhoto
    }

    fun assignUsePhotoResourceId(newUsePhotoResourceUri: String) {
        usePhotoResourceUri = newUsePhotoResourceUri
    }

    fun assignUsePhotoInitiator(newUsePhotoInitiator: String?) {
        usePhotoInitiator = newUsePhotoInitiator
    }

    fun currentPhotoLocks(): MutableMap<String, PhotoLockType>? {
        return photoLocks
    }

    fun currentUsePhotoResourceUri(): String {
        return usePhotoResourceUri
    }

    fun currentUsePhotoInitiator(): String? {
        return usePhotoInitiator
    }

    fun currentUsePhotoState(): Int {
        return usePhotoState
    }
}
