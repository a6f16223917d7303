/*
 * Binds the merge dialog layout, whose root is a MergeDialogLayout holding a TextInputLayout menu
 * and an AppCompatImageView. Inflating and binding both end in bind, which looks up the two
 * children by id in a fixed order, menu first. It throws a NullPointerException naming the first
 * child that is absent. The root view is cast to MergeDialogLayout only after both children are
 * found.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.controllers.MergeDialogLayout;

public final class MergeDialogLayoutBinding implements ViewBinding {
  @NonNull
  public final MergeDialogLayout rootLayout;

  @NonNull
  public final TextInputLayout menu;

  /**
   * Despite the field name, this is an image view, not a view group.
   */
  @NonNull
  public final AppCompatImageView mergedViewContainer;

  public MergeDialogLayoutBinding(@NonNull MergeDialogLayout rootLayout,
      @NonNull TextInputLayout menu, @NonNull AppCompatImageView mergedViewContainer) {
    this.rootLayout = rootLayout;
    this.menu = menu;
    this.mergedViewContainer = mergedViewContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public MergeDialogLayout getRootLayout() {
    return rootLayout;
  }

  @NonNull
  public static MergeDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MergeDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.merge_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MergeDialogLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The lookup order decides which id the error reports. If both children are absent, the
      // message names menu, because the block exits before the second lookup.
      id = R.id.menu;
      TextInputLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.merged_view_container;
      AppCompatImageView mergedViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mergedViewContainer == null) {
        break missingId;
      }

      // A root of any other type throws ClassCastException here rather than the missing-view
      // exception.
      return new MergeDialogLayoutBinding((MergeDialogLayout) rootView, menu,
          mergedViewContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
