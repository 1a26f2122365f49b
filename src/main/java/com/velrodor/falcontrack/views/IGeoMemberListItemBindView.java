/*
 * Row view for a MemberDTO in a geo member list, and also an IImageStub, with a name setter and an
 * anchor toggle.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IGeoMemberListItemBindView extends IBindableView<MemberDTO>, IImageStub {

    void setMemberName(String label);

    public void showAnchor(boolean show);
}
