package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;

import dagger.Subcomponent;

@Subcomponent
@ActivityScope
public interface ActivitySubcomponent {
    /**
     * Sets the activity's app name repository and view-model factory. This must be called before
     * the activity reads either of them.
     */
    void inject(InCallActivity inCallActivity);

    /**
     * A factory for the activity component, which is available from the app component object
     */
    @Subcomponent.Factory
    interface Factory2 {
        ActivitySubcomponent create();
    }
}
