/*
 * Row view for a GroupDTO in the group list with a name and a member names string, and show and
 * hide pairs for the check box, tick image, member layout and label edit text.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;

public interface IGroupListItemBindView extends IBindableView<GroupDTO> {

    public void setGroupMemberList(String names);

    public void setName(ISpannableStringBuilder name);

    public void showMoreOptionsIcon(boolean showIcon);

    public void showCheckBox();

    public void hideCheckBox();

    public void showTickImageView();

    public void  hideTickImageView();

    /**
     * Takes the checked state as a boolean argument instead of reading it from the row.
     */
    public void onGroupListCheckedTextViewClicked(boolean isChecked);

    public void showGroupMemberLayout();

    public void hideGroupMemberLayout();

    public void showGroupLabelEditText();

    public void hideGroupLabelEditText();

    public void showEditTextView(String label);

    public void emptyCheckedTextViewText();

    public void showGroupCheckedTextView();
}
