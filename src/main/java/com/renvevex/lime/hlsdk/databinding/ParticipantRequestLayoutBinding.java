/*
 * Binds the participant request layout, holding direct references to its accept and decline
 * buttons, its avatar, the request text and two plain views with the IDs view and view_1. inflate
 * creates the layout from its resource and passes the new root to bind. bind resolves the six
 * children in a fixed order and throws a NullPointerException naming the first ID it cannot find.
 * The root must be a ConstraintLayout, and getRoot and getRootLayout both return it.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ParticipantRequestLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView acceptButton;

  @NonNull
  public final AppCompatImageView avatar;

  @NonNull
  public final TextView declineButton;

  @NonNull
  public final TextView participantWantsToJoinText;

  /**
   * These two children are typed only as View, so callers get no widget-specific methods for them
   * without casting.
   */
  @NonNull
  public final View view;

  @NonNull
  public final View view1;

  public ParticipantRequestLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView acceptButton, @NonNull AppCompatImageView avatar,
      @NonNull TextView declineButton, @NonNull TextView participantWantsToJoinText,
      @NonNull View view, @NonNull View view1) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.avatar = avatar;
    this.declineButton = declineButton;
    this.participantWantsToJoinText = participantWantsToJoinText;
    this.view = view;
    this.view1 = view1;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ParticipantRequestLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantRequestLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the binding is always built from a detached root. When
    // asked, it then attaches the root itself with addView.
    View root = inflater.inflate(R.layout.participant_request_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantRequestLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The six lookups run in declaration order and the first null ends the search. If
    // accept_button and avatar resolve but decline_button does not, id still holds decline_button,
    // and the three later IDs are never searched.
    missingId: {
      id = R.id.accept_button;
      TextView acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.avatar;
      AppCompatImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.decline_button;
      TextView declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.participant_wants_to_join_text;
      TextView participantWantsToJoinText = ViewBindings.findChildViewById(rootView, id);
      if (participantWantsToJoinText == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.view_1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a ConstraintLayout fails here with
      // ClassCastException rather than with the missing-view message.
      return new ParticipantRequestLayoutBinding((ConstraintLayout) rootView, acceptButton, avatar,
          declineButton, participantWantsToJoinText, view, view1);
    }
    // getResourceName turns the numeric ID into its full resource name so the exception says which
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
