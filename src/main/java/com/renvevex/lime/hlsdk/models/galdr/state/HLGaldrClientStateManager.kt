/*
 * Holds the current call state of one HLGaldrClient and drives call actions from it. Assigning
 * clientState binds the new state to the client and refreshes recent calls when the session ends.
 * It then replays any pending callIntent on the new state, leaving the active session first and
 * then starting a session or joining a help space, and clears the intent. startCallTimer arms one
 * main-thread timeout whose firing is checked against activeGaldrCallEntryInfo and clientState.
 * onJoinActiveSession accepts the incoming requests of a joined session.
 */
package com.renvevex.lime.hlsdk.models.galdr.state

import android.os.Handler
import android.os.Looper

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class HLGaldrClientStateManager(
        val hlGaldrClient: HLGaldrClient,
) {
    /**
     * Entry of the session in progress. The clientState setter clears it on NoActiveSession, and
     * onCallTimeout and isGaldrSessionActiveSession compare session ids against it.
     */
    var activeGaldrCallEntryInfo: HLVideoEntryInfo? = null

    @get:Synchronized
    @set:Synchronized
    var clientState: HLGaldrClientState? = null
        set(incomingState) {
            // This is cleared before the same-state check and before the intent is replayed. A
            // pending intent applied on NoActiveSession therefore finds no entry and skips
            // leaveVideoSession.
            if (incomingState is NoActiveSession) {
                activeGaldrCallEntryInfo = null
            }

            // Assigning an equal state returns here without binding, logging or consuming
            // callIntent, so a pending intent waits for a real change.
            if (field != null && field == incomingState) {
                Timber.d(">>>>>>> trying to change to the same state")
                return
            }

            Timber.d(">>>>>> changing state from: %s to %s", field?.javaClass?.simpleName ?: "null", incomingState?.javaClass?.simpleName)

            hlGaldrClient.sendUserLogEvent(LogLevel.DEBUG, "Setting GaldrClient state: $incomingState")
            if (HLGaldrClientState.States.NO_ACTIVE_SESSION.isEqualTo(incomingState)) {
                hlGaldrClient.updateRecentCalls()
            }

            // The state is bound to the client first, so the startVideoSession, connectToHelpSpace
            // and leaveVideoSession calls below act on that client.
            field = if (incomingState != null) {
                incomingState.setHlGaldrClient(hlGaldrClient)
                incomingState
            } else {
                null
            }

            // The callIntent setter locks the same monitor as this setter, and the monitor is
            // reentrant, so clearing the intent at the end does not block. The intent is consumed
            // after any real state change, even when incomingState is null and nothing runs.
            callIntent?.let { callIntent ->
                when (callIntent.intent) {
                    CallIntent.Intent.JOIN_CONTACT -> {
                        val targetContact = callIntent.contact
                        val currentCallEntryInfo = activeGaldrCallEntryInfo
                        if (currentCallEntryInfo != null && incomingState != null) {
                            incomingState.leaveVideoSession(LeaveVideoSessionEvent(currentCallEntryInfo, callIntent.callEndReason))
                        }

                        if (incomingState != null) {
                            incomingState.startVideoSession(StartVideoSessionEvent(targetContact))
                        }
                    }
                    CallIntent.Intent.JOIN_HELP_SPACE -> {
                        val url = callIntent.helpSpaceUrl
                        val currentCallEntryInfo = activeGaldrCallEntryInfo
                        if (currentCallEntryInfo != null && incomingState != null) {
                            incomingState.leaveVideoSession(LeaveVideoSessionEvent(currentCallEntryInfo, callIntent.callEndReason))
                        }

                        if (incomingState != null) {
                            incomingState.connectToHelpSpace(ConnectToHelpSpaceEvent(url))
                        }
                    }
                    CallIntent.Intent.LEAVE -> {
                        val currentCallEntryInfo = activeGaldrCallEntryInfo
                        if (currentCallEntryInfo != null && incomingState != null) {
                            incomingState.leaveVideoSession(LeaveVideoSessionEvent(currentCallEntryInfo, callIntent.callEndReason))
                        }
                    }
                    else -> {
                    }
                }
                this.callIntent = null
            }
        }

    /**
     * Pending action that the next real clientState change applies and then clears.
     */
    @get:Synchronized
    @set:Synchronized
    var callIntent: CallIntent? = null

    private var callTimeoutHandler: Handler? = null

    /**
     * Each call removes the earlier pending timeout, so only the latest timer can fire. timeout is
     * the delay in milliseconds and also selects the branch in onCallTimeout.
     */
    fun startCallTimer(galdrSessionId: String, timeout: Int) {
        if (callTimeoutHandler == null) {
            callTimeoutHandler = Handler(Looper.getMainLooper())
        }
        callTimeoutHandler?.run {
            removeCallbacksAndMessages(null)
            postDelayed({ onCallTimeout(galdrSessionId, timeout) }, timeout.toLong())
        }
    }

    /**
     * Timers whose session id no longer matches the active entry do nothing. For example, 60000
     * while in RECEIVED_VIDEO_REQUEST declines with CALL_NO_ANSWER_TIMEOUT. 40000 outside a call
     * cancels from SENT_VIDEO_REQUEST or HAS_ACTIVE_SESSION, or posts a cancel event from
     * READY_FOR_VIDEO. Any other value does nothing.
     */
    private fun onCallTimeout(galdrSessionId: String, timeout: Int) {
        // check galdrSessionId
        val callEntryInfo = activeGaldrCallEntryInfo
        if (callEntryInfo != null && galdrSessionId == callEntryInfo.sessionId) {

            // ***** send/accepted video request timed out, need to cancel and leave
            if (timeout == 40000
                    && !hlGaldrClient.isInCall()
                    && (HLGaldrClientState.States.SENT_VIDEO_REQUEST.isEqualTo(clientState)
                            || HLGaldrClientState.States.HAS_ACTIVE_SESSION.isEqualTo(clientState))) {
                clientState?.cancelVideoRequest(CancelVideoRequestEvent(activeGaldrCallEntryInfo, true))

                // ***** received video request timed out, need to decline and leave
            } else if (timeout == 60000
                    && HLGaldrClientState.States.RECEIVED_VIDEO_REQUEST.isEqualTo(clientState)) {
                clientState?.declineVideoRequest(DeclineVideoRequestEvent(activeGaldrCallEntryInfo, NoAnswerReason.CALL_NO_ANSWER_TIMEOUT))

                // ***** join timed out, need to cancel and leave
            } else if (timeout == 40000
                    && !hlGaldrClient.isInCall()
                    && HLGaldrClientState.States.READY_FOR_VIDEO.isEqualTo(clientState)) {
                // No state method runs in this branch; the cancel is only posted on the default
                // EventBus.
                EventBus.getDefault()
                        .post(OnSessionVideoRequestCanceledBallyhooEvent(CancelVideoRequestEvent(activeGaldrCallEntryInfo, true),
                                true))
            }
        }
    }

    /**
     * Returns false when no entry is active, since null never equals a String.
     */
    fun isGaldrSessionActiveSession(sessionId: String): Boolean {
        return activeGaldrCallEntryInfo?.sessionId == sessionId
    }

    /**
     * Accepts each request id, using the entry's session token, only for INCOMING direction. Null
     * requestIds or any other direction sends nothing.
     */
    fun onJoinActiveSession(hlVideoEntryInfo: HLVideoEntryInfo) {
        val galdrRequestArray = hlVideoEntryInfo.galdrRequestArray
        galdrRequestArray.requestIds?.forEach { requestId ->
            when (galdrRequestArray.requestDirection) {
                GaldrRequestArray.RequestDirection.INCOMING -> {
                    hlGaldrClient.acceptSessionVideoRequest(hlVideoEntryInfo.sessionToken, requestId)
                }
                else -> {
                }
            }
        }
    }
}
