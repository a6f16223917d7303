/*
 * Base view model for a chat screen: it loads and watches chat messages, sends queued attach items
 * with text, and opens, previews, copies or saves message attachments. All screen state sits in
 * one ChatUiState held in LiveData, and every change copies the current state and replaces one
 * field through setUiState. Tapping an attachment runs a single download job that first shows a
 * full-screen item (a placeholder or progress), then fetches the resource and swaps in its uri.
 * Saving to storage may wait on a permission request: the request is kept in the pending fields,
 * and saveAttachmentToStorage is called again once the permission is answered. Subclasses decide
 * which messages count as auto-downloadable.
 */
package com.renvevex.lime.hlsdk.message

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.URLUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.message.MessageAttachment
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.MediaFileHelper
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.Resource2
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

abstract class MessageViewModel(
        private val sendMessageRepository: ChatMessageSender,
        private val resourceRepository: AttachmentRepository,
        private val loadMessageRepository: ChatMessageRepository,
) : ViewModel() {

    /**
     * Handles of the last send and attachment jobs; a new request is dropped while the matching
     * job is still active, so taps and sends never overlap.
     */
    private var loadJob: Job? = null
    private var attachmentJob: Job? = null

    private val mutableToastMessage: MutableLiveData<Resource2<Int?>> = MutableLiveData(null)
    private val storagePermissionRequest: MutableLiveData<Resource2<Boolean?>> = MutableLiveData(null)

    /**
     * These three hold a save request that is waiting for storage permission; they stay empty
     * until requestAttachmentSave has to ask for permission, and they are not cleared after use.
     */
    var pendingResourceId: String = ""
    var pendingMimeType: String = ""
    var pendingFileName: String = ""

    /**
     * Attach items queued for the next send; sendMessage takes this list and puts a fresh empty
     * one in its place.
     */
    val messages: MutableLiveData<ArrayList<AttachItem>> =
            MutableLiveData(arrayListOf())

    /**
     * The state LiveData is created on first read, starting with an empty chat list, and that
     * first read also launches clearMessages on the repository.
     */
    private val uiStateLazy = lazy {
        MutableLiveData(ChatUiState(chatList = arrayListOf())).also { _ ->
            viewModelScope.launch { loadMessageRepository.clearMessages() }
        }
    }

    val uiState: LiveData<ChatUiState>
        get() = mutableUiState

    private val mutableUiState: MutableLiveData<ChatUiState>
        get() = uiStateLazy.value

    init {
        viewModelScope.launch { loadMessageRepository.refreshMessages() }
        viewModelScope.launch {
            // Each emitted message is copied with click handlers bound to this view model, so a
            // long press goes to onMessageClick and a tap to downloadAttachmentIfNeeded; the whole
            // chat list is then replaced while the other state fields are kept.
            loadMessageRepository.observeMessages().collect { chatMessages ->
                val augmented = chatMessages.map { msg ->
                    msg.copy(
                            onItemLongClick = { view, item -> onMessageClick(view, item) },
                            onItemClick = { item, context -> downloadAttachmentIfNeeded(item, context) },
                            )
                }
                uiState.value?.let { state ->
                    setUiState(state.copy(chatList = ArrayList(augmented)))
                }
            }
        }
        viewModelScope.launch {
            // Only events that carry data update the state; the message is kept in updatedMessage
            // until clearSelectedMessage resets it.
            loadMessageRepository.observeMessageEvents().collect { resource ->
                resource.data?.let { message ->
                    uiState.value?.let { state ->
                        setUiState(state.copy(updatedMessage = message))
                    }
                }
            }
        }
    }

    val toastMessage: LiveData<Resource2<Int?>>
        get() = mutableToastMessage

    val storagePermissionRequestLiveData: LiveData<Resource2<Boolean?>>
        get() = storagePermissionRequest

    abstract fun isAutoDownloadable(message: ChatMessageUi): Boolean

    /**
     * From Android Q (API 29) on this returns true without checking anything; only older versions
     * ask PermissionsUtil.
     */
    private fun hasStoragePermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || PermissionsUtil.checkStoragePermissions(context)
    }

    /**
     * Sends the queued attach items with the given text, unless the previous send is still
     * running, in which case the call is ignored.
     */
    fun reloadMessages(text: String) {
        if (loadJob != null && loadJob!!.isActive) {
            Timber.d("skip as previous job not finished")
            return
        }
        loadJob = viewModelScope.launch {
            sendMessage(text)
        }
    }

    /**
     * Ignored while an earlier attachment job is active; messages that are not attachments are
     * ignored too.
     */
    open fun downloadAttachmentIfNeeded(message: ChatMessageUi, context: Context) {
        if (attachmentJob != null && attachmentJob!!.isActive) {
            Timber.d("skip as previous job not finished")
            return
        }
        val msg = message.chatMessage
        if (HLMarkdownUtils.isAttachmentMessage(msg)) {
            downloadAttachment(message, context)
        }
    }

    private fun onMessageClick(view: View, message: ChatMessageUi) {
        val msg = message.chatMessage
        if (HLMarkdownUtils.isAttachmentMessage(msg)) {
            openMessageAttachment(message, view)
        } else {
            showMessageText(view, message)
        }
    }

    /**
     * A null context makes this a no-op; the whole chatMessage is put on the clipboard as plain
     * text with the label "text".
     */
    fun copyMessageText(message: ChatMessageUi, context: Context?) {
        if (context == null) return
        val clipboard = context.getSystemService(
                Context.CLIPBOARD_SERVICE
        ) as ClipboardManager
        val clip = ClipData.newPlainText("text", message.chatMessage)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Returns with nothing shown when the message has no attachment or the attachment has no
     * resource id. The participant's name is used as the title, and the content name falls back to
     * an empty string.
     */
    private fun downloadAttachment(message: ChatMessageUi, context: Context) {
        val attachment = message.messageAttachment ?: return
        val resourceId = attachment.resourceId ?: return
        val mimeType = HLMarkdownUtils.getAttachmentMimeType(message.chatMessage)
        val fileName = message.participant?.name ?: ""
        val contentName = attachment.contentName ?: ""
        val showShareMenuItem = isAutoDownloadable(message)

        attachmentJob = viewModelScope.launch {
            // A type that cannot be previewed gets a placeholder full-screen item with no uri and
            // no progress, and nothing is fetched.
            if (!isPreviewable(mimeType)) {
                openFullScreenItem(
                        fileName, mimeType, null, resourceId,
                        contentName, showShareMenuItem,
                        showMainProgressBar = false,
                        usePlaceHolder = true,
                        alwaysUpdate = true,
                )
                return@launch
            }
            // Previewable types first show the item with a progress bar and no uri;
            // resolveAndOpenAttachment later replaces it once the resource has been fetched.
            openFullScreenItem(
                    fileName, mimeType, null, resourceId,
                    contentName, showShareMenuItem,
                    showMainProgressBar = true,
                    usePlaceHolder = false,
                    alwaysUpdate = true,
            )
            resolveAndOpenAttachment(
                    resourceId, mimeType, fileName,
                    context, attachment, showShareMenuItem,
            )
        }
    }

    /**
     * A long press on a plain text message raises a text/plain long-click item with an empty
     * resource id and the auto-download flag set to false.
     */
    private fun showMessageText(view: View, message: ChatMessageUi) {
        uiState.value?.let {
            setUiState(
                    it.copy(
                            longClickItem = LongClickItem(view, "text/plain",
                                    "", message, false))
            )
        }
    }

    /**
     * With permission the save starts at once; without it, the arguments are stored in the pending
     * fields and a permission request is posted for the UI to act on.
     */
    fun requestAttachmentSave(
            resourceId: String, fileName: String, mimeType: String, context: Context,
    ) {
        if (hasStoragePermission(context)) {
            launchDownload(resourceId, fileName, mimeType, context)
        } else {
            pendingResourceId = resourceId
            pendingMimeType = mimeType
            pendingFileName = fileName
            requestStoragePermission()
        }
    }

    /**
     * Uses the pending fields stored by requestAttachmentSave; if permission is still missing, a
     * toast is posted instead.
     */
    fun saveAttachmentToStorage(context: Context) {
        if (hasStoragePermission(context)) {
            launchDownload(pendingResourceId, pendingFileName, pendingMimeType, context)
        } else {
            mutableToastMessage.postValue(Resource2(R.string.NOT_EXTERNAL_STORAGE_PERMISSION))
        }
    }

    /**
     * Uses LiveData.setValue, so it has to run on the main thread; openFullScreenItem switches to
     * Main before calling it.
     */
    private fun setUiState(chatUiState: ChatUiState) {
        mutableUiState.value = chatUiState
    }

    private fun launchDownload(
            resourceId: String, fileName: String,
            mimeType: String, context: Context,
    ) {
        // The message is marked as downloading and the progress bar is shown before the repository
        // call, then both are reset afterwards; the success toast is posted only when
        // uploadAttachment returns true.
        viewModelScope.launch {
            updateMessageStatus(resourceId, true)
            if (resourceRepository.uploadAttachment(resourceId, fileName, mimeType)) {
                mutableToastMessage.postValue(Resource2(R.string.ON_ATTACHMENT_DOWNLOADED_MESSAGE))
            }
            updateMessageStatus(resourceId, false)
        }
    }

    /**
     * Removes the full-screen item entirely, not just its progress bar.
     */
    fun hideProgress() {
        uiState.value?.let { setUiState(it.copy(fullScreenItem = null)) }
    }

    fun clearPreview() {
        uiState.value?.let { setUiState(it.copy(longClickItem = null)) }
    }

    fun clearSelectedMessage() {
        uiState.value?.let { setUiState(it.copy(updatedMessage = null)) }
    }

    private suspend fun loadAttachmentUri(
            context: Context, resourceId: String, fileName: String,
            mimeType: String, uri: Uri, name: String, showShareMenuItem: Boolean,
    ) {
        // Writes the remote resource to a local file first; when that yields no uri, an error
        // toast is posted and the item stays as it was.
        val destUri = MediaFileHelper.downloadToFile(context, resourceId, uri)
        if (destUri == null) {
            mutableToastMessage.postValue(Resource2(R.string.ERROR_LOADING_RESOURCE))
            return
        }
        // alwaysUpdate is false here, so if the user closed the item while the file was loading
        // (fullScreenItem is null), the finished download is not shown again.
        openFullScreenItem(
                fileName, mimeType, destUri,
                resourceId, name, showShareMenuItem,
                showMainProgressBar = false,
                usePlaceHolder = false,
                alwaysUpdate = false
        )
    }

    private suspend fun openAttachment(
            mimeType: String, uri: Uri, fileName: String,
            context: Context, resourceId: String,
            name: String, showShareMenuItem: Boolean,
    ) {
        // A PDF with a network uri is downloaded to a local file before being shown; a PDF that is
        // already local goes to the next branch.
        if (ExtensionConstants.isPDFMimeType(mimeType)
                && URLUtil.isNetworkUrl(uri.toString())
        ) {
            loadAttachmentUri(
                    context, resourceId, fileName, mimeType, uri, name, showShareMenuItem)
            return
        }
        // Types other than SVG are opened directly with the fetched uri; SVG images are shown
        // through a preview thumbnail built by MediaFileHelper.
        if (!ExtensionConstants.isImageSVGMimeType(mimeType)) {
            openFullScreenItem(
                    fileName, mimeType, uri,
                    resourceId, name, showShareMenuItem
            )
            return
        }
        openFullScreenItem(
                fileName, mimeType,
                MediaFileHelper.createPreviewThumbnail(resourceId, uri, context, mimeType),
                resourceId, name, showShareMenuItem
        )
    }

    private fun requestStoragePermission() {
        storagePermissionRequest.postValue(Resource2(true))
    }

    /**
     * Returns what MediaFileHelper.getMimeType gives for the uri.
     */
    fun getAttachmentPath(uri: Uri, context: Context): String {
        return MediaFileHelper.getMimeType(context, uri)
    }

    /**
     * True for PDF, video, audio, or image types that ExtensionConstants says can be shown; any
     * other type gets only a placeholder.
     */
    private fun isPreviewable(mimeType: String): Boolean {
        return ExtensionConstants.isPDFMimeType(mimeType)
                || ExtensionConstants.isVideoMimeType(mimeType)
                || ExtensionConstants.isAudioMimeType(mimeType)
                || ExtensionConstants.isImageCanBeShown(mimeType)
    }

    /**
     * A long press on an attachment sets a long-click item that carries its mime type, resource id
     * and the subclass's auto-download flag; if the attachment or its resource id is missing,
     * nothing happens.
     */
    private fun openMessageAttachment(chatMessage: ChatMessageUi, view: View) {
        val attachment = chatMessage.messageAttachment ?: return
        val resourceId = attachment.resourceId ?: return
        uiState.value?.let { state ->
            setUiState(
                    state.copy(
                            longClickItem = LongClickItem(
                                    view,
                                    HLMarkdownUtils.getAttachmentMimeType(chatMessage.chatMessage),
                                    resourceId,
                                    chatMessage,
                                    isAutoDownloadable(chatMessage)
                            )
                    )
            )
        }
    }

    private suspend fun resolveAndOpenAttachment(
            resourceId: String, mimeType: String, fileName: String,
            context: Context, attachment: MessageAttachment,
            showShareMenuItem: Boolean,
    ) {
        // On failure the progress item shown by downloadAttachment is removed and an error toast
        // is posted, so the screen never keeps spinning.
        val uri = resourceRepository.downloadAttachment(resourceId, mimeType, true)
        if (uri == null) {
            hideProgress()
            mutableToastMessage.postValue(Resource2(R.string.ERROR_LOADING_RESOURCE))
            return
        }
        val name = attachment.contentName ?: ""
        openAttachment(mimeType, uri, fileName, context, resourceId, name, showShareMenuItem)
    }

    private suspend fun sendMessage(text: String) {
        // The queue is swapped for a new empty list before the suspending save and send, so items
        // added while they run go into the next message.
        val newMessages = messages.value
        messages.value = ArrayList()
        loadMessageRepository.saveMessages(newMessages, text)
        sendMessageRepository.sendMessages(newMessages, text)
    }

    // An item is only set when one is already shown, unless alwaysUpdate is given.
    private suspend fun openFullScreenItem(
            title: String, mimeType: String, uri: Uri?, resourceId: String,
            fileName: String, showShareMenuItem: Boolean,
            showMainProgressBar: Boolean = false, usePlaceHolder: Boolean = false,
            alwaysUpdate: Boolean = false,
    ) = withContext(Dispatchers.Main) {
        // For example, after hideProgress has set fullScreenItem to null, a later call without
        // alwaysUpdate returns with no change, while downloadAttachment's calls pass alwaysUpdate
        // and always set the item.
        uiState.value?.let {
            if (it.fullScreenItem == null && !alwaysUpdate) return@let
            setUiState(
                    it.copy(
                            fullScreenItem = FullScreenItem(
                                    title, mimeType, uri, resourceId,
                                    fileName = fileName,
                                    showShareMenuItem = showShareMenuItem,
                                    showMainProgressBar = showMainProgressBar,
                                    usePlaceHolder = usePlaceHolder,
                            )
                    )
            )
        }
    }

    /**
     * Reports the flag to setMessageRead and mirrors it in the progress bar of the current
     * full-screen item; when no item is shown, the state keeps a null item.
     */
    private fun updateMessageStatus(resourceId: String, startDownload: Boolean) {
        loadMessageRepository.setMessageRead(resourceId, startDownload)
        uiState.value?.let { state ->
            val current = state.fullScreenItem
            setUiState(
                    state.copy(
                            fullScreenItem = current?.copy(showMainProgressBar = startDownload)
                    )
            )
        }
    }
}
