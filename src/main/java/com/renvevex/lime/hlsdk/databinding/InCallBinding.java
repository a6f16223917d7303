/*
 * Binds the views of the in_call layout to typed final fields, so callers reach them without
 * repeated lookups. A caller either inflates R.layout.in_call through one of the two inflate
 * methods or passes an already inflated root to bind; both paths end in bind. bind finds each
 * required child by id in a fixed order and passes them to the constructor. The constructor stores
 * those views, then resolves a label, a switch and twenty buttons by id itself. A required view
 * that cannot be found stops construction with a NullPointerException naming its resource; only
 * the centre guideline may be absent.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.card.MaterialCardView;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.views.BackToLiveVideoButton;
import com.renvevex.lime.hlsdk.views.NetworkIndicatorView;
import com.renvevex.lime.hlsdk.views.local_preview.VideoSourcePreviewView;
import com.renvevex.lime.hlsdk.views.knowledge.QkoContainer;

/**
 * Holds one final reference per bound view, each set once in the constructor and never reassigned,
 * so a binding stays tied to the single view tree it was built from.
 */
public final class InCallBinding implements ViewBinding {
  /**
   * Root of the inflated tree: bind casts the view it receives to ConstraintLayout before passing
   * it here, and getRoot returns this same instance.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button chooseDocumentButton;

  @NonNull
  public final Button choosePhotoSolidButton;

  @NonNull
  public final Button choosePhotoStrokeButton;

  @NonNull
  public final MaterialCardView sourceSelectionDialog;

  @NonNull
  public final TextView sourceSelectionText;

  @NonNull
  public final Button startVideoButton;

  @NonNull
  public final Button takePhotoSolidButton;

  @NonNull
  public final Button takePhotoStrokeButton;

  @NonNull
  public final LinearLayout arProcessingLayout;

  @NonNull
  public final BackToLiveVideoButton backToLiveVideoButton;

  @NonNull
  public final ImageButton annotationEraseButton;

  @NonNull
  public final ImageView annotationToolImage;

  @NonNull
  public final ImageButton annotationUndoButton;

  @NonNull
  public final ImageButton cameraToggleButton;

  @NonNull
  public final ConstraintLayout chatButtonLayout;

  @NonNull
  public final TextView chatBadgeText;

  @NonNull
  public final ImageView chatImage;

  @NonNull
  public final ImageButton editQuickKnowledgeButton;

  @NonNull
  public final ImageButton hangupMenuButton;

  @NonNull
  public final ImageButton mainMenuButton;

  @NonNull
  public final LinearLayout mergeButtonLayout;

  @NonNull
  public final ImageView mergeImage;

  @NonNull
  public final ImageButton micButton;

  @NonNull
  public final ImageButton participantsMenuButton;

  @NonNull
  public final ImageButton quickKnowledgeButton;

  @NonNull
  public final LinearLayout shareButtonLayout;

  @NonNull
  public final ImageView shareImage;

  @NonNull
  public final FrameLayout primaryBarFrame;

  @NonNull
  public final FrameLayout secondaryBarFrame;

  @NonNull
  public final Button shareCameraButton;

  @NonNull
  public final Button callQualityButton;

  @NonNull
  public final FrameLayout callQualityButtonContainer;

  /**
   * The only nullable field. bind stores whatever the lookup returns for this id without checking
   * it, so callers must test for null before using it.
   */
  @Nullable
  public final Guideline centerHorizontalGuideline;

  @NonNull
  public final Button clearSharedContentButton;

  @NonNull
  public final FrameLayout clearSharedContentButtonHolder;

  @NonNull
  public final LinearLayout docSharingControls;

  @NonNull
  public final TextView docSharingPageNumber;

  @NonNull
  public final LinearLayout f2fNavigationLayout;

  @NonNull
  public final LinearLayout f2fNavigationContainer;

  /**
   * Holds a nested binding, not a view: bind finds the included view by id and wraps it with
   * InCallStatsBinding.bind before construction.
   */
  @NonNull
  public final InCallStatsBinding inCallStatsView;

  @NonNull
  public final FrameLayout inputFrame;

  @NonNull
  public final ConstraintLayout mainFragmentContainer;

  @NonNull
  public final Button markupModeButton;

  @NonNull
  public final AppCompatImageView navigateF2fLeft;

  @NonNull
  public final AppCompatImageView navigateF2fRight;

  @NonNull
  public final Button navigationModeButton;

  @NonNull
  public final NetworkIndicatorView networkIndicatorView;

  @NonNull
  public final FrameLayout noSharedContentFrame;

  @NonNull
  public final LinearLayout notificationLayout;

  @NonNull
  public final ImageButton onScreenCameraSwapButton;

  @NonNull
  public final ImageButton onScreenFreezeButton;

  @NonNull
  public final ImageButton onScreenScreenCaptureButton;

  /**
   * One of three page images bound separately (page0, page1, page2); bind requires each of them.
   */
  @NonNull
  public final AppCompatImageView page0;

  @NonNull
  public final AppCompatImageView page1;

  @NonNull
  public final AppCompatImageView page2;

  @NonNull
  public final PDFView pdfView;

  @NonNull
  public final QkoContainer qkoSelectContainer;

  @NonNull
  public final ImageView recordIcon;

  @NonNull
  public final LinearLayout recordView;

  @NonNull
  public final ViewPager2 renderFrameViewPager;

  /**
   * Like inCallStatsView, this is the binding that SelfScreenSharingBannerBinding.bind built from
   * the included view, not the view itself.
   */
  @NonNull
  public final SelfScreenSharingBannerBinding screenSharingView;

  @NonNull
  public final FrameLayout settingsFragmentContainer;

  /**
   * Typed as plain View, so a view of any class under this id satisfies bind; callers get only
   * View methods without casting.
   */
  @NonNull
  public final View shutterView;

  @NonNull
  public final LinearLayout telestrationMenuContainer;

  @NonNull
  public final ImageView telestrationSelectedBackground;

  /**
   * Also typed as plain View, so bind accepts any view class under this id.
   */
  @NonNull
  public final View telestrationSelectedBar;

  @NonNull
  public final FrameLayout telestrationWrapper;

  @NonNull
  public final TextView threeDLabel;

  @NonNull
  public final TextView threeDProcessingEllipsis;

  /**
   * Typed AppCompatButton, so the view under upload_cancel_button must be that class or a
   * subclass; anything else fails the typed assignment in bind with ClassCastException.
   */
  @NonNull
  public final AppCompatButton uploadCancelButton;

  @NonNull
  public final VideoSourcePreviewView videoSourcePreview;

  @NonNull
  public final ProgressBar waitingForVideoProgress;

  @NonNull
  public final TextView waitingForVideoText;

  @NonNull
  public final RelativeLayout waitingForVideos;

  /**
   * This field and the ones after it are not constructor parameters. The constructor fills them
   * from its rootView argument with requireView, so they are required even though bind never
   * checks them.
   */
  @NonNull
  public final TextView audioPlusModeLabel;

  /**
   * Typed as the platform Switch, so requireView's result is cast to it at the assignment; a
   * different widget class under audio_plus_switch fails there.
   */
  @NonNull
  public final Switch audioPlusSwitch;

  @NonNull
  public final Button btnMergeCallRetry;

  @NonNull
  public final Button docShareBarButton;

  @NonNull
  public final Button clearAllButton;

  @NonNull
  public final Button pageControlButton;

  @NonNull
  public final Button pageControlTapButton;

  @NonNull
  public final Button gestureButton;

  @NonNull
  public final Button docButton;

  @NonNull
  public final Button overlayButton;

  @NonNull
  public final Button recordButton;

  @NonNull
  public final Button redrawButton;

  @NonNull
  public final Button knowledgeOverlayButton;

  @NonNull
  public final Button toggleUiButton;

  @NonNull
  public final Button resetButton;

  @NonNull
  public final Button minimizeButton;

  @NonNull
  public final Button flagButton;

  @NonNull
  public final Button secondaryPageControlButton;

  @NonNull
  public final Button secondaryGestureButton;

  @NonNull
  public final Button secondaryDocButton;

  @NonNull
  public final Button secondaryRecordButton;

  @NonNull
  public final Button secondaryOverlayButton;

  /**
   * Public, so a binding can be built from views found some other way. Each argument is stored as
   * given, and then the remaining controls are looked up under the given root, which throws if any
   * of them is absent. Arguments are positional and many share a type, so swapping two Button
   * arguments still compiles but binds the wrong views.
   */
  public InCallBinding(@NonNull ConstraintLayout rootView, @NonNull Button chooseDocumentButton,
      @NonNull Button choosePhotoSolidButton, @NonNull Button choosePhotoStrokeButton,
      @NonNull MaterialCardView sourceSelectionDialog, @NonNull TextView sourceSelectionText,
      @NonNull Button startVideoButton, @NonNull Button takePhotoSolidButton,
      @NonNull Button takePhotoStrokeButton, @NonNull LinearLayout arProcessingLayout,
      @NonNull BackToLiveVideoButton backToLiveVideoButton,
      @NonNull ImageButton annotationEraseButton, @NonNull ImageView annotationToolImage,
      @NonNull ImageButton annotationUndoButton,
      @NonNull ImageButton cameraToggleButton, @NonNull ConstraintLayout chatButtonLayout,
      @NonNull TextView chatBadgeText, @NonNull ImageView chatImage,
      @NonNull ImageButton editQuickKnowledgeButton,
      @NonNull ImageButton hangupMenuButton, @NonNull ImageButton mainMenuButton,
      @NonNull LinearLayout mergeButtonLayout, @NonNull ImageView mergeImage,
      @NonNull ImageButton micButton, @NonNull ImageButton participantsMenuButton,
      @NonNull ImageButton quickKnowledgeButton,
      @NonNull LinearLayout shareButtonLayout, @NonNull ImageView shareImage,
      @NonNull FrameLayout primaryBarFrame, @NonNull FrameLayout secondaryBarFrame,
      @NonNull Button shareCameraButton, @NonNull Button callQualityButton,
      @NonNull FrameLayout callQualityButtonContainer,
      @Nullable Guideline centerHorizontalGuideline, @NonNull Button clearSharedContentButton,
      @NonNull FrameLayout clearSharedContentButtonHolder,
      @NonNull LinearLayout docSharingControls, @NonNull TextView docSharingPageNumber,
      @NonNull LinearLayout f2fNavigationLayout, @NonNull LinearLayout f2fNavigationContainer,
      @NonNull InCallStatsBinding inCallStatsView, @NonNull FrameLayout inputFrame,
      @NonNull ConstraintLayout mainFragmentContainer, @NonNull Button markupModeButton,
      @NonNull AppCompatImageView navigateF2fLeft, @NonNull AppCompatImageView navigateF2fRight,
      @NonNull Button navigationModeButton, @NonNull NetworkIndicatorView networkIndicatorView,
      @NonNull FrameLayout noSharedContentFrame, @NonNull LinearLayout notificationLayout,
      @NonNull ImageButton onScreenCameraSwapButton, @NonNull ImageButton onScreenFreezeButton,
      @NonNull ImageButton onScreenScreenCaptureButton, @NonNull AppCompatImageView page0,
      @NonNull AppCompatImageView page1, @NonNull AppCompatImageView page2,
      @NonNull PDFView pdfView, @NonNull QkoContainer qkoSelectContainer,
      @NonNull ImageView recordIcon, @NonNull LinearLayout recordView,
      @NonNull ViewPager2 renderFrameViewPager,
      @NonNull SelfScreenSharingBannerBinding screenSharingView,
      @NonNull FrameLayout settingsFragmentContainer, @NonNull View shutterView,
      @NonNull LinearLayout telestrationMenuContainer,
      @NonNull ImageView telestrationSelectedBackground, @NonNull View telestrationSelectedBar,
      @NonNull FrameLayout telestrationWrapper, @NonNull TextView threeDLabel,
      @NonNull TextView threeDProcessingEllipsis, @NonNull AppCompatButton uploadCancelButton,
      @NonNull VideoSourcePreviewView videoSourcePreview,
      @NonNull ProgressBar waitingForVideoProgress, @NonNull TextView waitingForVideoText,
      @NonNull RelativeLayout waitingForVideos) {
    this.rootView = rootView;
    this.chooseDocumentButton = chooseDocumentButton;
    this.choosePhotoSolidButton = choosePhotoSolidButton;
    this.choosePhotoStrokeButton = choosePhotoStrokeButton;
    this.sourceSelectionDialog = sourceSelectionDialog;
    this.sourceSelectionText = sourceSelectionText;
    this.startVideoButton = startVideoButton;
    this.takePhotoSolidButton = takePhotoSolidButton;
    this.takePhotoStrokeButton = takePhotoStrokeButton;
    this.arProcessingLayout = arProcessingLayout;
    this.backToLiveVideoButton = backToLiveVideoButton;
    this.annotationEraseButton = annotationEraseButton;
    this.annotationToolImage = annotationToolImage;
    this.annotationUndoButton = annotationUndoButton;
    this.cameraToggleButton = cameraToggleButton;
    this.chatButtonLayout = chatButtonLayout;
    this.chatBadgeText = chatBadgeText;
    this.chatImage = chatImage;
    this.editQuickKnowledgeButton = editQuickKnowledgeButton;
    this.hangupMenuButton = hangupMenuButton;
    this.mainMenuButton = mainMenuButton;
    this.mergeButtonLayout = mergeButtonLayout;
    this.mergeImage = mergeImage;
    this.micButton = micButton;
    this.participantsMenuButton = participantsMenuButton;
    this.quickKnowledgeButton = quickKnowledgeButton;
    this.shareButtonLayout = shareButtonLayout;
    this.shareImage = shareImage;
    this.primaryBarFrame = primaryBarFrame;
    this.secondaryBarFrame = secondaryBarFrame;
    this.shareCameraButton = shareCameraButton;
    this.callQualityButton = callQualityButton;
    this.callQualityButtonContainer = callQualityButtonContainer;
    // May be null. Stored without a check, unlike the other arguments, which bind has already
    // checked for null before calling.
    this.centerHorizontalGuideline = centerHorizontalGuideline;
    this.clearSharedContentButton = clearSharedContentButton;
    this.clearSharedContentButtonHolder = clearSharedContentButtonHolder;
    this.docSharingControls = docSharingControls;
    this.docSharingPageNumber = docSharingPageNumber;
    this.f2fNavigationLayout = f2fNavigationLayout;
    this.f2fNavigationContainer = f2fNavigationContainer;
    this.inCallStatsView = inCallStatsView;
    this.inputFrame = inputFrame;
    this.mainFragmentContainer = mainFragmentContainer;
    this.markupModeButton = markupModeButton;
    this.navigateF2fLeft = navigateF2fLeft;
    this.navigateF2fRight = navigateF2fRight;
    this.navigationModeButton = navigationModeButton;
    this.networkIndicatorView = networkIndicatorView;
    this.noSharedContentFrame = noSharedContentFrame;
    this.notificationLayout = notificationLayout;
    this.onScreenCameraSwapButton = onScreenCameraSwapButton;
    this.onScreenFreezeButton = onScreenFreezeButton;
    this.onScreenScreenCaptureButton = onScreenScreenCaptureButton;
    this.page0 = page0;
    this.page1 = page1;
    this.page2 = page2;
    this.pdfView = pdfView;
    this.qkoSelectContainer = qkoSelectContainer;
    this.recordIcon = recordIcon;
    this.recordView = recordView;
    this.renderFrameViewPager = renderFrameViewPager;
    this.screenSharingView = screenSharingView;
    this.settingsFragmentContainer = settingsFragmentContainer;
    this.shutterView = shutterView;
    this.telestrationMenuContainer = telestrationMenuContainer;
    this.telestrationSelectedBackground = telestrationSelectedBackground;
    this.telestrationSelectedBar = telestrationSelectedBar;
    this.telestrationWrapper = telestrationWrapper;
    this.threeDLabel = threeDLabel;
    this.threeDProcessingEllipsis = threeDProcessingEllipsis;
    this.uploadCancelButton = uploadCancelButton;
    this.videoSourcePreview = videoSourcePreview;
    this.waitingForVideoProgress = waitingForVideoProgress;
    this.waitingForVideoText = waitingForVideoText;
    this.waitingForVideos = waitingForVideos;
    // Controls outside the bars, looked up by id.
    this.audioPlusModeLabel = requireView(rootView, R.id.audio_plus_mode_label);
    // Each lookup fails fast: the first missing id throws from requireView, the constructor never
    // completes, and no half-built binding reaches the caller.
    this.audioPlusSwitch = requireView(rootView, R.id.audio_plus_switch);
    // These use View.findViewById, which matches the root itself as well as its descendants.
    // bind's ViewBindings lookups search only below the root.
    this.btnMergeCallRetry = requireView(rootView, R.id.btn_merge_call_retry);
    this.docShareBarButton = requireView(rootView, R.id.doc_share_bar_button);
    this.clearAllButton = requireView(rootView, R.id.clear_all_button);
    this.pageControlButton = requireView(rootView, R.id.page_control_button);
    this.pageControlTapButton = requireView(rootView, R.id.page_control_tap_button);
    this.gestureButton = requireView(rootView, R.id.gesture_button);
    this.docButton = requireView(rootView, R.id.doc_button);
    this.overlayButton = requireView(rootView, R.id.overlay_button);
    this.recordButton = requireView(rootView, R.id.record_button);
    this.redrawButton = requireView(rootView, R.id.redraw_button);
    this.knowledgeOverlayButton = requireView(rootView, R.id.knowledge_overlay_button);
    this.toggleUiButton = requireView(rootView, R.id.toggle_ui_button);
    this.resetButton = requireView(rootView, R.id.reset_button);
    this.minimizeButton = requireView(rootView, R.id.minimize_button);
    this.flagButton = requireView(rootView, R.id.flag_button);
    this.secondaryPageControlButton = requireView(rootView, R.id.secondary_page_control_button);
    this.secondaryGestureButton = requireView(rootView, R.id.secondary_gesture_button);
    this.secondaryDocButton = requireView(rootView, R.id.secondary_doc_button);
    this.secondaryRecordButton = requireView(rootView, R.id.secondary_record_button);
    this.secondaryOverlayButton = requireView(rootView, R.id.secondary_overlay_button);
  }

  /**
   * Looks up id anywhere under root, including root itself, and returns it as whatever type the
   * caller assigns it to. The type is not checked here: the generic result is cast at the call
   * site, so a view of another class under the id fails there with ClassCastException, not in this
   * method.
   */
  @NonNull
  private static <T extends View> T requireView(@NonNull View root, int id) {
    T view = root.findViewById(id);
    // A null result means no view in the tree has this id. getResourceName turns the integer into
    // its package:type/entry name, so the message names the layout id rather than a bare number.
    if (view == null) {
      String missingId = root.getResources().getResourceName(id);
      // Same exception type and message prefix as bind's missing-view path, so a missing view
      // reads the same whichever lookup caught it.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return view;
  }

  /**
   * Implements ViewBinding.getRoot with a narrowed return type, so callers can use the root as a
   * ConstraintLayout without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. The root's layout_ attributes then have no parent
   * to build layout params from, and the caller must place the returned root in a hierarchy
   * itself.
   */
  @NonNull
  public static InCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached and, if asked, adds the root afterwards with addView. Passing parent
   * to inflate still lets the inflater build layout params for the root from its XML attributes.
   * When attachToParent is true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static InCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false even when attaching, because inflate would otherwise return parent
    // instead of the layout's own root, and bind needs that root.
    View root = inflater.inflate(R.layout.in_call, parent, false);
    if (attachToParent) {
      // Added with the layout params that inflate derived from parent, so the root's XML sizing
      // applies inside it.
      parent.addView(root);
    }
    // bind runs after attachment, so if a required view is missing the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Checks and collects every required child of an already inflated in_call root, then builds the
   * binding. Lookups run in a fixed order and the first absent one skips the rest. The root must
   * be a ConstraintLayout, but that cast happens only after every child lookup has succeeded.
   */
  @NonNull
  public static InCallBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id whose
    // lookup just returned null.
    int id;
    // Labelled block used as a single exit for missing views. Each failed check breaks out instead
    // of throwing inline, and control falls to the shared throw below. The block's only normal
    // exit is its return.
    missingId: {
      // id is set before each lookup. Any new check must assign id first, or a failure would
      // report the id set for the previous view.
      id = R.id.ap_choose_document;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // rather than throwing when nothing matches.
      Button chooseDocumentButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseDocumentButton == null) {
        break missingId;
      }

      // Example: if ap_choose_document is found but this view is not, id equals
      // R.id.ap_choose_photo_solid at the break, and the thrown message names that resource.
      id = R.id.ap_choose_photo_solid;
      Button choosePhotoSolidButton = ViewBindings.findChildViewById(rootView, id);
      if (choosePhotoSolidButton == null) {
        break missingId;
      }

      id = R.id.ap_choose_photo_stroke;
      Button choosePhotoStrokeButton = ViewBindings.findChildViewById(rootView, id);
      if (choosePhotoStrokeButton == null) {
        break missingId;
      }

      id = R.id.apSourceSelectionDialog;
      MaterialCardView sourceSelectionDialog = ViewBindings.findChildViewById(rootView, id);
      if (sourceSelectionDialog == null) {
        break missingId;
      }

      id = R.id.ap_source_selection_text;
      TextView sourceSelectionText = ViewBindings.findChildViewById(rootView, id);
      if (sourceSelectionText == null) {
        break missingId;
      }

      id = R.id.ap_start_video;
      Button startVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (startVideoButton == null) {
        break missingId;
      }

      id = R.id.ap_take_photo_solid;
      Button takePhotoSolidButton = ViewBindings.findChildViewById(rootView, id);
      if (takePhotoSolidButton == null) {
        break missingId;
      }

      id = R.id.ap_take_photo_stroke;
      Button takePhotoStrokeButton = ViewBindings.findChildViewById(rootView, id);
      if (takePhotoStrokeButton == null) {
        break missingId;
      }

      id = R.id.ar_processing_layout;
      LinearLayout arProcessingLayout = ViewBindings.findChildViewById(rootView, id);
      if (arProcessingLayout == null) {
        break missingId;
      }

      id = R.id.back_to_live_video_button;
      // The typed assignment means a view of another class under this id throws ClassCastException
      // here instead of taking the missing-id path.
      BackToLiveVideoButton backToLiveVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (backToLiveVideoButton == null) {
        break missingId;
      }

      id = R.id.bar_button_annotation_erase;
      ImageButton annotationEraseButton = ViewBindings.findChildViewById(rootView, id);
      if (annotationEraseButton == null) {
        break missingId;
      }

      id = R.id.bar_button_annotation_tool;
      ImageView annotationToolImage = ViewBindings.findChildViewById(rootView, id);
      if (annotationToolImage == null) {
        break missingId;
      }

      id = R.id.bar_button_annotation_undo;
      ImageButton annotationUndoButton = ViewBindings.findChildViewById(rootView, id);
      if (annotationUndoButton == null) {
        break missingId;
      }

      id = R.id.bar_button_camera_toggle;
      ImageButton cameraToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraToggleButton == null) {
        break missingId;
      }

      id = R.id.bar_button_chat;
      // The chat slot is bound as a ConstraintLayout, and its badge and image are looked up next.
      // All three are searched from the root on their own, so whether the badge and image sit
      // inside this layout is not checked.
      ConstraintLayout chatButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatButtonLayout == null) {
        break missingId;
      }

      id = R.id.bar_button_chat_badge;
      TextView chatBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (chatBadgeText == null) {
        break missingId;
      }

      id = R.id.bar_button_chat_image;
      ImageView chatImage = ViewBindings.findChildViewById(rootView, id);
      if (chatImage == null) {
        break missingId;
      }

      id = R.id.bar_button_edit_quick_knowledge;
      ImageButton editQuickKnowledgeButton = ViewBindings.findChildViewById(rootView, id);
      if (editQuickKnowledgeButton == null) {
        break missingId;
      }

      id = R.id.bar_button_hangup_menu;
      ImageButton hangupMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (hangupMenuButton == null) {
        break missingId;
      }

      id = R.id.bar_button_main_menu;
      ImageButton mainMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (mainMenuButton == null) {
        break missingId;
      }

      id = R.id.bar_button_merge;
      LinearLayout mergeButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (mergeButtonLayout == null) {
        break missingId;
      }

      id = R.id.bar_button_merge_image;
      ImageView mergeImage = ViewBindings.findChildViewById(rootView, id);
      if (mergeImage == null) {
        break missingId;
      }

      id = R.id.bar_button_mic;
      ImageButton micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
        break missingId;
      }

      id = R.id.bar_button_participants_menu;
      ImageButton participantsMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (participantsMenuButton == null) {
        break missingId;
      }

      id = R.id.bar_button_quick_knowledge;
      ImageButton quickKnowledgeButton = ViewBindings.findChildViewById(rootView, id);
      if (quickKnowledgeButton == null) {
        break missingId;
      }

      id = R.id.bar_button_share;
      LinearLayout shareButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareButtonLayout == null) {
        break missingId;
      }

      id = R.id.bar_button_share_image;
      ImageView shareImage = ViewBindings.findChildViewById(rootView, id);
      if (shareImage == null) {
        break missingId;
      }

      // The bar frames are looked up after the bar buttons. Because every lookup searches the
      // whole tree, the order only decides which id is reported when several views are missing.
      id = R.id.bar_primary;
      FrameLayout primaryBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (primaryBarFrame == null) {
        break missingId;
      }

      id = R.id.bar_secondary;
      FrameLayout secondaryBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (secondaryBarFrame == null) {
        break missingId;
      }

      id = R.id.button_share_camera;
      Button shareCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (shareCameraButton == null) {
        break missingId;
      }

      id = R.id.call_quality_button;
      Button callQualityButton = ViewBindings.findChildViewById(rootView, id);
      if (callQualityButton == null) {
        break missingId;
      }

      id = R.id.call_quality_button_container;
      FrameLayout callQualityButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (callQualityButtonContainer == null) {
        break missingId;
      }

      // Optional view: may be absent in some layout variants
      Guideline centerHorizontalGuideline = ViewBindings.findChildViewById(rootView, R.id.center_horizontal_guideline);

      // id is reassigned here. The optional guideline lookup just above left id at
      // call_quality_button_container, which does no harm only because that lookup never breaks.
      id = R.id.clear_shared_content_button;
      Button clearSharedContentButton = ViewBindings.findChildViewById(rootView, id);
      if (clearSharedContentButton == null) {
        break missingId;
      }

      id = R.id.clear_shared_content_button_holder;
      FrameLayout clearSharedContentButtonHolder = ViewBindings.findChildViewById(rootView, id);
      if (clearSharedContentButtonHolder == null) {
        break missingId;
      }

      id = R.id.doc_sharing_controls;
      LinearLayout docSharingControls = ViewBindings.findChildViewById(rootView, id);
      if (docSharingControls == null) {
        break missingId;
      }

      id = R.id.doc_sharing_page_number;
      TextView docSharingPageNumber = ViewBindings.findChildViewById(rootView, id);
      if (docSharingPageNumber == null) {
        break missingId;
      }

      id = R.id.f2f_navagation_layout;
      LinearLayout f2fNavigationLayout = ViewBindings.findChildViewById(rootView, id);
      if (f2fNavigationLayout == null) {
        break missingId;
      }

      id = R.id.f2f_navigation_container;
      LinearLayout f2fNavigationContainer = ViewBindings.findChildViewById(rootView, id);
      if (f2fNavigationContainer == null) {
        break missingId;
      }

      // Included layouts are found as plain View and then wrapped. Only the include's presence is
      // checked here; its inner views are left to InCallStatsBinding.bind.
      id = R.id.in_call_stats_view;
      View inCallStatsView = ViewBindings.findChildViewById(rootView, id);
      if (inCallStatsView == null) {
        break missingId;
      }
      // The nested binding, not the found view, is what goes to the constructor.
      InCallStatsBinding binding_inCallStatsView = InCallStatsBinding.bind(inCallStatsView);

      id = R.id.input_frame;
      FrameLayout inputFrame = ViewBindings.findChildViewById(rootView, id);
      if (inputFrame == null) {
        break missingId;
      }

      id = R.id.main_fragment_container;
      ConstraintLayout mainFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainFragmentContainer == null) {
        break missingId;
      }

      id = R.id.markup_mode_button;
      Button markupModeButton = ViewBindings.findChildViewById(rootView, id);
      if (markupModeButton == null) {
        break missingId;
      }

      id = R.id.navigate_f2f_left;
      AppCompatImageView navigateF2fLeft = ViewBindings.findChildViewById(rootView, id);
      if (navigateF2fLeft == null) {
        break missingId;
      }

      id = R.id.navigate_f2f_right;
      AppCompatImageView navigateF2fRight = ViewBindings.findChildViewById(rootView, id);
      if (navigateF2fRight == null) {
        break missingId;
      }

      id = R.id.navigation_mode_btn;
      Button navigationModeButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationModeButton == null) {
        break missingId;
      }

      id = R.id.network_indicator_view;
      NetworkIndicatorView networkIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (networkIndicatorView == null) {
        break missingId;
      }

      id = R.id.no_shared_content_frame;
      FrameLayout noSharedContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (noSharedContentFrame == null) {
        break missingId;
      }

      id = R.id.notification_layout;
      LinearLayout notificationLayout = ViewBindings.findChildViewById(rootView, id);
      if (notificationLayout == null) {
        break missingId;
      }

      id = R.id.on_screen_button_camera_swap;
      ImageButton onScreenCameraSwapButton = ViewBindings.findChildViewById(rootView, id);
      if (onScreenCameraSwapButton == null) {
        break missingId;
      }

      id = R.id.on_screen_button_freeze;
      ImageButton onScreenFreezeButton = ViewBindings.findChildViewById(rootView, id);
      if (onScreenFreezeButton == null) {
        break missingId;
      }

      id = R.id.on_screen_button_screen_capture;
      ImageButton onScreenScreenCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (onScreenScreenCaptureButton == null) {
        break missingId;
      }

      // Each page image has its own id and its own required check, so a layout with fewer than
      // three page views cannot be bound.
      id = R.id.page0;
      AppCompatImageView page0 = ViewBindings.findChildViewById(rootView, id);
      if (page0 == null) {
        break missingId;
      }

      id = R.id.page1;
      AppCompatImageView page1 = ViewBindings.findChildViewById(rootView, id);
      if (page1 == null) {
        break missingId;
      }

      id = R.id.page2;
      AppCompatImageView page2 = ViewBindings.findChildViewById(rootView, id);
      if (page2 == null) {
        break missingId;
      }

      id = R.id.pdf_view;
      PDFView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      id = R.id.qko_select_container;
      QkoContainer qkoSelectContainer = ViewBindings.findChildViewById(rootView, id);
      if (qkoSelectContainer == null) {
        break missingId;
      }

      id = R.id.record_icon;
      ImageView recordIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordIcon == null) {
        break missingId;
      }

      id = R.id.record_view;
      LinearLayout recordView = ViewBindings.findChildViewById(rootView, id);
      if (recordView == null) {
        break missingId;
      }

      id = R.id.render_frame_view_pager;
      ViewPager2 renderFrameViewPager = ViewBindings.findChildViewById(rootView, id);
      if (renderFrameViewPager == null) {
        break missingId;
      }

      // The second included layout, found as a plain View and wrapped in the same way as
      // in_call_stats_view.
      id = R.id.screen_sharing_view;
      View screenSharingView = ViewBindings.findChildViewById(rootView, id);
      if (screenSharingView == null) {
        break missingId;
      }
      // Built only after the include is found, so a missing include reports screen_sharing_view
      // rather than failing inside the nested bind.
      SelfScreenSharingBannerBinding binding_screenSharingView = SelfScreenSharingBannerBinding.bind(screenSharingView);

      id = R.id.settings_fragment_container;
      FrameLayout settingsFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsFragmentContainer == null) {
        break missingId;
      }

      id = R.id.shutter_view;
      View shutterView = ViewBindings.findChildViewById(rootView, id);
      if (shutterView == null) {
        break missingId;
      }

      id = R.id.telestration_menu_container;
      LinearLayout telestrationMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (telestrationMenuContainer == null) {
        break missingId;
      }

      id = R.id.telestration_selected_background;
      ImageView telestrationSelectedBackground = ViewBindings.findChildViewById(rootView, id);
      if (telestrationSelectedBackground == null) {
        break missingId;
      }

      id = R.id.telestration_selected_bar;
      View telestrationSelectedBar = ViewBindings.findChildViewById(rootView, id);
      if (telestrationSelectedBar == null) {
        break missingId;
      }

      id = R.id.telestration_wrapper;
      FrameLayout telestrationWrapper = ViewBindings.findChildViewById(rootView, id);
      if (telestrationWrapper == null) {
        break missingId;
      }

      id = R.id.three_d_label;
      TextView threeDLabel = ViewBindings.findChildViewById(rootView, id);
      if (threeDLabel == null) {
        break missingId;
      }

      id = R.id.three_d_processing_ellipsis;
      TextView threeDProcessingEllipsis = ViewBindings.findChildViewById(rootView, id);
      if (threeDProcessingEllipsis == null) {
        break missingId;
      }

      id = R.id.upload_cancel_button;
      AppCompatButton uploadCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadCancelButton == null) {
        break missingId;
      }

      id = R.id.video_source_preview;
      VideoSourcePreviewView videoSourcePreview = ViewBindings.findChildViewById(rootView, id);
      if (videoSourcePreview == null) {
        break missingId;
      }

      id = R.id.waiting_for_video_progress;
      ProgressBar waitingForVideoProgress = ViewBindings.findChildViewById(rootView, id);
      if (waitingForVideoProgress == null) {
        break missingId;
      }

      id = R.id.waiting_for_video_text;
      TextView waitingForVideoText = ViewBindings.findChildViewById(rootView, id);
      if (waitingForVideoText == null) {
        break missingId;
      }

      // Last required lookup. Once it passes, every required child is non-null and the binding can
      // be built.
      id = R.id.waitingForVideos;
      RelativeLayout waitingForVideos = ViewBindings.findChildViewById(rootView, id);
      if (waitingForVideos == null) {
        break missingId;
      }

      // Reached only when every required lookup has succeeded. The ConstraintLayout cast of
      // rootView happens here, so a wrong root type surfaces only after all children were found.
      // Arguments must stay in the constructor's parameter order, with the two nested bindings in
      // place of their included views.
      return new InCallBinding((ConstraintLayout) rootView, chooseDocumentButton,
          choosePhotoSolidButton, choosePhotoStrokeButton, sourceSelectionDialog,
          sourceSelectionText, startVideoButton, takePhotoSolidButton,
          takePhotoStrokeButton, arProcessingLayout, backToLiveVideoButton,
          annotationEraseButton, annotationToolImage, annotationUndoButton,
          cameraToggleButton, chatButtonLayout,
          chatBadgeText, chatImage, editQuickKnowledgeButton, hangupMenuButton, mainMenuButton,
          mergeButtonLayout, mergeImage,
          micButton, participantsMenuButton, quickKnowledgeButton, shareButtonLayout, shareImage,
          primaryBarFrame,
          secondaryBarFrame, shareCameraButton, callQualityButton, callQualityButtonContainer,
          centerHorizontalGuideline, clearSharedContentButton, clearSharedContentButtonHolder,
          docSharingControls, docSharingPageNumber, f2fNavigationLayout, f2fNavigationContainer,
          binding_inCallStatsView, inputFrame, mainFragmentContainer, markupModeButton,
          navigateF2fLeft, navigateF2fRight, navigationModeButton, networkIndicatorView,
          noSharedContentFrame, notificationLayout, onScreenCameraSwapButton, onScreenFreezeButton,
          onScreenScreenCaptureButton, page0, page1, page2, pdfView, qkoSelectContainer, recordIcon,
          recordView, renderFrameViewPager, binding_screenSharingView, settingsFragmentContainer,
          shutterView, telestrationMenuContainer, telestrationSelectedBackground,
          telestrationSelectedBar, telestrationWrapper, threeDLabel, threeDProcessingEllipsis,
          uploadCancelButton, videoSourcePreview, waitingForVideoProgress, waitingForVideoText,
          waitingForVideos);
    }
    // Shared failure path for every break, with id holding the first missing view's id. Example:
    // if everything up to waiting_for_video_text is present but waitingForVideos is not, id is
    // R.id.waitingForVideos and the message ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // Uses the same exception type and message prefix as requireView, so failures from bind and
    // from the constructor's own lookups read alike.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
