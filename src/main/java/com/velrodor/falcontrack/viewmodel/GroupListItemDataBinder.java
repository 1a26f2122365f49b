/*
 * Fills one group list row from a GroupDTO. The caller's launch mode and interest mode decide
 * checkbox visibility, the more-options icon and the twin-group suffix. The group's edit flag
 * switches the row between an inline label editor and the normal label display. Member names, when
 * present, are joined into a comma-separated line.
 */
package com.velrodor.falcontrack.viewmodel;

import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.views.IGroupListItemBindView;

public class GroupListItemDataBinder extends DataBinder<IGroupListItemBindView> {

    public GroupListItemDataBinder(IGroupListItemBindView bindView) {
        super(bindView);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * params: [0] GroupDTO, [1] Integer launchMode where 0 hides the checkbox, [2] Integer
     * interestMode.
     * Null Integers fail when unboxed. Always returns false.
     */
    @Override
    public boolean onBind(Object... params) {
        GroupDTO group = (GroupDTO) params[0];
        int launchMode = (Integer) params[1];
        int interestMode = (Integer) params[2];
        // The row is tagged with the group so that the view can later tell which group it shows.
        getView().addTag(group);

        if (launchMode == 0) {
            getView().hideCheckBox();
        } else {
            getView().showCheckBox();
        }
        GroupModel groupModel = GroupModel.getInstance();
        boolean isDefaultMemberGroup = groupModel.isDefaultMemberGroup(group);
        // TOPIC_TYPE_FOLLOWERS checks interest "on" and TOPIC_TYPE_FOLLOWING checks interest "by". A default member group
        // qualifies only if the user created it. Other interestMode values leave the icon as it
        // was.
        if (interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            if ((groupModel.isUserInInterestedOnGroup(group) && !isDefaultMemberGroup)
                    || groupModel.isUserCreatedGroup(group)) {
                getView().showMoreOptionsIcon(true);
            } else {
                getView().showMoreOptionsIcon(false);
            }
        } else if (interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            if((groupModel.isUserInInterestedByGroup(group) && !isDefaultMemberGroup)
                    || groupModel.isUserCreatedGroup(group)){
                getView().showMoreOptionsIcon(true);
            } else {
                getView().showMoreOptionsIcon(false);
            }
        }

        // Edit mode: the editor is prefilled with the current label, and the checked text is
        // cleared.
        if (group.isEditTickSelected) {
            getView().showEditTextView(group.group_label);
            getView().emptyCheckedTextViewText();
            getView().showGroupLabelEditText();
            getView().showTickImageView();
        } else {
            // With a null label, setName is skipped, so the row keeps whatever name it showed
            // before.
            if (group.group_label != null) {
                String groupLabel = (group.group_label  == null ? "" : group.group_label);
                ISpannableStringBuilder nameBuilder = mMobilePlatformFactory.newSpannableStringBuilder().appendString(groupLabel);
                // Twin groups get a suffix that names the direction of sharing; other interest
                // modes show the bare label.
                if(GroupModel.getInstance().isTwinGroup(group)){
                    String twinSuffix = null;
                    if (interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
                        twinSuffix = "Can see me";
                    } else if (interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING) {
                        twinSuffix = "I can see";
                    }
                    if (twinSuffix != null) {
                        nameBuilder = nameBuilder
                                .appendString(" - ")
                                .appendString(twinSuffix);
                    }
                }
                getView().setName(nameBuilder);
            }
            getView().showGroupCheckedTextView();
            getView().hideGroupLabelEditText();
            getView().hideTickImageView();
        }
        // The selection state is applied in both modes.
        getView().onGroupListCheckedTextViewClicked(group.isSelected);

        if (group.enriched_member_list != null && !group.enriched_member_list.isEmpty()) {
            getView().showGroupMemberLayout();
            IStringBuilder stringBuilder = mMobilePlatformFactory.newStringBuilder();
            // Later null entries are skipped, so [A, null, B] yields "A, B" with no doubled comma.
            stringBuilder.appendString(group.enriched_member_list.get(0).member_display_name);
            for (int i = 1; i < group.enriched_member_list.size(); i++) {
                if (group.enriched_member_list.get(i) != null) {
                    stringBuilder.appendString(", ");
                    stringBuilder.appendString(group.enriched_member_list.get(i).member_display_name);
                }
            }
            getView().setGroupMemberList(stringBuilder.toString());
        } else {
            getView().hideGroupMemberLayout();
        }
        return false;
    }
}
