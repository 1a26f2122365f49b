/*
 * Runs a horizontal strip of member rows inside the activity's layout. It finds its views through
 * the activity, feeds a MemberListAdapter, and turns taps on the add button, the view-all button
 * and the member rows into HomeController calls. Callers set the list once with setMembers and
 * then report each change by index through the notifyMember methods, which works only while those
 * indexes match the list the adapter holds. setSelected and notifyMemberURLStateChanged look the
 * member up in the shared follow type list instead. showList and showEmpty switch between the list
 * and the empty text, and release clears the views and references.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.droid.widget.LinearLayoutManagerExt;
import com.velrodor.falcontrack.controllers.HomeController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.MemberDTO;

final class FollowListView implements View.OnClickListener {

    private View followLayout;
    private TextView emptyView;
    private ImageView viewAllButton;
    private ImageView addUserButton;
    /**
     * Package-visible so a posted ScrollToMemberRunnable can read it when it runs; release sets it
     * to null.
     */
    CloseableRecyclerView recyclerView;
    private HomeController controller;
    private HomeActivity activity;
    private MemberQuickInfoView quickInfoView;
    private MemberListAdapter membersAdapter;

    /**
     * The activity's content view must already hold these ids, since every view is found through
     * activity.findViewById. This object is the click listener for both buttons and every member
     * row, so onClick tells them apart by view id.
     */
    FollowListView(HomeActivity activity , HomeController controller) {
        super();
        this.activity = activity;
        this.controller = controller;
        followLayout = findView(R.id.home_follow_layout);
        recyclerView = (CloseableRecyclerView)findView(R.id.recycler_view);
        LinearLayoutManagerExt layoutManager = new LinearLayoutManagerExt(
                this.activity.getApplicationContext(),
                LinearLayoutManager.HORIZONTAL , false);
        recyclerView.setLayoutManager(layoutManager);
        membersAdapter = new MemberListAdapter(
                this.activity.getLayoutInflater() , this);
        recyclerView.setAdapter(membersAdapter);

        emptyView = (TextView)findView(R.id.empty_view);
        addUserButton = (ImageView)findView(R.id.home_follow_add_user);
        addUserButton.setOnClickListener(this);
        Context context = addUserButton.getContext();
        Drawable drawable = addUserButton.getDrawable();

        ViewCompatUtil.setDrawableTintByFix(drawable, context, R.color.color_757575);
        viewAllButton = (ImageView)findView(R.id.home_follow_view_all);
        viewAllButton.setOnClickListener(this);
        context = viewAllButton.getContext();
        drawable = viewAllButton.getDrawable();
        ViewCompatUtil.setDrawableTintByFix(drawable, context, R.color.color_757575);


        quickInfoView = new MemberQuickInfoView(
                findView(R.id.member_quick_info_layout) ,
                this.activity , this.controller , false);
    }

    private View findView(int id) {
        return activity.findViewById(id);
    }
    public void setMembers(IGenericList<MemberDTO> list) {
        membersAdapter.setItems(list);
    }

    /**
     * The member goes in as a payload, but MemberListAdapter overrides only the two-argument
     * onBindViewHolder, so RecyclerView falls back to a full rebind of that row.
     */
    final void notifyMemberChanged(int index , MemberDTO member) {
        membersAdapter.notifyItemChanged(index , member);
    }

    final void notifyMemberInserted(int index) {
        membersAdapter.notifyItemInserted(index);
    }

    final void notifyMemberRemoved(int index) {
        membersAdapter.notifyItemRemoved(index);
    }

    final void notifyMemberMoved(int from , int to) {
        membersAdapter.notifyItemMoved(from , to);
    }

    final void notifyMemberURLStateChanged(MemberDTO member) {
        // The row is found the way ScrollToMemberRunnable finds it: by the member's position in
        // the shared follow type list.
        int index = MessengerFactory.getInstance().getFollowTypeModel().getFollowTypeList().indexOf(member);
        // A member not in the list gives index -1 and is ignored, so no unrelated row is
        // refreshed.
        if (index >= 0) {
            notifyMemberChanged(index , member);
        }
    }

    final void setSelected(MemberDTO member) {
        // Posted, so the scroll runs after the pending layout; a release in between is seen by
        // the runnable.
        recyclerView.post(new ScrollToMemberRunnable(this , member));
    }


    public void setEmptyText(String text) {
        emptyView.setText(text);
    }
    public void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        followLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    public void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // "#88ffffff" is ARGB: white at alpha 0x88 (136 of 255, about 53%), so the empty text sits
        // on a half-opaque white panel, while showList uses no background.
        followLayout.setBackgroundColor(Color.parseColor("#88" + "ffffff"));
    }

    final IMemberQuickInfoView getQuickInfoView() {
        return quickInfoView;
    }
    @Override
    public final void onClick(final View view) {
        if (view.getId() ==  R.id.home_follow_add_user) {
            controller.onFollowListAddMemberClick();
        } else  if (view.getId() ==  R.id.home_follow_view_all) {
            controller.onFollowListMoreItemClick();
        } else {
            // Any other click comes from a member item, which carries its member as tag
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    // A row carrying any other tag type throws ClassCastException here, and a row
                    // with no tag passes null to the controller.
                    MemberDTO member = (MemberDTO)view.getTag();
                    controller.onFollowListMemberClick(member);
                }
            });
        }

    }

    /**
     * After this, the fields the other methods read are null. Only a posted
     * ScrollToMemberRunnable, which checks recyclerView, copes with a released object.
     */
    public final void release() {
        ViewUtils.unbindReferences(followLayout);
        ViewUtils.unbindReferences(emptyView);
        ViewUtils.unbindReferences(recyclerView);
        ViewUtils.unbindReferences(addUserButton);
        ViewUtils.unbindReferences(viewAllButton);
        followLayout = null;
        emptyView = null;
        recyclerView = null;
        addUserButton = null;
        viewAllButton = null;
        if(quickInfoView != null) {
            quickInfoView.onDestroy();
            quickInfoView = null;
        }
        activity = null;
        controller = null;
    }

}
