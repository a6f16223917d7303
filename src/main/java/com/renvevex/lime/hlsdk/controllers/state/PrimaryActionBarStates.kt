/*
 * Builds the shown, on and expanded-menu flags of the six primary action bar buttons from the
 * session state, the local participant, the camera and mic holders, and the selected ButtonType.
 * createPrimaryActionBarState calls one builder per button. Each builder sets isExpandedMenuOpen
 * only when buttonType names its own button, so one build opens at most one menu. Camera and merge
 * are linked: isCameraAvailable needs isMergeAllowed to be false, so the two are never shown
 * together. Some checks read shared values on HLGssVideoManager instead of their arguments.
 */
package com.renvevex.lime.hlsdk.controllers.state

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.controllers.ButtonType
import com.renvevex.lime.hlsdk.models.gss.CameraStateHolder
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.MicStateMachine

class PrimaryActionBarStates {
    /**
     * Each default has all three flags true, matching what createDefaultPrimaryActionBarState
     * passes.
     */
    data class PrimaryActionBarUiState(
        val mainButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
        val shareButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
        val mergeButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
        val participantButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
        val cameraButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
        val microphoneButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
    )

    companion object Factory2 {
        fun createDefaultPrimaryActionBarState(): PrimaryActionBarUiState {
            return (PrimaryActionBarUiState(
                mainButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ), shareButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ), mergeButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ), participantButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ), cameraButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ), microphoneButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                )
            ))
        }

        /**
         * Passes the participant's id to the session state's own role lookup.
         */
        fun getLocalRoleType(
            state: GssSessionState,
            participant: StateParticipant
        ): RoleType {
            return state.getLocalRoleType(participantId = participant.participantId)
        }

        /**
         * Shown only when merge is not offered, the holder can start a camera, and the task field
         * type is LIVE or NONE or the shared local role is FACE_TO_FACE. That role test reads
         * HLGssVideoManager.localRoleType, not the role the given state would report.
         */
        fun isCameraAvailable(
            state: GssSessionState,
            participant: StateParticipant,
            cameraStateMachine: CameraStateHolder
        ): Boolean {
            return !isMergeAllowed(
                state,
                participant
            ) && cameraStateMachine.canStartCamera() && (state.taskFieldType == TaskFieldType.LIVE || state.taskFieldType == TaskFieldType.NONE || HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE)
        }

        /**
         * The builders share no state with each other, so the order of calls here does not change
         * the result.
         */
        fun createPrimaryActionBarState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
            cameraStateMachine: CameraStateHolder,
            micStateMachine: MicStateMachine,
            buttonType: ButtonType
        ): PrimaryActionBarUiState {
            return PrimaryActionBarUiState(
                mainButtonUiState = mainButtonUiState(
                    gssSessionState, buttonType, localParticipant
                ),
                shareButtonUiState = shareButtonUiState(
                    gssSessionState, buttonType, localParticipant
                ),
                mergeButtonUiState = mergeButtonUiState(
                    gssSessionState,
                    buttonType,
                    localParticipant,
                    cameraStateMachine
                ),
                participantButtonUiState = participantButtonUiState(
                    gssSessionState, buttonType, localParticipant
                ),
                cameraButtonUiState = cameraButtonUiState(
                    gssSessionState,
                    buttonType,
                    localParticipant,
                    cameraStateMachine
                ),
                microphoneButtonUiState = microphoneButtonUiState(
                    gssSessionState, buttonType, micStateMachine
                ),
            )
        }

        fun mainButtonUiState(
            state: GssSessionState,
            buttonType: ButtonType,
            participant: StateParticipant
        ): BarButtonUiState {
            // Always shown and never on; only the expanded flag follows buttonType.
            return BarButtonUiState(
                isShown = true,
                isOn = false,
                isExpandedMenuOpen = buttonType == ButtonType.MAIN
            )
        }

        fun cameraButtonUiState(
            state: GssSessionState,
            buttonType: ButtonType,
            participant: StateParticipant,
            cameraStateMachine: CameraStateHolder
        ): BarButtonUiState {
            val cameraStateMachine1 = cameraStateMachine;
            // On follows shouldCameraBeOn, with a null value counted as off. Shown follows
            // isCameraAvailable.
            return BarButtonUiState(
                isShown = isCameraAvailable(state, participant, cameraStateMachine),
                isOn = cameraStateMachine1.shouldCameraBeOn.value == true,
                isExpandedMenuOpen = buttonType == ButtonType.CAMERA
            )
        }

        fun microphoneButtonUiState(
            state: GssSessionState,
            buttonType: ButtonType,
            micStateMachine: MicStateMachine
        ): BarButtonUiState =
            BarButtonUiState(
                isShown = micStateMachine.controlsVisible.value == true,
                isOn = micStateMachine.sendAllowed.value == true,
                isExpandedMenuOpen = buttonType == ButtonType.MIC
            )

        /**
         * Share's on flag uses this, so share is drawn as on for every local role except
         * FACE_TO_FACE.
         */
        fun isLocalRoleNotFaceToFace(
            state: GssSessionState,
            participant: StateParticipant
        ) =
            state.getLocalRoleType(participantId = participant.participantId) != RoleType.FACE_TO_FACE

        fun participantButtonUiState(
            state: GssSessionState,
            buttonType: ButtonType,
            participant: StateParticipant
        ): BarButtonUiState {
            // Never drawn as on. Example: a co-host in a session at state version 8 still has the
            // button hidden.
            return BarButtonUiState(
                isShown = isCoHostSupported(
                    state,
                    participant
                ),
                isOn = false,
                isExpandedMenuOpen = buttonType == ButtonType.PARTICIPANT
            )
        }

        /**
         * On reflects a pending helper camera on the passed holder. Shown goes through
         * isMergeAllowed, which checks the shared HLGssVideoManager camera holder instead.
         */
        fun mergeButtonUiState(
            state: GssSessionState,
            buttonType: ButtonType,
            participant: StateParticipant,
            cameraStateMachine: CameraStateHolder
        ) = BarButtonUiState(
            isShown = isMergeAllowed(state, participant),
            isOn = cameraStateMachine.isHelperCameraPending(),
            isExpandedMenuOpen = buttonType == ButtonType.MERGE
        )

        /**
         * Needs more than one participant and a camera that can start, then filters by task field
         * type. Example: two participants in LIVE where the local role is RECEIVER gives false,
         * and the same two in GHOP give true.
         */
        fun isMergeAllowed(
            state: GssSessionState,
            participant: StateParticipant
        ): Boolean {
            // With a single participant or an empty list, merge is never allowed, whatever the
            // task field type.
            var isAllowed = (state.stateParticipants.size > 1) &&
                    HLGssVideoManager.cameraStateMachine.canStartCamera()
            // This when is used as an expression and has no else, so it must cover every
            // TaskFieldType constant and null. A new constant stops compilation here until it is
            // placed in a branch.
            isAllowed = isAllowed && when (state.taskFieldType) {
                TaskFieldType.GHOP,
                TaskFieldType.GHOD_MARKUP -> true
                TaskFieldType.LIVE, TaskFieldType.FROZEN -> {
                    state.getLocalRoleType(participantId = participant.participantId) != RoleType.RECEIVER
                }

                TaskFieldType.GHOD_NAVIGATION,
                TaskFieldType.SCREEN_SHARING,
                TaskFieldType.NONE,
                null -> false
            }
            return isAllowed
        }

        fun shareButtonUiState(
            state: GssSessionState,
            buttonType: ButtonType,
            participant: StateParticipant
        ): BarButtonUiState {
            // Always shown; on whenever the local role is not FACE_TO_FACE.
            return BarButtonUiState(
                isShown = true,
                isOn = isLocalRoleNotFaceToFace(
                    state,
                    participant
                ),
                isExpandedMenuOpen = buttonType == ButtonType.SHARE
            )
        }

        // Co-host handling needs a session state version of at least 9
        fun isCoHostSupported(
            state: GssSessionState,
            participant: StateParticipant
        ) = participant.isCoHost && state.version >= 9
    }
}
