/*
 * Binds the views of the attachment_chat_item layout to typed final fields. inflate builds the
 * view tree and passes its root to bind. bind looks up an image, a remove button and a file-name
 * text by id. All three are required: bind throws NullPointerException naming the first missing
 * id, and getRoot returns the LinearLayout root.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class AttachmentChatItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView attachItemImage;

  @NonNull
  public final AppCompatImageView attachItemRemoveButton;

  @NonNull
  public final TextView fileName;

  public AttachmentChatItemBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView attachItemImage,
      @NonNull AppCompatImageView attachItemRemoveButton, @NonNull TextView fileName) {
    this.rootView = rootView;
    this.attachItemImage = attachItemImage;
    this.attachItemRemoveButton = attachItemRemoveButton;
    this.fileName = fileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentChatItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentChatItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from it. Attaching is done
    // by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.attachment_chat_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentChatItemBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its id into id first, so breaking out of this labeled block leaves the
    // missing view's id for the error message.
    missingId: {
      id = R.id.attach_item_image;
      AppCompatImageView attachItemImage = ViewBindings.findChildViewById(rootView, id);
      if (attachItemImage == null) {
        break missingId;
      }

      id = R.id.attach_item_remove_btn;
      AppCompatImageView attachItemRemoveButton = ViewBindings.findChildViewById(rootView, id);
      if (attachItemRemoveButton == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new AttachmentChatItemBinding((LinearLayout) rootView, attachItemImage,
          attachItemRemoveButton, fileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
