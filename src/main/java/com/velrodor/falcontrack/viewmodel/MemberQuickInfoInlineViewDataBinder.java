/*
 * Specialises the member quick-info binder for an inline view by supplying updateLocationInfo.
 * That method tags the view with the member and hands the member's current location to a
 * MemberController, or null when no tracked model exists.
 */
package com.velrodor.falcontrack.viewmodel;

import com.velrodor.falcontrack.controllers.MemberController;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberQuickInfoInlineViewDataBinder extends MemberQuickInfoViewDataBinder<IMemberQuickInfoView> {

    private MemberController memberController;

    public MemberQuickInfoInlineViewDataBinder(IMemberQuickInfoView view) {
        super(view);
    }

    /**
     * Must be called before updateLocationInfo runs, since that method calls the controller
     * without a null check.
     */
    public void setMemberController(MemberController memberController) {
        this.memberController = memberController;
    }

    @Override
    protected void updateLocationInfo(MemberDTO member) {
        getView().addTag(member);

        // The loader's result is cast to TrackMemberModel; any other type here throws
        // ClassCastException.
        TrackMemberModel trackMemberModel = (TrackMemberModel) MessengerFactory.getInstance()
                .getFollowingMemberModelLoader().getFollowingMemberModel(member);

        if(trackMemberModel != null) {
            LocationDTO currentLocation = trackMemberModel.getCurrentLocation();

            memberController.updateLocationInfo(currentLocation);
        } else
            memberController.updateLocationInfo(null);
    }
}
