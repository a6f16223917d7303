/*
 * Builds snapshots of the secondary action bar's button states, each holding visibility, an on
 * flag and an expanded-menu flag. The factory derives these flags from several inputs: the session
 * state, the local participant's role, the button whose menu is open, the selected telestration
 * mode, and whether the shared TelestrationManager holds any telestration.
 * createSecondaryActionBarUiState combines these rules into one state.
 * createDefaultSecondaryUiState sets every flag to true. One factory instance is shared through
 * FACTORY.
 */
package com.renvevex.lime.hlsdk.controllers.state

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.controllers.ButtonType
import com.renvevex.lime.hlsdk.controllers.TelestrationMode
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.views.ColorOption
import com.renvevex.lime.hlsdk.views.TelestrationTool

class BarUiState {

  /**
   * The constructor defaults are not the same as the factory default. Here the annotation, QKO and
   * edit-QKO buttons get false as their second argument, while createDefaultSecondaryUiState turns
   * on every flag of every button.
   */
  data class SecondaryActionBarUiState constructor(
    val chatButtonUiState: BarButtonUiState = BarButtonUiState(true, true, true),
    val eraseButtonUiState: BarButtonUiState = BarButtonUiState(true, true, true),
    val undoButtonUiState: BarButtonUiState = BarButtonUiState(true, true, true),
    val annotationButtonUiState: BarButtonUiState = BarButtonUiState(true, false, true),
    val qKOButtonUiState: BarButtonUiState = BarButtonUiState(true, false, true),
    val editQKOButtonUiState: BarButtonUiState = BarButtonUiState(true, false, true),
    val annotationTool: TelestrationTool? = TelestrationTool.PEN,
    val annotationColor: ColorOption? = ColorOption.RED
  ) {
    /**
     * These lowercase-spelled getters return the same object as the matching constructor property,
     * so both spellings always agree.
     */
    val qkoButtonUiState: BarButtonUiState get() = qKOButtonUiState
    val editQkoButtonUiState: BarButtonUiState get() = editQKOButtonUiState
  }

  class BarUiStateFactory {

    fun createDefaultSecondaryUiState(): SecondaryActionBarUiState =
      SecondaryActionBarUiState(
        chatButtonUiState = BarButtonUiState(
          isShown = true,
          isOn = true,
          isExpandedMenuOpen = true
        ),
        eraseButtonUiState = BarButtonUiState(
          isShown = true,
          isOn = true,
          isExpandedMenuOpen = true
        ),
        undoButtonUiState = BarButtonUiState(
          isShown = true,
          isOn = true,
          isExpandedMenuOpen = true
        ),
        annotationButtonUiState = BarButtonUiState(
          isShown = true,
          isOn = true,
          isExpandedMenuOpen = true
        ),
        qKOButtonUiState = BarButtonUiState(
          isShown = true,
          isOn = true,
          isExpandedMenuOpen = true
        ),
        editQKOButtonUiState = BarButtonUiState(
          isShown = true,
          isOn = true,
          isExpandedMenuOpen = true
        ),
        annotationTool = TelestrationTool.PEN,
        annotationColor = ColorOption.RED
      )

    /**
     * The erase button uses the QKO rule, so the erase and QKO buttons always end up with equal
     * state. The annotation button uses createBarButtonUiState, which depends on the field type.
     * It does not use createAnnotationButtonUiState.
     */
    fun createSecondaryActionBarUiState(
      gssSessionState: GssSessionState,
      localParticipant: StateParticipant,
      telestrationTool: TelestrationTool?,
      telestrationColor: ColorOption,
      buttonType: ButtonType?,
      undoButtonEnabled: Boolean,
      editQKOTelestrationEnabled: Boolean,
      optionSelected: TelestrationMode,
      telestrationModeEnabled: Boolean
    ): SecondaryActionBarUiState =
      SecondaryActionBarUiState(
        chatButtonUiState = createChatButtonUiState(gssSessionState, buttonType),
        eraseButtonUiState = createQkoButtonUiState(gssSessionState, localParticipant),
        undoButtonUiState = createUndoButtonUiState(gssSessionState, undoButtonEnabled),
        annotationButtonUiState = createBarButtonUiState(
          gssSessionState,
          buttonType,
          optionSelected,
          telestrationModeEnabled
        ),
        qKOButtonUiState = createQkoButtonUiState(gssSessionState, localParticipant),
        editQKOButtonUiState = createEditQkoButtonUiState(
          editQKOTelestrationEnabled,
          optionSelected
        ),
        annotationTool = telestrationTool,
        annotationColor = telestrationColor
      )

    /**
     * The button is shown only when edit-QKO telestration is enabled. It is on only while the mode
     * is EDIT_QKO, and its menu is never expanded.
     */
    fun createEditQkoButtonUiState(
      editQKOTelestrationEnabled: Boolean,
      optionSelected: TelestrationMode
    ): BarButtonUiState =
      BarButtonUiState(
        isShown = editQKOTelestrationEnabled,
        isOn = isOptionSelected(optionSelected, TelestrationMode.EDIT_QKO),
        isExpandedMenuOpen = false
      )

    fun isOptionSelected(
      optionSelected: TelestrationMode,
      otherSelected: TelestrationMode
    ) = optionSelected == otherSelected

    /**
     * The button is visible only when the session allows messaging and is never on. A null
     * buttonType, or any value other than CHAT, leaves the menu closed.
     */
    fun createChatButtonUiState(
      gssSessionState: GssSessionState,
      buttonType: ButtonType?
    ): BarButtonUiState =
      BarButtonUiState(
        isShown = gssSessionState.messagingEnabled,
        isOn = false,
        isExpandedMenuOpen = buttonType == ButtonType.CHAT
      )

    /**
     * Screen sharing hides the button even when undo is enabled. For example, undoButtonEnabled
     * true with SCREEN_SHARING gives isShown false.
     */
    fun createUndoButtonUiState(
      gssSessionState: GssSessionState,
      undoButtonEnabled: Boolean
    ): BarButtonUiState =
      BarButtonUiState(
        isShown = undoButtonEnabled &&
          gssSessionState.taskFieldType != TaskFieldType.SCREEN_SHARING,
        isOn = false,
        isExpandedMenuOpen = false
      )

    /**
     * The button is hidden when the field type is SCREEN_SHARING or NONE and shown for any other
     * type. Being on needs both conditions. For example, TELESTRATION_TOOL selected with
     * telestrationModeEnabled false gives isOn false.
     */
    fun createBarButtonUiState(
      gssSessionState: GssSessionState,
      buttonType: ButtonType?,
      optionSelected: TelestrationMode,
      telestrationModeEnabled: Boolean
    ): BarButtonUiState =
      BarButtonUiState(
        isShown = when (gssSessionState.taskFieldType) {
          TaskFieldType.SCREEN_SHARING -> {
            false
          }
          TaskFieldType.NONE -> {
            false
          }
          else -> true
        },
        isOn = isOptionSelected(optionSelected, TelestrationMode.TELESTRATION_TOOL) && telestrationModeEnabled,
        isExpandedMenuOpen = buttonType == ButtonType.ANNOTATION
      )

    /**
     * Both helpers return false for a FACE_TO_FACE role, so that role never sees this button. For
     * any other role, the button is shown when any 2D/AR telestration exists or a QKO telestration
     * exists.
     */
    fun createQkoButtonUiState(
      gssSessionState: GssSessionState,
      localParticipant: StateParticipant
    ): BarButtonUiState =
      BarButtonUiState(
        isShown = isTelestrationAvailable(gssSessionState, localParticipant) || hasQkoTelestration(
          gssSessionState,
          localParticipant
        ),
        isOn = false,
        isExpandedMenuOpen = false
      )

    /**
     * Visibility depends only on general telestration availability, and the QKO model is not
     * considered. createSecondaryActionBarUiState does not call this method.
     */
    fun createAnnotationButtonUiState(
      gssSessionState: GssSessionState,
      localParticipant: StateParticipant
    ): BarButtonUiState =
      BarButtonUiState(
        isShown = isTelestrationAvailable(
          gssSessionState,
          localParticipant
        ),
        isOn = false,
        isExpandedMenuOpen = false
      )

    /**
     * The role check comes first, so for FACE_TO_FACE the && short-circuits and the
     * TelestrationManager singleton is never queried.
     */
    fun isTelestrationAvailable(
      gssSessionState: GssSessionState,
      localParticipant: StateParticipant
    ): Boolean = getLocalRoleType(
      gssSessionState,
      localParticipant
    ) != RoleType.FACE_TO_FACE &&
      TelestrationManager
        .getInstance()
        .has2dOrArTelestration()

    /**
     * This follows the same role gate as isTelestrationAvailable but checks only the QKO
     * telestration model.
     */
    fun hasQkoTelestration(
      gssSessionState: GssSessionState,
      localParticipant: StateParticipant
    ): Boolean = getLocalRoleType(
      gssSessionState,
      localParticipant
    ) != RoleType.FACE_TO_FACE &&
      TelestrationManager
        .getInstance()
        .telestrationModelQKO.hasTelestration()

    /**
     * The role is looked up by the local participant's id, not by the participant object itself.
     */
    fun getLocalRoleType(
      gssSessionState: GssSessionState,
      localParticipant: StateParticipant
    ): RoleType = gssSessionState
      .getLocalRoleType(localParticipant.participantId)
  }

  companion object {
    @JvmField val FACTORY = BarUiStateFactory()
  }
}

/**
 * The typealias lets callers name the state type without qualifying it by BarUiState.
 */
typealias SecondaryActionBarUiState = BarUiState.SecondaryActionBarUiState
