/*
 * Keeps one sorted list of the members of the user's followers and following topics, and publishes
 * a FollowListChangedEvent after it adds, replaces or removes members, so views can update one row
 * or reload everything. loadFollowTypeList builds the list from both topics; until it runs, and
 * again after clear, the list is null and the update and remove methods return without effect.
 * Members are matched by mobile number, given a leading "+", through a list of mobiles built in
 * the same order as the member list, so an index in one is an index in the other. Merges report
 * "C", "U" or "REPLACE@<index>", and that result decides whether the list is resorted and which
 * event is sent, while the following-member loader's keys are refreshed alongside.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.util.BinderUtil;
import com.velrodor.messenger.domain.events.FollowListChangedEvent;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class FollowTypeModel {
	
	/**
	 * Merged members of both topics in natural sort order; null until loadFollowTypeList runs and
	 * again after clear, and handed out by reference in each event and by getFollowTypeList.
	 */
	private IGenericList<MemberDTO> memberList;
	private IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

	FollowTypeModel(){
		
	}
	
	/**
	 * Merges the member once for each topic type it holds a state for, so a member in both topics
	 * is merged twice. Its states are read again from the store first: the message processors
	 * store a new state after the member was merged.
	 */
	public void updateMember(MemberDTO updateMember) {
		if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
			System.out.println("ListDebug : updateMember ");
		}
		// States are reloaded before the null check, so the passed member is refreshed even when
		// no list is loaded, and the topic checks below read these fresh states.
		MessengerFactory.getInstance().getMemberModel().loadMemberStateList(updateMember);
		if (memberList == null) {
			return;
		}
		IGenericList<String> memberMobileList = mobilePlatformFactory.newList();
		for (final MemberDTO memberInList : memberList) {
			memberMobileList.add(memberInList.member_mobile);
		}
		// A member holding states for neither topic type goes through no merge and triggers no
		// event.
		if(isInFollowerTopics(updateMember)) {
			updateMemberWithTopicType(updateMember, ChannelModel.TOPIC_TYPE_FOLLOWERS);
		}
		if(isInFollowingTopics(updateMember)) {
			updateMemberWithTopicType(updateMember, ChannelModel.TOPIC_TYPE_FOLLOWING);
		}
	}
	
	/**
	 * Merges the member into the list against the given topic's subscribers and publishes the
	 * matching event. A replaced placeholder resorts the list and sends both its old and new
	 * index, a create resorts before publishing so the event carries the sorted position, and an
	 * update leaves the order as it is.
	 */
	final void updateMemberWithTopicType(MemberDTO updateMember, int topicType ) {
		if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
			System.out.println("ListDebug : updateMember with topic type");
		}
		if (memberList == null) {
			return;
		}
		
		// Built in memberList order so that mergeMemberIntoList can use a mobile's index here as
		// the member's index in memberList.
		IGenericList<String> memberMobileList = mobilePlatformFactory.newList();
		for (final MemberDTO memberInList : memberList) {
			memberMobileList.add(memberInList.member_mobile);
		}
		
		TopicDTO topic = getTopicByType(topicType);
		IGenericList<MemberDTO> subscribedMemberList = topic.subscribed_member_list;
		String crudOperation = mergeMemberIntoList(memberList, topicType, memberMobileList, subscribedMemberList, updateMember );
		
		if(mobilePlatformFactory.getStringUtils().isXStartsWithY(crudOperation, "REPLACE")) {
			// format is "REPLACE@<previous index>"
			IGenericList<String> extractedReplaceItemList = mobilePlatformFactory.getStringUtils().splitXWithY(crudOperation, "@");
			// For "REPLACE@3" the split gives "REPLACE" and "3", so the member sat at index 3
			// before the sort below.
			int wasAtIndexOfMember =  mobilePlatformFactory.getStringUtils().parseInt(extractedReplaceItemList.get(1));
			memberList.sortByNaturalOrder();
			// Looked up after sorting, so the event carries the member's row in the resorted list.
			int indexOfMember = memberList.indexOf(updateMember);
			publishReplacedMember(updateMember, wasAtIndexOfMember, indexOfMember);
			
		} else {
			if (mobilePlatformFactory.getStringUtils().areXAndYEqual(crudOperation, "C")){
				memberList.sortByNaturalOrder();
			}
			publishMemberUpdate(updateMember, crudOperation);
		}
	}
	
	/**
	 * Refreshes a member that is already listed, matched by equality; a member not in the list, or
	 * a list that is not loaded, is ignored. The incoming object takes over the existing row's
	 * colour, selection and expansion, and its states are reloaded before the list is touched.
	 */
	public void updateAddingBlockedMember(MemberDTO member) {
		if(memberList == null) {
			return;
		}
		
		int indexOfMember = memberList.indexOf(member);
		if(indexOfMember == -1) {
			return;
		}
		
		MemberDTO existingMember = memberList.get(indexOfMember);
		member.currentColor = existingMember.currentColor;
		member.isSelected = existingMember.isSelected;
		member.isExpanded = existingMember.isExpanded;
		
		MessengerFactory.getInstance().getMemberModel().loadMemberStateList(member);
		
		int wasAtIndexOfMember = -1;
		
		// A null uuid marks a placeholder row: the incoming object takes its index, the list is
		// resorted and a replace event with both positions goes out; otherwise the list keeps its
		// entry and only an update event is sent.
		if (existingMember.member_uuid == null) {
			//replace
			memberList.replace(member, indexOfMember);
			memberList.sortByNaturalOrder();
			wasAtIndexOfMember = indexOfMember;
			indexOfMember = memberList.indexOf(member);
			member.CRUDOperation = "R";
			BinderUtil.swapTagsInItemViews(existingMember, member);
			publishReplacedMember(member, wasAtIndexOfMember, indexOfMember);
			
		} else {
			//do not update list but just set the crud operation as "U".
			member.CRUDOperation = "U";
			publishMemberUpdate(member, member.CRUDOperation);
		}
		
		// Runs after either branch, so the member leaves the following-member loader whatever
		// happened to the list.
		MessengerFactory.getInstance().getFollowingMemberModelLoader().removeMember(member);
		
	}
	
	/**
	 * Rebuilds the list from scratch, followers first and then following, so a member in both
	 * topics is matched by mobile while the following topic is merged. The new list replaces the
	 * old one only after sorting, then the loader keys are refreshed and one event carrying just
	 * the list is published.
	 */
	public void loadFollowTypeList() {
		if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
			System.out.println("ListDebug : loadFollowTypeList ");
		}
		
		IGenericList<MemberDTO> addMember = mobilePlatformFactory.newList();
		
		TopicDTO followersTopic = getTopicByType(ChannelModel.TOPIC_TYPE_FOLLOWERS);
		addTopicMembers(addMember, followersTopic, ChannelModel.TOPIC_TYPE_FOLLOWERS);
		
		TopicDTO followingTopic = getTopicByType(ChannelModel.TOPIC_TYPE_FOLLOWING);
		addTopicMembers(addMember, followingTopic, ChannelModel.TOPIC_TYPE_FOLLOWING);
		
		addMember.sortByNaturalOrder();
		memberList = addMember;
		
		MessengerFactory.getInstance().getFollowingMemberModelLoader().updateKeys();
		
		if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
			System.out.println("ListDebug : publish add all");
		}
		mobilePlatformFactory.getEventBus().publish(new FollowListChangedEvent(memberList));
	}
	
	/**
	 * Merges each subscriber of the topic into addMember; a missing topic or a null or empty
	 * subscriber list adds nothing. The mobile list is taken once before the loop, so only members
	 * added by earlier topics are matched, and members appended during this loop are not looked up
	 * again.
	 */
	private void addTopicMembers(IGenericList<MemberDTO> addMember, TopicDTO topic, int topicType) {
		if ( (topic == null) || (topic.subscribed_member_list == null) || (topic.subscribed_member_list.size() == 0) ) {
			return;
		}
		
		IGenericList<String> memberMobileList = mobilePlatformFactory.newList();
		for (final MemberDTO memberInList : addMember) {
			if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
				System.out.println("UuidDebug : "+memberInList+" with uuid "+memberInList.member_uuid);
			}
			memberMobileList.add(memberInList.member_mobile);
		}
		
		IGenericList<MemberDTO> subscribedMemberList = topic.subscribed_member_list; 
		for( final MemberDTO memberInTopic : subscribedMemberList ) {
			mergeMemberIntoList(addMember, topicType, memberMobileList, subscribedMemberList, memberInTopic);
		}
	}

	/**
	 * Gives the member's mobile a leading "+", writing it back into the object, then merges it
	 * into memberList. An unknown mobile is appended after its states are loaded and gives "C". A
	 * match whose list entry has no uuid is a placeholder that the topic's member overwrites at
	 * the same index, giving "REPLACE@" plus that index. Any other match keeps the list entry,
	 * reloads its states and gives "U".
	 */
	private String mergeMemberIntoList(IGenericList<MemberDTO> memberList, int topicType, IGenericList<String> memberMobileList,
			IGenericList<MemberDTO> subscribedMemberList, MemberDTO memberInTopic) {
		String crudOperation = "U";
		String mobile = memberInTopic.member_mobile;
		if( !mobilePlatformFactory.getStringUtils().isXStartsWithY(mobile, "+") ) {
			mobile = "+"+mobile;
			memberInTopic.member_mobile = mobile;
		}
		
		if( memberMobileList.contains(mobile) ) {//member already exists in addMember list
			int indexOfMemberInList = memberMobileList.indexOf(mobile);
			MemberDTO memberInList = memberList.get(indexOfMemberInList);
			
			// UI flags carry over from the listed entry so the row keeps its look when its object
			// changes.
			memberInTopic.currentColor = memberInList.currentColor;
			memberInTopic.isSelected = memberInList.isSelected;
			memberInTopic.isExpanded = memberInList.isExpanded;
			
			if ( memberInList.member_uuid == null) {
				
				// Records AWAITING_ON_SENT for this topic type before the placeholder at that index
				// is overwritten.
				addMemberState(memberList, topicType, MemberStateDTO.STATE_AWAITING_ON_SENT, memberInTopic);
				
				memberList.replace(memberInTopic, indexOfMemberInList);
				crudOperation = "REPLACE@"+indexOfMemberInList;
			} else {
				if (mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
					System.out.println("FollowType found else flow");
				}
				MessengerFactory.getInstance().getMemberModel().loadMemberStateList(memberInList);
				// Puts the list's instance into the topic's subscriber list in place of the
				// incoming copy, so both lists share one object for this member.
				if( memberInList != memberInTopic ) {
					subscribedMemberList.replace(memberInList, subscribedMemberList.indexOf(memberInTopic));
				}
			}
		} else { //member does not exist in add member list
			MessengerFactory.getInstance().getMemberModel().loadMemberStateList(memberInTopic);
			if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
				System.out.println("FollowType not found else flow");
			}
			memberList.add(memberInTopic);
			crudOperation = "C";
		}
		return crudOperation;
	}
	
	/**
	 * Needs a loaded list, because the lookup runs on memberList directly.
	 */
	public void addMemberState(int domainTopicType, int memberState, MemberDTO memberToUpdate) {
		addMemberState(memberList, domainTopicType, memberState, memberToUpdate);
	}
	
	/**
	 * Writes the state to the list's own instance when the member is found by equality, and
	 * otherwise to the given object. The new state takes that instance's uuid and the current time
	 * in milliseconds, and the member model adds it to the member.
	 */
	private void addMemberState(IGenericList<MemberDTO> targetList, int domainTopicType, int memberState, MemberDTO memberToUpdate) {
		int indexOfMember = targetList.indexOf(memberToUpdate);
		MemberDTO existingMember = memberToUpdate;
		if(indexOfMember >= 0){
			existingMember = targetList.get(indexOfMember);
		}
		
		if( existingMember.member_state_list == null ) {
			existingMember.member_state_list = mobilePlatformFactory.newList();
		}
		
		MemberStateDTO memberStateDTO = new MemberStateDTO();
		memberStateDTO.member_state = memberState;
		memberStateDTO.domain_topic_type = domainTopicType;
		memberStateDTO.member_uuid = existingMember.member_uuid;
		memberStateDTO.state_datetime = mobilePlatformFactory.newDateTime().getTimeInMilliseconds();
		MessengerFactory.getInstance().getMemberModel().addMemberStateToList(existingMember, memberStateDTO);
	}
	
	/**
	 * Drops every state of the given topic type from the listed entry, and removes the entry when
	 * no states remain or the member is blocked. A removal event goes out in both cases;
	 * publishMemberRemoval turns it into an update when the member stayed in the list.
	 */
	final void removeMemberTopicType(int topicType, MemberDTO memberToRemove) {
		if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
			System.out.println("ListDebug : removeTopicType ");
		}
		if (memberList == null) {
			return;
		}
		int indexOfMember = memberList.indexOf(memberToRemove);
		if(indexOfMember == -1) {
			return;
		}
		
		MemberDTO existingMember = memberList.get(indexOfMember);
		// Collected first and removed in a second pass so the state list is not changed while it
		// is being iterated.
		IGenericList<MemberStateDTO> memberStateToRemoveList = mobilePlatformFactory.newList();
		for (MemberStateDTO memberState : existingMember.member_state_list) {
			if(memberState.domain_topic_type == topicType ) {
				memberStateToRemoveList.add(memberState);
			} 
		}
		for (MemberStateDTO memberState : memberStateToRemoveList) {
			existingMember.member_state_list.remove(memberState);
		}
		if( (existingMember.member_state_list.size() == 0) || MessengerFactory.getInstance().getMemberModel().isMemberBlocked(memberToRemove) ) {
			memberList.remove(indexOfMember);
		}
		
		// Passes the index from before any removal, which is the row a view has to drop.
		publishMemberRemoval(existingMember, indexOfMember);
	}
	
	/**
	 * Removes the member with this mobile, matched after adding a leading "+", and publishes its
	 * removal; an unknown mobile or an unloaded list does nothing. The whole entry goes, however
	 * many topic states it holds.
	 */
	public void removeMember(String memberMobile) {
		
		if(memberList == null) {
			return;
		}
		
		IGenericList<String> memberMobileList = mobilePlatformFactory.newList();
		for (final MemberDTO address : memberList) {
			memberMobileList.add(address.member_mobile);
		}
		
		if(!mobilePlatformFactory.getStringUtils().isXStartsWithY(memberMobile,"+")) {
			memberMobile = "+"+memberMobile;
		}
		
		if( memberMobileList.contains(memberMobile) ) {//member already exists in addMember list
			int indexOfAddress = memberMobileList.indexOf(memberMobile);
			MemberDTO addMember = memberList.get(indexOfAddress);
			memberList.remove(addMember);
			publishMemberRemoval(addMember, indexOfAddress);
		}
	}
	
	/**
	 * Sends both positions so a view can move the row from wasAtIndexOfMember to indexOfMember,
	 * after the loader's key for the member is refreshed.
	 */
	private void publishReplacedMember(MemberDTO member, int wasAtIndexOfMember, int indexOfMember) {
		MessengerFactory.getInstance().getFollowingMemberModelLoader().updateKey(member);
		FollowListChangedEvent followListChangedEvent = new FollowListChangedEvent(memberList);
		followListChangedEvent.indexOfMember = indexOfMember;
		followListChangedEvent.wasAtIndexOfMember = wasAtIndexOfMember;
		followListChangedEvent.member = member;
		if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
			System.out.println("ListDebug : publish replaced item ");
		}
		mobilePlatformFactory.getEventBus().publish(followListChangedEvent);
	}
	
	private void publishMemberUpdate(MemberDTO member, String CRUDOperation) {
		MessengerFactory.getInstance().getFollowingMemberModelLoader().updateKey(member);
		
		// Looked up here, after any resort by the caller, so the index is the member's current
		// row, or -1 when it is not listed.
		int indexOfMember = memberList.indexOf(member);
		FollowListChangedEvent followListChangedEvent = new FollowListChangedEvent(memberList);
		followListChangedEvent.indexOfMember = indexOfMember;
		followListChangedEvent.memberCrudOperation = CRUDOperation;
		followListChangedEvent.member = member;
		if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
			System.out.println("ListDebug : publish add/update item ");
		}
		mobilePlatformFactory.getEventBus().publish(followListChangedEvent);
	}
	
	/**
	 * Drops the member from the following-member loader once it holds no following state. If the
	 * member is still listed with at least one state and is not blocked, only one topic type went
	 * away, so an update is sent instead of a deletion; otherwise a "D" event with the old index
	 * is published.
	 */
	private void publishMemberRemoval(MemberDTO member, int indexOfMember) {
		if (!isInFollowingTopics(member)) {
			MessengerFactory.getInstance().getFollowingMemberModelLoader().removeMember(member);
		}
		
		if ( (memberList.indexOf(member) >= 0) && (member.member_state_list != null) &&
			 (member.member_state_list.size() > 0) && !MessengerFactory.getInstance().getMemberModel().isMemberBlocked(member)) {
			publishMemberUpdate(member, "U");
		} else {
			FollowListChangedEvent followListChangedEvent = new FollowListChangedEvent(memberList);
			followListChangedEvent.indexOfMember = indexOfMember;
			followListChangedEvent.memberCrudOperation = "D";
			if( mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
				System.out.println("ListDebug : publish removed item");
			}
			mobilePlatformFactory.getEventBus().publish(followListChangedEvent);
		}
	}
	
	private static TopicDTO getTopicByType ( int topicType ) {
		return MessengerFactory.getInstance().getChannelModel().getUserTopic(topicType);
	}
	
	/**
	 * True at the first state whose topic type is followers; a member with an empty state list
	 * belongs to neither topic.
	 */
	public boolean isInFollowerTopics(MemberDTO member) {
		boolean foundFollowerType = false;
		for (MemberStateDTO memberState : member.member_state_list) {
			if(memberState.domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
				foundFollowerType = true;
				break;
			}
		}
		return foundFollowerType;
	}

	/**
	 * Same scan as isInFollowerTopics, for the following topic type.
	 */
	public boolean isInFollowingTopics(MemberDTO member) {
		boolean foundFollowingType = false;
		for (MemberStateDTO memberState : member.member_state_list) {
			if(memberState.domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWING) {
				foundFollowingType = true;
				break;
			}
		}
		return foundFollowingType;
	}

	/**
	 * Finds the listed member whose mobile equals the given one after adding a leading "+", taking
	 * the first match; returns null when nothing matches or the list is not loaded.
	 */
	public MemberDTO getExistingMember(String memberMobile) {
		if(memberList == null) {
			return null;
		}
		
		MemberDTO existingMember = null;
		IGenericList<String> memberMobileList = mobilePlatformFactory.newList();
		for (final MemberDTO follow : memberList) {
			memberMobileList.add(follow.member_mobile);
		}

		if(!mobilePlatformFactory.getStringUtils().isXStartsWithY(memberMobile,"+")) {
			memberMobile = "+"+memberMobile;
		}
		
		if( memberMobileList.contains(memberMobile) ) {//member already exists in member list
			int indexofExistingMember = memberMobileList.indexOf(memberMobile);
			existingMember = memberList.get(indexofExistingMember);
		}
		
		return existingMember;
	}
	
	/**
	 * Same lookup by uuid, using an exact match with no normalising.
	 */
	public MemberDTO getExistingMemberByUuid(String member_uuid) {
		if(memberList == null) {
			return null;
		}
		
		MemberDTO existingMember = null;
		IGenericList<String> memberUuidList = mobilePlatformFactory.newList();
		for (final MemberDTO follow : memberList) {
			memberUuidList.add(follow.member_uuid);
		}
		
		if( memberUuidList.contains(member_uuid) ) {//member already exists in member list
			int indexofExistingMember = memberUuidList.indexOf(member_uuid);
			existingMember = memberList.get(indexofExistingMember);
		}
		
		return existingMember;
	}

	/**
	 * Looks the member up by equality and returns the listed instance, which may be a different
	 * object from the one passed in.
	 */
	public MemberDTO getExistingMember(MemberDTO member) {
		if(memberList == null) {
			return null;
		}
		
		MemberDTO existingMember = null;
		int indexofExistingMember = memberList.indexOf(member);
		if(indexofExistingMember == -1) {
			return existingMember;
		}
		existingMember = memberList.get(indexofExistingMember);
		return existingMember;
	}

	/**
	 * Counts members having at least one AWAITING_ON_RECEIVE state; the break counts each member
	 * once.
	 */
	public int getAwaitingOnReceiveMemberCount() {
		if(memberList == null) {
			return 0;
		}
		int awaitingOnReceiveMemberCount = 0;
		for (MemberDTO member : memberList) {
			for (MemberStateDTO memberState : member.member_state_list) {
				if(memberState.member_state == MemberStateDTO.STATE_AWAITING_ON_RECEIVE) {
					awaitingOnReceiveMemberCount++;
					break;
				} 
			}
		}
		return awaitingOnReceiveMemberCount;
	}
	
	/**
	 * Same test as the count, but returns the members themselves, and null rather than an empty
	 * list when nothing is loaded.
	 */
	public IGenericList<MemberDTO> getAwaitingOnReceiveMemberList() {
		if(memberList == null) {
			return null;
		}
		IGenericList<MemberDTO> awaitingOnReceiveMemberList = mobilePlatformFactory.newList();
		for (MemberDTO member : memberList) {
			for (MemberStateDTO memberState : member.member_state_list) {
				if(memberState.member_state == MemberStateDTO.STATE_AWAITING_ON_RECEIVE) {
					awaitingOnReceiveMemberList.add(member);
					break;
				} 
			}
		}
		return awaitingOnReceiveMemberList;
	}
	
	/**
	 * Marks the user as self-listening when any subscribed path equals the user's API channel
	 * path; it stops at the first match and leaves the flag unchanged when none matches.
	 */
	public void updateSubscribedState(IGenericList<String> topicSubscribedList) {
		final IStringUtils stringUtils = mobilePlatformFactory.getStringUtils();
		final MessengerFactory messengerFactory = MessengerFactory.getInstance();
		final UserModel userModel = messengerFactory.getUserModel();
		messengerFactory.getChannelModel();

		String apiChannelPath = ChannelModel.getApiChannel(userModel.getUser().user_uuid);

		for (final String subscribedTopicPath : topicSubscribedList) {
			if (stringUtils.areXAndYEqual(subscribedTopicPath, apiChannelPath)) {
				userModel.setSelfListening(true);
				return;
			}
		}
	}
	
	/**
	 * Mirror of updateSubscribedState: a path matching the API channel clears the self-listening
	 * flag.
	 */
	public void updateUnsubscribedState(IGenericList<String> topicSubscribedList) {
		final IStringUtils stringUtils = mobilePlatformFactory.getStringUtils();
		final MessengerFactory messengerFactory = MessengerFactory.getInstance();
		final UserModel userModel = messengerFactory.getUserModel();
		messengerFactory.getChannelModel();

		String apiChannelPath = ChannelModel.getApiChannel(userModel.getUser().user_uuid);

		for (final String subscribedTopicPath : topicSubscribedList) {
			if (stringUtils.areXAndYEqual(subscribedTopicPath, apiChannelPath)) {
				userModel.setSelfListening(false);
				return;
			}
		}
	}
	
	/**
	 * Drops the list so the update and remove methods return early until loadFollowTypeList runs
	 * again.
	 */
	public void clear() {
		if (memberList != null) {
			memberList = null;
		}
	}

	/**
	 * Returns the list itself, not a copy, or null when it is not loaded.
	 */
	public IGenericList<MemberDTO> getFollowTypeList() {
		return memberList;
	}
}
