/*
 * Hosts the chat screen for one participant by filling in the base chat fragment's hooks with a
 * scoped session, a view model and an adapter. The participant id from newInstance goes through
 * the argument bundle into scope data. That scope data fetches the session component, which
 * injects the factory and the attachment repository before the view model or adapter is used.
 * Chosen images take the photo-sharing path, and other files are downloaded through the view
 * model. The fragment observes the resulting URI, hands it to the host activity and then closes
 * the chat.
 */
package com.renvevex.lime.hlsdk.message.datasource

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.BackPressHandler as BackPressListener
import com.renvevex.lime.hlsdk.controllers.ImageUriListener as DocumentSharingListener
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.di.SdkComponentHolder
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.message.ChatMessageAdapter
import com.renvevex.lime.hlsdk.message.MessageViewModel
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData
import com.renvevex.lime.hlsdk.views.chatbox.ChatAdapter
import java.io.Serializable
import javax.inject.Inject

class ChatBoxFragment : com.renvevex.lime.hlsdk.message.ChatBoxFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    @Gss
    lateinit var resourceRepository: AttachmentRepository

    /**
     * The lazy delegate reads viewModelFactory on first access, so touching this before
     * onScopeDataReady has injected it throws for an uninitialized lateinit.
     */
    private val viewModelLazy: ChatBoxViewModel by viewModels { viewModelFactory }

    companion object {
        const val TAG = "ChatBoxFragment"
        const val PARTICIPANT_ARG_KEY = "ARG_PARTICIPANT"

        fun newInstance(participantId: String): ChatBoxFragment {
            val args = Bundle()
            args.putString(PARTICIPANT_ARG_KEY, participantId)
            val fragment = ChatBoxFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun createScopeData(): Serializable {
        // A missing participant argument becomes an empty id, while a missing bundle makes
        // requireArguments throw.
        return GssChatScopeData(requireArguments().getString(PARTICIPANT_ARG_KEY) ?: "")
    }

    override fun onScopeDataReady(scopeData: Serializable) {
        // The cast throws ClassCastException if the base class supplies any other scope type.
        scopeData as GssChatScopeData
        SdkComponentHolder.getSessionComponent(scopeData).inject(this)
    }

    override fun onScopeFinished() {
        SdkComponentHolder.clearSessionComponent()
    }

    override fun createChatAdapter(): ChatMessageAdapter {
        return ChatAdapter(requireActivity(), resourceRepository)
    }

    override fun getChatViewModel(): MessageViewModel {
        return viewModelLazy
    }

    override fun onChatReady() {
        // Each non-null URI is handled once and then reset, so a new view won't share it again.
        // The initial state carries a null URI, so nothing fires until a download sets one.
        viewModelLazy.photoUri.observe(viewLifecycleOwner) { photoUriState ->
            photoUriState.documentSharingUri?.let {
                handleDocumentUri(it)
                viewModelLazy.clearPhotoUri()
            }
        }
    }

    override fun getAddPictureLabel(): Int {
        return R.string.label_give_help_camera_menu_option
    }

    /**
     * The comparison is strict: the limit is 5,242,880 bytes, so a file of exactly 5 MB is
     * rejected.
     */
    override fun isFileSizeAllowed(fileSize: Int): Boolean {
        // 5 MB
        return fileSize < 5 * 1024 * 1024
    }

    override fun onFileSelected(mimeType: String, resourceId: String) {
        // Images close the chat and go to the video manager, while other types are downloaded and
        // arrive later through photoUri.
        if (ExtensionConstants.isImageMimeType(mimeType)) {
            sharePhoto(resourceId)
        } else {
            viewModelLazy.launchPhotoUriLoad(resourceId, mimeType)
        }
    }

    override fun refreshToolbar() {
        chatToolbar.visibility = View.VISIBLE
        chatToolbar.setNavigationOnClickListener {
            hideKeyboard()
            // Going through the dispatcher lets any back callbacks registered on the activity run.
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        chatToolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        chatToolbar.menu.clear()
    }

    private fun handleDocumentUri(uri: Uri) {
        // If the host doesn't implement the listener, the URI is dropped but the chat still
        // closes.
        if (context is DocumentSharingListener) {
            (context as DocumentSharingListener).onImageSelected(uri)
        }
        notifyBackPressed()
    }

    /**
     * Notify parent activity that back press was clicked on this fragment
     */
    fun notifyBackPressed() {
        // When the host isn't a back-press listener, nothing happens, not even the preview reset.
        // Otherwise any full-screen preview is closed before the host is told.
        if (context !is BackPressListener) return
        if (isFullScreenVisible) resetPreview()
        (context as BackPressListener).onBackPressed()
    }

    fun sharePhoto(resourceId: String) {
        notifyBackPressed()
        val chatBoxViewModel = viewModelLazy
        chatBoxViewModel.fetchPhotoUri(resourceId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as InCallActivity).hideSystemBars()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // System bars stay visible while this view exists and are hidden again in onDestroyView.
        // Both casts throw unless the host is an InCallActivity.
        super.onViewCreated(view, savedInstanceState)
        (activity as InCallActivity).showSystemBars()
    }
}
