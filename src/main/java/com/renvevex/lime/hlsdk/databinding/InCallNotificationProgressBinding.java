/*
 * Wraps an inflated progress-notification layout and keeps typed references to its root, its
 * message and percent text views and its progress bar. Callers either inflate the layout through
 * one of the two inflate methods or pass an existing root view to bind. Both routes end in bind,
 * which looks up every required child by id and either builds the holder or throws on the first
 * child it cannot find. The root is stored twice, as rootLayout and as container, so both fields
 * refer to the same view.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class InCallNotificationProgressBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar notificationProgressBar;

  /**
   * Same object as rootLayout, because bind casts the root view a second time to fill this field.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView percentText;

  public InCallNotificationProgressBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull TextView messageText, @NonNull ProgressBar notificationProgressBar,
      @NonNull ConstraintLayout container, @NonNull TextView percentText) {
    this.rootLayout = rootLayout;
    this.messageText = messageText;
    this.notificationProgressBar = notificationProgressBar;
    this.container = container;
    this.percentText = percentText;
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
  public static InCallNotificationProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InCallNotificationProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false, so a given parent only supplies layout
    // params and the add happens in the next step. Passing attachToParent as true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.in_call_notification_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InCallNotificationProgressBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.notification_progress_bar;
      ProgressBar notificationProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (notificationProgressBar == null) {
        break missingId;
      }

      // This cast runs before the percent text lookup, so a root that is not a ConstraintLayout
      // fails with ClassCastException even when the percent text view is also missing.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.percent_text;
      TextView percentText = ViewBindings.findChildViewById(rootView, id);
      if (percentText == null) {
        break missingId;
      }

      return new InCallNotificationProgressBinding((ConstraintLayout) rootView, messageText,
          notificationProgressBar, container, percentText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
