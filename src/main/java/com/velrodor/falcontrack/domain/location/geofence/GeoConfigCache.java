package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.events.GroupChangedEvent;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupModelLoader;
import com.velrodor.falcontrack.domain.subscriptions.ClientModel;
import com.velrodor.falcontrack.domain.track.TrackMessageModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GroupDAO;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.sync.dtos.MemberDTO;

/**
 * The Class GeoConfigCache.
 */
public class GeoConfigCache {
  
  /** The instance. */
  private static GeoConfigCache instance = new GeoConfigCache();
  
  /** The interested on me configs. */
  private IGenericList<GeoConfigDTO> interestedOnMeConfigs;
  
  /** The interested by me configs. */
  private IGenericList<GeoConfigDTO> interestedByMeConfigs;
  
  /** The member only configs. */
  private IGenericList<GeoConfigDTO> memberOnlyConfigs;
  
  /** The all geo configs. */
  private IGenericList<GeoConfigDTO> allGeoConfigs;
  
  /** The platform factory. */
  private final IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator
                                                              .getMobilePlatformFactory();
  
  /** The string utils. */
  private final IStringUtils stringUtils = platformFactory.getStringUtils();
  
  /**
   * Instantiates a new geo config cache.
   */
  private GeoConfigCache() {
    
  }
  
  /**
   * Creates the geo config.
   *
   * @param group the group
   * @return the geo config dto
   */
  private GeoConfigDTO createGeoConfig(GroupDTO group)  {
    // The checks run in a fixed order: follower-or-geo first, then following, then
    // following-single. A group matching none gets a null result and is added to no category list.
    // The config goes into its category list only; callers add it to allGeoConfigs.
    GeoConfigDTO geoConfig = null;
    GroupModel groupModel = GroupModel.getInstance();
    GeoConfigModel geoConfigModel = GeoConfigModel.getInstance();
    if (groupModel.isFollowerOrGeoGroup(group)){
      geoConfig =  geoConfigModel.fillDefaultInterestedOnMeConfiguration(group);
      interestedOnMeConfigs.add(geoConfig);
    } else if (groupModel.isFollowingGroup(group)){
      geoConfig =  geoConfigModel.fillDefaultInterestedByMeConfiguration(group);
      interestedByMeConfigs.add(geoConfig);
    } else if (groupModel.isFollowingSingleGroup(group)) {
      geoConfig =  geoConfigModel.getOrCreateGeoConfig(group,group.group_uuid);
      memberOnlyConfigs.add(geoConfig);
    }
    return geoConfig;
  }
  
  /**
   * Gets the single instance of GeoConfigCache.
   *
   * @return single instance of GeoConfigCache
   */
  public static GeoConfigCache getInstance() {
    return instance;
  }
  
  /**
   * Gets the default interested on me configuration.
   *
   * @return the default interested on me configuration
   */
  public GeoConfigDTO getDefaultInterestedOnMeConfiguration() {
    GeoConfigDTO geoConfig = null;
    GroupModel groupModel = GroupModel.getInstance();
    String followersUuid = groupModel.getFollowersGroupUuid();
    for (GeoConfigDTO geoConfigDTO : interestedOnMeConfigs) {
      if (stringUtils.areXAndYEqual(geoConfigDTO.geo_config_uuid, followersUuid)){
        geoConfig = geoConfigDTO;
        break;
      }
    }
    return geoConfig;
  }
  
  /**
   * Gets the default interested by me configuration.
   *
   * @return the default interested by me configuration
   */
  public GeoConfigDTO getDefaultInterestedByMeConfiguration() {
    GeoConfigDTO geoConfig = null;
    GroupModel groupModel = GroupModel.getInstance();
    String followingUuid = groupModel.getFollowingGroupUuid();
    for (GeoConfigDTO geoConfigDTO : interestedByMeConfigs) {
      if (stringUtils.areXAndYEqual(geoConfigDTO.geo_config_uuid, followingUuid)){
        geoConfig = geoConfigDTO;
        break;
      }
    }
    return geoConfig;
  }
  
  /**
   * Gets the default groups.
   *
   * @return the list
   */
  public IGenericList<GroupDTO> getDefaultGroups(){
    GroupModel groupModel = GroupModel.getInstance();
    String followersUuid = groupModel.getFollowersGroupUuid();
    groupModel = GroupModel.getInstance();
    String followingUuid = groupModel.getFollowingGroupUuid();
    IGenericList<GroupDTO> groupList = getGeoGroupList();    
    IGenericList<GroupDTO> defaultGroupList = platformFactory.newList();
    for (GroupDTO group : groupList) {
      if (stringUtils.areXAndYEqual(group.group_uuid, followersUuid)
          || stringUtils.areXAndYEqual(group.group_uuid, followingUuid)){
        defaultGroupList.add(group);
        // Only the followers and following groups can match, so the scan stops after two.
        if (defaultGroupList.size() == 2){
          break;
        }
      }
    }
    return defaultGroupList;
  }
  
  /**
   * Gets the geo config list.
   *
   * @return the geo config list
   */
  public IGenericList<GeoConfigDTO> getGeoConfigList(){
    return allGeoConfigs;
  }
  
  /**
   * Gets the geo group list.
   *
   * @return the geo group list
   */
  public IGenericList<GroupDTO> getGeoGroupList(){
    // A new list is built on every call in allGeoConfigs order. The GroupDTO objects in it are the
    // cached ones, not copies.
    IGenericList<GroupDTO> groupList = platformFactory.newList();
    for (GeoConfigDTO geoConfig : allGeoConfigs) {
      groupList.add(geoConfig.enriched_geo_group);
    }
    return groupList;
  }
  
  /**
   * Gets the member in user group list.
   *
   * @param member_uuid the member uuid
   * @return the member in user group list
   */
  public IGenericList<GroupDTO> getMemberInUserGroupList(String member_uuid){
    IGenericList<GroupDTO> groupList = platformFactory.newList();
    String user_uuid = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
    for (GeoConfigDTO geoConfig : allGeoConfigs) {
      GroupDTO groupDTO = geoConfig.enriched_geo_group;
      // Only groups that include the member and are owned by the current user are returned.
      if (groupDTO.member_uuid_list == null || groupDTO.member_uuid_list.size() == 0){
        continue;
      }
      if (!groupDTO.member_uuid_list.contains(member_uuid)){
        continue;
      }
      if (stringUtils.areXAndYEqual(groupDTO.owner_uuid, user_uuid)){
        groupList.add(geoConfig.enriched_geo_group);
      }    
    }
    return groupList;
  }
  
  /**
   * Gets the interested on me geo group list.
   *
   * @param group_uuid_list the group_uuid_list
   * @return the geo group list
   */
  public IGenericList<GroupDTO> getInterestedOnMeGeoGroupList(IGenericList<String> group_uuid_list){
    IGenericList<GroupDTO> groupList = getInterestedOnMeGeoGroupList();    
    addGroupsByUuid(group_uuid_list, groupList);
    return groupList;
  }
  
  /**
   * Gets the interested by me geo group list.
   *
   * @param group_uuid_list the group_uuid_list
   * @return the geo group list
   */
  public IGenericList<GroupDTO> getInterestedByMeGeoGroupList(IGenericList<String> group_uuid_list){
    IGenericList<GroupDTO> groupList = getInterestedByMeGeoGroupList();
    addGroupsByUuid(group_uuid_list, groupList);
    return groupList;
  }

  /**
 * Gets the member only geo group list.
 *
 * @param group_uuid_list the group_uuid_list
 * @return the member only geo group list
 */
public IGenericList<GroupDTO> getMemberOnlyGeoGroupList(IGenericList<String> group_uuid_list){
    IGenericList<GroupDTO> groupList = getMemberOnlyGeoGroupList();
    addGroupsByUuid(group_uuid_list, groupList);
    return groupList;
  }

  /**
 * Adds the groups by uuid.
 *
 * @param group_uuid_list the group_uuid_list
 * @param groupList the group list
 */
private void addGroupsByUuid(IGenericList<String> group_uuid_list,
      IGenericList<GroupDTO> groupList) {
    IGenericList<GroupDTO> list = null;
    // A null or empty uuid list skips the DAO query and leaves groupList unchanged.
    if (group_uuid_list != null && group_uuid_list.size() > 0) {
      FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory)platformFactory
                                .getDAOFactory();
      GroupDAO groupDAO = daoFactory.getGroupDAO();
      list = groupDAO.getRecordListByColumnIn("group_uuid", group_uuid_list);
    }
    if (list != null) {
      for (GroupDTO group : list) {
        // Groups already present, by GroupDTO equality, are skipped. New ones get their category's
        // config through GeoConfigModel, but the cache lists here are not changed.
        if (!groupList.contains(group)) {
          groupList.add(group);
          if (GroupModel.getInstance().isFollowerOrGeoGroup(group)) {
            GeoConfigModel.getInstance().fillDefaultInterestedOnMeConfiguration(group);
          } else if (GroupModel.getInstance().isFollowingGroup(group)) {
            GeoConfigModel.getInstance().fillDefaultInterestedByMeConfiguration(group);
          } else if (GroupModel.getInstance().isFollowingSingleGroup(group)) {
            GeoConfigModel.getInstance().getOrCreateGeoConfig(group, group.group_uuid);
          }          
        }
      }
    } 
  }
  
  /**
   * Gets the interested on me geo config list.
   *
   * @return the geo config list
   */
  public IGenericList<GeoConfigDTO> getInterestedOnMeGeoConfigList(){
    // This returns the live cache list, so changes made by the caller change the cache.
    return interestedOnMeConfigs;
  }
  
  /**
   * Gets the interested by me geo config list.
   *
   * @return the geo config list
   */
  public IGenericList<GeoConfigDTO> getInterestedByMeGeoConfigList(){
    return interestedByMeConfigs;
  }
  
  /**
   * Gets the member only geo config list.
   *
   * @return the geo config list
   */
  public IGenericList<GeoConfigDTO> getMemberOnlyGeoConfigList(){
    return memberOnlyConfigs;
  }
  
  /**
   * Gets the interested on me geo group list.
   *
   * @return the geo group list
   */
  public IGenericList<GroupDTO> getInterestedOnMeGeoGroupList(){
    IGenericList<GroupDTO> groupList = platformFactory.newList();
    for (GeoConfigDTO geoConfig : interestedOnMeConfigs) {
      groupList.add(geoConfig.enriched_geo_group);
    }
    return groupList;
  }
  
  /**
   * Gets the interested by me geo group list.
   *
   * @return the geo group list
   */
  public IGenericList<GroupDTO> getInterestedByMeGeoGroupList(){
    IGenericList<GroupDTO> groupList = platformFactory.newList();
    for (GeoConfigDTO geoConfig : interestedByMeConfigs) {
      groupList.add(geoConfig.enriched_geo_group);
    }
    return groupList;
  }
  
  /**
   * Gets the member only geo group list.
   *
   * @return the geo group list
   */
  public IGenericList<GroupDTO> getMemberOnlyGeoGroupList(){
    IGenericList<GroupDTO> groupList = platformFactory.newList();
    for (GeoConfigDTO geoConfig : memberOnlyConfigs) {
      groupList.add(geoConfig.enriched_geo_group);
    }
    return groupList;
  }
  
  /**
   * Checks if is contains.
   *
   * @param group the group
   * @return true, if is contains
   */
  public boolean contains(GroupDTO group){
    IGenericList<GroupDTO> geoGroupList = getGeoGroupList();
    if (geoGroupList != null){
      return geoGroupList.contains(group);
    }
    return false;
  }
  
  /**
   * Gets the filtered interested by me geo group list.
   *
   * @param group_uuid_list the group_uuid_list
   * @return the filtered interested by me geo group list
   */
  public IGenericList<GroupDTO> getFilteredInterestedByMeGeoGroupList(IGenericList<String> group_uuid_list){
    IGenericList<GroupDTO> groupList_i_follow  = platformFactory.newList();
    for (GeoConfigDTO geoConfig : interestedByMeConfigs) {
      // group_uuid_list must not be null. Groups are matched by their uuid.
      if (group_uuid_list.contains(geoConfig.enriched_geo_group.group_uuid)){
        groupList_i_follow.add(geoConfig.enriched_geo_group);
      }
    }
    return groupList_i_follow;
  }
  
  /**
   * Gets the filtered interested on me geo group list.
   *
   * @param group_uuid_list the group_uuid_list
   * @return the filtered interested on me geo group list
   */
  public IGenericList<GroupDTO> getFilteredInterestedOnMeGeoGroupList(IGenericList<String> group_uuid_list){
    IGenericList<GroupDTO> groupList_follow_me  = platformFactory.newList();
    for (GeoConfigDTO geoConfig : interestedOnMeConfigs) {
      if (group_uuid_list.contains(geoConfig.enriched_geo_group.group_uuid)){
        groupList_follow_me.add(geoConfig.enriched_geo_group);
      }
    }
    return groupList_follow_me;
  }  
  
  /**
   * Gets the interested by me list on member.
   *
   * @param member_uuid the member_uuid
   * @return the interested by me list on member
   */
  public IGenericList<GroupDTO> getInterestedByMeListOnMember(String member_uuid){
    IGenericList<GroupDTO> groupList  = platformFactory.newList();
    String user_uuid = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
    for (GeoConfigDTO geoConfig : interestedByMeConfigs) {
      // A config qualifies when it is interested in the member and also interested by the current
      // user.
      if (GeoConfigModel.getInstance().isInterestedOnMember(geoConfig, member_uuid) && 
          GeoConfigModel.getInstance().isInterestedByMember(geoConfig, user_uuid)){
        groupList.add(geoConfig.enriched_geo_group);       
      }
    }
    return groupList;
  }
  
  /**
   * Gets the member only group.
   *
   * @param memberDTO the member dto
   * @return the member only group
   */
  public GroupDTO getMemberOnlyGroup(MemberDTO memberDTO){
    GroupDTO existingMgroup = null;
    GeoConfigDTO confg = null;
    for (GeoConfigDTO geoConfig : memberOnlyConfigs) {
      // Member-only configs are found by comparing geo_config_uuid with the member uuid. The group
      // record is looked up by that same uuid.
      if (stringUtils.areXAndYEqual(memberDTO.member_uuid, geoConfig.geo_config_uuid)){
        confg = geoConfig;
        existingMgroup = geoConfig.enriched_geo_group;
        break;
      }
    }
    // On a miss the group is loaded, or built if no record exists. A config is then created and
    // filed, and a detector is registered for the group's tagged config, so the next call finds it
    // in the cache.
    if (confg == null){
      FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory
                                            .getDAOFactory();
      GroupDAO groupDAO = daoFactory.getGroupDAO();
      existingMgroup = groupDAO.getRecord(memberDTO.member_uuid);
      if (existingMgroup == null) {
        existingMgroup = GroupModel.getInstance().newGroup(memberDTO);
      }
      GeoConfigDTO created =  createGeoConfig(existingMgroup);
      allGeoConfigs.add(created);
      UserModel userModel = MessengerFactory.getInstance().getUserModel();
      GeoDetectionManager.getInstance()
                .registerDetector(userModel.getUser().user_uuid, 
                                  existingMgroup.taggedGeoConfig);
    }
    return existingMgroup;
  }
  
  /**
   * Gets the geo config.
   *
   * @param group the group
   * @return the geo config
   */
  public GeoConfigDTO getGeoConfig(GroupDTO group) {
    GeoConfigDTO geoConfig = null;
    GroupModel groupModel = GroupModel.getInstance();
    // Only the list for the group's own category is searched, so an unclassified group yields
    // null.
    if (groupModel.isFollowerOrGeoGroup(group)) {
      geoConfig = findConfigByGroup(group, interestedOnMeConfigs);
    } else if (groupModel.isFollowingGroup(group)) {
      geoConfig = findConfigByGroup(group, interestedByMeConfigs);
    } else if (groupModel.isFollowingSingleGroup(group)) {
      geoConfig = findConfigByGroup(group, memberOnlyConfigs);
    }
    return geoConfig;
  }
  
  /**
   * Gets the geo config.
   *
   * @param group_uuid the group_uuid
   * @return the geo config
   */
  public GeoConfigDTO getGeoConfig(String group_uuid) {
    // This is a probe group carrying only the uuid. The lists are searched in the order on-me,
    // by-me, member-only, and the first match wins.
    GroupDTO group = new GroupDTO();
    group.group_uuid = group_uuid;
    GeoConfigDTO geoConfig = findConfigByGroup(group, interestedOnMeConfigs);
    if (geoConfig == null){
      geoConfig = findConfigByGroup(group, interestedByMeConfigs);
    }
    if (geoConfig == null){
      geoConfig = findConfigByGroup(group, memberOnlyConfigs);
    }
    return geoConfig;
  }
  
  /**
   * Find config by group.
   *
   * @param group the group
   * @param geoConfigList the geo config list
   * @return the geo config dto
   */
  private GeoConfigDTO findConfigByGroup(GroupDTO group, IGenericList<GeoConfigDTO> geoConfigList){
    // Configs are matched by the uuid of their enriched group, not by geo_config_uuid.
    GeoConfigDTO geoConfig = null;    
    for (GeoConfigDTO geoConfigDTO : geoConfigList) {
      GroupDTO geoGroup = geoConfigDTO.enriched_geo_group;
      if (stringUtils.areXAndYEqual(geoGroup.group_uuid,group.group_uuid)){
        geoConfig = geoConfigDTO;
        break;
      }
    }
    return geoConfig;
  }
  
  /**
   * Invalidate group.
   *
   * @param group the group
   */
  public void invalidateGroup(GroupDTO group) {
    if (group.group_uuid == null){
      return;
    }
    GeoConfigDTO geoConfig = null;
    GroupModel groupModel = GroupModel.getInstance();
    boolean updated = updateConfigIfPresent(group, allGeoConfigs);
    // A group the cache has never seen gets a new config, which createGeoConfig files under its
    // category. A known group is updated in allGeoConfigs and then in its category list. The
    // detector is notified once for each list where the config is found.
    if (!updated){
      geoConfig = createGeoConfig(group);
      if (geoConfig != null) {
        allGeoConfigs.add(geoConfig);
      }
    } else if (groupModel.isFollowerOrGeoGroup(group)) {
      updateConfigIfPresent(group, interestedOnMeConfigs);
    } else if (groupModel.isFollowingGroup(group)) {
      updateConfigIfPresent(group, interestedByMeConfigs);
    } else if (groupModel.isFollowingSingleGroup(group)) {
      updateConfigIfPresent(group, memberOnlyConfigs);
    }
    // Any group with a uuid leads to a GroupChangedEvent, whether it was new or updated. A null
    // uuid returns early without an event.
    platformFactory.getEventBus().publish(new GroupChangedEvent(group));
  }
  
  /**
   * Update config if present.
   *
   * @param group the group
   * @param geoConfigList the geo config list
   * @return true, if successful
   */
  private boolean updateConfigIfPresent(GroupDTO group, 
                          IGenericList<GeoConfigDTO> geoConfigList) {
    boolean updated = false;
    for (GeoConfigDTO geoConfigDTO : geoConfigList) {
      GroupDTO geoGroup = geoConfigDTO.enriched_geo_group;
      if (stringUtils.areXAndYEqual(geoGroup.group_uuid,group.group_uuid)){
        // The cached config takes the caller's group instance and its enriched_geo_list, and the
        // group is tagged back to the config. Later lookups therefore see the group object that
        // was passed in. Only the first config with a matching uuid is changed.
        geoConfigDTO.enriched_geo_group = group;
        geoConfigDTO.enriched_geo_list = group.enriched_geo_list;
        group.taggedGeoConfig = geoConfigDTO;
        GeoDetectionManager.getInstance().onGeoConfigChange(geoConfigDTO);
        updated = true;
        break;
      }
    }
    return updated;
  }
  
  /**
   * In validate by add.
   *
   * @param group the group
   */
  public void inValidateByAdd(GroupDTO group) {
    // group.taggedGeoConfig must already be set. It is added to allGeoConfigs and its category
    // list without a duplicate check.
    allGeoConfigs.add(group.taggedGeoConfig);
    if (GroupModel.getInstance().isFollowerOrGeoGroup(group)) {
      interestedOnMeConfigs.add(group.taggedGeoConfig);
    } else if (GroupModel.getInstance().isFollowingGroup(group)) {
      interestedByMeConfigs.add(group.taggedGeoConfig);
    } else if (GroupModel.getInstance().isFollowingSingleGroup(group)) {
      memberOnlyConfigs.add(group.taggedGeoConfig);
    }
    UserModel userModel = MessengerFactory.getInstance().getUserModel();
    GeoDetectionManager.getInstance()
              .registerDetector(userModel.getUser().user_uuid, 
                                group.taggedGeoConfig);
  }
  
  /**
   * In validate by remove.
   *
   * @param group the group
   * @param notify the notify
   */
  public void inValidateByRemove(GroupDTO group, boolean notify) {
    // The config is removed from its category list, from allGeoConfigs and from detection. The
    // change event is published only when notify is true.
    if (GroupModel.getInstance().isFollowerOrGeoGroup(group)) {
      interestedOnMeConfigs.remove(group.taggedGeoConfig);
    } else if (GroupModel.getInstance().isFollowingGroup(group)) {
      interestedByMeConfigs.remove(group.taggedGeoConfig);
    } else if (GroupModel.getInstance().isFollowingSingleGroup(group)) {
      memberOnlyConfigs.remove(group.taggedGeoConfig);
    }
    allGeoConfigs.remove(group.taggedGeoConfig);
    GeoDetectionManager.getInstance()
    .removeDetector(group.taggedGeoConfig);
    if (notify) {
      platformFactory.getEventBus().publish(new GroupChangedEvent(group));
    }
  }

  /**
   * Invalidate by member add.
   *
   * @param memberDTO the member dto
   * @param domainTopicType the domain topic type
   */
  public void invalidateByMemberAdd(MemberDTO memberDTO, int domainTopicType) {
    GeoConfigDTO followFor = null;
    // followers selects the default interested-on-me config, following the interested-by-me one
    if (domainTopicType == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
      followFor =  getDefaultInterestedOnMeConfiguration();
    } else if (domainTopicType == ChannelModel.TOPIC_TYPE_FOLLOWING) {
      followFor =  getDefaultInterestedByMeConfiguration();
    }
    // Only followers and following pick a default config; any other type returns here.
    if (followFor == null || followFor.enriched_geo_group == null){
      return;
    }
    GroupDTO geoGroup = followFor.enriched_geo_group;
    if (geoGroup.member_uuid_list == null){
      geoGroup.member_uuid_list = platformFactory.newList();
    }
    if (geoGroup.enriched_member_list == null){
      geoGroup.enriched_member_list = platformFactory.newList();
    }
    // The uuid list and enriched member list change together, and only for a member not already
    // present. The group is invalidated either way, so an event is always published.
    if (!geoGroup.member_uuid_list.contains(memberDTO.member_uuid)){
      geoGroup.member_uuid_list.add(memberDTO.member_uuid);
      geoGroup.enriched_member_list.add(memberDTO);
    }
    invalidateGroup(geoGroup);        
  }


  /**
   * Invalidate by member remove.
   *
   * @param memberDTO the member dto
   * @param domainTopicType the domain topic type
   */
  public void invalidateByMemberRemove(MemberDTO memberDTO,int domainTopicType) {
    // Any other topic type leaves connectionList null, so the call does nothing.
    IGenericList<GeoConfigDTO> connectionList = null;
    // followers selects the interested-on-me configs, following the interested-by-me ones
    if (domainTopicType == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
      connectionList = interestedOnMeConfigs;
    } else if (domainTopicType == ChannelModel.TOPIC_TYPE_FOLLOWING) {
      connectionList = interestedByMeConfigs;
    } 
    if (connectionList != null) {
      removeMemberFromConfigs(memberDTO, connectionList);
      if (domainTopicType == ChannelModel.TOPIC_TYPE_FOLLOWING){
        // Removing a following connection also removes that member's member-only group. A followers
        // connection leaves member-only groups untouched.
        removeMemberFromConfigs(memberDTO, memberOnlyConfigs);
      }
    }                             
  }

  /**
   * Removes the member from configs.
   *
   * @param memberDTO the member dto
   * @param configList the configs to remove the member from
   */
  private void removeMemberFromConfigs(MemberDTO memberDTO,
      IGenericList<GeoConfigDTO> configList) {
    FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory
                                                        .getDAOFactory();
    GroupDAO groupDAO = daoFactory.getGroupDAO();    
    for (GeoConfigDTO geoConfig : configList) {
      GroupDTO geoGroup = geoConfig.enriched_geo_group;        
      IGenericList<String> member_uuid_list = geoGroup.member_uuid_list;
      if (member_uuid_list != null && member_uuid_list.contains(memberDTO.member_uuid)) {
        member_uuid_list.remove(memberDTO.member_uuid);
        geoGroup.enriched_member_list.remove(memberDTO);
        if (GroupModel.getInstance().isFollowingSingleGroup(geoGroup)){
          // A member-only group has no meaning once its member leaves. Its config, its interests
          // and its group record are deleted rather than updated.
          geoGroup.CRUDOperation = "D";
          GeoDetectionManager.getInstance()
                  .removeDetector(geoConfig);
          daoFactory.getGeoConfigDAO()
                    .deleteRecordById(geoGroup.taggedGeoConfig.geo_config_uuid);
          daoFactory.getGeoInterestDAO()
                    .deleteRecordByColumnAsync("entity_uuid", 
                                        geoGroup.taggedGeoConfig.geo_config_uuid);
          groupDAO.deleteRecordByIdAsync(geoGroup.group_uuid);
          configList.remove(geoConfig);
          allGeoConfigs.remove(geoConfig);
          // Returning here ends the loop right after two removals from the list being iterated,
          // including configList itself. As a result, at most one member-only group is dropped per
          // call.
          return;
        }
        // For other groups the member is removed in memory and the record is saved asynchronously.
        // Only user-created groups send the change out, carrying just the removed member.
        groupDAO.updateRecordAsync(geoGroup);
        platformFactory.getEventBus().publish(new GroupChangedEvent(geoGroup));
        IGenericList<MemberDTO> removedMembers = platformFactory.newList();
        removedMembers.add(memberDTO);
        if (GroupModel.getInstance().isUserCreatedGroup(geoGroup)){
          TrackMessageModel.getInstance().sendGeoGroupCreateUpdateDelete(geoGroup,removedMembers);
        }
      }
    }
  }
  
  /**
   * Invalidate by geo interest add.
   *
   * @param geoInterestDTO the geo interest dto
   * @param geoDTO the geo dto
   */
  public void invalidateByGeoInterestAdd(GeoInterestDTO geoInterestDTO, GeoDTO geoDTO) {
    // Expects entity_uuid to resolve to a cached config through a lookup by group uuid. An
    // interest equal to an existing one replaces it in place, keeping its position.
    GeoConfigDTO geoConfig = getGeoConfig(geoInterestDTO.entity_uuid);
    if (geoConfig.geo_interest_list == null){
      geoConfig.geo_interest_list = platformFactory.newList();
    }
    int index = geoConfig.geo_interest_list.indexOf(geoInterestDTO);
    if (index >= 0) {
      geoConfig.geo_interest_list.replace(geoInterestDTO, index);
    } else {
      geoConfig.geo_interest_list.add(geoInterestDTO);
    }
    GeoDetectionManager.getInstance().onGeoConfigChange(geoConfig);
  }

  /**
  * Invalidate by geo interest remove.
  *
  * @param geoInterestDTO the geo interest dto
  * @param geoDTO the geo dto
  */
 public void invalidateByGeoInterestRemove(GeoInterestDTO geoInterestDTO, GeoDTO geoDTO) {
    GeoConfigDTO geoConfig = getGeoConfig(geoInterestDTO.entity_uuid);
    if (geoConfig.geo_interest_list != null){
      geoConfig.geo_interest_list.remove(geoInterestDTO);
    }
    GeoDetectionManager.getInstance().onGeoConfigChange(geoConfig);
  }


  /**
   * Invalidate by geo add.
   *
   * @param geodto the geodto
   */
  public void invalidateByGeoAdd(GeoDTO geodto) {
    IGenericList<String> group_list = platformFactory.newList();
    // Only interests of group type name a config. Each such group gets the geo and a registered
    // detector.
    for (GeoInterestDTO geoInterestDTO : geodto.geo_interest_list) {
      if (GeoInterestModel.getInstance().isGroupType(geoInterestDTO.entity_type)){
        group_list.add(geoInterestDTO.entity_uuid);
      }
    }
    
    UserModel userModel = MessengerFactory.getInstance().getUserModel();
    for (String group_uuid : group_list) {
      GeoConfigDTO configDTO = getGeoConfig(group_uuid);
      addGeoToConfig(geodto, configDTO);      
      GeoDetectionManager.getInstance().registerDetector(
                  userModel.getUser().user_uuid, configDTO);
    }
  }
  
  /**
   * Invalidate by anonymous geo change.
   *
   * @param anonymousGeo the anonymous geo
   */
  public void invalidateByAnonymousGeoChange(GeoDTO anonymousGeo) {    
    UserModel userModel = MessengerFactory.getInstance().getUserModel();
    for (GeoConfigDTO configDTO : allGeoConfigs) {
      // Only configs whose enriched_geo_list already contains an equal geo are refreshed.
      if (configDTO.enriched_geo_list != null && configDTO.enriched_geo_list.contains(anonymousGeo)){
        addGeoToConfig(anonymousGeo, configDTO);        
        GeoDetectionManager.getInstance().registerDetector(
                    userModel.getUser().user_uuid, configDTO);
      }
    }
  }
  
  /**
   * Adds the geo to config.
   *
   * @param geo the geo
   * @param configDTO the config dto
   */
  private void addGeoToConfig(GeoDTO geo, GeoConfigDTO configDTO) {
    // A null config, or one without a group, is skipped with no event.
    if (configDTO != null && configDTO.enriched_geo_group != null){
      GroupDTO groupDTO = configDTO.enriched_geo_group;
      if (groupDTO.geo_uuid_list == null){
        groupDTO.geo_uuid_list = platformFactory.newList();
      }
      if (groupDTO.enriched_geo_list == null){
        groupDTO.enriched_geo_list = platformFactory.newList();
      }
      // geo_uuid_list and enriched_geo_list are kept in step. For a known uuid, the enriched entry
      // is replaced where indexOf finds it, or appended. invalidateGroup then copies the list into
      // the config.
      if (groupDTO.geo_uuid_list.contains(geo.geo_uuid)){
        int index = groupDTO.enriched_geo_list.indexOf(geo);
        if (index >= 0) {
          groupDTO.enriched_geo_list.replace(geo, index);
        } else {
          groupDTO.enriched_geo_list.add(geo);
        }
      } else {
        groupDTO.geo_uuid_list.add(geo.geo_uuid);
        groupDTO.enriched_geo_list.add(geo);
      }
      invalidateGroup(groupDTO);
    }
  }
    
  /**
   * In validate by geo remove.
   *
   * @param geoDTO the geo dto
   */
  public void inValidateByGeoRemove(GeoDTO geoDTO) {
    // A geo can be used by groups of any category, so all three lists are searched.
    removeGeoFromConfigs(geoDTO, interestedOnMeConfigs);
    removeGeoFromConfigs(geoDTO, interestedByMeConfigs);
    removeGeoFromConfigs(geoDTO, memberOnlyConfigs);
  }
  
  /**
   * Removes the geo from configs.
   *
   * @param geoDTO the geo dto
   * @param configList the config list
   */
  private void removeGeoFromConfigs(GeoDTO geoDTO,
      IGenericList<GeoConfigDTO> configList) {
    if (configList == null) {
      return;
    }
    FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory
        .getDAOFactory();
    GroupDAO groupDAO = daoFactory.getGroupDAO();
    for (GeoConfigDTO geoConfig : configList) {
      GroupDTO geoGroup = geoConfig.enriched_geo_group;        
      IGenericList<String> geo_uuid_list = geoGroup.geo_uuid_list;
      if (geo_uuid_list != null && geo_uuid_list.contains(geoDTO.geo_uuid)) {
        geo_uuid_list.remove(geoDTO.geo_uuid);
        geoGroup.enriched_geo_list.remove(geoDTO);
        GeoDetectionManager.getInstance().onGeoConfigChange(geoConfig);
        // Each affected group is saved asynchronously and announced; the detector is refreshed
        // first.
        groupDAO.updateRecordAsync(geoGroup);
        platformFactory.getEventBus().publish(new GroupChangedEvent(geoGroup));
      }
    }
  }

  /**
   * Checks if is valid event.
   *
   * @param interestedByEventDTO the interested by event dto
   * @param interestedByEntityList the interested by entity list
   * @param observed_by_entity_uuid the observed_by_entity_uuid
   * @return true, if is valid event
   */
  public boolean isValidEvent(GeoEventDTO interestedByEventDTO,
      IGenericList<EntityIdentityDTO> interestedByEntityList, 
                              String observed_by_entity_uuid) {
    boolean result = stringUtils.areXAndYEqual(interestedByEventDTO.observed_by_entity_uuid, 
                                   observed_by_entity_uuid);
    // The event is valid when it was observed by the given entity. Otherwise it is valid when it
    // names at least one interested entity that is not in the given list.
    if (!result){
      // valid once the event names an interested entity outside the given list
      for (EntityIdentityDTO identityDTO : interestedByEventDTO.interested_by_entity_list) {
        if (!interestedByEntityList.contains(identityDTO)){
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  /**
   * Gets the aggregated interested by entity list.
   *
   * @return the aggregated interested by entity list
   */
  public IGenericList<EntityIdentityDTO> getAggregatedInterestedByEntityList(){
    IGenericMap<String, EntityIdentityDTO> interestedByEntityMap = 
                                platformFactory.newMap();
    if (allGeoConfigs != null) {
      for (GeoConfigDTO geoConfig : allGeoConfigs) {
        for (EntityIdentityDTO identityDTO : geoConfig.interested_by_entity_list) {
          // Entities are deduplicated by entity_uuid, and the first seen in allGeoConfigs order is
          // kept. Every config must have a non-null interested_by_entity_list.
          if (!interestedByEntityMap.containsKey(identityDTO.entity_uuid)) {
            interestedByEntityMap.put(identityDTO.entity_uuid, identityDTO);
          }
        }
      }
    }
    IGenericList<EntityIdentityDTO> entityIdentityList = interestedByEntityMap.getValues();
    
    // Callers always get a list, possibly empty.
    if (entityIdentityList == null) {
      entityIdentityList = platformFactory.newList();
    }
    return entityIdentityList;
  }
  
  /**
   * Clear.
   */
  public void clear(){
    // Doing nothing when prepare has never run avoids clearing null lists. Dependent models are
    // cleared along with the cache.
    if (allGeoConfigs == null){
      return;
    }
    FollowingGeoGroupModelLoader.getInstance().clear();
    allGeoConfigs.clear();
    interestedOnMeConfigs.clear();
    interestedByMeConfigs.clear();
    memberOnlyConfigs.clear();
    GeoDetectionManager.getInstance().clear();
    GeoModel.getInstance().clear();
    ClientModel.getInstance().clear();
  }
  
  /**
   * Prepare.
   */
  public void prepare(){
    // Must run before any other method, because the four lists stay null until this point. The two
    // default configs are stored first, so they sit at index 0 of their own lists and at indexes 0
    // and 1 of allGeoConfigs.
    allGeoConfigs = platformFactory.newList();
    interestedOnMeConfigs = platformFactory.newList();
    interestedByMeConfigs = platformFactory.newList();
    memberOnlyConfigs = platformFactory.newList();
    GeoConfigDTO geoConfig = GeoConfigModel.getInstance().getDefaultInterestedOnMeConfiguration();
    interestedOnMeConfigs.add(geoConfig);
    geoConfig = GeoConfigModel.getInstance().getDefaultInterestedByMeConfiguration();
    interestedByMeConfigs.add(geoConfig);
    allGeoConfigs.add(interestedOnMeConfigs.get(0));
    allGeoConfigs.add(interestedByMeConfigs.get(0));
    IGenericList<GeoConfigDTO> allOtherGeoConfigs = null;
    FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory
                                            .getDAOFactory();
    GroupDAO groupDAO = daoFactory.getGroupDAO();
    
    // The default groups are excluded from the DAO query because they were already added above.
    // Loading them again would put two configs for the same group in the cache.
    IGenericList<String> excludeFollowGroupList = platformFactory.newList();
    excludeFollowGroupList.add(interestedOnMeConfigs.get(0).enriched_geo_group.group_uuid);
    excludeFollowGroupList.add(interestedByMeConfigs.get(0).enriched_geo_group.group_uuid);
    
    IGenericList<GroupDTO> groupList = groupDAO
                                .getRecordListExcluding(excludeFollowGroupList);
    if (groupList != null) {
      allOtherGeoConfigs = platformFactory.newList();
      for (GroupDTO groupDTO : groupList) {
        GeoConfigDTO tempConfig = createGeoConfig(groupDTO);
        if (tempConfig != null) {
          allOtherGeoConfigs.add(tempConfig);
        }
      }
      allGeoConfigs.addAll(allOtherGeoConfigs);
    }
    // Detectors start only after every config is in allGeoConfigs, so each one starts with the
    // full set.
    GeoDetectionManager.getInstance().initDetectors(allGeoConfigs);
    ClientModel.getInstance().prepare();
  }
}
