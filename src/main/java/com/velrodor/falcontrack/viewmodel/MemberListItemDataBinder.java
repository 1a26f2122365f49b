/*
 * Fills one member row: the name (the display name, or the mobile number when that is empty), a
 * selection highlight and tick, email, mobile and avatar. The MemberDTO is attached to the view as
 * its tag.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.IMemberListItemBindView;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.util.SpannableStringUtil;

public class MemberListItemDataBinder extends DataBinder<IMemberListItemBindView> {

    public MemberListItemDataBinder(IMemberListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) {

        MemberDTO drivingData = (MemberDTO)params[0];
        // Expects a Boolean at params[1]; a null there fails on unboxing.
        boolean displaySelection = (Boolean)params[1];

        getView().addTag(drivingData);

        if(!mStringUtils.isNullOrEmpty(drivingData.member_display_name)) {
            ISpannableStringBuilder displayName = SpannableStringUtil.getNewSpannableStringBuilder(drivingData.member_display_name);
            // The name is coloured only when selection display is on and the member is selected,
            // the same test that shows the tick below.
            if(displaySelection && drivingData.isSelected)
                SpannableStringUtil.spanText("#009688", 1, displayName, drivingData.member_display_name);
            getView().setName(displayName);
        } else {
            ISpannableStringBuilder name = SpannableStringUtil.getNewSpannableStringBuilder(drivingData.member_mobile);
            getView().setName(name);
        }
        if(displaySelection && drivingData.isSelected)
            getView().setSelectedIcon(R.drawable.ic_done_black_24dp);
        else
            getView().hideSelectedIcon();
        getView().setEmail(drivingData.member_email);
        getView().setMobile(drivingData.member_mobile);

        ImageBinder.bind(drivingData.member_image_attachment, getView());

        return false;
    }
}
