package com.velrodor.messenger.sync;

/**
 * Keys under which messaging state is kept in the KeyValueStore. Stored entries are found by these
 * string values, so changing a value leaves the old entry behind under the old key.
 * MessengerCoreDataCleaner removes the topic sync time, current topic, parent message,
 * notification message and send-as keys on profile reload. On authorization failure it also
 * removes the auth token and user UUID. The message, member and member-state sync times and the
 * onboarded flag are never removed there.
 */
public class MessagingFlags {

    /**
     * <p>
     * The String constant <code>flag_MessageDTO_SyncDateTime</code> is used to store the last
     * synced date time in the KeyValue store for the {@link MessageDTO}
     * </p>
     */
    public static final String flag_MessageDTO_SyncDateTime = "flag_MessageDTO_SyncDateTime";

    /**
     * <p>
     * The String constant <code>flag_TopicDTO_SyncDateTime</code> is used to store the last
     * synced date time in the KeyValue store for the {@link TopicDTO}
     * </p>
     */
    public static final String flag_TopicDTO_SyncDateTime = "flag_TopicDTO_SyncDateTime";

    /**
     * <p>
     * The String constant <code>flag_MemberDTO_SyncDateTime</code> is used to store the last
     * synced date time in the KeyValue store for the {@link MemberDTO}
     * </p>
     */
    public static final String flag_MemberDTO_SyncDateTime = "flag_MemberDTO_SyncDateTime";
    /**
     * <p>
     * The String constant <code>flag_MemberStateDTO_SyncDateTime</code> is used to store the last
     * synced date time in the KeyValue store for the {@link MemberStateDTO}
     * </p>
     */
    public static final String flag_MemberStateDTO_SyncDateTime = "flag_MemberStateDTO_SyncDateTime";

    /**
     * <p>
     * The String constant <code>flag_USER_AUTH_TOKEN</code> is used to store the AUTH TOKEN
     * in the KeyValue store
     * </p>
     */
    public static final String flag_USER_AUTH_TOKEN = "flag_USER_AUTH_TOKEN";

    /**
     * <p>
     * The String constant <code>flag_USER_UUID</code> is used to store the User UUID
     * in the KeyValue store
     * </p>
     */
    public static final String flag_USER_UUID = "flag_USER_UUID";

    /**
     * <p>
     * The String constant <code>flag_CURRENT_TOPIC_UUID</code> is used to store the Current Topic UUID
     * in the KeyValue store
     * </p>
     */
    public static final String flag_CURRENT_TOPIC_UUID = "flag_CURRENT_TOPIC_UUID";

    /**
     * <p>
     * The String constant <code>flag_CURRENT_PARENT_MESSAGE_UUID</code> is used to store the Current Parent Message UUID
     * in the KeyValue store
     * </p>
     */
    public static final String flag_CURRENT_PARENT_MESSAGE_UUID = "flag_CURRENT_PARENT_MESSAGE_UUID";

    /**
     * <p>
     * The String constant <code>flag_NOTIFICATION_MESSAGE_UUID</code> is used to store the Notification Message UUID
     * in the KeyValue store
     * </p>
     */
    public static final String flag_NOTIFICATION_MESSAGE_UUID = "flag_NOTIFICATION_MESSAGE_UUID";

    /**
     * <p>
     * The String constant <code>flag_SEND_AS_ROLE_UUID</code> is used to store the SendAs RoleUUID
     * in the KeyValue store
     * </p>
     */
    public static final String flag_SEND_AS_ROLE_UUID = "flag_SEND_AS_ROLE_UUID";

    /**
     * <p>
     * The String constant is used to store FIRE_ONBOARDED_EVENT
     * in the KeyValue store
     * </p>
     */
    public static final String flag_FIRE_ONBOARDED_EVENT = "flag_FIRE_ONBOARDED_EVENT";

}
