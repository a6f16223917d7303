package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode

/**
 * Role state that is read from and written to a schema-specific params object.
 */
interface Role {
    var shareMode: ShareMode?

    var usePhotoResourceId: String

    var helperId: String

    var frozen: Boolean

    var usePhotoState: Int

    /**
     * Non-null here. Implementations supply a default when their params lack a mode.
     */
    var usePhotoMode: PhotoMode

    var penOnly: Boolean

    var photoTransformationMatrix: FloatArray?

    var usePhotoInitiator: String?

    var photoArMetaData: PhotoArMetaData

    /**
     * Nullable in the interface, although ParamsSchema8 stores PROCESSING in place of null.
     */
    var sessionArTrackingStatus: SessionArTrackingStatus?

    var sessionTelestrationMode: SessionTelestrationMode?

    val receiverId: String?

    val observerId: String?

    val photoLocks: Map<String, PhotoLockType>?

    val roleMode: RoleBase.RoleMode

    fun getRoleTypeFromParticipantId(participantId: String): RoleType?

    fun addPhotoLock(participantId: String, photoLockType: PhotoLockType)

    fun removePhotoLock(participantId: String): PhotoLockType?
}
