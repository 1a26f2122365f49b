/*
 * Declares the navigation targets shared by member-facing screens, and both IMemberListView and
 * IMemberView extend it. Each method takes the DTO the next view needs, such as a member, an
 * attachment or a location.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public interface IMemberEventCallbackView extends IView
{
    void showTrackOtherView(MemberDTO member);

	void showMessageInfo(String message);

	void showPicturePreviewView(AttachmentDTO attachmentDTO);

	void showGoogleNavigationView(LocationDTO location);

	void showMemberView(MemberDTO member);

	void hideInAppNotificationViewIfOpen();

	void showMessengerView();

	void showAddGeoView(MemberDTO member);

	void showTimelineView(MemberDTO member);
}
