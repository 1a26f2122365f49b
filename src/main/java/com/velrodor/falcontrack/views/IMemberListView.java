/*
 * Declares the member list screen, combining fragment behaviour with the member navigation targets
 * of IMemberEventCallbackView. The whole list is handed over through setDataModel. After that, the
 * notify methods report a single change, insert, removal or move by position, together with the
 * MemberDTO affected.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public interface IMemberListView extends IFragmentView, IMemberEventCallbackView
{
    void setDataModel(IGenericList<MemberDTO> dataModel);
    void notifyItemChanged(int position, MemberDTO model);
	void notifyItemInserted(int position,  MemberDTO model);
	void notifyItemRemoved(int position,  MemberDTO model);
	void notifyItemMoved(int from, int to,  MemberDTO model);
	void setMemberListTitle(String title);
	void setNoDataLabel(String label);
	void showNoDataLabelAndHideList();
	void hideNoDataLabelAndShowList();
	void showInfoMessage(String message);
	void showAddMemberRowView();
	void hideAddMemberButton();
	/**
	 * This query is separate from checkForContactsPermission, which returns void, so the result of
	 * a permission request is not returned there.
	 */
	boolean isContactsPermissionGranted();
	void checkForContactsPermission();
	void showCallerView();
	void showNativeContactListView();
	void showInAppNotificationView(InAppNotification notification, int awaitingMemberCount);
}
