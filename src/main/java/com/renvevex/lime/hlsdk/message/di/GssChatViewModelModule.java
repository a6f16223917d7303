/*
 * Registers ChatBoxViewModel in Dagger's multibound map of ViewModel bindings, keyed by its class
 * through @ViewModelKey, so it can be looked up by that class.
 */
package com.renvevex.lime.hlsdk.message.di;

import androidx.lifecycle.ViewModel;

import com.renvevex.lime.hlsdk.di.ViewModelKey;
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoMap;

@Module
public abstract class GssChatViewModelModule {

    @Binds
    @IntoMap
    @ViewModelKey(ChatBoxViewModel.class)
    abstract public ViewModel bindChatViewModel(ChatBoxViewModel viewModel);

}
