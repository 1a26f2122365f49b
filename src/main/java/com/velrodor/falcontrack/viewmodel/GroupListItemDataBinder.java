package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.views.IGroupListItemBindView;

/**
 * Binds one group row: checkbox, more-options icon, name or edit field, selection state and member
 * names.
 */
public class GroupListItemDataBinder extends DataBinder<IGroupListItemBindView> {

    public GroupListItemDataBinder(IGroupListItemBindView bindView) {
        super(bindView);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * params: [0] GroupDTO, [1] Integer mode where 0 hides the checkbox, [2] Integer relation.
     * Null Integers fail when unboxed. Always returns false.
     */
    @Override
    public boolean onBind(Object... params) {
        GroupDTO group = (GroupDTO) params[0];
        int mode = (Integer) params[1];
        int relation = (Integer) params[2];
        getView().addTag(group);

        if (mode == 0) {
            getView().hideCheckBox();
        } else {
            getView().showCheckBox();
        }
        GroupModel groupInfoManager = GroupModel.getInstance();
        boolean isDefaultMemberGroup = groupInfoManager.isDefaultMemberGroup(group);
        // Relation 2 checks interest "on" and relation 3 checks interest "by". A default member
        // group qualifies only if the user created it. Other relation values leave the icon as it
        // was.
        if (relation == 2) {
            if ((groupInfoManager.isUserInInterestedOnGroup(group) && !isDefaultMemberGroup)
                    || groupInfoManager.isUserCreatedGroup(group)) {
                getView().showMoreOptionsIcon(true);
            } else {
                getView().showMoreOptionsIcon(false);
            }
        } else if (relation == 3) {
            if((groupInfoManager.isUserInInterestedByGroup(group) && !isDefaultMemberGroup)
                    || groupInfoManager.isUserCreatedGroup(group)){
                getView().showMoreOptionsIcon(true);
            } else {
                getView().showMoreOptionsIcon(false);
            }
        }

        if (group.isEditTickSelected) {
            getView().showEditTextView(group.group_label);
            getView().emptyCheckedTextViewText();
            getView().showGroupLabelEditText();
            getView().showTickImageView();
        } else {
            if (group.group_label != null) {
                String name1 = (group.group_label  == null ? "" : group.group_label);
                ISpannableStringBuilder stringBuilder1 = mMobilePlatformFactory.newSpannableStringBuilder().appendString(name1);
                if(GroupModel.getInstance().isTwinGroup(group)){
                    String name2 = null;
                    if (relation == 2) {
                        name2 = "Can see me";
                    } else if (relation == 3) {
                        name2 = "I can see";
                    }
                    if (name2 != null) {
                        stringBuilder1 = stringBuilder1
                                .appendString(" - ")
                                .appendString(name2);
                    }
                }
                getView().setName(stringBuilder1);
            }
            getView().showGroupCheckedTextView();
            getView().hideGroupLabelEditText();
            getView().hideTickImageView();
        }
        getView().onGroupListCheckedTextViewClicked(group.isSelected);

        // The first member must be non-null. Later null entries are skipped, so A, null, B gives
        // "A, B".
        if (group.enriched_member_list != null && !group.enriched_member_list.isEmpty()) {
            getView().showGroupMemberLayout();
            IStringBuilder stringBuilder = mMobilePlatformFactory.newStringBuilder();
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
