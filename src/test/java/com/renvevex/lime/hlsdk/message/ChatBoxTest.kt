/*
 * Exercises the chat box's view model and its row view holders together under Robolectric. A
 * MessageViewModel is built over a sender that records what goes out, the map-backed attachment
 * repository, and a TestStore whose server side the tests feed through receive. Each test drives
 * the view model, runs the main looper with idle so posted work finishes, then reads uiState and
 * binds rows from inflated layouts to check what the user would see. The sender's text send can be
 * held on gate, so a test can start a second send while the first is still suspended.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import io.noties.markwon.Markwon
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatBoxTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One repository is shared by the store and the view model, so a Uri a test puts in remote is
     * the one the viewer later opens.
     */
    private val attachments = MapAttachments()
    private val store = TestStore(attachments)
    /**
     * Holds, in send order, attachment file names and message texts alike, so one list shows
     * whether attachments went before their text.
     */
    private val sent = mutableListOf<String>()
    /**
     * Stays null unless a test sets it; while it is set and not completed, each text send suspends
     * before it is recorded.
     */
    private var gate: CompletableDeferred<Unit>? = null
    private val sender = object : AbstractMessageSender() {
        override suspend fun sendAttachment(attachItem: AttachItem) {
            sent.add(attachItem.fileName)
        }

        // A null message is recorded as an empty string.
        override suspend fun sendText(message: String?) {
            gate?.await()
            sent.add(message.orEmpty())
        }
    }
    /**
     * Every message is treated as auto-downloadable, so the tests don't depend on a
     * download-policy setting.
     */
    private val viewModel = object : MessageViewModel(sender, attachments, store) {
        override fun isAutoDownloadable(message: ChatMessageUi) = true
    }

    init {
        // Android starts the providers that the manifest declares as the app starts; Robolectric, once their authority is asked for.
        app.contentResolver.acquireContentProviderClient("com.renvevex.lime.hlsdk.com.squareup.picasso")!!.close()
    }

    /**
     * Runs the tasks queued on the main looper, where the view model's updates land; without it
     * the assertions would read the state from before the action.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Throws if no state has been published yet; each test attaches an observer first.
     */
    private val state get() = viewModel.uiState.value!!

    /**
     * Inflates into a throwaway FrameLayout with attachToRoot false, so the row gets that parent's
     * layout params but is never added to it; header defaults to true.
     */
    private fun <T : ChatMessageViewHolder> bind(layout: Int, make: (View) -> T, message: ChatMessageUi, header: Boolean = true): T {
        val view = LayoutInflater.from(app).inflate(layout, FrameLayout(app), false)
        return make(view).also { it.bind(message, header) }
    }

    /**
     * Each call gets a new Markwon, which renders the markdown, so "**hi** there" shows as "hi
     * there".
     */
    private fun text(message: ChatMessageUi) =
        bind(R.layout.chat_markdown_outgoing, { TextChatViewHolder(it, Markwon.create(app)) }, message)

    @Test
    fun aSentMessageShowsAsPendingThenAsTheServerCopy() {
        // The empty observer keeps uiState active so its value is kept up to date.
        viewModel.uiState.observeForever { }
        viewModel.reloadMessages("**hi** there")
        idle()

        // The sender receives the raw markdown, not the rendered text.
        assertEquals(listOf("**hi** there"), sent)
        // No server list has arrived yet, so the pending message is the only row.
        val pending = state.chatList.single()
        val row = text(pending).itemView
        assertEquals("hi there", row.findViewById<TextView>(R.id.chat_text).text.toString())
        // The progress indicator shows while the row has no server copy.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.uploading_progress).visibility)

        // The list holds Bob's earlier message at 1.0, then the local echo at 2.0 with the same
        // text as the pending row.
        store.receive(chat("bob", "hello", 1.0), chat("me", "**hi** there", 2.0))
        idle()

        assertEquals(listOf("hello", "**hi** there"), state.chatList.map { it.chatMessage })
        val echoed = state.chatList[1]
        // The echo takes over the pending row's id, so the row is replaced in place instead of
        // appearing twice.
        assertEquals(pending.id, echoed.id)
        assertEquals(View.GONE, text(echoed).itemView.findViewById<View>(R.id.uploading_progress).visibility)
    }

    @Test
    fun attachmentsAreSentBeforeTheTextAndASecondSendWhileOneRunsIsDropped() {
        viewModel.uiState.observeForever { }
        // The picked attachment waits in messages until the next send.
        viewModel.messages.value = arrayListOf(AttachItem("a", "image/png", Uri.parse("content://p/1"), 5, "cat.png"))
        // The gate is set before the first send, so "caption" suspends after the attachment has
        // gone and the second send arrives while the first is still running.
        gate = CompletableDeferred()
        viewModel.reloadMessages("caption")
        viewModel.reloadMessages("dropped")
        // Opening the gate lets the first send finish; the following idle runs what it posted.
        gate!!.complete(Unit)
        idle()

        // "dropped" never reaches the sender.
        assertEquals(listOf("cat.png", "caption"), sent)
        assertEquals(2, state.chatList.size)
        assertTrue(HLMarkdownUtils.isAttachmentMessage(state.chatList[0].chatMessage))
        // The picked attachments are cleared once they have been sent.
        assertEquals(0, viewModel.messages.value!!.size)
    }

    @Test
    fun tappingARowStarsItAndLongPressingItsTextOffersTheText() {
        viewModel.uiState.observeForever { }
        store.receive(chat("bob", "hello", 1.0))
        idle()
        val row = text(state.chatList.single()).itemView

        // A tap on the container is expected to star the row and publish it as updatedMessage with
        // its timestamp shown.
        row.findViewById<View>(R.id.message_container).performClick()
        idle()
        val starred = state.updatedMessage!!
        assertTrue(starred.isShowingTimeStamp)
        // Binding the updated copy shows the timestamp view.
        assertEquals(View.VISIBLE, text(starred).itemView.findViewById<View>(R.id.message_timestamp).visibility)

        // A long press on the text offers it for copying as text/plain.
        row.findViewById<View>(R.id.chat_text).performLongClick()
        val offer = state.longClickItem!!
        assertEquals("text/plain", offer.mimeType)
        assertEquals("hello", offer.message.chatMessage)
    }

    @Test
    fun tappingAnAttachmentOpensTheViewerOrReportsAFailedDownload() {
        viewModel.uiState.observeForever { }
        // Both bodies are attachment messages, but only r1 gets a remote Uri below, so only its
        // download resolves.
        val found = HLMarkdownUtils.generateAttachMessage("gss", "report.pdf", "r1", null, "application/pdf")
        val missing = HLMarkdownUtils.generateAttachMessage("gss", "lost.pdf", "r2", null, "application/pdf")
        attachments.remote["r1"] = Uri.parse("file:///cache/r1.pdf")
        store.receive(chat("bob", found, 1.0), chat("bob", missing, 2.0))
        idle()

        // The constructor reference serves as the view-holder factory.
        val open = bind(R.layout.chat_image_incoming, ::ImageChatViewHolder, state.chatList[0])
        assertEquals("report.pdf", open.itemView.findViewById<TextView>(R.id.resource_name).text.toString())
        // Tapping the image of the resolvable attachment opens the full-screen viewer on its
        // downloaded Uri.
        open.itemView.findViewById<View>(R.id.chat_image).performClick()
        idle()
        val viewer = state.fullScreenItem!!
        assertEquals(Uri.parse("file:///cache/r1.pdf"), viewer.uri)
        assertEquals("report.pdf", viewer.fileName)

        // Download of r2 returns null, so the tap opens no viewer and a loading-error toast is
        // posted instead.
        bind(R.layout.chat_image_incoming, ::ImageChatViewHolder, state.chatList[1])
            .itemView.findViewById<View>(R.id.chat_image).performClick()
        idle()
        assertNull(state.fullScreenItem)
        assertEquals(R.string.ERROR_LOADING_RESOURCE, viewModel.toastMessage.value!!.data)
    }
}
