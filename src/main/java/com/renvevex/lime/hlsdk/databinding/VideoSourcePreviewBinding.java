/*
 * Binds the video_source_preview_view layout. inflate builds it and bind finds a
 * PreviewSurfaceView, a more-share-options text and a share-my-camera LinearLayout by id, pairing
 * them with the ConstraintLayout root. A missing view makes bind throw NullPointerException naming
 * the first absent id.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.views.local_preview.PreviewSurfaceView;

public final class VideoSourcePreviewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The generic lookup casts to this view class, so a different view type under camera_preview
   * throws ClassCastException in bind.
   */
  @NonNull
  public final PreviewSurfaceView cameraPreview;

  @NonNull
  public final TextView moreShareOptions;

  @NonNull
  public final LinearLayout shareMyCamera;

  public VideoSourcePreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewSurfaceView cameraPreview, @NonNull TextView moreShareOptions,
      @NonNull LinearLayout shareMyCamera) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
    this.moreShareOptions = moreShareOptions;
    this.shareMyCamera = shareMyCamera;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoSourcePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoSourcePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params to the inflater. Attaching is done after inflation
    // and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.video_source_preview_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoSourcePreviewBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup lets a break out of this block hand the failing id to the
    // error message that follows it.
    missingId: {
      id = R.id.camera_preview;
      PreviewSurfaceView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.more_share_options;
      TextView moreShareOptions = ViewBindings.findChildViewById(rootView, id);
      if (moreShareOptions == null) {
        break missingId;
      }

      id = R.id.share_my_camera;
      LinearLayout shareMyCamera = ViewBindings.findChildViewById(rootView, id);
      if (shareMyCamera == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new VideoSourcePreviewBinding((ConstraintLayout) rootView, cameraPreview,
          moreShareOptions, shareMyCamera);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
