/*
 * Binds the chat_markdown_incoming layout to an object holding typed references to its
 * ConstraintLayout root and five children found by id. inflate creates the tree and passes it to
 * bind, which looks up the children in a fixed order. bind builds the binding only when all five
 * are present; otherwise it throws, naming the first one missing. Compared with the outgoing
 * markdown binding, there is no uploadingProgress here.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ChatMarkdownIncomingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final TextView chatText;

  @NonNull
  public final TextView dateText;

  /**
   * Refers to the root view, not to a separate child, so it always equals rootView.
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final TextView messageTimestamp;

  @NonNull
  public final TextView user;

  public ChatMarkdownIncomingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatar, @NonNull TextView chatText, @NonNull TextView dateText,
      @NonNull ConstraintLayout parentLayout, @NonNull TextView messageTimestamp,
      @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.chatText = chatText;
    this.dateText = dateText;
    this.parentLayout = parentLayout;
    this.messageTimestamp = messageTimestamp;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMarkdownIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMarkdownIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only provides LayoutParams at this point; attaching happens just
    // below so that root remains the inflated view rather than the parent.
    View root = inflater.inflate(R.layout.chat_markdown_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMarkdownIncomingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // The order of lookups decides which id is reported: if both chat_text and user are absent,
    // the message names chat_text, because the first break ends the search.
    missingId: {
      id = R.id.avatar;
      FrameLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.chat_text;
      TextView chatText = ViewBindings.findChildViewById(rootView, id);
      if (chatText == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because the id lookups only cover views beneath
      // it; a non-ConstraintLayout root throws ClassCastException here.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      id = R.id.message_timestamp;
      TextView messageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageTimestamp == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      return new ChatMarkdownIncomingBinding((ConstraintLayout) rootView, avatar, chatText, dateText,
          parentLayout, messageTimestamp, user);
    }
    // The id still holds the last lookup attempted, which is the one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
