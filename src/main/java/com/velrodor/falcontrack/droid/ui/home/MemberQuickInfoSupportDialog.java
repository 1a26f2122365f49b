/*
 * Builds a popup that shows one member's quick info, and picks one of two layouts depending on
 * whether the member model reports that member as awaiting on both the followers and the following
 * topics. Each branch inflates its view into a RelativeLayout root. When more than one member is
 * counted, it stacks a "+N MORE" footer beneath that view. It then gives the view and the host's
 * controller to a class that renders the member. Tapping the footer opens the member list screen
 * in awaiting mode. The member and count must be set through newInstance or injectModel before
 * onCreateDialog reads them.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrodor.falcontrack.controllers.AbstractMemberEventController;
import com.velrodor.falcontrack.controllers.MemberListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.velrodor.falcontrack.views.IMemberEventCallbackView;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MemberModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberQuickInfoSupportDialog extends DialogFragment {
    /**
     * Kept only in plain fields, not in the fragment arguments.
     */
    private MemberDTO member;
    private String title;
    private int memberCount;

    public static MemberQuickInfoSupportDialog newInstance(MemberDTO member, String title, int memberCount) {
        MemberQuickInfoSupportDialog frag = new MemberQuickInfoSupportDialog();
        frag.member = member;
        frag.title = title;
        frag.memberCount = memberCount;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView;
        // The dialog starts with no content; its view is set to rootLayout at the end, after one
        // branch has filled it.
        AlertDialog memberQuickInfoDialog = builder.create();

        final Activity activity = getActivity();

        RelativeLayout rootLayout = new RelativeLayout(activity.getApplicationContext());
        // Converts dp to pixels, so at density 2.0 the 176 dp height below becomes 352 px.
        final float scale = activity.getResources().getDisplayMetrics().density;

        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));


        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();
        // Both topic checks must pass for the quick info layout; if either is false, the request
        // layout in the else branch is used.
        if (memberModel.isAwaitingOnReceive(member, ChannelModel.TOPIC_TYPE_FOLLOWERS) && memberModel.isAwaitingOnReceive(member, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            dialogView = getActivity().getLayoutInflater().inflate(R.layout.home_member_quick_info_view, null);
            int height = (int) (176 * scale);
            dialogView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    height));
            rootLayout.addView(dialogView);

            CardView innerCardView = (CardView) dialogView.findViewById(R.id.follower_detail_inner_layout);
            // Removes the card's own elevation and colour so it blends into the dialog background.
            innerCardView.setCardElevation(0);
            innerCardView.setCardBackgroundColor(Color.TRANSPARENT);

            // The footer appears only for more than one member: memberCount 3 shows "+2 MORE",
            // while 1 or less shows nothing.
            if (memberCount > 1) {
                addMoreFooter(rootLayout, scale, dialogView.getId());
            }

            // The host (the parent fragment if any, else the activity) must implement IMemberEventCallbackView,
            // and its controller must be an AbstractMemberEventController, or this cast throws.
            AbstractMemberEventController memberEventController = (AbstractMemberEventController) callbackView().getController();
            MemberQuickInfoView memberQuickInfoView = new MemberQuickInfoView(dialogView, getActivity(), memberEventController, true);
            memberQuickInfoView.showMe(member);
        } else {
            // This branch uses the request layout at a fixed 164 dp, and a view holder renders it
            // instead of MemberQuickInfoView.
            dialogView = getActivity().getLayoutInflater().inflate(R.layout.member_request_dialog_view, null);
            int height = (int) (164 * scale);
            dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    height));
            rootLayout.addView(dialogView);

            if (memberCount > 1) {
                addMoreFooter(rootLayout, scale, dialogView.getId());
            }

            AbstractMemberEventController memberEventController = (AbstractMemberEventController) callbackView().getController();
            MemberQuickInfoViewHolder memberQuickInfoViewHolder = new MemberQuickInfoViewHolder(dialogView, getActivity(), memberEventController);
            memberQuickInfoViewHolder.showMe(member);
        }

        memberQuickInfoDialog.setView(rootLayout);
        memberQuickInfoDialog.setCanceledOnTouchOutside(true);
        return memberQuickInfoDialog;
    }

    /**
     * Places the footer below the view whose id is topViewId in the RelativeLayout, with 16 dp
     * margins on the left, right and bottom, and wires its tap to the member list screen.
     */
    private void addMoreFooter(RelativeLayout rootLayout, float scale, int topViewId) {

        View dialogFooterView = getActivity().getLayoutInflater().inflate(R.layout.member_notification_footer_view, null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int marginSizeInPx = (int) (16 * scale);
        layoutParams.setMargins(marginSizeInPx, 0, marginSizeInPx, marginSizeInPx);
        layoutParams.addRule(RelativeLayout.BELOW, topViewId);

        dialogFooterView.setLayoutParams(layoutParams);
        rootLayout.addView(dialogFooterView);
        TextView footerTextView = (TextView) dialogFooterView.findViewById(R.id.member_dialog_footer_text_view);
        // Subtracts one for the member already shown in the dialog.
        footerTextView.setText("+" + (memberCount - 1) + " MORE");

        dialogFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackView().hideInAppNotificationViewIfOpen();
                Intent memberList = new Intent(getActivity(), MemberListActivity.class);
                // With SINGLE_TOP, an existing MemberListActivity at the top of the stack is
                // reused rather than another copy being stacked.
                memberList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                memberList.putExtra("ARG_LAUNCH_MODE", MemberListController.LAUNCH_MODE_AWAITING_LIST);
                // The list is fetched when the footer is tapped, so it reflects the awaiting
                // members at that moment rather than the memberCount passed in.
                memberList.putExtra("ARG_MEMBER_LIST", MessengerFactory.getInstance().getFollowTypeModel().getAwaitingOnReceiveMemberList());
                startActivity(memberList);
            }
        });
    }

    private IMemberEventCallbackView callbackView() {
        // Resolved on every call: a dialog shown from a nested fragment reports to that parent
        // fragment, otherwise to the activity.
        return (IMemberEventCallbackView) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    /**
     * Updates only the member and count, leaving title as it was; the new values are read the next
     * time onCreateDialog builds the dialog.
     */
    public void injectModel(MemberDTO member, int memberCount) {
        this.member = member;
        this.memberCount = memberCount;
    }
}
