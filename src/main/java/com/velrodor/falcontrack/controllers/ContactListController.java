/*
 * Turns contacts picked on this screen into add-member events. Each selected member's number is
 * rewritten to E.164 and published with the share and follow choices, then the caller view is
 * shown. At least one choice must be checked; otherwise only a message is shown.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.events.AddLocalMemberEvent;
import com.velrodor.falcontrack.views.IContactListView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class ContactListController extends Presenter<IContactListView> {

    private IOtpApi otpApi;

    public ContactListController(IContactListView viewParam) {
        super(viewParam);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The OTP API is taken from the view and is needed by onContactSelected.
        otpApi = getView().getOtpApi();
    }

    public void onContactSelected(IGenericList<MemberDTO> selectedMemberList, boolean checkedShare, boolean checkedFollow) {
        if(checkedShare == false && checkedFollow == false) {
            getView().showMessage("Please check either share or request location to add the contact.");
        }
        else {
            for (MemberDTO member : selectedMemberList) {
                // The member's mobile is overwritten in place before the event carries the member.
                member.member_mobile = otpApi.getE164Number(member.member_mobile);

                AddLocalMemberEvent addLocalMember = new AddLocalMemberEvent();
                addLocalMember.member = member;
                addLocalMember.follow = checkedFollow;
                addLocalMember.share  = checkedShare;

                mEventBus.publish(addLocalMember);
            }

            getView().showCallerView();
        }
    }

    @Override
    public void onBackPressed() {
        if (null == getView()) return;

        // Base back handling runs before the caller view is shown.
        super.onBackPressed();
        getView().showCallerView();
    }
}
