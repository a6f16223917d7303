/*
 * Builds an AttachmentRepository by passing a GssDataSource and a MediaStoreWriter to
 * DiProvidesModule.provideGssRepository, throwing if that returns null. It keeps no cache, so the
 * SDK component and the chat subcomponent get a new repository on every get.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.message.AttachmentRepository;
import com.renvevex.lime.hlsdk.message.datasource.GssDataSource;
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MessageRepositoryFactory implements Factory<AttachmentRepository> {
  public final Provider<GssDataSource> gssProvider;

  public final Provider<MediaStoreWriter> utilitiesProvider;

  public MessageRepositoryFactory(Provider<GssDataSource> gssProvider,
      Provider<MediaStoreWriter> utilitiesProvider) {
    this.gssProvider = gssProvider;
    this.utilitiesProvider = utilitiesProvider;
  }

  @Override
  public AttachmentRepository get() {
    // Both providers are read on every call; because DaggerSdkComponent caches them, the inputs
    // are shared while the repository is new.
    return provideMessageRepository(gssProvider.get(), utilitiesProvider.get());
  }

  public static MessageRepositoryFactory create(Provider<GssDataSource> gssProvider,
      Provider<MediaStoreWriter> utilitiesProvider) {
    return new MessageRepositoryFactory(gssProvider, utilitiesProvider);
  }

  // Static, so DaggerSdkComponent's own path can build the same repository without a factory
  // instance.
  public static AttachmentRepository provideMessageRepository(GssDataSource gss,
      MediaStoreWriter utilities) {
    return Preconditions.checkNotNullFromProvides(DiProvidesModule.provideGssRepository(gss, utilities));
  }
}
