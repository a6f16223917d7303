/*
 * Extends the schema-7 state with three role parameters: photo AR metadata, session AR tracking
 * status and session telestration mode. Each is handled only after the parent chain returns a
 * negative result, and only for UPDATE. It is stored on the role and then reported to the
 * listener. Because the parent's override has already recomputed the task field type by then,
 * these updates take no part in that pass. Builders produce outgoing commands for the AR metadata
 * and the tracking status.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.opengl.Matrix
import android.text.TextUtils

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

import java.util.Collections

import timber.log.Timber

open class GssSessionStateSchema8 : GssSessionStateSchema7 {
    /**
     * Fixes the version at 8 and logs the state dump once construction finishes.
     */
    constructor(
            docSharing: DocSharing?,
            stateParticipants: Map<String, StateParticipant>,
            role: Role, telestration: Telestration,
            features: List<String>,
            disabledFeatures: List<String>)
            : super(8,
            docSharing,
            stateParticipants,
            role,
            telestration,
            features, disabledFeatures) {
        Timber.d(toString())
    }

    /**
     * For subclasses passing their own version; this constructor does not log.
     */
    constructor(
            version: Int,
            docSharing: DocSharing?,
            stateParticipants: Map<String, StateParticipant>,
            role: Role, telestration: Telestration,
            features: List<String>,
            disabledFeatures: List<String>)
            : super(version,
            docSharing,
            stateParticipants,
            role,
            telestration,
            features, disabledFeatures)

    override fun applyGssStateCommand(
            listener: GssSessionStateChangedListener,
            command: MetaDataStateCommand): Int {
        val result = super.applyGssStateCommand(listener, command)
        // Paths must match exactly, not by prefix. A matching path with an operation other than
        // UPDATE falls through to the -1 return.
        if (result < 0) {
            // Not implemented in schema7 => look at new schemas
            if (TextUtils.equals(command.command.path, "role/params/photo_ar_meta_data") &&
                    command.command.stateOperation == StateOperation.UPDATE) {
                // The parameters must be a map, from which PhotoArMetaData builds itself.
                val metaDataDict = command.command.parameters as Map<String, Any>
                val metaData = PhotoArMetaData(metaDataDict)
                this.role.setPhotoArMetaData(metaData)
                listener.onPhotoArMetaDataChanged(command.participantFrom, metaData)
            } else if (TextUtils.equals(command.command.path, "role/params/session_ar_tracking_status") &&
                    command.command.stateOperation == StateOperation.UPDATE) {
                val newTrackingStatus = SessionArTrackingStatus
                        .fromInt(command.command.parameters as Int)
                this.role.setSessionArTrackingStatus(newTrackingStatus)
                listener.onSessionArTrackingStatusChanged(command.participantFrom, newTrackingStatus)
            } else if (TextUtils.equals(command.command.path, "role/params/session_telestration_mode")
                    && command.command.stateOperation == StateOperation.UPDATE) {
                // The converted mode is asserted non-null with !!, so a null from fromInt throws
                // here. The tracking status above is stored without that check.
                val newTelestrationMode = SessionTelestrationMode
                        .fromInt(command.command.parameters as Int)!!
                this.role.setSessionTelestrationMode(newTelestrationMode)
                listener.onSessionTelestrationModeChanged(command.participantFrom, newTelestrationMode)
            } else {
                return -1
            }
        }
        return 0
    }

    /**
     * Reads and writes go straight to the role; setting this neither builds a command nor notifies
     * a listener.
     */
    override var sessionArTrackingStatus: SessionArTrackingStatus?
        get() = role.getSessionArTrackingStatus()
        set(trackingStatus) {
            this.role.setSessionArTrackingStatus(trackingStatus)
        }

    override val sessionTelestrationMode: SessionTelestrationMode
        get() = role.getSessionTelestrationMode()

    override fun buildUpdatePhotoArMetaDataCommand(metaData: PhotoArMetaData): GssStateCommand {
        val parameterDict = HashMap<String, Any>()

        // Projection Matrix
        var projectionMatrix = metaData.getProjectionMatrix()
        // A missing matrix, or one shorter than 16 values, is replaced by a 4x4 identity matrix. A
        // longer array is cut to its first 16 values by the loop below.
        if (projectionMatrix == null || projectionMatrix.size < 16) {
            projectionMatrix = FloatArray(16)
            Matrix.setIdentityM(projectionMatrix, 0)
        }
        // Pose Matrix
        var poseMatrix = metaData.getPoseMatrix()
        if (poseMatrix == null || poseMatrix.size < 16) {
            poseMatrix = FloatArray(16)
            Matrix.setIdentityM(poseMatrix, 0)
        }

        // Matrices are copied into boxed float lists so the parameter map holds list values under
        // "projection_matrix" and "pose_matrix".
        val projectionMatrixList: MutableList<Float> = ArrayList(16)
        val poseMatrixList: MutableList<Float> = ArrayList(16)
        for (i in 0..15) {
            projectionMatrixList.add(projectionMatrix[i])
            poseMatrixList.add(poseMatrix[i])
        }
        parameterDict["projection_matrix"] =
                projectionMatrixList
        parameterDict["pose_matrix"] =
                poseMatrixList
        // Mirroring
        parameterDict["mirror_x"] = metaData.isMirrorX()
        parameterDict["mirror_y"] = metaData.isMirrorY()
        // The map is wrapped as unmodifiable before being sent; the path matches the incoming
        // branch above.
        return GssStateCommand(
                "role/params/photo_ar_meta_data",
                StateOperation.UPDATE,
                Collections.unmodifiableMap(parameterDict))
    }

    /**
     * Sends the status's integer field in a one-element list, on the same path the incoming
     * handler reads.
     */
    override fun buildUpdateSessionArTrackingStatusCommand(status: SessionArTrackingStatus): GssStateCommand {
        return GssStateCommand(
                "role/params/session_ar_tracking_status",
                StateOperation.UPDATE,
                listOf(status.sessionArTrackingStatus))
    }
}
