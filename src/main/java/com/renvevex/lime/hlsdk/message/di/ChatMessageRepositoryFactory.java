/*
 * Supplies the ChatMessageRepository binding by delegating to GssChatModule.provideGssRepository
 * with an attachment repository and a GssDataSource. get resolves both providers on each call and
 * routes them through the static provideChatMessageRepository, which callers holding both values
 * can use directly.
 */
package com.renvevex.lime.hlsdk.message.di;

import com.renvevex.lime.hlsdk.message.AttachmentRepository;
import com.renvevex.lime.hlsdk.message.ChatMessageRepository;
import com.renvevex.lime.hlsdk.message.datasource.GssDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChatMessageRepositoryFactory implements Factory<ChatMessageRepository> {
  public final Provider<AttachmentRepository> attachmentRepositoryProvider;

  public final Provider<GssDataSource> gssChatServiceProvider;

  public ChatMessageRepositoryFactory(
      Provider<AttachmentRepository> attachmentRepositoryProvider,
      Provider<GssDataSource> gssChatServiceProvider) {
    this.attachmentRepositoryProvider = attachmentRepositoryProvider;
    this.gssChatServiceProvider = gssChatServiceProvider;
  }

  @Override
  public ChatMessageRepository get() {
    // The attachment repository is resolved before the data source.
    return provideChatMessageRepository(attachmentRepositoryProvider.get(), gssChatServiceProvider.get());
  }

  public static ChatMessageRepositoryFactory create(
      Provider<AttachmentRepository> attachmentRepositoryProvider,
      Provider<GssDataSource> gssChatServiceProvider) {
    return new ChatMessageRepositoryFactory(attachmentRepositoryProvider, gssChatServiceProvider);
  }

  public static ChatMessageRepository provideChatMessageRepository(
      AttachmentRepository attachmentRepository, GssDataSource gssChatService) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null repository never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(GssChatModule.provideGssRepository(attachmentRepository, gssChatService));
  }
}
