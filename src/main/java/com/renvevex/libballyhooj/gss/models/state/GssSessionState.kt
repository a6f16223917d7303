/*
 * Declares the contract for a session's shared state. Callers read roles, participants, photo,
 * document-sharing, screen-sharing, telestration, feature and call-quality fields. Incoming
 * changes arrive through applyGssStateCommand, and outgoing changes are requested through the
 * build methods, one per kind of update. Every build method returns a nullable GssStateCommand, so
 * an implementation may produce no command for a request.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.util.SparseArray
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

interface GssSessionState {
    /**
     * Takes the incoming command together with a listener for the resulting changes; the meaning
     * of the returned Int is left to implementations.
     */
    fun applyGssStateCommand(listener: GssSessionStateChangedListener, command: MetaDataStateCommand): Int
    /**
     * Writable as a whole map keyed by String; addStateParticipant adds a single entry instead.
     */
    var stateParticipants: Map<String, StateParticipant>
    fun addStateParticipant(stateParticipant: StateParticipant)

    /**
     * All three role holders are nullable, so any of them may be unassigned.
     */
    val observerId: String?
    val helperId: String?
    val receiverId: String?
    val penOnly: Boolean
    val photoLocks: Map<String, PhotoLockType>?
    val photoMode: PhotoMode?
    val inPhotoMode: Boolean
    /**
     * Per-participant queries take an id rather than a participant object.
     */
    fun isParticipantCameraOn(participantId: String): Boolean
    /**
     * The return type is non-null, so an implementation must yield some RoleType for every id
     * passed in.
     */
    fun getLocalRoleType(participantId: String): RoleType
    val maxParticipantAllowed: Int
    val recordingEnabled: Boolean
    val docSharingEnabled: Boolean
    val screenSharingEnabled: Boolean
    val screenSharing: ScreenSharing?
    val shareMode: ShareMode?
    val photoTransformationMatrix: FloatArray?
    val sessionTelestrationMode: SessionTelestrationMode?
    val usePhotoState: Int
    /**
     * Writable, unlike usePhotoState; the resource id cannot be null while the initiator can.
     */
    var usePhotoResourceId: String
    var usePhotoInitiator: String?
    val frozen: Boolean
    val photoLockRequired: Boolean
    /**
     * Writable and non-null, so a value must exist even before any video has been shared.
     */
    var lastSharedVideo: LastSharedVideo
    /**
     * These members flatten the document-sharing state; the page counts and docSharingMode are
     * non-null, while the uuid, presenter, page map and showing map may be null.
     */
    val docSharingUuid: String?
    val docSharingPresenterParticipantId: String?
    val docSharingCurrentPage: Int
    val docSharingTotalPages: Int
    val docSharingParticipantPageShowing: Map<String, Int>?
    val docSharingPages: SparseArray<String>?
    val docSharingMode: DocSharingMode
    /**
     * Both feature lists allow null elements, so code iterating them must handle null entries.
     */
    val disabledFeatures: List<Feature?>
    val features: List<Feature?>
    val telestration: Telestration?
    val callQuality: HLCallQuality
    val threePartyCallEnabled: Boolean
    val callCenterModeEnabled: Boolean
    val panZoomOnPhotoEnabled: Boolean
    val messagingEnabled: Boolean
    val giveHelpOnPhotoEnabled: Boolean
    val telestrationOnFieldEnabled: Boolean
    val taskFieldType: TaskFieldType?
    fun shouldShowCurrentUserNeedsUpgradeMessage(participantId: String): Boolean
    /**
     * Both upgrade-message checks take a participant id and answer a yes or no for that
     * participant.
     */
    fun shouldShowOtherUserNeedsUpgradeMessage(participantId: String): Boolean
    /**
     * Nullable and writable, so the tracking status may be unknown or replaced directly.
     */
    var sessionArTrackingStatus: SessionArTrackingStatus?
    fun buildUpdateFreezeCommand(frozen: Boolean): GssStateCommand?
    fun buildUpdateViewWindowCommand(participantId: String, width: Float, height: Float): GssStateCommand?
    fun buildUpdateCallProfileCommand(participantId: String, callProfile: Int): GssStateCommand?
    fun buildUpdateVideoEffectCommand(participantId: String, videoEffect: Int): GssStateCommand?
    fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand?
    fun buildUpdateRoleCommand(role: RoleType, localId: String, mode: String): GssStateCommand?
    fun buildUpdateUsePhotoCommand(state: Int): GssStateCommand?
    fun buildUpdatePhotoUriCommand(resourceId: String): GssStateCommand?
    fun buildUpdateSessionArTrackingStatusCommand(status: SessionArTrackingStatus): GssStateCommand?
    fun buildUpdatePhotoArMetaDataCommand(metaData: PhotoArMetaData): GssStateCommand?
    fun buildUpdateCoopRolesCommand(helperId: String, receiverId: String): GssStateCommand?
    fun buildUpdatePhotoModeCommand(mode: PhotoMode): GssStateCommand?
    fun buildUpdatePhotoTransformMatrixCommand(matrix: FloatArray): GssStateCommand?
    fun buildUpdateResourceStateCommand(resourceId: String, resourceState: Int): GssStateCommand?
    fun buildUpdateCallQualityCommand(participantId: String, callQuality: Int): GssStateCommand?
    fun buildUpdateOpenTokStreamIdCommand(participantId: String, streamId: String): GssStateCommand?
    fun buildUpdateMicOnCommand(participantId: String, micOn: Boolean): GssStateCommand?
    fun buildUpdateCameraStatusCommand(participantId: String, cameraOn: Boolean): GssStateCommand?
    fun buildUpdateVideoEstablishedTimeCommand(participantId: String, videoEstablishedTime: Int): GssStateCommand?
    fun buildUpdateCameraTypeCommand(participantId: String, cameraType: String): GssStateCommand?
    fun buildUpdateMirrorXCommand(participantId: String, isMirrorX: Boolean): GssStateCommand?
    fun buildUpdateMirrorYCommand(participantId: String, isMirrorY: Boolean): GssStateCommand?
    fun buildUpdateArCapableCommand(participantId: String, isArCapable: Boolean): GssStateCommand?
    fun buildClearAllTelestrationCommand(): GssStateCommand?
    val version: Int
}
