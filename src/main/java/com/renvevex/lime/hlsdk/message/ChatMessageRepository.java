package com.renvevex.lime.hlsdk.message;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import com.renvevex.lime.hlsdk.misc.Resource2;
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem;

/**
 * Source of the chat box messages. The methods that return Object and take a Continuation are
 * Kotlin suspend functions as seen from Java.
 */
public interface ChatMessageRepository {

    Flow<Resource2<ChatMessageUi>> observeMessageEvents();

    Flow<List<ChatMessageUi>> observeMessages();

    void setMessageRead(String messageId, boolean read);

    Object clearMessages(Continuation<? super Unit> continuation);

    Object saveMessages(List<AttachItem> attachItems, String message, Continuation<? super Unit> completion);

    Object refreshMessages(Continuation<? super Unit> continuation);

}
