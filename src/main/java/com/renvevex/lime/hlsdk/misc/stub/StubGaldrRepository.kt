package com.renvevex.lime.hlsdk.misc.stub

import androidx.lifecycle.LiveData
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore
import kotlinx.coroutines.flow.StateFlow

/**
 * Creating an instance and passing it where a GaldrSessionStore is expected succeeds. The error
 * appears only when a member is called. The LiveData and StateFlow getters throw too, rather than
 * returning an empty stream.
 */
class StubGaldrRepository : GaldrSessionStore {
    override fun getSessions(): LiveData<List<GaldrSession>> {
        TODO("Not yet implemented")
    }

    override fun getActiveSessionId(): StateFlow<String?> {
        TODO("Not yet implemented")
    }

    override fun getMessages(sessionId: String): StateFlow<List<SessionMessage>?> {
        TODO("Not yet implemented")
    }

    /**
     * These three methods throw before any Deferred exists. A caller therefore gets a thrown
     * error, not a failed Deferred.
     */
    override fun renameSession(
        sessionId: String,
        messageId: String
    ): Deferred {
        TODO("Not yet implemented")
    }

    override fun deleteSession(
        sessionId: String,
        messageId: String
    ): Deferred {
        TODO("Not yet implemented")
    }

    override fun createSession(
        sessionId: String,
        messageId: String
    ): Deferred {
        TODO("Not yet implemented")
    }

    override fun addMessage(sessionId: String, sessionMessage: SessionMessage) {
        TODO("Not yet implemented")
    }

    override fun clearMessages() {
        TODO("Not yet implemented")
    }
}
