/*
 * ViewModelProvider calls create with the requested class. The factory finds the provider stored
 * under that class and returns whatever that provider yields.
 */
package com.renvevex.lime.hlsdk.di;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates view models from the class-keyed providers that the ViewModelKey bindings put in the map.
 */
public class LimeViewModelFactory implements ViewModelProvider.Factory {
    private final Map<Class<? extends ViewModel>, Provider<ViewModel>> creators;

    @Inject
    public LimeViewModelFactory(Map<Class<? extends ViewModel>, Provider<ViewModel>> creators) {
        this.creators = creators;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The lookup is by exact class, so a subclass or superclass of a bound class finds no
        // provider.
        Provider<ViewModel> creator = creators.get(modelClass);
        if (creator == null) {
            // An unbound class fails here with the class name in the message.
            throw new IllegalArgumentException("Unknown view model class " + modelClass);
        }
        // The cast holds as long as each provider is bound under the class of the model it
        // creates.
        return (T) creator.get();
    }
}
