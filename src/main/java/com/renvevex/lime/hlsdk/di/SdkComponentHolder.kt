package com.renvevex.lime.hlsdk.di

import android.content.Context
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData
import com.renvevex.lime.hlsdk.message.di.GssChatSubcomponent
import dagger.internal.Preconditions

object SdkComponentHolder {
    // These should never be null after successful initialization
    lateinit var sdkComponent: SdkComponent
    var sessionComponent: GssChatSubcomponent? = null

    // Creates the session component once and reuses it until cleared
    fun getSessionComponent(sessionData: GssChatScopeData): GssChatSubcomponent {
        // sessionData is used only on first creation. Later calls return the cached component
        // whatever they pass, until clearSessionComponent. This call throws if initialize has not
        // run.
        return sessionComponent ?: sdkComponent.messageComponentFactory.create(sessionData)
            .also { sessionComponent = it }
    }

    fun clearSessionComponent() {
        sessionComponent = null
    }

    fun initialize(context: Context) {
        // The application context keeps the component from holding an Activity.
        sdkComponent = DaggerSdkComponent.factory()
            .create(Preconditions.checkNotNull(context.applicationContext))
    }
}
