/*
 * Represents one row of a sectioned member list: either a section header named by headerName or a
 * member row holding a MemberDTO, a short-info DTO and a topic. The type field tells the two kinds
 * apart, and deepClone produces an independent copy of the member data for editing.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class SectionedMemberListItemModel extends DataObject
        implements ICloneableObject {

    private static final long serialVersionUID = 1L;

    public static final int MEMBER_ITEM_TYPE_HEADER = 0;
    public static final int MEMBER_ITEM_TYPE_DATA = 1;
    public int type; // header or data

    public MemberDTO data;
    public MemberShortInfoDTO shortData;
    public String headerName; //display group name
    public TopicDTO topicDTO;


    /**
     * transient keeps these UI flags out of Java serialization, so a deserialized item starts
     * unselected and collapsed.
     */
    public transient boolean isSelected;
    public transient boolean isExpanded;


    static final public String CLASS_NAME =
            "com.velrodor.messenger.viewmodel.SectionedMemberListItemModel";

    /**
     * Used by deepClone, which fills in the fields itself.
     */
    public SectionedMemberListItemModel() {

    }

    public SectionedMemberListItemModel(String headerName, MemberDTO data,
                                        TopicDTO topicDTO, int type, MemberShortInfoDTO shortData) {
        this.headerName = headerName;
        this.topicDTO = topicDTO;
        this.data = data;
        this.type = type;
        this.shortData = shortData;
    }

    @Override
    public SectionedMemberListItemModel deepClone() {
        // The clone gets a deep copy of data, shares the same topicDTO reference, and copies type
        // and both flags. headerName and shortData are left at their defaults.
        SectionedMemberListItemModel clone = new
                SectionedMemberListItemModel();


        clone.data = data.deepClone();
        clone.topicDTO = topicDTO;
        clone.type = type;
        clone.isSelected = isSelected;
        clone.isExpanded = isExpanded;

        return clone;
    }



    @Override
    public String toString() {
        return "MemberDTO{" +
                "data=" + data +
                ", headerName='" + headerName + '\'' +
                ", topic='" + topicDTO.topic_display_name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SectionedMemberListItemModel model = (SectionedMemberListItemModel) o;

        // equals compares type, data, topicDTO and headerName; shortData and the flags are
        // ignored.
        if (type != model.type)
            return false;
        if (data != null ? !data.equals(model.data) : model.data != null)
            return false;
        if (topicDTO != null ? !topicDTO.equals(model.topicDTO) : model.topicDTO != null)
            return false;
        return headerName != null ? headerName.equals(model.headerName) : model.headerName == null;

    }

    @Override
    public int hashCode() {
        // hashCode uses data, headerName and type, a subset of what equals compares, so equal
        // items hash alike.
        int result = data != null ? data.hashCode() : 0;
        result = 31 * result + (headerName != null ? headerName.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }
}
