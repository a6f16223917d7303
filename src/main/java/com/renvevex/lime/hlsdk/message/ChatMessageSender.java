package com.renvevex.lime.hlsdk.message;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem;

/**
 * Sends text plus attachments as a suspend call that completes with Unit.
 */
public interface ChatMessageSender {

    Object sendMessages(List<AttachItem> attachItems, String message, Continuation<? super Unit> continuation);

}
