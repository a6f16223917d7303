/*
 * Adds InCallViewModel to the component's map of ViewModel providers keyed by class, the map
 * LimeViewModelFactory receives.
 */
package com.renvevex.lime.hlsdk.di;

import androidx.lifecycle.ViewModel;

import com.renvevex.lime.hlsdk.controllers.InCallViewModel;

import dagger.Binds;
import dagger.multibindings.IntoMap;

@dagger.Module
// Binds implementations to the abstract types they provide.
public interface ViewModelBindingsModule {
    @Binds
    @IntoMap
    @ViewModelKey(InCallViewModel.class)
    ViewModel bindInCallViewModel(InCallViewModel inCallViewModel);
}
