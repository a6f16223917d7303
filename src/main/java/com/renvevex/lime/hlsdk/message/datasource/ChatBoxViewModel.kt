/*
 * Extends the shared message view model with document-sharing state and auto-download rules for
 * this chat. It requires its message repository to be a GssChatRepository and watches that
 * repository's refresh flag for its whole lifetime. Each time chat becomes available, it resets
 * the unread count and clears messages, and it detaches that watcher in onCleared. Downloaded
 * non-image files are published through a LiveData that the fragment consumes and resets, while
 * image sharing is passed to the video manager.
 */
package com.renvevex.lime.hlsdk.message.datasource

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.message.ChatMessageRepository
import com.renvevex.lime.hlsdk.message.ChatMessageSender
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.MessageViewModel
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jdeferred2.Promise

class ChatBoxViewModel @Inject constructor(
    @Gss private val sendMessageRepository: ChatMessageSender,
    @Gss private val resourceRepository: AttachmentRepository,
    @Gss loadMessageRepository: ChatMessageRepository
) : MessageViewModel(sendMessageRepository, resourceRepository, loadMessageRepository) {

    val localRoleType: RoleType
        get() {
            // With no role set this falls back to FACE_TO_FACE, which turns off auto-download.
            return HLGssVideoManager.localRoleType.value ?: RoleType.FACE_TO_FACE
        }
    val gssVideoManager: HLGssVideoManager = HLGssVideoManager
    /**
     * The state starts non-null with a null URI, and both setPhotoUri and clearPhotoUri write only
     * while the value is non-null.
     */
    private val photoUriLiveData = MutableLiveData(DocumentSharingState(null))
    val photoUri: LiveData<DocumentSharingState>
        get() = photoUriLiveData
    /**
     * Throws ClassCastException if the injected repository is not a GssChatRepository.
     */
    private val gssMessageRepository = loadMessageRepository as GssChatRepository
    /**
     * Only a true value acts, resetting the unread count and clearing stored messages in a
     * coroutine.
     */
    private val messageObserver = Observer<Boolean> { chatAvailable ->
        if (chatAvailable) {
            gssMessageRepository.resetUnreadCount()
            viewModelScope.launch {
                gssMessageRepository.clearMessages()
            }
        }
    }

    init {
        // observeForever ignores lifecycles, so the observer stays active until onCleared removes
        // it.
        gssMessageRepository.shouldRefresh.observeForever(this@ChatBoxViewModel.messageObserver)
    }

    override fun onCleared() {
        super.onCleared()
        gssMessageRepository.shouldRefresh.removeObserver(messageObserver)
    }

    fun fetchPhotoUri(resourceId: String): Promise<Any?, Throwable, Any?> {
        return gssVideoManager.setPhotoUriForGHoP(resourceId)
    }

    override fun isAutoDownloadable(message: ChatMessageUi): Boolean {
        val mimeType = message.messageAttachment?.mimeType ?: return false
        // A message is auto-downloaded only if it has an attachment mime type and a server id, the
        // role is neither FACE_TO_FACE nor OBSERVER, and the type is a native image or a PDF. For
        // example, a PDF with a server id seen in the FACE_TO_FACE role returns false.
        return !message.isServerIdMissing && localRoleType != RoleType.FACE_TO_FACE
                && localRoleType != RoleType.OBSERVER
                && (ExtensionConstants.isNativelySupportedImageType(mimeType)
                || ExtensionConstants.isPDFMimeType(mimeType))
    }

    fun launchPhotoUriLoad(resourceId: String, mimeType: String): Job {
        return viewModelScope.launch {
            // A null download result leaves the sharing state unchanged.
            resourceRepository.downloadAttachment(resourceId, mimeType, false)?.let {
                setPhotoUri(it)
            }
        }
    }

    private fun setPhotoUri(uri: Uri?) {
        if (photoUriLiveData.value != null) {
            photoUriLiveData.value = DocumentSharingState(uri)
        }
    }

    fun clearPhotoUri(): Unit? {
        // Returns null only when the state itself is null, and Unit after a reset.
        return photoUriLiveData.value?.let {
            photoUriLiveData.value = DocumentSharingState(null)
        }
    }

}
