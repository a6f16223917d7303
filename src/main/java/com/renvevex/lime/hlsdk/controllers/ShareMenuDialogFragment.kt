/*
 * Builds the share menu as an alert dialog whose options and participant video list are driven by
 * a view model scoped to the host activity. onCreateDialog inflates the layout and registers three
 * LiveData observers. One renders the current share state, and the other two show or hide the
 * face-to-face and screen options. It also creates the participant adapter, which needs the
 * activity to implement the click listener. Option taps are forwarded to that listener and then
 * close the dialog, and closing notifies the listener again through a cast to DismissListener.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.ParticipantFeaturesHandler.ShareMenuState
import com.renvevex.lime.hlsdk.controllers.ParticipantFeaturesHandler.ShareOption
import com.renvevex.lime.hlsdk.controllers.ParticipantActionsListener as ShareOptionClickListener
import com.renvevex.lime.hlsdk.databinding.ShareMenuDialogBinding
import com.renvevex.lime.hlsdk.fragments.ParticipantAdapter
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

class ShareMenuDialogFragment : DialogFragment(), View.OnClickListener {
  companion object {
    const val SHARE_KEY = "share"
  }

  /**
   * Fetched from the activity-scoped ViewModelProvider in onCreateDialog, so it is the same
   * instance the host activity and its other fragments see; reading it before the dialog is
   * created throws, since it is lateinit.
   */
  lateinit var viewModel: ParticipantFeaturesHandler
  /**
   * Created once per dialog from the local participant id and the host id; refreshParticipants
   * feeds it the participant list.
   */
  lateinit var adapter: ParticipantAdapter

  /**
   * Set only by attachClickListener to the host activity; onClick, onDismiss and the adapter all
   * use it.
   */
  lateinit var listener: ShareOptionClickListener

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    viewModel = ViewModelProvider(requireActivity())[ParticipantFeaturesHandler::class.java]

    val builder = MaterialAlertDialogBuilder(requireContext())

    // Get the layout inflater
    val inflater: LayoutInflater = LayoutInflater.from(context)
    // Inflated with no parent because the root view is handed to the builder rather than attached
    // here.
    val binding = ShareMenuDialogBinding.inflate(inflater, null, false)

    builder.setView(binding.root)
    builder.setTitle(getString(R.string.share_menu_title))
    builder.setNegativeButton(R.string.share_button_cancel) { dialog, _ -> dialog.dismiss() }

    val alertDialog = builder.create()

    // The request is raised before the trigger observer is registered; each true trigger value
    // reloads the participant list and then clears the request flag again.
    viewModel.refreshRequested.value = true
    viewModel.refreshTrigger.observe(this) {
      if (it) {
        refreshParticipants()
        viewModel.refreshRequested.value = false
      }
    }

    // Observers are bound to the fragment's lifecycle, so LiveData stops delivering to them once
    // the fragment is destroyed.
    viewModel.shareState.observe(this, ShareStateObserver(binding, this))

    viewModel.faceToFaceVisible.observe(this, FaceToFaceVisibilityObserver(binding))

    viewModel.screenVisible.observe(this, ScreenVisibilityObserver(binding))

    with(binding) {
      // The camera option is shown only while the camera state machine reports enabled; this is
      // read once when the dialog is built, not observed.
      takeAPhotoOption.visibility =
        if (HLGssVideoManager.cameraStateMachine.isEnabled()) View.VISIBLE else View.GONE
      val localId = HLGssVideoManager.localParticipant.participantId
      // The non-null assertion throws if no host id is set, so the dialog can only be built once a
      // host is known.
      val receivingId = HLGssVideoManager.hostId!!
      adapter = ParticipantAdapter(localId, receivingId)
      // Must run after the adapter is assigned, since it hands the listener to the adapter; it
      // throws if the activity does not implement the listener, which aborts dialog creation.
      attachClickListener()
      videoFeedList.adapter = adapter
    }

    with(binding) {
      takeAPhotoOption.setOnClickListener(this@ShareMenuDialogFragment)
      photoFromLibraryOption.setOnClickListener(this@ShareMenuDialogFragment)
      pdfDocumentOption.setOnClickListener(this@ShareMenuDialogFragment)
      whiteboardOption.setOnClickListener(this@ShareMenuDialogFragment)
      knowledgeOption.setOnClickListener(this@ShareMenuDialogFragment)
      // Like the camera option, knowledge availability is read only at build time.
      knowledgeOption.visibility = if (viewModel.knowledgeAvailable) View.VISIBLE else View.GONE
      screenOption.setOnClickListener(this@ShareMenuDialogFragment)
      faceToFaceOption.setOnClickListener(this@ShareMenuDialogFragment)
    }

    return alertDialog
  }

  /**
   * Renders each ShareMenuState into the status label, the highlighted option row and the video
   * feed visibility, acting as the LiveData observer for shareState.
   */
  class ShareStateObserver(
    private val binding: ShareMenuDialogBinding,
    private val fragment: ShareMenuDialogFragment
  ) : (ShareMenuState) -> Unit {
    override fun invoke(state: ShareMenuState) = renderState(state)

    private fun renderState(state: ShareMenuState) {
      val shareMenuCurrentStateLabel = binding.shareMenuCurrentStateLabel
      // Visible for every field type except NONE; the NONE branch below overrides this by
      // audio-plus mode, and a type not matched below keeps the label visible with its previous
      // text.
      shareMenuCurrentStateLabel.visibility =
        if (state.fieldType != TaskFieldType.NONE) View.VISIBLE else View.GONE

      when (state.fieldType) {
        TaskFieldType.LIVE ->
          shareMenuCurrentStateLabel.text = if (state.isLocal)
            fragment.getString(R.string.share_state_live_local) else
            fragment.getString(R.string.share_state_live_remote, state.receiverName)

        TaskFieldType.FROZEN ->
          shareMenuCurrentStateLabel.text = if (state.isLocal)
            fragment.getString(R.string.share_state_frozen_local) else
            fragment.getString(R.string.share_state_frozen_remote, state.receiverName)

        TaskFieldType.GHOP ->
          shareMenuCurrentStateLabel.text = if (state.isLocal)
            fragment.getString(R.string.share_state_ghop_local) else
            fragment.getString(R.string.share_state_ghop_remote, state.receiverName)

        // Both GHOD types share one pair of strings.
        TaskFieldType.GHOD_NAVIGATION, TaskFieldType.GHOD_MARKUP ->
          shareMenuCurrentStateLabel.text = if (state.isLocal)
            fragment.getString(R.string.share_state_ghod_local) else
            fragment.getString(R.string.share_state_ghod_remote, state.receiverName)

        TaskFieldType.SCREEN_SHARING ->
          shareMenuCurrentStateLabel.text = if (state.isLocal)
            fragment.getString(R.string.share_state_screen_local) else
            fragment.getString(R.string.share_state_screen_remote, state.receiverName)

        TaskFieldType.NONE -> {
          // With nothing shared, the label appears only in audio-plus mode and shows the
          // share-content prompt; otherwise it is hidden and blanked.
          shareMenuCurrentStateLabel.visibility =
            if (fragment.viewModel.isAudioPlusMode()) View.VISIBLE else View.GONE
          shareMenuCurrentStateLabel.text =
            if (fragment.viewModel.isAudioPlusMode()) fragment.getString(
              R.string.share_menu_audio_plus_mode_share_content
            ) else ""
        }

        else -> {}
      }

      // Maps the current share option to its row; an option not listed here clears every
      // highlight.
      when (state.option) {
        ShareOption.CapturedPhoto -> fragment.selectOption(binding, binding.takeAPhotoOption)
        ShareOption.LibraryPhoto -> fragment.selectOption(binding, binding.photoFromLibraryOption)
        ShareOption.Document -> fragment.selectOption(binding, binding.pdfDocumentOption)
        ShareOption.Whiteboard -> fragment.selectOption(binding, binding.whiteboardOption)
        ShareOption.QuickKnowledge -> fragment.selectOption(binding, binding.knowledgeOption)
        ShareOption.ScreenShare -> fragment.selectOption(binding, binding.screenOption)
        ShareOption.FaceToFace -> fragment.selectOption(binding, binding.faceToFaceOption)
        else -> fragment.selectOption(binding, null)
      }

      // The live video message and feed list are hidden in audio-plus mode and shown otherwise,
      // re-evaluated on every state update.
      fragment.toggleVideoFeed(!fragment.viewModel.isAudioPlusMode(), binding)
    }
  }

  /**
   * Shows the face-to-face option only while the observed flag is true.
   */
  class FaceToFaceVisibilityObserver(private val binding: ShareMenuDialogBinding) :
    (Boolean) -> Unit {
    override fun invoke(faceToFaceVisible: Boolean) = renderFaceToFaceVisibility(faceToFaceVisible)

    private fun renderFaceToFaceVisibility(faceToFaceVisible: Boolean) {
      binding.faceToFaceOption.visibility = if (faceToFaceVisible) View.VISIBLE else View.GONE
    }
  }

  /**
   * Same pattern as the face-to-face observer, applied to the screen option.
   */
  class ScreenVisibilityObserver(private val binding: ShareMenuDialogBinding) :
    (Boolean) -> Unit {
    override fun invoke(screenVisible: Boolean) = renderScreenVisibility(screenVisible)

    private fun renderScreenVisibility(screenVisible: Boolean) {
      binding.screenOption.visibility = if (screenVisible) View.VISIBLE else View.GONE
    }
  }

  /**
   * Sets isSelected on exactly the row equal to selectedOption and clears it on the other six;
   * passing null clears all seven.
   */
  private fun selectOption(binding: ShareMenuDialogBinding, selectedOption: View?) {
    with(binding) {
      listOf(
        takeAPhotoOption,
        photoFromLibraryOption,
        pdfDocumentOption,
        whiteboardOption,
        knowledgeOption,
        screenOption,
        faceToFaceOption
      )
        .forEach { it.isSelected = it == selectedOption }
    }
  }

  private fun refreshParticipants() {
    // Passes the current participants, the active participant id and the receiver of the last
    // shared video to the adapter, then redraws the whole list.
    val participants = viewModel.participants()
    val activeParticipantId = viewModel.activeParticipantId()
    adapter.updateParticipants(
      participants,
      activeParticipantId,
      HLGssVideoManager.gssSessionState.lastSharedVideo.receiver
    )
    adapter.notifyDataSetChanged()
  }

  private fun attachClickListener() {
    // activity is null when the fragment is detached, which also falls to the exception branch.
    if (activity is ShareOptionClickListener) {
      this.listener = activity as ShareOptionClickListener

      adapter.setListener(this.listener)
    } else {
      throw IllegalArgumentException("Parent Activity must implement ShareOptionClickListener")
    }
  }

  private fun toggleVideoFeed(enabled: Boolean, binding: ShareMenuDialogBinding) {
    binding.liveVideoMessage.visibility = if (enabled) View.VISIBLE else View.GONE
    binding.videoFeedList.visibility = if (enabled) View.VISIBLE else View.GONE
  }

  /**
   * A null view is ignored; any other click calls the listener callback paired with the row's id
   * and then dismisses, even when the id matches none of the rows.
   */
  override fun onClick(viewClicked: View?) {
    if (viewClicked != null) {
      when (viewClicked.id) {
        R.id.take_a_photo_option -> listener.onShowParticipants()
        R.id.photo_from_library_option -> listener.onFlipCamera()
        R.id.pdf_document_option -> listener.onHideParticipants()
        R.id.whiteboard_option -> listener.onAddParticipant()
        R.id.knowledge_option -> listener.onShareKnowledge()
        R.id.screen_option -> listener.onEndCall()
        R.id.face_to_face_option -> listener.onMuteClicked()
      }

      dialog?.dismiss()
    }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    (listener as DismissListener).onDismiss()
  }
}
