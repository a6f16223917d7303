/*
 * Binds the simple in-call notification layout, a ConstraintLayout root holding one message text
 * view. Both inflate paths inflate the layout and then call bind, which finds the message view by
 * id and returns the holder, or throws a NullPointerException naming the missing id. rootLayout
 * and container hold the same root view.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class InCallNotificationSimpleBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ConstraintLayout container;

  public InCallNotificationSimpleBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull TextView messageText, @NonNull ConstraintLayout container) {
    this.rootLayout = rootLayout;
    this.messageText = messageText;
    this.container = container;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootLayout;
  }

  @NonNull
  public static InCallNotificationSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InCallNotificationSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.in_call_notification_simple, parent, false);
    if (attachToParent) {
      // The layout was inflated detached, so it is added to the parent here. A true attachToParent
      // with a null parent fails at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InCallNotificationSimpleBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The block's only normal exit is the return, so the lines after the block run only when a
    // lookup came back null.
    missingId: {
      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      ConstraintLayout container = (ConstraintLayout) rootView;

      return new InCallNotificationSimpleBinding((ConstraintLayout) rootView, messageText,
          container);
    }
    // id still holds the value tried last. When the message view is missing, the exception
    // therefore gives its resource name in the package:id/message_text form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
