/*
 * Declares the mutable session parameters shared across schema versions: helper, receiver and
 * observer ids, frozen and pen-only flags, telestration mode, photo locks, photo-sharing state, AR
 * channel and tracking data, and share mode. An implementation may store these or, as ParamsBase
 * does, answer with fixed defaults.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode

interface Params {
    var receiverId: String?
    var helperId: String?
    var observerId: String
    var frozen: Boolean
    var penOnly: Boolean
    var sessionTelestrationMode: SessionTelestrationMode

    /**
     * Nullable, so callers must handle an absent map as well as an empty one.
     */
    var photoLocks: MutableMap<String, PhotoLockType>?
    fun addPhotoLock(participantId: String, photoLockType: PhotoLockType)
    fun removePhotoLock(participantId: String): PhotoLockType?
    var usePhotoInitiator: String?
    var usePhotoResourceId: String
    var photoTransformMatrix: FloatArray?
    var usePhotoMode: PhotoMode?
    var sessionArChannel: ARChannel
    var sessionArTrackingStatus: SessionArTrackingStatus?
    var photoArMetaData: PhotoArMetaData?
    var usePhotoState: Int
    var shareMode: ShareMode?
}
