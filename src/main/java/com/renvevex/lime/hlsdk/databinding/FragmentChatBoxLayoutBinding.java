/*
 * Binds the fragment_chat_box_layout tree to typed references to its ConstraintLayout root and
 * twenty-one child views found by id. The children include two RecyclerViews, a message EditText,
 * toolbar views, attach controls and a full-screen area. That area combines a TouchImageView, a
 * PDFView, an ExoPlayer StyledPlayerView and a ProgressBar. inflate builds the tree and passes it
 * to bind, which looks up every child in a fixed order and constructs the binding only when all
 * are present. If any is absent, bind stops at it and throws a NullPointerException that names its
 * id, so each layout variant must contain all twenty-one ids.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.ortiz.touchview.TouchImageView;
import com.renvevex.lime.hlsdk.R;

public final class FragmentChatBoxLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView addPictureLabel;

  @NonNull
  public final LinearLayout attachLayoutMenu;

  @NonNull
  public final LinearLayout btnAddDocument;

  @NonNull
  public final LinearLayout btnAddPicture;

  @NonNull
  public final AppCompatImageView btnSendMessage;

  @NonNull
  public final LinearLayout btnTakePicture;

  @NonNull
  public final AppCompatImageView btnUploadFile;

  @NonNull
  public final LinearLayout chatFooter;

  /**
   * A RecyclerView shows nothing until the caller gives it a layout manager and an adapter; the
   * binding sets neither.
   */
  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final AppBarLayout chatToolbar;

  /**
   * Unlike rootView, this ConstraintLayout is a child found by id, so it is a different object
   * from the root.
   */
  @NonNull
  public final ConstraintLayout fullScreenContainer;

  @NonNull
  public final TouchImageView fullScreenImage;

  /**
   * The PDFView shows no document until the caller loads one into it; the binding only finds the
   * view.
   */
  @NonNull
  public final PDFView fullScreenPdf;

  @NonNull
  public final ProgressBar fullScreenProgress;

  /**
   * The StyledPlayerView plays nothing until the caller attaches a player to it; the binding only
   * finds the view.
   */
  @NonNull
  public final StyledPlayerView fullScreenVideo;

  @NonNull
  public final AppCompatImageView imgAddDocument;

  @NonNull
  public final AppCompatImageView imgAddPhoto;

  @NonNull
  public final AppCompatImageView imgTakePicture;

  /**
   * This is a second RecyclerView, separate from chatList, and it also needs its own layout
   * manager and adapter from the caller.
   */
  @NonNull
  public final RecyclerView previewAttachRecyclerView;

  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * Typed as EditText, so the view with id txt_message must be an EditText or a subclass; a
   * different type fails on assignment with ClassCastException.
   */
  @NonNull
  public final EditText txtMessage;

  /**
   * Assigns every argument without checks. Calling it directly skips the id checks in bind, so the
   * caller must ensure all twenty-two views belong to the same inflated tree.
   */
  public FragmentChatBoxLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addPictureLabel, @NonNull LinearLayout attachLayoutMenu,
      @NonNull LinearLayout btnAddDocument, @NonNull LinearLayout btnAddPicture,
      @NonNull AppCompatImageView btnSendMessage, @NonNull LinearLayout btnTakePicture,
      @NonNull AppCompatImageView btnUploadFile, @NonNull LinearLayout chatFooter,
      @NonNull RecyclerView chatList, @NonNull AppBarLayout chatToolbar,
      @NonNull ConstraintLayout fullScreenContainer, @NonNull TouchImageView fullScreenImage,
      @NonNull PDFView fullScreenPdf, @NonNull ProgressBar fullScreenProgress,
      @NonNull StyledPlayerView fullScreenVideo, @NonNull AppCompatImageView imgAddDocument,
      @NonNull AppCompatImageView imgAddPhoto, @NonNull AppCompatImageView imgTakePicture,
      @NonNull RecyclerView previewAttachRecyclerView, @NonNull MaterialToolbar topAppBar,
      @NonNull EditText txtMessage) {
    this.rootView = rootView;
    this.addPictureLabel = addPictureLabel;
    this.attachLayoutMenu = attachLayoutMenu;
    this.btnAddDocument = btnAddDocument;
    this.btnAddPicture = btnAddPicture;
    this.btnSendMessage = btnSendMessage;
    this.btnTakePicture = btnTakePicture;
    this.btnUploadFile = btnUploadFile;
    this.chatFooter = chatFooter;
    this.chatList = chatList;
    this.chatToolbar = chatToolbar;
    this.fullScreenContainer = fullScreenContainer;
    this.fullScreenImage = fullScreenImage;
    this.fullScreenPdf = fullScreenPdf;
    this.fullScreenProgress = fullScreenProgress;
    this.fullScreenVideo = fullScreenVideo;
    this.imgAddDocument = imgAddDocument;
    this.imgAddPhoto = imgAddPhoto;
    this.imgTakePicture = imgTakePicture;
    this.previewAttachRecyclerView = previewAttachRecyclerView;
    this.topAppBar = topAppBar;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatBoxLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBoxLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, shapes the root's LayoutParams without attaching it, so the returned
    // binding always wraps the fragment root and never the container.
    View root = inflater.inflate(R.layout.fragment_chat_box_layout, parent, false);
    // This branch calls addView on parent, so attachToParent true with a null parent throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBoxLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // The lookups run in alphabetical order of field name, so that order decides which id is
    // reported. If txt_message and chat_list are both absent, the message names chat_list, because
    // the search ends at the first null.
    missingId: {
      id = R.id.add_picture_label;
      TextView addPictureLabel = ViewBindings.findChildViewById(rootView, id);
      if (addPictureLabel == null) {
        break missingId;
      }

      id = R.id.attach_layout_menu;
      LinearLayout attachLayoutMenu = ViewBindings.findChildViewById(rootView, id);
      if (attachLayoutMenu == null) {
        break missingId;
      }

      id = R.id.btn_add_document;
      LinearLayout btnAddDocument = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDocument == null) {
        break missingId;
      }

      id = R.id.btn_add_picture;
      LinearLayout btnAddPicture = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPicture == null) {
        break missingId;
      }

      id = R.id.btn_send_message;
      AppCompatImageView btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.btn_take_picture;
      LinearLayout btnTakePicture = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePicture == null) {
        break missingId;
      }

      id = R.id.btn_upload_file;
      AppCompatImageView btnUploadFile = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadFile == null) {
        break missingId;
      }

      id = R.id.chat_footer;
      LinearLayout chatFooter = ViewBindings.findChildViewById(rootView, id);
      if (chatFooter == null) {
        break missingId;
      }

      id = R.id.chat_list;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chat_toolbar;
      AppBarLayout chatToolbar = ViewBindings.findChildViewById(rootView, id);
      if (chatToolbar == null) {
        break missingId;
      }

      // The full-screen views that follow are found by searching from the root, like every other
      // child, not from this container. So they are found wherever they sit beneath the root.
      id = R.id.full_screen_container;
      ConstraintLayout fullScreenContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenContainer == null) {
        break missingId;
      }

      id = R.id.full_screen_image;
      TouchImageView fullScreenImage = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenImage == null) {
        break missingId;
      }

      id = R.id.full_screen_pdf;
      PDFView fullScreenPdf = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenPdf == null) {
        break missingId;
      }

      id = R.id.full_screen_progress;
      ProgressBar fullScreenProgress = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenProgress == null) {
        break missingId;
      }

      id = R.id.full_screen_video;
      StyledPlayerView fullScreenVideo = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenVideo == null) {
        break missingId;
      }

      id = R.id.img_add_document;
      AppCompatImageView imgAddDocument = ViewBindings.findChildViewById(rootView, id);
      if (imgAddDocument == null) {
        break missingId;
      }

      id = R.id.img_add_photo;
      AppCompatImageView imgAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (imgAddPhoto == null) {
        break missingId;
      }

      id = R.id.img_take_picture;
      AppCompatImageView imgTakePicture = ViewBindings.findChildViewById(rootView, id);
      if (imgTakePicture == null) {
        break missingId;
      }

      id = R.id.preview_attach_recycler_view;
      RecyclerView previewAttachRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (previewAttachRecyclerView == null) {
        break missingId;
      }

      // Unlike the other ids, this one is in camel case, so the layout must use topAppBar exactly
      // for the lookup to succeed.
      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      id = R.id.txt_message;
      EditText txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      // The root is cast only here, after all twenty-one lookups succeed; a root that is not a
      // ConstraintLayout throws ClassCastException at this point.
      return new FragmentChatBoxLayoutBinding((ConstraintLayout) rootView, addPictureLabel,
          attachLayoutMenu, btnAddDocument, btnAddPicture, btnSendMessage, btnTakePicture,
          btnUploadFile, chatFooter, chatList, chatToolbar, fullScreenContainer, fullScreenImage,
          fullScreenPdf, fullScreenProgress, fullScreenVideo, imgAddDocument, imgAddPhoto,
          imgTakePicture, previewAttachRecyclerView, topAppBar, txtMessage);
    }
    // For example, a layout missing full_screen_pdf ends here with id equal to
    // R.id.full_screen_pdf and a message giving its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
