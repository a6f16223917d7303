/*
 * Fills the appNameRepository field of an InCallService from a Dagger provider.
 */
package com.renvevex.lime.hlsdk.services;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InCallService_MembersInjector implements MembersInjector<InCallService> {
  public final Provider<AppNameRepository> appNameProvider;

  public InCallService_MembersInjector(Provider<AppNameRepository> appNameProvider) {
    this.appNameProvider = appNameProvider;
  }

  public static MembersInjector<InCallService> create(
      Provider<AppNameRepository> appNameProvider) {
    return new InCallService_MembersInjector(appNameProvider);
  }

  @Override
  public void injectMembers(InCallService instance) {
    // Calls get() once per injection, so whether instances are shared depends on the provider's
    // scoping.
    injectAppNameRepository(instance, appNameProvider.get());
  }

  public static void injectAppNameRepository(InCallService instance,
      AppNameRepository appNameRepository) {
    // Writes the field directly, so the field must be visible from this package.
    instance.appNameRepository = appNameRepository;
  }
}
