/*
 * Declares member selection callbacks and extends IVanilaObject. Select and deselect each pass one
 * MemberDTO, and a separate call removes all selected members.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.objectflavor.IVanilaObject;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public interface IMemberSelectionListener extends IVanilaObject {
	void onMemberSelect(MemberDTO selectedMember);

	void onMemberDeselect(MemberDTO deselectedMember);

	void onRemoveSelectedMembersClick();
}
