/*
 * Binds one participant row layout, a CardView root holding an avatar frame, host and name text
 * views and a mute image. Both inflate methods inflate the layout and pass its root to bind. bind
 * looks up the four children by id in order, then casts the root to CardView and builds the
 * holder. If a child is missing, it throws a NullPointerException naming the first missing id.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuRowLayoutBinding implements ViewBinding {
  @NonNull
  public final CardView rootLayout;

  @NonNull
  public final FrameLayout participantAvatar;

  @NonNull
  public final TextView participantIsHost;

  /**
   * The lookup returns whatever view carries the id. A view of a different type fails at the
   * assignment in bind with ClassCastException.
   */
  @NonNull
  public final AppCompatImageView participantMute;

  @NonNull
  public final TextView participantName;

  public ParticipantMenuRowLayoutBinding(@NonNull CardView rootLayout,
      @NonNull FrameLayout participantAvatar, @NonNull TextView participantIsHost,
      @NonNull AppCompatImageView participantMute, @NonNull TextView participantName) {
    this.rootLayout = rootLayout;
    this.participantAvatar = participantAvatar;
    this.participantIsHost = participantIsHost;
    this.participantMute = participantMute;
    this.participantName = participantName;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public CardView getRootLayout() {
    return rootLayout;
  }

  @NonNull
  public static ParticipantMenuRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout params from one and the row is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets it supply layout params. The add below is then
    // the only way the row joins the parent.
    View root = inflater.inflate(R.layout.participant_menu_row_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuRowLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.participant_avatar;
      FrameLayout participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      // participant_is_host and participant_name both bind TextViews, so exchanging these ids
      // compiles and fills the wrong field.
      id = R.id.participant_is_host;
      TextView participantIsHost = ViewBindings.findChildViewById(rootView, id);
      if (participantIsHost == null) {
        break missingId;
      }

      id = R.id.participant_mute;
      AppCompatImageView participantMute = ViewBindings.findChildViewById(rootView, id);
      if (participantMute == null) {
        break missingId;
      }

      id = R.id.participant_name;
      TextView participantName = ViewBindings.findChildViewById(rootView, id);
      if (participantName == null) {
        break missingId;
      }

      // A root of any type other than CardView throws ClassCastException here, once all four
      // children are found.
      return new ParticipantMenuRowLayoutBinding((CardView) rootView, participantAvatar,
          participantIsHost, participantMute, participantName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
