/*
 * Row model for the forward-to list, holding either a topic header or a message entry together
 * with UI flags. equals and hashCode use message, topic, header name and type, so two rows with
 * the same content match even when their selection, expansion or children flags differ.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class ForwardToListItemModel extends DataObject
{
    public static final String CLASS_NAME = "com.velrodor.messenger.viewmodel.ForwardToListItemModel";

    private static final long serialVersionUID = 1L;


    public static final int TOPIC_ITEM_TYPE_HEADER = 0;
    public static final int TOPIC_ITEM_TYPE_DATA = 1;

    public MessageDTO messageDTO;
    public TopicDTO topicDTO;
    /**
     * transient: selection and expansion state are dropped when the object is serialized, while
     * havingChildren is kept.
     */
    public transient boolean isSelected;
    public transient boolean isExpanded;
    public String headerName;
    public int type;
    public boolean havingChildren;

    /**
     * isSelected, isExpanded and havingChildren start out false; this constructor does not set
     * them.
     */
    public ForwardToListItemModel(String headerName, MessageDTO srcMessageDTO, int type, TopicDTO topicDTO)
    {
        this.headerName = headerName;
        this.messageDTO = srcMessageDTO;
        this.type = type;
        this.topicDTO = topicDTO;
    }

    @Override
    public String toString() {
        return "ForwardToListItemModel{" +
                "messageDTO=" + messageDTO +
                ", topicDTO=" + topicDTO +
                ", headerName='" + headerName + '\'' +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ForwardToListItemModel that = (ForwardToListItemModel) o;

        if (type != that.type) return false;
        // The comparisons are null-safe, so two rows that both have a null message count as equal
        // on that field.
        if (messageDTO != null ? !messageDTO.equals(that.messageDTO) : that.messageDTO != null)
            return false;
        if (topicDTO != null ? !topicDTO.equals(that.topicDTO) : that.topicDTO != null)
            return false;
        return headerName != null ? headerName.equals(that.headerName) : that.headerName == null;

    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals uses with the usual multiplier of 31, so equal
        // models hash equally; a null field contributes 0.
        int result = messageDTO != null ? messageDTO.hashCode() : 0;
        result = 31 * result + (topicDTO != null ? topicDTO.hashCode() : 0);
        result = 31 * result + (headerName != null ? headerName.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }
}
