package com.renvevex.lime.hlsdk.di;

import androidx.lifecycle.ViewModelProvider;

import dagger.Binds;
import dagger.Module;

/**
 * Hands out the map-based factory wherever a ViewModelProvider.Factory is injected.
 */
@Module
public abstract class ViewModelBuilderModule {
    @Binds
    abstract ViewModelProvider.Factory bindViewModelFactory(LimeViewModelFactory factory);
}
