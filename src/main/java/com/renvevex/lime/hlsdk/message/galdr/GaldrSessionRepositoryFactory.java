/*
 * Builds GaldrChatRepositoryImpl from a GaldrSessionStore. get asks the provider for the store on
 * each call and passes it to newInstance, which constructs a new repository; create stores the
 * provider without resolving it. The binding is typed as the concrete GaldrChatRepositoryImpl
 * rather than the GaldrSessionRepository interface.
 */
package com.renvevex.lime.hlsdk.message.galdr;

import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GaldrSessionRepositoryFactory implements Factory<GaldrChatRepositoryImpl> {
  public final Provider<GaldrSessionStore> sessionDataSourceProvider;

  public GaldrSessionRepositoryFactory(Provider<GaldrSessionStore> sessionDataSourceProvider) {
    this.sessionDataSourceProvider = sessionDataSourceProvider;
  }

  @Override
  public GaldrChatRepositoryImpl get() {
    return newInstance(sessionDataSourceProvider.get());
  }

  public static GaldrSessionRepositoryFactory create(
      Provider<GaldrSessionStore> sessionDataSourceProvider) {
    return new GaldrSessionRepositoryFactory(sessionDataSourceProvider);
  }

  public static GaldrChatRepositoryImpl newInstance(
      GaldrSessionStore sessionDataSource) {
    return new GaldrChatRepositoryImpl(sessionDataSource);
  }
}
