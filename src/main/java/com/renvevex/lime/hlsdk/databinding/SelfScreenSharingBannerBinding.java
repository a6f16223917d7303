/*
 * Binds the self screen sharing banner layout, exposing its now-sharing label and its stop-sharing
 * button as typed fields. inflate builds the layout from its resource and forwards the root to
 * bind. bind resolves both children by ID and throws a NullPointerException naming the first one
 * missing. The root is stored both as rootView and as rootLayout.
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

public final class SelfScreenSharingBannerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView nowScreenSharingLabel;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView stopScreenSharingButton;

  public SelfScreenSharingBannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView nowScreenSharingLabel, @NonNull ConstraintLayout rootLayout,
      @NonNull TextView stopScreenSharingButton) {
    this.rootView = rootView;
    this.nowScreenSharingLabel = nowScreenSharingLabel;
    this.rootLayout = rootLayout;
    this.stopScreenSharingButton = stopScreenSharingButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Yields the same instance as getRoot, since bind passes one cast root view for both fields.
   */
  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootLayout;
  }

  @NonNull
  public static SelfScreenSharingBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelfScreenSharingBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater size the root for it, while attachment waits for
    // addView below.
    View root = inflater.inflate(R.layout.self_screen_sharing_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelfScreenSharingBannerBinding bind(@NonNull View rootView) {
    int id;
    // The label is checked before the button, so when both are missing the error names
    // now_screen_sharing_label.
    missingId: {
      id = R.id.now_screen_sharing_label;
      TextView nowScreenSharingLabel = ViewBindings.findChildViewById(rootView, id);
      if (nowScreenSharingLabel == null) {
        break missingId;
      }

      // This cast happens after the label lookup succeeds. A root of another type therefore fails
      // with ClassCastException only when the label is present.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.stop_screen_sharing_button;
      TextView stopScreenSharingButton = ViewBindings.findChildViewById(rootView, id);
      if (stopScreenSharingButton == null) {
        break missingId;
      }

      return new SelfScreenSharingBannerBinding((ConstraintLayout) rootView, nowScreenSharingLabel,
          rootLayout, stopScreenSharingButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
