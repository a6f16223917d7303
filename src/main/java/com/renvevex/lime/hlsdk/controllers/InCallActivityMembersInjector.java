/*
 * Dagger MembersInjector that fills two fields of an already-created InCallActivity:
 * appNameRepository and viewModelFactory. injectMembers pulls one value from each stored provider.
 * It assigns those values through the static inject methods, which write the fields directly, so
 * those fields cannot be private. create is a static shortcut for the constructor.
 */
package com.renvevex.lime.hlsdk.controllers;

import androidx.lifecycle.ViewModelProvider;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class InCallActivityMembersInjector implements MembersInjector<InCallActivity> {
  public final Provider<AppNameRepository> appNameRepositoryProvider;

  public final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public InCallActivityMembersInjector(Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<InCallActivity> create(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new InCallActivityMembersInjector(appNameRepositoryProvider, viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(InCallActivity instance) {
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  // Static, so either field can be set alone without building an injector instance.
  public static void injectAppNameRepository(InCallActivity instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }

  public static void injectViewModelFactory(InCallActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
