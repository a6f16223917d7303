/*
 * Supplies the ChatMessageSender binding: get takes a GssDataSource from its provider and passes
 * it to GssChatModule.provideGssDataSource through the static provideChatMessageSender.
 */
package com.renvevex.lime.hlsdk.message.di;

import com.renvevex.lime.hlsdk.message.ChatMessageSender;
import com.renvevex.lime.hlsdk.message.datasource.GssDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChatMessageSenderFactory implements Factory<ChatMessageSender> {
  public final Provider<GssDataSource> gssChatServiceProvider;

  public ChatMessageSenderFactory(Provider<GssDataSource> gssChatServiceProvider) {
    this.gssChatServiceProvider = gssChatServiceProvider;
  }

  @Override
  public ChatMessageSender get() {
    return provideChatMessageSender(gssChatServiceProvider.get());
  }

  public static ChatMessageSenderFactory create(
      Provider<GssDataSource> gssChatServiceProvider) {
    return new ChatMessageSenderFactory(gssChatServiceProvider);
  }

  public static ChatMessageSender provideChatMessageSender(GssDataSource gssChatService) {
    // A null result from the module method becomes a NullPointerException here instead of being
    // injected.
    return Preconditions.checkNotNullFromProvides(GssChatModule.provideGssDataSource(gssChatService));
  }
}
