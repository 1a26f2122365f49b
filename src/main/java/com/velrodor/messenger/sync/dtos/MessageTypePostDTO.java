/*
 * Carries a post-style message's subject, body, counters and delivery, read and mood lists on top
 * of the attachment handling it inherits from MessageTypedDTO. Construction marks the object with
 * CRUDOperation "U". newEmptyTypedDTO and deepClone both return instances of this same concrete
 * type. equals and hashCode first run the base-class attachment step and then fold in this class's
 * own fields.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;

public class MessageTypePostDTO extends MessageTypedDTO {

    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.MessageTypePostDTO";
    private static final long serialVersionUID = 1L;
    public String subject;
    public String body;
    public long share_count;
    public long comment_count;
    public long unread_comment_count;
    public IGenericList<String> sent_list;
    public IGenericList<MemberMessageStateDTO> delivered_list;
    public IGenericList<MemberMessageStateDTO> read_list;
    public IGenericList<MessageMoodDTO> mood_list;
    public long latest_read_comment_time;
    public String latest_read_comment_uuid;

    public MessageTypePostDTO() {
        super();
        // Sets again the same "U" default that the base constructor assigns.
        CRUDOperation = "U";
    }

    /**
     * Returns a blank object of the concrete type, so code that holds only a MessageTypedDTO
     * reference still gets a post DTO back.
     */
    public MessageTypePostDTO newEmptyTypedDTO() {
        return new MessageTypePostDTO();
    }

    public MessageTypePostDTO deepClone() {
        MessageTypePostDTO dto = new MessageTypePostDTO();
        // The base step gives the clone its own attachment list. The assignments below share
        // String and list references with this object, so a change made through the clone's
        // delivered_list, read_list, sent_list or mood_list also shows here. unread_comment_count,
        // latest_read_comment_time and latest_read_comment_uuid are not assigned and keep their
        // defaults of 0 or null.
        super.deepClone(dto);
        dto.subject = this.subject;
        dto.body = this.body;
        dto.mood_list = this.mood_list;
        dto.share_count = this.share_count;
        dto.comment_count = this.comment_count;
        dto.delivered_list = this.delivered_list;
        dto.read_list = this.read_list;
        dto.sent_list = this.sent_list;
        return dto;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass check above has already run, so the cast below cannot fail, and the base
        // call compares attachment_list.
        if (!super.equals(o)) return false;

        MessageTypePostDTO that = (MessageTypePostDTO) o;

        // Only these counters, subject, body and the four lists take part in equality. The unread
        // count and the latest-read values do not.
        if (share_count != that.share_count) return false;
        if (comment_count != that.comment_count) return false;
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (mood_list != null ? !mood_list.equals(that.mood_list) : that.mood_list != null)
            return false;
        if (delivered_list != null ? !delivered_list.equals(that.delivered_list) : that.delivered_list != null)
            return false;
        if (read_list != null ? !read_list.equals(that.read_list) : that.read_list != null)
            return false;
        return sent_list != null ? sent_list.equals(that.sent_list) : that.sent_list == null;

    }

    public int hashCode() {
        // Starts from the base hash of attachment_list and mixes in each field with the multiplier
        // 31, so objects that are equal under equals hash alike.
        int result = super.hashCode();
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        // Folds the high and low halves of the long into an int. For example, share_count = 1L <<
        // 32 gives (2^32 ^ 1) cast to int = 1.
        result = 31 * result + (int) (share_count ^ (share_count >>> 32));
        result = 31 * result + (int) (comment_count ^ (comment_count >>> 32));
        result = 31 * result + (mood_list != null ? mood_list.hashCode() : 0);
        result = 31 * result + (delivered_list != null ? delivered_list.hashCode() : 0);
        result = 31 * result + (read_list != null ? read_list.hashCode() : 0);
        return result;
    }


    public String toString() {
        return "MessageTypePostDTO{" +
                "subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                ", share_count=" + share_count +
                ", comment_count=" + comment_count +
                ", mood_list=" + mood_list +
                ", delivered_list=" + delivered_list +
                ", read_list=" + read_list +
                '}';
    }

}
