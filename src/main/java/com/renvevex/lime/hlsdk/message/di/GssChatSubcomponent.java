/*
 * Dagger subcomponent in GssChatScope that injects ChatBoxFragment from the view-model and chat
 * modules; Factory2 creates it and binds a GssChatScopeData instance into its graph.
 */
package com.renvevex.lime.hlsdk.message.di;

import com.renvevex.lime.hlsdk.di.GssChatScope;
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxFragment;

import dagger.BindsInstance;
import dagger.Subcomponent;

@GssChatScope
@Subcomponent(modules = { GssChatViewModelModule.class, GssChatModule.class })
public interface GssChatSubcomponent {

    void inject(ChatBoxFragment chatBoxFragment);

    @Subcomponent.Factory
    interface Factory2 {
        GssChatSubcomponent create(@BindsInstance GssChatScopeData data);
    }
}
