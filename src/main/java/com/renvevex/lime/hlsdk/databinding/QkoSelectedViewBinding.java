/*
 * Binds the qko selected view layout, whose FrameLayout root contains a delete overlay, a top and
 * a bottom resize dot, and an inner selected_qko_frame. inflate creates the layout and defers to
 * bind. bind resolves the four children in order and throws a NullPointerException with the
 * resource name of the first one missing. getRoot and getRootLayout return the same root
 * FrameLayout.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class QkoSelectedViewBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView deleteOverlay;

  @NonNull
  public final ImageView resizeDotBottom;

  @NonNull
  public final ImageView resizeDotTop;

  /**
   * Looked up by its own ID under the root, so it is a separate FrameLayout from rootView and not
   * another name for the root.
   */
  @NonNull
  public final FrameLayout selectedQkoFrame;

  public QkoSelectedViewBinding(@NonNull FrameLayout rootView, @NonNull ImageView deleteOverlay,
      @NonNull ImageView resizeDotBottom, @NonNull ImageView resizeDotTop,
      @NonNull FrameLayout selectedQkoFrame) {
    this.rootView = rootView;
    this.deleteOverlay = deleteOverlay;
    this.resizeDotBottom = resizeDotBottom;
    this.resizeDotTop = resizeDotTop;
    this.selectedQkoFrame = selectedQkoFrame;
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
  public static QkoSelectedViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QkoSelectedViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done here rather than by the inflater, so the same bind path serves attached
    // and detached roots alike.
    View root = inflater.inflate(R.layout.qko_selected_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QkoSelectedViewBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so the exception path below always reports the view that
    // broke the chain. If only resize_dot_top is missing, the two earlier checks pass, the third
    // breaks, and selected_qko_frame is never searched.
    missingId: {
      id = R.id.delete_overlay;
      ImageView deleteOverlay = ViewBindings.findChildViewById(rootView, id);
      if (deleteOverlay == null) {
        break missingId;
      }

      id = R.id.resize_dot_bottom;
      ImageView resizeDotBottom = ViewBindings.findChildViewById(rootView, id);
      if (resizeDotBottom == null) {
        break missingId;
      }

      id = R.id.resize_dot_top;
      ImageView resizeDotTop = ViewBindings.findChildViewById(rootView, id);
      if (resizeDotTop == null) {
        break missingId;
      }

      id = R.id.selected_qko_frame;
      FrameLayout selectedQkoFrame = ViewBindings.findChildViewById(rootView, id);
      if (selectedQkoFrame == null) {
        break missingId;
      }

      return new QkoSelectedViewBinding((FrameLayout) rootView, deleteOverlay, resizeDotBottom,
          resizeDotTop, selectedQkoFrame);
    }
    // Converts the stored numeric ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
