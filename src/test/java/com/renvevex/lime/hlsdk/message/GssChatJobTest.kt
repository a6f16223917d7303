/*
 * Runs the in-call chat box end to end against an in-process GssServer: the SDK joins as "Me"
 * through HLGssVideoManager, and a second GssClient joins the same call as Bob. The chat box view
 * model is obtained the way the chat screen gets it, by injecting ChatBoxFragment from the session
 * component and using its factory. The test sends an attachment with text, reads both back from
 * Bob's side, has Bob reply, and checks the merged list. waitUntil and await keep the main looper
 * running while they poll, because the SDK's callbacks and the deferreds complete on it.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.renvevex.libballyhooj.comm.ConnectionConfiguration
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.GssClient
import com.renvevex.libballyhooj.gss.GssClientDelegate
import com.renvevex.libballyhooj.gss.models.Access
import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.di.SdkComponentHolder
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxFragment
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxViewModel
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import com.renvevex.stubs.server.GssServer
import java.io.File
import java.io.InputStream
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The call's chat box, as the chat screen injects it, against the in-process call-session server. */
@RunWith(RobolectricTestRunner::class)
class GssChatJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, read back later from server.port.
     */
    private val server = GssServer(0, KEY)
    private val manager = HLGssVideoManager
    /**
     * Kept in a field so tearDown can stop Bob's client even when the test fails partway.
     */
    private var bob: GssClient? = null

    @After
    fun tearDown() {
        // Bob's client stops before the server closes, and the session component is cleared only
        // after the call has been left.
        bob?.stop()
        manager.leaveVideoSession(CallEndReason.LOCAL_HUNGUP)
        SdkComponentHolder.clearSessionComponent()
        server.close()
    }

    @Test
    fun aMessageSentInTheCallIsShownInPlaceAndAnotherParticipantsMessageArrives() {
        // Both admission codes lead into call-1, as participants "1" and "2".
        server.admit("code-me", "call-1", "1", "Me")
        server.admit("code-bob", "call-1", "2", "Bob")
        HLClient.helpLightningApiKey = KEY
        HLClient.hlGaldrClient.setContext(app)
        manager.context = app
        // Each test has its own cache directory, while FileProvider keeps the roots it read first.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The component holder needs the context and API key set just above.
        SdkComponentHolder.initialize(app)
        // The call's session URL points at the local server.
        manager.setSessionData(HLCall("call-1", "code-me", "", "gss://127.0.0.1:${server.port}", KEY, "Me", "",
            false, false), null)
        // Chat set-up below needs the local participant id, which exists only after the join has
        // been answered.
        waitUntil("session ready") { manager.sessionState != null && manager.joinResponse != null }

        val fragment = ChatBoxFragment.newInstance(manager.localParticipantId!!)
        // Scoped to the local participant, as the chat screen does it.
        SdkComponentHolder.getSessionComponent(GssChatScopeData(manager.localParticipantId!!)).inject(fragment)
        // A fresh ViewModelStore, so each run gets a new view model from the fragment's factory.
        val viewModel = ViewModelProvider(ViewModelStore(), fragment.viewModelFactory)[ChatBoxViewModel::class.java]
        viewModel.uiState.observeForever { }

        val other = GssClient(ConnectionConfiguration("127.0.0.1", server.port, false, "401", GssServer.API_VERSION, KEY))
        bob = other
        // Bob's delegate answers true to each method returning primitive boolean and null to all
        // others, so Bob's client reacts to no event.
        other.setGssClientDelegate(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GssClientDelegate::class.java)) { _, method, _ ->
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as GssClientDelegate)
        // Bob authenticates with his admission code and then joins call-1 with the access token.
        val access: Access = await(other.authenticate("gss://127.0.0.1", "code-bob", ""))
        await<Any?>(other.join(access.token, "call-1", arrayOf(10, 11, 12, 13, 14, 15), "Bob", HashMap<String, Any>(),
            "", "", "", "android"))
        // Bob has to be in the call before the chat exchange starts.
        waitUntil("Bob in the call") { manager.remoteParticipants.size == 1 }

        // A file attached in the chat box goes up before the text it came with.
        val file = File(app.cacheDir, "notes.pdf").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        viewModel.messages.value = arrayListOf(AttachItem("a", "application/pdf", Uri.fromFile(file), 3000, "notes.pdf"))
        viewModel.reloadMessages("*hi*")
        // Taken right after the send, while the row is still pending, so its id can be compared
        // later.
        val pending = viewModel.uiState.value!!.chatList.last()
        // Bob's view of the chat is polled until both the attachment message and the text have
        // arrived.
        waitUntil("messages sent") { await<Chat>(other.getChats(access.token)).messages.size == 2 }
        // The first message is the attachment; its body carries the resource id and name.
        val attachment = HLMarkdownUtils.getAttachmentsFromMessage(await<Chat>(other.getChats(access.token)).messages[0].body)!!
        assertEquals("notes.pdf", attachment.contentName)
        // The bytes Bob downloads match the file that was attached.
        assertArrayEquals(file.readBytes(), await<InputStream>(other.getResource(access.token, attachment.resourceId, null)).readBytes())
        await<Any?>(other.sendChat(access.token, "call-1", "hello"))
        // Bob's reply is the third entry once the chat box has refreshed.
        waitUntil("chat refreshed") { viewModel.uiState.value!!.chatList.size == 3 }

        val rows = viewModel.uiState.value!!.chatList
        assertEquals(listOf("*hi*", "hello"), rows.drop(1).map { it.chatMessage })
        assertEquals(attachment.resourceId, rows[0].messageAttachment?.resourceId)
        // The sent text kept the id it had while pending.
        assertEquals(pending.id, rows[1].id)
        assertTrue(rows[1].isFromCurrentUser)
        assertFalse(rows[2].isFromCurrentUser)
        assertEquals("Bob", rows[2].participant?.name)
    }

    private companion object {
        const val KEY = "test-key"
    }
}

/** Waits for the condition while the main looper runs, failing after ten seconds. */
internal fun waitUntil(what: String, done: () -> Boolean) {
    // Ten seconds from the first check; the condition is tested before each wait, so a condition
    // already met returns without running the looper.
    val deadline = System.currentTimeMillis() + 10000
    while (!done()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The deferred's result once the main looper has run it; its failure is thrown. */
internal fun <T> await(deferred: Deferred): T {
    var result: Any? = null
    var done = false
    // Both callbacks store their argument and mark completion; whatever they return is passed on
    // unchanged.
    deferred.addBlocks({ value: Any? -> result = value; done = true; value }, { e -> result = e; done = true; e })
    waitUntil("server reply") { done }
    (result as? Throwable)?.let { throw it }
    @Suppress("UNCHECKED_CAST")
    return result as T
}
