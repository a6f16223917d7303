/*
 * Wraps the chat_image_outgoing layout in an object that holds typed references to its root and
 * nine child views found by id. Both inflate overloads build the view tree and pass it to bind,
 * and bind can also be called on its own for a view inflated elsewhere. bind calls the constructor
 * only after every child is found; otherwise it throws, naming the first id that is missing.
 * getRoot returns the root ConstraintLayout, which callers place on screen.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ChatImageOutgoingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final AppCompatImageView chatImage;

  @NonNull
  public final FrameLayout chatImageHolder;

  @NonNull
  public final TextView dateText;

  /**
   * This is the same object as rootView, because bind fills both from the single root view, so a
   * change made through either reference alters one layout.
   */
  @NonNull
  public final ConstraintLayout chatLayout;

  @NonNull
  public final ProgressBar messageProgressBar;

  @NonNull
  public final TextView messageTimestamp;

  @NonNull
  public final TextView resourceName;

  @NonNull
  public final ProgressBar uploadingProgress;

  @NonNull
  public final TextView user;

  /**
   * Stores each argument as given, with no checks; only bind guarantees that all of them come from
   * one layout tree.
   */
  public ChatImageOutgoingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatar, @NonNull AppCompatImageView chatImage,
      @NonNull FrameLayout chatImageHolder, @NonNull TextView dateText,
      @NonNull ConstraintLayout chatLayout, @NonNull ProgressBar messageProgressBar,
      @NonNull TextView messageTimestamp, @NonNull TextView resourceName,
      @NonNull ProgressBar uploadingProgress, @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.chatImage = chatImage;
    this.chatImageHolder = chatImageHolder;
    this.dateText = dateText;
    this.chatLayout = chatLayout;
    this.messageProgressBar = messageProgressBar;
    this.messageTimestamp = messageTimestamp;
    this.resourceName = resourceName;
    this.uploadingProgress = uploadingProgress;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatImageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatImageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here even when attachToParent is true keeps the returned view the new root,
    // since LayoutInflater returns the parent when it attaches. The parent still supplies
    // LayoutParams for the root.
    View root = inflater.inflate(R.layout.chat_image_outgoing, parent, false);
    // addView is called on parent, so passing true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatImageOutgoingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // Any break jumps past the return to the throw, with id still holding the failed lookup; if
    // only chat_image is absent, id equals R.id.chat_image and the avatar already found is
    // dropped.
    missingId: {
      id = R.id.avatar;
      FrameLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.chat_image;
      AppCompatImageView chatImage = ViewBindings.findChildViewById(rootView, id);
      if (chatImage == null) {
        break missingId;
      }

      id = R.id.chat_image_holder;
      FrameLayout chatImageHolder = ViewBindings.findChildViewById(rootView, id);
      if (chatImageHolder == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      // No lookup is made for chatLayout: it is the root itself, and a root that is not a
      // ConstraintLayout fails here with ClassCastException before the later ids are checked.
      ConstraintLayout chatLayout = (ConstraintLayout) rootView;

      id = R.id.message_progress_bar;
      ProgressBar messageProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (messageProgressBar == null) {
        break missingId;
      }

      id = R.id.message_timestamp;
      TextView messageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageTimestamp == null) {
        break missingId;
      }

      id = R.id.resource_name;
      TextView resourceName = ViewBindings.findChildViewById(rootView, id);
      if (resourceName == null) {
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

      return new ChatImageOutgoingBinding((ConstraintLayout) rootView, avatar, chatImage,
          chatImageHolder, dateText, chatLayout, messageProgressBar, messageTimestamp,
          resourceName, uploadingProgress, user);
    }
    // getResourceName yields the full package:type/entry form, so a missing user view gives a
    // message ending in ":id/user"; callers that want to handle this must catch
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
