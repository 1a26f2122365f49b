/*
 * Drives a topic information screen: it takes the topic from the active conversation context and
 * pushes header, mute, encryption, media, member and common-topic data to the view, then turns
 * member, subject and image edits into saves. Each edit is applied to the live topic and also
 * collected in a second, sparse topic that holds only identifiers plus the changes.
 * saveTopicChanges stores the live topic locally, sends the sparse one to the server and to other
 * members, and rebuilds it empty. onCreate must run before onDependenciesResolved, which
 * subscribes to bus events, loads the topic and does the first full refresh. Later bus events
 * either replace the topic and refresh the parts named by the change type, or finish a topic-image
 * upload started from the picker callback.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.util.AbsoluteOrRelativeDateFormatter;
import com.tortalia.core.util.BitUtil;
import com.tortalia.imagecapture.common.ICroppableImagePickerCallback;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.imagecapture.common.ImageCaptureRequest;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.dtos.FileDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.ContextualTopicChangedEvent;
import com.velrodor.messenger.domain.ConversationContext;
import com.velrodor.messenger.domain.TopicModel;
import com.velrodor.messenger.domain.events.AttachmentListResultEvent;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;
import com.velrodor.messenger.viewmodel.SectionedMemberListItemModel;
import com.velrodor.messenger.views.IMediaActionListener;
import com.velrodor.messenger.views.IMemberSelectionListener;
import com.velrodor.messenger.views.ISectionedMemberListItemModelListener;
import com.velrodor.messenger.views.ITopicInfoView;

public class TopicInfoController
		extends Presenter<ITopicInfoView>
		implements ICroppableImagePickerCallback,
				           IMediaActionListener, IMemberSelectionListener, ISectionedMemberListItemModelListener {

	/**
	 * The topic being shown: taken from the context on the first resolve, replaced by each
	 * matching change event, and nulled on destroy.
	 */
	private TopicDTO topic;
	private AbsoluteOrRelativeDateFormatter dateFormatter;
	/**
	 * Receives attachments from AttachmentListResultEvent and only ever grows.
	 */
	private IGenericList<AttachmentDTO> attachmentList;

	//Data used during Update Process
	private IGenericList<SectionedMemberListItemModel> selectedParticipants;
	/**
	 * Selecting the current user never adds it here directly; only onTopicExitOptionSelected adds
	 * it before removal.
	 */
	private IGenericList<MemberDTO> selectedMembers; //used during remove or exit topic
	/**
	 * Sparse change set sent to the server and to peers. Only client_uuid, topic_uuid and
	 * topic_path are copied and every list starts empty, so it carries just what changed since the
	 * last save.
	 */
	private TopicDTO updatedTopic;

	/**
	 * A new random uuid for each picker launch; it keys the output file path and becomes the new
	 * attachment's uuid, and it is cleared once capture completes.
	 */
	private String pendingAttachmentUuid;
	private ImageCaptureRequest imageCaptureRequest;
	private AttachmentDTO pendingAttachment;
	/**
	 * Set only in updateViewForMembership: true when the user is an admin and the topic's owner
	 * uuid is neither null nor empty.
	 */
	private boolean canEdit;
	/**
	 * The current user's own MemberDTO, held from the exit alert until the exit or cancel choice.
	 */
	private MemberDTO memberToExit;
	/**
	 * True from image capture until the server's attachment response arrives, so that the response
	 * triggers a save instead of only an icon refresh.
	 */
	private boolean awaitingImageUpload;

	public TopicInfoController(ITopicInfoView view) {
		super(view);
	}

	/**
	 * Creates the formatter and lists the other steps rely on. copyTopicForUpdate clears the two
	 * selection lists, so it would fail if it ran before this.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		dateFormatter = new AbsoluteOrRelativeDateFormatter();
		this.attachmentList = mMobilePlatformFactory.newList();

		this.selectedParticipants = mMobilePlatformFactory.newList();
		this.selectedMembers = mMobilePlatformFactory.newList();
	}

	/**
	 * Rebuilds updatedTopic as an empty delta for srcTopic and drops both pending selections. It
	 * runs on load and after each save, so a change already sent is not sent again.
	 */
	private void copyTopicForUpdate(TopicDTO srcTopic) {
		this.updatedTopic = new TopicDTO();
		updatedTopic.client_uuid = srcTopic.client_uuid;
		updatedTopic.topic_uuid = srcTopic.topic_uuid;
		updatedTopic.topic_path = srcTopic.topic_path;
		updatedTopic.member_short_info_list = mMobilePlatformFactory.newList();
		this.updatedTopic.admin_list = mMobilePlatformFactory.newList();
		this.updatedTopic.subscribed_member_uuid_list = mMobilePlatformFactory.newList();
		this.updatedTopic.unsubscribed_member_uuid_list = mMobilePlatformFactory.newList();
		this.updatedTopic.subscribed_topic_uuid_list = mMobilePlatformFactory.newList();
		this.updatedTopic.subscribed_member_list = mMobilePlatformFactory.newList();

		//Clean up Add/Remove members lists
		this.selectedParticipants.clear();
		this.selectedMembers.clear();
	}

	/**
	 * Loads the topic only the first time, while the topic field is still null. It then resets the
	 * current context to that topic, allows notifications in it and prepares the delta. Null
	 * subscriber and admin uuid lists are replaced with empty ones because later code calls
	 * contains and remove on them. The method ends with a full refresh either way.
	 */
	@Override
	public void onDependenciesResolved() {
		super.onDependenciesResolved();
		//Register for all necessary events
		mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
		mEventBus.subscribe(ContextualTopicChangedEvent.CLASS_NAME, this);

		//Update data
		if (this.topic == null) {
			ConversationContext context = ActiveSessionManager.getInstance().getCurrentContext();
			context.resetToTopic();
			context.allowNotificationsInContext = true;
			if (context.topicDTO != null) {
				this.topic = context.topicDTO;
				copyTopicForUpdate(this.topic);

				if (this.topic.subscribed_member_uuid_list == null)
					this.topic.subscribed_member_uuid_list = mMobilePlatformFactory.newList();
				if (this.topic.admin_uuid_list == null)
					this.topic.admin_uuid_list = mMobilePlatformFactory.newList();
			}
		}

		//full refresh of all sections
		refreshForChange(ContextualTopicChangedEvent.CHANGE_TYPE_LOAD);
	}

	/**
	 * Drops all three subscriptions; this includes the attachment-list subscription that
	 * onMediaCountClick opened and that no result has closed yet.
	 */
	private void unregisterEvents() {
		//UnRegister from all events
		mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
		mEventBus.unsubscribe(ContextualTopicChangedEvent.CLASS_NAME, this);
		mEventBus.unsubscribe(AttachmentListResultEvent.CLASS_NAME, this);
	}

	/**
	 * CHANGE_TYPE_LATEST_MESSAGE is a new message, CHANGE_TYPE_P2P is a membership change, and any
	 * other value, CHANGE_TYPE_LOAD included, is a full refresh of every section.
	 */
	private void refreshForChange(int action) {
		// For a new message, media is reloaded only when that message carries at least one
		// attachment, and the sub header is refreshed. When latestMessage is null, nothing
		// changes.
		if (action == ContextualTopicChangedEvent.CHANGE_TYPE_LATEST_MESSAGE) {
			//new message in topic
			MessageDTO message = this.topic.latestMessage;
			if (message != null) {
				//update attachment if any
				if (message.typedDTO != null && message.typedDTO.attachment_list != null && message.typedDTO.attachment_list.size() > 0) {
					updateMediaList();
				}

				//update header_subheader
				updateSubHeader();
			}
		} else if (action == ContextualTopicChangedEvent.CHANGE_TYPE_P2P) {
			//membership changed; a 1-to-1 conversation is peer to peer
			if (this.topic.conversation_type == TopicDTO.CONVERSATION_TYPE_1_TO_1) {
				//update caption
				updateCommonTopics();
			} else {
				updateViewForMembership();
			}

			updateToolbarHeader(topic.topic_display_name);

		} else {
			//update header_subheader
			updateToolbarHeader(topic.topic_display_name);
			updateSubHeader();

			//update edit options
			updateEditOptions();

			//update topic icon
			updateTopicIcon();

			//update MuteTill caption
			long mute_till_datetime = topic.mute_till_datetime;
			// The caption stays null when mute_till_datetime is zero or below, so the view gets no
			// mute-until text. Otherwise the millis are formatted as month/day/year with 12-hour
			// time.
			String captionLabel = null;
			if (mute_till_datetime > 0) {
				captionLabel = mMobilePlatformFactory.newCalendar(null, null).setDateTimeMillis(topic.mute_till_datetime).getDateTimeLabel("MM/dd/yy h:mm a");
			}

			//update muted status
			boolean isMuted = BitUtil.containsIn(topic.personalised_action, TopicDTO.ACTION_SET_MUTE);

			//update security status
			boolean isSecured = BitUtil.containsIn(topic.personalised_action, TopicDTO.ACTION_SET_ENCRYPT);

			//call view to update muted and security
			getView().updateForCommon(isMuted, captionLabel, isSecured);

			//update attachment if any
			updateMediaList();

			//Update Other tabs data
			if (this.topic.conversation_type == TopicDTO.CONVERSATION_TYPE_1_TO_1) {
				// One-to-one topics show shared topics and the other member; every other
				// conversation type shows the membership state.
				updateCommonTopics();
			} else {
				updateViewForMembership();
			}
		}
	}

	/**
	 * Picks one of two states by whether the current user's uuid is still in
	 * subscribed_member_uuid_list. A removed user sees the deleted label, with settings and the
	 * member list hidden, and gets a delete button only when owner uuid is non-null. A current
	 * member gets settings and the edit option, where canEdit needs both admin rights and an owner
	 * uuid; for example, an admin in a topic whose owner uuid is null gets canEdit false.
	 */
	private void updateViewForMembership() {
		MemberDTO user = ActiveSessionManager.getInstance().getCurrentContext().user;

		if (!this.topic.subscribed_member_uuid_list.contains(user.member_uuid)) {
			//No Longer a member - so Hide edit link, Hide Member List view, delete group only if initiated
			//show deletedInfo label
			getView().showDeleteTopicInfoLabel();
			if (this.topic.topic_owner_uuid != null) {
				//show delete for admins
				getView().showDeleteTopicButton();

				//Update display elements based on particular view layout
				updateToolbarHeader(topic.topic_display_name);
				updateSubHeader();

				//update edit options
				updateEditOptions();
			} else {
				getView().hideDeleteTopicButton();
			}
			getView().hideSettings();
			//hide Member list view
			getView().hideMemberListView();
		} else {
			//member included - so show Edit Settings link, and member list view
			getView().hideDeleteTopicInfoLabel();
			getView().hideDeleteTopicButton();
			getView().showSettings();

			//update display elements
			boolean isAdmin = isAdmin(this.topic);
			boolean hasNoOwner = mStringUtils.isNullOrEmpty(this.topic.topic_owner_uuid);
			canEdit = (isAdmin && !hasNoOwner);
			//update edit option for admin
			getView().updateForGroup(canEdit, this.topic.client_uuid);

			//Update Tool bar header
			String caption = "Last updated " + this.dateFormatter.format(this.topic.updated_datetime);

			// This branch always shows the last-updated caption, even while someone is typing.
			getView().updateToolbarSubHeader(caption);
		}
	}

	/**
	 * Loads the list through TopicModel; a null or empty list hides the media container instead of
	 * showing an empty one.
	 */
	private void updateMediaList() {
		IGenericList<AttachmentDTO> dataModel = TopicModel.getInstance().getTopicAttachmentList(topic);
		if (dataModel == null || dataModel.size() == 0) {
			getView().hideMediaListContainer();
		} else {
			getView().setMediaDataModel(dataModel);
			getView().showMediaListContainer();
		}
	}

	/**
	 * Serves one-to-one topics: it lists topics shared with the subscribed members, then finds the
	 * first subscriber who is not the current user. That member's full record is tried first, and
	 * the per-topic short info only if the full record is missing; from the short info a bare
	 * MemberDTO holding just the display name is built. If neither exists, or no other subscriber
	 * is found, the view gets null.
	 */
	private void updateCommonTopics() {
		IGenericList<TopicDTO> topicList = null;

		//Query for list of common topics
		topicList = ((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory()).getTopicDAO().getCommonRecordList(this.topic.subscribed_member_uuid_list);
		if (topicList == null || topicList.size() == 0) {
			getView().hideCommonTopicListView();
		} else {
			getView().showCommonTopicListView();
			getView().setCommonTopicDataModel(topicList);
		}

		//Update Info Category with only member data for peer 2 peer
		MemberDTO user = ActiveSessionManager.getInstance().getCurrentContext().user;
		MemberDTO member = null;
		MemberShortInfoDTO shortInfo = null;
		String memberUuid = null;
		for (String subscribed : this.topic.subscribed_member_uuid_list) {
			memberUuid = subscribed;
			if (!mStringUtils.areXAndYEqual(memberUuid, user.member_uuid)) {
				MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
				member = daoFactory.getMemberDAO().getRecord(memberUuid);
				if (member == null) {
					shortInfo = daoFactory.getMemberShortInfoDAO().getRecord(memberUuid, this.topic.topic_uuid);
				}
				// Stops at the first uuid that differs from the user's, so only one member is
				// looked up.
				break;
			}
		}

		if (member == null) {
			if (shortInfo != null) {
				member = new MemberDTO();
				member.member_display_name = shortInfo.member_display_name_in_topic;
			}
		}

		//Now setup data to view for display
		getView().setTheOnlyMemberInfo(member);
	}


	private void updateToolbarHeader(String topicName) {
		getView().updateToolbarHeader(topicName);
	}

	/**
	 * A latest message in state 1 yields the sender's display name followed by " is typing...".
	 * Any other state, or no message at all, yields "Last updated " plus the formatted
	 * updated_datetime.
	 */
	private void updateSubHeader() {
		String caption = null;
		//message state 1: sender is composing
		if (this.topic.latestMessage != null && this.topic.latestMessage.message_state == 1) {
			IStringBuilder stringBuilder = mMobilePlatformFactory.newStringBuilder();
			stringBuilder.appendString(this.topic.latestMessage.from_display_name).appendString(" is typing...");
			caption = stringBuilder.stringify();
		} else {
			caption = "Last updated " + this.dateFormatter.format(this.topic.updated_datetime);
		}
		getView().updateToolbarSubHeader(caption);
	}

	private void updateEditOptions() {
		boolean isAdmin = isAdmin(this.topic);
		getView().updateEditOptionsInToolbar(isAdmin);
	}

	private void updateTopicIcon() {
		getView().updateTopicIconInToolbar(this.topic.topic_image_attachment);
	}

	/**
	 * True only when admin_uuid_list exists and holds the current user's uuid; a null list means
	 * no admin rights.
	 */
	private static boolean isAdmin(TopicDTO topic) {
		MemberDTO user = ActiveSessionManager.getInstance().getCurrentContext().user;
		if (topic.admin_uuid_list != null && topic.admin_uuid_list.contains(user.member_uuid))
			return true;
		return false;
	}

	/**
	 * Selections accumulate until they are saved or cancelled; deselecting removes the model
	 * again.
	 */
	@Override
	public void onItemModelSelect(SectionedMemberListItemModel itemModel) {
		selectedParticipants.add(itemModel);
	}

	@Override
	public void onItemModelDeselect(SectionedMemberListItemModel itemModel) {
		selectedParticipants.remove(itemModel);
	}

	/**
	 * Adds each selected participant who is not already subscribed, so existing or repeated
	 * members are skipped. Each added member gets a new short info marked "C", with member_acl and
	 * topic_uuid taken from the topic. It is recorded on the live topic and on the delta, and the
	 * delta also gets the full member. A save happens only if at least one member was added;
	 * otherwise the selection is left as it is.
	 */
	@Override
	public void onSaveAddParticipantSelection() {
		//Add selected members
		boolean performUpdate = false;
		if (this.topic.member_short_info_list == null)
			this.topic.member_short_info_list = mMobilePlatformFactory.newList();

		for (SectionedMemberListItemModel itemModel : selectedParticipants) {
			if (!this.topic.subscribed_member_uuid_list.contains(itemModel.data.member_uuid)) {
				MemberShortInfoDTO srcShortInfo = itemModel.shortData;
				MemberShortInfoDTO newShortInfo = new MemberShortInfoDTO();
				newShortInfo.member_uuid = srcShortInfo.member_uuid;
				newShortInfo.member_type = srcShortInfo.member_type;
				newShortInfo.member_acl = topic.member_acl;
				newShortInfo.topic_uuid = topic.topic_uuid;
				newShortInfo.member_display_name_in_topic = srcShortInfo.member_display_name_in_topic;
				newShortInfo.global_member_association_key = srcShortInfo.global_member_association_key;
				newShortInfo.CRUDOperation = "C";

				this.topic.member_short_info_list.add(newShortInfo);
				this.topic.subscribed_member_uuid_list.add(itemModel.data.member_uuid);

				this.updatedTopic.member_short_info_list.add(newShortInfo);
				this.updatedTopic.subscribed_member_uuid_list.add(itemModel.data.member_uuid);
				this.updatedTopic.subscribed_member_list.add(itemModel.data);

				//Remove from temp list if exists - this is in case any member was previously removed and is being re added
				if (this.topic.unsubscribed_member_uuid_list != null && this.topic.unsubscribed_member_uuid_list.contains(itemModel.data.member_uuid))
					this.topic.unsubscribed_member_uuid_list.remove(itemModel.data.member_uuid);
				performUpdate = true;
			}
		}

		if (performUpdate) {
			saveTopicChanges();
		}
	}

	/**
	 * Order matters here. The live topic goes to updateRecordAsync, the delta is stamped with the
	 * current time and synced as "U", and peers get the delta alongside the full topic. Only then
	 * is the delta reset, because resetting earlier would send empty lists.
	 */
	private void saveTopicChanges() {
		((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory()).getTopicDAO().updateRecordAsync(this.topic);
		//copy and save
		updatedTopic.updated_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
		TopicModel.getInstance().syncTopicToServer(updatedTopic, "U");
		//Notify Changes to other members
		MessengerFactory.getInstance().getPeer2PeerIO().sendGroupTopicChangeToSubscribers(updatedTopic, topic);
		//reset the update object to original form
		copyTopicForUpdate(this.topic);
	}

	@Override
	public void onCancelAddParticipantSelection() {
		//reset selection list
		this.selectedParticipants.clear();
	}

	/**
	 * Selecting the current user does not add to selectedMembers. It asks for confirmation and
	 * keeps the member in memberToExit for onTopicExitOptionSelected or
	 * onTopicCancelOptionSelected.
	 */
	@Override
	public void onMemberSelect(MemberDTO memberDTO) {
		MemberDTO member = memberDTO;
		String userUuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
		if (mStringUtils.areXAndYEqual(member.member_uuid, userUuid)) {
			getView().showExitGroupAlertView(this.topic.topic_display_name);
			//hold this for removal or multiple will cause issue with actionListener as multiple record will be there.
			this.memberToExit = member;
			return;
		}

		this.selectedMembers.add(memberDTO);
	}

	@Override
	public void onMemberDeselect(MemberDTO memberDTO) {
		this.selectedMembers.remove(memberDTO);
	}

	/**
	 * Moves each selected member who is still subscribed from the subscribed list to the
	 * unsubscribed uuid list and out of the admin list; members who are not subscribed are
	 * skipped. The unsubscribed list is created lazily above, and the admin list was made non-null
	 * on load, so these calls have lists to work on.
	 */
	@Override
	public void onRemoveSelectedMembersClick() {
		boolean performUpdate = false;
		if (this.topic.unsubscribed_member_uuid_list == null)
			this.topic.unsubscribed_member_uuid_list = mMobilePlatformFactory.newList();

		for (MemberDTO selectedMember : this.selectedMembers) {
			if (this.topic.subscribed_member_uuid_list.contains(selectedMember.member_uuid)) {
				//Move from Subscribed list to unsubscribed list
				this.topic.unsubscribed_member_uuid_list.add(selectedMember.member_uuid);
				this.topic.subscribed_member_uuid_list.remove(selectedMember.member_uuid);

				//Remove from admin list if exists
				this.topic.admin_uuid_list.remove(selectedMember.member_uuid);

				//Remove from Short Info List
				MemberShortInfoDTO lookupObj = new MemberShortInfoDTO();
				// The lookup object carries only member_uuid, so indexOf finds the entry only if
				// MemberShortInfoDTO equality compares that field.
				lookupObj.member_uuid = selectedMember.member_uuid;
				int idx = this.topic.member_short_info_list == null ? -1 : this.topic.member_short_info_list.indexOf(lookupObj);
				if (idx >= 0) {
					MemberShortInfoDTO shortInfo = this.topic.member_short_info_list.get(idx);
					// The removed short info is reused in the delta and marked "D", so the request
					// names the entry that went away.
					this.topic.member_short_info_list.remove(idx);

					//Add to updated list for request
					shortInfo.CRUDOperation = "D";
					this.updatedTopic.member_short_info_list.add(shortInfo);
				}
				this.updatedTopic.unsubscribed_member_uuid_list.add(selectedMember.member_uuid);

				performUpdate = true;
			}
		}

		if (performUpdate) {
			if (this.topic.subscribed_member_uuid_list == null || this.topic.subscribed_member_uuid_list.size() == 0)
				//no members left so remove from view
				getView().hideMemberListView();

			//if current user is in or not ?
			String userUuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
			// When the current user is among those removed, the app stops listening on the topic
			// path before saving.
			if (this.updatedTopic.unsubscribed_member_uuid_list.contains(userUuid)) {
				//user is in unsubscription list so no more update for this
				mApplication.newOrGetPubSubTransceiver().unsubscribe(this.topic.topic_path);
			}


			// The save also empties selectedMembers through copyTopicForUpdate.
			saveTopicChanges();
		}

		// The membership view refreshes even when nothing was removed.
		updateViewForMembership();
	}


	/**
	 * Admins open the image picker; others can only preview the existing topic image, and nothing
	 * happens when there is none.
	 */
	public void onMediaItemClick() {
		//Launches Edit Image view
		if (isAdmin(this.topic)) {
			launchImagePicker();
		} else {
			//check for attachment
			if (this.topic.topic_image_attachment != null) {
				getView().showAttachmentPreviewView(this.topic.topic_image_attachment);
			}
		}
	}

	/**
	 * Subscribes for a single AttachmentListResultEvent; onEvent unsubscribes after handling it.
	 */
	public void onMediaCountClick(IGenericList<AttachmentDTO> mediaList) {
		this.mEventBus.subscribe(AttachmentListResultEvent.CLASS_NAME, this);
		getView().showMediaView(mediaList);
	}

	/**
	 * Switches the context to the chosen shared topic and opens that topic's info view.
	 */
	public void onCommonTopicItemClick(TopicDTO itemModel) {
		ActiveSessionManager.getInstance().getCurrentContext().withTopic(itemModel);
		getView().showTopicInfoView();
	}

	public void onMuteItemClick() {
		TopicModel.getInstance().toggleMuteAndSave(topic);
	}

	/**
	 * The message text depends only on the encrypt flag in personalised_action.
	 */
	public void onEncryptionItemClick() {
		String msg = null;
		boolean isSecured = BitUtil.containsIn(this.topic.personalised_action, TopicDTO.ACTION_SET_ENCRYPT);
		if (isSecured) {
			msg = "Messages you send to this group are secured with end-to-end encryption, which means Falcon and third parties can't read them.";
		} else {
			msg = "Messages you send to this group are not end-to-end encryptedbecause the following participants need to update Falcon:";
		}

		getView().showEncryptionMessageView(msg);
	}

	/**
	 * Clears memberToExit so that a later exit does not act on a member from an abandoned alert.
	 */
	public void onTopicCancelOptionSelected() {
		if (this.mFragmentControllerList != null) {
			for (IWeakReference<Presenter> reference : this.mFragmentControllerList) {
				reference.get();
			}
		}
		this.memberToExit = null;
	}

	/**
	 * Both branches add the held current user to selectedMembers and reuse
	 * onRemoveSelectedMembersClick, so the user leaves together with any members already picked.
	 * memberToExit is cleared afterwards.
	 */
	public void onTopicExitOptionSelected() {
		mApplication.newOrGetPubSubTransceiver().unsubscribe(this.topic.topic_uuid);
		// if no member select then exit else remove selected members and exit
		if (this.selectedMembers.size() == 0) {
			//Current user to be removed
			MemberDTO userAsMember = this.memberToExit;
			this.selectedMembers.add(userAsMember);
			onRemoveSelectedMembersClick();
			this.memberToExit = null;
		} else {
			//current user is added to selected and all are removed
			this.selectedMembers.add(this.memberToExit);
			onRemoveSelectedMembersClick();
			this.memberToExit = null;
		}
	}

	/**
	 * Always deletes locally: it marks the topic "D", removes it from the conversation list and
	 * deletes it with its related records by uuid and path. Only the owner sends a "D" sync of the
	 * delta and notifies related members. Every user then has the context's topic and message
	 * cleared and returns to the home view.
	 */
	public void onDeleteTopicButtonClick() {
		//Set operation type to Delete
		topic.CRUDOperation = "D";

		//remove topic from conversation list model
		ConversationListModel.getInstance().removeTopic(topic);

		//remove topic and record cluster associated with it
		MemberDTO user = ActiveSessionManager.getInstance().getCurrentContext().user;
		boolean isOwner = mStringUtils.areXAndYEqual(topic.topic_owner_uuid, user.member_uuid);
		((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory()).getTopicDAO().deleteDeepByTopicById(topic.topic_uuid, topic.topic_path);

		//If current user is owner only then delete topic on server
		if (isOwner) {
			updatedTopic.CRUDOperation = "D";
			TopicModel.getInstance().syncTopicToServer(updatedTopic, "D");
			MessengerFactory.getInstance().getPeer2PeerIO().sendGroupTopicDeleteToAllRelatedMembers(this.topic);
		}

		//reset context for topic and message
		ActiveSessionManager.getInstance().getCurrentContext().withTopic(null).withMessage(null);

		//show Home View
		getView().showMessengerHomeView();
	}


	@Override
	public void onEvent(IEvent pubSubEvent) {
		// Events arriving while destroying, or after the view is gone, are dropped before the base
		// class sees them.
		if (mIsDestroying || getView() == null) return;

		super.onEvent(pubSubEvent);
		if (pubSubEvent.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
			NetResponseProcessingCompletedEvent responseEvent = (NetResponseProcessingCompletedEvent) pubSubEvent;
			// Uses only attachment responses whose entity_uuid equals this topic's uuid;
			// onImageCaptureComplete sets that field before the upload.
			if (mStringUtils.areXAndYEqual(responseEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
				AttachmentDTO responseObj = (AttachmentDTO) responseEvent.mProcessedResultDTO;
				if (mStringUtils.areXAndYEqual(this.topic.topic_uuid, responseObj.entity_uuid)) {
					this.pendingAttachment = responseObj;
					this.pendingAttachment.attachment_url = responseObj.attachment_url;
					this.topic.topic_image_attachment = this.pendingAttachment;

					// If an upload started here is pending, the returned attachment goes into the
					// delta and is saved; otherwise the response only refreshes the icon.
					if (awaitingImageUpload) {
						awaitingImageUpload = false;
						updatedTopic.topic_image_attachment = this.pendingAttachment;
						saveTopicChanges();
					} else {
						updateTopicIcon();
					}
				}
			}
		} else if (pubSubEvent.isInstanceOf(ContextualTopicChangedEvent.class)) {
			ContextualTopicChangedEvent topicChangeEvent = (ContextualTopicChangedEvent) pubSubEvent;
			TopicDTO changedTopic = topicChangeEvent.topic;
			if (mStringUtils.areXAndYEqual(changedTopic.topic_uuid, this.topic.topic_uuid)) {
				// A "D" change means the topic was deleted: the user is told and sent home, and
				// the topic field is not replaced.
				if (mStringUtils.areXAndYEqual(changedTopic.CRUDOperation, "D")) {
					String msg = "You're no longer have access to " + this.topic.topic_display_name;
					getView().showInfoMessage(msg);
					getView().showMessengerHomeView();
				} else {
					this.topic = changedTopic;
					// Null lists become empty ones again, as on load, because later membership
					// code calls contains and remove on them.
					if (this.topic.subscribed_member_uuid_list == null)
						this.topic.subscribed_member_uuid_list = mMobilePlatformFactory.newList();
					if (this.topic.admin_uuid_list == null)
						this.topic.admin_uuid_list = mMobilePlatformFactory.newList();
					refreshForChange(topicChangeEvent.changeType);
				}
			}
		} else if (pubSubEvent.isInstanceOf(AttachmentListResultEvent.class)) {
			AttachmentListResultEvent attchEvent = (AttachmentListResultEvent) pubSubEvent;
			// Handles filter types 1 and 2 only; other types are ignored, but they still end the
			// one-shot subscription. The field accumulates results, while the view receives only
			// this event's list.
			switch (attchEvent.filterType) {
				case 1:
				case 2:
					this.attachmentList.addAll(attchEvent.attachmentList);
					if (attachmentList.size() > 0) {
						getView().setMediaDataModel(attchEvent.attachmentList);
					}
					break;
			}
			this.mEventBus.unsubscribe(AttachmentListResultEvent.CLASS_NAME, this);
		}
	}


	public void onTopicSubjectEditClick() {
		//show rename topic dialog
		getView().showTopicSubjectChangeDialog(this.topic.topic_display_name);
	}

	/**
	 * A null or empty subject shows a prompt and saves nothing. Otherwise the header updates
	 * first, and then the name is set on both the topic and the delta and saved.
	 */
	public void onTopicSubjectSaveClick(String newSubject) {
		//Save before leaving
		if (!mStringUtils.isNullOrEmpty(newSubject)) {
			updateToolbarHeader(newSubject);
			updateSubHeader();

			//Save to local and server
			this.topic.topic_display_name = newSubject;
			updatedTopic.topic_display_name = newSubject;
			saveTopicChanges();
		} else {
			getView().showInfoMessage("Please enter Topic Name.");
		}
	}

	/**
	 * Does nothing without a view. Otherwise it drops the subscriptions, resets the context to the
	 * topic and shows the caller view before the base handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (getView() == null)
			return;

		unregisterEvents();
		ActiveSessionManager.getInstance().getCurrentContext().resetToTopic();

		getView().showCallerView();
		super.onBackPressed();
	}

	/**
	 * Unsubscribes first, then releases the topic, the formatter and the attachment list.
	 */
	@Override
	public void onDestroy() {
		unregisterEvents();
		this.topic = null;
		this.dateFormatter = null;
		this.attachmentList = null;
		super.onDestroy();
	}

	/**
	 * Re-enters the picker once the request made by checkForStoragePermission is answered.
	 */
	public void onStoragePermissionGranted() {
		launchImagePicker();
	}

	public void onPictureClick() {
		launchImagePicker();
	}

	/**
	 * Without storage permission it only asks for it, and onStoragePermissionGranted starts the
	 * picker again. Otherwise it builds a capture request at quality 50 that keeps the file and
	 * does not sync, because onImageCaptureComplete uploads the file itself. A new random uuid
	 * names the output file and later the attachment.
	 */
	private void launchImagePicker() {
		boolean isPermissionGranted = getView().isStoragePermissionGranted();
		if (isPermissionGranted) {
			ICroppableImagePickerDelegate delegate = getView().newOrGetCroppableImagePickerDelegate();
			ImageCaptureRequest request = new ImageCaptureRequest();
			request.entityType = "attachment";
			request.bindToView = true;
			request.deleteFileAfterCapture = false;
			request.syncToServer = false;
			request.callback = this;
			request.quality = 50;
			this.pendingAttachmentUuid = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
			request.outputPath = getView().getFilesOutputPath(this.pendingAttachmentUuid);

			this.imageCaptureRequest = request;
			delegate.dispatchOnPictureClick(imageCaptureRequest);
		} else {
			getView().checkForStoragePermission();
		}
	}

	/**
	 * Builds the attachment from the file metadata under the uuid from launchImagePicker and shows
	 * it as the icon at once. It is tied to the topic through entity_uuid, marked as a syncing
	 * upload with "C" and handed to the file gateway. awaitingImageUpload makes the server's
	 * response save the topic. The attachment is also put on the topic and the delta before that
	 * response arrives, and decodedBytes is not used.
	 */
	@Override
	public void onImageCaptureComplete(byte[] decodedBytes, FileDTO outputFile) {
		AttachmentDTO attachment = new AttachmentDTO();
		attachment.attachment_uuid = this.pendingAttachmentUuid;
		attachment.attachment_name = outputFile.fileName;
		attachment.attachment_path = outputFile.fileUri;
		attachment.attachment_size = outputFile.fileSize;
		attachment.mime_type = outputFile.mimeType;
		attachment.effective_from_time = outputFile.lastModified;

		pendingAttachment = attachment;
		getView().setIcon(pendingAttachment.attachment_path);

		//Bind to topic and start upload
		AttachmentDTO dto = this.pendingAttachment;
		this.awaitingImageUpload = true;
		S3FileSyncGateway gateway = (S3FileSyncGateway) mSyncAdapter.getSyncGateway(S3FileSyncGateway.CLASS_NAME);

		dto.entity_uuid = this.topic.topic_uuid;
		dto.sync_state = AttachmentDTO.SYNC_STATE_SYNCING;
		dto.CRUDOperation = "C";
		dto.sync_type = AttachmentDTO.SYNC_TYPE_UPLOAD;
		gateway.fireUploadAttachment(dto);

		//save attachment with topic instance
		this.topic.topic_image_attachment = attachment;
		updatedTopic.topic_image_attachment = attachment;
		this.topic.topic_image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_UPLOAD;

		this.pendingAttachmentUuid = null;
	}

	@Override
	public void onCloseAttachmentClick(AttachmentDTO attached) {

	}

	@Override
	public void isSectionedMemberDataAvailable(boolean isAvailable) {

	}


}
