/*
 * Builds an AppNameRepository by taking a Context from the injected provider and passing it to
 * DiProvidesModule.provideAppNameRepository, throwing if that returns null. The factory itself
 * caches nothing; DaggerSdkComponent wraps it in DoubleCheck, so one repository exists per
 * component.
 */
package com.renvevex.lime.hlsdk.di;

import android.content.Context;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppNameRepositoryFactory implements Factory<AppNameRepository> {
  public final Provider<Context> contextProvider;

  public AppNameRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppNameRepository get() {
    // A fresh Context is read from the provider on every call.
    return provideAppNameRepository(contextProvider.get());
  }

  public static AppNameRepositoryFactory create(Provider<Context> contextProvider) {
    return new AppNameRepositoryFactory(contextProvider);
  }

  // Static, so a caller holding a Context can build the repository without a factory instance.
  public static AppNameRepository provideAppNameRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideAppNameRepository(context));
  }
}
