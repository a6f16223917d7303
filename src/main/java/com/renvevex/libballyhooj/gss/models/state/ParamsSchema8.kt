/*
 * Adds the AR channel, AR photo metadata, AR tracking status and telestration mode to the session
 * parameters. The constructor decodes each one from raw map values, with empty or zero fallbacks.
 * Setters of the nullable fields never keep null. toString lists the AR fields ahead of the same
 * lines ParamsSchema5 prints.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import java.util.Locale

open class ParamsSchema8 : ParamsSchema5 {
    /**
     * Final and without an initializer, so the single constructor must assign it, which it does
     * from session_ar_channel.
     */
    final override var sessionArChannel: ARChannel

    override var photoArMetaData: PhotoArMetaData? = null
        set(photoArMetaData) {
            // A null write stores PhotoArMetaData built from null rather than null itself.
            field = if (photoArMetaData != null) photoArMetaData else PhotoArMetaData(null)
        }

    override var sessionArTrackingStatus: SessionArTrackingStatus? = null
        set(arTrackingStatus) {
            // A null write stores PROCESSING instead.
            field = if (arTrackingStatus != null) arTrackingStatus else SessionArTrackingStatus.PROCESSING
        }

    /**
     * First set by the constructor from session_telestration_mode, with 0 decoded when the key is
     * missing.
     */
    final override var sessionTelestrationMode: SessionTelestrationMode

    constructor(params: Map<String, Any?>) : super(params) {
        // A missing key passes null into PhotoArMetaData.
        photoArMetaData =
            PhotoArMetaData(params["photo_ar_meta_data"] as Map<String, Any?>?)
        sessionArChannel = ARChannel.fromString(
            if (params.containsKey("session_ar_channel"))
                params["session_ar_channel"] as String?
            else
                ""
        )
        // A missing key decodes 0; a present non-Int value fails the cast.
        sessionArTrackingStatus =
            SessionArTrackingStatus.fromInt(if (params.containsKey("session_ar_tracking_status")) params["session_ar_tracking_status"] as Int else 0)
        sessionTelestrationMode =
            SessionTelestrationMode.fromInt(if (params.containsKey("session_telestration_mode")) params["session_telestration_mode"] as Int else 0)
    }

    /**
     * Builds its own text rather than extending ParamsSchema5's, so its last six lines repeat that
     * format.
     */
    override fun toString(): String {
        val stringBuilder: StringBuilder = StringBuilder(
            ">>>>>>> Params ${javaClass.simpleName}\n"
        )

        stringBuilder.append(String.format(Locale.US, "sessionArChannel \t%s\n", sessionArChannel))
        stringBuilder.append(String.format(Locale.US, "photoArMetaData \t%s\n", photoArMetaData))
        stringBuilder.append(
            String.format(
                Locale.US,
                "sessionArTrackingStatus \t%s\n",
                sessionArTrackingStatus
            )
        )
        stringBuilder.append(
            String.format(
                Locale.US,
                "sessionTelestrationMode \t%s\n",
                sessionTelestrationMode
            )
        )
        stringBuilder.append(String.format(Locale.US, "Photo Mode \t%s\n", usePhotoMode))
        stringBuilder.append(String.format(Locale.US, "Helper \t%s\n", helperId))
        stringBuilder.append(String.format(Locale.US, "Receiver \t%s\n", receiverId))
        stringBuilder.append(String.format(Locale.US, "Observer \t%s\n", observerId))
        stringBuilder.append(String.format(Locale.US, "Frozen \t%s\n", frozen))
        stringBuilder.append(String.format(Locale.US, "Photo State \t%s\n", usePhotoState))

        return stringBuilder.toString()
    }
}
