/*
 * Binds the options menu dialog layout, a ConstraintLayout root with fourteen required children:
 * six linear layouts, two frame layouts, two list views, two text views and two material switches.
 * The inflate methods inflate the layout and pass the root to bind. bind looks up each child by id
 * in a fixed order, stops at the first one it cannot find and throws a NullPointerException naming
 * it. Only when all fourteen are found does bind cast the root and build the holder. The holder's
 * fields are final and stay fixed for its life.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvevex.lime.hlsdk.R;

public final class OptionsMenuDialogLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final LinearLayout audioSettings;

  /**
   * bind requires both content frames, so a layout lacking either one cannot be bound at all.
   */
  @NonNull
  public final FrameLayout audioSettingsContent;

  @NonNull
  public final ListView audioSettingsList;

  @NonNull
  public final TextView audioSettingsSelection;

  @NonNull
  public final FrameLayout callQualityContent;

  @NonNull
  public final ListView callQualityList;

  @NonNull
  public final LinearLayout callQualityOption;

  @NonNull
  public final TextView callQualityText;

  @NonNull
  public final LinearLayout debugContainer;

  /**
   * debugSwitch and flashlightSwitch share the MaterialSwitch type. Swapping their ids in bind
   * would still compile and would silently bind the wrong switch.
   */
  @NonNull
  public final MaterialSwitch debugSwitch;

  @NonNull
  public final MaterialSwitch flashlightSwitch;

  @NonNull
  public final LinearLayout flashlightView;

  @NonNull
  public final LinearLayout menuContent;

  @NonNull
  public final LinearLayout minimizeCallView;

  /**
   * Arguments follow the field order. Several share a type, with LinearLayout appearing six times,
   * so the compiler will not catch two swapped neighbours.
   */
  public OptionsMenuDialogLayoutBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull LinearLayout audioSettings, @NonNull FrameLayout audioSettingsContent,
      @NonNull ListView audioSettingsList, @NonNull TextView audioSettingsSelection,
      @NonNull FrameLayout callQualityContent, @NonNull ListView callQualityList,
      @NonNull LinearLayout callQualityOption, @NonNull TextView callQualityText,
      @NonNull LinearLayout debugContainer, @NonNull MaterialSwitch debugSwitch,
      @NonNull MaterialSwitch flashlightSwitch, @NonNull LinearLayout flashlightView,
      @NonNull LinearLayout menuContent, @NonNull LinearLayout minimizeCallView) {
    this.rootLayout = rootLayout;
    this.audioSettings = audioSettings;
    this.audioSettingsContent = audioSettingsContent;
    this.audioSettingsList = audioSettingsList;
    this.audioSettingsSelection = audioSettingsSelection;
    this.callQualityContent = callQualityContent;
    this.callQualityList = callQualityList;
    this.callQualityOption = callQualityOption;
    this.callQualityText = callQualityText;
    this.debugContainer = debugContainer;
    this.debugSwitch = debugSwitch;
    this.flashlightSwitch = flashlightSwitch;
    this.flashlightView = flashlightView;
    this.menuContent = menuContent;
    this.minimizeCallView = minimizeCallView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootLayout;
  }

  @NonNull
  public static OptionsMenuDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attach, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsMenuDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so the parent only supplies layout params, then added below
    // if asked. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.options_menu_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsMenuDialogLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is reassigned before every lookup, so at the break it holds the id whose lookup failed.
    // For example, if debug_switch is absent, the nine earlier lookups succeed and the message
    // names debug_switch; flashlight_switch and the later ids are never tried.
    missingId: {
      id = R.id.audio_settings;
      LinearLayout audioSettings = ViewBindings.findChildViewById(rootView, id);
      if (audioSettings == null) {
        break missingId;
      }

      id = R.id.audio_settings_content;
      FrameLayout audioSettingsContent = ViewBindings.findChildViewById(rootView, id);
      if (audioSettingsContent == null) {
        break missingId;
      }

      id = R.id.audio_settings_list;
      ListView audioSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (audioSettingsList == null) {
        break missingId;
      }

      id = R.id.audio_settings_selection;
      TextView audioSettingsSelection = ViewBindings.findChildViewById(rootView, id);
      if (audioSettingsSelection == null) {
        break missingId;
      }

      id = R.id.call_quality_content;
      FrameLayout callQualityContent = ViewBindings.findChildViewById(rootView, id);
      if (callQualityContent == null) {
        break missingId;
      }

      id = R.id.call_quality_list;
      ListView callQualityList = ViewBindings.findChildViewById(rootView, id);
      if (callQualityList == null) {
        break missingId;
      }

      id = R.id.call_quality_option;
      LinearLayout callQualityOption = ViewBindings.findChildViewById(rootView, id);
      if (callQualityOption == null) {
        break missingId;
      }

      id = R.id.call_quality_text;
      TextView callQualityText = ViewBindings.findChildViewById(rootView, id);
      if (callQualityText == null) {
        break missingId;
      }

      id = R.id.debug_container;
      LinearLayout debugContainer = ViewBindings.findChildViewById(rootView, id);
      if (debugContainer == null) {
        break missingId;
      }

      id = R.id.debug_switch;
      MaterialSwitch debugSwitch = ViewBindings.findChildViewById(rootView, id);
      if (debugSwitch == null) {
        break missingId;
      }

      // The order of these lookups only decides which id the error names. The views found do not
      // depend on each other.
      id = R.id.flashlight_switch;
      MaterialSwitch flashlightSwitch = ViewBindings.findChildViewById(rootView, id);
      if (flashlightSwitch == null) {
        break missingId;
      }

      id = R.id.flashlight_view;
      LinearLayout flashlightView = ViewBindings.findChildViewById(rootView, id);
      if (flashlightView == null) {
        break missingId;
      }

      id = R.id.menu_content;
      LinearLayout menuContent = ViewBindings.findChildViewById(rootView, id);
      if (menuContent == null) {
        break missingId;
      }

      id = R.id.minimize_call_view;
      LinearLayout minimizeCallView = ViewBindings.findChildViewById(rootView, id);
      if (minimizeCallView == null) {
        break missingId;
      }

      // The root cast runs last, so a root that is not a ConstraintLayout is reported only after
      // every child was found.
      return new OptionsMenuDialogLayoutBinding((ConstraintLayout) rootView, audioSettings,
          audioSettingsContent, audioSettingsList, audioSettingsSelection, callQualityContent,
          callQualityList, callQualityOption, callQualityText, debugContainer, debugSwitch,
          flashlightSwitch, flashlightView, menuContent, minimizeCallView);
    }
    // getResourceName turns the numeric id into its package-qualified resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
