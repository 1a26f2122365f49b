/*
 * Describes a conversation topic: its identity, ownership, member, admin and subscription lists,
 * access and action bit flags, and view state. The uuid lists convert to and from delimited
 * strings through the platform string utilities, and each setter replaces its list only when it is
 * given a non-null string. Equality and hashing rest on topic_uuid alone, while compareTo orders
 * topics by updated_datetime, newest first. A custom readObject assigns tagList a new list after
 * default deserialization.
 */
package com.velrodor.messenger.sync.dtos;

import android.support.annotation.NonNull;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TopicDTO extends DataObject implements Comparable<TopicDTO> {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.TopicDTO";
    private static final long serialVersionUID = 1L;
    public String CRUDOperation;

    public String topic_uuid;
    public long created_datetime;
    public long updated_datetime;
    public String topic_path;
    public String topic_display_name;
    public String client_uuid;
    public int topic_type;
    public int domain_topic_type;
    public String topic_owner_uuid;
    public String topic_owner_display_name;
    public IGenericList<String> admin_uuid_list;
    public int admin_acl;
    public IGenericList<String> subscribed_member_uuid_list;
    public int member_acl;
    public IGenericList<String> subscribed_topic_uuid_list;
    public IGenericList<String> unsubscribed_member_uuid_list;
    /**
     * transient, so Java serialization skips these resolved member, admin and topic lists.
     */
    public transient IGenericList<MemberDTO> subscribed_member_list;
    public transient IGenericList<MemberDTO> admin_list;
    public transient IGenericList<TopicDTO> subscribed_topic_list;

    public int conversation_type;

    public long mute_till_datetime;
    public AttachmentDTO topic_image_attachment;
    public int personalised_action;

    public IGenericList<MemberShortInfoDTO> member_short_info_list;

    public static final int TOPIC_TYPE_THREADED = 0;
    public static final int TOPIC_TYPE_SIMPLE = 1;
    public static final int TOPIC_TYPE_LISTENING = 2;
    public static final int TOPIC_TYPE_BROADCASTING = 3;
    public static final int TOPIC_TYPE_LOCALHOST = 4;

    /**
     * Single-bit masks that can be combined with bitwise OR. Read-only is the value with no bits
     * set, and reply plus post gives 1|2 = 3.
     */
    public static final int ACL_CAN_READ_ONLY = 0x00000000;
    public static final int ACL_CAN_REPLY_TO_COMMENTS = 0x00000001;
    public static final int ACL_CAN_POST_TO_TOPIC = 0x00000002;
    public static final int ACL_CAN_UPDATE_TOPIC = 0x00000004;

    public static final int CONVERSATION_TYPE_GROUP = 0;
    public static final int CONVERSATION_TYPE_1_TO_1 = 1;

    /**
     * Also single-bit masks. For example, favourite plus mute is 1|2 = 3, and a test such as
     * (flags & ACTION_SET_MUTE) != 0 isolates one bit.
     */
    public static final int ACTION_SET_NONE = 0x00000000;
    public static final int ACTION_SET_FAVOURITE = 0x00000001;
    public static final int ACTION_SET_MUTE = 0x00000002;
    public static final int ACTION_SET_ENCRYPT = 0x00000004;
    public static final int ACTION_SET_READ_UNREAD_STATE = 0x00000008;


    /**
     * These sync and selection markers are transient and come back as defaults after
     * deserialization. currentColor is not transient and is written with the object.
     */
    public transient boolean isSyncedFromServer;
    public transient boolean isSelected;
    public int currentColor;

    public transient MessageDTO latestMessage;

    public transient int oldIndex;
    public transient int newIndex;

    public TopicDTO() {
        super();
        CRUDOperation = "U";
    }


    /**
     * Joins admin_uuid_list using the given delimiter. The other getCSVRepresentationOf methods do
     * the same for their own lists.
     */
    public String getCSVRepresentationOfadmin_uuid_list(String delimiter) {
        return PlatformFactoryLocator.getPlatformFactory().getStringUtils().toCSVString(admin_uuid_list, delimiter);
    }


    public void setCSVRepresentationOfadmin_uuid_list(String csv_value, String delimiter) {
        // A null csv_value leaves the current list as it is; a non-null value replaces it with a
        // newly split list. The other setters follow the same rule.
        if (csv_value != null) {
            admin_uuid_list = PlatformFactoryLocator.getPlatformFactory().getStringUtils().splitXWithY(csv_value, delimiter);
        }
    }



    public String getCSVRepresentationOfsubscribed_member_uuid_list(String delimiter) {
        return PlatformFactoryLocator.getPlatformFactory().getStringUtils().toCSVString(subscribed_member_uuid_list, delimiter);
    }


    public void setCSVRepresentationOfsubscribed_member_uuid_list(String csv_value, String delimiter) {
        if (csv_value != null) {
            subscribed_member_uuid_list = PlatformFactoryLocator.getPlatformFactory().getStringUtils().splitXWithY(csv_value, delimiter);
        }
    }



    public String getCSVRepresentationOfsubscribed_topic_uuid_list(String delimiter) {
        return PlatformFactoryLocator.getPlatformFactory().getStringUtils().toCSVString(subscribed_topic_uuid_list, delimiter);
    }


    public void setCSVRepresentationOfsubscribed_topic_uuid_list(String csv_value, String delimiter) {
        if (csv_value != null) {
            subscribed_topic_uuid_list = PlatformFactoryLocator.getPlatformFactory().getStringUtils().splitXWithY(csv_value, delimiter);
        }
    }



    public String getCSVRepresentationOfunsubscribed_member_uuid_list(String delimiter) {
        return PlatformFactoryLocator.getPlatformFactory().getStringUtils().toCSVString(unsubscribed_member_uuid_list, delimiter);
    }


    public void setCSVRepresentationOfunsubscribed_member_uuid_list(String csv_value, String delimiter) {
        if (csv_value != null) {
            unsubscribed_member_uuid_list = PlatformFactoryLocator.getPlatformFactory().getStringUtils().splitXWithY(csv_value, delimiter);
        }
    }

    /**
     * topic_uuid alone decides equality, and two topics whose uuids are both null are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        TopicDTO other = (TopicDTO) obj;

        if (topic_uuid != null) {
            return topic_uuid.equals(other.topic_uuid);
        } else {
            return other.topic_uuid == null;

        }
    }

    /**
     * Hashes topic_uuid alone, with 0 for null, matching equals.
     */
    public int hashCode() {
        int result = 0;

        if (topic_uuid != null) {
            result = topic_uuid.hashCode();
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Sorts newest first. With updated_datetime 200 and 100, the first compares as -1 and comes
     * before the second. Explicit comparisons avoid the int overflow that casting a long
     * difference could cause. Two topics with the same time compare as 0 even when their
     * topic_uuid differs, unlike in equals.
     */
    @Override
    public int compareTo(@NonNull TopicDTO o) {
        if (this.updated_datetime < o.updated_datetime)
            return 1;
        else if (this.updated_datetime > o.updated_datetime)
            return -1;
        else
            return 0;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Writes the non-transient fields with default serialization.
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // After the default read, tagList is given a new list from the mobile platform factory.
        tagList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
    }

    public String toString() {
        return "TopicDTO{" +
                "topic_display_name='" + topic_display_name + '\'' +
                ", topic_uuid='" + topic_uuid + '\'' +
                '}';
    }

}
