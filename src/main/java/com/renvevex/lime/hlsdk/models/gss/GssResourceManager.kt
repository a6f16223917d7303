/*
 * Handles the shared images and document pages of a session. It caches downloaded and uploaded
 * resources as local files, uploads bitmaps and chat files, and advances the document-sharing and
 * use-photo flows from the session state held by videoManager. Downloads go through fetchResource,
 * which uses downloadingIds to stop the same id being fetched twice. The result is written to a
 * cache file and recorded in photoState as an AttachItem keyed by resource id. Uploads compress
 * the bitmap, ask gssClient for a resource id, save a local copy under that id, and stream the
 * bytes while reporting to the single shared transmissionProgress. The LiveData fields
 * (documentImage, docSharingMode, currentPage, photoMode, loading) are how observers see the
 * results.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.comm.TransmissionProgress
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.deferred.Errback
import com.renvevex.libballyhooj.gss.models.Resource
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode.DOC_SHARING_OFF
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode.MARKUP_MODE
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode.NAVIGATION_MODE
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.PhotoMode.PHOTO_MODE_FREEZE
import com.renvevex.libballyhooj.gss.models.state.PhotoMode.PHOTO_MODE_GHOP
import com.renvevex.libballyhooj.gss.models.state.PhotoMode.PHOTO_MODE_OFF
import com.renvevex.lime.hlsdk.misc.MediaFileHelper
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.Buffer
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlin.Pair
import kotlin.Triple
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.apache.commons.compress.utils.IOUtils
import timber.log.Timber

class GssResourceManager(val videoManager: HLGssVideoManager) : Resettable {

    var resources: List<Resource> = ArrayList()

    /**
     * The Deferred of the upload still in flight, stored by setMarkupMode and
     * uploadBitmapGeneratedId; cancelResourceUpload rejects it and clears it.
     */
    var pendingUpload: Deferred? = null
    /**
     * Ids whose fetch is still in flight. fetchResource adds an id before requesting it and
     * removes it on success or failure. isResourceAvailable and the use-photo state 3 checks read
     * this set so they do not start a second download.
     */
    private val downloadingIds: MutableSet<String> = HashSet()

    /**
     * Bitmap of the document page being shown. It is set to null when sharing turns off, and set
     * from the cache by updateCurrentPage and storeBitmapForPage.
     */
    val documentImage = MutableLiveData<Bitmap?>(null)
    val docSharingMode = MutableLiveData<DocSharingMode>(DOC_SHARING_OFF)

    /**
     * Page number for the local view; reset() puts it back to 1, and page 0 from the session is
     * handled as page 1 elsewhere.
     */
    val currentPage = MutableLiveData(1)

    val loading = MutableLiveData(false)
    /**
     * One progress object is shared by every upload and download, so only the latest transfer is
     * tracked. Its lastUploadResourceId is what cancelResourceUpload deletes on the server.
     */
    val transmissionProgress = TransmissionProgress()
    val progress = MutableLiveData(ProgressEntry())
    val uploadTracker = UploadStateHolder(progress)

    /**
     * Only forgets which fetches are in flight, so those ids can be fetched again; already cached
     * files in photoState are kept.
     */
    fun clearDocSharingCache() {
        downloadingIds.clear()
    }

    /**
     * Cancels in this order: reject the pending Deferred, stop the transfer, delete the last
     * uploaded resource on the server, then leave the current mode. A document mode returns to
     * navigation; any other mode clears photo state.
     */
    fun cancelResourceUpload() {
        Timber.d("cancelResourceUploadRequest")
        try {
            // Any exception from rejecting is logged and swallowed so that the remaining cleanup
            // below still runs.
            pendingUpload?.reject(Exception("cancel_upload"))
            pendingUpload = null
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        transmissionProgress.cancel()
        // Runs only when an upload recorded an id in uploadPage or uploadPhotoMode. The local
        // tracker entry is cleared before the server delete is sent.
        transmissionProgress.lastUploadResourceId?.let { resourceId ->
            uploadTracker.clearResource(resourceId)
            videoManager.gssClient.deleteResource(videoManager.token, resourceId)
                .addBlocks({
                    // The last-upload bookkeeping is cleared whether the server delete succeeds or
                    // fails.
                    cleanUploadResources()
                }, { throwable ->
                    Timber.e(throwable)
                    transmissionProgress.cleanLastUploadResources()
                })
        }

        // While in markup or navigation, the ARGB buffer is blacked out before the navigation
        // request so the half-uploaded page is not left on screen.
        if (videoManager.getGssSessionState().docSharingMode == MARKUP_MODE
            || videoManager.getGssSessionState().docSharingMode == NAVIGATION_MODE) {
            BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)
            enterNavigationMode()
        } else {
            resetPhotoState()
        }
        loading.postValue(false)
    }

    /**
     * Does not upload. On gssClient's runBlock it produces a pair of preview bitmap and JPEG byte
     * length (quality 35), or null and 0 when no preview could be loaded.
     */
    fun uploadHlSdkImageResource(bitmap: Bitmap?, documentUri: Uri, mimeType: String): Deferred {
        return videoManager.gssClient.runBlock {
            convertBitmap(bitmap, documentUri, mimeType, this)
        }
    }

    /**
     * Uses postValue so it can be called from any thread. It also empties photoState and the media
     * cache on disk; downloadingIds and pendingUpload are left as they are.
     */
    override fun reset() {
        documentImage.postValue(null)
        docSharingMode.postValue(DOC_SHARING_OFF)
        photoMode.postValue(PHOTO_MODE_OFF)
        currentPage.postValue(1)
        photoState.clear()
        MediaUtils.getInstance().clearCache(videoManager.context)
        loading.postValue(false)
    }

    fun cleanUploadResources() {
        transmissionProgress.cleanLastUploadResources()
    }

    /**
     * The resourceId argument is ignored; the result is the session's current use-photo initiator,
     * or an empty string when it is null.
     */
    fun getPhotoInitiator(resourceId: String?): String = videoManager.getGssSessionState().usePhotoInitiator.orEmpty()

    /**
     * Returns the cached item's mime type, not a path, or null when the id is not cached.
     */
    fun getResourcePath(uriKey: String): String? {
        return photoState[uriKey]?.mimeType
    }

    fun getPhotoUri(uriKey: String): Uri? {
        return photoState[uriKey]?.uri
    }

    // True when the resource is neither cached nor currently downloading.
    fun isResourceAvailable(resourceId: String): Boolean {
        return resourceId !in downloadingIds && photoState[resourceId] == null
    }

    /**
     * Chains five steps, each taking the previous step's result: open the source as a stream, copy
     * it into a temp cache entry, reopen it with its byte length, generate an id and upload, then
     * rename the temp entry to the server id. The final result is the server resource id.
     */
    fun uploadChatResource(description: String, bitmap: Bitmap?, documentUri: Uri, maxSize: Int, mimeType: String): Deferred {
        Timber.d("uploadResourceForChat $description image: $bitmap document: $documentUri")
        val deferred = loadDocumentStream(bitmap, documentUri, maxSize, mimeType)
        deferred.addCallback { inputStream: InputStream ->
            storeTempResource(inputStream, mimeType)
        }
        deferred.addCallback { tempResourceId: String ->
            readStoredResource(tempResourceId)
        }
        // The Triple is (stream, temp id, file length), so the length is narrowed to Int for the
        // upload size and the temp id goes along for the later rename.
        deferred.addCallback { result: Triple<InputStream, String, Long> ->
            uploadGeneratedStream(description, result.first, result.third.toInt(), mimeType, result.second)
        }
        // uploadGeneratedStream yields Pair(server id, temp id), so second is the temp name and
        // first is the new name.
        deferred.addCallback { result: Pair<String, String> ->
            moveTempResource(result.second, result.first)
        }
        return deferred
    }

    /**
     * The returned bitmap is the uncompressed preview. The quality-35 JPEG is encoded only to
     * measure its byte size.
     */
    private fun convertBitmap(image: Bitmap?, documentUri: Uri, mimeType: String, resourceManager: GssResourceManager): Pair<Bitmap?, Int> {
        val convertedImage = MediaUtils.getInstance().loadPreviewBitmap(image, documentUri, mimeType, resourceManager.videoManager.context)
        return if (convertedImage != null) {
            val length = MediaUtils.getInstance().compressBitmap(convertedImage, 35, "image/jpeg").size
            convertedImage to length
        } else {
            null to 0
        }
    }

    /**
     * oldMode is not read. Nothing happens while both the session and the local LiveData are off.
     * When either is on, the image is refreshed only if the modes differ, while the page is
     * refreshed every time. Example: session MARKUP, local NAVIGATION gives updateDocumentImage
     * then updateCurrentPage.
     */
    fun updateDocSharingMode(oldMode: DocSharingMode) {
        val docSharingMode = videoManager.gssSessionState?.docSharingMode ?: DOC_SHARING_OFF
        if (docSharingMode != DOC_SHARING_OFF || this.docSharingMode.value != DOC_SHARING_OFF) {
            val newDocSharingMode = videoManager.gssSessionState?.docSharingMode ?: DOC_SHARING_OFF
            if (newDocSharingMode != this.docSharingMode.value) {
                updateDocumentImage()
            }

            updateCurrentPage()
        }
    }

    /**
     * Uses LiveData.value, so it must run on the main thread. docSharingMode is written last so
     * its observers already see the updated page and image.
     */
    fun updateDocumentImage() {
        val newDocSharingMode = videoManager.gssSessionState?.docSharingMode ?: DOC_SHARING_OFF
        when (newDocSharingMode) {
            DOC_SHARING_OFF -> {
                documentImage.value = null
            }
            NAVIGATION_MODE -> {
                currentPage.value = videoManager.gssSessionState?.docSharingCurrentPage
            }
            MARKUP_MODE -> {
                currentPage.value = videoManager.gssSessionState?.docSharingCurrentPage
                // Markup also takes the photo transform matrix from the session state and then
                // resolves the page to show.
                videoManager.setPhotoTransformMatrixFromGSS()
                updateCurrentPage()
            }
            else -> {
            }
        }

        if (newDocSharingMode != this.docSharingMode.value) {
            this.docSharingMode.value = newDocSharingMode
        }
    }

    /**
     * Picks the page to show. That is the session's current page when every participant reports
     * it, page 1 when the current page is 0, and otherwise the current page. If
     * isResourceAvailable returns false (cached or downloading), the page is reported ready. If it
     * returns true, a download starts and this method returns early, leaving storeBitmapForPage to
     * show the image.
     */
    fun updateCurrentPage() {
        Timber.d("ANDRSDK-880 showAppropriateDocSharingPage")
        val sessionState = videoManager.gssSessionState ?: return
        val currentPage = sessionState.docSharingCurrentPage
        val pageNumbers = sessionState.docSharingParticipantPageShowing ?: emptyMap()
        // all() is true when there are no participants. Example: current page 3 with A and B both
        // showing 3 is true, while B showing 2 or missing is false.
        val allOnCurrentPage = sessionState.stateParticipants.keys.all { participantId ->
            pageNumbers.containsKey(participantId) && pageNumbers[participantId] == currentPage
        }
        Timber.d("ANDRSDK-819 showAppropriateDocSharingPage \ncurrentPage: $currentPage\nallOnCurrentPage: $allOnCurrentPage")

        val currentResource: String?
        if (allOnCurrentPage) {
            Timber.d("ANDRSDK-819 All on same page")
            currentResource = sessionState.docSharingPages?.get(currentPage)
            if (!isResourceAvailable(currentResource.orEmpty())) {
                markPageReady(currentPage)
            } else {
                Timber.d("ANDRSDK-819 but we don't actually have it")
                downloadAndShow(currentPage)
                return
            }
        } else if (currentPage == 0) {
            // With no page-1 resource there is nothing to show, so the method returns without any
            // change.
            currentResource = sessionState.docSharingPages?.get(1) ?: return
            if (!isResourceAvailable(currentResource)) {
                markPageReady(1)
            } else {
                downloadAndShow(1)
                return
            }
        } else {
            currentResource = sessionState.docSharingPages?.get(currentPage)
            if (!isResourceAvailable(currentResource.orEmpty())) {
                markPageReady(currentPage)
            } else {
                downloadAndShow(currentPage)
                return
            }
        }

        // If the resource is still downloading it is not in photoState yet, so documentImage keeps
        // its old bitmap until storeBitmapForPage replaces it.
        currentResource?.let { photoState[it] }
            ?.let { attach ->
                val image = MediaUtils.getInstance().loadBitmapFromUri(videoManager.context, attach.uri)
                documentImage.value = image
            }
    }

    /**
     * In document sharing it returns the page already decoded. Otherwise it decodes the cached
     * use-photo resource from disk on each call, or returns null when it is not cached.
     */
    fun getCurrentPageImage(): Bitmap? {
        return if (videoManager.isDocSharing()) {
            documentImage.value
        } else {
            photoState[videoManager.getGssSessionState().usePhotoResourceId]
                ?.let { attach ->
                    MediaUtils.getInstance().loadBitmapFromUri(videoManager.context, attach.uri)
                }
        }
    }

    /**
     * A page with no mapped resource is fetched under an empty id. A NullPointerException while
     * resolving the page is turned into a failed Deferred from raiseError.
     */
    fun downloadAndShow(pageNumber: Int): Deferred {
        Timber.d("ANDRSDK-813 downloading resource for page: %s", pageNumber)
        return try {
            val resourceId = videoManager.getGssSessionState().docSharingPages?.get(pageNumber) ?: ""

            val deferred = fetchResource(resourceId, true)
            deferred.addBlocks({ input ->
                storeBitmapForPage(resourceId, pageNumber, input)
            }, getErrorHandler("error downloading document page"))
            deferred
        } catch (ex: NullPointerException) {
            Timber.e(ex, "andr-1234 no resource")
            videoManager.gssClient.raiseError(IllegalStateException("no resource on GSS"))
        }
    }

    /**
     * Only one fetch per id may be in flight. A repeat call returns a new Deferred with a failure
     * handler that is not tied to the running request.
     */
    fun fetchResource(resourceId: String, showProgress: Boolean = true): Deferred {
        Timber.d("ANDRSDK-923 Resource id = $resourceId")
        return if (resourceId !in downloadingIds) {
            downloadingIds.add(resourceId)
            val totalSize = 0L
            if (showProgress) {
                // Progress starts with total size 0 and is posted only for fetches that show
                // progress; chat downloads pass false.
                postProgress(resourceId, totalSize, ProgressEntry.ResourceKind.PHOTO, ProgressEntry.UploadStatus.DOWNLOADING)
            }
            val resource = videoManager.gssClient.getResource(videoManager.token, resourceId, transmissionProgress)
            resource.addBlocks({ o ->
                downloadingIds.remove(resourceId)
                o
            }, { throwable ->
                downloadingIds.remove(resourceId)
                transmissionProgress.finish()
                uploadTracker.trackedProgress = null
                uploadTracker.state = UploadStateHolder.UploadState.FINISHED
                Timber.e(throwable, "ANDRSDK-742 error fetching resources")
                throw throwable as Exception
            })
            resource
        } else {
            val deferred = Deferred()
            deferred.fail { throw IllegalArgumentException("Resource already downloading") }
            deferred
        }
    }

    /**
     * The size is written to the shared transmissionProgress before it is handed to uploadTracker
     * together with the new entry.
     */
    fun postProgress(resourceId: String, totalSize: Long, resourceKind: ProgressEntry.ResourceKind, uploading: ProgressEntry.UploadStatus) {
        val entry = ProgressEntry(
            uploading,
            getPhotoInitiator(resourceId),
            resourceId,
            resourceKind
        )
        transmissionProgress.totalSize = totalSize
        uploadTracker.track(transmissionProgress, entry)
    }

    /**
     * Uses the local currentPage. If that has no resource, it falls back to page 1, but only when
     * videoManager's page number is 0. Example: currentPage 2 with no page-2 entry and page number
     * 0 checks page 1's resource in photoState.
     */
    fun hasCachedPage(): Boolean {
        val sessionState = videoManager.gssSessionState ?: return false
        val pageResource = currentPage.value?.let { sessionState.docSharingPages?.get(it) }
            ?: if (videoManager.docSharingCurrentPageNumber.value == 0) {
                sessionState.docSharingPages?.get(1)
            } else {
                null
            }

        return pageResource != null && photoState[pageResource] != null
    }

    fun syncCurrentPage() {
        val sessionState = videoManager.gssSessionState ?: return
        val docSharingCurrentPage = sessionState.docSharingCurrentPage
        val value = currentPage.value
        // Writes only when the value differs, so observers are not notified for an unchanged page.
        if (value == null || docSharingCurrentPage != value) {
            currentPage.value = sessionState.docSharingCurrentPage
        }
    }

    /**
     * The request is skipped when the session already shows the local participant on this page.
     * Example: local participant showing 4 with page 4 sends nothing, while showing 3 sends
     * documentPageReady for 4.
     */
    fun markPageReady(page: Int) {
        Timber.d("ANDRSDK-880 documentPageReady: %s", page)
        val sessionState = videoManager.gssSessionState ?: return

        if (sessionState.docSharingParticipantPageShowing?.get(videoManager.localParticipant.participantId) != page) {
            videoManager.gssClient.documentPageReady(
                videoManager.token,
                sessionState.docSharingUuid,
                page
            ).addBlocks({
                Timber.d("ANDRSDK-880 documentPageReady success: %s", page)
                true
            }, getErrorHandler("ANDRSDK-880 error setting page ready"))
        }
    }

    /**
     * The handler logs and returns the throwable, so the failure keeps passing down the chain
     * instead of being recovered.
     */
    fun getErrorHandler(message: String): Errback {
        return Errback { throwable ->
            Timber.e(throwable, message)
            throwable
        }
    }

    /**
     * True only while sharing is on and the session already maps this page to a resource id.
     */
    fun hasPageResource(pageNumber: Int): Boolean {
        val sessionState = videoManager.getGssSessionState()
        return sessionState.docSharingMode != DOC_SHARING_OFF && sessionState.docSharingPages?.get(pageNumber) != null
    }

    fun uploadPageImage(pageNumber: Int, image: Bitmap?): Deferred {
        Timber.d("andr-1260 documentUploadPage")
        return if (image != null) {
            uploadPage(image, pageNumber)
        } else {
            videoManager.gssClient.raiseError(Exception("Null Image"))
        }
    }

    /**
     * Downscales the image and compresses it to JPEG quality 35, asks for an id sized to those
     * bytes, and caches the downscaled bitmap under that id so this device needs no download. It
     * then uploads, posts progress and attaches the page to the document. The returned Deferred is
     * the id request with these steps chained on it.
     */
    fun uploadPage(image: Bitmap, page: Int): Deferred {
        val downscaled = MediaUtils.getInstance().downscaleForUpload(image)
        val resizedStream = MediaUtils.getInstance().compressBitmap(downscaled, 35, "image/jpeg")
        val inputStream = ByteArrayInputStream(resizedStream)
        val deferred = videoManager.gssClient.generateResourceId(videoManager.token, "image/jpeg", "Give Help On Document", resizedStream.size)
        deferred.addBlocks({ resourceId: String ->
            Timber.d("resourceid generated: %s size: %s", resourceId, resizedStream.size)
            saveBitmapResource(resourceId, downscaled!!, "image/jpeg")
            // Recorded before the upload starts so cancelResourceUpload can delete this id on the
            // server.
            transmissionProgress.lastUploadResourceId = resourceId
            val upload = videoManager.gssClient.uploadResourceWithId(videoManager.token, resourceId, inputStream, resizedStream.size, transmissionProgress)
            postProgress(resourceId, resizedStream.size.toLong(), ProgressEntry.ResourceKind.DOCUMENT, ProgressEntry.UploadStatus.UPLOADING)
            upload.addBlocks({ uploadedResourceId: String ->
                Timber.d("successfully uploaded resource with id")
                // Returning the page-update Deferred makes it part of the chain, so callers see
                // its result after the upload.
                videoManager.gssClient.documentUpdatePageWithId(videoManager.token, videoManager.getGssSessionState().docSharingUuid, uploadedResourceId, page)
            }, { throwable ->
                downloadingIds.remove(resourceId)
                transmissionProgress.finish()
                uploadTracker.trackedProgress = null
                uploadTracker.state = UploadStateHolder.UploadState.FINISHED
                Timber.e(throwable, "error uploading resource with id")
                throwable
            })
            upload
        }, getErrorHandler("ANDRSDK-819 error generating resource id"))
        return deferred
    }

    /**
     * The buffer is blacked out before the request is sent. Telestration models are cleared only
     * once the server accepts the request.
     */
    fun enterDocument(pageNumber: Int): Deferred {
        Timber.d("ANDRSDK-880 documentEnter")
        BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)
        val deferred = videoManager.gssClient.documentEnter(videoManager.token, pageNumber)
        deferred.addBlocks({
            Timber.d("ANDRSDK-880 documentEnter success")
            TelestrationManager.getInstance().clearTelestrationModels()
            true
        }, getErrorHandler("ANDRSDK-880 error entering document"))
        return deferred
    }

    fun enterNavigationMode(): Deferred {
        Timber.d("ANDRSDK-819 documentSetNavigationMode")
        val sessionState = videoManager.gssSessionState
        return if (sessionState != null) {
            val deferred = videoManager.gssClient.documentSetNavigationMode(videoManager.token, sessionState.docSharingUuid)
            deferred.addBlocks({
                Timber.d("andr-1212 documentSetNavigationMode success")
                true
            }, getErrorHandler("andr-1212 error entering navigation mode"))
            deferred
        } else {
            // With no session state, the result is a Deferred that has already failed.
            videoManager.gssClient.raiseError(IllegalStateException("unexpected state"))
        }
    }

    /**
     * Handles three cases: no session fails, not sharing succeeds at once with true, and sharing
     * sends documentExit. Telestration and the transform matrix are reset only after that call
     * succeeds.
     */
    fun exitDocumentSharing(): Deferred {
        val sessionState = videoManager.gssSessionState
        return if (sessionState == null) {
            videoManager.gssClient.raiseError(IllegalStateException("unexpected state"))
        } else if (!videoManager.isDocSharing()) {
            videoManager.runBlock { true }
        } else {
            val deferred = videoManager.gssClient.documentExit(videoManager.token, sessionState.docSharingUuid)
            deferred.addBlocks({
                TelestrationManager.getInstance().clearTelestrationModels()
                videoManager.resetPhotoTransformMatrix(false)
                true
            }, getErrorHandler("error exiting document"))
            deferred
        }
    }

    /**
     * The initiator and resource id on the local session state are cleared first. Then photo mode
     * OFF and use-photo state 0 are requested, and the transform matrix is reset.
     */
    fun resetPhotoState() {
        videoManager.gssSessionState?.let { sessionState ->
            sessionState.usePhotoInitiator = ""
            sessionState.usePhotoResourceId = ""
        }
        updatePhotoMode(PHOTO_MODE_OFF)
        videoManager.updateUsePhotoState(0)
        videoManager.resetPhotoTransformMatrix(false)
    }

    /**
     * setPhotoMode ignores its argument, so this only resets the photo transform matrix when a
     * session exists.
     */
    fun startFreeze() {
        setPhotoMode(PHOTO_MODE_FREEZE)
    }

    /**
     * exitDocumentSharing is fired without waiting for it. The photo URI is set only after the
     * switch to GHOP mode succeeds.
     */
    fun startGhopPhoto(resourceId: String): Deferred {
        exitDocumentSharing()
        val deferred = updatePhotoMode(PHOTO_MODE_GHOP)
        deferred.addBlocks({
            videoManager.updateUsePhotoUri(resourceId)
        }, { throwable ->
            Timber.e(throwable, "error settingPhotoUriForGHoP")
            throwable
        })
        return deferred
    }

    /**
     * The buffer is blacked out in every case, including the failing no-session path.
     */
    fun freezePhoto(freeze: Boolean): Deferred {
        BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)
        val sessionState = videoManager.gssSessionState
        return if (freeze && sessionState != null) {
            val deferred = updatePhotoMode(PHOTO_MODE_FREEZE)
            deferred.addBlocks({
                true
            }, { onFreezeFailure(sessionState, it) })
            deferred
        } else if (sessionState != null) {
            updatePhotoMode(PHOTO_MODE_OFF)
        } else {
            videoManager.gssClient.raiseError(IllegalStateException("unexpected state"))
        }
    }

    /**
     * The result false is handed on down the chain as a value, not an error. The failure event is
     * fired only when the session is not already in photo mode.
     */
    private fun onFreezeFailure(sessionState: GssSessionState, it: Throwable): Any {
        Timber.e(it, "initiated freeze photo mode failed.")
        if (!sessionState.inPhotoMode) {
            setPhotoModeState(PHOTO_MODE_FREEZE, true)
        }
        return false
    }

    /**
     * Does nothing without a video stream service. Otherwise the camera state machine is reset and
     * a PhotoResourceEvent with progress 0 is fired.
     */
    fun setPhotoModeState(photoMode: PhotoMode, isFailure: Boolean) {
        if (videoManager.videoStreamService != null) {
            videoManager.cameraStateMachine.resetState()
            videoManager.fireEvent(PhotoResourceEvent(photoMode, 0, isFailure), false)
        }
    }

    /**
     * If the page already has a resource, only markup mode is requested. Otherwise the page image
     * is uploaded first and markup is requested from its callback, with loading on until that
     * finishes. Either way the Deferred becomes pendingUpload so it can be cancelled.
     */
    fun setMarkupMode(sessionState: GssSessionState?, pageNumber: Int, image: Bitmap): Deferred {
        Timber.d("ANDRSDK-819 documentSetMarkupMode: %s", pageNumber)
        return if (sessionState != null && sessionState.docSharingMode != DOC_SHARING_OFF) {
            val lastPendingUpload = if (hasPageResource(pageNumber)) {
                videoManager.gssClient.documentSetMarkupMode(videoManager.token, sessionState.docSharingUuid, pageNumber)
            } else {
                loading.postValue(true)
                val upload = uploadPageImage(pageNumber, image)
                upload.addCallback {
                    // Returning markup from the callback chains it, so later callbacks on upload
                    // wait for the mode change.
                    val markup = videoManager.gssClient.documentSetMarkupMode(videoManager.token, sessionState.docSharingUuid, pageNumber)
                    markup.addBlocks({ _: Boolean ->
                        loading.postValue(false)
                    }, { throwable ->
                        loading.postValue(false)
                        throwable
                    })
                    markup
                }
                upload
            }
            lastPendingUpload.addErrback(getErrorHandler("andr-1212 error setting document mode to markup"))
            pendingUpload = lastPendingUpload
            lastPendingUpload
        } else {
            videoManager.gssClient.raiseError(IllegalStateException("unexpected state"))
        }
    }

    val photoMode = MutableLiveData<PhotoMode>(PHOTO_MODE_OFF)
    // Cached resources by resource id
    private val photoState: HashMap<String, AttachItem> = HashMap()

    /**
     * Returns the read end of a pipe at once and fills it when the fetch (without progress)
     * completes. On failure the write end is closed so the reader sees end of stream. Java piped
     * streams expect the reader and the writer to run on different threads.
     */
    fun openResourceStream(resourceId: String, mimeType: String): InputStream {
        val outputStream = PipedOutputStream()
        val inputStream = PipedInputStream(outputStream)
        fetchResource(resourceId, false)
            .addBlocks({ stream: InputStream? ->
                chatStreamCallback(resourceId, mimeType, outputStream, stream)
            }, { t ->
                IOUtils.closeQuietly(outputStream)
                t
            })
        return inputStream
    }

    /**
     * The fetched value is cast to ByteArrayInputStream, so a result of any other type fails in
     * the callback.
     */
    fun downloadChatResource(resourceId: String, mimeType: String): Deferred {
        val deferred = fetchResource(resourceId, false)
        deferred.addBlocks({ inputStream ->
            storeBitmapSafely(resourceId, inputStream as ByteArrayInputStream, mimeType)
            true
        }, { t ->
            Timber.e(t, "ANDRSDK-1023 error getting resource for chat")
            t
        })
        return deferred
    }

    fun setPhotoMode(mode: PhotoMode?) {
        if (videoManager.gssSessionState != null) {
            videoManager.resetPhotoTransformMatrix(false)
        }
    }

    /**
     * A session already in a photo mode is first switched OFF, then to the target if the target is
     * not OFF. Example: FREEZE to GHOP sends OFF then GHOP, FREEZE to OFF sends one OFF, and OFF
     * to FREEZE sends FREEZE directly.
     */
    fun updatePhotoMode(mode: PhotoMode): Deferred {
        val sessionState = videoManager.gssSessionState
        return if (sessionState != null) {
            if (sessionState.photoMode != PHOTO_MODE_OFF) {
                Timber.d("ANDR-847 updateUsePhotoMode but turn off first: %s", sessionState.photoMode)
                val deferred = videoManager.updateState(sessionState.buildUpdatePhotoModeCommand(PHOTO_MODE_OFF))
                // A failed OFF command is ignored unless the session still reports photo mode; in
                // that case the error stops the chain.
                deferred.addErrback { throwable ->
                    if (sessionState.inPhotoMode) {
                        throw throwable as Exception
                    }
                    true
                }
                if (mode != PHOTO_MODE_OFF) {
                    deferred.addCallback {
                        Timber.d("ANDR-847 photo mode should be off now: %s", sessionState.photoMode)
                        videoManager.updateState(sessionState.buildUpdatePhotoModeCommand(mode))
                    }
                }
                deferred
            } else {
                videoManager.updateState(sessionState.buildUpdatePhotoModeCommand(mode))
            }
        } else {
            videoManager.gssClient.raiseError(IllegalStateException("unexpected state"))
        }
    }

    // Reacts to the use-photo state (0..5) published in the session state.
    fun onPhotoModeChanged(oldMode: PhotoMode) {
        // Locks are synced from the session state before any branch so every state below runs with
        // current lock ownership.
        videoManager.lockManager.syncFromState(videoManager.getGssSessionState(), videoManager.localParticipant.participantId)
        val nextPhotoMode = videoManager.getGssSessionState().photoMode
        val usePhotoResourceId = videoManager.getGssSessionState().usePhotoResourceId
        val usePhotoInitiator = videoManager.localParticipant.userId
        // The local user is the initiator when its userId equals the session's usePhotoInitiator.
        val isLocalInitiator = TextUtils.equals(usePhotoInitiator as CharSequence, videoManager.getGssSessionState().usePhotoInitiator)
        Timber.d("use_photo_state: %s", videoManager.getGssSessionState().usePhotoState)
        when (videoManager.getGssSessionState().usePhotoState) {
            // State 0 clears the photo: mode OFF, matrix reset, all lock sessions closed, camera
            // reset. Only the initiator clears loading.
            0 -> {
                photoMode.value = PHOTO_MODE_OFF
                videoManager.resetPhotoTransformMatrix(false)
                videoManager.lockManager.closeAllSessions(true)
                videoManager.cameraStateMachine.resetState()
                if (isLocalInitiator) loading.postValue(false)
            }

            // State 1 turns loading on only for a freeze, or for a GHOP on the initiator; every
            // other case returns before loading is set. In a freeze, receivers are also asked to
            // take the frozen image.
            1 -> {
                BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)
                when (nextPhotoMode) {
                    PHOTO_MODE_FREEZE -> if (videoManager.localRoleType.value == RoleType.RECEIVER) {
                        videoManager.fireEvent(ShouldTakeFrozenImageEvent(), false)
                    }
                    PHOTO_MODE_GHOP -> if (!isLocalInitiator) {
                        return
                    }
                    else -> return
                }
                loading.postValue(true)
            }

            // State 2 in GHOP makes each participant that is neither the initiator nor an observer
            // claim state 3. It then downloads the resource and moves on to 4 once the download is
            // stored.
            2 -> {
                when (nextPhotoMode) {
                    PHOTO_MODE_FREEZE -> if (videoManager.localRoleType.value == RoleType.RECEIVER) {
                        videoManager.fireEvent(ShouldTakeFrozenImageEvent(), false)
                        loading.postValue(true)
                    }
                    PHOTO_MODE_GHOP -> if (!isLocalInitiator && videoManager.localRoleType.value != RoleType.OBSERVER) {
                        videoManager.updateUsePhotoState(3).addCallback {
                            downloadAndProceed(3, 4, usePhotoResourceId)
                        }
                    }
                    else -> return
                }
            }

            // State 3 starts a download only when the id is neither cached nor downloading, so
            // repeated notifications do not refetch. A freeze does this for helpers; a GHOP does
            // it for non-initiators that are not observers, for example after a reconnect.
            3 -> {
                when (nextPhotoMode) {
                    PHOTO_MODE_FREEZE -> if (videoManager.localRoleType.value == RoleType.HELPER
                        && usePhotoResourceId !in downloadingIds && !photoState.containsKey(usePhotoResourceId)) {
                        downloadAndProceed(3, 4, usePhotoResourceId)
                    }
                    PHOTO_MODE_GHOP -> if (!isLocalInitiator && videoManager.localRoleType.value != RoleType.OBSERVER) {
                        Timber.d("We disconnected before downloading the resource")
                        if (usePhotoResourceId !in downloadingIds && !photoState.containsKey(usePhotoResourceId)) {
                            downloadAndProceed(3, 4, usePhotoResourceId)
                        }
                    }
                    else -> return
                }
            }

            // In a freeze, state 4 ends loading and publishes photoMode. If the image is not
            // cached yet it is publshed only after a download that stays at state 4. In GHOP only
            // the initiator acts: it moves to 5, downloading first if needed.
            4 -> {
                when (nextPhotoMode) {
                    PHOTO_MODE_FREEZE -> {
                        loading.postValue(false)
                        setPhotoMode(PHOTO_MODE_FREEZE)
                        if (isLocalInitiator && oldMode != PHOTO_MODE_OFF) {
                            Timber.d("andr-1073 this should reset matrix only when first entering")
                            videoManager.resetPhotoTransformMatrix(true)
                        }
                        if (photoState[usePhotoResourceId] == null) {
                            downloadAndProceed(4, 4, usePhotoResourceId).addCallback {
                                photoMode.value = nextPhotoMode
                                true
                            }
                        } else {
                            photoMode.value = nextPhotoMode
                        }
                    }
                    PHOTO_MODE_GHOP -> if (isLocalInitiator) {
                        if (photoState[usePhotoResourceId] == null) {
                            downloadAndProceed(4, 5, usePhotoResourceId).addCallback { true }
                        } else {
                            videoManager.updateUsePhotoState(5)
                        }
                    }
                    else -> return
                }
            }

            // State 5 ends loading for everyone and publishes photoMode once the resource is
            // cached, downloading it first if it is missing.
            5 -> {
                loading.postValue(false)
                if (isLocalInitiator && oldMode != PHOTO_MODE_OFF) {
                    Timber.d("andr-1073 this should reset matrix only when first entering")
                    videoManager.resetPhotoTransformMatrix(true)
                }
                if (photoState[usePhotoResourceId] == null) {
                    downloadAndProceed(5, 5, usePhotoResourceId).addCallback {
                        photoMode.value = nextPhotoMode
                        true
                    }
                } else {
                    photoMode.value = nextPhotoMode
                }
            }
        }
    }

    /**
     * The download is stored only while the session is still in state num, so a late result is
     * dropped. Example: started at 3, session now at 4 means nothing is stored and no state change
     * is sent. When num equals targetState, the file is stored with no state change.
     */
    private fun onDownloadComplete(num: Int, resourceId: String, targetState: Int, input: Any?): Any {
        val sessionState = videoManager.gssSessionState
        if (sessionState != null && sessionState.usePhotoState == num) {
            storeBitmapSafely(resourceId, input as ByteArrayInputStream)
            if (targetState != num) {
                videoManager.updateUsePhotoState(targetState)
            }
        }
        return true
    }

    fun downloadAndProceed(num: Int, targetState: Int, resourceId: String): Deferred {
        Timber.d("ANDRSDK-853 downloadResourceAndProceed resourceId: %s", resourceId)
        val deferred = fetchResource(resourceId, true)
        deferred.addBlocks({ input ->
            onDownloadComplete(num, resourceId, targetState, input)
        }, getErrorHandler("Error downloading resource"))
        return deferred
    }

    /**
     * Runs renameTempResource on gssClient's runBlock and resolves with the final resource id.
     */
    fun moveTempResource(tempResourceId: String, resourceId: String): Deferred {
        return videoManager.gssClient.runBlock {
            renameTempResource(tempResourceId, resourceId)
        }
    }

    /**
     * Moves the cache file to the final id and re-keys its photoState entry with the new URI and
     * file name. The id is returned even when no temp file exists.
     */
    private fun renameTempResource(tempResourceId: String, resourceId: String): String {
        val temp = MediaUtils.getInstance().getCacheFile(videoManager.context, tempResourceId)

        if (temp != null && temp.exists()) {
            val newFile = MediaUtils.getInstance().getCacheFile(videoManager.context, resourceId)

            temp.renameTo(newFile)
            val tempItem = photoState[tempResourceId]
            val uri = MediaUtils.getInstance().getFileUri(videoManager.context!!, newFile)

            if (tempItem != null) {
                photoState.remove(tempResourceId)
                photoState[resourceId] =
                    tempItem.copy(idAttachment = resourceId, uri = uri!!, fileName = resourceId)
            }
        }

        return resourceId
    }

    /**
     * The stream is copied into the cache file and both streams are closed. Then the entry is
     * recorded with the size and display name from MediaFileHelper, or 0 and an empty name without
     * a context.
     */
    fun storeStreamWithId(resourceId: String, input: InputStream, mimeType: String) {
        val file = MediaUtils.getInstance().getCacheFile(videoManager.context, resourceId)
        val uri = MediaUtils.getInstance().getFileUri(videoManager.context!!, file)
        input.use {
            FileOutputStream(file!!).use { output ->
                input.copyTo(output)
            }
        }
        val fileUri = uri!!
        val size = videoManager.context?.let { MediaFileHelper.getContentSize(it, fileUri) } ?: 0
        val name = videoManager.context?.let { MediaFileHelper.getDisplayName(it, fileUri) } ?: ""
        photoState[resourceId] = AttachItem(resourceId, mimeType, fileUri, size, name)
    }

    /**
     * Always caches the page and reports it ready, but sets documentImage only for the page being
     * viewed, or for page 1 while the view is on page 0. Example: page 2 arriving while page 3 is
     * viewed returns without touching the image.
     */
    private fun storeBitmapForPage(resourceId: String, pageNumber: Int, input: Any?): Any {
        storeBitmapSafely(resourceId, input as ByteArrayInputStream)
        markPageReady(pageNumber)
        val value = videoManager.docSharingCurrentPageNumber.value
        if (value == null || pageNumber != value) {
            if (pageNumber != 1) {
                return true
            }
            val currentValue = videoManager.docSharingCurrentPageNumber.value
            if (currentValue == null || currentValue != 0) {
                return true
            }
        }
        photoState[resourceId]?.let { attach ->
            documentImage.value = MediaUtils.getInstance().loadBitmapFromUri(videoManager.context, attach.uri)
        }
        return true
    }

    /**
     * Store failures are only logged. The input is always closed, whether the store succeeds or
     * not.
     */
    fun storeBitmapSafely(resourceId: String, input: InputStream, mimeType: String = "image/jpeg") {
        try {
            storeStreamWithId(resourceId, input, mimeType)
        } catch (ex: Exception) {
            Timber.e(ex, "ANDRSDK-903 error storing bitmap")
        } finally {
            IOUtils.closeQuietly(input)
        }
    }

    /**
     * Opens the source on gssClient's runBlock; the stream it resolves with is the first value in
     * uploadChatResource's chain.
     */
    fun loadDocumentStream(bitmap: Bitmap?, documentUri: Uri, maxSize: Int, mimeType: String): Deferred {
        return videoManager.gssClient.runBlock {
            MediaUtils.getInstance().openImageStream(videoManager.context, bitmap, documentUri, mimeType)
        }
    }

    fun storeTempResource(inputStream: InputStream, mimeType: String): Deferred {
        return videoManager.gssClient.runBlock {
            storeChatInput(inputStream, mimeType)
        }
    }

    /**
     * The temp_ prefix with a random UUID gives each call its own cache name until
     * moveTempResource renames it.
     */
    private fun storeChatInput(input: InputStream, resourceMime: String): String {
        val resourceId = "temp_" + UUID.randomUUID()
        storeBitmapSafely(resourceId, input, resourceMime)
        return resourceId
    }

    /**
     * Resolves with (stream, id, file length in bytes). It falls back to an empty stream when
     * there is no content resolver or the stream cannot be opened.
     */
    fun readStoredResource(resourceId: String): Deferred {
        return videoManager.gssClient.runBlock {
            val file = MediaUtils.getInstance().getCacheFile(videoManager.context, resourceId)
            val uri = MediaUtils.getInstance().getFileUri(videoManager.context!!, file)
            val stream = videoManager.context?.contentResolver?.openInputStream(uri)
                ?: ByteArrayInputStream(ByteArray(0))
            Triple(stream, resourceId, file.length())
        }
    }

    /**
     * readBytes drains the stream and reset rewinds it. The same bytes are then both cached and
     * written to the pipe. The output is closed on every path, including a null stream.
     */
    private fun chatStreamCallback(resourceId: String, resourceMime: String, outputStream: PipedOutputStream, stream: InputStream?) {
        if (stream != null) {
            try {
                val bytes = stream.readBytes()
                stream.reset()
                storeBitmapSafely(resourceId, stream as ByteArrayInputStream, resourceMime)
                outputStream.write(bytes)
                outputStream.close()
            } catch (ex: Exception) {
                Timber.e(ex, "ANDRSDK-903 error getting resource for chat")
            }
        }
        IOUtils.closeQuietly(outputStream)
    }

    /**
     * Caches the full bitmap at quality 100, PNG only for image/png and JPEG for every other type,
     * whatever compression was used for the upload.
     */
    fun saveBitmapResource(resourceId: String, bitmap: Bitmap, mimeType: String) {
        val file = MediaUtils.getInstance().getCacheFile(videoManager.context, resourceId)
        val uri = MediaUtils.getInstance().getFileUri(videoManager.context!!, file)
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(
            if (mimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
            100,
            outputStream
        )
        val fileStream = FileOutputStream(file)
        fileStream.use { it.write(outputStream.toByteArray()) }
        val fileUri = uri!!
        val size = videoManager.context?.let { MediaFileHelper.getContentSize(it, fileUri) } ?: 0
        val name = videoManager.context?.let { MediaFileHelper.getDisplayName(it, fileUri) } ?: ""
        photoState[resourceId] = AttachItem(resourceId, mimeType, fileUri, size, name)
    }

    /**
     * With preview, the bitmap is downscaled and compressed at quality 35; without it, the full
     * image is compressed at 100. With a prior Deferred, the upload is chained after it and that
     * prior Deferred is returned. Either result becomes pendingUpload.
     */
    fun uploadBitmapGeneratedId(description: String, image: Bitmap, mimeType: String, preview: Boolean = true, lastPendingUploadState: Deferred? = null, callback: ((String) -> Unit)? = null): Deferred {
        Timber.d("uploadResource")
        val resized: ByteArray = if (preview) {
            val bitmap = MediaUtils.getInstance().downscaleForUpload(image)
            MediaUtils.getInstance().compressBitmap(bitmap, 35, mimeType)!!
        } else {
            MediaUtils.getInstance().compressBitmap(image, 100, mimeType)!!
        }
        val inputStream = ByteArrayInputStream(resized)
        val generateResourceIdDeferred: Deferred
        if (lastPendingUploadState == null) {
            generateResourceIdDeferred = uploadPhotoMode(description, image, mimeType, inputStream, resized, callback)
        } else {
            lastPendingUploadState.addBlocks({ _ ->
                uploadPhotoMode(description, image, mimeType, inputStream, resized, callback)
            }, getErrorHandler("error initiating photo mode"))
            generateResourceIdDeferred = lastPendingUploadState
        }
        pendingUpload = generateResourceIdDeferred
        return generateResourceIdDeferred
    }

    /**
     * The second callback receives what uploadResourceWithId resolves with, not the generated id.
     * It pairs that with the temp id for moveTempResource.
     */
    fun uploadGeneratedStream(description: String, inputStream: InputStream, size: Int, mimeType: String, tempResourceId: String): Deferred {
        val deferred = videoManager.gssClient.generateResourceId(videoManager.token, mimeType, description, size)
        deferred.addCallback { resourceId: String ->
            videoManager.gssClient.uploadResourceWithId(videoManager.token, resourceId, inputStream, size, transmissionProgress)
        }
        deferred.addCallback { resourceId: String ->
            Pair(resourceId, tempResourceId)
        }
        return deferred
    }

    /**
     * The id is requested as PNG only for image/png and JPEG otherwise. callback gets the id
     * before the upload starts, and the full-size image is cached under it.
     */
    fun uploadPhotoMode(description: String, image: Bitmap, mimeType: String, inputStream: InputStream, resized: ByteArray, callback: ((String) -> Unit)?): Deferred {
        Timber.d("uploadResource")
        val deferred = videoManager.gssClient.generateResourceId(videoManager.token, if (mimeType == "image/png") mimeType else "image/jpeg", description, resized.size)
        deferred.addBlocks({ resourceId: String ->
            Timber.d("resourceid generated: %s size: %s", resourceId, resized.size)
            saveBitmapResource(resourceId, image, mimeType)
            transmissionProgress.lastUploadResourceId = resourceId
            callback?.invoke(resourceId)
            val upload = videoManager.gssClient.uploadResourceWithId(videoManager.token, resourceId, inputStream, resized.size, transmissionProgress)
            postProgress(resourceId, resized.size.toLong(), ProgressEntry.ResourceKind.PHOTO, ProgressEntry.UploadStatus.UPLOADING)
            upload.addBlocks({ response ->
                Timber.d("<<<ANDRSDK-742 response from upload resource with id: %s", response)
                response
            }, { throwable ->
                downloadingIds.remove(resourceId)
                transmissionProgress.finish()
                uploadTracker.trackedProgress = null
                uploadTracker.state = UploadStateHolder.UploadState.FINISHED
                throwable
            })
            upload
        }, getErrorHandler("ANDRSDK-742 error generating resource id"))
        return deferred
    }

    /**
     * A direct upload not chained after any earlier Deferred.
     */
    fun uploadPhoto(description: String, image: Bitmap, mimeType: String, preview: Boolean, callback: ((String) -> Unit)?): Deferred =
        uploadBitmapGeneratedId(description, image, mimeType, preview, null, callback)
}
