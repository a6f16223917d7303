/*
 * Checks how ChatMessageStore merges messages saved locally with the server lists that TestStore
 * publishes through receive, without a view model or views. saveMessages adds pending rows,
 * receive publishes a server list built with the store's own id resolution, and list reads the
 * latest published value on each access. The tests trace how pending rows pair with their echoes,
 * how ids stay put across repeated lists, how attachments are queued and shown, and where a
 * download flag goes.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatMessageStoreTest {
    private val attachments = MapAttachments()
    private val store = TestStore(attachments)
    /**
     * A getter, so each read sees the latest published list rather than a snapshot.
     */
    private val list get() = store.observeMessages().value

    @Test
    fun unsentMessagesStayBelowTheServerListUntilTheirEchoArrives() {
        // saveMessages suspends, hence runBlocking; both texts become pending rows.
        runBlocking { store.saveMessages(null, "first"); store.saveMessages(null, "second") }
        store.receive(chat("bob", "earlier", 1.0), chat("bob", "hi", 2.0))
        // Pending rows sit below the server rows, in the order they were saved.
        assertEquals(listOf("earlier", "hi", "first", "second"), list.map { it.chatMessage })
        val pendingSecond = list[3].id

        // Only "second" has been echoed, by the local user "me".
        store.receive(chat("bob", "earlier", 1.0), chat("bob", "hi", 2.0), chat("me", "second", 3.0))

        // The echoed "second" moves into the server part of the list, and "first", still pending,
        // stays below it.
        assertEquals(listOf("earlier", "hi", "second", "first"), list.map { it.chatMessage })
        // The echo inherits the id of the pending row it matched.
        assertEquals(pendingSecond, list[2].id)
        assertTrue(list[3].isServerIdMissing)
    }

    @Test
    fun echoesPairWithPendingMessagesInSendOrderAndEachServerMessageKeepsOneId() {
        // Two pending rows with the same text, so only send order can tell them apart.
        runBlocking { store.saveMessages(null, "ok"); store.saveMessages(null, "ok") }
        val pending = list.map { it.id }

        // Bob's "ok" is not from the local user and doesn't pair; the two echoes from "me" pair
        // with the pending rows in order.
        store.receive(chat("bob", "ok", 1.0), chat("me", "ok", 2.0), chat("me", "ok", 3.0))
        val first = list.map { it.id }
        store.receive(chat("bob", "ok", 1.0), chat("me", "ok", 2.0), chat("me", "ok", 3.0))

        // The echoes take the pending ids in send order, and Bob's row gets a new id.
        assertEquals(pending, first.drop(1))
        assertTrue(first[0] !in pending)
        // The same server list again maps to the same ids and adds no rows.
        assertEquals(first, list.map { it.id })
        assertEquals(3, list.size)
    }

    @Test
    fun attachmentsQueueBeforeTheTextAndAreShownFromTheirLocalFile() {
        val file = Uri.parse("content://pictures/1")
        runBlocking {
            store.saveMessages(listOf(AttachItem("a", "image/png", file, 10, "cat.png")), "look")
            // An empty attachment list with empty text adds nothing.
            store.saveMessages(emptyList(), "")
        }

        assertEquals(2, list.size)
        val picture = list[0]
        assertTrue(HLMarkdownUtils.isAttachmentMessage(picture.chatMessage))
        // The attachment row is built from the picked item's name and local Uri before any upload.
        assertEquals("cat.png", picture.messageAttachment?.contentName)
        assertEquals(file, picture.messageAttachment?.resourceUri)
        // The local file is registered under the row's id, so it can be opened without a download.
        assertEquals(file, attachments.getUriFromResourceId(picture.id))
        assertEquals("look", list[1].chatMessage)
    }

    @Test
    fun aServerAttachmentGetsItsThumbnailOnceDownloaded() {
        val thumb = Uri.parse("file:///cache/t1")
        // Only the thumbnail id can be downloaded.
        attachments.remote["t1"] = thumb
        val body = HLMarkdownUtils.generateAttachMessage("gss", "photo.jpg", "r1", "t1", "image/jpeg")

        store.receive(chat("bob", body, 1.0), chat("bob", "no picture", 2.0))

        // Only the thumbnail is fetched, once; the plain-text message triggers no download.
        assertEquals(listOf("t1"), attachments.downloads)
        assertEquals(thumb, list[0].messageAttachment?.thumbnailUri)
        assertNull(list[1].messageAttachment)
    }

    @Test
    fun downloadFlagGoesOnlyToTheFirstMessageOfThatResource() {
        // Both senders post the identical body, so both rows refer to resource r9.
        val body = HLMarkdownUtils.generateAttachMessage("gss", "doc.pdf", "r9", null, "application/pdf")
        store.receive(chat("bob", body, 1.0), chat("amy", body, 2.0))

        // Only the first row carrying r9 gets the flag.
        store.setMessageRead("r9", true)
        assertEquals(listOf(true, false), list.map { it.isDownloading })
        store.setMessageRead("r9", false)
        // An id with no matching row changes nothing.
        store.setMessageRead("unknown", true)
        assertEquals(listOf(false, false), list.map { it.isDownloading })
        // Identical bodies from different senders still get separate ids.
        assertNotEquals(list[0].id, list[1].id)
    }
}
