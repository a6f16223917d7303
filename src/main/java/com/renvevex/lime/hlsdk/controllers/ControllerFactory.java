/*
 * Dagger-style factory that builds an InCallViewModel from three javax.inject providers: a
 * Context, an ImageRepository and a MediaStoreWriter. get() pulls one value from each provider on
 * every call. It passes them in that order to newInstance, which only invokes the constructor.
 * create is a static shortcut for the constructor, so callers can obtain either the factory or a
 * view model without touching providers directly.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.content.Context;

import com.renvevex.lime.hlsdk.misc.ImageRepository;
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ControllerFactory implements Factory<InCallViewModel> {
  public final Provider<Context> contextProvider;

  public final Provider<ImageRepository> preferencesProvider;

  public final Provider<MediaStoreWriter> fileStoreProvider;

  public ControllerFactory(Provider<Context> contextProvider,
      Provider<ImageRepository> preferencesProvider,
      Provider<MediaStoreWriter> fileStoreProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.fileStoreProvider = fileStoreProvider;
  }

  @Override
  public InCallViewModel get() {
    // Resolves all three providers on each call, so any scoping or reuse of values belongs to the
    // providers, not to this factory.
    return newInstance(contextProvider.get(), preferencesProvider.get(), fileStoreProvider.get());
  }

  public static ControllerFactory create(Provider<Context> contextProvider,
      Provider<ImageRepository> preferencesProvider,
      Provider<MediaStoreWriter> fileStoreProvider) {
    return new ControllerFactory(contextProvider, preferencesProvider, fileStoreProvider);
  }

  public static InCallViewModel newInstance(Context context, ImageRepository preferences,
      MediaStoreWriter fileStore) {
    return new InCallViewModel(context, preferences, fileStore);
  }
}
