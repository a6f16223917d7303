/*
 * Turns a screenshot request from another participant into a UI event, then sends either the
 * captured resource or a cancel back through the GSS client. The class keeps at most one pending
 * request: a new request replaces it, and answering it in either way clears it.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * A screenshot another participant asked for: the request is handed to the service, which uploads
 * the frame and answers with the resource id, or cancels.
 */
class ScreenCaptureManager(private val videoManager: HLGssVideoManager) : Resettable {

    var requestId: String = ""
        private set
    private var requestedBy: String? = null

    fun onScreenshotRequested(screenshotToken: String, fromClient: String?) {
        // Any pending request is overwritten without being answered.
        requestId = screenshotToken
        requestedBy = fromClient
        EventBus.getDefault().post(CaptureModeScreenshotRequestedEvent(screenshotToken))
    }

    fun captureScreenshot(resourceId: String): Deferred {
        Timber.d("captureScreenshot %s for %s", resourceId, requestedBy)
        val deferred = videoManager.gssClient.screenshotCapture(videoManager.token, resourceId, requestedBy, "Screenshot Image")
        // The request is cleared as soon as the call has been issued, before the Deferred settles,
        // so a later answer goes out with a null requester.
        reset()
        return deferred
    }

    fun cancelScreenshot(requestId: String): Deferred {
        Timber.d("cancelScreenshot %s", requestId)
        val deferred = videoManager.gssClient.screenshotCancel(videoManager.token, requestedBy)
        reset()
        return deferred
    }

    override fun reset() {
        requestId = ""
        requestedBy = null
    }
}
