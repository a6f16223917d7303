/*
 * Binds the custom_toast_incall layout, whose root is a RelativeLayout, to its two text views and
 * one LinearLayout found by id. inflate passes the new tree to bind, which checks all three
 * children and constructs the binding only if each one exists. A missing child makes bind throw a
 * NullPointerException that names its id.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class CustomToastInCallBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final TextView toastDesc;

  @NonNull
  public final TextView toastHeader;

  /**
   * Filled from the view whose id is toast_anim_lay, so the field name and the layout id differ;
   * searching the layout for llCustomToast finds nothing.
   */
  @NonNull
  public final LinearLayout llCustomToast;

  public CustomToastInCallBinding(@NonNull RelativeLayout rootView, @NonNull TextView toastDesc,
      @NonNull TextView toastHeader, @NonNull LinearLayout llCustomToast) {
    this.rootView = rootView;
    this.toastDesc = toastDesc;
    this.toastHeader = toastHeader;
    this.llCustomToast = llCustomToast;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomToastInCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomToastInCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, and parent only supplies its LayoutParams; addView then
    // attaches it only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.custom_toast_incall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomToastInCallBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // The ids are checked in the order desc, header, then toast_anim_lay, and the first null ends
    // the search with id still set to it.
    missingId: {
      id = R.id.inCall_toast_desc;
      TextView toastDesc = ViewBindings.findChildViewById(rootView, id);
      if (toastDesc == null) {
        break missingId;
      }

      id = R.id.inCall_toast_header;
      TextView toastHeader = ViewBindings.findChildViewById(rootView, id);
      if (toastHeader == null) {
        break missingId;
      }

      id = R.id.toast_anim_lay;
      LinearLayout llCustomToast = ViewBindings.findChildViewById(rootView, id);
      if (llCustomToast == null) {
        break missingId;
      }

      // Casting the root means a layout whose root is not a RelativeLayout fails with
      // ClassCastException here, after all three children were found.
      return new CustomToastInCallBinding((RelativeLayout) rootView, toastDesc, toastHeader,
          llCustomToast);
    }
    // For example, a layout lacking inCall_toast_header reports its full resource name even though
    // inCall_toast_desc was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
