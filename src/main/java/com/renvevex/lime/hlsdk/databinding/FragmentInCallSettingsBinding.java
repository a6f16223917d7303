/*
 * Binds the fragment_in_call_settings layout, rooted in a LinearLayout, to an AppCompatButton and
 * a FrameLayout found by id. inflate passes the new tree to bind, which checks both ids before
 * building the binding. If either is missing, bind throws a NullPointerException naming it.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class FragmentInCallSettingsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Filled from the view with id close_settings, so the field name and the layout id differ.
   */
  @NonNull
  public final AppCompatButton closeSettingsButton;

  @NonNull
  public final FrameLayout settingsFrameLayout;

  public FragmentInCallSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton closeSettingsButton, @NonNull FrameLayout settingsFrameLayout) {
    this.rootView = rootView;
    this.closeSettingsButton = closeSettingsButton;
    this.settingsFrameLayout = settingsFrameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInCallSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInCallSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached so that the LinearLayout root is what bind receives. When
    // attachToParent is true, the addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_in_call_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInCallSettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // close_settings is checked first, so if both ids are absent the message names close_settings.
    missingId: {
      id = R.id.close_settings;
      AppCompatButton closeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (closeSettingsButton == null) {
        break missingId;
      }

      id = R.id.settings_frame_layout;
      FrameLayout settingsFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsFrameLayout == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a LinearLayout.
      return new FragmentInCallSettingsBinding((LinearLayout) rootView, closeSettingsButton,
          settingsFrameLayout);
    }
    // id holds whichever of the two lookups returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
