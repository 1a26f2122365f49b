/*
 * Turns an arriving message into a platform notification through one app-wide instance.
 * notifyMessageArrived drops the user's own messages, those with a state below 5, auto-inserted
 * ones, other topic types and muted topics. For the rest it picks a view name registered by key,
 * posts the body with thin copies of the message and topic, and records the message uuid in the
 * key-value store. View names have to be registered beforehand through
 * registerMessageTypeNotificationViewName.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class MessageBroadCaster {

    private static MessageBroadCaster instance = new MessageBroadCaster();

    private String postViewName;

    private String chatViewName;

    /**
     * notifyMessageArrived reads only key 0 for the chat path and key 1 for threaded topics.
     */
    private IGenericMap<Integer, String> messageTypeViewNames = PlatformFactoryLocator.getPlatformFactory().newMap();

    public static MessageBroadCaster getInstance() {
        return instance;
    }

    private MessageBroadCaster() {

    }

    public void setPostViewName(String postViewName) {
        this.postViewName = postViewName;
    }

    public void setChatViewName(String chatViewName) {
        this.chatViewName = chatViewName;
    }

    public void registerMessageTypeNotificationViewName(int messageType, String viewName) {
        messageTypeViewNames.put(messageType, viewName);
    }

    /**
     * Notifies only for messages whose message_state is at least 5.
     */
    final void notifyMessageArrived(MessageDTO messageDTO, TopicDTO topicDTO, boolean autoInsert) {

        // don't notify self

        String meUuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;

        // Reads the user from the current context, so a context with a user must already be set.
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().areXAndYEqual(meUuid, messageDTO.from_uuid)) {
            return;
        }
        // Messages whose state is below 5 never notify.
        if (messageDTO.message_state < 5) {
            return;
        }



        // Auto-inserted messages are skipped even after they pass the checks above.
        if (autoInsert) {
            return;
        }

        String viewName = null;
        String msgBody = null;

        // Replies take the chat path whatever the topic type. MESSAGE_TYPE_IM is read as an IM body
        // and anything else as a post body.
        if (topicDTO.topic_type == TopicDTO.TOPIC_TYPE_SIMPLE || messageDTO.parent_message_uuid != null) { // 1/1 chat
            // Example: a reply in a threaded topic has a parent_message_uuid, so it takes this
            // branch and uses key 0 rather than key 1.
            viewName = messageTypeViewNames.get(0);

            msgBody = messageDTO.message_type == MessageDTO.MESSAGE_TYPE_IM ? ((MessageTypeImDTO) messageDTO.typedDTO).body : ((MessageTypePostDTO) messageDTO.typedDTO).body;

        } else if (topicDTO.topic_type == TopicDTO.TOPIC_TYPE_THREADED) {
            viewName = messageTypeViewNames.get(1);

            // post
            MessageTypePostDTO post = (MessageTypePostDTO) messageDTO.typedDTO;
            msgBody = post.body;
        } else {
            // other topic types are not notified
            return;
        }

        IMobilePlatformFactory mpf = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        // Silent while mute_till_datetime is later than received_datetime, or when BitUtil finds
        // ACTION_SET_MUTE in personalised_action.
        if (topicDTO.mute_till_datetime > messageDTO.received_datetime || BitUtil.containsIn(topicDTO.personalised_action, TopicDTO.ACTION_SET_MUTE)) {
            // Example: with mute_till_datetime 100 and received_datetime 90 the message stays
            // silent; debug builds print a line.
            if (mpf.getBuildInfo().isDebugBuild()) {
                System.out.println("SoundDebug : keeping Quite..");
            }
            return;
        }

        // The thin copies carry only the ids needed to navigate back to the conversation, not the
        // message body.
        MessageDTO thinMessageDTO = new MessageDTO();
        thinMessageDTO.message_uuid = messageDTO.message_uuid;

        // These things are needed to navigate to the context in which the notification occured, possible especially in group & P2P cases.
        thinMessageDTO.parent_message_uuid = messageDTO.parent_message_uuid;
        thinMessageDTO.topic_path = messageDTO.topic_path;
        thinMessageDTO.topic_uuid = messageDTO.topic_uuid;

        TopicDTO thinTopicDTO = new TopicDTO();
        thinTopicDTO.topic_uuid = topicDTO.topic_uuid;

        IGenericMap data = mpf.newMap();

        data.put("ARG_NOTIFICATION_MESSAGE", thinMessageDTO);
        data.put("ARG_NOTIFICATION_TOPIC", thinTopicDTO);

        mpf.getApplication().postNotification(msgBody, viewName, data);

        // Written after posting, so the store holds the uuid of the last message that notified.
        KeyValueStore.getInstance().putString("flag_NOTIFICATION_MESSAGE_UUID", messageDTO.message_uuid);
    }

}
