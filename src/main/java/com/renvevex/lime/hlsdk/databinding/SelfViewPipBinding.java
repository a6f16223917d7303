/*
 * Binds the self_view_pip_layout layout. inflate builds it and passes its root to bind, which
 * finds an avatar holder, a user-name text and a video container by id. bind wraps them with the
 * ConstraintLayout root. Any missing view stops bind with a NullPointerException naming that
 * view's id.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class SelfViewPipBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatarHolder;

  @NonNull
  public final TextView userName;

  @NonNull
  public final FrameLayout videoContainer;

  public SelfViewPipBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout avatarHolder,
      @NonNull TextView userName, @NonNull FrameLayout videoContainer) {
    this.rootView = rootView;
    this.avatarHolder = avatarHolder;
    this.userName = userName;
    this.videoContainer = videoContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelfViewPipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelfViewPipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens afterwards via addView, which
    // fails on a null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.self_view_pip_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelfViewPipBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it still holds the id that returned
    // null, and the code after the block reports it.
    missingId: {
      id = R.id.avatar_holder;
      FrameLayout avatarHolder = ViewBindings.findChildViewById(rootView, id);
      if (avatarHolder == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.video_container;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a ConstraintLayout.
      return new SelfViewPipBinding((ConstraintLayout) rootView, avatarHolder, userName,
          videoContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
