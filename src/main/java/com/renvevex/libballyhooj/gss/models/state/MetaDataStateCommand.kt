/*
 * Wraps a GssStateCommand with its session id, sending and target participants, and a revision
 * number.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand

data class MetaDataStateCommand(
        val participantFor: String,
        val sessionId: String,
        val participantFrom: String,
        val command: GssStateCommand,
        val revisionId: Int
)
