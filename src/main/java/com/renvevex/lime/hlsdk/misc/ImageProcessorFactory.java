/*
 * Dagger factory that builds an ImageRepository from a Context and a CoroutineDispatcher. Each
 * call to get pulls a fresh value from both providers and passes them to newInstance, which
 * constructs a new repository, so the factory caches nothing itself. The static create method is
 * the entry point for wiring the two providers.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ImageProcessorFactory implements Factory<ImageRepository> {
  public final Provider<Context> contextProvider;

  public final Provider<CoroutineDispatcher> dispatcherProvider;

  public ImageProcessorFactory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.contextProvider = contextProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public ImageRepository get() {
    return newInstance(contextProvider.get(), dispatcherProvider.get());
  }

  public static ImageProcessorFactory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new ImageProcessorFactory(contextProvider, dispatcherProvider);
  }

  public static ImageRepository newInstance(Context context,
      CoroutineDispatcher dispatcher) {
    return new ImageRepository(context, dispatcher);
  }
}
