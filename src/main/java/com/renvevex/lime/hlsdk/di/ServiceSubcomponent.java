package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.services.InCallService;

import dagger.Subcomponent;

@Subcomponent
@ServiceScope
public interface ServiceSubcomponent {
    /**
     * Sets the service's app name repository from the SDK-wide singleton.
     */
    void inject(InCallService service);

    /**
     * A factory for the service component, which is available from the app component object
     */
    @Subcomponent.Factory
    interface Factory2 {
        ServiceSubcomponent create();
    }
}
