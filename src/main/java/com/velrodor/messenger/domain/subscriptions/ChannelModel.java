/*
 * Finds or builds the messaging topics (channels) tied to members and to the current user, and
 * derives their path strings from member or user uuids. Topic records are read and written through
 * the topic DAO from the platform DAO factory. getUserOwnedChannels loads or creates the user's
 * api, followers and following topics, fills their member lists from stored contacts and member
 * states, and caches them by domain topic type. getUserTopic reads that cache, so it yields
 * nothing until getUserOwnedChannels has run, or again after clear. createTopicsWith turns a batch
 * of member states into asynchronous topic updates.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.domain.ProfileConfig;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

/**
 * Model class for managing channels
 */

public class ChannelModel {

    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;
    /**
     * Cache keyed by domain topic type (1 api, 2 followers, 3 following), filled at the end of
     * getUserOwnedChannels.
     */
    private IGenericMap<Integer, TopicDTO> topicsByType;

    /**
     * Domain topic type codes; type 1 (api) has no constant here and appears as the literal 1.
     */
    public static final int TOPIC_TYPE_NONE = 0;
    public static final int TOPIC_TYPE_FOLLOWERS = 2;
    public static final int TOPIC_TYPE_FOLLOWING = 3;

    /**
     * Looks up the member's inbox topic by path and, if there is none, builds and stores one whose
     * uuid, owner and single subscriber are all the member's uuid.
     */
    public TopicDTO getMemberChatTopic(MemberDTO mb) {
        MessagingDAOFactory daoFactory = ((MessagingDAOFactory)(platformFactory.getDAOFactory()));

        // For member uuid "m1" the path is "chat/user/m1/inbox".
        String topicPath = "chat/user/" + mb.member_uuid + "/inbox";  // Member Inbox

        TopicDTO tp = daoFactory.getTopicDAO()
                .getRecordByPathContains(topicPath);

        if(tp == null) {
            tp = new TopicDTO();
            tp.topic_display_name = mb.member_display_name;
            tp.topic_uuid = mb.member_uuid;
            tp.topic_owner_uuid = mb.member_uuid;
            tp.topic_path = topicPath;
            tp.topic_type = TopicDTO.TOPIC_TYPE_SIMPLE;
            // the member is the chat's other party, as the topic's info reads it
            tp.subscribed_member_uuid_list = platformFactory.newList();
            tp.subscribed_member_uuid_list.add(mb.member_uuid);
            daoFactory.getTopicDAO().updateRecord(tp);
        }

        // Set after any store call and on found topics too, so every returned topic is marked
        // one-to-one.
        tp.conversation_type = TopicDTO.CONVERSATION_TYPE_1_TO_1;

        return tp;
    }

    /**
     * Only looks up the followers path; no topic is created when the lookup finds none.
     */
    public TopicDTO getMemberFollowersTopic(MemberDTO member) {
        final String topicPath = getFollowerChannel(member.member_uuid);

        return ((MessagingDAOFactory)(platformFactory.getDAOFactory()))
                .getTopicDAO()
                .getRecordByPathContains(topicPath);
    }

    /**
     * Same lookup as the MemberDTO overload, for callers holding only a uuid.
     */
    public TopicDTO getMemberFollowersTopic(String memberUuid) {
        final String topicPath = getFollowerChannel(memberUuid);

        return ((MessagingDAOFactory)(platformFactory.getDAOFactory()))
                .getTopicDAO()
                .getRecordByPathContains(topicPath);
    }

    /**
     * When no stored topic matches the api path, a new TopicDTO is returned without being written
     * to the DAO.
     */
    public TopicDTO getApiTopic(MemberDTO mb) {
        final String topicPath = getApiChannel(mb.member_uuid);

        TopicDTO tp = ((MessagingDAOFactory)(platformFactory.getDAOFactory()))
                .getTopicDAO()
                .getRecordByPathContains(topicPath);

        if(tp == null) {
            tp = new TopicDTO();
            tp.topic_display_name = "api";
            // Falls back to the member's mobile number when the display name is null or empty.
            tp.topic_owner_display_name = (stringUtils.isNullOrEmpty(mb.member_display_name))
                    ? mb.member_mobile
                    : mb.member_display_name;
            tp.topic_path = topicPath;
            tp.topic_owner_uuid = mb.member_uuid;
            tp.topic_type = 2;
            tp.domain_topic_type = 1;
        }

        return tp;
    }

    private static String getRoomInboxChannel(String topicUuid) {
        return "chat/room/" + topicUuid + "/inbox";
    }

    /**
     * For uuid "u1" this returns "chat/room/u1/inbox/followers"; getApiChannel gives
     * "chat/room/u1/inbox/api".
     */
    public String getFollowerChannel(String topicUuid) {
        final String roomInboxPath = getRoomInboxChannel(topicUuid);

        // Topic Followers
        return roomInboxPath + "/followers";
    }

    static String getApiChannel(String topicUuid) {
        final String roomInboxPath = getRoomInboxChannel(topicUuid);

        return roomInboxPath + "/api";
    }

    /**
     * Fixed prefix of broker client event topics; the two methods below append the member uuid and
     * "/connected" or "/disconnected".
     */
    private static final String BROKER_CLIENT_EVENTS_PREFIX = "$SYS/brokers/devbroker@10.10.10.13/clients/";

    public String getMemberConnectedChannel(String memberUuid) {
        return BROKER_CLIENT_EVENTS_PREFIX + memberUuid + "/connected";
    }

    public String getMemberDisconnectedChannel(String memberUuid) {
        return BROKER_CLIENT_EVENTS_PREFIX +  memberUuid + "/disconnected";
    }

    /**
     * Needs the locator to hold a platform factory already, since the string utilities and cache
     * map come from it.
     */
    public ChannelModel() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        stringUtils = platformFactory.getStringUtils();
        topicsByType = platformFactory.newMap();
    }

    public void clear() {
        topicsByType.clear();
    }
    /**
     * Creates channels / topics for current user
     */
    public IGenericList<TopicDTO> getUserOwnedChannels() {

        System.out.println("DAOThreadDebug : getUserOwnedChannels starts...");

        // All the topic of current user that exists in db
        IGenericList<TopicDTO> existingTopics = ((MessagingDAOFactory)(platformFactory.getDAOFactory()))
                .getTopicDAO()
                .getAllRecordsByUserOwner(MessengerFactory.getInstance().getUserModel().getUser().user_uuid);

        // All contacts of current user
        MessagingDAOFactory daoFactory = (MessagingDAOFactory)platformFactory.getDAOFactory();

        IGenericList<MemberDTO> contacts =  daoFactory.getMemberDAO().getAllRecords();
        // Stays null when the member DAO returns no list; the helper methods then leave their
        // computed lists empty.
        IGenericMap<String, MemberDTO> contactsMap = null;

        if(contacts != null) {
            contactsMap = platformFactory.newMap();

            for(MemberDTO contact: contacts)
                contactsMap.put(contact.member_uuid, contact);
        }

        final UserDTO user = MessengerFactory.getInstance().getUserModel().getUser();

        // These three maps share the keys 1 to 3, which are the domain topic types walked by the
        // loop below.
        IGenericMap<Integer, String> topicPaths = platformFactory.newMap();
        topicPaths.put(1, getApiChannel(user.user_uuid));
        topicPaths.put(TOPIC_TYPE_FOLLOWERS, getFollowerChannel(user.user_uuid));
        topicPaths.put(TOPIC_TYPE_FOLLOWING, getRoomInboxChannel(user.user_uuid) + "/following");

        IGenericMap<Integer, String> topicUuids = platformFactory.newMap();
        topicUuids.put(1, platformFactory.getUUIDGenerator().getRandomUUID());
        topicUuids.put(TOPIC_TYPE_FOLLOWERS, ProfileConfig.getInstance().getFollowersTopicUuid());
        topicUuids.put(TOPIC_TYPE_FOLLOWING, ProfileConfig.getInstance().getFollowingTopicUuid());

        // Order matters: the loop gives the first name domain type 1, the second 2 and the third
        // 3, so reordering these names would pair each name with another topic's path, uuid and
        // type.
        IGenericList<String> topicNames = platformFactory.newList();
        topicNames.add("api");
        topicNames.add("followers");
        topicNames.add("following");

        IGenericMap<Integer, Integer> topicTypes = platformFactory.newMap();
        topicTypes.put(1, 2);
        topicTypes.put(TOPIC_TYPE_FOLLOWERS, 3);
        topicTypes.put(TOPIC_TYPE_FOLLOWING, 4);

        int domainTopicType = 1;

        IGenericList<TopicDTO> dtos = platformFactory.newList();

        for(String topicName: topicNames) {
            // Existing topics are matched by display name only, not by path or uuid.
            TopicDTO topic = findTopicByName(existingTopics, topicName);

            if(topic == null) {
                int topicType = topicTypes.get(domainTopicType);

                String topicPath = topicPaths.get(domainTopicType);
                String topicUuid = topicUuids.get(domainTopicType);

                // Followers and following paths end with the topic uuid, e.g.
                // "chat/room/u1/inbox/followers/<uuid>"; the api path does not, and its uuid is a
                // fresh random one.
                boolean appendTopicUuid = domainTopicType != 1;

                topic = new TopicDTO();
                // Marks the record as a create operation.
                topic.CRUDOperation = "C";
                topic.topic_display_name = topicName;
                topic.topic_uuid = topicUuid;
                topic.topic_type = topicType;
                topic.domain_topic_type = domainTopicType;
                topic.topic_path = topicPath + ((appendTopicUuid) ? ("/" + topic.topic_uuid) : "");
                topic.topic_owner_uuid = user.user_uuid;
                topic.topic_owner_display_name = user.display_name;
                topic.created_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
                topic.updated_datetime = platformFactory.newDateTime().getTimeInMilliseconds();

                IGenericList<String> adminList = platformFactory.newList();
                adminList.add(user.user_uuid);
                topic.admin_uuid_list = adminList;

                // Load must run first, because the next three helpers iterate
                // subscribed_member_uuid_list.
                loadSubscribedMemberUuids(topic);
                computeUnsubscribedMembers(topic, contactsMap);
                buildMemberShortInfoList(topic, contactsMap);
                fillSubscribedMembers(topic, contactsMap);

                daoFactory.getTopicDAO().createRecord(topic);
            } else {
                // The domain type is reassigned from the loop position even for stored topics.
                topic.domain_topic_type = domainTopicType;

                // Member lists are rebuilt from member states only when the stored topic has no
                // subscriber list; the empty list set here is replaced by
                // loadSubscribedMemberUuids.
                if(topic.subscribed_member_uuid_list == null) {
                    topic.subscribed_member_uuid_list = platformFactory.newList();

                    loadSubscribedMemberUuids(topic);
                    computeUnsubscribedMembers(topic, contactsMap);
                    buildMemberShortInfoList(topic, contactsMap);
                }

                // Runs in both branches, so the resolved member list always reflects the current
                // contacts.
                fillSubscribedMembers(topic, contactsMap);

                // These guards leave each list on a found topic non-null for callers.
                if(topic.subscribed_member_list == null)
                    topic.subscribed_member_list = platformFactory.newList();

                if(topic.member_short_info_list == null)
                    topic.member_short_info_list = platformFactory.newList();

                if(topic.unsubscribed_member_uuid_list == null)
                    topic.unsubscribed_member_uuid_list = platformFactory.newList();
            }

            dtos.add(topic);
            // Advances in step with topicNames, giving 1, 2, 3.
            domainTopicType++;
        }

        // Cache
        for(TopicDTO dto : dtos) {
            // A later call replaces entries with the same domain type.
            topicsByType.put(dto.domain_topic_type, dto);
        }

        System.out.println("DAOThreadDebug : getUserOwnedChannels ends...");

        return dtos;
    }

    /**
     * Compares display names with areXAndYEqual; returns null for a null list or when nothing
     * matches.
     */
    private TopicDTO findTopicByName(IGenericList<TopicDTO> dtos, String name) {
        if(dtos != null) {
            for (TopicDTO dto : dtos) {
                if (stringUtils.areXAndYEqual(dto.topic_display_name, name))
                    return dto;
            }
        }

        return null;
    }

    /**
     * Subscriber uuids come from member states filtered by the topic's domain type, so that type
     * must be set before calling; a null result becomes an empty list.
     */
    private void loadSubscribedMemberUuids(TopicDTO topic) {
        topic.subscribed_member_uuid_list = ((MessagingDAOFactory)platformFactory.getDAOFactory()).getMemberStateDAO()
                .getMemberUuidList(topic.domain_topic_type);

        if(topic.subscribed_member_uuid_list == null)
            topic.subscribed_member_uuid_list = platformFactory.newList();
    }

    /**
     * Keeps the subscribed uuids whose contact MemberModel reports as unsubscribed for this domain
     * type.
     */
    private void computeUnsubscribedMembers(TopicDTO topic, IGenericMap<String, MemberDTO> contactsMap) {
        topic.unsubscribed_member_uuid_list = platformFactory.newList();

        if(contactsMap == null)
            return;

        MessengerFactory.getInstance()
                .getMemberModel();

        for(String memberUuid: topic.subscribed_member_uuid_list) {
            MemberDTO mb = contactsMap.get(memberUuid);

            if(MemberModel.hasUnsubscribedState(mb, topic.domain_topic_type))
               topic.unsubscribed_member_uuid_list.add(memberUuid);
        }
    }

    /**
     * Adds one short-info entry per subscribed uuid, in the same order, built by UserModel from
     * the contact and topic.
     */
    private void buildMemberShortInfoList(TopicDTO topic, IGenericMap<String, MemberDTO> contactsMap) {
        topic.member_short_info_list = platformFactory.newList();

        if(contactsMap == null)
            return;

        for(String memberUuid: topic.subscribed_member_uuid_list) {
            MemberDTO mb = contactsMap.get(memberUuid);

            MessengerFactory.getInstance().getUserModel();
            MemberShortInfoDTO miInfo = UserModel.toMemberShortInfo(mb, topic);

            topic.member_short_info_list.add(miInfo);
        }
    }

    /**
     * Resolves each subscribed uuid through the contacts map, keeping the uuid list's order.
     */
    private void fillSubscribedMembers(TopicDTO topic, IGenericMap<String, MemberDTO> contactsMap) {
        topic.subscribed_member_list = platformFactory.newList();

        if(contactsMap == null)
            return;

        for(String memberUuid: topic.subscribed_member_uuid_list) {
            MemberDTO mb = contactsMap.get(memberUuid);
            topic.subscribed_member_list.add(mb);
        }
    }

    /**
     * Returns the cached topic for types 1 to 3 once getUserOwnedChannels has run.
     */
    public TopicDTO getUserTopic(int domainTopicType) {
        return topicsByType.get(domainTopicType);
    }

    /**
     * Queues one update per member state, skipping followers-type states and states about the
     * current user.
     */
    public void createTopicsWith(IGenericList<MemberStateDTO> list) {
        final String ownerUuid = MessengerFactory.getInstance()
                                    .getUserModel()
                                    .getUser()
                                    .user_uuid;

        MessagingDAOFactory daoFactory = (MessagingDAOFactory)platformFactory.getDAOFactory();

        for(MemberStateDTO mostRecentState: list) {
            if (mostRecentState.domain_topic_type != TOPIC_TYPE_FOLLOWERS
                    && !stringUtils.areXAndYEqual(ownerUuid, mostRecentState.member_uuid)) {
                TopicDTO tp = new TopicDTO();
                tp.topic_uuid = mostRecentState.domain_topic_uuid;
                tp.topic_path = mostRecentState.domain_topic_path;
                tp.topic_owner_uuid = mostRecentState.member_uuid;
                // Marks the record as an update operation; only uuid, path, owner and possibly the
                // unsubscribed list are set.
                tp.CRUDOperation = "U";

                // STATE_UNSUBSCRIBED puts the member's uuid in the unsubscribed list, without
                // duplicates.
                if(mostRecentState.member_state == MemberStateDTO.STATE_UNSUBSCRIBED) {
                    if(tp.unsubscribed_member_uuid_list == null)
                        tp.unsubscribed_member_uuid_list = platformFactory.newList();

                    if(!tp.unsubscribed_member_uuid_list.contains(mostRecentState.member_uuid))
                         tp.unsubscribed_member_uuid_list.add(mostRecentState.member_uuid);
                }

                // Queued asynchronously, so the record may not be written yet when this method
                // returns.
                daoFactory.getTopicDAO().updateRecordAsync(tp);
            }
        }
    }

    /**
     * True only for domain types 2 (followers) and 3 (following); e.g. 1 (api) gives false, as
     * does 4.
     */
    static boolean isFollowTopic(TopicDTO dto) {
        return dto.domain_topic_type > 1
                && dto.domain_topic_type <= TOPIC_TYPE_FOLLOWING;
    }
}
