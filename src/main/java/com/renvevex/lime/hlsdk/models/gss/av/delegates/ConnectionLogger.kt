/*
 * Listens for OpenTok session connection events and reports each creation and destruction both to
 * Timber and, at DEBUG level, to the call log sink, tagged with the connection id.
 */
package com.renvevex.lime.hlsdk.models.gss.av.delegates

import com.opentok.android.Connection
import com.opentok.android.Session
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.CallLogSink

import timber.log.Timber

internal class ConnectionLogger(private val logSender: CallLogSink): Session.ConnectionListener {
    override fun onConnectionCreated(session: Session, connection: Connection) {
        Timber.v("onConnectionCreated " + connection.connectionId)
        logSender.sendCallLogEvent(
            LogLevel.DEBUG,
            ("ConnectionListener.onConnectionCreated & creationTime: " + connection.creationTime + "& ConnectionId: " + connection.connectionId)
        )
    }

    /**
     * Only the connection id is sent here; the creation time is reported only when the connection
     * is created.
     */
    override fun onConnectionDestroyed(session: Session, connection: Connection) {
        Timber.d("onConnectionDestroyed")
        logSender.sendCallLogEvent(
            LogLevel.DEBUG,
            ("ConnectionListener.onConnectionDestroyed & ConnectionId: " + connection.connectionId)
        )
    }
}
