/*
 * A dialog fragment that shows quick details for one member, with a "+N MORE" footer when more
 * members are waiting. onCreateDialog picks one of two layouts. If the member awaits on both the
 * followers and the following topics, a flattened quick-info card is used; otherwise a request
 * view is used. Both layouts are backed by the hosting activity's controller. The footer hides any
 * in-app notification and opens MemberListActivity with the awaiting member list.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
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

public class MemberQuickInfoDialog extends DialogFragment {

    /**
     * These fields are set directly by newInstance or injectModel and are read when the dialog is
     * built.
     */
    private MemberDTO member;
    private String label;
    private int memberCount;


    public static MemberQuickInfoDialog newInstance(MemberDTO member, String label, int memberCount) {
        MemberQuickInfoDialog dialog = new MemberQuickInfoDialog();
        dialog.member = member;
        dialog.label = label;
        dialog.memberCount = memberCount;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        Activity activity = getActivity();
        RelativeLayout relativeLayout = new RelativeLayout(activity.getApplicationContext());
        // Density converts dp to pixels for the fixed heights and margins below. For example,
        // 176dp at density 2.0 gives 352px, and the cast truncates fractions.
        float density = activity.getResources().getDisplayMetrics().density;
        relativeLayout.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        MessengerFactory factory = MessengerFactory.getInstance();
        MemberModel model = factory.getMemberModel();

        // Both topic checks must be true for the quick-info layout. If either one is false, the
        // request layout is used.
        if (model.isAwaitingOnReceive(member, ChannelModel.TOPIC_TYPE_FOLLOWERS)
                && model.isAwaitingOnReceive(member, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.home_member_quick_info_view, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (density * 176)));

            relativeLayout.addView(view);
            CardView cardView = (CardView) view.findViewById(R.id.follower_detail_inner_layout);
            // Zero elevation and a transparent background make the card blend into the dialog
            // window.
            cardView.setCardElevation(0.0f);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            // A count of 1 or less shows no footer. A count of 3 shows "+2 MORE".
            if (memberCount > 1) {
                addMoreMembersFooter(relativeLayout, density, view.getId());
            }

            // The host activity must implement IMemberEventCallbackView, and its controller must
            // be an AbstractMemberEventController, or these casts throw.
            AbstractMemberEventController controller = (AbstractMemberEventController) ((IMemberEventCallbackView) getActivity()).getController();
            new MemberQuickInfoView(view, getActivity(), controller, true).showMe(member);
        } else {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.member_request_dialog_view, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (density * 164)));
            relativeLayout.addView(view);
            if (memberCount > 1) {
                addMoreMembersFooter(relativeLayout, density, view.getId());
            }
            AbstractMemberEventController controller = (AbstractMemberEventController) ((IMemberEventCallbackView) getActivity()).getController();
            new MemberQuickInfoViewHolder(view, getActivity(), controller).showMe(member);
        }

        dialog.setView(relativeLayout);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void addMoreMembersFooter(RelativeLayout layout, float density, int parentId) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View footerView = layoutInflater.inflate(R.layout.member_notification_footer_view, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 16dp margins are applied left, right and bottom but not top. The BELOW rule places the
        // footer under the view with parentId inside the RelativeLayout.
        int margin = (int) (density * 16);
        params.setMargins(margin, 0, margin, margin);
        params.addRule(RelativeLayout.BELOW, parentId);
        footerView.setLayoutParams(params);
        layout.addView(footerView);

        TextView textView = (TextView) footerView.findViewById(R.id.member_dialog_footer_text_view);
        textView.setText("+" + (memberCount - 1) + " MORE");

        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IMemberEventCallbackView) getActivity()).hideInAppNotificationViewIfOpen();
                Intent intent = new Intent(getActivity(), MemberListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The awaiting-list launch mode and member list are read when the footer is
                // clicked, not when the dialog is built. SINGLE_TOP reuses an existing
                // MemberListActivity that is already on top.
                intent.putExtra("ARG_LAUNCH_MODE", MemberListController.LAUNCH_MODE_AWAITING_LIST);

                intent.putExtra("ARG_MEMBER_LIST",
                        MessengerFactory.getInstance().getFollowTypeModel().getAwaitingOnReceiveMemberList());
                startActivity(intent);
            }
        });
    }

    /**
     * Only the member and count change here, and the label is kept. The new values appear the next
     * time onCreateDialog builds the dialog.
     */
    public void injectModel(MemberDTO member, int memberCount) {
        this.member = member;
        this.memberCount = memberCount;
    }
}
