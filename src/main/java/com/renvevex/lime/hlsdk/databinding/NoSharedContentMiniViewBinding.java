/*
 * Binds the no-shared-content mini view layout, whose root FrameLayout has no children that the
 * holder keeps. Both inflate methods inflate the layout and pass the root to bind, which only
 * checks it for null and casts it.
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

public final class NoSharedContentMiniViewBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootLayout;

  public NoSharedContentMiniViewBinding(@NonNull FrameLayout rootLayout) {
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public FrameLayout getRootLayout() {
    return rootLayout;
  }

  @NonNull
  public static NoSharedContentMiniViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoSharedContentMiniViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.no_shared_content_mini_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoSharedContentMiniViewBinding bind(@NonNull View rootView) {
    // The explicit check turns a null root into a NullPointerException with the message rootView.
    // Without it, casting null would succeed and the holder would store a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NoSharedContentMiniViewBinding((FrameLayout) rootView);
  }
}
