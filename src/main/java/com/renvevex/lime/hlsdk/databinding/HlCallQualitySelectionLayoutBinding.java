/*
 * Binds the hl_call_quality_selection_layout row, rooted in a LinearLayout, to an icon view and a
 * CheckedTextView found by id. inflate passes the new tree to bind, which checks both ids and
 * constructs the binding only when both exist. A missing id makes bind throw a
 * NullPointerException that names it.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class HlCallQualitySelectionLayoutBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView qualityIcon;

  /**
   * A CheckedTextView keeps its own checked state, which the caller sets and reads through this
   * reference; the binding never changes it.
   */
  @NonNull
  public final CheckedTextView qualityText;

  public HlCallQualitySelectionLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView qualityIcon, @NonNull CheckedTextView qualityText) {
    this.rootView = rootView;
    this.qualityIcon = qualityIcon;
    this.qualityText = qualityText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HlCallQualitySelectionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HlCallQualitySelectionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies LayoutParams for the row, while attaching is left to the
    // addView below. That way the returned binding wraps the row, not the parent.
    View root = inflater.inflate(R.layout.hl_call_quality_selection_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HlCallQualitySelectionLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // call_quality_icon is looked up before call_quality_text, so it is the one reported if both
    // are missing.
    missingId: {
      id = R.id.call_quality_icon;
      AppCompatImageView qualityIcon = ViewBindings.findChildViewById(rootView, id);
      if (qualityIcon == null) {
        break missingId;
      }

      id = R.id.call_quality_text;
      CheckedTextView qualityText = ViewBindings.findChildViewById(rootView, id);
      if (qualityText == null) {
        break missingId;
      }

      // Casting after both lookups means a root that is not a LinearLayout throws
      // ClassCastException here.
      return new HlCallQualitySelectionLayoutBinding((LinearLayout) rootView, qualityIcon,
          qualityText);
    }
    // getResourceName converts the failing numeric id into its full package:id/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
