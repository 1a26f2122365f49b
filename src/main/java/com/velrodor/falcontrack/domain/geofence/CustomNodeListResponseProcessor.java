/*
 * Turns a list of synced geo nodes into a list of groups and a list of geos, merging each node
 * onto any locally stored record. process first makes sure follower topics exist in the channel
 * model, then walks the nodes in order. Group-type nodes become GroupDTOs whose geo and member
 * UUID lists are rebuilt from association entries, and groups that are neither user-created nor
 * client groups survive only if an owner member can be found. Nodes typed "geo" become GeoDTOs,
 * and their interest entries are written straight to the interest DAO while the list is still
 * being processed.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GeoInterestDAO;
import com.velrodor.falcontrack.sync.dtos.AssociationDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GeoNodeDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;

public class CustomNodeListResponseProcessor {
    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    /**
     * The cast requires the platform's DAO factory to be a FalconTrackDAOFactory; any other type
     * fails with ClassCastException as soon as an instance is built.
     */
    private FalconTrackDAOFactory falconTrackDAOFactory = (FalconTrackDAOFactory)platformFactory.getDAOFactory();
    private IStringUtils stringUtils = platformFactory.getStringUtils();

    public IGenericList<Object> process(IGenericList<GeoNodeDTO> nodeDTOS, IGenericList<MemberDTO> members) {
        IGenericList<GroupDTO> groups = platformFactory.newList();
        IGenericList<GeoDTO> geos = platformFactory.newList();

        ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();
        // When no user topic is found for TOPIC_TYPE_FOLLOWERS, topics are rebuilt from the stored
        // following list once, before any node is processed.
        if(channelModel.getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS) == null){
            IGenericList<MemberStateDTO> followingMembers = ((FalconTrackDAOFactory)platformFactory.getDAOFactory())
                    .getMemberStateDAO().getSubscribedFollowingList();
            if(followingMembers != null){
                channelModel.createTopicsWith(followingMembers);
            }
            // Runs whether or not a following list was found.
            channelModel.getUserOwnedChannels();
        }

        // nodeDTOS must be non-null; an empty list yields two empty result lists.
        for(GeoNodeDTO geoNode: nodeDTOS){
            if(GroupModel.getInstance().isGroupType(geoNode.node_type)){
                GroupDTO group = null;
                // A delete node yields a minimal GroupDTO with only the UUID and "D". It skips the
                // lookup, the association merge and the owner check, so delete groups are always
                // kept.
                if(stringUtils.areXAndYEqual("D", geoNode.CRUDOperation)){
                    group = new GroupDTO();
                    group.CRUDOperation = geoNode.CRUDOperation;
                    group.group_uuid = geoNode.node_uuid;
                }else {
                    // Starts from the stored record, so fields the node does not carry keep their
                    // local values; a missing record falls back to an empty GroupDTO.
                    group = falconTrackDAOFactory.getGroupDAO().getRecord(geoNode.node_uuid);
                    if(group == null){
                        group = new GroupDTO();
                    }
                    group.CRUDOperation = geoNode.CRUDOperation;
                    group.group_uuid = geoNode.node_uuid;
                    group.group_label = geoNode.node_name;
                    group.created_datetime = geoNode.created_datetime;
                    group.updated_datetime = geoNode.updated_datetime;
                    group.owner_type = geoNode.owner_type;
                    group.owner_uuid = geoNode.owner_uuid;
                    group.group_type = geoNode.node_type;

                    if(geoNode.child_association_list != null){
                        // The geo list is replaced by a fresh empty list rather than the stored
                        // one, so a "D" entry only cancels an entry added earlier in this same
                        // list; e.g. [C g1, C g2, D g1] ends as [g2]. When the node has no
                        // association list, the stored geo_uuid_list stays as loaded.
                        group.geo_uuid_list = platformFactory.newList();
                        for(AssociationDTO associationDTO: geoNode.child_association_list){
                            String geoUuid = associationDTO.associated_to_uuid;
                            if(stringUtils.areXAndYEqual(associationDTO.CRUDOperation, "D")){
                                group.geo_uuid_list.remove(geoUuid);
                            }else if(group.geo_uuid_list.contains(geoUuid) == false){
                                group.geo_uuid_list.add(geoUuid);
                            }
                        }
                    }

                    if(geoNode.member_association_list != null){
                        // Built the same way as the geo list; with no member associations,
                        // member_uuid_list stays as loaded from the stored record.
                        group.member_uuid_list = platformFactory.newList();
                        for(AssociationDTO associationDTO: geoNode.member_association_list){
                            String memberUuid = associationDTO.associated_to_uuid;
                            if(stringUtils.areXAndYEqual(associationDTO.CRUDOperation, "D")){
                                group.member_uuid_list.remove(memberUuid);
                            }else if(group.member_uuid_list.contains(memberUuid) == false){
                                group.member_uuid_list.add(memberUuid);
                            }
                        }
                    }

                    if(GroupModel.getInstance().isUserCreatedGroup(group) || GroupModel.getInstance().isClientGroup(group)){
                        //user created and client groups are kept as they are
                    }
                    else {
                        boolean isValidGroup = false;
                        if(GroupModel.getInstance().isDefaultGroupByLabel(group)) {
                            if(group.geo_uuid_list == null || group.geo_uuid_list.size() == 0 ) {
                                //remove stale default groups
                                group = null;
                            }else {
                                // Membership of a kept default group is reset to the current user
                                // plus the owner when one is found; e.g. stored [a, b] becomes
                                // [me, owner].
                                group.member_uuid_list.clear();
                                FTUserModel userModel = (FTUserModel)MessengerFactory.getInstance().getUserModel();
                                group.member_uuid_list.add(userModel.getUser().user_uuid);
                                // Looks in the supplied members first, then asks GroupModel.
                                MemberDTO owner = findGroupOwnerMember(members, group);
                                if(owner != null) {
                                    GroupModel.getInstance().fixMemberDefaultGroupLabel(owner, group);
                                }else {
                                    System.out.println("GroupSyncDebug : discarded "+group.group_label+ " of "+group.group_uuid+" in "+group.group_type);
                                }
                                // A default group without a resolvable owner leaves isValidGroup
                                // false and is dropped below.
                                isValidGroup = owner != null;
                                if(isValidGroup) {
                                    group.member_uuid_list.add(owner.member_uuid);
                                }
                            }

                        }else {
                            // Other groups with no geos never look for an owner, so isValidGroup
                            // stays false and they are dropped.
                            if(group.geo_uuid_list != null && group.geo_uuid_list.size() != 0) {
                                MemberDTO owner = findGroupOwnerMember(members, group);
                                isValidGroup = owner != null;
                                if(isValidGroup) {
                                    group.member_uuid_list.add(owner.member_uuid);
                                }
                            }
                        }
                        if(isValidGroup) {
                            //interchange the remote group type with the local one
                            GroupModel.getInstance().interchangeRemoteGroupType(group);
                        }else {
                            group = null;
                        }
                    }
                }
                if(group != null) {
                    groups.add(group);
                }
            }else if(stringUtils.areXAndYEqual("geo", geoNode.node_type)) {
                GeoDTO geo = null;
                if(stringUtils.areXAndYEqual("D", geoNode.CRUDOperation)){
                    geo = new GeoDTO();
                    geo.CRUDOperation = geoNode.CRUDOperation;
                    geo.geo_uuid = geoNode.node_uuid;
                }else {
                    // Same merge as for groups: start from the stored geo, or from an empty one if
                    // none is stored.
                    geo = falconTrackDAOFactory.getGeoDAO().getRecord(geoNode.node_uuid);
                    if(geo == null){
                        geo = new GeoDTO();
                    }
                    geo.geo_uuid = geoNode.node_uuid;
                    geo.geo_label = geoNode.node_name;
                    geo.geo_latitude = geoNode.geo_latitude;
                    geo.geo_longitude = geoNode.geo_longitude;
                    geo.geo_radius = geoNode.geo_radius;
                    geo.geo_address = geoNode.geo_address;
                    geo.geo_polygon = geoNode.geo_polygon;
                    geo.owner_type = geoNode.owner_type;
                    geo.owner_uuid = geoNode.owner_uuid;
                    geo.created_datetime = geoNode.created_datetime;
                    geo.updated_datetime = geoNode.updated_datetime;
                    // The interest list is taken from the node as it is and persisted at once by
                    // addGeoInterests, before the caller receives the geos.
                    geo.geo_interest_list = geoNode.geo_interest_list;

                    if(geo.geo_interest_list != null){
                        addGeoInterests(geo);
                    }
                }
                // Every geo node, delete or not, ends up in the result; there is no owner check
                // for geos.
                geos.add(geo);
            }else {
                System.out.println("NodeListSyncGateway : skipped unknown node "+geoNode);
            }
        }

        // Callers must read the result by position: index 0 is the IGenericList of GroupDTO, index
        // 1 the IGenericList of GeoDTO.
        IGenericList<Object> processedList = platformFactory.newList();
        processedList.add(groups);
        processedList.add(geos);

        return processedList;
    }

    /**
     * Looks up the owner by passing indexOf a probe MemberDTO that carries only owner_uuid, so a
     * match depends on how MemberDTO equality treats that field. If there is no match, it falls
     * back to GroupModel.fetchGroupOwner, whose result callers null-check. members must be
     * non-null.
     */
    private static MemberDTO findGroupOwnerMember(IGenericList<MemberDTO> members, GroupDTO group){
        MemberDTO filterOwner = new MemberDTO();
        filterOwner.member_uuid = group.owner_uuid;

        int index = members.indexOf(filterOwner);
        MemberDTO owner = null;
        if(index == -1) {
            owner = GroupModel.getInstance().fetchGroupOwner(group);
        }
        else {
            owner = members.get(index);
        }

        return owner;
    }

    /**
     * Dispatches on the first character of each interest's CRUDOperation: C creates, U updates and
     * D deletes by geo and entity UUID. Any other letter is ignored, a null operation throws
     * NullPointerException and an empty one throws StringIndexOutOfBoundsException.
     */
    private void addGeoInterests(GeoDTO geo){
        GeoInterestDAO interestDAO = ((FalconTrackDAOFactory)platformFactory.getDAOFactory()).getGeoInterestDAO();
        for(GeoInterestDTO interest: geo.geo_interest_list){
            switch(interest.CRUDOperation.charAt(0)){
                case 'C':
                    interestDAO.createRecord(interest);
                    break;
                case 'U':
                    interestDAO.updateRecord(interest);
                    break;
                case 'D':
                    interestDAO.deleteRecordBy(interest.geo_uuid, interest.entity_uuid);
                    break;
            }
        }
    }
}
