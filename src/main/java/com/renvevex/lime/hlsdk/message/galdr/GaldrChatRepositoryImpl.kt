/*
 * Adapts GaldrSessionStore to GaldrSessionRepository. Observable state is fetched from the store
 * once at construction and handed out unchanged. The three session operations turn the store's
 * jdeferred promises into suspending calls that resume with true when the promise is done or false
 * when it fails, so store failures never reach callers as exceptions. Message reads and writes go
 * straight to the store, keyed by session id.
 */
package com.renvevex.lime.hlsdk.message.galdr

import androidx.lifecycle.LiveData

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore

import javax.inject.Inject

import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import org.jdeferred2.DoneCallback

/**
 * Implementation of the Galdr chat repository.
 *
 * Data source is from [GaldrSessionStore].
 */
class GaldrChatRepositoryImpl @Inject constructor(private val galdrChatManagerFacade: GaldrSessionStore) :
        GaldrSessionRepository {
    /**
     * Read once when the repository is built; observeConnectionState returns this same StateFlow
     * to every caller rather than asking the store again.
     */
    private val currentSessionId = galdrChatManagerFacade.getActiveSessionId()
    private val sessions = galdrChatManagerFacade.getSessions()

    override fun clearSessions() {
        galdrChatManagerFacade.clearMessages()
    }

    override fun observeSessions(): LiveData<List<GaldrSession>> = sessions

    override fun observeConnectionState(): StateFlow<String> = currentSessionId

    override fun observeSessionMessages(sessionId: String): Flow<List<SessionMessage>> = galdrChatManagerFacade.getMessages(sessionId)


    /**
     * Forwards to the store's renameSession with the same id and name. The Boolean result type
     * comes from the Continuation<Boolean> that the callbacks take.
     */
    override suspend fun leaveSession(id: String, name: String) = suspendCoroutine { it ->
        val finish = JoinDoneCallback<Any>(it)
        galdrChatManagerFacade.renameSession(id, name).done(finish).fail(JoinFailHandler(it)::onFailure)
    }

    /**
     * Forwards to the store's createSession and suspends until that promise settles.
     */
    override suspend fun endSession(id: String, name: String) = suspendCoroutine { it ->
        val finish = LeaveDoneCallback<Any>(it)
        galdrChatManagerFacade.createSession(id, name).done(finish).fail(LeaveFailHandler(it)::onFailure)
    }

    /**
     * Forwards to the store's deleteSession with the same id and name.
     */
    override suspend fun authorizeSession(id: String, name: String) = suspendCoroutine { it ->
        val finish = RenameDoneCallback<Any>(it)
        galdrChatManagerFacade.deleteSession(id, name).done(finish).fail(RenameFailHandler(it)::onFailure)
    }

    override fun addSessionMessage(sessionId: String, message: SessionMessage) = galdrChatManagerFacade.addMessage(sessionId, message)

    /**
     * The done and fail helpers below come in identical pairs. Each done callback ignores the
     * promise result and resumes with true. Each fail handler drops the Throwable and resumes with
     * false.
     */
    private class LeaveDoneCallback<T>(private val continuation: Continuation<Boolean>) : DoneCallback<T> {
        override fun onDone(result: T) {
            continuation.resumeWith(Result.success(true))
        }
    }

    private class LeaveFailHandler internal constructor(private val continuation: Continuation<Boolean>) {
        fun onFailure(e: Throwable) {
            continuation.resumeWith(Result.success(false))
        }
    }

    private class JoinDoneCallback<T>(private val continuation: Continuation<Boolean>) : DoneCallback<T> {
        override fun onDone(result: T) {
            continuation.resumeWith(Result.success(true))
        }
    }

    private class JoinFailHandler internal constructor(private val continuation: Continuation<Boolean>) {
        fun onFailure(e: Throwable) {
            continuation.resumeWith(Result.success(false))
        }
    }

    private class RenameDoneCallback<T>(private val continuation: Continuation<Boolean>) : DoneCallback<T> {
        override fun onDone(result: T) {
            continuation.resumeWith(Result.success(true))
        }
    }

    private class RenameFailHandler internal constructor(private val continuation: Continuation<Boolean>) {
        fun onFailure(e: Throwable) {
            continuation.resumeWith(Result.success(false))
        }
    }
}
