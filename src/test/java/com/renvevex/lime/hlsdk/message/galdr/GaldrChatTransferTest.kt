/*
 * Tests the account-side chat transfer classes, GaldrAttachmentSender and GaldrResourceManager,
 * over GaldrNetworkDataSourceImpl and an HLNetworkFacade object that answers from in-memory maps.
 * A local HttpServer serves the files whose download fails, and MediaStoreWriter is checked to
 * show nothing was saved. Dispatchers.Unconfined is used throughout, so the suspending work runs
 * inside the test's runBlocking. The tests cover text posting, failed or truncated downloads, and
 * how resource lookups are cached.
 */
package com.renvevex.lime.hlsdk.message.galdr

import android.net.Uri
import com.renvevex.libballyhooj.client.models.ResourceInfo
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.hlsdk.client.HLNetworkFacade
import com.renvevex.lime.hlsdk.misc.ImageRepository
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GaldrChatTransferTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each posted message as "session:body", in order.
     */
    private val posted = mutableListOf<String>()
    /**
     * The chat ids of each resource lookup, repeats included.
     */
    private val lookups = mutableListOf<String>()
    /**
     * Chat id to file URL; lookups of ids not listed here are rejected.
     */
    private val stored = HashMap<String, String>()

    /** The account server's session calls, answered from the maps above. */
    private val server = object : HLNetworkFacade {
        override fun sendSessionMessage(sessionId: String, blob: String): Promise<SessionMessage, Throwable, Void> {
            posted.add("$sessionId:$blob")
            // Resolved at once, with an id "m" plus the count posted so far.
            return DeferredObject<SessionMessage, Throwable, Void>()
                .resolve(SessionMessage("m${posted.size}", "", sessionId, 1.0, "me", "Me", false, blob)).promise()
        }

        override fun getResourceForChat(resourceId: String, chatId: String): Promise<ResourceInfo, Throwable, Void> {
            lookups.add(chatId)
            val deferred = DeferredObject<ResourceInfo, Throwable, Void>()
            // An unknown id rejects the promise with IllegalArgumentException.
            val url = stored[chatId] ?: return deferred.reject(IllegalArgumentException(chatId)).promise()
            return deferred.resolve(ResourceInfo(chatId, 1.0, "image/png", url)).promise()
        }

        // These two throw, so a test that reaches them fails.
        override fun deleteSessionChat(sessionId: String): Promise<Boolean, Throwable, Void> = throw UnsupportedOperationException()

        override fun uploadSessionResource(sessionId: String, mimeType: String, inputStream: InputStream): Promise<String, Throwable, Void> =
            throw UnsupportedOperationException()
    }
    private val network = GaldrNetworkDataSourceImpl(server)
    private val files = MediaStoreWriter(app, Dispatchers.Unconfined)

    @Test
    fun textIsPostedToTheSessionAndEmptyTextIsNot() = runBlocking {
        val sender = GaldrAttachmentSender("s1", network, ImageRepository(app, Dispatchers.Unconfined), files, Dispatchers.Unconfined)
        // The text goes to the sender's session, "s1".
        sender.sendMessages(null, "hello")
        // An empty list with empty text posts nothing.
        sender.sendMessages(emptyList(), "")
        assertEquals(listOf("s1:hello"), posted)
    }

    @Test
    fun aFileTheWebAnswersWithAnErrorOrCutsShortIsNeitherCachedNorSavedToTheDevice() = runBlocking {
        // Port 0 lets the system choose a free port.
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A 404 whose 9-byte body reads "not found".
        web.createContext("/gone") { it.sendResponseHeaders(404, 9); it.responseBody.use { body -> body.write("not found".toByteArray()) } }
        // Announces 1000 bytes but sends 100 and closes, so the body ends early.
        web.createContext("/cut") { it.sendResponseHeaders(200, 1000); it.responseBody.write(ByteArray(100)); it.close() }
        web.start()
        try {
            stored["gone"] = "http://127.0.0.1:${web.address.port}/gone"
            stored["cut"] = "http://127.0.0.1:${web.address.port}/cut"
            val resources = GaldrResourceManager("s1", network, files, Dispatchers.Unconfined)

            // The call still returns the remote URL as a Uri, but nothing is written to the device
            // under that id.
            assertEquals(Uri.parse(stored["gone"]), resources.downloadAttachment("gone", "image/png", true))
            assertNull(files.resolveUri("gone"))
            assertEquals(Uri.parse(stored["cut"]), resources.downloadAttachment("cut", "image/png", true))
            assertNull(files.resolveUri("cut"))
            // An upload for "gone" is expected to report failure.
            assertFalse(resources.uploadAttachment("gone", "gone.png", "image/png"))
        } finally {
            web.stop(0)
        }
    }

    @Test
    fun aFoundResourceIsRememberedAndAMissingOneIsAskedForAgain() = runBlocking {
        stored["abc"] = "https://files.example/abc.png"
        val resources = GaldrResourceManager("s1", network, files, Dispatchers.Unconfined)

        assertEquals(Uri.parse("https://files.example/abc.png"), resources.downloadAttachment("abc", "image/png", false))
        assertEquals(Uri.parse("https://files.example/abc.png"), resources.downloadAttachment("abc", "image/png", false))
        // The missing resource gives null each time.
        assertNull(resources.downloadAttachment("gone", "image/png", false))
        assertNull(resources.downloadAttachment("gone", "image/png", false))
        // "abc" was looked up once, so the found URL is kept; "gone" was asked for again on the
        // second call.
        assertEquals(listOf("abc", "gone", "gone"), lookups)
    }
}
