/*
 * Builds the shown and on/off flags of three on-screen buttons (freeze, camera swap, screen
 * capture) from the session state, the local participant and the camera holder.
 * createOnScreenUiState calls one builder per button, and each builder takes its shown flag from a
 * predicate in the same companion. Nothing is stored between calls. canSwapCamera reads
 * HLGssVideoManager's shared task field type instead of the passed state, so its answer depends on
 * that shared value at call time. Only the defaults set isExpandedMenuOpen to true; every builder
 * sets it to false.
 */
package com.renvevex.lime.hlsdk.controllers.state

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.controllers.ButtonType
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.gss.CameraStateHolder
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

class OnScreenStates {
    /**
     * Every constructor default has all three flags true, the same values
     * createDefaultOnScreenState passes explicitly.
     */
    data class OnScreenUiState(
        val freezeButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
        val swapCameraButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
        val screenCaptureButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true, isOn = true, isExpandedMenuOpen = true
        ),
    ) {
        /**
         * These getters return the same objects as the constructor properties, so the two names
         * for each button always agree.
         */
        val freezeButtonState: BarButtonUiState get() = freezeButtonUiState
        val cameraSwapButtonState: BarButtonUiState get() = swapCameraButtonUiState
        val screenCaptureButtonState: BarButtonUiState get() = screenCaptureButtonUiState
    }

    companion object Factory2 {
        fun createDefaultOnScreenState(): OnScreenUiState {
            return (OnScreenUiState(
                freezeButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ),
                swapCameraButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ),
                screenCaptureButtonUiState = BarButtonUiState(
                    isShown = true, isOn = true, isExpandedMenuOpen = true
                ),
            ))
        }

        /**
         * True only for FROZEN and LIVE; any other task field type, including null, gives false.
         */
        fun isFrozenOrLive(state: GssSessionState) =
            (state.taskFieldType == TaskFieldType.FROZEN || state.taskFieldType == TaskFieldType.LIVE)

        /**
         * Shown only in FROZEN or LIVE, and drawn as on whenever the session reports frozen. A
         * frozen session in any other task field type keeps the button hidden.
         */
        fun freezeButtonUiState(
            state: GssSessionState,
            participant: StateParticipant
        ): BarButtonUiState {
            return BarButtonUiState(
                isShown = isFrozenOrLive(state),
                isOn = state.frozen,
                isExpandedMenuOpen = false
            )
        }

        fun createOnScreenUiState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
            cameraStateMachine: CameraStateHolder,
            buttonType: ButtonType
        ): OnScreenUiState {
            return OnScreenUiState(
                freezeButtonUiState = freezeButtonUiState(gssSessionState, localParticipant),
                swapCameraButtonUiState = swapCameraButtonUiState(cameraStateMachine),
                screenCaptureButtonUiState = screenCaptureButtonUiState(
                    gssSessionState,
                    localParticipant
                ),
            )
        }

        /**
         * Never drawn as on; only visibility varies, through canSwapCamera.
         */
        fun swapCameraButtonUiState(cameraStateMachine: CameraStateHolder): BarButtonUiState =
            BarButtonUiState(
                isShown = canSwapCamera(cameraStateMachine),
                isOn = false,
                isExpandedMenuOpen = false
            )

        /**
         * All four must hold: the holder can start a camera, shouldCameraBeOn is true (null counts
         * as false), the holder is in the receiver role, and the shared task field type is LIVE.
         * The last test reads HLGssVideoManager, not a session state argument.
         */
        fun canSwapCamera(cameraStateMachine: CameraStateHolder) =
            cameraStateMachine.canStartCamera() && cameraStateMachine.shouldCameraBeOn.value == true && cameraStateMachine.isReceiverRole() && HLGssVideoManager.taskFieldTypeLiveData.value == TaskFieldType.LIVE

        fun screenCaptureButtonUiState(
            state: GssSessionState,
            participant: StateParticipant
        ): BarButtonUiState =
            BarButtonUiState(
                isShown = isScreenCaptureAllowed(state, participant),
                isOn = false,
                isExpandedMenuOpen = false
            )

        /**
         * The task field type decides first, and the screen_capture permission is checked only
         * when that gives true, because && short-circuits. Types not listed fall to else and give
         * false.
         */
        fun isScreenCaptureAllowed(
            state: GssSessionState,
            participant: StateParticipant
        ): Boolean =
            when (state.taskFieldType) {
                TaskFieldType.LIVE,
                TaskFieldType.FROZEN,
                TaskFieldType.GHOP,
                TaskFieldType.GHOD_MARKUP -> {
                    true
                }

                TaskFieldType.SCREEN_SHARING -> {
                    // Hidden only while sharing is active and the local participant is the
                    // presenter. If screenSharing is null, the inner test is false and the button
                    // shows. Example: isScreenSharing true with a presenter equal to the local id
                    // gives !(true) = false.
                    !(state.screenSharing?.isScreenSharing == true && state.screenSharing?.presenter == participant.participantId)
                }

                else -> {
                    false
                }
            } && HLPermissions.check("screen_capture")
    }
}
