/*
 * Keeps the state of a minimized call and the actions that restore, end, update or clear it. The
 * state is a LiveData holding an OngoingCallInfo, which pairs a mini view with a title.
 * minimizeActiveCall builds a view for the current shared content type and posts it.
 * updateCallMiniView and refreshCallTitle replace only the view or only the title, and do nothing
 * when no entry is set. A RenderSurfaceView in the current entry is paused before that entry is
 * replaced or cleared. Ending a call shows a dialog whose listener sends a hangup intent to the
 * in-call service.
 */
package com.renvevex.lime.hlsdk.misc.miniview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.controllers.ControlsListener
import com.renvevex.lime.hlsdk.controllers.EndCallDialogFragment
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.controllers.view.NoSharedContentMiniView
import com.renvevex.lime.hlsdk.controllers.view.ScreenSharingMiniView
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder
import com.renvevex.lime.hlsdk.core.android_util.miniview.OngoingCallInfo
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import timber.log.Timber

class MiniCallViewHolder(private val context: Context) :
    CallViewHolder {

    /**
     * Null means no call is minimized, and isCallMinimized depends on that. Every write in this
     * class uses postValue, so value keeps the old entry until the main thread delivers the new
     * one.
     */
    override val minimizedCall: MutableLiveData<OngoingCallInfo?> = MutableLiveData()

    override fun isCallMinimized(): Boolean {
        return minimizedCall.value != null
    }

    override fun returnToActiveCall() {
        val intent = Intent(context, InCallActivity::class.java)
        // Together these flags bring an existing InCallActivity to the front, remove the
        // activities above it, and hand it the intent instead of creating a second instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as the application context.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * The parameter shadows the context field. The dialog goes into this activity's fragment
     * manager, and the listener later starts the service from this activity.
     */
    override fun endActiveCall(context: FragmentActivity) {

        val dialogFragment =
            EndCallDialogFragment(HangupDialogListener(context))
        dialogFragment.show(context.supportFragmentManager, "endcall_tag")
    }

    /**
     * Sends the hangup request to the in-call service once the end call dialog is answered.
     */
    class HangupDialogListener(private val activity: FragmentActivity):
        ControlsListener {
        /**
         * onStart2 and onHold send endForAll = false, and onStop2 sends true. onDismiss and
         * onRetry only log and send nothing.
         */
        override fun onStart2() {
            sendHangup(false)
        }

        override fun onDismiss() {
            Timber.d("HangupDialog: onDismiss")
        }

        override fun onStop2() {
            sendHangup(true)
        }

        override fun onHold() {
            sendHangup(false)
        }

        override fun onRetry() {
            Timber.d("HangupDialog: onCancelEndCall")
        }

        private fun sendHangup(endForAll : Boolean) {

            // The intent names its target class explicitly. The service reads the boolean extra
            // under the key set here.
            val serviceIntent = Intent(activity, HLClient.inCallService)
            serviceIntent.action = "com.renvevex.lime.HANGUP"
            serviceIntent.putExtra("com.renvevex.lime.HANGUP.end_for_all", endForAll)

            activity.startService(serviceIntent)

        }

    }

    fun updateCallMiniView(taskFieldType: TaskFieldType) {

        Timber.d("updateCallMiniView")

        // The view is built even when nothing is minimized. For render content types this also
        // switches HLGssVideoManager to the custom renderer, although the view is then dropped.
        val miniView = createMiniView(taskFieldType)

        // The outgoing view is paused before its replacement is posted. The title it had is kept.
        pauseMiniView()
        minimizedCall.value?.let {
            minimizedCall.postValue(OngoingCallInfo(miniView, it.callTitle))
        }
    }

    fun clearMinimizedCall() {
        Timber.d("onCallMinimizeExit")
        // The view is paused before the entry is posted as null, so the renderer stops first.
        pauseMiniView()
        minimizedCall.postValue(null)
    }

    private fun pauseMiniView() {
        minimizedCall.value?.let {

            val miniView = it.miniView
            // Only RenderSurfaceView has an onPause here. Other mini views are left as they are.
            if (miniView is RenderSurfaceView) {
                miniView.onPause()
            }


        }
    }

    fun refreshCallTitle() {

        Timber.d("updateCallState")

        minimizedCall.value?.let {

            // The view stays the same, and the title is rebuilt from the view's own context.
            minimizedCall.postValue(
                OngoingCallInfo(
                    it.miniView,
                    buildCallTitle(it.miniView.context)
                )
            )
        }
    }

    fun minimizeActiveCall() {
        val miniChatView =
            createMiniView(HLGssVideoManager.gssSessionState.taskFieldType)
        // The entry is posted whether or not one already exists, and any existing view is not
        // paused first.
        minimizedCall.postValue(
            OngoingCallInfo(
                miniChatView,
                buildCallTitle(miniChatView.context)
            )
        )
    }

    /**
     * Title of the minimized call, built from the names of the other users in the active session.
     */
    internal fun buildCallTitle(context: Context): String {

        val hlClient = HLClient

        val recentGaldrSessions = hlClient.hlGaldrClient.recentGaldrSessions
        val currentSessionId = hlClient.hlGaldrClient.activeGaldrCallEntryInfo?.sessionId

        // With no active call entry, the id is null and the lookup finds no session. The
        // other-user list then becomes empty.
        val currentSession = recentGaldrSessions[currentSessionId]

        val otherUserNames = GaldrSession.getUserNames(
            currentSession?.getOtherUsers(HLClient.currentUser.id)?.toList() ?: emptyList()
        ).let {
            // A blank name string falls back to the R.string.guest text.
            if (it.isBlank()) {
                context.getString(R.string.guest)
            } else {
                it
            }
        }

        // The name string fills either format. The waiting text is used while there are no remote
        // participants, and the active text is used once any have joined.
        return if (HLGssVideoManager.remoteParticipants.isEmpty()) {
            context.getString(
                R.string.waiting_for_participant_join,
                otherUserNames

            )
        } else {

            context.getString(
                R.string.active_session_with,
                otherUserNames
            )
        }
    }


    /**
     * Picks the mini view matching the shared content type.
     */
    private fun createMiniView(contentType: TaskFieldType?) : View {
        // A null type, or any type not listed, gets NoSharedContentMiniView.
        when (contentType) {
            TaskFieldType.SCREEN_SHARING -> {
                // When this user is sharing the screen, the sharing view is shown. When another
                // participant is sharing, the stream is rendered instead.
                if (HLGssVideoManager.isSelfScreenSharing()) {
                    return ScreenSharingMiniView(context)
                } else {
                    HLGssVideoManager.switchToCustomRenderer()
                    // The typed null picks the constructor overload that takes (Context,
                    // AttributeSet?).
                    return RenderSurfaceView(context, null as AttributeSet?)
                }
            }
            // All four of these types render video the same way. switchToCustomRenderer is called
            // each time a view is built.
            TaskFieldType.GHOD_MARKUP, TaskFieldType.GHOP, TaskFieldType.FROZEN, TaskFieldType.LIVE -> {
                HLGssVideoManager.switchToCustomRenderer()
                return RenderSurfaceView(context, null as AttributeSet?)
            } else -> {
                return NoSharedContentMiniView(context)
            }
        }
    }




}
