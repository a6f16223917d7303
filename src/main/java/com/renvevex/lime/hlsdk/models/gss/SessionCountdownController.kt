/*
 * Runs a two-stage countdown while only one participant is in the session, and publishes its state
 * through LiveData. A session state with exactly one participant starts a silent 540-second timer.
 * When that timer ends, a 60-second leave countdown posts the seconds left on each tick and
 * finally sets countdownFinished to true. Any other participant count cancels both timers and
 * clears the seconds, and reset restores the starting values.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import java.util.concurrent.TimeUnit

class SessionCountdownController: Resettable {

    private var sessionTimer: CountDownTimer? = null
    private var leaveCountdownTimer: CountDownTimer? = null
    /**
     * Starts at 2, the same value that reset restores.
     */
    private val participantCount = MutableLiveData(2)
    private val countdownFinished = MutableLiveData(false)
    /**
     * Null whenever no leave countdown is showing.
     */
    private val secondsRemaining = MutableLiveData<Int?>(null)

    fun cancelTimers() {
        sessionTimer?.cancel()
        leaveCountdownTimer?.cancel()
        // postValue can be called from any thread; observers receive the value on the main thread.
        secondsRemaining.postValue(null)
    }

    fun onSessionStateChanged(gssSessionState: GssSessionState) {
        participantCount.postValue(gssSessionState.stateParticipants.size)
        // Each update with one participant restarts the 540-second timer from the beginning.
        if (gssSessionState.stateParticipants.size == 1) {
            startSessionTimer()
        } else {
            cancelTimers()
        }
    }

    fun getParticipantCount(): LiveData<Int> = participantCount

    fun onSingleParticipantLeft(gssSessionState: GssSessionState) {
        if (gssSessionState.stateParticipants.size == 1) {
            secondsRemaining.postValue(null)
            startSessionTimer()
        }
    }

    override fun reset() {
        cancelTimers()
        participantCount.postValue(2)
        countdownFinished.postValue(false)
        secondsRemaining.postValue(null)
    }

    fun getCountdownFinished(): LiveData<Boolean> = countdownFinished

    fun getSecondsRemaining(): LiveData<Int?> = secondsRemaining

    fun startSessionTimer() {
        // Both timers are cancelled first, so a restart never leaves an earlier countdown running
        // alongside the new one.
        sessionTimer?.cancel()
        leaveCountdownTimer?.cancel()
        val millisInFuture = TimeUnit.SECONDS.toMillis(540)
        val countdownInterval = TimeUnit.SECONDS.toMillis(1)
        sessionTimer =
            object : CountDownTimer(millisInFuture, countdownInterval) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    startLeaveCountdown()
                }

            }.start()
    }

    private fun startLeaveCountdown() {
        leaveCountdownTimer?.cancel()
        val millisInFuture = TimeUnit.SECONDS.toMillis(60)
        val countdownInterval = TimeUnit.SECONDS.toMillis(1)
        leaveCountdownTimer =
            object : CountDownTimer(millisInFuture, countdownInterval) {
                override fun onTick(millisUntilFinished: Long) {
                    // toSeconds truncates, e.g. 59,400 ms left shows as 59.
                    val secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toInt()
                    secondsRemaining.postValue(secondsLeft)
                }

                override fun onFinish() {
                    // secondsRemaining keeps its last ticked value here; only cancelTimers or
                    // reset clears it.
                    countdownFinished.postValue(true)
                }

            }.start()
    }
}
