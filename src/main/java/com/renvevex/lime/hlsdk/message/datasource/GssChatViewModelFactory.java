/*
 * Builds ChatBoxViewModel instances from a message sender, an attachment repository and a message
 * repository. get resolves all three providers in the order the constructor takes them and passes
 * the values to newChatViewModel, which calls the constructor directly. create and the public
 * constructor only store the providers, so nothing is resolved until get runs.
 */
package com.renvevex.lime.hlsdk.message.datasource;

import com.renvevex.lime.hlsdk.message.AttachmentRepository;
import com.renvevex.lime.hlsdk.message.ChatMessageRepository;
import com.renvevex.lime.hlsdk.message.ChatMessageSender;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GssChatViewModelFactory implements Factory<ChatBoxViewModel> {

    public final Provider<ChatMessageSender> chatSenderProvider;

    public final Provider<AttachmentRepository> attachmentRepositoryProvider;

  public final Provider<ChatMessageRepository> messageRepositoryProvider;

    public GssChatViewModelFactory(
            Provider<ChatMessageSender> chatSenderProvider,
          Provider<AttachmentRepository> attachmentRepositoryProvider,
          Provider<ChatMessageRepository> messageRepositoryProvider) {
    this.chatSenderProvider = chatSenderProvider;
    this.attachmentRepositoryProvider = attachmentRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  @Override
  public ChatBoxViewModel get() {
    // Providers are read on every call, so each get yields a new view model, and a provider that
    // throws stops the build before the constructor runs.
    return newChatViewModel(
            chatSenderProvider.get(),
        attachmentRepositoryProvider.get(),
        messageRepositoryProvider.get());
  }

    public static GssChatViewModelFactory create(
            Provider<ChatMessageSender> chatSenderProvider,
          Provider<AttachmentRepository> attachmentRepositoryProvider,
          Provider<ChatMessageRepository> messageRepositoryProvider) {
    return new GssChatViewModelFactory(
          chatSenderProvider, attachmentRepositoryProvider, messageRepositoryProvider);
  }

    public static ChatBoxViewModel newChatViewModel(
            ChatMessageSender chatSender,
              AttachmentRepository attachmentRepository,
              ChatMessageRepository messageRepository) {
    return new ChatBoxViewModel(chatSender, attachmentRepository, messageRepository);
  }
}
