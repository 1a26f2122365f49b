/*
 * Singleton that sends the user's location and geofence changes out and decides which incoming
 * location messages apply to the current user. Outgoing locations become a queued message
 * addressed to the members of the follower groups. Geo and group create, update and delete
 * operations are first sent peer-to-peer through FTPeer2PeerIO over MQTT. They are then turned
 * into a GeoNodeDTO, which syncGeoNode routes to the create or update request of the node list
 * sync gateway. Geo events take the same two-step path through the geo event sync gateway.
 */
package com.velrodor.falcontrack.domain.track;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.domain.subscriptions.FTPeer2PeerIO;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.dtos.AssociationDTO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventListSyncInDTO;
import com.velrodor.falcontrack.sync.dtos.GeoNodeDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.sync.dtos.NodeListSyncInDTO;
import com.velrodor.falcontrack.sync.gateways.GeoEventSyncGateway;
import com.velrodor.falcontrack.sync.gateways.NodeListSyncGateway;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.DomainMessageTypes;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.domain.OutMessagePool;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImLocationDTO;
import com.velrodor.messenger.sync.dtos.OutMessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class TrackMessageModel {

    private static TrackMessageModel instance = new TrackMessageModel();

    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;

    public static TrackMessageModel getInstance() {
        return instance;
    }

    private TrackMessageModel() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        stringUtils=platformFactory.getStringUtils();
    }

    /**
     * Does nothing without an active session context. Otherwise queues a MESSAGE_TYPE_IM_LOCATION
     * message in state STATUS_SEND_WAITING for the members of the configured follower groups. The
     * list is new but the LocationDTO objects are shared with the caller.
     */
    public void fireMqttLocationMessageToFollowers(IGenericList<LocationDTO> newLocationList) {
        TopicDTO userTopic=MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
        if(ActiveSessionManager.getInstance().getCurrentContext().isEmpty())
            return;
        MessageDTO message= MessageModel.getInstance().newMessageDTO(userTopic, DomainMessageTypes.MESSAGE_TYPE_IM_LOCATION);
        message.message_state=MessageDTO.STATUS_SEND_WAITING;
        MessageTypeImLocationDTO imLocationDTO=new MessageTypeImLocationDTO();
        imLocationDTO.location_list=platformFactory.newList();
        for (LocationDTO location: newLocationList)
            imLocationDTO.location_list.add(location);

        FTUserModel userModel=(FTUserModel)MessengerFactory.getInstance().getUserModel();

        LocationSharingConfigDTO sharingConfiguration=userModel.getLocationSharingConfiguration();

        // Recipients are the member uuids of the follower groups named in the user's location
        // sharing configuration. An empty result gives a message that isProcessableLocationMessage
        // accepts for any user.
        imLocationDTO.to_recipient_list=GroupModel.getInstance().
                getFollowerMemberUuids(sharingConfiguration.followerGroupUuidList);

        message.typedDTO=imLocationDTO;

        OutMessageDTO outMessageDTO=new OutMessageDTO(userTopic, message);
        // The message is only queued in OutMessagePool here; sending it is left to whatever drains
        // that pool.
        OutMessagePool.getInstance().add(outMessageDTO);
    }

    /**
     * Non-location payloads are rejected. A location payload is accepted when its recipient list
     * is null or empty, or when it names the current user's uuid; for example, recipients [u1, u2]
     * are processed only by users u1 and u2.
     */
    public boolean isProcessableLocationMessage(MessageDTO message) {
        if(message.typedDTO.isInstanceOf(MessageTypeImLocationDTO.class)) {
            MessageTypeImLocationDTO locationResponseDTO =
                    (MessageTypeImLocationDTO)message.typedDTO;
            if (locationResponseDTO.to_recipient_list == null || locationResponseDTO.to_recipient_list.size() <= 0)
                return true;

            UserModel userModel = MessengerFactory.getInstance().getUserModel();

            if(locationResponseDTO.to_recipient_list.contains(userModel.getUser().user_uuid))
                return true;
        }

        return false;
    }

    /**
     * The MQTT notification goes out first, then the server sync. The node always carries the
     * operation, type "geo" and uuid. Label, geometry, address, timestamps, interests and owner
     * are copied only for C and U, so a delete sends just the identity.
     */
    public void sendGeoCreateUpdateDelete(GeoDTO geo, IGenericList<GroupDTO> parentGroupList) {

        sendGeoCreateUpdateDeleteViaMqtt(geo, parentGroupList);

        GeoNodeDTO nodeDTO=new GeoNodeDTO();
        nodeDTO.CRUDOperation=geo.CRUDOperation;
        nodeDTO.node_type="geo";
        nodeDTO.node_uuid=geo.geo_uuid;
        if(stringUtils.areXAndYEqual(geo.CRUDOperation, "C")
                || stringUtils.areXAndYEqual(geo.CRUDOperation, "U")) {
            nodeDTO.node_name = geo.geo_label;
            nodeDTO.geo_radius=geo.geo_radius;
            nodeDTO.geo_latitude=geo.geo_latitude;
            nodeDTO.geo_longitude=geo.geo_longitude;
            nodeDTO.geo_address=geo.geo_address;
            nodeDTO.geo_polygon=geo.geo_polygon;
            nodeDTO.created_datetime=geo.created_datetime;
            nodeDTO.updated_datetime=geo.updated_datetime;
            nodeDTO.geo_interest_list=geo.geo_interest_list;
            nodeDTO.owner_type=geo.owner_type;
            nodeDTO.owner_uuid=geo.owner_uuid;
        }

        // Operations other than C, U or D still reach MQTT but are not synced to the server,
        // because syncGeoNode ignores them.
        syncGeoNode(nodeDTO);
    }

    public void sendGeoCreateUpdateDeleteViaMqtt(GeoDTO geo, IGenericList<GroupDTO> parentGroupList) {
        FTPeer2PeerIO peer2PeerInformer = (FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO();
        peer2PeerInformer.sendGeoCreateUpdateDeleteViaMqtt(geo, parentGroupList);
    }

    /**
     * memberList is used only for the MQTT notification. The server node's member associations
     * come from the group's own enriched_member_list and member_uuid_list.
     */
    public void sendGeoGroupCreateUpdateDelete(GroupDTO group, IGenericList<MemberDTO> memberList) {

        sendGeoGroupCreateUpdateDeleteViaMqtt(group, memberList);

        GeoNodeDTO nodeDTO=new GeoNodeDTO();
        nodeDTO.CRUDOperation=group.CRUDOperation;
        boolean interchangedGroupType=false;
        GroupModel groupModel=GroupModel.getInstance();
        // Groups created by this user keep their type. For other groups,
        // interchangeRemoteGroupType rewrites group.group_type in place, so the node copies the
        // value between the interchange and the restore.
        if(groupModel.isUserCreatedGroup(group))
            nodeDTO.node_type=group.group_type;
        else {
            String localGroupType=""+group.group_type;
            groupModel.interchangeRemoteGroupType(group);
            nodeDTO.node_type=group.group_type;
            // the interchanged type is only sent to the server; the local type is restored
            group.group_type=localGroupType;
            interchangedGroupType=true;
        }
        nodeDTO.node_uuid=group.group_uuid;
        System.out.println("GroupSyncDebug : sending to server "+groupModel.toStringOf(group));
        if(stringUtils.areXAndYEqual(group.CRUDOperation, "C")
                || stringUtils.areXAndYEqual(group.CRUDOperation, "U")){
            nodeDTO.node_name = group.group_label;
            nodeDTO.created_datetime=group.created_datetime;
            nodeDTO.updated_datetime=group.updated_datetime;
            nodeDTO.owner_type=group.owner_type;
            nodeDTO.owner_uuid=group.owner_uuid;

            // Each enriched geo becomes a child association carrying that geo's own CRUDOperation,
            // so per-geo operations travel with the group node.
            if( group.enriched_geo_list !=null) {
                IGenericList<AssociationDTO> childAssociationList = platformFactory.newList();
                for (GeoDTO geo : group.enriched_geo_list) {
                    AssociationDTO association = new AssociationDTO();
                    association.associated_to_uuid = geo.geo_uuid;
                    association.CRUDOperation = geo.CRUDOperation;
                    childAssociationList.add(association);
                }
                nodeDTO.child_association_list = childAssociationList;
            }

            // The member list starts as a copy of enriched_member_list. It then gains a uuid-only
            // MemberDTO for each uuid in member_uuid_list that contains does not already match.
            // member_uuid_list must be non-null whenever enriched_member_list is, because it is
            // iterated unchecked.
            if(group.enriched_member_list !=null) {
                IGenericList<MemberDTO> enrichedMemberList=platformFactory.newList();
                enrichedMemberList.addAll(group.enriched_member_list);
                for (String memberuuid : group.member_uuid_list) {
                    MemberDTO member=new MemberDTO();
                    member.member_uuid=memberuuid;
                    if(!enrichedMemberList.contains(member))
                        enrichedMemberList.add(member);
                }
                if(interchangedGroupType) {
                    for (String memberuuid : group.member_uuid_list) {
                        MemberDTO member = new MemberDTO();
                        member.member_uuid = memberuuid;
                        if (!enrichedMemberList.contains(member))
                            enrichedMemberList.add(member);
                    }
                    // remote group: swap the group owner for the current user
                    MemberDTO groupOwner=groupModel.fetchGroupOwner(group);
                    enrichedMemberList.remove(groupOwner);
                    UserModel userModel = MessengerFactory.getInstance().getUserModel();
                    // The current user, converted to a MemberDTO, is added only when contains
                    // finds no equal entry, so it is not listed twice.
                    MemberDTO selfAsMember = userModel.toMemberDTO(userModel.getUser());
                    if(!enrichedMemberList.contains(selfAsMember))
                        enrichedMemberList.add(selfAsMember);
                }
                IGenericList<AssociationDTO> memberAssociationList = platformFactory.newList();
                // One member association is made per collected member, carrying that member's
                // CRUDOperation; uuid-only placeholders carry whatever a new MemberDTO holds.
                for (MemberDTO member : enrichedMemberList) {
                    AssociationDTO association = new AssociationDTO();
                    association.associated_to_uuid = member.member_uuid;
                    association.CRUDOperation = member.CRUDOperation;
                    memberAssociationList.add(association);
                }
                nodeDTO.member_association_list = memberAssociationList;
            }
        }

        syncGeoNode(nodeDTO);
    }

    public void sendGeoGroupCreateUpdateDeleteViaMqtt(GroupDTO group, IGenericList<MemberDTO> memberList) {
        FTPeer2PeerIO peer2PeerInformer = (FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO();
        peer2PeerInformer.sendGeoGroupCreateUpdateDeleteViaMqtt(group, memberList);
    }

    /**
     * Wraps the single node in a one-element node list. C fires a create request, while U and D
     * both fire an update request whose node holds the operation; any other value sends nothing.
     */
    private void syncGeoNode(GeoNodeDTO nodeDTO) {
        NodeListSyncInDTO geoNodeClosedSyncInDTO=new NodeListSyncInDTO();
        geoNodeClosedSyncInDTO.geo_node_list=platformFactory.newList();
        geoNodeClosedSyncInDTO.geo_node_list.add(nodeDTO);
        NodeListSyncGateway nodeSyncGateway=(NodeListSyncGateway)platformFactory.getSyncAdapter()
                .getSyncGateway(NodeListSyncGateway.CLASS_NAME);
        if(stringUtils.areXAndYEqual(nodeDTO.CRUDOperation, "C"))
            nodeSyncGateway.fireCreateNodeListRequest(geoNodeClosedSyncInDTO);
        else if(stringUtils.areXAndYEqual(nodeDTO.CRUDOperation, "U")
                || stringUtils.areXAndYEqual(nodeDTO.CRUDOperation, "D"))
            nodeSyncGateway.fireUpdateNodeListRequest(geoNodeClosedSyncInDTO);
    }

    /**
     * The same event list object goes to MQTT and then, unchanged, into the server create request;
     * nothing is filtered or copied here.
     */
    public void sendGeoEvent(GeoConfigDTO geoConfig, IGenericList<GeoEventDTO> eventList) {

        FTPeer2PeerIO peer2PeerInformer = (FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO();
        peer2PeerInformer.sendGeoEventViaMqtt(geoConfig, eventList);

        GeoEventListSyncInDTO geoEventListDTO=new GeoEventListSyncInDTO();
        geoEventListDTO.geo_event_list=eventList;
        GeoEventSyncGateway geoEventSyncGateway=(GeoEventSyncGateway)platformFactory.getSyncAdapter()
                .getSyncGateway(GeoEventSyncGateway.CLASS_NAME);
        geoEventSyncGateway.fireCreateGeoEventRequest(geoEventListDTO);
    }

}
