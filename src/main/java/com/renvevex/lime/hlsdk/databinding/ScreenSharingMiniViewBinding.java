/*
 * Wraps the screen sharing mini view layout, whose root FrameLayout is the only view it exposes.
 * No child lookups happen, so bind never reports a missing view, and getRoot and getRootLayout
 * return the same object.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvevex.lime.hlsdk.R;

public final class ScreenSharingMiniViewBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  public ScreenSharingMiniViewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public FrameLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ScreenSharingMiniViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenSharingMiniViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_sharing_mini_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenSharingMiniViewBinding bind(@NonNull View rootView) {
    // This explicit null check is the only guard, because there are no lookups. Without it a null
    // root would pass the cast and be stored in the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails with ClassCastException if the inflated root is not a FrameLayout.
    return new ScreenSharingMiniViewBinding((FrameLayout) rootView);
  }
}
