/*
 * Dagger provider for MediaStoreWriter. get() reads a Context and an IO CoroutineDispatcher from
 * the two providers on every call and passes them to newInstance, which calls the constructor.
 * create() only wraps the providers.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Dagger factory: every get() builds a new MediaStoreWriter; the component's DoubleCheck caches it.
 */
public final class MediaStoreWriterFactory implements Factory<MediaStoreWriter> {
  public final Provider<Context> contextProvider;

  public final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public MediaStoreWriterFactory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public MediaStoreWriter get() {
    // The providers are queried here, at get() time, not when the factory is built.
    return newInstance(contextProvider.get(), ioDispatcherProvider.get());
  }

  public static MediaStoreWriterFactory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new MediaStoreWriterFactory(contextProvider, ioDispatcherProvider);
  }

  /**
   * Builds a writer straight from the two values, with no providers involved.
   */
  public static MediaStoreWriter newInstance(Context context, CoroutineDispatcher ioDispatcher) {
    return new MediaStoreWriter(context, ioDispatcher);
  }
}
