/*
 * Binds the back_to_live_video_button layout, whose LinearLayout root holds one required label
 * TextView. inflate creates the layout and hands its root to bind, which stores the label.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class BackToLiveVideoButtonBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView backToLiveVideoLabel;

  public BackToLiveVideoButtonBinding(@NonNull LinearLayout rootView,
      @NonNull TextView backToLiveVideoLabel) {
    this.rootView = rootView;
    this.backToLiveVideoLabel = backToLiveVideoLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackToLiveVideoButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackToLiveVideoButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach here; the parent only lets it derive layout params, and
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.back_to_live_video_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackToLiveVideoButtonBinding bind(@NonNull View rootView) {
    int id = R.id.back_to_live_video_label;
    TextView backToLiveVideoLabel = ViewBindings.findChildViewById(rootView, id);
    // With a single view no labeled block is needed. A missing label throws NullPointerException
    // whose message ends with the resource name of the label's id.
    if (backToLiveVideoLabel == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
              rootView.getResources().getResourceName(id)));
    }

    // Throws ClassCastException if the root is not a LinearLayout.
    return new BackToLiveVideoButtonBinding((LinearLayout) rootView, backToLiveVideoLabel);
  }
}
