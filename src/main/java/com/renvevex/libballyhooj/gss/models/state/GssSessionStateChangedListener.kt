/*
 * Callback contract with one method per kind of session state change: telestration, role and
 * photo, participant fields, document sharing and AR state. Participant callbacks pass the
 * participant id and the new value. Most session-wide callbacks pass a from string together with
 * the new value. The only nullable parameters are the participant in onParticipantDeleted and the
 * status in onSessionArTrackingStatusChanged.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateParticipant

/**
 * Told of each change that a state command makes to the session state.
 */
interface GssSessionStateChangedListener {
    fun onTelestrationChanged(from: String, isNew: Boolean)
    fun onTelestrationCleared(from: String)
    fun onTelestration2dCleared(from: String)
    fun onTelestration3dCleared(from: String)
    fun onTelestrationDeleted(from: String, id: String)
    fun onQkoCreated(from: String, id: String)
    fun onRoleModeChanged(same: Boolean)
    fun onFreezeChanged()
    fun onParticipantCameraOnOffChanged(participantId: String, cameraOn: Boolean)
    fun onParticipantVideoProfileChanged(participantId: String, videoProfile: Int)
    fun onParticipantStatusChanged(participantId: String, status: String)
    fun onParticipantAdded(participant: StateParticipant)
    /**
     * The participant may be null, so implementers cannot always read its id here.
     */
    fun onParticipantDeleted(participant: StateParticipant?)
    fun onParticipantVideoEstablishedTimeChanged(participantId: String, videoEstablishedTime: Int)
    /**
     * The HLCallQuality already has its Status resolved, so an unmatched code arrives as UNKNOWN
     * rather than null.
     */
    fun onCallQualityChanged(from: String, callQuality: HLCallQuality)
    fun onTaskFieldChanged(taskFieldType: TaskFieldType)
    fun onScreenSharingChanged(from: String, screenSharing: ScreenSharing)
    fun onParticipantVideoEffectChanged(participantId: String, videoEffect: Int)
    fun onUsePhotoStateChanged(photoMode: PhotoMode)
    fun onFeaturesChanged(features: List<Feature>)
    fun onDisabledFeaturesChanged()
    fun onParticipantMirrorXChanged(participantId: String, mirrorX: Boolean)
    fun onParticipantMirrorYChanged(participantId: String, mirrorY: Boolean)
    fun onParticipantStreamIdChanged(participantId: String, streamId: String)
    fun onPhotoLockAcquired(participantId: String, photoLockType: PhotoLockType)
    fun onPhotoTransformMatrixChanged(from: String, matrix: FloatArray)
    fun onParticipantViewWindowChanged(participantId: String, viewWindow: FloatArray)
    fun onDocSharingChanged(from: String, docSharingMode: DocSharingMode)
    fun onDocSharingModeChanged(from: String, docSharingMode: DocSharingMode)
    fun onDocSharingPageChanged(from: String, page: Int)
    /**
     * Unlike the other doc sharing page callbacks, page arrives here as a String, not an Int.
     */
    fun onDocSharingParticipantPageShowingUpdated(participantId: String, page: String)
    fun onDocSharingCurrentPageChanged(from: String, page: Int)
    fun onParticipantArCapableChanged(participantId: String, arCapable: Boolean)
    fun onParticipantCameraTypeChanged(participantId: String, cameraType: CameraType)
    fun onPhotoArMetaDataChanged(from: String, metaData: PhotoArMetaData)
    /**
     * Implementers must handle a null status; SessionArTrackingStatus.fromInt yields null for any
     * code outside 0 to 3.
     */
    fun onSessionArTrackingStatusChanged(from: String, status: SessionArTrackingStatus?)
    /**
     * mode is non-null, matching SessionTelestrationMode.fromInt, which falls back to TWO_D rather
     * than returning null.
     */
    fun onSessionTelestrationModeChanged(from: String, mode: SessionTelestrationMode)
    fun onParticipantMicOnChanged(participantId: String, micOn: Boolean)
    fun onParticipantIsCoHostChanged(participantId: String, coHost: Boolean)
    fun onParticipantJoinedAtChanged(participantId: String, joinedAt: Double)
    fun onParticipantAvatarUrlChanged(participantId: String, avatarUrl: String)
    fun onParticipantTitleChanged(participantId: String, title: String)
}
