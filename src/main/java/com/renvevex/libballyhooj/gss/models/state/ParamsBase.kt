/*
 * Gives every Params property a stub. Getters return fixed defaults (null, empty string, false,
 * zero, TWO_D, ARChannel.NONE or an empty float array), and setters only log a warning and drop
 * the value. A subclass overrides just the properties its schema carries, so anything it leaves
 * alone reads as the default and quietly ignores writes. The companion converts between resource
 * ids and URIs under BASE_PHOTO_URI_PATH.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import timber.log.Timber

abstract class ParamsBase : Params {
    override var helperId: String?
        get() = null
        set(value) {
            Timber.w("Setting $value helper in stub ParamsBase")
        }
    override var observerId: String
        get() = ""
        set(value) {
            Timber.w("Setting $value observer in stub ParamsBase")
        }


    override var receiverId: String?
        get() = null
        set(value) {
            Timber.w("Setting $value receiver in stub ParamsBase")
        }

    override var frozen: Boolean
        get() = false
        set(value) {
            Timber.w("Setting $value frozen in stub ParamsBase")
        }

    override var penOnly: Boolean
        get() = false
        set(value) {
            Timber.w("Setting $value penOnly in stub ParamsBase")
        }

    // current photo locks in a session
    override var photoLocks: MutableMap<String, PhotoLockType>?
        get() = null
        set(value) {
            Timber.w("Setting $value photoLocks in stub ParamsBase")
        }
    /**
     * Does nothing, so a lock added through the stub can never be read back.
     */
    override fun addPhotoLock(
            participantId: String,
            photoLockType: PhotoLockType
    ) {
    }

    /**
     * Always null, so a caller cannot tell the stub apart from a participant with no lock.
     */
    override fun removePhotoLock(participantId: String): PhotoLockType? {
        return null
    }

    override var usePhotoInitiator: String?
        get() = null
        set(value) {
            Timber.w("Setting $value usePhotoInitiator in stub ParamsBase")
        }


    override var usePhotoResourceId: String
        get() = ""
        set(value) {
            Timber.w("Setting $value usePhotoResourceId in stub ParamsBase")
        }

    override var photoTransformMatrix: FloatArray?
        get() = floatArrayOf()
        set(value) {
            Timber.w("Setting $value PhotoTransformMatrix in stub ParamsBase")
        }

    override var sessionTelestrationMode: SessionTelestrationMode
        get() = SessionTelestrationMode.TWO_D
        set(value) {
            Timber.w("Setting $value sessionTelestrationMode in stub ParamsBase")
        }

    override var usePhotoMode: PhotoMode?
        get() = null
        set(value) {
            Timber.w("Setting $value usePhotoMode in stub ParamsBase")
        }

    override var sessionArChannel: ARChannel
        get() = ARChannel.NONE
        set(value) {
            Timber.w("Setting $value sessionArChanel in stub ParamsBase")
        }

    override var sessionArTrackingStatus: SessionArTrackingStatus?
        get() = null
        set(value) {
            Timber.w("Setting $value sessionArTrackingStatus in stub ParamsBase")
        }

    override var photoArMetaData: PhotoArMetaData?
        get() = null
        set(value) {
            Timber.w("Setting $value photoArMetaData in stub ParamsBase")
        }

    override var usePhotoState: Int
        get() = 0
        set(value) {
            Timber.w("Setting $value usePhotoState in stub ParamsBase")
        }

    override var shareMode: ShareMode?
        get() = null
        set(value) {
            Timber.w("Setting $value shareMode in stub ParamsBase")
        }

    companion object {
        const val BASE_PHOTO_URI_PATH = "hl://resource"

        @JvmStatic
        fun getResourceIdFromUri(uri: String?): String {
            return if (uri?.contains(BASE_PHOTO_URI_PATH) == true) {
                uri.substring(BASE_PHOTO_URI_PATH.length + 1)
            } else ""
        }

        @JvmStatic
        fun getResourceUriFromResourceId(resourceId: String): String {
            return if (!resourceId.contains(BASE_PHOTO_URI_PATH)) {
                "$BASE_PHOTO_URI_PATH/$resourceId"
            } else {
                resourceId
            }
        }
    }
}
