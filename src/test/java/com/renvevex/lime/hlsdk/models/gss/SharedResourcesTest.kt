/*
 * Runs the photo and document sharing flows through the SDK's view model against an in-process
 * call-session server. A bare session client plays the second participant. setUp joins the local
 * user through the video manager singleton, then joins Bob, whose proxy delegate records only
 * state changes, as path and value. Each test starts a share from the view model and waits until
 * Bob is told of it. It then fetches the uploaded resource as Bob, answers through the state or a
 * page-ready call, and checks what the manager shows.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.core.content.FileProvider
import com.renvevex.libballyhooj.comm.ConnectionConfiguration
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.GssClient
import com.renvevex.libballyhooj.gss.GssClientDelegate
import com.renvevex.libballyhooj.gss.models.Access
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.controllers.InCallViewModel
import com.renvevex.lime.hlsdk.di.SdkComponentHolder
import com.renvevex.lime.hlsdk.message.await
import com.renvevex.lime.hlsdk.message.waitUntil
import com.renvevex.stubs.server.GssServer
import java.io.InputStream
import java.lang.reflect.Proxy
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Photos and documents shared in a call on the in-process call-session server, with a second participant. */
@RunWith(RobolectricTestRunner::class)
class SharedResourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; Bob's configuration reads server.port, so the
     * server must be declared before it.
     */
    private val server = GssServer(0, KEY)
    private val manager = HLGssVideoManager
    private val bob = GssClient(ConnectionConfiguration("127.0.0.1", server.port, false, "401", GssServer.API_VERSION, KEY))
    /** The state changes that reach the second participant: path and value. */
    private val bobSees: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())
    private lateinit var bobToken: String

    @Before
    fun setUp() {
        // Each test has its own cache directory, while FileProvider keeps the roots it read first.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Both access codes are admitted for call-1 before anyone joins: the local user as
        // participant 1 and Bob as participant 2.
        server.admit("code-me", "call-1", "1", "Me")
        server.admit("code-bob", "call-1", "2", "Bob")
        HLClient.helpLightningApiKey = KEY
        HLClient.hlGaldrClient.setContext(app)
        SdkComponentHolder.initialize(app)
        manager.context = app
        // No call listener is given, so the tests follow the call only through the manager's
        // state.
        manager.setSessionData(HLCall("call-1", "code-me", "", "gss://127.0.0.1:${server.port}", KEY, "Me", "",
            false, false), null)
        // The manager holds both the session state and the join response only once the local join
        // has finished.
        waitUntil("session ready") { manager.sessionState != null && manager.joinResponse != null }

        // Only gssClientStateChanged is recorded, with its fourth argument as the command; methods
        // that return boolean answer true and the rest get null.
        bob.setGssClientDelegate(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GssClientDelegate::class.java)) { _, method, args ->
            if (method.name == "gssClientStateChanged") {
                val command = args[3] as GssStateCommand
                bobSees.add(command.path to command.parameters)
            }
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as GssClientDelegate)
        val access: Access = await(bob.authenticate("gss://127.0.0.1", "code-bob", ""))
        bobToken = access.token
        await<Any?>(bob.join(bobToken, "call-1", arrayOf(10, 11, 12, 13, 14, 15), "Bob", HashMap<String, Any>(),
            "", "", "", "android"))
        // Bob is the one remote participant, so setup ends with two people in the call.
        waitUntil("Bob in the call") { manager.remoteParticipants.size == 1 }
    }

    @After
    fun tearDown() {
        // Bob stops first, then the local user leaves and the server closes, so no connection
        // stays open into the next test.
        bob.stop()
        manager.leaveVideoSession(CallEndReason.LOCAL_HUNGUP)
        server.close()
    }

    /** The newest value that Bob was told of under the path. */
    private fun seen(path: String): Any? = synchronized(bobSees) { bobSees.lastOrNull { it.first == path }?.second }

    /**
     * The bitmap is 64 × 48, so a width of 64 after decoding shows that the round trip through the
     * server kept the image.
     */
    private fun photo(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Test
    fun aPhotoTakenInTheCallIsUploadedDownloadedByThePeerAndShownToAll() {
        val viewModel = InCallViewModel(app, SdkComponentHolder.sdkComponent.settingsStore, SdkComponentHolder.sdkComponent.utilities)
        viewModel.requestHelperRole()
        // The photo is shared from the helper's side, so the role change is awaited before the
        // upload.
        waitUntil("helping") { manager.localRoleType.value == RoleType.HELPER }
        viewModel.uploadGhopResource("Give Help on Photo", photo(), ShareMode.CapturePhoto)

        // The peer's part: at step 2 it takes the photo named in the state, then reports it has it.
        waitUntil("photo named to the peer") { (seen(PHOTO) as? Map<*, *>)?.get("use_photo") == 2 }
        val shared = seen(PHOTO) as Map<*, *>
        // The state carries the mode as its ordinal, not as the enum.
        assertEquals(PhotoMode.PHOTO_MODE_GHOP.ordinal, shared["use_mode"])
        // The resource id is the last path segment of photo_uri; for a value ending in /abc, it is
        // abc.
        val resourceId = shared["photo_uri"].toString().substringAfterLast('/')
        await<Any?>(bob.updateState(bobToken, GssStateCommand("$PHOTO/use_photo", StateOperation.UPDATE, listOf(3))))
        val bytes = await<InputStream>(bob.getResource(bobToken, resourceId, null)).readBytes()
        assertEquals(64, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        await<Any?>(bob.updateState(bobToken, GssStateCommand("$PHOTO/use_photo", StateOperation.UPDATE, listOf(4))))

        waitUntil("photo shown") { manager.photoMode.value == PhotoMode.PHOTO_MODE_GHOP }
        assertEquals(5, manager.gssSessionState.usePhotoState)
        assertEquals(resourceId, manager.gssSessionState.usePhotoResourceId)
        // The view model's loading indicator must be off once the photo is shown.
        assertEquals(false, viewModel.loadingState.value)
    }

    @Test
    fun aDocumentSharedInTheCallHasItsPageFetchedByThePeerUntilThePresenterLeavesIt() {
        val viewModel = InCallViewModel(app, SdkComponentHolder.sdkComponent.settingsStore, SdkComponentHolder.sdkComponent.utilities)
        // What the screen does once the PDF is open: enter with its page count, then send the first page rendered.
        viewModel.onDocumentLoaded(3)
        waitUntil("document entered") { manager.docSharingMode.value == DocSharingMode.NAVIGATION_MODE }
        assertTrue(manager.isCurrentUserDocSharingPresenter())
        // The page count from onDocumentLoaded must reach the shared state.
        assertEquals(3, manager.gssSessionState.docSharingTotalPages)
        viewModel.uploadDocumentPage(1, photo())

        waitUntil("page named to the peer") { seen("doc_sharing/pages/1") != null }
        // Each page entry in the state is a map whose resource_id names the uploaded image.
        val resourceId = (seen("doc_sharing/pages/1") as Map<*, *>)["resource_id"].toString()
        val bytes = await<InputStream>(bob.getResource(bobToken, resourceId, null)).readBytes()
        assertEquals(64, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // Bob reports page 1 ready under the document's uuid. The presenter then records that it
        // is showing page 1 under its own participant id.
        await<Any?>(bob.documentPageReady(bobToken, manager.gssSessionState.docSharingUuid, 1))
        waitUntil("presenter showing page 1") { seen("doc_sharing/showing/${manager.localParticipantId}") == 1 }
        assertEquals(resourceId, manager.gssSessionState.docSharingPages!!.get(1))

        // The server's answer to documentExit is awaited. The local mode is checked first, then
        // Bob's copy of doc_sharing.
        await<Any?>(manager.documentExit())
        waitUntil("document left") { manager.docSharingMode.value == DocSharingMode.DOC_SHARING_OFF }
        // The peer hears it on its own connection, which may come after the presenter's answer.
        waitUntil("peer told the document left") { (seen("doc_sharing") as? Map<*, *>)?.get("uuid") == "" }
    }

    private companion object {
        const val KEY = "test-key"
        /**
         * State path under which the photo share is announced; use_photo and the other photo
         * fields sit below it.
         */
        const val PHOTO = "role/params/photo_resource"
    }
}
