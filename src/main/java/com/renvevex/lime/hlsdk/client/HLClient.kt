/*
 * Single client object that starts and stops one call at a time. The startCall overloads all lead
 * to the four-argument version. That version checks the data center, stores it and the API key,
 * and creates the pending deferred. It then starts the galdr client and, when that succeeds,
 * configures the video manager and the Fermata host. deferredObject and the video manager's active
 * flag act as the shared "call in progress" state. stopCurrentCall reads and clears that state.
 */
package com.renvevex.lime.hlsdk.client

import android.content.Context
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.fermata.FermataClient
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.services.InCallService
import java.lang.ref.WeakReference
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

object HLClient: HLClientBase() {
    /**
     * Runs once, on first access to the object, so the video manager and call delegate exist
     * before any call starts.
     */
    init {
        gssVideoManager = HLGssVideoManager
        hlCallDelegateImpl = HLCallDelegateImpl(this)
    }


    override fun startCall(sessionData: HLCall, context: Context): Promise<*, *, *> {
        return startCall(sessionData, context, null)
    }

    /**
     * With JvmOverloads, Java callers also get a no-argument form that uses LOCAL_HUNGUP.
     */
    @JvmOverloads
    fun stopCurrentCall(reason: CallEndReason = CallEndReason.LOCAL_HUNGUP): Promise<*, *, *> {
        // The galdr client is stopped first, whether or not a call exists.
        stopGaldrClient()

        return if (deferredObject != null) {
            // A call still starting is rejected with the reason's text, so its caller's failure
            // handler runs, and the call session it is joining is left.
            if (deferredObject!!.isPending) {
                val rejected = deferredObject!!.reject(Exception(reason.toString()))
                if (gssVideoManager?.isActive() == true) gssVideoManager?.leaveVideoSession(reason)
                deferredObject = null
                rejected
            } else {
                try {
                    if (gssVideoManager?.isActive() == true) {
                        gssVideoManager?.leaveVideoSession(reason)
                    }
                    deferredObject = null
                    donePromise()
                } catch (e: Exception) {
                    failPromise(e.message)
                }
            }
        } else
            failPromise("Start a call first!")
    }

    override fun startCall(sessionData: HLCall,
                           context: Context,
                           inCallServiceClass: Class<out InCallService>?): Promise<*, *, *> {
        return startCall(sessionData, context, inCallServiceClass, Environment.DEFAULT_DATACENTER)
    }

    override fun startCall(sessionData: HLCall, context: Context, inCallServiceClass: Class<out InCallService>?, dataCenter: Environment.DataCenter?): Promise<*, *, *> {
        // An unknown data center fails here, before anything is saved or changed.
        val dataCenterLabel = dataCenter?.label
        if (!Environment.ENVIRONMENT_CONFIG.containsKey(dataCenterLabel)) {
            return failPromise("Invalid data center specified")
        }
        // Save the data center
        SharedPrefsUtil.saveSharedSetting(context, "hl_data_center", dataCenterLabel)

        // The API key and service class are stored even when the call is then refused as already
        // in progress.
        helpLightningApiKey = sessionData.helplightningAPIKey
        // A null class keeps whatever service class was set earlier.
        if (inCallServiceClass != null) {
            inCallService = inCallServiceClass
        }

        // Only one call at a time. A call is refused if a deferred is still held or the video
        // session is active.
        if (deferredObject == null && gssVideoManager?.isActive() != true) {
            // The context is held weakly, so the client does not keep it alive.
            callContext = WeakReference(context)
            hlCall = sessionData
            val deferred = DeferredObject<Map<String, Any?>, Throwable, Void>()
            deferredObject = deferred

            startGaldrClient(context, sessionData, dataCenterLabel)
                    .addBlocks<Any>({ result ->
                        gssVideoManager?.context = this@HLClient.getContext()
                        gssVideoManager?.setSessionData(sessionData, hlCallDelegateImpl)

                        // Update the fermata client
                        FermataClient.getInstance().apiKey = sessionData.helplightningAPIKey

                        // The label was checked at the top, so this lookup finds an entry.
                        val baseHosts = Environment.ENVIRONMENT_CONFIG[dataCenterLabel]!!
                        // A host saved in shared settings takes precedence over the data center's
                        // default Fermata host.
                        val fermataHost = SharedPrefsUtil.readSharedSetting(context,
                                SharedPrefsUtil.SHARED_PREFS_FERMATA_HOST, baseHosts["fermata_host"] as String?)
                        FermataClient.getInstance().host = fermataHost

                        callInfo.clear()

                        result
                    }, { error ->
                        deferred.reject(error)
                        error
                    })
            return deferred.promise()
        } else {
            return failPromise("Call in progress.")
        }
    }

    fun startGaldrClient(context: Context?, call: HLCall, dataCenterName: String?): Deferred {
        // The !! relies on the caller passing a label that exists in ENVIRONMENT_CONFIG, as
        // startCall checks beforehand.
        val baseHosts = Environment.ENVIRONMENT_CONFIG[dataCenterName]!!
        val ballyhooHost = baseHosts["ballyhoo_host"] as String?
        hlGaldrClient.startUp(context,
                ballyhooHost,
                443,
                call.helplightningAPIKey)
        // The token is set on currentUser after startUp, and updateUserInfo then sends that user.
        hlGaldrClient.currentUser.authToken = call.userToken

        // The state is set to READY_FOR_VIDEO before the user update is sent.
        hlGaldrClient.clientState = HLGaldrClientState.States.READY_FOR_VIDEO.state

        // startCall chains its success and failure handling onto this returned deferred.
        return hlGaldrClient.updateUserInfo(hlGaldrClient.currentUser)
    }

    fun setHLClientDelegate(hlClientDelegate: HLClientDelegate?) {
        // Does nothing if no call delegate exists. A null delegate is still wrapped, so the
        // delegate just reads as null.
        hlCallDelegateImpl?.delegate = WeakReference(hlClientDelegate)
    }
}
