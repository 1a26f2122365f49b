/*
 * Builds, classifies and maintains location-sharing groups held as GroupDTO records, through one
 * eagerly created singleton that reads the current user from MessengerFactory and persists through
 * the platform DAO factory. Group kinds are told apart by group_type strings such as "followers",
 * "following", their "/twin/<uuid>" forms, "following/member" and "geogroup", and by comparing
 * group_uuid with the followers and following topic uuids in the user's configuration. Member
 * lists come from channel topic subscriptions: fetched records have their lists cleared so the
 * ensure methods rebuild them, and enrichment looks members up by uuid in a topic's subscribed
 * lists. Membership changes and removals write to the DAOs asynchronously, update GeoConfigCache
 * and send messages through TrackMessageModel.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.domain.track.TrackMessageModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MemberModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

public class GroupModel {

	/**
	 * Label given to the current user's default followers group when getOrCreateFollowersGroup
	 * creates it; isDefaultGroupByLabel matches it exactly and isDefaultGroupByLabelIgnoreCase
	 * matches it in lower case.
	 */
	public static final String GT_FOLLOWERS_LABEL = "Default - Can see me";
	
	public static final String GT_FOLLOWING_LABEL = "Default - I can see";
	
	public static final String GT_FOLLOWERS_LABEL_SFX = "Can see me";
	
	public static final String GT_FOLLOWING_LABEL_SFX = "I can see";
	
	/**
	 * group_type of follower groups; twin follower groups carry it as a prefix, as in
	 * "followers/twin/abc", which isFollowerGroup and isFollowerType also accept.
	 */
	public static final String GT_FOLLOWERS = "followers";
	
	/**
	 * group_type of following groups; twin following groups use "following/twin/<uuid>", which
	 * isFollowingGroup also accepts.
	 */
	public static final String GT_FOLLOWING = "following";
	
	/**
	 * owner_type for groups owned by a member; populateMembers uses it with owner_uuid to spot
	 * groups owned by someone other than the current user.
	 */
	public static final String ET_MEMBER = "member";
	
	public static final String ET_GROUP = "group";
	
	/**
	 * owner_type that makes isClientGroup true, so isSystemGroup treats such groups like the two
	 * default groups.
	 */
	public static final String ET_CLIENT = "client";
	
	/**
	 * Created when the class loads, so the constructor's platform lookups run then and the locator
	 * must already return a factory, since getStringUtils is called on it at once.
	 */
	private static GroupModel instance = new GroupModel();
	
	/**
	 * Supplies lists, maps, uuids, times and the DAO factory; every persisting method casts that
	 * DAO factory to FalconTrackDAOFactory.
	 */
	private IMobilePlatformFactory platformFactory;
	
	private IStringUtils stringUtils;
	
	public static GroupModel getInstance() {
		return instance;
	}
	
	private GroupModel() {
		platformFactory = MobilePlatformFactoryLocator.
				                        getMobilePlatformFactory();
		
		stringUtils = platformFactory.getStringUtils();
	}
	
	/**
	 * Returns the stored group for the uuid, with its member lists cleared by fetchGroupRecord, or
	 * else builds, saves and returns the current user's default followers group.
	 */
	final GroupDTO getOrCreateFollowersGroup(String group_uuid)
	{
		GroupDTO followersGroup;
		
		followersGroup = fetchGroupRecord(group_uuid);
		
		if(followersGroup == null)
		{
			UserModel userModel = MessengerFactory.getInstance().getUserModel();
			
			// The cast needs the user model to be an FTUserModel; any other implementation throws
			// ClassCastException here.
			UserDTO user = ((FTUserModel)userModel).getUser();
			
			followersGroup = new GroupDTO();
			
			followersGroup.group_label = GT_FOLLOWERS_LABEL;
						
			// The new group's uuid is read from the user's configuration rather than taken from
			// the argument, so it always equals the followers topic uuid that isSystemGroup
			// checks.
			String uuid = getFollowersGroupUuid();
			
			followersGroup.group_uuid = uuid;
			
			followersGroup.owner_type = ET_MEMBER;
			
			followersGroup.owner_uuid = user.user_uuid;
			
			followersGroup.group_type = GT_FOLLOWERS;
			
			// Must run after owner and uuid are set, because populateMembers picks its path from
			// them; with the owner being the current user and the uuid being the followers topic
			// uuid, every subscriber of the followers topic is copied in.
			populateFollowersMembers(followersGroup);
			
			FalconTrackDAOFactory falconTrackDAOFactory  = 
					(FalconTrackDAOFactory)platformFactory.getDAOFactory();
			
			// The save is asynchronous, so the returned object can be used before the write
			// completes.
			falconTrackDAOFactory.getGroupDAO().updateRecordAsync(followersGroup);						
		}
				
		return followersGroup;
	}
	
	/**
	 * Same as getOrCreateFollowersGroup but for the following side: on a miss it builds the
	 * default following group, uuid from the following topic, members from every subscriber of
	 * that topic.
	 */
	final GroupDTO getOrCreateFollowingGroup(String group_uuid)
	{
		GroupDTO followingGroup;
		
		followingGroup = fetchGroupRecord(group_uuid);
		
		if(followingGroup == null)
		{
			UserModel userModel = MessengerFactory.getInstance().getUserModel();
			
			UserDTO user = ((FTUserModel)userModel).getUser();
			
			followingGroup = new GroupDTO();
			
			followingGroup.group_label = GT_FOLLOWING_LABEL;
						
			String uuid = getFollowingGroupUuid();
			
			followingGroup.group_uuid = uuid;
			
			followingGroup.owner_type = ET_MEMBER;
			
			followingGroup.owner_uuid = user.user_uuid;
			
			followingGroup.group_type = GT_FOLLOWING;
			
			populateFollowingMembers(followingGroup);
			
			FalconTrackDAOFactory falconTrackDAOFactory  = 
					(FalconTrackDAOFactory)platformFactory.getDAOFactory();
			
			falconTrackDAOFactory.getGroupDAO().updateRecordAsync(followingGroup);						
		}
				
		return followingGroup;
	}
	
	/**
	 * Reads the group by uuid; a null result is what makes the getOrCreate methods build a new
	 * default group.
	 */
	private GroupDTO fetchGroupRecord(String group_uuid)
	{
		FalconTrackDAOFactory falconTrackDAOFactory  = 
				(FalconTrackDAOFactory)platformFactory.getDAOFactory();
		
		GroupDTO groupDTO = falconTrackDAOFactory.getGroupDAO().getRecord(group_uuid);
		
		if(groupDTO != null)
		{
			// Stored member lists are dropped on every fetch. ensureFollowersMembers and
			// ensureFollowingMembers only fill lists that are null, so they rebuild these
			// from the current topic subscriptions.
			groupDTO.member_uuid_list = null;
			
			groupDTO.enriched_member_list = null;
		}
		
		return groupDTO;
	}
	
	/**
	 * Builds an unsaved followers group seen from another member's side: its uuid is that member's
	 * followers topic uuid, its owner is the member, and the current user is the only listed
	 * member. A member named Ann gets the label "Ann's followers"; without a display name the
	 * mobile number is used.
	 */
	final GroupDTO newMemberFollowersGroup(MemberDTO member)
	{
		GroupDTO groupDTO = new GroupDTO();
		
		groupDTO.group_label = getMemberDisplayName(member) + "'s followers";
		
		ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();
		
		String followers_topic_uuid = channelModel.getMemberFollowersTopic(member).topic_uuid;
		
		groupDTO.group_uuid = followers_topic_uuid;
		
		
		groupDTO.owner_type = ET_MEMBER;
		
		groupDTO.owner_uuid = member.member_uuid;
						
		UserModel userModel = MessengerFactory.getInstance().getUserModel();
		
		groupDTO.member_uuid_list = platformFactory.newList();
		
		groupDTO.member_uuid_list.add(userModel.getUser().user_uuid);
		
		groupDTO.enriched_member_list = platformFactory.newList();
		
		groupDTO.enriched_member_list.add(userModel.toMemberDTO(userModel.getUser()));

		groupDTO.group_type = GT_FOLLOWERS;
		
		return groupDTO;
	}
	
	/**
	 * The default followers group shares its uuid with the followers topic from the user
	 * configuration, which is how isSystemGroup, isDefaultGroup and populateMembers recognise it.
	 */
	final static String getFollowersGroupUuid()
	{
		UserModel userModel = MessengerFactory.getInstance().getUserModel();

		return ((FTUserModel)userModel).getUser().configuration.followers_topic_uuid;
	}
	
	final static String getFollowingGroupUuid()
	{
		UserModel userModel = MessengerFactory.getInstance().getUserModel();

		return ((FTUserModel)userModel).getUser().configuration.following_topic_uuid;
	}
	
	/**
	 * Builds an unsaved group owned by the current user with a random uuid and CRUDOperation "C";
	 * created and updated times come from one millisecond reading, so they are equal. group_type
	 * and member lists stay unset.
	 */
	public GroupDTO newGroup(String label)
	{
		UserModel userModel = MessengerFactory.getInstance().getUserModel();
		
		String user_uuid = userModel.getUser().user_uuid;
		
		GroupDTO group = new GroupDTO();
		
		group.CRUDOperation = "C";
		
		String group_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
		
		group.group_uuid = group_uuid;
		
		long created_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
		
		group.created_datetime = created_datetime;
		
		group.updated_datetime = group.created_datetime;
		
		group.group_label = label;
		
		
		group.owner_type = ET_MEMBER;
		
		group.owner_uuid = user_uuid;
		
		
		return group;
	}
	
	/**
	 * Builds, saves and configures a following group for one member. It starts from
	 * newGroup(label), then replaces the random uuid with the member's uuid, so the group and the
	 * geo config made by getOrCreateGeoConfig are both keyed by that member. A member named Ann
	 * gets the label "Ann only", type "following/member" and a single member in both lists.
	 */
	public GroupDTO newGroup(MemberDTO member)
	{		
		GroupDTO group;
		
		String group_label = getMemberDisplayName(member) + " only";
		
		group = newGroup(group_label);
		
		group.group_uuid = member.member_uuid;
		
		group.member_uuid_list = platformFactory.newList();
		
		group.member_uuid_list.add(member.member_uuid);
		
		group.enriched_member_list = platformFactory.newList();
		
		group.enriched_member_list.add(member);
		
		group.group_type = "following/member";
		
		FalconTrackDAOFactory falconTrackDAOFactory  = 
				(FalconTrackDAOFactory)platformFactory.getDAOFactory();
		
		falconTrackDAOFactory.getGroupDAO().updateRecordAsync(group);
		
		GeoConfigModel geoConfigModel = GeoConfigModel.getInstance();
		
		geoConfigModel.getOrCreateGeoConfig(group, member.member_uuid);
		
		return group;
	}
	
	/**
	 * Falls back to the mobile number when the display name is null or empty; if both are null the
	 * callers' string concatenation yields labels such as "null only".
	 */
	private String getMemberDisplayName(MemberDTO member)
	{
		String display_name = member.member_display_name;
		
		if(stringUtils.isNullOrEmpty(member.member_display_name))
		{
			display_name = member.member_mobile;
		}
		
		return display_name;
	}
	
	/**
	 * Fills the group's geo configuration by kind, checked in order: follower or geo groups get
	 * the default interested-on-me config, following groups the interested-by-me config,
	 * single-member following groups a per-member config. Groups with no uuid and other types,
	 * such as "members", are left unchanged.
	 */
	public void enrich(GroupDTO group)
	{
		if(group.group_uuid == null) return;
		
		if(isFollowerOrGeoGroup(group))
		{						
			GeoConfigModel.getInstance().
			             fillDefaultInterestedOnMeConfiguration(group);
			
			return;
		}
		
		if(isFollowingGroup(group))
		{
			GeoConfigModel.getInstance().
			             fillDefaultInterestedByMeConfiguration(group);
			
			return;
		}
		
		if(isFollowingSingleGroup(group))
		{
			GeoConfigModel.getInstance().
						 				getOrCreateGeoConfig(group, 
										            group.group_uuid);
		}
	}
	
	/**
	 * Fills only lists that are missing. The second check rebuilds the enriched list from the
	 * existing uuids when only that list was null, or when populateMembers left it unset.
	 */
	final void ensureFollowersMembers(GroupDTO group)
	{
		if(group.member_uuid_list == null)
		{
			populateFollowersMembers(group);
		}
		
		if(group.enriched_member_list == null)
		{
			enrichMembersFromTopic(group, 
					MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS));
		}
	}
	
	/**
	 * Following counterpart of ensureFollowersMembers, reading the following topic instead of the
	 * followers topic.
	 */
	final void ensureFollowingMembers(GroupDTO group)
	{
		if(group.member_uuid_list == null)
		{
			populateFollowingMembers(group);
		}
		
		if(group.enriched_member_list == null)
		{
			enrichMembersFromTopic(group, 
					MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING));
		}
	}
	
	private void populateFollowersMembers(GroupDTO group)
	{
		populateMembers(group, MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS));
	}
	
	private void populateFollowingMembers(GroupDTO group)
	{
		populateMembers(group, MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING));
	}
	
	/*
	 * A group owned by another member holds only that member and the current user;
	 * system groups take all members subscribed to the topic.
	 */
	private void populateMembers(GroupDTO group, TopicDTO topic)
	{
		UserModel userModel = MessengerFactory.getInstance().getUserModel();
		
		// True when a member owns the group and that member is not the current user, for example a
		// group owned by member B viewed by user A.
		boolean isOtherMembersGroup = stringUtils.areXAndYEqual(group.owner_type, ET_MEMBER)
				&& !stringUtils.areXAndYEqual(userModel.getUser().user_uuid, group.owner_uuid);
		
		if(isOtherMembersGroup)
		{
			MemberDTO owner = null;
			
			// The owner's details come from the topic only when the owner is subscribed. The key
			// carries only member_uuid, so indexOf finds the entry only if MemberDTO equality
			// compares that field.
			if(topic.subscribed_member_uuid_list.contains(group.owner_uuid))
			{
				MemberDTO memberAsKey = new MemberDTO();
				
				memberAsKey.member_uuid = group.owner_uuid;
				
				int pos = topic.subscribed_member_list.indexOf(memberAsKey);
				
				owner = topic.subscribed_member_list.get(pos);
			}
			
			group.member_uuid_list = platformFactory.newList();
			
			group.member_uuid_list.add(group.owner_uuid);
			
			group.member_uuid_list.add(userModel.getUser().user_uuid);
			
			group.enriched_member_list = platformFactory.newList();
			
			// The current user is listed first and the owner second, in both the uuid list and the
			// enriched list.
			group.enriched_member_list.add(userModel.toMemberDTO(userModel.getUser()));
			
			// An owner missing from the topic is recorded with display name "Unknown", the marker
			// that removeUnknownMembers later strips out.
			if(owner == null)
			{
				owner = new MemberDTO();
				
				owner.member_uuid = group.owner_uuid;
				
				owner.member_display_name = "Unknown";
			}
			
			group.enriched_member_list.add(owner);
			
			return;
		}
		
		// Groups that are neither default nor client groups return here without copying topic
		// members; for the current user's own groups the enriched list is rebuilt from whatever
		// member_uuid_list already holds, and nothing happens when that list is null.
		if(!isSystemGroup(group))
		{
			String followers_group_uuid = getFollowersGroupUuid();
			
			String following_group_uuid = getFollowingGroupUuid();
			
			if(!stringUtils.areXAndYEqual(followers_group_uuid, group.group_uuid)
			&& !stringUtils.areXAndYEqual(following_group_uuid, group.group_uuid))
			{
				if(isUserCreatedGroup(group))
				{
					enrichMembersFromTopic(group, topic);
				}
				
				return;
			}
		}
		
		// Default and client groups reach here and take every subscriber of the topic; fresh lists
		// replace any earlier ones so old entries do not linger.
		group.member_uuid_list = platformFactory.newList();
		
		group.enriched_member_list = platformFactory.newList();
		
		group.member_uuid_list.addAll(topic.subscribed_member_uuid_list);
		
		group.enriched_member_list.addAll(topic.subscribed_member_list);
	}
	
	/**
	 * Maps each uuid in member_uuid_list to its entry in the topic's subscriber list, skipping
	 * uuids the topic lacks, and appends the current user from the user model when listed. With
	 * uuids [A, X, me] and a topic holding only A the result is [A, me]. A null uuid list leaves
	 * the enriched list untouched.
	 */
	private void enrichMembersFromTopic(GroupDTO group, TopicDTO topic)
	{
		IGenericList<String> member_uuid_list = group.member_uuid_list;
		
		if(member_uuid_list != null)
		{
			IGenericList<MemberDTO> member_list = platformFactory.newList();
			
			for(String member_uuid : member_uuid_list)
			{
				MemberDTO memberAsKey = new MemberDTO();
				
				memberAsKey.member_uuid = member_uuid;
				
				int pos = topic.subscribed_member_list.indexOf(memberAsKey);
				
				if(pos >= 0)
				{
					member_list.add(topic.subscribed_member_list.get(pos));
				}
			}
			
			UserModel userModel = MessengerFactory.getInstance().getUserModel();
			
			if(member_uuid_list.contains(userModel.getUser().user_uuid))
			{
				member_list.add(userModel.toMemberDTO(userModel.getUser()));
			}
			
			group.enriched_member_list = member_list;
		}
	}

	/**
	 * Candidates for a group of the given type are the subscribers of the current user's followers
	 * or following topic.
	 */
	public IGenericList<MemberDTO> getPossibleGroupMembers(String group_type)
	{
		// Follower types, including "geogroup", use TOPIC_TYPE_FOLLOWERS. Every other type falls to
		// TOPIC_TYPE_FOLLOWING, unknown ones included.
		int topic_type = ChannelModel.TOPIC_TYPE_FOLLOWERS;

		if(!isFollowerType(group_type))
		{
			topic_type = ChannelModel.TOPIC_TYPE_FOLLOWING;
		}

		return MessengerFactory.getInstance().getChannelModel().getUserTopic(topic_type).subscribed_member_list;
	}
	
	/**
	 * Same topic choice as getPossibleGroupMembers, returning the subscribers' uuids instead of
	 * their records.
	 */
	public IGenericList<String> getPossibleGroupMemberUuids(String group_type)
	{

		int topic_type = ChannelModel.TOPIC_TYPE_FOLLOWERS;

		if(!isFollowerType(group_type))
		{
			topic_type = ChannelModel.TOPIC_TYPE_FOLLOWING;

		}

		return MessengerFactory.getInstance().getChannelModel().getUserTopic(topic_type).subscribed_member_uuid_list;
	}

	/**
	 * Drops members whose display name is "Unknown", the marker populateMembers writes for owners
	 * not found in a topic, and returns the same group changed in place.
	 */
	public GroupDTO removeUnknownMembers(GroupDTO group)
	{
		if(group.enriched_member_list != null && group.enriched_member_list.size() > 0)
		{
			IGenericList<MemberDTO> member_list = group.enriched_member_list;

			// Iterating over a copy lets entries be removed from the live list without disturbing
			// the loop.
			IGenericList<MemberDTO> snapshot_list = platformFactory.newList();

			snapshot_list.addAll(member_list);

			for(MemberDTO memberDTO : snapshot_list)
			{
				if(memberDTO == null) continue;

				if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().areXAndYEqual(memberDTO.member_display_name , "Unknown"))
				{

					member_list.remove(memberDTO);
				}
			}

			group.enriched_member_list = member_list;
		}

		return group;
	}
	
	/**
	 * Compares only owner_uuid with the current user's uuid; owner_type is not checked.
	 */
	public boolean isUserCreatedGroup(GroupDTO group)
	{
		UserModel userModel = MessengerFactory.getInstance().getUserModel();

		return stringUtils.areXAndYEqual(group.owner_uuid, userModel.getUser().user_uuid);
	}
	
	/**
	 * System groups are the two default groups, matched by uuid against the user's topic uuids,
	 * plus any group whose owner_type is client.
	 */
	public boolean isSystemGroup(GroupDTO group)
	{
		String followers_group_uuid = getFollowersGroupUuid();
		
		String following_group_uuid = getFollowingGroupUuid();
		
		if(stringUtils.areXAndYEqual(group.group_uuid, followers_group_uuid)
		|| stringUtils.areXAndYEqual(group.group_uuid, following_group_uuid)
		|| isClientGroup(group))
		{
			return true;
		}
		
		
		return false;
	}
	
	public boolean isClientGroup(GroupDTO group)
	{
		if(stringUtils.areXAndYEqual(group.owner_type, ET_CLIENT))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when the group's tagged geo config lists the current user as a "member" entity among
	 * those interested by it; a missing config or list gives false through containsEntity.
	 */
	public boolean isUserInInterestedByGroup(GroupDTO group)
	{
		UserModel userModel = MessengerFactory.getInstance().getUserModel();

		IGenericList<EntityIdentityDTO> interested_by_list = null;

		if(group.taggedGeoConfig != null
		&& group.taggedGeoConfig.interested_by_entity_list != null)
		{
			interested_by_list = group.taggedGeoConfig.interested_by_entity_list;
		}

		return containsEntity(interested_by_list, 
						userModel.getUser().user_uuid, 
						"member");
	}
	
	/**
	 * Same test as isUserInInterestedByGroup against the interested-on list of the tagged geo
	 * config.
	 */
	public boolean isUserInInterestedOnGroup(GroupDTO group)
	{
		UserModel userModel = MessengerFactory.getInstance().getUserModel();
		
		IGenericList<EntityIdentityDTO> interested_on_list = null;
		
		if(	group.taggedGeoConfig != null
		&& group.taggedGeoConfig.interested_on_entity_list != null)
		{
			interested_on_list = group.taggedGeoConfig.interested_on_entity_list;
		}
		
		return containsEntity(interested_on_list, 
						userModel.getUser().user_uuid, 
						"member");
	}
	
	/**
	 * Builds a key from uuid and type and asks the list whether it contains an equal entity, so
	 * the match rests on EntityIdentityDTO equality; a null list gives false.
	 */
	private static boolean containsEntity(
			 IGenericList<EntityIdentityDTO> entity_list, 
			 String entity_uuid,
			 String entity_type)
	{
		EntityIdentityDTO ett_tmp = new EntityIdentityDTO();
		
		ett_tmp.entity_uuid = entity_uuid;
		
		ett_tmp.entity_type = entity_type;
		
		return (entity_list != null 
		     && entity_list.contains(ett_tmp)) ;
	}
	
	/**
	 * Chooses the expected default uuid from the group's type, so a twin follower group counts as
	 * default only if its uuid equals the followers topic uuid. For other types the expected uuid
	 * stays null and the outcome depends on how areXAndYEqual treats null.
	 */
	public boolean isDefaultGroup(GroupDTO group)
	{
		String group_uuid = null;
		
		if(isFollowerGroup(group))
		{
			group_uuid = getFollowersGroupUuid();
		}
		else if(isFollowingGroup(group))
		{
			group_uuid = getFollowingGroupUuid();
		}
		
		return stringUtils.areXAndYEqual(group_uuid, group.group_uuid);
	}
	
	/**
	 * Types read from the followers topic: "geogroup", "followers" and anything starting with
	 * "followers/twin", such as "followers/twin/abc".
	 */
	private boolean isFollowerType(String group_type)
	{
		if(stringUtils.areXAndYEqual(group_type, "geogroup") ||
				stringUtils.areXAndYEqual(group_type, GT_FOLLOWERS) ||
				  stringUtils.isXStartsWithY(group_type, GT_FOLLOWERS + "/twin"))
					  
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Builds a one-line description of label, uuid, type and owner, for example "[label = Home,
	 * uuid = u1, type = followers, owner = o1".
	 */
	public String toStringOf(GroupDTO group) {
		
		String str = "";
		
		str += "[label = " + group.group_label + ", uuid = " + group.group_uuid;
		
		str += ", type = " + group.group_type + ", owner = " + group.owner_uuid;
		
		return str;
	}
	
	/**
	 * Exact, case-sensitive match against the two default labels only.
	 */
	public boolean isDefaultGroupByLabel(GroupDTO group)
	{
		return  stringUtils.areXAndYEqual(group.group_label, GT_FOLLOWERS_LABEL) ||
				stringUtils.areXAndYEqual(group.group_label, GT_FOLLOWING_LABEL)
				;
	}
	
	/**
	 * Lowercases the label and both default labels before comparing, and also accepts "default";
	 * "DEFAULT - CAN SEE ME" and "Default" both match.
	 */
	public boolean isDefaultGroupByLabelIgnoreCase(String label)
	{
		final String GT_FOLLOWERS_LABEL_DUPE = stringUtils.
				                    toLowerCaseOfX(GT_FOLLOWERS_LABEL);
		
		final String GT_FOLLOWING_LABEL_DUPE =  stringUtils.
                							toLowerCaseOfX(GT_FOLLOWING_LABEL);
		label = stringUtils.toLowerCaseOfX(label);
		
		return  stringUtils.areXAndYEqual(label, GT_FOLLOWERS_LABEL_DUPE) ||
				stringUtils.areXAndYEqual(label, GT_FOLLOWING_LABEL_DUPE) ||
				stringUtils.areXAndYEqual(label, "default");
	}
	
	/**
	 * Looks up the owner through fetchGroupOwner and compares the group's label with the one
	 * getMemberDefaultGroupLabel derives. For a followers group owned by Ann the expected label is
	 * "Ann's following", since that method takes the suffix opposite to the passed group's type.
	 */
	public boolean isDefaultMemberGroup(GroupDTO group)
	{
		MemberDTO member = getInstance().fetchGroupOwner(group);
		
		String defLabel = getMemberDefaultGroupLabel(member, group);
		
		return stringUtils.areXAndYEqual(defLabel, group.group_label);
	}
	
	final boolean isFollowerOrGeoGroup(GroupDTO group)
	{
		return (isFollowerGroup(group)	
				|| isGeoGroup(group)) ;
	}
	
	/**
	 * Geo groups are recognised only by the exact type "geogroup".
	 */
	public boolean isGeoGroup(GroupDTO group)
	{
		return stringUtils.areXAndYEqual(group.group_type, "geogroup");
	}
	
	public boolean isFollowerGroup(GroupDTO group)
	{
		if(stringUtils.areXAndYEqual(group.group_type, GT_FOLLOWERS) ||
				stringUtils.isXStartsWithY(group.group_type, GT_FOLLOWERS + "/twin"))
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isFollowingGroup(GroupDTO group)
	{
		if(stringUtils.areXAndYEqual(group.group_type, GT_FOLLOWING)
		|| stringUtils.isXStartsWithY(group.group_type, GT_FOLLOWING + "/twin"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Single-member following groups are those newGroup(MemberDTO) creates, with type
	 * "following/member".
	 */
	public boolean isFollowingSingleGroup(GroupDTO group)
	{
		if(stringUtils.areXAndYEqual(group.group_type, "following/member"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Twin groups are follower or following groups whose type carries the "/twin" prefix that
	 * toTwinGroupType writes.
	 */
	public boolean isTwinGroup(GroupDTO group)
	{
		return ( stringUtils.isXStartsWithY(group.group_type, 
		        GT_FOLLOWERS + "/twin")) 
		             || 
		       (stringUtils.isXStartsWithY(group.group_type, 
		    		   GT_FOLLOWING + "/twin"));
	}
	
	/**
	 * Accepts every type this class recognises plus "members": "following/twin/abc" and "geogroup"
	 * pass, "group" does not.
	 */
	public boolean isGroupType(String group_type)
	{
		boolean status = false;
		
		if(isFollowerType(group_type)
		|| stringUtils.isXStartsWithY(group_type, GT_FOLLOWERS + "/twin")
		|| stringUtils.isXStartsWithY(group_type, GT_FOLLOWING + "/twin")
		|| stringUtils.areXAndYEqual(group_type, GT_FOLLOWING)
		|| stringUtils.areXAndYEqual(group_type, "following/member")
		|| stringUtils.areXAndYEqual(group_type, "members")
		)
		{
			status = true;
		}
		
		return status;
	}
	
	/**
	 * Collects the followers topic paths of the distinct members of the cached groups the user is
	 * interested by, for the given uuids. With groups [A, B] and [B, C], the topics of A, B and C
	 * are each looked up once; members without a followers topic are skipped. A null input returns
	 * null.
	 */
	public IGenericList<String> getTopicPathsFor(
									IGenericList<String> group_uuid_list)
	{
		if(group_uuid_list == null) return null;
		
		GeoConfigCache geoConfigCache = GeoConfigCache.
				                        getInstance();
		
		IGenericList<GroupDTO> interested_by_group_list = 
				geoConfigCache.getFilteredInterestedByMeGeoGroupList(
				 group_uuid_list);
		
			
		ChannelModel channelModel = MessengerFactory.getInstance().
				                     getChannelModel();
		
		IGenericList<String> topic_path_list = platformFactory.
				  newList();
		
		IGenericList<String> member_uuid_list = platformFactory.
				   newList();
		
		for(GroupDTO group: interested_by_group_list)			
		{
			for(String member_uuid: group.member_uuid_list)
			{
				// The uuid list tracks members already handled, so a member shared by several
				// groups contributes at most one path.
				if(!member_uuid_list.contains(member_uuid))
				{
					member_uuid_list.add(member_uuid);
					
					
					TopicDTO topic = channelModel.
						   	getMemberFollowersTopic(member_uuid);
					
					if(topic != null)
					{
						topic_path_list.add(topic.topic_path);
					}
				}
			}
		}
		
		return topic_path_list;
	}
	
	
	/**
	 * Returns the distinct member uuids of the cached interested-on-me groups among the given
	 * uuids, skipping groups with no member list. A null input or a null cache result returns
	 * null; no matching groups gives an empty list.
	 */
	public IGenericList<String> getFollowerMemberUuids(IGenericList<String> group_uuid_list)
	{
		if(group_uuid_list == null) return null;

		GeoConfigCache geoConfigCache = GeoConfigCache.
				                        getInstance();
		
		IGenericList<GroupDTO> interested_on_group_list = 
				geoConfigCache.getFilteredInterestedOnMeGeoGroupList(
						group_uuid_list);
		
		if(interested_on_group_list == null) return null;
		
	    IGenericList<String> member_uuid_list = platformFactory.
											    newList();
	    
	    for(GroupDTO group: interested_on_group_list)
	    {
	    	if(group.member_uuid_list != null)
	    	{
	    		for(String member_uuid: group.member_uuid_list)
	    		{
	    			if(!member_uuid_list.contains(member_uuid))
	    			{
	    				member_uuid_list.add(member_uuid);
	    			}
	    		}
	    	}
	    }
	    
	    return member_uuid_list;		
	}
	
	/**
	 * Returns the text after the twin prefix and one separator: for "followers/twin/abc" the
	 * prefix "followers/twin" has length 14, so the substring starts at 15 and yields "abc". Types
	 * without a twin prefix return null.
	 */
	public String getTwinUuid(GroupDTO group)
	{
		final int SLEN = stringUtils.lengthOf(group.group_type);
		
		if(stringUtils.isXStartsWithY(group.group_type , 
				GT_FOLLOWERS + "/twin"))
		{
			return stringUtils.subString(
			                       group.group_type, 
			                       stringUtils.lengthOf(GT_FOLLOWERS + "/twin") + 1, 
			                       SLEN); 
		}
		else if(stringUtils.isXStartsWithY(group.group_type, 
				GT_FOLLOWING + "/twin"))
		{
			return stringUtils.subString(
                    			group.group_type, 
                    			stringUtils.lengthOf(GT_FOLLOWING + "/twin") + 1, 
                    			SLEN); 
		}
		
		return null;
	}
	
	/**
	 * Forms the type that getTwinUuid reads back, as "following" with "abc" giving
	 * "following/twin/abc".
	 */
	public String toTwinGroupType(String group_type, String twin_uuid)
	{
		return group_type + "/twin/" + twin_uuid;
	}
	
	/**
	 * The suffix is the opposite of the passed group's type: a follower group gives "'s following"
	 * and any other type "'s followers", so Ann with a followers group gets "Ann's following".
	 */
	public String getMemberDefaultGroupLabel(MemberDTO member, GroupDTO otherGroup)
	{
		String display_name = member.member_display_name;
		
		if(stringUtils.isNullOrEmpty(member.member_display_name))
		{
			display_name = member.member_mobile;
		}
		
		String type = isFollowerGroup(otherGroup) ? "'s following" : "'s followers";
		
		return display_name + type;
	}
	
	/**
	 * Unlike getMemberDefaultGroupLabel, the suffix follows the group's own type and the result is
	 * written to the group's label; Ann's followers group becomes "Ann's followers".
	 */
	public void fixMemberDefaultGroupLabel(MemberDTO member, GroupDTO group)
	{
		String display_name = member.member_display_name;
		
		if(stringUtils.isNullOrEmpty(member.member_display_name))
		{
			display_name = member.member_mobile;
		}
		
		String type = isFollowerGroup(group) ? "'s followers" : "'s following";
		
		group.group_label = display_name + type;
	}
	
	/**
	 * Prefers the in-memory follow-type list; when that list exists but lacks the owner, the
	 * returned object is the key holding only member_uuid. The member DAO is read only when the
	 * list itself is null.
	 */
	public MemberDTO fetchGroupOwner(GroupDTO group)
	{
		IGenericList<MemberDTO> followTypeList = MessengerFactory.getInstance().
				getFollowTypeModel().getFollowTypeList();
		
		MemberDTO memberAsKey = new MemberDTO();
		
		memberAsKey.member_uuid = group.owner_uuid;
		
		if(followTypeList != null)
		{
			int pos = followTypeList.indexOf(memberAsKey);
			
			if(pos != -1)
			{
				memberAsKey = followTypeList.get(pos);
			}
		}
		else
		{
			FalconTrackDAOFactory dAOFactory = (FalconTrackDAOFactory)platformFactory.getDAOFactory();
			
			memberAsKey = dAOFactory.getMemberDAO().getRecord(group.owner_uuid);
		}
		
		return memberAsKey;
	}
	
	/**
	 * Flips a group's type between the followers and following sides, keeping any twin suffix:
	 * "followers" becomes "following" and "following/twin/abc" becomes "followers/twin/abc". Other
	 * types are unchanged.
	 */
	public void interchangeRemoteGroupType(GroupDTO group)
	{
		String group_type = group.group_type;
		
		if(isFollowerGroup(group))
		{
			if(stringUtils.areXAndYEqual(group_type, GT_FOLLOWERS))
			{
				group.group_type = GT_FOLLOWING;
			}
			else
			{
				group.group_type = stringUtils.
						replaceAllOccuarencesOfYWithZInX(
								GT_FOLLOWERS, 
								GT_FOLLOWING, 
								group.group_type);
			}
		}
		else if(isFollowingGroup(group))
		{
			if(stringUtils.areXAndYEqual(group_type, GT_FOLLOWING))
			{
				group.group_type = GT_FOLLOWERS;
			}
			else
			{
				group.group_type = stringUtils.
						replaceAllOccuarencesOfYWithZInX(
								GT_FOLLOWING, 
								GT_FOLLOWERS, 
								group.group_type);
			}
		}
	}
	
	/**
	 * Applies a new member set to the group and reports the change. With old uuids [A, B] and new
	 * [B, C], A is a removal only if the enriched list holds it and C an addition only if
	 * new_member_list holds it; both are sent as keys carrying just member_uuid. new_member_list
	 * must be non-null, since it is iterated to rebuild member_uuid_list.
	 */
	public void handleMemberAddRemoveSync(GroupDTO group,
								IGenericList<String> new_uuid_list,
								IGenericList<MemberDTO> new_member_list)
	{
		IGenericList<MemberDTO> remove_list = platformFactory.newList();
		
		IGenericList<MemberDTO> add_list = platformFactory.newList();
				
		IGenericList<String>  old_uuid_list = group.member_uuid_list;
		
		if(old_uuid_list != null && new_uuid_list != null)
		{
			for(String old_uuid : old_uuid_list)
			{
				if(!new_uuid_list.contains(old_uuid))
				{
					
					MemberDTO memberAsKey = new MemberDTO();
					
					memberAsKey.member_uuid = old_uuid;
					
					if(group.enriched_member_list.indexOf(memberAsKey) >= 0)
					{
						remove_list.add(memberAsKey);
					}
				}
			}
		}
		
		if(new_uuid_list != null)
		{
			for(String new_uuid : new_uuid_list)
			{
				if(   old_uuid_list == null 
				   || !old_uuid_list.contains(new_uuid))
				{
					
					MemberDTO memberAsKey = new MemberDTO();
					
					memberAsKey.member_uuid = new_uuid;
					
					if(new_member_list.indexOf(memberAsKey) >= 0)
					{
						add_list.add(memberAsKey);
					}
				} 
			}
		}
		
		// Index 0 holds the added members and index 1 the removed ones.
		IGenericList<IGenericList<MemberDTO>> filteredList = platformFactory.
				                                             newList();
		
		filteredList.add(add_list);
		
		filteredList.add(remove_list);
		
		IGenericList<MemberDTO> added_list = filteredList.get(0);
		
		IGenericList<MemberDTO> removed_list = filteredList.get(1);
		
		// The uuid list is rebuilt from new_member_list, not from new_uuid_list, so the two stored
		// lists stay in step.
		group.enriched_member_list = new_member_list;
		
		group.member_uuid_list = platformFactory.newList();
		
		for(MemberDTO new_member : new_member_list)
		{
			group.member_uuid_list.add(new_member.member_uuid);
		}
		
		// The cache entry is invalidated before the save and the messages so later lookups do not
		// return the old member set.
		GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();
		
		geoConfigCache.invalidateGroup(group);
		
		FalconTrackDAOFactory dAOFactory = (FalconTrackDAOFactory)platformFactory.
				                            getDAOFactory();
		
		dAOFactory.getGroupDAO().updateRecordAsync(group);
		
		TrackMessageModel trackMessageModel = TrackMessageModel.getInstance();
		
		// Marks the outgoing group message as an update; the removed members go with it.
		group.CRUDOperation = "U";
								
		trackMessageModel.sendGeoGroupCreateUpdateDelete(group, removed_list);
		
		// Each geo update carries a reduced group with only uuid, type and the added members, so
		// the message names just the newcomers, after the geo's interest list is refreshed.
		if(group.enriched_geo_list != null)
		{
			GroupDTO changeGroup = new GroupDTO();
			
			changeGroup.group_uuid = group.group_uuid;
			
			changeGroup.group_type = group.group_type;
			
			changeGroup.enriched_member_list = added_list;
			
			IGenericList<GroupDTO> reducedGroupList = platformFactory.newList();
			
			reducedGroupList.add(changeGroup);
			
			for(GeoDTO geo : group.enriched_geo_list)
			{
				
				fillGeoInterestList(group, geo);
				
				trackMessageModel.sendGeoCreateUpdateDeleteViaMqtt(geo, reducedGroupList); 
			}
		}				
	}
	
	/**
	 * Replaces the geo's interest list with the group-level record, stored under geo uuid and
	 * group uuid, followed by the per-member records; group.member_uuid_list must be non-null
	 * because getMemberGeoInterestMap iterates it.
	 */
	public void fillGeoInterestList(GroupDTO group, GeoDTO geo)
	{
		FalconTrackDAOFactory dAOFactory = (FalconTrackDAOFactory)platformFactory.
									getDAOFactory();
	
		IGenericList<GeoInterestDTO> geo_interest_list = platformFactory.newList();
		
		GroupDTO interest_group = group;
		
		GeoInterestDTO geoInterestDTO;
		
		
		geoInterestDTO = dAOFactory.getGeoInterestDAO().getRecord(geo.geo_uuid, group.group_uuid);
		
		if(geoInterestDTO != null)
		{
			geo_interest_list.add(geoInterestDTO);
		}
				
		
		IGenericMap<String, GeoInterestDTO> geoInterestMap = getMemberGeoInterestMap(group.member_uuid_list, 
				                                      interest_group, 
				                                      geo);
		
		if(geoInterestMap != null)
		{
			geo_interest_list.addAll(geoInterestMap.getValues());
		}
		
		geo.geo_interest_list = geo_interest_list;
	}
	
	/**
	 * Fetches per-member interest records in one call using keys of the form
	 * "<group_uuid>/<member_uuid>", such as "g1/m1", and maps them by entity_uuid, so a later
	 * record with the same entity_uuid replaces an earlier one.
	 */
	public IGenericMap<String, GeoInterestDTO> getMemberGeoInterestMap(
																			IGenericList<String> member_uuid_list,
																			GroupDTO interest_group, 
																			GeoDTO geo)
	{
		IGenericMap<String, GeoInterestDTO > geoInterestMap = platformFactory.
		                                       newMap();
		
		FalconTrackDAOFactory dAOFactory = (FalconTrackDAOFactory)platformFactory.
				                            getDAOFactory();
		
		
		IGenericList<GeoInterestDTO> geo_interest_list;
		
		IGenericList<String> keys = platformFactory.newList();
		
		for(String member_uuid : member_uuid_list)
		{
			keys.add(interest_group.group_uuid + "/" + member_uuid);
		}
		
		geo_interest_list = dAOFactory.getGeoInterestDAO().getRecordList(
				geo.geo_uuid, keys);
		
		if(geo_interest_list != null && geo_interest_list.size() > 0)
		{
			for(GeoInterestDTO temp : geo_interest_list)
			{
				geoInterestMap.put(temp.entity_uuid, temp);
			}
		}

		return geoInterestMap;
	}
	
	/**
	 * Deletes a group and what hangs on it. The group's uuid is first removed from the
	 * location-sharing configuration's followerGroupUuidList, saved only if it changed; geos used
	 * only by this group are then deleted, followed by the group, its geo config and its interest
	 * rows, before the cache is updated and a message is optionally sent.
	 */
	public void removeGroupAsync(
					GroupDTO group, 
					boolean isUpdateFollowTypeCount, 
					boolean invalidate_cache)
	{
		FalconTrackDAOFactory dAOFactory = (FalconTrackDAOFactory)platformFactory.
	                                       getDAOFactory();
		
		
		FTUserModel userModel = (FTUserModel)MessengerFactory.getInstance().
						                           getUserModel();
		
		LocationSharingConfigDTO locationSharingConfiguration = userModel.getLocationSharingConfiguration();
		
		boolean requireSave = false;
		
		if(isFollowerGroup(group))
		{
			IGenericList<String> followerGroupUuidList = locationSharingConfiguration.followerGroupUuidList;
			if(followerGroupUuidList != null 
			  && followerGroupUuidList.contains(group.group_uuid))
			{
				followerGroupUuidList.remove(group.group_uuid);
				requireSave = true;
			}
		}
		else if(isFollowingGroup(group))
		{
			IGenericList<String> followerGroupUuidList = locationSharingConfiguration.followerGroupUuidList;
			if(followerGroupUuidList != null 
			  && followerGroupUuidList.contains(group.group_uuid))
			{
				followerGroupUuidList.remove(group.group_uuid);
				requireSave = true;
			}
		}
		
		if(requireSave)
		{
			userModel.saveLocationSharingConfiguration();
		}
		
		
		// Given geos [g1, g2] with interests (g1, this group) and (g2, another entity), the
		// group's own interests are set aside, g2 stays because another entity still uses it, and
		// only g1 is deleted.
		IGenericList<String> geo_uuids_to_delete = null;
		
		if(group.geo_uuid_list != null 
		&& group.geo_uuid_list.size() != 0)
		{
			IGenericList<GeoInterestDTO> geo_interest_list = dAOFactory.getGeoInterestDAO().
					                 getRecordListByGeoUuidList(
					                group.geo_uuid_list); 
			
			IGenericList<String> geo_uuid_list_to_delete = 
					                          platformFactory.newList();
			
			geo_uuid_list_to_delete.addAll(group.geo_uuid_list);
			
			if(geo_interest_list != null)
			{	
				IGenericList<GeoInterestDTO> removeList = platformFactory.newList();
				
				for(GeoInterestDTO geo_interest : geo_interest_list)
				{
					
					if(stringUtils.areXAndYEqual(
							geo_interest.entity_uuid, group.group_uuid))
					{
						removeList.add(geo_interest);
					}
				}
				
				for(GeoInterestDTO geo_interest : removeList)
				{
					geo_interest_list.remove(geo_interest);
				}
				
				// geos still referenced by other entities are kept
				for(GeoInterestDTO geo_interest : geo_interest_list)
				{				
					geo_uuid_list_to_delete.remove(geo_interest.geo_uuid);
				}
			}
			
			
			geo_uuids_to_delete = geo_uuid_list_to_delete;
			
			if(geo_uuids_to_delete.size() > 0)
			{
				// Deleted geos are also evicted from GeoModel's cache so it does not keep serving
				// them.
				dAOFactory.getGeoDAO().deleteRecordByColumnInListAsync("geo_uuid", geo_uuids_to_delete);
				
				GeoModel.getInstance().removeInCache(geo_uuids_to_delete);
			}
		}	
		
		dAOFactory.getGroupDAO().deleteRecordByIdAsync(group.group_uuid);
		
		
		dAOFactory.getGeoConfigDAO().deleteRecordByIdAsync(group.group_uuid);
		
		
		dAOFactory.getGeoInterestDAO().deleteRecordByColumnAsync("entity_uuid", group.group_uuid);
		
		
		GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();
		
		geoConfigCache.inValidateByRemove(group, invalidate_cache);
		
		
		// The deletion is announced only when the caller asks; no removed-member list is passed.
		if(isUpdateFollowTypeCount)
		{
			
			TrackMessageModel trackMessageModel = 
							TrackMessageModel.getInstance();
			
			trackMessageModel.sendGeoGroupCreateUpdateDelete( 
					group, null);
		}
	}

	/**
	 * Own groups are always active; for another member's group the owner is checked for being
	 * unsubscribed from the followers topic for follower types or the following topic for any
	 * other type, and active means not unsubscribed.
	 */
	public boolean isMemberActiveInTopic(GroupDTO group) {

		int topic_type = ChannelModel.TOPIC_TYPE_FOLLOWERS;

		if(!isFollowerType(group.group_type))
		{
			topic_type = ChannelModel.TOPIC_TYPE_FOLLOWING;

		}

		boolean isInterestedInMember;

		final UserDTO userDTO = MessengerFactory.getInstance().getUserModel().getUser();

		String myUuid = userDTO.user_uuid;

		boolean isMyGroup = stringUtils.areXAndYEqual(myUuid, group.owner_uuid);

		if(!isMyGroup)
		{
			MemberModel mm = MessengerFactory.getInstance().getMemberModel();

			MemberDTO m = new MemberDTO();

			m.member_uuid = group.owner_uuid;

			isInterestedInMember = ! mm.isMemberUnsubscribed(m, topic_type);
		}
		else
		{
			isInterestedInMember = true;
		}
		return isInterestedInMember;
	}

}
