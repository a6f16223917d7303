/*
 * Defines the shared base of the SDK client, which holds per-call state and leaves the three
 * startCall overloads to subclasses, each returning a promise. init must run first: it sets up the
 * SDK components, foreground tracking and network monitoring, and creates the mini-view holder.
 * Until init runs, the minimized-call methods return false or an empty LiveData, or do nothing.
 * Knowledge selections go to HLGssVideoManager only while it reports a call in progress.
 * Connection-status changes are posted to the default EventBus.
 */
package com.renvevex.lime.hlsdk.client

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renvevex.lime.hlsdk.HLTheme
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder
import com.renvevex.lime.hlsdk.core.android_util.miniview.OngoingCallInfo
import com.renvevex.lime.hlsdk.di.SdkComponentHolder
import com.renvevex.lime.hlsdk.events.KnowledgeType
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.Foreground
import com.renvevex.lime.hlsdk.misc.miniview.MiniCallViewHolder
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.UserInterface
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.services.DefaultInCallService
import com.renvevex.lime.hlsdk.services.InCallService

import java.lang.ref.WeakReference
import java.util.Hashtable

import org.greenrobot.eventbus.EventBus
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

import timber.log.Timber

abstract class HLClientBase: CallViewHolder {

    companion object {

        const val HL_CALL_INFO_ID = "HLCallInfoCallID"
    }

    var hlCall: HLCall? = null

    var hlCallDelegateImpl: HLCallDelegateImpl? = null

    /** The current context that the Activity wants to call from */
    var callContext: WeakReference<Context>? = null

    internal var gssVideoManager: HLGssVideoManager? = null

    val hlGaldrClient: HLGaldrClient = HLGaldrClient()

    /**
     * The in-call service class and the data center may be null in the longer overloads.
     */
    abstract fun startCall(sessionData: HLCall, context: Context): Promise<*,*,*>

    abstract fun startCall(sessionData: HLCall, context: Context, inCallServiceClass: Class<out InCallService>?): Promise<*,*,*>

    abstract fun startCall(sessionData: HLCall, context: Context, inCallServiceClass: Class<out InCallService>?, dataCenter: Environment.DataCenter?): Promise<*,*,*>

    fun stopGaldrClient() {
        hlGaldrClient.shutdown()
    }

    /**
     * Defaults to DefaultInCallService until a caller assigns another class.
     */
    var inCallService: Class<out InCallService> = DefaultInCallService::class.java

    /** Stores the chain of activities to navigate when the user hits back/navigate up */
    var taskStackIntents: List<Intent> = ArrayList()

    /**
     * Hashtable throws on null keys or values, so every entry stored here must be non-null;
     * donePromise resolves with this same map.
     */
    var callInfo: MutableMap<String, Any> = Hashtable()

    var deferredObject: DeferredObject<Map<String, Any?>, Throwable, Void>? = null

    open var helpLightningApiKey: String? = null

    /**
     * The cast throws if the application context is not an Application, and each call replaces
     * miniViewHolder with a new holder.
     */
    fun init(context: Context) {
        SdkComponentHolder.initialize(context)
        Foreground.init(context.applicationContext as Application)
        NetworkAndInternetStateManager.startup( context )
        miniViewHolder = MiniCallViewHolder(context)
    }

    fun getHLCallId() : String {
        // Reads callId from HLGssVideoManager itself, not from the gssVideoManager field, which
        // may still be null.
        return HLGssVideoManager.callId
    }

    fun onKnowledgeSelected(uri: Uri, knowledgeType: KnowledgeType) {
        Timber.d("onKnowledgeSelected with Uri %s and type %s", uri, knowledgeType)
        val videoManager = HLGssVideoManager
        // A selection made outside a call is logged and then dropped.
        if (videoManager.isInCall) {
            videoManager.onKnowledgeSelected(uri, knowledgeType)
        }
    }

    fun onQuickKnowledgeOverlaySelected(uri: Uri) {
        Timber.d("onQuickKnowledgeOverlaySelected with Uri %s", uri)
        val videoManager = HLGssVideoManager
        if (videoManager.isInCall) {
            videoManager.onQuickKnowledgeOverlaySelected(uri)
        }
    }

    /**
     * Fetched from hlGaldrClient on every read, so it is never cached here.
     */
    val currentUser: UserInterface
        get() = hlGaldrClient.getCurrentUser()

    fun setTheme(theme: HLTheme?) {
        ThemeManager.getInstance().setHLTheme(theme)
    }

    /**
     * Returns a promise that is already resolved with callInfo when it is returned.
     */
    fun donePromise(): Promise<*, *, *> {
        return DeferredObject<Map<String, Any>, Throwable, Void>().resolve(callInfo).promise()
    }

    /**
     * A null reason gives a rejected promise whose exception has a null message.
     */
    fun failPromise(reason: String?): Promise<*, *, *> {
        return DeferredObject<Map<String, Any?>, Throwable, Void>().reject(Exception(reason)).promise()
    }

    /**
     * Null if no context was set or the referenced context has been collected.
     */
    fun getContext(): Context? {
        return callContext?.get()
    }

    internal var miniViewHolder: MiniCallViewHolder? = null
        private set

    /**
     * Starts at CONNECTING, so assigning CONNECTING first posts no event.
     */
    open var hlConnectionStatus: HLConnectionStatus = HLConnectionStatus.CONNECTING
        set(value) {
            val changed = value != field

            // The field is assigned before posting, so a subscriber called synchronously by
            // EventBus that reads this property sees the new status.
            field = value
            // Assigning the current status again posts nothing, which keeps subscribers from
            // seeing duplicate events.
            if (changed) {
                EventBus.getDefault().post(HLFullClientConnection(value))
            }
        }


    /**
     * False before init, because miniViewHolder is still null.
     */
    override fun isCallMinimized(): Boolean
        = miniViewHolder?.isCallMinimized() ?: false

    /**
     * Before init each read returns a new LiveData holding null, so observers of it never see a
     * minimized call registered after init.
     */
    override val minimizedCall: LiveData<OngoingCallInfo?>
        get() = (miniViewHolder?.minimizedCall) ?: MutableLiveData(null)

    /**
     * Does nothing before init.
     */
    override fun returnToActiveCall() {
        miniViewHolder?.returnToActiveCall()
    }

    override fun endActiveCall(context: FragmentActivity) {
        miniViewHolder?.endActiveCall(context)
    }
}
