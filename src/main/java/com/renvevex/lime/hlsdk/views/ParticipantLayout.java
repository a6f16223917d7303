/*
 * Builds the on-screen arrangement of call participants inside a ConstraintLayout, and the
 * PartyMode picks one of three arrangements: full-size remote tiles with a delayed self-view in
 * the top-end corner, up to four quadrant tiles around two 50% guidelines, or the render surface
 * alone. Every update goes through updateLayoutState. It cancels any pending self-view post, wipes
 * all children and recreates the guidelines, then adds a FrameLayout for each shown participant,
 * positions it with a ConstraintSet and fills it through fillParticipantLayout. The guidelines and
 * pipHandler are shared state that the placement methods and the delayed post depend on.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Constraints;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.MediaUtils;
import com.renvevex.lime.hlsdk.models.gss.B;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import timber.log.Timber;

public class ParticipantLayout extends ConstraintLayout {
	/**
	 * THREE_PARTY and MULTI_PARTY are handled the same way, both through the quadrant grid; COOP
	 * shows only the render surface.
	 */
	public enum PartyMode {TWO_PARTY, THREE_PARTY, MULTI_PARTY, COOP}
	public RenderSurfaceView renderSurface;
	public Guideline verticalGuideline, horizontalGuideline;

	/**
	 * Read by addPiPView only when the delayed post actually runs, so changing it also affects a
	 * self-view still waiting in pipHandler.
	 */
	public boolean showPiPView=true;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs this view.
	 */
	private final Handler pipHandler = new Handler();

	/**
	 * Used to programmatically create an instance of this view.
	 */
	public ParticipantLayout(Context context) {
		super(context);
		setup(context);
	}

	public ParticipantLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}


	private void setup(@NonNull Context context) {
		// Removing every child first makes setup double as the reset for each relayout. New
		// guidelines with newly generated ids are created on each call, so quadrant constraints
		// must be built after this call and never kept across it.
		removeAllViews();
		Timber.d(">>andrsdk-393 setup");
		// Creating the vertical center guideline
		verticalGuideline = new Guideline(getContext());
		LayoutParams verLayoutParams = new Constraints.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		verLayoutParams.orientation = LayoutParams.VERTICAL;
		verticalGuideline.setLayoutParams(verLayoutParams);
		verticalGuideline.setId(View.generateViewId());
		// A percent of 0.5 puts the guideline in the middle; the quadrant constraints split the
		// view at these two lines.
		verticalGuideline.setGuidelinePercent(0.5f);
		addView(verticalGuideline);

		// Creating the horizontal center guideline
		horizontalGuideline = new Guideline(getContext());
		LayoutParams horLayoutParams = new Constraints.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		horLayoutParams.orientation = LayoutParams.HORIZONTAL;
		horizontalGuideline.setLayoutParams(horLayoutParams);
		horizontalGuideline.setId(View.generateViewId());
		horizontalGuideline.setGuidelinePercent(0.5f);
		addView(horizontalGuideline);
	}

	public void onLayoutUpdated(){}

	/**
	 * Maps progress of the participant status events to display changes.
	 *
	 * @param bList List of participants to be rendered.
	 * @param partyMode Party mode in the list of participants to be rendered.
	 */
	public void updateParticipantStreams(List<B> bList, PartyMode partyMode) {
		Timber.d(">>andrsdk-393 updateParticipantStreams");
		updateLayoutState(bList, partyMode);
	}

	public void bindRenderSurface(RenderSurfaceView renderSurfaceView, PartyMode partyMode) {
		renderSurface = renderSurfaceView;
		// An empty list leaves only the guidelines, plus the surface itself when partyMode is
		// COOP; in other modes the stored surface is shown only by a later COOP update.
		updateLayoutState(new ArrayList<>(), partyMode);
	}

	public final void updateLayoutState(List<B> bList, @NonNull PartyMode partyMode) {
		Timber.d(">>andrsdk-398 updateLayoutState");
		// Cancelled before the rebuild so a 500 ms self-view post from an earlier
		// setupTwoPartyView cannot attach to the fresh layout.
		pipHandler.removeCallbacksAndMessages(null);
		setup(getContext());
		// The view of any entry whose a() matches the local participant id is detached from
		// whatever holds it, because a View that still has a parent cannot be added to a new
		// container below.
		for (B p : bList) {
			if (p.a().equals(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId())) {
				if (p.b() != null){
					removeViewConstraints(p.b());
				}
			}
		}
		for (B p : bList) {
			Timber.d(p.toString());
		}
		switch (partyMode) {
			case TWO_PARTY:
				setupTwoPartyView(bList);
			break;
			case THREE_PARTY:
			case MULTI_PARTY:
				setupFourPartyView(bList);
			break;
			case COOP:
				addRenderSurfaceView();
			break;
		}
	}


	/*#############   RENDER SURFACE VIEW BELOW  #################*/

	public final void addRenderSurfaceView() {
		//Add render surface view
		if(renderSurface != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			renderSurface.setLayoutParams(params);
			renderSurface.setId(View.generateViewId());
			addView(renderSurface);
		}
	}


	/*#############   TWO PARTY VIEW BELOW  #################*/
	private void setupTwoPartyView (@NonNull List<B> bList) {
		Timber.d(">>andrsdk-410 setupTwoPartyView");
		StateParticipant localParticipant = HLGssVideoManager.INSTANCE.getLocalParticipant();
		// Falls back to an empty id when there is no local participant, so no entry matches it.
		String localUserId = null != localParticipant? localParticipant.getParticipantId(): "";
		for (B p : bList) {
			// Each non-local entry gets its own frame pinned to all four parent edges. With two or
			// more remote entries the frames overlap, and the last one added is drawn on top.
			if (!p.a().equals(localUserId)) {
				FrameLayout topLayout = new FrameLayout(getContext());
				topLayout.setId(View.generateViewId());
				addView(topLayout);
				ConstraintSet set = fillConstraints(topLayout.getId());
				set.applyTo(this);
				fillParticipantLayout(p, topLayout);
			}
		}
		//add the local user as pip view after a 500 ms delay
		Handler handler = pipHandler;
		// The self-view is added 500 ms later and only when the local role is FACE_TO_FACE. The
		// local id is read again at run time, while bList is the list captured when the post was
		// scheduled.
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				String localUserId =HLGssVideoManager.INSTANCE.getLocalParticipant() != null ? HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId() : "";
				if(HLGssVideoManager.INSTANCE.getLocalRoleType().getValue() == RoleType.FACE_TO_FACE) {
					for (B p : bList) {
						if (p.a().equals(localUserId)) {
							addPiPView(p);
						}
					}
				}
			}
		}, 500);
	}

	//This method add render layout to constraint root view for pip view
	public final void addPiPView(@NonNull B p) {
		// Returns before anything is inflated, so a disabled self-view adds no empty container.
		if(!showPiPView){
			Timber.d("addPiPView is disabled");
			return;
		}
		Timber.d(">>andrsdk-410 addPipView");
		View renderLayout = inflate(getContext(), R.layout.self_view_pip_layout, null);
		renderLayout.setId(View.generateViewId());
		addView(renderLayout);

		View view = p.b();
		if (view != null) {
			// Its old holder is emptied first because the view may still sit in a tile from the
			// previous layout.
			removeViewConstraints(view);
			FrameLayout renderLayoutVideoContainer = renderLayout.findViewById(R.id.video_container);
			renderLayoutVideoContainer.addView(view);
		}

		((TextView)renderLayout.findViewById(R.id.user_name)).setText(p.getName());
		((FrameLayout) renderLayout.findViewById(R.id.avatar_holder)).addView(createAvatarView(p));

		// pipConstraints clones the live constraints, so applying it keeps the tiles already
		// placed.
		pipConstraints(renderLayout.getId()).applyTo(this);
	}


	/*#############   FOUR PARTY VIEW BELOW  #################*/

	private void setupFourPartyView(@NonNull List<B> bList) {
		// Entries fill quadrants in list order: top-left, top-right, bottom-left, bottom-right.
		// For example, three entries leave bottom-right empty, and a fifth or later entry is never
		// shown. Unlike the two-party path, the local entry is not skipped here.
		ListIterator<B> it = bList.listIterator();
		if (it.hasNext()) {
			B p = it.next();
			addTopLeftParticipant(p);
		}
		if (it.hasNext()) {
			B p = it.next();
			addTopRightParticipant(p);
		}
		if (it.hasNext()) {
			B p = it.next();
			addBottomLeftParticipant(p);
		}
		if (it.hasNext()) {
			B p = it.next();
			addBottomRightParticipant(p);
		}
	}

	//This handles remote user view for multi party
	public final void addTopLeftParticipant(@NonNull B p) {
		FrameLayout topLeftLayout = new FrameLayout(getContext());
		topLeftLayout.setId(View.generateViewId());
		// The frame must be a child with an id before its ConstraintSet is applied, since
		// constraints are keyed by view id; the other three add methods follow the same order.
		addView(topLeftLayout);
		ConstraintSet set = topLeftConstraints(topLeftLayout.getId());
		set.applyTo(this);
		fillParticipantLayout(p, topLeftLayout);
	}

	//This handles remote user view for multi party
	public final void addTopRightParticipant(@NonNull B p) {
		FrameLayout topRightLayout = new FrameLayout(getContext());
		topRightLayout.setId(View.generateViewId());
		addView(topRightLayout);
		ConstraintSet set = topRightConstraints(topRightLayout.getId());
		set.applyTo(this);
		fillParticipantLayout(p, topRightLayout);
	}

	//This handles remote user view for multi party
	public final void addBottomLeftParticipant(@NonNull B p) {
		FrameLayout bottomLeftLayout1 = new FrameLayout(getContext());
		bottomLeftLayout1.setId(View.generateViewId());
		addView(bottomLeftLayout1);
		ConstraintSet set = bottomLeftConstraints(bottomLeftLayout1.getId());
		set.applyTo(this);
		fillParticipantLayout(p, bottomLeftLayout1);
	}

	//This handles remote user view for multi party
	public final void addBottomRightParticipant(@NonNull B p) {
		FrameLayout bottomRightLayout = new FrameLayout(getContext());
		bottomRightLayout.setId(View.generateViewId());
		addView(bottomRightLayout);
		ConstraintSet set = bottomRightConstraints(bottomRightLayout.getId());
		set.applyTo(this);
		fillParticipantLayout(p, bottomRightLayout);
	}



	//inflate avatar view and fill the actual frame remote user or local user thumbnail
	public final void fillParticipantLayout(@NonNull B p, @NonNull FrameLayout frameLayout) {
		// Layers are stacked in adding order: a black full-size background holding the centred
		// avatar, then the video view over it, then the name label. The avatar therefore shows
		// only where there is no video view.
		FrameLayout avatarHolder = createAvatarView(p);

		//Black background frame behind the avatar
		FrameLayout backgroundBlackFrame = new FrameLayout(getContext());
		backgroundBlackFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		backgroundBlackFrame.setBackgroundColor(Color.BLACK);
		backgroundBlackFrame.addView(avatarHolder);

		frameLayout.addView(backgroundBlackFrame);

		View view = p.b();
		if (null != view) {
			// Only non-local views are stretched to fill the tile; the local view keeps the layout
			// params it already has.
			if(!p.a().equals(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId())) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				view.setLayoutParams(params);
			}
			removeViewConstraints(view);
			frameLayout.addView(view);
		}
		String userName = p.getName();
		//Mark anonymous participants that were given a custom name as external users
		if(p.a().length() > 3 &&  TextUtils.equals(TextUtils.substring(p.a(), 0, 4), "anon")){
			if(!TextUtils.isEmpty(userName) && !TextUtils.equals(TextUtils.substring(userName,0,Math.max(0, userName.length()-2)),"Anonymous")){
				userName += " " + getResources().getString(R.string.external_user);
			}
		}
		// A null or empty name gets no label.
		if (!TextUtils.isEmpty(userName)) {
			TextView name = createNameLabel(userName);
			frameLayout.addView(name);
		}
	}

	///This method takes participant data object as input and return avatar view
	public final @NonNull FrameLayout createAvatarView(@NonNull B p) {
		FrameLayout avatarHolder = new FrameLayout(getContext());
		avatarHolder.setId(View.generateViewId());
		MediaUtils.getInstance().setAvatar(getContext(), avatarHolder, p);
		// The size is read in pixels from avatar_placeholder_size, and CENTER gravity keeps the
		// holder in the middle of its frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.avatar_placeholder_size),  (int)getResources().getDimension(R.dimen.avatar_placeholder_size));
		params.gravity = Gravity.CENTER;
		avatarHolder.setLayoutParams(params);
		return avatarHolder;
	}

	//This method inflates user name view above the view
	public final @NonNull TextView createNameLabel(@NonNull String userName) {
		TextView name = new TextView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins((int)getResources().getDimension(R.dimen.dimen_8), (int)getResources().getDimension(R.dimen.dimen_8), (int)getResources().getDimension(R.dimen.dimen_8), (int)getResources().getDimension(R.dimen.dimen_8));
		// Sits in the bottom-start corner of the tile, inset by dimen_8 on every side.
		params.gravity = Gravity.START | Gravity.BOTTOM;
		name.setLayoutParams(params);
		name.setId(View.generateViewId());
		name.setAlpha(0.87f);
		name.setShadowLayer(2, 2, 2, ContextCompat.getColor(getContext(), android.R.color.black));
		name.setSingleLine(true);
		name.setText(userName);
		name.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOnSurface));
		// The size is in scaled pixels, the TextView default unit; long names stay on one line and
		// are cut with an ellipsis at the end.
		name.setTextSize(18);
		name.setEllipsize(TextUtils.TruncateAt.END);
		return name;
	}

	/*#############   CONSTRAINTS BELOW  #################*/

	public final @NonNull ConstraintSet pipConstraints(int id) {
		// Cloning copies the current constraints of all children, so the other tiles keep their
		// placement. The id is then pinned to the top and end edges at wrap-content size, inset by
		// pip_margin on both.
		ConstraintSet set = new ConstraintSet();
		set.clone(this);
		set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
		set.constrainWidth(id, ConstraintSet.WRAP_CONTENT);
		set.constrainHeight(id, ConstraintSet.WRAP_CONTENT);
		set.setMargin(id, ConstraintSet.END, (int)getResources().getDimension(R.dimen.pip_margin));
		set.setMargin(id, ConstraintSet.TOP, (int)getResources().getDimension(R.dimen.pip_margin));
		return set;
	}

	public final @NonNull ConstraintSet topLeftConstraints(int id) {
		// Unlike pipConstraints, this starts from an empty set that holds only the new tile. The
		// tile is bounded by the parent edges and the two centre guidelines; the other three
		// quadrant methods mirror this.
		ConstraintSet set = new ConstraintSet();
		set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
		set.connect(id, ConstraintSet.END, verticalGuideline.getId(), ConstraintSet.END);
		set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		set.connect(id, ConstraintSet.BOTTOM, horizontalGuideline.getId(), ConstraintSet.BOTTOM);
		return set;
	}

	public final @NonNull ConstraintSet topRightConstraints(int id) {
		ConstraintSet set = new ConstraintSet();
		set.connect(id, ConstraintSet.START, verticalGuideline.getId(), ConstraintSet.START);
		set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
		set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		set.connect(id, ConstraintSet.BOTTOM, horizontalGuideline.getId(), ConstraintSet.BOTTOM);
		return set;
	}

	public final @NonNull ConstraintSet bottomLeftConstraints(int id) {
		ConstraintSet set = new ConstraintSet();
		set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
		set.connect(id, ConstraintSet.END, verticalGuideline.getId(), ConstraintSet.END);
		set.connect(id, ConstraintSet.TOP, horizontalGuideline.getId(), ConstraintSet.TOP);
		set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		return set;
	}

	public final @NonNull ConstraintSet bottomRightConstraints(int id) {
		ConstraintSet set = new ConstraintSet();
		set.connect(id, ConstraintSet.START, verticalGuideline.getId(), ConstraintSet.START);
		set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
		set.connect(id, ConstraintSet.TOP, horizontalGuideline.getId(), ConstraintSet.TOP);
		set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		return set;
	}

	public final @NonNull ConstraintSet fillConstraints(int id) {
		// Pins the id to all four parent edges; used for each remote tile in two-party mode.
		ConstraintSet set = new ConstraintSet();
		set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
		set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
		set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		return set;
	}

	//Utility method to delete reference of renderlayout child or stream view when deleting or making changes to renderlayout view
	public final void removeViewConstraints(@NonNull View view) {
		// Empties the whole parent, not just this view, so siblings such as the black background
		// and name label go with it. The view's id is then cleared from this layout's constraints
		// so it carries no old placement into its next container.
		ViewParent viewParent = view.getParent();
		if(viewParent instanceof ViewGroup){
			((ViewGroup)viewParent).removeAllViews();
		}
		ConstraintSet set = new ConstraintSet();
		set.clone(this);
		set.clear(view.getId());
		set.applyTo(this);
	}

	public void setShowPiPView(boolean showPiPView) {
		this.showPiPView = showPiPView;
	}
}
