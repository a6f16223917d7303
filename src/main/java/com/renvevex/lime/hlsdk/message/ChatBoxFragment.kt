/*
 * Pending attachments live in the view model's messages LiveData as a list of AttachItem. Each add
 * or removal copies that list, writes it back and redraws the preview strip from it. Sending hands
 * the trimmed text to reloadMessages and empties the text field and the strip. One uiState
 * observer drives the message list, single-row refreshes, the long-press menu and the full-screen
 * viewer, and it calls clearSelectedMessage or clearPreview after acting on those fields. Camera,
 * picker and storage-permission results arrive through activity result launchers registered as
 * fields.
 */
package com.renvevex.lime.hlsdk.message

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.databinding.FragmentChatBoxLayoutBinding
import com.renvevex.lime.hlsdk.misc.MediaFileHelper
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.views.chatbox.AttachmentAdapter
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import com.renvevex.lime.hlsdk.views.chatbox.models.ChatModelListener
import java.util.UUID

/**
 * The chat screen: the message list, the text field with its send button, the attachment menu
 * (camera, photo, document) with a preview of the picked files, a menu on a long-pressed message
 * and a full-screen viewer for attachments. Subclasses supply the adapter, the view model and
 * what sharing a file means.
 */
abstract class ChatBoxFragment : ScopedFragment(R.layout.fragment_chat_box_layout), ChatModelListener {

    /**
     * Set in onViewCreated and cleared in onDestroyView. Callbacks that may run without a view go
     * through binding? and return early.
     */
    private var binding: FragmentChatBoxLayoutBinding? = null
    private lateinit var chatAdapter: ChatMessageAdapter
    private lateinit var attachmentAdapter: AttachmentAdapter
    /**
     * The file the camera is asked to write into. It is kept across the launch because the
     * TakePicture result reports only success, not the Uri.
     */
    private var pendingPhotoUri: Uri? = null

    // While the full-screen viewer is open, back closes it first.
    private val closePreviewOnBack = object : OnBackPressedCallback(false) {
        // resetPreview also disables this callback, so the next back press goes to the activity as
        // usual.
        override fun handleOnBackPressed() = resetPreview()
    }

    /**
     * Exposed for subclasses; it is assigned in onViewCreated just before refreshToolbar runs.
     */
    lateinit var chatToolbar: Toolbar
        private set

    /**
     * Also false when there is no view, because binding is null then.
     */
    val isFullScreenVisible: Boolean
        get() = binding?.fullScreenContainer?.visibility == View.VISIBLE

    /**
     * Launchers are registered as field initializers because they must be registered before the
     * fragment is started.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = pendingPhotoUri
        pendingPhotoUri = null
        // Only a successful capture with a remembered Uri is attached. A cancel reports taken as
        // false and adds nothing.
        if (taken && uri != null) addAttachment(uri)
    }

    /**
     * GetContent yields null when the user backs out, and then nothing is added.
     */
    private val pickContent = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { addAttachment(it) }
    }

    /**
     * Called once the permission dialog returns; the grant result is not passed on.
     */
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        getChatViewModel().saveAttachmentToStorage(requireContext())
    }

    /**
     * Called once per view creation, in onViewCreated.
     */
    abstract fun createChatAdapter(): ChatMessageAdapter

    /**
     * Called many times. Every call here relies on getting the same instance, since the messages
     * list written by one call is read back by the next.
     */
    abstract fun getChatViewModel(): MessageViewModel

    /** String resource of the label under the photo button. */
    abstract fun getAddPictureLabel(): Int

    /**
     * Receives the size from MediaFileHelper.getContentSize. A false result shows the too-large
     * toast and drops the file.
     */
    abstract fun isFileSizeAllowed(fileSize: Int): Boolean

    /** Called once the chat views and observers are set up. */
    abstract fun onChatReady()

    /** Called when the user shares a chat file into the call. */
    abstract fun onFileSelected(mimeType: String, resourceId: String)

    abstract fun refreshToolbar()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentChatBoxLayoutBinding.bind(view)
        binding = b
        chatToolbar = b.topAppBar
        // Runs after chatToolbar is assigned, since subclasses read it.
        refreshToolbar()
        b.addPictureLabel.setText(getAddPictureLabel())

        chatAdapter = createChatAdapter()
        // stackFromEnd keeps a short list at the bottom, next to the text field.
        b.chatList.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        b.chatList.adapter = chatAdapter

        attachmentAdapter = AttachmentAdapter(ArrayList(), this)
        b.previewAttachRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        b.previewAttachRecyclerView.adapter = attachmentAdapter

        // Toggles the attach menu; each of its buttons hides the menu again before launching.
        b.btnUploadFile.setOnClickListener {
            b.attachLayoutMenu.visibility =
                if (b.attachLayoutMenu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        b.btnTakePicture.setOnClickListener {
            b.attachLayoutMenu.visibility = View.GONE
            // The camera writes into a fresh temp file, shared through a FileProvider Uri that
            // another app can open.
            val file = MediaUtils.getInstance().createTempImageFile(requireContext())
            val uri = MediaFileHelper.getFileProviderUri(requireContext(), file)
            pendingPhotoUri = uri
            takePicture.launch(uri)
        }
        b.btnAddPicture.setOnClickListener {
            b.attachLayoutMenu.visibility = View.GONE
            pickContent.launch("image/*")
        }
        b.btnAddDocument.setOnClickListener {
            b.attachLayoutMenu.visibility = View.GONE
            pickContent.launch("*/*")
        }
        b.btnSendMessage.setOnClickListener { sendMessage() }
        // Tied to the view lifecycle, so the callback is removed with the view. It starts
        // disabled, and showFullScreenItem turns it on.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, closePreviewOnBack)

        // Observers are set before onChatReady, so anything the subclass starts there is already
        // observed.
        observeViewModel()
        onChatReady()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the destroyed view is not held while the fragment lives on; later callbacks
        // see null.
        binding = null
    }

    /**
     * A tap on a picked file in the preview drops it from the message.
     */
    override fun onModelChanged(attachItem: AttachItem) {
        val viewModel = getChatViewModel()
        // Copied so the list already held by the LiveData is never changed in place.
        val items = ArrayList(viewModel.messages.value ?: arrayListOf())
        // Removes the first equal item. A missing item leaves the list as it was, and that list is
        // still written back.
        items.remove(attachItem)
        viewModel.messages.value = items
        showAttachments(items)
    }

    fun hideKeyboard() {
        // Does nothing when there is no view.
        val field = binding?.txtMessage ?: return
        val manager = field.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
        manager.hideSoftInputFromWindow(field.windowToken, 0)
    }

    /**
     * Closes the full-screen viewer.
     */
    fun resetPreview() {
        // Disabled first, so back presses reach the activity again even when there is no view.
        closePreviewOnBack.isEnabled = false
        binding?.let { b ->
            b.fullScreenContainer.visibility = View.GONE
            b.fullScreenImage.visibility = View.GONE
            b.fullScreenPdf.visibility = View.GONE
            b.fullScreenVideo.visibility = View.GONE
            b.fullScreenProgress.visibility = View.GONE
        }
        // Runs even without a view, so the view model's progress is reset either way.
        getChatViewModel().hideProgress()
    }

    private fun sendMessage() {
        val b = binding ?: return
        val viewModel = getChatViewModel()
        val text = b.txtMessage.text.toString().trim()
        // Sends only when there is text or at least one pending attachment. For example, "  " with
        // no attachments trims to empty and returns here, and the field keeps its text.
        if (text.isEmpty() && viewModel.messages.value.isNullOrEmpty()) return
        viewModel.reloadMessages(text)
        b.txtMessage.text.clear()
        showAttachments(arrayListOf())
    }

    private fun addAttachment(uri: Uri) {
        val context = requireContext()
        // The size is checked before any item is built.
        val size = MediaFileHelper.getContentSize(context, uri)
        if (!isFileSizeAllowed(size)) {
            Toast.makeText(context, R.string.chat_file_too_large, Toast.LENGTH_SHORT).show()
            return
        }
        val viewModel = getChatViewModel()
        // Each item gets a random UUID, so picking the same file twice gives two separate entries.
        val item = AttachItem(
            UUID.randomUUID().toString(),
            viewModel.getAttachmentPath(uri, context),
            uri,
            size,
            MediaFileHelper.getDisplayName(context, uri)
        )
        // The same copy-and-write-back as onModelChanged keeps the strip and the view model's list
        // in step.
        val items = ArrayList(viewModel.messages.value ?: arrayListOf())
        items.add(item)
        viewModel.messages.value = items
        showAttachments(items)
    }

    private fun showAttachments(items: ArrayList<AttachItem>) {
        // Passes a copy so later edits to items do not reach the adapter's list.
        attachmentAdapter.refresh(ArrayList(items))
        // The strip is shown only while at least one file is pending.
        binding?.previewAttachRecyclerView?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun observeViewModel() {
        val viewModel = getChatViewModel()
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            chatAdapter.submitList(state.chatList) {
                // The commit callback runs after the diff is applied, so the scroll lands on the
                // new last row. An empty list skips the scroll, since size - 1 would be -1.
                if (state.chatList.isNotEmpty()) {
                    binding?.chatList?.scrollToPosition(state.chatList.size - 1)
                }
            }
            // Forces a rebind of the matching row even when the diff sees no change. An id not in
            // the current list is skipped, but clearSelectedMessage is called either way.
            state.updatedMessage?.let { message ->
                val index = chatAdapter.currentList.indexOfFirst { it.id == message.id }
                if (index >= 0) chatAdapter.notifyItemChanged(index)
                viewModel.clearSelectedMessage()
            }
            // The menu is anchored to the pressed row's view, which the state carries.
            state.longClickItem?.let {
                showMessageMenu(it)
                viewModel.clearPreview()
            }
            // Called for every state, so a null fullScreenItem closes the viewer.
            showFullScreenItem(state.fullScreenItem)
        }
        // A null message or null data shows no toast.
        viewModel.toastMessage.observe(viewLifecycleOwner) { message ->
            message?.data?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        }
        // Only a request whose data is true opens the dialog; its result goes to
        // storagePermission.
        viewModel.storagePermissionRequestLiveData.observe(viewLifecycleOwner) { request ->
            if (request?.data == true) storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun showMessageMenu(item: LongClickItem) {
        val viewModel = getChatViewModel()
        // An empty resourceId marks a text message, which gets only Copy. Attachments get Open and
        // Save, plus Share when the item allows it.
        val attachment = item.resourceId.isNotEmpty()
        val menu = PopupMenu(item.view.context, item.view)
        if (attachment) {
            menu.menu.add(Menu.NONE, MENU_OPEN, Menu.NONE, R.string.chat_open_attachment)
            menu.menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.chat_save_attachment)
            if (item.showShareMenuItem) {
                menu.menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.chat_share_attachment)
            }
        } else {
            menu.menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.chat_copy_text)
        }
        // Returning true marks every click as handled, including unknown ids.
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                MENU_COPY -> viewModel.copyMessageText(item.message, context)
                MENU_OPEN -> viewModel.downloadAttachmentIfNeeded(item.message, requireContext())
                // The saved file is named after the attachment's contentName, or after the
                // resourceId when there is none.
                MENU_SAVE -> viewModel.requestAttachmentSave(
                    item.resourceId,
                    item.message.messageAttachment?.contentName ?: item.resourceId,
                    item.mimeType,
                    requireContext()
                )
                // Hands the file to the subclass to share into the call.
                MENU_SHARE -> onFileSelected(item.mimeType, item.resourceId)
            }
            true
        }
        menu.show()
    }

    private fun showFullScreenItem(item: FullScreenItem?) {
        val b = binding ?: return
        // Back goes to the viewer only while an item is shown.
        closePreviewOnBack.isEnabled = item != null
        if (item == null) {
            b.fullScreenContainer.visibility = View.GONE
            return
        }
        b.fullScreenContainer.visibility = View.VISIBLE
        // Every content view is hidden before one is chosen, so at most one is visible.
        b.fullScreenProgress.visibility = if (item.showMainProgressBar) View.VISIBLE else View.GONE
        b.fullScreenImage.visibility = View.GONE
        b.fullScreenPdf.visibility = View.GONE
        b.fullScreenVideo.visibility = View.GONE
        // Without a Uri the container stays open, showing at most the progress bar.
        val uri = item.uri ?: return
        // The placeholder wins over the type. PDF is checked next, then video or audio, and any
        // other type is treated as an image.
        when {
            item.usePlaceHolder -> {
                b.fullScreenImage.setImageResource(MediaFileHelper.getFileIconResId(item.mimeType))
                b.fullScreenImage.visibility = View.VISIBLE
            }
            ExtensionConstants.isPDFMimeType(item.mimeType) -> {
                b.fullScreenPdf.visibility = View.VISIBLE
                b.fullScreenPdf.fromUri(uri).load()
            }
            ExtensionConstants.isVideoMimeType(item.mimeType) || ExtensionConstants.isAudioMimeType(item.mimeType) -> {
                // Played by the device's own player.
                resetPreview()
                // The viewer is closed first, so its container is not left open behind the other
                // app.
                openExternally(uri, item.mimeType)
            }
            else -> {
                b.fullScreenImage.setImageURI(uri)
                b.fullScreenImage.visibility = View.VISIBLE
            }
        }
    }

    private fun openExternally(uri: Uri, mimeType: String) {
        // Read permission is granted so the receiving app can open content and FileProvider Uris.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.INVALID_FILE_TYPE, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Item ids of the long-press menu; all that matters is that they differ.
     */
    private companion object {
        const val MENU_COPY = 1
        const val MENU_OPEN = 2
        const val MENU_SAVE = 3
        const val MENU_SHARE = 4
    }
}
