/*
 * Binds the participant detail layout, a ConstraintLayout root holding mute and remove buttons, an
 * avatar frame, a co-host switch, a data content layout, an app bar and a toolbar. Both inflate
 * methods inflate the layout and pass its root to bind. bind finds all seven children by id in a
 * fixed order and builds the holder, or throws a NullPointerException naming the first id not
 * found. participant_toolbar and topAppBar are the same ids the participant menu layout holder
 * looks up, each within its own root.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuParticipantDetailBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final Button buttonMute;

  @NonNull
  public final Button buttonRemove;

  /**
   * Only the frame is held, not any view inside it.
   */
  @NonNull
  public final FrameLayout participantAvatar;

  @NonNull
  public final MaterialSwitch participantCohostStatus;

  @NonNull
  public final LinearLayout participantDataContent;

  @NonNull
  public final AppBarLayout participantToolbar;

  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * buttonMute and buttonRemove share the Button type and lead the parameter list. Exchanging them
   * still compiles and wires each button to the other's field.
   */
  public ParticipantMenuParticipantDetailBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull Button buttonMute, @NonNull Button buttonRemove,
      @NonNull FrameLayout participantAvatar,
      @NonNull MaterialSwitch participantCohostStatus,
      @NonNull LinearLayout participantDataContent, @NonNull AppBarLayout participantToolbar,
      @NonNull MaterialToolbar topAppBar) {
    this.rootLayout = rootLayout;
    this.buttonMute = buttonMute;
    this.buttonRemove = buttonRemove;
    this.participantAvatar = participantAvatar;
    this.participantCohostStatus = participantCohostStatus;
    this.participantDataContent = participantDataContent;
    this.participantToolbar = participantToolbar;
    this.topAppBar = topAppBar;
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
  public static ParticipantMenuParticipantDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuParticipantDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.participant_menu_participant_detail, parent, false);
    // Follows a detached inflate. attachToParent true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuParticipantDetailBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.button_mute;
      Button buttonMute = ViewBindings.findChildViewById(rootView, id);
      if (buttonMute == null) {
        break missingId;
      }

      id = R.id.button_remove;
      Button buttonRemove = ViewBindings.findChildViewById(rootView, id);
      if (buttonRemove == null) {
        break missingId;
      }

      id = R.id.participant_avatar;
      FrameLayout participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      // If this switch is the only view absent, the three lookups before it succeed and the
      // exception names participant_cohost_status.
      id = R.id.participant_cohost_status;
      MaterialSwitch participantCohostStatus = ViewBindings.findChildViewById(rootView, id);
      if (participantCohostStatus == null) {
        break missingId;
      }

      id = R.id.participant_data_content;
      LinearLayout participantDataContent = ViewBindings.findChildViewById(rootView, id);
      if (participantDataContent == null) {
        break missingId;
      }

      id = R.id.participant_toolbar;
      AppBarLayout participantToolbar = ViewBindings.findChildViewById(rootView, id);
      if (participantToolbar == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // The root cast comes after all seven lookups, so a wrong root type shows as
      // ClassCastException only once every child was found.
      return new ParticipantMenuParticipantDetailBinding((ConstraintLayout) rootView, buttonMute,
          buttonRemove, participantAvatar, participantCohostStatus, participantDataContent,
          participantToolbar, topAppBar);
    }
    // Builds the resource name from the id left over from the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
