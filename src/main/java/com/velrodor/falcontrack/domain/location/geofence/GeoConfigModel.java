/*
 * Builds, loads and queries geo configs, the records that tie a group's geos to the entities
 * watching and being watched. The default followers and following configs are read through the geo
 * config DAO by fixed ids. When no record is found, createGeoConfig assembles one from a
 * GroupModel group and addEntity fills it with member or group entities. Every config made or
 * loaded here is linked both ways with its group: the config holds the group and its enriched geo
 * list, and the group's taggedGeoConfig points back. The isInterested checks look up a uuid in
 * either entity list through containsEntity.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.enricher.FTEntityStore;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.ClientMemberAssociationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class GeoConfigModel {

    /**
     * Eager singleton. The platform factory is resolved once in the private constructor and shared
     * by every method.
     */
    private static GeoConfigModel instance = new GeoConfigModel( );

    public static GeoConfigModel getInstance() {
        return instance;
    }

    private IMobilePlatformFactory platformFactory;

    private GeoConfigModel() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory( );
    }

    /**
     * Loads the followers config under its fixed id. If none is stored, it builds one with the
     * current user on the interested-on side and the followers group on the interested-by side,
     * and queues it for an async save. On both paths the followers group's members are ensured
     * before returning.
     */
    final GeoConfigDTO getDefaultInterestedOnMeConfiguration() {
        GroupModel groupModel = GroupModel.getInstance();
        GroupDTO followersGroup = groupModel.getOrCreateFollowersGroup(GroupModel.getFollowersGroupUuid());
        String defaultInterestedOnMeConfigUuid = "DEFAULT_INTERESTED_ON_ME_UUID";
        GeoConfigDTO geoConfig = loadGeoConfig(defaultInterestedOnMeConfigUuid, followersGroup);
        if (geoConfig == null) {
            // The user model is cast to FTUserModel, so this path needs the FalconTrack user model
            // to be installed.
            String currentMemberUuid = ((FTUserModel) MessengerFactory.getInstance().getUserModel()).getUser().user_uuid;
            // A newly built config takes the group's uuid as its id, not the fixed id used in the
            // lookup above.
            geoConfig = createConfigInterestedOnMember(followersGroup, currentMemberUuid);
            addEntity("group", followersGroup.group_uuid, geoConfig.interested_by_entity_list);

            FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();
            daoFactory.getGeoConfigDAO().updateRecordAsync(geoConfig);
        }
        groupModel.ensureFollowersMembers(followersGroup);
        return geoConfig;
    }

    /**
     * Mirrors the followers case for the following group: the current user goes on the
     * interested-by side and the following group on the interested-on side.
     */
    final GeoConfigDTO getDefaultInterestedByMeConfiguration() {
        GroupModel groupModel = GroupModel.getInstance();
        GroupDTO followingGroup = groupModel.getOrCreateFollowingGroup(GroupModel.getFollowingGroupUuid());
        String defaultInterestedByMeConfigUuid = "DEFAULT_INTERESTED_BY_ME_UUID";
        GeoConfigDTO geoConfig = loadGeoConfig(defaultInterestedByMeConfigUuid, followingGroup);
        if (geoConfig == null) {
            String currentMemberUuid = ((FTUserModel) MessengerFactory.getInstance().getUserModel()).getUser().user_uuid;
            geoConfig = createConfigInterestedByMember(followingGroup, currentMemberUuid);
        }
        // The group entry is appended on every call, whether the config was loaded or just built,
        // and no save is issued on this path.
        addEntity("group", followingGroup.group_uuid, geoConfig.interested_on_entity_list);
        groupModel.ensureFollowingMembers(followingGroup);
        return geoConfig;
    }

    /**
     * Builds a fresh, unsaved config for another member's new followers group. That member is the
     * interested-on entity and the group is the interested-by entity.
     */
    public GeoConfigDTO loadDefaultInterestedOnMemberConfiguration(MemberDTO member) {
        GroupModel groupModel = GroupModel.getInstance();
        GroupDTO newFollowersGroup = groupModel.newMemberFollowersGroup(member);
        GeoConfigDTO geoConfig= createGeoConfig(newFollowersGroup, newFollowersGroup.group_uuid);
        addEntity("member", member.member_uuid, geoConfig.interested_on_entity_list);
        addEntity("group", newFollowersGroup.group_uuid, geoConfig.interested_by_entity_list);
        return geoConfig;
    }

    /**
     * Builds the followers config for the given group from the client-member associations of the
     * group's owner. Only the first association is read.
     */
    public GeoConfigDTO fillDefaultInterestedOnMeConfiguration(GroupDTO followers) {
        GeoModel.getInstance().enrichGeoList(followers);
        String currentMemberUuid = getCurrentUserUuid();
        GeoConfigDTO geoConfig = createConfigInterestedOnMember(followers, currentMemberUuid);
        IGenericList<ClientMemberAssociationDTO> clientMemberList = FTEntityStore
                .loadClientMemberList(followers.owner_uuid);
        IGenericList<String> managedByUserUuidList = null;
        if (clientMemberList != null && clientMemberList.size() > 0) {
            ClientMemberAssociationDTO clientMember = clientMemberList.get(0);
            managedByUserUuidList = clientMember.managed_by_uuid_list;
            // The group's member list is replaced by the association's managed-by list itself, so
            // later changes to one show in the other.
            followers.member_uuid_list = clientMember.managed_by_uuid_list;
        }

        // Example: a managed-by list of two uuids yields two member entries on the interested-by
        // side. A missing association or an empty list yields one group entry instead.
        if (managedByUserUuidList != null && !managedByUserUuidList.isEmpty()) {
            for (String managedByUserUuid : managedByUserUuidList) {
                addEntity("member", managedByUserUuid, geoConfig.interested_by_entity_list);
            }
        } else {
            addEntity("group", followers.group_uuid, geoConfig.interested_by_entity_list);
        }
        GroupModel.getInstance().ensureFollowersMembers(followers);
        return geoConfig;
    }

    /**
     * Same flow as the followers variant, but it reads the manageable list and fills the
     * interested-on side, with the current user on the interested-by side.
     */
    public GeoConfigDTO fillDefaultInterestedByMeConfiguration(GroupDTO following) {
        GeoModel.getInstance().enrichGeoList(following);
        String currentMemberUuid = getCurrentUserUuid();
        GeoConfigDTO geoConfig = createConfigInterestedByMember(following, currentMemberUuid);
        IGenericList<ClientMemberAssociationDTO> clientMemberList = FTEntityStore
                .loadClientMemberList(following.owner_uuid);
        IGenericList<String> manageableByUserUuidList = null;
        if (clientMemberList != null && clientMemberList.size() > 0) {
            ClientMemberAssociationDTO clientMember = clientMemberList.get(0);
            manageableByUserUuidList = clientMember.manageable_uuid_list;
            following.member_uuid_list = clientMember.manageable_uuid_list;
        }

        if (manageableByUserUuidList != null && !manageableByUserUuidList.isEmpty()) {
            for (String manageableByUserUuid : manageableByUserUuidList) {
                addEntity("member", manageableByUserUuid, geoConfig.interested_on_entity_list);
            }
        } else {
            addEntity("group", following.group_uuid, geoConfig.interested_on_entity_list);
        }
        GroupModel.getInstance().ensureFollowingMembers(following);
        return geoConfig;
    }

    /**
     * Returns null when no record exists. On a hit it links the stored config and the given group
     * both ways, as createGeoConfig does for new ones.
     */
    private GeoConfigDTO loadGeoConfig(String geoConfigUuid, GroupDTO enrichedGeoGroup) {
        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();
        GeoConfigDTO geoConfig = daoFactory.getGeoConfigDAO().getRecord(geoConfigUuid);
        if (geoConfig != null) {
            geoConfig.enriched_geo_group = enrichedGeoGroup;
            geoConfig.enriched_geo_list = enrichedGeoGroup.enriched_geo_list;
            enrichedGeoGroup.taggedGeoConfig = geoConfig;
        }
        return geoConfig;
    }

    private GeoConfigDTO createConfigInterestedOnMember(GroupDTO defaultGroup, String currentMemberUuid) {
        GeoConfigDTO geoConfig = createGeoConfig(defaultGroup, defaultGroup.group_uuid);
        addEntity("member", currentMemberUuid, geoConfig.interested_on_entity_list);
        return geoConfig;
    }

    private GeoConfigDTO createConfigInterestedByMember(GroupDTO followingGroup, String currentMemberUuid) {
        GeoConfigDTO geoConfig = createGeoConfig(followingGroup, followingGroup.group_uuid);
        addEntity("member", currentMemberUuid, geoConfig.interested_by_entity_list);
        return geoConfig;
    }

    /**
     * detect_by starts at 1 and process_at at 2. GeoDetectionManager.registerDetector branches on
     * process_at, and createGeoEvents reads both values. All three lists start empty so addEntity
     * can append without null checks.
     */
    private GeoConfigDTO createGeoConfig(GroupDTO group, String configUuid) {
        GeoConfigDTO geoConfig = new GeoConfigDTO();
        geoConfig.geo_config_uuid = configUuid;
        geoConfig.detect_by = 1;
        geoConfig.process_at = 2;
        geoConfig.owner_type = group.owner_type;
        geoConfig.owner_uuid = group.owner_uuid;
        geoConfig.interested_by_entity_list = platformFactory.newList();
        geoConfig.interested_on_entity_list = platformFactory.newList();
        geoConfig.geo_interest_list = platformFactory.newList();

        // Geo interests are attached from the group's enriched geo list before the config and
        // group are linked.
        GeoInterestModel.getInstance().attachGeoInterests(group.enriched_geo_list, geoConfig);
        geoConfig.enriched_geo_group = group;
        geoConfig.enriched_geo_list = group.enriched_geo_list;
        group.taggedGeoConfig = geoConfig;
        return geoConfig;
    }

    private static void addEntity(String entityType, String entityUuid, IGenericList<EntityIdentityDTO> interestedList) {
        EntityIdentityDTO entity = new EntityIdentityDTO();
        entity.entity_type = entityType;
        entity.entity_uuid = entityUuid;
        interestedList.add(entity);
    }

    /**
     * Builds a probe entity and relies on the list's contains, so a match depends on how
     * EntityIdentityDTO defines equality. A null list gives false rather than an exception.
     */
    private static boolean containsEntity(IGenericList<EntityIdentityDTO> entityList, String entityUuid, String entityType) {
        EntityIdentityDTO entity = new EntityIdentityDTO();
        entity.entity_uuid = entityUuid;
        entity.entity_type = entityType;
        return entityList != null && entityList.contains(entity);
    }

    public boolean isInterestedOnMe(GeoConfigDTO geoConfig) {
        return containsEntity(geoConfig.interested_on_entity_list, getCurrentUserUuid(), "member");
    }

    public boolean isInterestedByMe(GeoConfigDTO geoConfig) {
        return containsEntity(geoConfig.interested_by_entity_list, getCurrentUserUuid(), "member");
    }

    public boolean isInterestedOnMember(GeoConfigDTO geoConfig, String memberUuid) {
        return containsEntity(geoConfig.interested_on_entity_list, memberUuid, "member");
    }

    public boolean isInterestedByMember(GeoConfigDTO geoConfig, String memberUuid) {
        return containsEntity(geoConfig.interested_by_entity_list, memberUuid, "member");
    }

    private static String getCurrentUserUuid() {
        return MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
    }

    /**
     * On a miss, the given uuid serves both as the new config's id and as the member uuid on the
     * interested-on side, with the current user on the interested-by side, and the config is
     * queued for an async save. On a hit, the group's geos are enriched and interests are
     * re-attached to the loaded config before following members are ensured.
     */
    final GeoConfigDTO getOrCreateGeoConfig(GroupDTO group, String geoConfigUuid) {
        GeoConfigDTO geoConfig = loadGeoConfig(geoConfigUuid, group);
        if (geoConfig == null) {
            geoConfig = createGeoConfig(group, geoConfigUuid);
            String currentMemberUuid = getCurrentUserUuid();
            addEntity("member", currentMemberUuid, geoConfig.interested_by_entity_list);
            addEntity("member", geoConfigUuid, geoConfig.interested_on_entity_list);
            FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();
            daoFactory.getGeoConfigDAO().updateRecordAsync(geoConfig);
        } else {
            GeoModel.getInstance().enrichGeoList(group);
            GeoInterestModel.getInstance().attachGeoInterests(group.enriched_geo_list, geoConfig);
            GroupModel.getInstance().ensureFollowingMembers(group);
        }
        return geoConfig;
    }
}
