/*
 * Drives the chat screen's attachment picker, a panel over the activity holding a three-column
 * grid of option buttons supplied by ChatAttachmentAdapter. The show and hide methods size the
 * panel from the anchor view. On API 21 and later they reveal or collapse it with a circular
 * animation; on older versions they switch visibility at once. Grid rows report clicks to this
 * object, which passes the tapped ChatOptionsModel to the ChatController. All of these views are
 * found through the activity, not through the holder's own view v.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.animation.Animator;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.droid.widget.NpaGridLayoutManager;
import com.velrodor.messenger.controllers.ChatController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.viewmodel.ChatOptionsModel;
import com.velrodor.messenger.views.IChatAttachOptionsView;

public class ChatAttachOptionsViewWrapper extends VanilaBindableViewHolder<Integer> implements View.OnClickListener,IChatAttachOptionsView {
	private View attachmentLayout;
	private FrameLayout outerLayout;
	private CloseableRecyclerView attachmentList;
	private VisibilityAnimationListener showListener,hideListener;
	private ChatAttachmentAdapter adapter;
	private float density;
	private View anchorView;
	private ChatController chatController;
	private Animation fadeAnimation;

	public ChatAttachOptionsViewWrapper(View v, String rowId, Activity activity, ChatController controller) {
		super(v,rowId);
		this.chatController = controller;
		outerLayout = activity.findViewById(R.id.messenger_chat_attachment_layout_outer);
		attachmentLayout = activity.findViewById(R.id.messenger_chat_attachment_layout);
		attachmentList = activity.findViewById(R.id.messenger_chat_attachment_list);
		attachmentList.setLayoutManager(new NpaGridLayoutManager(activity.getApplicationContext(), 3));
		attachmentList.setHasFixedSize(true);
		adapter = new ChatAttachmentAdapter(activity.getLayoutInflater(),this);
		attachmentList.setAdapter(adapter);
		density = activity.getResources().getDisplayMetrics().density;
		fadeAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),R.anim.alpha_anim);
		showListener = new VisibilityAnimationListener(new View[]{attachmentList},View.VISIBLE);
		// Hiding ends with both the panel and its grid gone. Showing only needs to reveal the
		// grid, because the panel itself is made visible before the reveal starts.
		hideListener = new VisibilityAnimationListener(new View[]{attachmentLayout,attachmentList},View.GONE);
		anchorView = activity.findViewById(R.id.imageView);
	}

	public void showAttachOptionsPopupWithAnimation() {
		outerLayout.bringToFront();
		if(Build.VERSION.SDK_INT>=21) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)attachmentLayout.getLayoutParams();
			// getDimension returns pixels; for example, a 56 px anchor and a 16 px dimension give
			// a 40 px panel height.
			layoutParams.height = (int)(anchorView.getHeight() - anchorView.getContext().getResources().getDimension(R.dimen.dimen_8dp));
			attachmentLayout.setLayoutParams(layoutParams);
			attachmentLayout.setVisibility(View.VISIBLE);
			attachmentLayout.requestFocus();
			int cx = anchorView.getLeft()+anchorView.getRight();
			int cy = anchorView.getTop();
			// The reveal radius is the anchor's diagonal; a 48 by 36 px anchor gives 60 px.
			int radius = (int)Math.hypot(anchorView.getWidth(),anchorView.getHeight());
			Animator anim = ViewAnimationUtils.createCircularReveal(attachmentLayout, cx, cy, 0f, radius);
			anim.setDuration(250);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			// After a hide, the grid stays gone while the panel opens; showListener makes it
			// visible only once the reveal finishes.
			anim.addListener(showListener);
			anim.start();
		} else {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)attachmentLayout.getLayoutParams();
			layoutParams.height = anchorView.getHeight();
			attachmentLayout.setLayoutParams(layoutParams);
			outerLayout.setVisibility(View.VISIBLE);
			attachmentLayout.setVisibility(View.VISIBLE);
			attachmentList.setVisibility(View.VISIBLE);
			attachmentLayout.requestFocus();
		}
	}

	public void hideAttachOptionsPopupWithAnimation() {
		// The animated path runs only when the outer layout is visible; otherwise, or before API
		// 21, all three views are hidden at once.
		if ( outerLayout.getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= 21 ) {
			int cx = anchorView.getLeft() + anchorView.getRight();
			int cy = anchorView.getTop();
			int radius = (int) Math.hypot(anchorView.getWidth(), anchorView.getHeight());
			Animator anim = ViewAnimationUtils.createCircularReveal(attachmentLayout, cx, cy, radius, 0f);
			anim.setDuration(200);
			// The animated hide leaves outerLayout as it is; only the panel and the grid are set
			// gone, and only when the animation ends.
			anim.addListener(hideListener);
			anim.start();
		} else {
			outerLayout.setVisibility(View.GONE);
			attachmentLayout.setVisibility(View.GONE);
			attachmentList.setVisibility(View.GONE);
		}
	}

	public boolean getVisibilityOfAddOptionsPopup(){
		// Reports the panel rather than the outer layout, and stays true during an animated hide
		// until hideListener runs.
		return attachmentLayout.getVisibility()==View.VISIBLE;
	}

	@Override
	public void setAttachmentList(IGenericList<ChatOptionsModel> models){
		adapter.onDataSetChanged(models);
	}

	@Override
	public void onClick(View v) {
		// The clicked view is a grid row; the adapter registers this object as the click listener
		// of every row, and the row's tag holds its model.
		ChatOptionsModel model = (ChatOptionsModel)v.getTag();
		this.chatController.onAttachOptionItemClick(model);
	}

	@Override
	public void onDestroy(){
		ViewUtils.unbindReferences(anchorView);
		ViewUtils.unbindReferences(attachmentList);
		ViewUtils.unbindReferences(this.attachmentLayout);
		ViewUtils.unbindReferences(this.outerLayout);
	}

	/**
	 * Sets one fixed visibility on a fixed set of views when an animation ends, skipping a null
	 * array and null entries. Both listeners are reused across runs, and a cancelled animation
	 * changes nothing.
	 */
	static final class VisibilityAnimationListener implements Animator.AnimatorListener{
		private View[] views;
		private int visibilityOnEnd;

		public VisibilityAnimationListener(View[] views,int visibilityOnEnd) {
			this.views = views;
			this.visibilityOnEnd = visibilityOnEnd;
		}

		@Override
		public final void onAnimationStart(Animator animator) {}

		@Override
		public final void onAnimationEnd(Animator animator) {
			View v = null;
			if ( views != null ) {
				int len = views.length;
				for ( int i = 0; i < len; i++ ) {
					v = views[i];
					if ( v != null ) {
						v.setVisibility(visibilityOnEnd);
					}
				}
			}
		}

		@Override
		public final void onAnimationCancel(Animator animator) {}

		@Override
		public final void onAnimationRepeat(Animator animator) {}
	}
}
