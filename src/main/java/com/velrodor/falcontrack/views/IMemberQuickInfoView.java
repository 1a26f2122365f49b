/*
 * Declares a compact member card bound to a MemberDTO with an image slot. It has two matching
 * sections, follower and following, and each has a header label, a state icon, a status message
 * and a list of LocationShareActionModel buttons. Further calls show or hide the status, check-in,
 * navigate, block and chat controls. showMe takes the member to display, hideMe takes nothing, and
 * isShown reports whether the card is visible.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.LocationShareActionModel;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IMemberQuickInfoView extends IBindableView<MemberDTO>, IImageStub
{
	void setMemberName(String name);

	void setMemberStatus(String status);

	void hideStatusIcons();
	void hideCheckinIcon();
	void hideNavigateToIcon();
	void showStatusIcons();
	void showCheckinIcon();
	void showNavigateToIcon();
	void loadGeoAddress(LocationDTO location);

	void setBlockButtonColor(String colorCode);
	void showBlockButton();
	void hideBlockButton();
	void hideViewOnMapLabel();

	void setFollowerStatusMessage(ISpannableStringBuilder stateMessage, int colorId);
	/**
	 * Follower and following icons take the same arguments: icon, rotation, colour hex and a
	 * hide-action-icon flag.
	 */
	void setFollowerStateIcon(int iconResId, int rotation, String colorHex, boolean hideActionIcon);
	void setFollowerHeaderLabel(String headerLabel);
	void hideMe();
	void setFollowerButtonList(IGenericList<LocationShareActionModel> models);

	void setFollowingHeaderLabel(String headerLabel);
	void setFollowingStateIcon(int iconResId, int rotation, String colorHex, boolean hideActionIcon);
	/**
	 * Unlike the follower version, the following status also carries a visible-duration string
	 * next to the colour id.
	 */
	void setFollowingStatusMessage(ISpannableStringBuilder statusMessage, String visibleDuration, int colorId);
	void setFollowingButtonList(IGenericList<LocationShareActionModel> models);
	void showChatButton();
	void hideChatButton();
	void showViewOnMapLabel();
	boolean isShown();
	void showMe(MemberDTO member);
}
