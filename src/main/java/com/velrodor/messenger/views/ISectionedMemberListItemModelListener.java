/*
 * Declares callbacks for the sectioned member list. They cover cancelling or saving a participant
 * selection, a flag for whether member data exists, and select and deselect of single items.
 */
package com.velrodor.messenger.views;

import com.velrodor.messenger.viewmodel.SectionedMemberListItemModel;

public interface ISectionedMemberListItemModelListener {
	void onCancelAddParticipantSelection();

	void onSaveAddParticipantSelection();

	void isSectionedMemberDataAvailable(boolean isAvailable);

	void onItemModelSelect(SectionedMemberListItemModel item);

	void onItemModelDeselect(SectionedMemberListItemModel item);
}
