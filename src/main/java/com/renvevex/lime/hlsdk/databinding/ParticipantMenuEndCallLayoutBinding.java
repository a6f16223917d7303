/*
 * Binds the end-call participant menu layout, a ConstraintLayout root holding two buttons, a
 * hangup warning text, a title text, a RecyclerView and two LinearLayouts. The inflate methods
 * inflate the layout and pass the root to bind. bind looks up the seven children by id in order.
 * It throws a NullPointerException naming the first one that is missing, or else casts the root
 * and builds the holder.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuEndCallLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final Button endCallForAll;

  @NonNull
  public final TextView hangupWarning;

  @NonNull
  public final Button leaveCall;

  /**
   * Bound from the id linearLayout2, so the field name and the layout id differ. Renaming either
   * one needs the lookup in bind kept in step.
   */
  @NonNull
  public final LinearLayout actionLayout;

  @NonNull
  public final TextView participantTitle;

  @NonNull
  public final RecyclerView recyclerParticipantMenu;

  @NonNull
  public final LinearLayout titlesLayout;

  /**
   * endCallForAll and leaveCall are both Buttons, so exchanging them here still compiles and binds
   * each button to the wrong field.
   */
  public ParticipantMenuEndCallLayoutBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull Button endCallForAll, @NonNull TextView hangupWarning, @NonNull Button leaveCall,
      @NonNull LinearLayout actionLayout, @NonNull TextView participantTitle,
      @NonNull RecyclerView recyclerParticipantMenu, @NonNull LinearLayout titlesLayout) {
    this.rootLayout = rootLayout;
    this.endCallForAll = endCallForAll;
    this.hangupWarning = hangupWarning;
    this.leaveCall = leaveCall;
    this.actionLayout = actionLayout;
    this.participantTitle = participantTitle;
    this.recyclerParticipantMenu = recyclerParticipantMenu;
    this.titlesLayout = titlesLayout;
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
  public static ParticipantMenuEndCallLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuEndCallLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.participant_menu_end_call_layout, parent, false);
    // The root was inflated detached, so it is added here. A true attachToParent with a null
    // parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuEndCallLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.end_call_for_all;
      Button endCallForAll = ViewBindings.findChildViewById(rootView, id);
      if (endCallForAll == null) {
        break missingId;
      }

      id = R.id.hangup_warning;
      TextView hangupWarning = ViewBindings.findChildViewById(rootView, id);
      if (hangupWarning == null) {
        break missingId;
      }

      id = R.id.leave_call;
      Button leaveCall = ViewBindings.findChildViewById(rootView, id);
      if (leaveCall == null) {
        break missingId;
      }

      // If this lookup fails, the message names linearLayout2, not actionLayout, because it
      // reports the resource name.
      id = R.id.linearLayout2;
      LinearLayout actionLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionLayout == null) {
        break missingId;
      }

      id = R.id.participant_title;
      TextView participantTitle = ViewBindings.findChildViewById(rootView, id);
      if (participantTitle == null) {
        break missingId;
      }

      // The participant menu layout holder also binds recycler_participant_menu. Each holder
      // searches only under its own root, so the same id in two layouts does not clash.
      id = R.id.recycler_participant_menu;
      RecyclerView recyclerParticipantMenu = ViewBindings.findChildViewById(rootView, id);
      if (recyclerParticipantMenu == null) {
        break missingId;
      }

      id = R.id.titles_layout;
      LinearLayout titlesLayout = ViewBindings.findChildViewById(rootView, id);
      if (titlesLayout == null) {
        break missingId;
      }

      return new ParticipantMenuEndCallLayoutBinding((ConstraintLayout) rootView, endCallForAll,
          hangupWarning, leaveCall, actionLayout, participantTitle, recyclerParticipantMenu,
          titlesLayout);
    }
    // Reached only through a break, with the first id in the order above that was not found under
    // the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
