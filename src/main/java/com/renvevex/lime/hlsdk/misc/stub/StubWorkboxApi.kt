package com.renvevex.lime.hlsdk.misc.stub

import androidx.lifecycle.LiveData
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest
import com.renvevex.lime.hlsdk.client.workbox.WorkboxManager
import com.renvevex.lime.hlsdk.client.workbox.WorkboxMessageApi
import org.jdeferred2.Promise
import java.util.Date

/**
 * Because it has two supertypes, one instance can fill a WorkboxManager slot and a
 * WorkboxMessageApi slot at the same time.
 */
class StubWorkboxApi  : WorkboxManager, WorkboxMessageApi {
    /**
     * This throws at once, so observers never attach and never get a workspace id.
     */
    override fun getCurrentWorkspaceId(): LiveData<Int> {
        TODO("Not yet implemented")
    }

    /**
     * The Promise type parameters are done, fail and progress values, with progress fixed to Void.
     * These methods throw before any Promise is built. As a result, fail callbacks never run, and
     * the NotImplementedError reaches the caller directly.
     */
    override fun getWorkboxByToken(workboxToken: String): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * The history methods would resolve to Array<Any>, while the single-item methods would resolve
     * to Map<String, Any>. In all of them the arguments are ignored, and the call throws.
     */
    override fun getWorkboxMessageHistoryByDirection(
        workboxToken: String,
        messageId: Int,
        direction: String,
        limit: Int
    ): Promise<Array<Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxMessageRecentHistory(
        workboxToken: String,
        limit: Int
    ): Promise<Array<Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxMessageUpdateSince(
        workboxToken: String,
        timestamp: Date,
        limit: Int
    ): Promise<Array<Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * The cursor is nullable, but null and non-null values lead to the same thrown error.
     */
    override fun getWorkboxMessagesPaginated(
        workboxToken: String,
        pageSize: Int,
        cursor: Any?
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun deleteWorkboxMessage(workboxToken: String, messageId: Int): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun editWorkboxMessage(
        workboxToken: String,
        messageId: Int,
        metadata: String
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxMessageById(
        token: String,
        messageId: Int
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * All seven arguments are ignored, and nothing is sent before the throw.
     */
    override fun sendWorkboxMessage(
        workboxToken: String,
        metadata: String,
        type: String,
        sentTime: Date,
        flags: Int,
        uuid: String,
        fakeAvatar: Boolean
    ): Promise<Map<String, Any>, Throwable, Void> {

        TODO("Not yet implemented")
    }

    override fun addWorkboxParticipants(
        participants: IntArray,
        title: String
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun addProcedureToWorkbox(
        request: AddProcedureToWorkboxRequest
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun addWorkboxParticipant(
        workboxToken: String,
        participantId: Int
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * These synchronous getters return Int or String without a Promise. The error therefore comes
     * straight from the call, with no callback in between.
     */
    override fun getWorkboxId(): Int {
        TODO("Not yet implemented")
    }

    override fun getWorkboxToken(): String {
        TODO("Not yet implemented")
    }

    override fun getWorkspaceId(): Int {
        TODO("Not yet implemented")
    }

    override fun closeWorkbox(workboxToken: String): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun createWorkbox(
        workboxToken: String,
        fields: List<Map<String, Any>>
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * No BriefContact is created, and the call throws.
     */
    override fun getWorkboxContact(): BriefContact {
        TODO("Not yet implemented")
    }

    override fun getWorkboxById(workboxId: Int): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxSummary(callId: String): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun removeWorkboxParticipant(
        workboxToken: String,
        participantId: Int
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun reopenWorkbox(workboxToken: String): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun sendWorkboxEvent(
        workboxId: Int,
        event: Any?
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * This is the only method here whose promise would resolve to a Boolean. It still throws
     * before returning anything.
     */
    override fun setWorkboxLastReadMessage(
        workboxToken: String,
        messageId: Int
    ): Promise<Boolean, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun setWorkboxTitle(
        workboxToken: String,
        title: String
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun updateProcedureState(
        request: UpdateProcedureStateRequest
    ): Promise<Map<String, Any>, Throwable, Void> {
        TODO("Not yet implemented")
    }

}
