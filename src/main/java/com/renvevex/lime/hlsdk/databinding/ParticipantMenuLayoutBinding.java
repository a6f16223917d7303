/*
 * Binds the participant menu layout, a CoordinatorLayout root holding an AppBarLayout, a
 * MaterialToolbar and a RecyclerView. Inflating and binding both end in bind, which looks up
 * participant_toolbar, recycler_participant_menu and topAppBar in that order. It stops at the
 * first one absent and throws a NullPointerException naming it, or else casts the root and builds
 * the holder.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuLayoutBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootLayout;

  /**
   * The lookup searches below the root, so topAppBar is found whether or not it sits inside this
   * app bar.
   */
  @NonNull
  public final AppBarLayout participantToolbar;

  @NonNull
  public final RecyclerView recyclerParticipantMenu;

  @NonNull
  public final MaterialToolbar topAppBar;

  public ParticipantMenuLayoutBinding(@NonNull CoordinatorLayout rootLayout,
      @NonNull AppBarLayout participantToolbar,
      @NonNull RecyclerView recyclerParticipantMenu, @NonNull MaterialToolbar topAppBar) {
    this.rootLayout = rootLayout;
    this.participantToolbar = participantToolbar;
    this.recyclerParticipantMenu = recyclerParticipantMenu;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public CoordinatorLayout getRootLayout() {
    return rootLayout;
  }

  @NonNull
  public static ParticipantMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, so a given parent only lends layout params and the add
    // below is the only attach step.
    View root = inflater.inflate(R.layout.participant_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.participant_toolbar;
      AppBarLayout participantToolbar = ViewBindings.findChildViewById(rootView, id);
      if (participantToolbar == null) {
        break missingId;
      }

      id = R.id.recycler_participant_menu;
      RecyclerView recyclerParticipantMenu = ViewBindings.findChildViewById(rootView, id);
      if (recyclerParticipantMenu == null) {
        break missingId;
      }

      // This id is camel case, unlike the others. The lookup goes by the R constant, so the field
      // name topAppBar has no bearing on it.
      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // A root that is not a CoordinatorLayout throws ClassCastException here, after all three
      // children were found.
      return new ParticipantMenuLayoutBinding((CoordinatorLayout) rootView, participantToolbar,
          recyclerParticipantMenu, topAppBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
