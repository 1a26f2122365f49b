/*
 * Sends and receives the app's domain events over the messaging layer. It broadcasts beaming and
 * viewing states to topic members, and it publishes geo events, geos and geo groups to each
 * recipient's API topic. It also parses and persists incoming API messages of those three classes.
 * The beaming and viewing broadcast methods set the user model flag first and return early when
 * the flag already has the target value, so repeated calls send only once. The single-member ...To
 * variants send to one member without reading or changing the flag. onUnknownApiMessageReceived
 * dispatches incoming messages by their type class name.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoModel;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GroupDAO;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.messenger.domain.DomainMessageTypes;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.Peer2PeerIO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

public class FTPeer2PeerIO extends Peer2PeerIO {

    /**
     * Read from MessengerFactory during construction, so the factory's user model must already be
     * an FTUserModel when this object is built.
     */
    private FTUserModel userModel;

    public FTPeer2PeerIO() {
        super();
        userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
    }
    
    @Override
    public boolean onMigrate(MessageDTO messageDTO) {
        boolean isMigrated = false;
        // Only messages with exactly this type and version pair are rewritten, in place, and the
        // method reports true; every other message is left as it is and false is returned.
        if (3 == messageDTO.message_type && 0 == messageDTO.message_version) {
            messageDTO.message_type = DomainMessageTypes.MESSAGE_TYPE_IM_LOCATION;
            isMigrated = true;
        }
        return isMigrated;
    }

    public void sendUserStartedBeamEvent() {
        // Returns when the user is already beaming, so the event is sent only on a change from not
        // beaming to beaming.
        if(userModel.isUserBeaming()) {
            return;
        }
        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : sendUserStartedBeamEvent");
        }

        // The flag is set before the topic checks, so it becomes true even when no follower is
        // there to receive the event.
        userModel.setUserBeaming(true);

        TopicDTO privateTopic = getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
        IGenericList<MemberDTO> topicMembers = privateTopic.subscribed_member_list;
        if(topicMembers == null || topicMembers.size() == 0) {
            return;
        }
        // The member model's eligibility rule narrows the recipients; only eligible followers get
        // the started event, while the stopped event goes to every subscribed follower.
        IGenericList<MemberDTO> eligibleMemberList = getBeamingEligibleMembers(topicMembers);

        if(eligibleMemberList == null || eligibleMemberList.size() == 0) {
            return;
        }

        // The final flag is true in every broadcast method and false in the two single-member
        // variants.
        sendDomainStateEvent(FTMemberStateDTO.STATE_BEAMING_STARTED, ChannelModel.TOPIC_TYPE_FOLLOWERS, 0, eligibleMemberList, true);
    }

    /**
     * Sends beaming-started to one member, filtered by the same eligibility rule, without checking
     * or changing the user's beaming flag.
     */
    final void sendUserStartedBeamEventTo(MemberDTO member) {
        IGenericList<MemberDTO> topicMembers = mMobilePlatformFactory.newList();
        topicMembers.add(member);
        IGenericList<MemberDTO> eligibleMemberList = getBeamingEligibleMembers(topicMembers);

        if(eligibleMemberList == null || eligibleMemberList.size() == 0) {
            return;
        }

        sendDomainStateEvent(FTMemberStateDTO.STATE_BEAMING_STARTED, ChannelModel.TOPIC_TYPE_FOLLOWERS, 0, eligibleMemberList, false);
    }

    public void sendUserStoppedBeamEvent() {
        if(userModel.isUserBeaming() == false) {
            return;
        }

        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : sendUserStoppedBeamEvent");
        }

        // The flag is cleared before any topic check, matching sendUserStartedBeamEvent.
        userModel.setUserBeaming(false);

        TopicDTO privateTopic = getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
        IGenericList<MemberDTO> topicMembers = privateTopic.subscribed_member_list;
        if(topicMembers == null || topicMembers.size() == 0) {
            return;
        }

        // No eligibility filter is applied, so every subscribed follower, including any who
        // received a start, gets the stop event.
        sendDomainStateEvent(FTMemberStateDTO.STATE_BEAMING_STOPPED, ChannelModel.TOPIC_TYPE_FOLLOWERS, 0, topicMembers, true);
    }

    public void sendUserStartedViewingAllEvent() {
        if(userModel.isUserViewing()) {
            return;
        }
        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : sendUserStartedViewingAllEvent");
        }

        // As with beaming, the viewing flag is set before it is known whether anyone will be
        // notified.
        userModel.setUserViewing(true);

        TopicDTO topic = getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);
        IGenericList<MemberDTO> topicMembers = topic.subscribed_member_list;
        if(topicMembers == null || topicMembers.size() == 0) {
            return;
        }
        IGenericList<MemberDTO> eligibleMemberList = getViewingEligibleMembers(topicMembers);

        if(eligibleMemberList == null || eligibleMemberList.size() == 0) {
            return;
        }

        sendDomainStateEvent(FTMemberStateDTO.STATE_VIEWING_STARTED, ChannelModel.TOPIC_TYPE_FOLLOWING, 0, eligibleMemberList, true);
    }

    public void sendUserStoppedViewingAllEvent() {
        if(userModel.isUserViewing() == false) {
            return;
        }

        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : sendUserStoppedViewingAllEvent");
        }

        userModel.setUserViewing(false);

        TopicDTO topic = getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);
        IGenericList<MemberDTO> topicMembers = topic.subscribed_member_list;
        if(topicMembers == null || topicMembers.size() == 0) {
            return;
        }
        // Unlike the beaming stop, viewing-stopped goes only to the members that the
        // viewing-started eligibility rule selects.
        IGenericList<MemberDTO> eligibleMemberList = getViewingEligibleMembers(topicMembers);

        if(eligibleMemberList == null || eligibleMemberList.size() == 0) {
            return;
        }

        sendDomainStateEvent(FTMemberStateDTO.STATE_VIEWING_STOPPED, ChannelModel.TOPIC_TYPE_FOLLOWING, 0, eligibleMemberList, true);
    }

    /**
     * Works like the beaming variant, and the debug line is printed only after the member passes
     * the eligibility check.
     */
    final void sendUserStartedViewingEventTo(MemberDTO member) {
        IGenericList<MemberDTO> topicMembers = mMobilePlatformFactory.newList();
        topicMembers.add(member);
        IGenericList<MemberDTO> eligibleMemberList = getViewingEligibleMembers(topicMembers);

        if(eligibleMemberList == null || eligibleMemberList.size() == 0) {
            return;
        }

        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : sendUserStartedViewingEvent - " + member.member_display_name);
        }

        sendDomainStateEvent(FTMemberStateDTO.STATE_VIEWING_STARTED, ChannelModel.TOPIC_TYPE_FOLLOWING, 0, eligibleMemberList, false);
    }

    /**
     * Both helpers delegate to the member model's eligibility lists; callers treat a null or empty
     * result as no recipients.
     */
    private static IGenericList<MemberDTO> getBeamingEligibleMembers(IGenericList<MemberDTO> topicMembers) {
        return MessengerFactory.getInstance().getMemberModel().getEligibleToReceiveBeamingStartedList(topicMembers);
    }

    private static IGenericList<MemberDTO> getViewingEligibleMembers(IGenericList<MemberDTO> topicMembers) {
        return MessengerFactory.getInstance().getMemberModel().getEligibleToReceiveViewingStartedList(topicMembers);
    }

    /**
     * Recipients are resolved for each interest entry. A group entry sends to every subscribed
     * follower, and a member entry sends only if that uuid is subscribed; for example, entries
     * [group, m2] send to all followers and then to m2 a second time.
     */
    public void sendGeoEventViaMqtt(GeoConfigDTO geoConfig, IGenericList<GeoEventDTO> geoEventList) {
        TopicDTO topic = MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);

        for(GeoEventDTO geoEvent : geoEventList) {
            for(EntityIdentityDTO entityIdentity : geoEvent.interested_by_entity_list) {
                if(this.mStringUtils.areXAndYEqual(entityIdentity.entity_type, "group")) {
                    // A group interest goes to every subscribed member
                    for(MemberDTO subscribedMember : topic.subscribed_member_list) {
                        sendGeoEventTo(geoEvent, subscribedMember);
                    }
                } else {
                    String memberUuid = entityIdentity.entity_uuid;
                    // The uuid list and the member list are read as parallel lists, so the index
                    // found in one selects the member from the other.
                    int index = topic.subscribed_member_uuid_list.indexOf(memberUuid);
                    if(index >= 0) {
                        sendGeoEventTo(geoEvent, topic.subscribed_member_list.get(index));
                    }
                }
            }
        }
    }

    private void sendGeoEventTo(GeoEventDTO geoEvent, MemberDTO sendTo) {
        // The event is serialized again for each recipient and published on that member's own API
        // topic.
        String message = JSONUtils.toJson(geoEvent);
        TopicDTO topic = getChannelModel().getApiTopic(sendTo);
        publishOnRemoteApiChannel(message, GeoEventDTO.CLASS_NAME, topic, false);
    }

    /**
     * Sends the geo once to each distinct possible member of the given geo-groups.
     * @param geo
     * @param geoGroupList
     */
    public void sendGeoCreateUpdateDeleteViaMqtt(GeoDTO geo, IGenericList<GroupDTO> geoGroupList) {
        // A null or empty group list sends nothing.
        if(geoGroupList == null || geoGroupList.size() == 0) {
            return;
        }

        //Loop all geo-groups and get set of members to be send
        IGenericMap<String, MemberDTO> enrichedMemberListSet = mMobilePlatformFactory.newMap();
        for(GroupDTO group : geoGroupList) {
            if(group.enriched_member_list != null) {
                IGenericList<MemberDTO> possibleMemberList = GroupModel.getInstance().getPossibleGroupMembers(group.group_type);
                for(MemberDTO member : group.enriched_member_list) {
                    // Keying by member uuid means a member who appears in several groups receives
                    // the geo once, and only members the group model lists as possible for the
                    // group's type qualify; for example, groups G1 {a, b} and G2 {b, c} with all
                    // possible send to a, b and c once each.
                    if(possibleMemberList.contains(member) == true && enrichedMemberListSet.containsKey(member.member_uuid) == false) {
                        enrichedMemberListSet.put(member.member_uuid, member);
                    }
                }
            }
        }

        for(MemberDTO memberValue : enrichedMemberListSet.getValues()) {
            // Every recipient gets the same geo payload, published on that recipient's API topic.
            String message = JSONUtils.toJson(geo);
            TopicDTO topic = getChannelModel().getApiTopic(memberValue);
            publishOnRemoteApiChannel(message, GeoDTO.CLASS_NAME, topic, false);
        }
    }

    /**
     * Sends the group as a delete to removed members and with its own operation to current members.
     * @param geoGroup
     * @param removedMembers
     */
    public void sendGeoGroupCreateUpdateDeleteViaMqtt(GroupDTO geoGroup, IGenericList<MemberDTO> removedMembers) {
        // Recipients are the possible members for the group's type. A member in removedMembers
        // gets the group marked "D"; otherwise a member in its enriched member list gets the
        // group's own operation; all others get nothing. Membership in the removed list takes
        // precedence.
        IGenericList<MemberDTO> possibleMembers = GroupModel.getInstance().getPossibleGroupMembers(geoGroup.group_type);
        // The original operation is saved because the shared DTO is changed for each recipient; it
        // is set back before each send to a current member and once more at the end, so the
        // caller's group keeps its operation. For example, with op "U" and removed {x}, x gets
        // "D", current members get "U", and the group ends with "U".
        String CRUDOperation = geoGroup.CRUDOperation;
        if(possibleMembers != null) {
            for (MemberDTO member : possibleMembers) {
                if (removedMembers != null && removedMembers.contains(member) == true) {
                    geoGroup.CRUDOperation = "D";
                    sendGroupEventTo(geoGroup, member);
                } else if(geoGroup.enriched_member_list != null && geoGroup.enriched_member_list.contains(member) == true) {
                    geoGroup.CRUDOperation = CRUDOperation;
                    sendGroupEventTo(geoGroup, member);
                }
            }
        }
        geoGroup.CRUDOperation = CRUDOperation;
    }

    private void sendGroupEventTo(GroupDTO geoGroup, MemberDTO sendTo) {
        String message = JSONUtils.toJson(geoGroup);
        TopicDTO topic = getChannelModel().getApiTopic(sendTo);
        publishOnRemoteApiChannel(message, GroupDTO.CLASS_NAME, topic, false);
    }

    @Override
    public DataObject onUnknownApiMessageReceived(MessageDTO messageDTO) {
        // Dispatches on the type class name; for a class that matches none of the three, the
        // method returns null.
        MessageTypeImApiDTO data = (MessageTypeImApiDTO) messageDTO.typedDTO;
        if(this.mStringUtils.areXAndYEqual(data.typeClass, GeoEventDTO.CLASS_NAME)) {
            return processGeoEventMessage(data);
        } else if(this.mStringUtils.areXAndYEqual(data.typeClass, GroupDTO.CLASS_NAME)) {
            return processGroupMessage(data);
        } else if(this.mStringUtils.areXAndYEqual(data.typeClass, GeoDTO.CLASS_NAME)) {
            return processGeoMessage(data);
        } else {
            return null;
        }
    }

    /**
     * Failures are printed and swallowed. The result is null if parsing or persisting failed.
     */
    private DataObject processGeoEventMessage(MessageTypeImApiDTO data) {
        GeoEventDTO geoEvent = null;
        try {
            // Parsing and persisting both happen inside the try, so an exception in either step
            // makes the result null.
            geoEvent = (GeoEventDTO) JSONUtils.toDataObject(mStringUtils.toBytes(data.typeData), data.typeClass);
            geoEvent = new GeoEventHandler().persistGeoEvent(geoEvent);
        } catch (Exception ex) {
            ex.printStackTrace();
            geoEvent = null;
        }
        return geoEvent;
    }

    /**
     * Parses a group and reconciles it with local state before applying its operation. Default
     * groups, user-created groups and other groups each get their member lists set differently;
     * then 'C' creates the record, 'U' updates it and 'D' removes it. Exceptions are printed, and
     * the method returns whatever group was built so far, or null if parsing failed.
     */
    private GroupDTO processGroupMessage(MessageTypeImApiDTO data) {
        GroupDTO group = null;
        try {
            group = (GroupDTO) JSONUtils.toDataObject(mStringUtils.toBytes(data.typeData), data.typeClass);
            new SubscriptionPlaceholder();

            IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
            IStringUtils stringUtils = mobilePlatformFactory.getStringUtils();
            GroupDAO groupDao = ((FalconTrackDAOFactory)mobilePlatformFactory.getDAOFactory()).getGroupDAO();
            // Only the first character of the operation string drives the switch; any character
            // other than C, D or U reshapes the group but persists nothing.
            char crudOperation = stringUtils.getCharAt(group.CRUDOperation, 0);
            GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();
            GroupModel groupModel = GroupModel.getInstance();
            UserDTO user = ((FTUserModel)MessengerFactory.getInstance().getUserModel()).getUser();

            // A default group without geos is turned into a delete
            if(crudOperation != 'D' && groupModel.isDefaultGroupByLabel(group)) {
                if(group.geo_uuid_list == null || group.geo_uuid_list.size() == 0) {
                    crudOperation = 'D';
                    group.CRUDOperation = "D";
                } else {
                    // A default group that has geos gets its owner's label fixed and becomes a
                    // group of only the current user, starting with an empty enriched geo list.
                    MemberDTO owner = GroupModel.getInstance().fetchGroupOwner(group);
                    groupModel.fixMemberDefaultGroupLabel(owner, group);
                    group.member_uuid_list.clear();
                    group.member_uuid_list.add(user.user_uuid);
                    if(group.enriched_geo_list != null) {
                        group.enriched_geo_list.clear();
                    } else {
                        group.enriched_geo_list = mobilePlatformFactory.newList();
                    }
                }
            }
            // This call runs before isUserCreatedGroup, so that check sees the group as this call
            // leaves it.
            groupModel.interchangeRemoteGroupType(group);
            if(groupModel.isUserCreatedGroup(group)) {
                // A user-created group takes its member lists from the cached geo config's group,
                // not from the message.
                GeoConfigDTO remoteGeoConfig = geoConfigCache.getGeoConfig(group);
                GroupDTO remoteGroup = remoteGeoConfig.enriched_geo_group;
                group.member_uuid_list = remoteGroup.member_uuid_list;
                group.enriched_member_list = remoteGroup.enriched_member_list;
            } else {
                // Any other group gains its owner. If the current user was not already listed, the
                // user is added too, and the cache entry for the group is invalidated.
                MemberDTO member = GroupModel.getInstance().fetchGroupOwner(group);
                group.member_uuid_list.add(member.member_uuid);
                if (group.enriched_member_list == null) {
                    group.enriched_member_list = mobilePlatformFactory.newList();
                }
                group.enriched_member_list.add(member);
                if (group.member_uuid_list.contains(user.user_uuid) == false) {
                    group.member_uuid_list.add(user.user_uuid);
                    geoConfigCache.inValidateByRemove(group, false);
                }
            }

            switch (crudOperation) {
                case 'C' :
                    GeoModel.getInstance().enrichGeoList(group);
                    groupDao.createRecord(group);
                    geoConfigCache.invalidateGroup(group);
                    break;
                case 'D' :
                    // The cached config is attached to the group before the asynchronous removal
                    // starts.
                    group.taggedGeoConfig = geoConfigCache.getGeoConfig(group);
                    GroupModel.getInstance().removeGroupAsync(group, false, true);
                    break;
                case 'U' :
                    GeoModel.getInstance().enrichGeoList(group);
                    groupDao.updateRecord(group);
                    geoConfigCache.invalidateGroup(group);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The group is returned even after a caught exception, so a non-null result does not prove
        // that persisting succeeded.
        return group;
    }

    /**
     * Returns the change handler's result; if the handler throws, it returns the parsed geo, and
     * if parsing throws, it returns null.
     */
    private GeoDTO processGeoMessage(MessageTypeImApiDTO data) {
        GeoDTO geo = null;
        try {
            geo = (GeoDTO) JSONUtils.toDataObject(mStringUtils.toBytes(data.typeData), data.typeClass);
            geo = new GeoChangeHandler().processGeoChange(geo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return geo;
    }
}
