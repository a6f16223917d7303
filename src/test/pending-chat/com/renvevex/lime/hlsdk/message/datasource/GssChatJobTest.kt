package com.renvevex.lime.hlsdk.message.datasource

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.helplightning.camera.CallProfile
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.ChatSender
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.MessageViewModel
import com.renvevex.lime.hlsdk.message.TextChatViewHolder
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter
import com.renvevex.lime.hlsdk.models.gss.CallControlState
import com.renvevex.lime.hlsdk.models.gss.CameraStateHolder
import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks
import com.renvevex.lime.hlsdk.models.gss.ViewProvider
import com.renvevex.lime.hlsdk.models.gss.av.callstats.StatsSummary
import io.noties.markwon.Markwon
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GssChatJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The call's chat as the call-session server keeps it. */
    private class Call : GssHostCallbacks {
        val refresh = MutableLiveData(false)
        val messages = mutableListOf<ChatMessage>()
        val me = StateParticipant("me:phone", "me", "Me", "phone", 0, "", false, "", false, false,
            null, null, null, null, false, false, false, 0.0, "", "", "", "M", "", 0, 0)

        override fun getShouldRefreshChatMessages() = refresh
        override fun resetChatCount() {}
        override fun getChats(): Deferred = Deferred().also { it.resolve(Chat("chat1", listOf("me"), messages.toList())) }
        override fun sendChat(channelKey: String, htmlMessage: String): Deferred {
            val message = ChatMessage(ChatSender("", "", "Me", "me", "M"), htmlMessage, 100.0 + messages.size)
            messages.add(message)
            return Deferred().also { it.resolve(message) }
        }
        override fun getLocalParticipant() = me
        override fun getParticipantFromId(participantId: String): StateParticipant? = null
        override fun getUriFromResourceId(remoteResourceId: String): Uri? = null
        override fun downloadAndGetLocalUriForChat(remoteResourceId: String, remoteResourceName: String?): Deferred =
            Deferred().also { it.resolve(null) }
        override fun onOpenTokStreamCreated(streamId: String) = throw UnsupportedOperationException()
        override fun onOpenTokStreamReceived(hlStream: ViewProvider) = throw UnsupportedOperationException()
        override fun onOpenTokVideoEstablished(webRtcInDroppedFrameCount: Int): Deferred = throw UnsupportedOperationException()
        override fun getDeviceCallProfileLimit(): CallProfile = throw UnsupportedOperationException()
        override fun sendImageToChat(bitmap: Bitmap?, chatId: String, pointerUri: Uri?, indexPoint: Int, resourceIdHint: String?, callback: Runnable) =
            throw UnsupportedOperationException()
        override fun getMicStateMachine(): CallControlState = throw UnsupportedOperationException()
        override fun getCameraStateMachine(): CameraStateHolder = throw UnsupportedOperationException()
        override fun updateDebugStats(streamStats: List<StatsSummary>) = throw UnsupportedOperationException()
    }

    @Test
    fun aMessageSentInTheCallComesBackFromTheServerInPlaceAndIsShown() {
        val call = Call()
        call.messages.add(ChatMessage(ChatSender("", "", "Bob", "bob", "B"), "hello", 50.0))
        val source = GssDataSource(call)
        val resources = ResourceUriResolver(source, MediaStoreWriter(app, Dispatchers.Unconfined))
        val store = GssChatRepository(source, resources)
        val viewModel = object : MessageViewModel(ChatSender2(source), resources, store) {
            override fun isAutoDownloadable(message: ChatMessageUi) = false
        }
        store.shouldRefresh.observeForever { if (it) kotlinx.coroutines.runBlocking { store.clearMessages() } }
        viewModel.uiState.observeForever { }
        shadowOf(Looper.getMainLooper()).idle()

        viewModel.reloadMessages("*hi*")
        shadowOf(Looper.getMainLooper()).idle()
        val pending = viewModel.uiState.value!!.chatList.last()
        call.refresh.value = true
        shadowOf(Looper.getMainLooper()).idle()

        val rows = viewModel.uiState.value!!.chatList
        assertEquals(listOf("hello", "*hi*"), rows.map { it.chatMessage })
        assertEquals(pending.id, rows[1].id)
        val view = LayoutInflater.from(app).inflate(R.layout.chat_markdown_outgoing, FrameLayout(app), false)
        TextChatViewHolder(view, Markwon.create(app)).bind(rows[1], true)
        assertEquals("hi", view.findViewById<TextView>(R.id.chat_text).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.uploading_progress).visibility)
    }
}
