/*
 * Wraps GssHostCallbacks for the chat layer and turns its deferred results into suspend functions
 * with suspendCoroutine. Those results arrive through Callback/Errback pairs or, for image
 * uploads, a Runnable. Success resumes with true or the fetched Chat, and failure resumes with
 * false or null instead of throwing, so callers must check the return value. Participant lookups,
 * resource URIs and the unread-count reset pass straight through to the facade. Injected with
 * SdkScope.
 */
package com.renvevex.lime.hlsdk.message.datasource

import android.net.Uri
import androidx.lifecycle.LiveData
import com.renvevex.libballyhooj.deferred.Callback
import com.renvevex.libballyhooj.deferred.Errback
import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.di.SdkScope
import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks
import javax.inject.Inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@SdkScope
class GssDataSource @Inject constructor(private val gssNetworkFacade: GssHostCallbacks) {

    /**
     * Read once at construction; if the facade later replaces its localParticipant reference, this
     * field does not see the change.
     */
    val localParticipant: StateParticipant = gssNetworkFacade.localParticipant
    val shouldRefreshChatMessages: LiveData<Boolean> = gssNetworkFacade.shouldRefreshChatMessages

    /**
     * Resumes with true when the download succeeds, discarding the payload, and with false on
     * error.
     */
    suspend fun downloadChatResource(resourceId: String, senderId: String?): Boolean = suspendCoroutine { cont ->
        gssNetworkFacade.downloadAndGetLocalUriForChat(resourceId, senderId).addBlocks(BooleanSuccessCallback(cont), BooleanFailureCallback(cont))
    }

    fun getResourceUri(resourceId: String) = gssNetworkFacade.getUriFromResourceId(resourceId)

    fun getParticipantFromId(participantId: String) = gssNetworkFacade.getParticipantFromId(participantId)

    suspend fun sendChatMessage(chatId: String, body: String): Boolean = suspendCoroutine { cont ->
        gssNetworkFacade.sendChat(chatId, body).addBlocks(MessageSuccessCallback(cont), MessageFailureCallback(cont))
    }

    /**
     * Resumes with the Chat delivered by the facade's chats deferred, or with null when that
     * fails.
     */
    suspend fun fetchChat(): Chat? = suspendCoroutine { cont ->
        gssNetworkFacade.chats.addBlocks(ChatSuccessCallback(cont), ChatFailureCallback(cont))
    }

    /**
     * Resumes only through SendImageSuccessRunnable or the catch below; no failure callback is
     * registered with the facade.
     */
    suspend fun sendImageToChat(mimeType: String, uri: Uri, size: Int, filename: String): Boolean = suspendCoroutine { cont ->
        // A failure to start the upload resumes with false
        try {
            gssNetworkFacade.sendImageToChat(null, mimeType, uri, size, filename, SendImageSuccessRunnable(cont))
        } catch (e: Exception) {
            cont.resume(false)
        }
    }

    fun resetChatCount() {
        gssNetworkFacade.resetChatCount()
    }

    /**
     * A continuation may be resumed only once, so each adapter resumes it on its single
     * invocation; a second invocation throws IllegalStateException.
     */
    class SendImageSuccessRunnable(private val continuation: Continuation<Boolean>): Runnable {
        override fun run() {
            continuation.resumeWith(Result.success(true))
        }
    }

    class MessageSuccessCallback(private val continuation: Continuation<Boolean>): Callback<Any?> {
        /**
         * The cast accepts a ChatMessage or null, and the message is then unused. Any other
         * payload throws ClassCastException before the continuation is resumed.
         */
        override fun cb(t: Any?) = onSuccess(t as ChatMessage?)
        fun onSuccess(message: ChatMessage?) {
            continuation.resumeWith(Result.success(true))
        }
    }

    class MessageFailureCallback(private val continuation: Continuation<Boolean>): Errback {
        override fun eb(t: Throwable) = onFailure(t)
        fun onFailure(error: Throwable?) {
            // The Throwable is dropped, and the error becomes a false result.
            continuation.resumeWith(Result.success(false))
        }
    }

    class BooleanSuccessCallback(private val continuation: Continuation<Boolean>): Callback<Any?> {
        override fun cb(t: Any?) = onSuccess(t)
        fun onSuccess(result: Any?) {
            continuation.resumeWith(Result.success(true))
        }
    }

    class BooleanFailureCallback(private val continuation: Continuation<Boolean>): Errback {
        override fun eb(t: Throwable) = onFailure(t)
        fun onFailure(error: Throwable?) {
            continuation.resumeWith(Result.success(false))
        }
    }

    class ChatSuccessCallback(private val continuation: Continuation<Chat?>): Callback<Any?> {
        /**
         * A payload that is not a Chat throws ClassCastException here, so this callback never
         * resumes the coroutine.
         */
        override fun cb(t: Any?) = onSuccess(t as Chat?)
        fun onSuccess(result: Chat?) {
            continuation.resume(result)
        }
    }

    class ChatFailureCallback(private val continuation: Continuation<Chat?>): Errback {
        override fun eb(t: Throwable) = onFailure(t)
        fun onFailure(throwable: Throwable?) {
            // Null marks failure, and callers cannot tell it apart from a successful result that
            // is null.
            continuation.resume(null)
        }
    }

}
