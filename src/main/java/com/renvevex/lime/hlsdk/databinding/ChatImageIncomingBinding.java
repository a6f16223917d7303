/*
 * Binds the chat_image_incoming layout to typed fields. inflate builds the view tree and passes
 * its root to bind. bind finds by id an avatar, the image and its holder, date, timestamp,
 * resource-name and user texts, and a progress bar. It checks them in a fixed order and throws
 * NullPointerException for the first one absent. contentLayout is not looked up: it is the
 * ConstraintLayout root itself.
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

public final class ChatImageIncomingBinding implements ViewBinding {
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
   * Same object as rootView. It is taken from the root in bind rather than found among the root's
   * children.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final ProgressBar messageProgressBar;

  @NonNull
  public final TextView messageTimestamp;

  @NonNull
  public final TextView resourceName;

  @NonNull
  public final TextView user;

  public ChatImageIncomingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatar, @NonNull AppCompatImageView chatImage,
      @NonNull FrameLayout chatImageHolder, @NonNull TextView dateText,
      @NonNull ConstraintLayout contentLayout, @NonNull ProgressBar messageProgressBar,
      @NonNull TextView messageTimestamp, @NonNull TextView resourceName, @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.chatImage = chatImage;
    this.chatImageHolder = chatImageHolder;
    this.dateText = dateText;
    this.contentLayout = contentLayout;
    this.messageProgressBar = messageProgressBar;
    this.messageTimestamp = messageTimestamp;
    this.resourceName = resourceName;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatImageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatImageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the inflater create layout params from it. The
    // explicit addView then does the attaching, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.chat_image_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatImageIncomingBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id in id. A break out of this labeled block therefore carries
    // the id of the view that was not found down to the error message.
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

      // The root is used directly, because findChildViewById searches only beneath the root's
      // children and never returns the root itself. The cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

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

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      return new ChatImageIncomingBinding((ConstraintLayout) rootView, avatar, chatImage,
          chatImageHolder, dateText, contentLayout, messageProgressBar, messageTimestamp,
          resourceName, user);
    }
    // getResourceName turns the leftover id into its full package:type/entry name, so the message
    // identifies exactly which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
