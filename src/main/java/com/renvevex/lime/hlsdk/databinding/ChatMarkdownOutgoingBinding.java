/*
 * Binds the chat_markdown_outgoing layout to typed references to its ConstraintLayout root and six
 * children found by id. The inflate overloads build the tree and hand it to bind, which checks
 * each child before constructing the binding. A missing child stops the lookups at once and causes
 * a NullPointerException that names its id. It holds the same views as the incoming markdown
 * binding, plus uploadingProgress.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ChatMarkdownOutgoingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final TextView chatText;

  @NonNull
  public final TextView dateText;

  /**
   * Holds the root a second time under this name; bind passes the same object for both rootView
   * and parentLayout.
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final TextView messageTimestamp;

  /**
   * Required like every other child, so a layout variant without uploading_progress cannot be
   * bound even when no upload is shown.
   */
  @NonNull
  public final ProgressBar uploadingProgress;

  @NonNull
  public final TextView user;

  public ChatMarkdownOutgoingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatar, @NonNull TextView chatText, @NonNull TextView dateText,
      @NonNull ConstraintLayout parentLayout, @NonNull TextView messageTimestamp,
      @NonNull ProgressBar uploadingProgress, @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.chatText = chatText;
    this.dateText = dateText;
    this.parentLayout = parentLayout;
    this.messageTimestamp = messageTimestamp;
    this.uploadingProgress = uploadingProgress;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMarkdownOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMarkdownOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so LayoutInflater returns the new root itself. The addView
    // below attaches it only when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.chat_markdown_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMarkdownOutgoingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // A failed lookup breaks to just after this block, skipping the constructor call, so no partly
    // filled binding is ever returned.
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

      // No id lookup is made for parentLayout; the cast throws ClassCastException if the root is
      // another type, before any later child is checked.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      id = R.id.message_timestamp;
      TextView messageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageTimestamp == null) {
        break missingId;
      }

      id = R.id.uploading_progress;
      ProgressBar uploadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadingProgress == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      return new ChatMarkdownOutgoingBinding((ConstraintLayout) rootView, avatar, chatText, dateText,
          parentLayout, messageTimestamp, uploadingProgress, user);
    }
    // getResourceName turns the numeric id into a readable package:id/name string for the message.
    // It throws Resources.NotFoundException instead if the id has no entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
