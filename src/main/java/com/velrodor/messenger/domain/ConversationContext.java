/*
 * Holds the conversation state on screen: the signed-in member, the send-as role, the topic and
 * the parent message. The with* methods chain, each one calls the change listener, and the topic,
 * message and role setters also write or remove the chosen uuid in the key-value store.
 * loadContext fills any field still null from those stored uuids through the DAOs, so a newly
 * built context gets the last selection back. resetToTopic and resetToUser load first and then
 * clear the deeper levels.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.dtos.UserRoleDTO;

/**
 * Exists for the purpose of providing context, setting the correct state, including the state of
 * all DTOs containing session-specific data.
 */
public class ConversationContext extends DataObject {

    private static final long serialVersionUID = 1L;

    public static final String CLASS_NAME = ConversationContext.class.getName();

    /**
     * Defaults to "U", so the context is treated as an update of something that exists.
     */
    public String CRUDOperation = "U"; // default is Update, meaning it always exists

    public MemberDTO user;

    public UserRoleDTO userSendAsRole;

    public TopicDTO topicDTO;

    public MessageDTO messageDTO;

    public boolean allowNotificationsInContext;

    public MessageDTO inInfoModeForMessage;

    private IGenericList<MultiTenantClientDTO> multiTenantClientList;

    /**
     * May be null; every notification checks it first.
     */
    private IContextChangeListener changeListener;

    public ConversationContext(IContextChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setContextChangeListener(IContextChangeListener contextChangeListener) {
        this.changeListener = contextChangeListener;
    }

    public void setMultiTenantClientList(IGenericList<MultiTenantClientDTO> multiTenantClientList) {
        this.multiTenantClientList = multiTenantClientList;
    }

    public IGenericList<MultiTenantClientDTO> getMultiTenantClientList() {
        return multiTenantClientList;
    }

    public ConversationContext withUser(MemberDTO user) {
        // The user is not written to the key-value store here; loadContext reads it back from
        // flag_USER_UUID.
        this.user = user;

        if (changeListener != null) {
            changeListener.onContextChange(this);
        }

        return this;
    }

    public ConversationContext withUserSendAsRole(UserRoleDTO userRoleDTO) {

        this.userSendAsRole = userRoleDTO;

        // The role uuid is stored only while a topic is set, so withTopic must come first, or the
        // stored role is removed and loadContext cannot restore it.
        if(this.topicDTO == null || userRoleDTO == null) {
            KeyValueStore.getInstance().remove("flag_SEND_AS_ROLE_UUID");
        } else {
            KeyValueStore.getInstance().putString("flag_SEND_AS_ROLE_UUID", userRoleDTO.role_uuid);
        }

        if (changeListener != null) {
            changeListener.onContextChange(this);
        }

        return this;
    }

    public ConversationContext withTopic(TopicDTO topicDTO) {

        this.topicDTO = topicDTO;

        if(topicDTO == null) {
            KeyValueStore.getInstance().remove("flag_CURRENT_TOPIC_UUID");
        } else {
            KeyValueStore.getInstance().putString("flag_CURRENT_TOPIC_UUID", topicDTO.topic_uuid);
        }

        if (changeListener != null) {
            changeListener.onContextChange(this);
        }

        return this;
    }

    public ConversationContext withMessage(MessageDTO messageDTO) {

        this.messageDTO = messageDTO;

        if(messageDTO == null) {
            KeyValueStore.getInstance().remove("flag_CURRENT_PARENT_MESSAGE_UUID");
        } else {
            KeyValueStore.getInstance().putString("flag_CURRENT_PARENT_MESSAGE_UUID", messageDTO.message_uuid);
        }

        if (changeListener != null) {
            changeListener.onContextChange(this);
        }

        return this;
    }

    public boolean isEmpty() {
        // Only the user counts; a context with a topic but no user is still empty.
        return user == null;
    }

    /**
     * This method loads the current context from the key-value store and the DAOs
     */
    public void loadContext() {

        IMobilePlatformFactory mpf = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) mpf.getDAOFactory();

        // Each block loads only a field that is still null, so values already set are never
        // overwritten.
        if (this.user == null) {
            String userUuid = KeyValueStore.getInstance().getString("flag_USER_UUID", null);
            if (userUuid != null) {

                this.user = daoFactory.getMemberDAO().getRecord(userUuid);

            }
        }

        // restore current send as role
        if(this.userSendAsRole == null) {
            String sendAsRoleUuid = KeyValueStore.getInstance().getString("flag_SEND_AS_ROLE_UUID", null);
            if(sendAsRoleUuid != null) {

                // The role is found by scanning role_list of the user lookup record; with no
                // matching uuid it stays null.
                UserDTO userDTO = (UserDTO) daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).read(null);

                IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();
                for(UserRoleDTO userRoleDTO : userDTO.role_list) {
                    if(stringUtils.areXAndYEqual(userRoleDTO.role_uuid, sendAsRoleUuid)){
                        this.userSendAsRole = userRoleDTO;
                        break;
                    }
                }

            }
        }

        if (this.messageDTO == null) {
            String parentMessageUuid = KeyValueStore.getInstance().getString("flag_CURRENT_PARENT_MESSAGE_UUID", null);
            if (parentMessageUuid != null) {

                this.messageDTO = daoFactory.getMessageDAO().getRecord(parentMessageUuid, 2);

            }
        }

        if (this.topicDTO == null) {
            String topicUuid = KeyValueStore.getInstance().getString("flag_CURRENT_TOPIC_UUID", null);
            if (topicUuid != null) {

                this.topicDTO = daoFactory.getTopicDAO().getRecord(topicUuid);

            }
        }

        // The listener is called once at the end, even when nothing was loaded.
        if (changeListener != null) {
            changeListener.onContextChange(this);
        }
    }

    public ConversationContext resetToTopic() {

        // Loading first brings back the stored user and topic, and then the parent message is
        // cleared and its stored uuid removed.
        loadContext();

        withMessage(null);


        return this;
    }

    public void resetToUser() {

        loadContext();

        // Clears the topic and the message, each with its own store removal and notification; the
        // stored role uuid is left as it is.
        withTopic(null).withMessage(null);
    }

    public TopicDTO reloadTopic() {
        // Needs a non-null topicDTO; it re-reads the topic by uuid and does not notify the
        // listener.
        this.topicDTO = ((MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory()).getTopicDAO().getRecord(this.topicDTO.topic_uuid);

        return topicDTO;
    }

}
