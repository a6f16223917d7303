/*
 * Dagger module that builds the Gss chat repository and sender for the chat scope. Both are built
 * on the same injected GssDataSource. Both are qualified with @Gss, so consumers must ask for them
 * with that qualifier.
 */
package com.renvevex.lime.hlsdk.message.di

import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.di.GssChatScope
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.message.ChatMessageRepository
import com.renvevex.lime.hlsdk.message.ChatMessageSender
import com.renvevex.lime.hlsdk.message.datasource.ChatSender2
import com.renvevex.lime.hlsdk.message.datasource.GssChatRepository
import com.renvevex.lime.hlsdk.message.datasource.GssDataSource

import dagger.Module
import dagger.Provides

import kotlin.jvm.JvmStatic

@Module
object GssChatModule {
    @Provides
    @JvmStatic
    @GssChatScope
    @Gss
    fun provideGssRepository(@Gss repository: AttachmentRepository,
                             networkDataSource: GssDataSource
    ): ChatMessageRepository {
        return GssChatRepository(networkDataSource, repository)
    }

    @Provides
    @JvmStatic
    @GssChatScope
    @Gss
    fun provideGssDataSource(networkDataSource: GssDataSource): ChatMessageSender {
        // The sender wraps only the data source and does not use the attachment repository.
        return ChatSender2(networkDataSource)
    }
}
