package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.IImageStub;

/**
 * Member row that also acts as an IImageStub from the messenger package.
 */
public interface IFollowListItemBindView extends IBindableView<MemberDTO>, IImageStub {

    void setMemberName(String label);

    /**
     * Icon and rotation are int values with a colour hex; the follower and following setters share
     * this shape.
     */
    public void setFollowerStateIcon(int resIcon, int rotation, String colorHex);

    public void setFollowingStateIcon(int resIcon, int rotation, String colorHex);

    public void showAnchor(boolean show);
}
