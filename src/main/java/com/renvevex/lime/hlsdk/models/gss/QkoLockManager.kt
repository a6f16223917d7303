package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.lime.hlsdk.models.gss.locks.BaseLockSession
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue
import timber.log.Timber

/**
 * One telestration lock session per quick-knowledge overlay: commands on an overlay queue up
 * while it is selected and are sent on each tick, until it is unlocked.
 */
class QkoLockManager(private val videoManager: HLGssVideoManager) : Resettable {

    class QkoLockSession(manager: HLGssVideoManager) : BaseLockSession(manager) {
        fun addOperation(command: GssStateCommand, type: TelestrationQueue.OperationType) = enqueue(command, type)

        override fun submitDeferred(deferred: Deferred) {
            deferred.addErrback { throwable ->
                Timber.e(throwable as? Throwable, "qko lock session: last update failed")
                false
            }
        }
    }

    private val sessions = HashMap<String, QkoLockSession>()

    @Synchronized
    fun getSession(uid: String): QkoLockSession =
        sessions[uid]?.takeUnless { it.isInvalidated() } ?: QkoLockSession(videoManager).also {
            sessions[uid] = it
            it.start()
        }

    fun lockTelestration(uid: String): QkoLockSession = getSession(uid)

    /** The session sends what is still queued on its last tick, then stops. */
    @Synchronized
    fun unlockTelestration(uid: String) {
        sessions.remove(uid)?.complete()
    }

    @Synchronized
    override fun reset() {
        sessions.values.forEach { it.invalidate() }
        sessions.clear()
    }
}
