package com.renvevex.libballyhooj.client.models.requests

import java.util.Date

/**
 * Request payload for adding a procedure workbox entry.
 */
data class AddProcedureToWorkboxRequest (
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
    val procedureId: Int,

    /**
     * Version of the procedure.
     */
    val procedureVersion: Int,

    /**
     * Initial state of the procedure.
     */
    val state: String,

    /**
     * URL of the entry's values.
     */
    val valuesUrl: String,

    /**
     * Timestamp of when the action occurred.
     */
    val actionTime: Date,

    /**
     * A flag to mark this entry as having been performed offline.
     */
    val offline: Boolean,

    /**
     * The user identifier.
     */
    val ownerId: Int
)
