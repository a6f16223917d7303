/*
 * Writes a ChatBoxFragment's two injected fields. injectMembers takes one value from each provider
 * and hands it to the matching static setter, the view-model factory first and then the attachment
 * repository. The static setters also let a caller fill a field directly with a value it already
 * holds. The providers are asked again on every injectMembers call, so they decide whether the
 * fragment gets shared or new instances.
 */
package com.renvevex.lime.hlsdk.message.datasource;

import androidx.lifecycle.ViewModelProvider;

import com.renvevex.lime.hlsdk.di.Gss;
import com.renvevex.lime.hlsdk.message.AttachmentRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GssChatMembersInjector implements MembersInjector<ChatBoxFragment> {
  public final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public final Provider<AttachmentRepository> attachmentRepositoryProvider;

  public GssChatMembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<AttachmentRepository> attachmentRepositoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.attachmentRepositoryProvider = attachmentRepositoryProvider;
  }

  public static MembersInjector<ChatBoxFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<AttachmentRepository> attachmentRepositoryProvider) {
    return new GssChatMembersInjector(viewModelFactoryProvider, attachmentRepositoryProvider);
  }

  @Override
  public void injectMembers(ChatBoxFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectAttachmentRepository(instance, attachmentRepositoryProvider.get());
  }

  public static void injectViewModelFactory(ChatBoxFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  @Gss
  public static void injectAttachmentRepository(ChatBoxFragment instance,
      AttachmentRepository attachmentRepository) {
    // The repository goes into the fragment's resourceRepository field, whose name does not follow
    // the type's name.
    instance.resourceRepository = attachmentRepository;
  }
}
