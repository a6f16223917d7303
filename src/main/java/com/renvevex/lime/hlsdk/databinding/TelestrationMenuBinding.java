/*
 * Binds the telestration_menu_layout layout to typed fields. inflate builds the tree, and bind
 * fetches fourteen required child views by id. Arrow, pen and pin each have an ImageView, a
 * background View and a FrameLayout wrapper. There are also four color ImageViews and a CardView
 * for the menu content. bind checks them one by one and throws NullPointerException naming the
 * first id it cannot find; getRoot returns the ConstraintLayout root.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class TelestrationMenuBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView arrow;

  /**
   * Typed as plain View, so any view class under this id is accepted without a narrower cast.
   */
  @NonNull
  public final View arrowBackground;

  @NonNull
  public final FrameLayout arrowWrapper;

  /**
   * The four color views are bound only by id; nothing in this class ties them to actual color
   * values.
   */
  @NonNull
  public final ImageView color1;

  @NonNull
  public final ImageView color2;

  @NonNull
  public final ImageView color3;

  @NonNull
  public final ImageView color4;

  @NonNull
  public final CardView menuContent;

  @NonNull
  public final ImageView pen;

  @NonNull
  public final View penBackground;

  @NonNull
  public final FrameLayout penWrapper;

  @NonNull
  public final ImageView pin;

  @NonNull
  public final View pinBackground;

  @NonNull
  public final FrameLayout pinWrapper;

  public TelestrationMenuBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView arrow,
      @NonNull View arrowBackground, @NonNull FrameLayout arrowWrapper, @NonNull ImageView color1,
      @NonNull ImageView color2, @NonNull ImageView color3, @NonNull ImageView color4,
      @NonNull CardView menuContent, @NonNull ImageView pen, @NonNull View penBackground,
      @NonNull FrameLayout penWrapper, @NonNull ImageView pin, @NonNull View pinBackground,
      @NonNull FrameLayout pinWrapper) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.arrowBackground = arrowBackground;
    this.arrowWrapper = arrowWrapper;
    this.color1 = color1;
    this.color2 = color2;
    this.color3 = color3;
    this.color4 = color4;
    this.menuContent = menuContent;
    this.pen = pen;
    this.penBackground = penBackground;
    this.penWrapper = penWrapper;
    this.pin = pin;
    this.pinBackground = pinBackground;
    this.pinWrapper = pinWrapper;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelestrationMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelestrationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false so the inflater only uses the parent for layout params. The addView
    // below performs the attach and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.telestration_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelestrationMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before searching, so a break exits to the error path with the id of the
    // view that came back null.
    missingId: {
      // Lookups follow alphabetical field order, so with several views missing the error names
      // arrow before any of the others.
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.arrow_background;
      View arrowBackground = ViewBindings.findChildViewById(rootView, id);
      if (arrowBackground == null) {
        break missingId;
      }

      id = R.id.arrow_wrapper;
      FrameLayout arrowWrapper = ViewBindings.findChildViewById(rootView, id);
      if (arrowWrapper == null) {
        break missingId;
      }

      id = R.id.color1;
      ImageView color1 = ViewBindings.findChildViewById(rootView, id);
      if (color1 == null) {
        break missingId;
      }

      id = R.id.color2;
      ImageView color2 = ViewBindings.findChildViewById(rootView, id);
      if (color2 == null) {
        break missingId;
      }

      id = R.id.color3;
      ImageView color3 = ViewBindings.findChildViewById(rootView, id);
      if (color3 == null) {
        break missingId;
      }

      id = R.id.color4;
      ImageView color4 = ViewBindings.findChildViewById(rootView, id);
      if (color4 == null) {
        break missingId;
      }

      id = R.id.menu_content;
      CardView menuContent = ViewBindings.findChildViewById(rootView, id);
      if (menuContent == null) {
        break missingId;
      }

      id = R.id.pen;
      ImageView pen = ViewBindings.findChildViewById(rootView, id);
      if (pen == null) {
        break missingId;
      }

      id = R.id.pen_background;
      View penBackground = ViewBindings.findChildViewById(rootView, id);
      if (penBackground == null) {
        break missingId;
      }

      id = R.id.pen_wrapper;
      FrameLayout penWrapper = ViewBindings.findChildViewById(rootView, id);
      if (penWrapper == null) {
        break missingId;
      }

      id = R.id.pin;
      ImageView pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }

      id = R.id.pin_background;
      View pinBackground = ViewBindings.findChildViewById(rootView, id);
      if (pinBackground == null) {
        break missingId;
      }

      id = R.id.pin_wrapper;
      FrameLayout pinWrapper = ViewBindings.findChildViewById(rootView, id);
      if (pinWrapper == null) {
        break missingId;
      }

      // Returned only when all fourteen lookups succeed. The cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new TelestrationMenuBinding((ConstraintLayout) rootView, arrow, arrowBackground,
          arrowWrapper, color1, color2, color3, color4, menuContent, pen, penBackground,
          penWrapper, pin, pinBackground, pinWrapper);
    }
    // The leftover id is turned into its package:type/entry resource name so the exception shows
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
