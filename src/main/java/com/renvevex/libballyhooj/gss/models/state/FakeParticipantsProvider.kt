/*
 * Supplies two hard-coded participants for testing, returned only when fakeParticipantsEnabled is
 * true; otherwise callers get an empty list.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.os.SystemClock
import com.renvevex.libballyhooj.gss.models.StateParticipant

internal object FakeParticipantsProvider {
    /**
     * Built once when the object is first initialized, so both entries keep the clock-based value
     * they got at that moment.
     */
    private val fakeParticipants: List<StateParticipant> =
        ArrayList<StateParticipant>().apply {
            add(createParticipant("1", "111", "Morgan"))
            add(createParticipant("2", "222", "Riley"))
        }

    fun createParticipant(participantId: String, streamId: String, name: String): StateParticipant {
        return StateParticipant(
            participantId,
            "user-".plus(SystemClock.elapsedRealtimeNanos()),
            name,
            "",
            2,
            "",
            true,
            streamId,
            true,
            true,
            null,
            null,
            null,
            ArrayList<String>(),
            true,
            true,
            true,
            12.0,
            "",
            "",
            "",
            "LL",
            "#fff444",
            0,
            0
        )
    }

    /**
     * As a compile-time constant false, the fake list is returned only if this value is changed in
     * source.
     */
    const val fakeParticipantsEnabled = false

    fun getFakeParticipants(): List<StateParticipant> {
        return if (fakeParticipantsEnabled) fakeParticipants else emptyList()
    }
}
