/*
 * Binds the share_menu_dialog_layout layout, whose root is a ScrollView. inflate builds the tree
 * and hands it to bind. bind fetches by id the face-to-face, knowledge, PDF, photo-library,
 * screen, take-a-photo and whiteboard option rows. It also fetches a live-video message text, a
 * current-state label and a video feed RecyclerView. All ten are required, and the first one not
 * found makes bind throw NullPointerException with its resource name.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ShareMenuDialogBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final LinearLayout faceToFaceOption;

  @NonNull
  public final LinearLayout knowledgeOption;

  @NonNull
  public final TextView liveVideoMessage;

  @NonNull
  public final LinearLayout pdfDocumentOption;

  @NonNull
  public final LinearLayout photoFromLibraryOption;

  @NonNull
  public final LinearLayout screenOption;

  @NonNull
  public final AppCompatTextView shareMenuCurrentStateLabel;

  @NonNull
  public final LinearLayout takeAPhotoOption;

  /**
   * Found by id only; bind sets no adapter or layout manager, so the caller must supply them
   * before the list shows items.
   */
  @NonNull
  public final RecyclerView videoFeedList;

  @NonNull
  public final LinearLayout whiteboardOption;

  public ShareMenuDialogBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout faceToFaceOption, @NonNull LinearLayout knowledgeOption,
      @NonNull TextView liveVideoMessage, @NonNull LinearLayout pdfDocumentOption,
      @NonNull LinearLayout photoFromLibraryOption, @NonNull LinearLayout screenOption,
      @NonNull AppCompatTextView shareMenuCurrentStateLabel,
      @NonNull LinearLayout takeAPhotoOption, @NonNull RecyclerView videoFeedList,
      @NonNull LinearLayout whiteboardOption) {
    this.rootView = rootView;
    this.faceToFaceOption = faceToFaceOption;
    this.knowledgeOption = knowledgeOption;
    this.liveVideoMessage = liveVideoMessage;
    this.pdfDocumentOption = pdfDocumentOption;
    this.photoFromLibraryOption = photoFromLibraryOption;
    this.screenOption = screenOption;
    this.shareMenuCurrentStateLabel = shareMenuCurrentStateLabel;
    this.takeAPhotoOption = takeAPhotoOption;
    this.videoFeedList = videoFeedList;
    this.whiteboardOption = whiteboardOption;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareMenuDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareMenuDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater only derives layout params from the parent. The manual
    // addView attaches instead and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.share_menu_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareMenuDialogBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives early exit on the first null lookup. Because id is written just
    // before each lookup, the code after the block knows which view failed without tracking
    // anything else.
    missingId: {
      // Lookups run in alphabetical field order. If several views are missing, only the first in
      // this order is reported.
      id = R.id.face_to_face_option;
      LinearLayout faceToFaceOption = ViewBindings.findChildViewById(rootView, id);
      if (faceToFaceOption == null) {
        break missingId;
      }

      id = R.id.knowledge_option;
      LinearLayout knowledgeOption = ViewBindings.findChildViewById(rootView, id);
      if (knowledgeOption == null) {
        break missingId;
      }

      id = R.id.live_video_message;
      TextView liveVideoMessage = ViewBindings.findChildViewById(rootView, id);
      if (liveVideoMessage == null) {
        break missingId;
      }

      id = R.id.pdf_document_option;
      LinearLayout pdfDocumentOption = ViewBindings.findChildViewById(rootView, id);
      if (pdfDocumentOption == null) {
        break missingId;
      }

      id = R.id.photo_from_library_option;
      LinearLayout photoFromLibraryOption = ViewBindings.findChildViewById(rootView, id);
      if (photoFromLibraryOption == null) {
        break missingId;
      }

      id = R.id.screen_option;
      LinearLayout screenOption = ViewBindings.findChildViewById(rootView, id);
      if (screenOption == null) {
        break missingId;
      }

      id = R.id.share_menu_current_state_label;
      AppCompatTextView shareMenuCurrentStateLabel = ViewBindings.findChildViewById(rootView, id);
      if (shareMenuCurrentStateLabel == null) {
        break missingId;
      }

      id = R.id.take_a_photo_option;
      LinearLayout takeAPhotoOption = ViewBindings.findChildViewById(rootView, id);
      if (takeAPhotoOption == null) {
        break missingId;
      }

      id = R.id.video_feed_list;
      RecyclerView videoFeedList = ViewBindings.findChildViewById(rootView, id);
      if (videoFeedList == null) {
        break missingId;
      }

      id = R.id.whiteboard_option;
      LinearLayout whiteboardOption = ViewBindings.findChildViewById(rootView, id);
      if (whiteboardOption == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The cast throws ClassCastException if the root
      // is not a ScrollView.
      return new ShareMenuDialogBinding((ScrollView) rootView, faceToFaceOption, knowledgeOption,
          liveVideoMessage, pdfDocumentOption, photoFromLibraryOption, screenOption,
          shareMenuCurrentStateLabel, takeAPhotoOption, videoFeedList, whiteboardOption);
    }
    // Runs only after a break. getResourceName gives the package:type/entry form of the failing id
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
