package com.renvevex.libballyhooj.client.models.requests

import java.util.Date

/**
 * Request payload for updating the state of a procedure.
 */
data class UpdateProcedureStateRequest(
    /**
     * The workbox token.
     */
    val workboxToken: String,

    /**
     * Identifier for the task to which this procedure pertains.
     */
    val taskUuid: String,

    /**
     * Identifier of the procedure.
     */
    val id: Int,

    /**
     * The updated state.
     */
    val state: String,

    /**
     * Timestamp of when the action occurred.
     */
    val actionTime: Date
)
