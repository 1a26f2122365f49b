package com.velrodor.messenger.controllers;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.core.util.BitUtil;
import com.tortalia.imagecapture.common.ICroppableImagePickerCallback;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.imagecapture.common.ImageCaptureRequest;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.dtos.FileDTO;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.util.BinderUtil;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.ContextualTopicChangedEvent;
import com.velrodor.messenger.domain.ConversationContext;
import com.velrodor.messenger.domain.MessageComposer;
import com.velrodor.messenger.domain.MessageLoader;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.domain.MessageSendingEvent;
import com.velrodor.messenger.domain.OutMessagePool;
import com.velrodor.messenger.domain.TopicModel;
import com.velrodor.messenger.domain.events.AttachmentListResultEvent;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;
import com.velrodor.messenger.sync.dtos.OutMessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.dtos.UserRoleDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.util.SpannableStringUtil;
import com.velrodor.messenger.viewmodel.ChatAttachOptionsDataBinder;
import com.velrodor.messenger.viewmodel.ChatOptionsModel;
import com.velrodor.messenger.views.IChatView;
import com.velrodor.messenger.views.IGalleryItemActionListener;
import com.velrodor.messenger.views.IMediaActionListener;

/**
 * Presenter of the chat screen. It shows the conversation held in the session context: the
 * messages of its topic, or the replies of its parent message, newest first. Messages typed or
 * attached in the compose bar go out through the OutMessagePool, and the list follows the
 * messages that are sent, delivered, read and received in this conversation.
 */
public class ChatController extends Presenter<IChatView>
        implements IGalleryItemActionListener, IMediaActionListener, ICroppableImagePickerCallback {

    //input
    private AsyncToken<IGenericList<MessageDTO>> starredToken;
    private MessageDTO starredMessage;
    private MessageDTO notificationMessage;
    private TopicDTO notificationTopic;

    private TopicDTO topicDTO;
    private MessageDTO parentMessageDTO;
    /**
     * Newest first, as ChatMessageAdapter expects. The list is handed to the view by reference,
     * so it is changed here first and the view is told what changed.
     */
    private IGenericList<MessageDTO> messages;
    /**
     * Stored messages of the conversation; paging stops once the list holds this many.
     */
    private int totalSize;
    private AsyncToken<IGenericList<MessageDTO>> loadToken;
    /**
     * The message to scroll to once the page that loadToken brings is shown.
     */
    private MessageDTO jumpToMessage;

    private boolean selectionMode;
    private IGenericList<MessageDTO> selectedMessages;
    private MessageDTO replyMessage;

    private MessageComposer composer;
    private IGenericList<AttachmentDTO> mediaAttachments;
    private IGenericList<AttachmentDTO> documentAttachments;
    private String pendingAttachmentUuid;

    /**
     * Shown under the title while the other member isn't typing.
     */
    private String presenceStatus;
    private INumberUtils numberUtils;

    public ChatController(IChatView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.numberUtils = mMobilePlatformFactory.getNumberUtils();
        this.messages = mMobilePlatformFactory.newList();
        this.selectedMessages = mMobilePlatformFactory.newList();
        this.mediaAttachments = mMobilePlatformFactory.newList();
        this.documentAttachments = mMobilePlatformFactory.newList();
        this.composer = new MessageComposer();
        this.composer.composerState = MessageComposer.COMPOSER_STATE_IDLE;
        this.presenceStatus = "";
    }

    /**
     * Opened from the starred list: the token brings the messages around the starred message,
     * which the list then scrolls to.
     */
    public void loadWith(AsyncToken<IGenericList<MessageDTO>> starredToken, MessageDTO starredMessage) {
        this.starredToken = starredToken;
        this.starredMessage = starredMessage;
    }

    /**
     * Opened from a notification, which carries only the uuids of the message and its topic. The
     * conversation is switched to them when the dependencies resolve.
     */
    public void loadWithNotification(MessageDTO message, TopicDTO topic) {
        this.notificationMessage = message;
        this.notificationTopic = topic;
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        showConversation();
    }

    /**
     * A notification opened on this screen while it is on top brings its conversation at once;
     * before the dependencies resolve, onDependenciesResolved shows it.
     */
    public void onIntentLoaded() {
        if (mSyncAdapter != null) {
            showConversation();
        }
    }

    private void showConversation() {
        ConversationContext context = ActiveSessionManager.getInstance().getCurrentContext();
        if (context.isEmpty()) {
            //autoConnect to a context if possible
            ActiveSessionManager.getInstance().autoConnect();
        }
        context.loadContext();
        if (this.notificationTopic != null) {
            switchContextToNotification(context);
        }
        // Notifications of this conversation are silenced while it is on screen.
        context.allowNotificationsInContext = false;

        if (context.topicDTO == null) {
            getView().showInfoMessage("No conversation to show.");
            getView().showCallerView();
            return;
        }

        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(AsyncToken.CLASS_NAME, this);
        mEventBus.subscribe(MessageSendingEvent.CLASS_NAME, this);
        mEventBus.subscribe(ContextualTopicChangedEvent.CLASS_NAME, this);
        mEventBus.subscribe(AttachmentListResultEvent.CLASS_NAME, this);

        // Another conversation put in the context meanwhile (a notification, the starred list)
        // replaces the one shown; the same one keeps its list.
        boolean sameConversation = this.topicDTO != null
                && mStringUtils.areXAndYEqual(this.topicDTO.topic_uuid, context.topicDTO.topic_uuid)
                && isSameMessage(this.parentMessageDTO, context.messageDTO);
        this.topicDTO = context.topicDTO;
        this.parentMessageDTO = context.messageDTO;
        showTopic();

        if (sameConversation && this.starredToken == null) {
            // A first page still loading is shown when it comes.
            if (this.loadToken == null) {
                showMessages(false);
            }
        } else {
            clearSelection();
            this.replyMessage = null;
            getView().hideReplyLayout();
            this.messages.clear();
            this.loadToken = null;
            getView().setDataModel(this.messages, false);
            loadMessages();
        }
    }

    private boolean isSameMessage(MessageDTO first, MessageDTO second) {
        if (first == null || second == null) {
            return first == second;
        }
        return mStringUtils.areXAndYEqual(first.message_uuid, second.message_uuid);
    }

    /**
     * The notification's topic is looked up among the known conversations, and a reply's parent
     * message in storage, before both go into the context.
     */
    private void switchContextToNotification(ConversationContext context) {
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        TopicDTO topic = ConversationListModel.getInstance().getTopicByDeepSearch(this.notificationTopic.topic_uuid);
        if (topic == null) {
            topic = daoFactory.getTopicDAO().getRecord(this.notificationTopic.topic_uuid);
        }
        MessageDTO parentMessage = null;
        if (this.notificationMessage != null && this.notificationMessage.parent_message_uuid != null) {
            parentMessage = daoFactory.getMessageDAO().getRecord(this.notificationMessage.parent_message_uuid, 2);
        }
        if (topic != null) {
            context.withTopic(topic).withMessage(parentMessage);
        }
        this.notificationTopic = null;
        this.notificationMessage = null;
    }

    /**
     * Title, status line, image, the compose bar and the send-as role banner for users holding
     * more than one role in the topic's client.
     */
    private void showTopic() {
        IChatView view = getView();
        showTopicAccess();
        view.setUpdatedStatus(this.presenceStatus);
        view.setSendButtonEnabled(isComposerReadyToSend());

        MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        if (this.topicDTO.topic_owner_uuid != null && !isFromUser(this.topicDTO.topic_owner_uuid)) {
            MemberDTO owner = daoFactory.getMemberDAO().getRecord(this.topicDTO.topic_owner_uuid);
            if (owner != null) {
                view.setTag(owner);
            }
        }
        if (this.topicDTO.topic_image_attachment != null) {
            ImageBinder.bind(this.topicDTO.topic_image_attachment, view);
        }

        IGenericList<UserRoleDTO> roles = getUserRoles();
        if (roles != null && roles.size() > 1) {
            UserRoleDTO sendAsRole = ActiveSessionManager.getInstance().getCurrentContext().userSendAsRole;
            showSendAsRole(sendAsRole != null && roles.contains(sendAsRole) ? sendAsRole : roles.get(0));
        }
    }

    /**
     * Members who may not write in the topic see no compose bar.
     */
    private void showTopicAccess() {
        getView().setTitleWith(this.topicDTO.topic_display_name);
        if (TopicModel.getInstance().isUserHavingCommentAccess(this.topicDTO)) {
            getView().showComposeBarAndAttachMenuItem();
        } else {
            getView().hideComposeBarAndAttachMenuItem();
        }
    }

    private IGenericList<UserRoleDTO> getUserRoles() {
        UserModel userModel = MessengerFactory.getInstance().getUserModel();
        UserDTO user = userModel.getUser();
        if (user == null || user.role_list == null) {
            return null;
        }
        return userModel.filterRoleListByUniqueRoleLabel(userModel.getRoleList(this.topicDTO.client_uuid));
    }

    private void showSendAsRole(UserRoleDTO role) {
        String roleLabel = role.role_label != null ? role.role_label : "";
        ISpannableStringBuilder builder = SpannableStringUtil.getNewSpannableStringBuilder("Sending as " + roleLabel);
        SpannableStringUtil.spanText("#00796B", 1, builder, roleLabel);
        getView().setChooseRoleBannerLabel(builder);
    }

    public void onChooseRoleBannerClick() {
        IGenericList<UserRoleDTO> roles = getUserRoles();
        if (roles != null) {
            getView().showPopupView(roles);
        }
    }

    public void onRoleSelected(UserRoleDTO role) {
        ActiveSessionManager.getInstance().getCurrentContext().withUserSendAsRole(role);
        showSendAsRole(role);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The first page comes from the starred list's token when there is one, else from storage;
     * a conversation with nothing stored shows its no-data label at once.
     */
    private void loadMessages() {
        this.totalSize = MessageLoader.getInstance().loadMessageListSize(this.parentMessageDTO, this.topicDTO);
        if (this.starredToken != null) {
            this.loadToken = this.starredToken;
            this.jumpToMessage = this.starredMessage;
            this.starredToken = null;
            this.starredMessage = null;
            // The load may have finished before this screen subscribed to its token.
            if (this.loadToken.result != null) {
                onMessagesLoaded(this.loadToken.result);
                return;
            }
        } else {
            this.loadToken = MessageLoader.getInstance().loadMessageListFromDB(this.parentMessageDTO, this.topicDTO,
                    this.messages, 0, this.totalSize, false);
        }
        if (this.loadToken == null) {
            showMessages(false);
        } else {
            getView().showProgress(true, false);
        }
    }

    /**
     * A page is added after the messages already shown, leaving out any that arrived or were sent
     * while it loaded.
     */
    private void onMessagesLoaded(IGenericList<MessageDTO> page) {
        this.loadToken = null;
        getView().showProgress(false, false);

        int positionStart = this.messages.size();
        int itemCount = 0;
        if (page != null) {
            for (MessageDTO message : page) {
                if (!this.messages.contains(message)) {
                    this.messages.add(message);
                    itemCount++;
                }
            }
        }

        if (positionStart == 0) {
            if (this.jumpToMessage != null && this.messages.contains(this.jumpToMessage)) {
                getView().hideNoDataLabelAndShowList();
                getView().setDataModel(this.messages, this.messages.indexOf(this.jumpToMessage), true);
            } else {
                showMessages(true);
            }
        } else if (itemCount > 0) {
            getView().notifyDataModelRangeInserted(this.messages, positionStart, itemCount, false);
        }
        this.jumpToMessage = null;
    }

    private void showMessages(boolean scrollToPosition) {
        if (this.messages.size() > 0) {
            getView().hideNoDataLabelAndShowList();
        } else {
            getView().setNoDataLabel("No messages yet. Say hello!");
            getView().showNoDataLabelAndHideList();
        }
        getView().setDataModel(this.messages, scrollToPosition);
    }

    /**
     * Called as each row is bound. Messages from others are marked read as they are seen, and
     * the next older page is asked for as the rows near the end of the list.
     */
    public void onMessageVisited(MessageDTO messageDTO, int position) {
        if (messageDTO.message_state == MessageDTO.STATUS_RECEIVED_OR_UNREAD && !isFromUser(messageDTO.from_uuid)) {
            // Marked here already, so a rebind before the read job runs sends no second ack.
            messageDTO.message_state = MessageDTO.STATUS_READ;
            if (messageDTO.message_type == MessageDTO.MESSAGE_TYPE_POST) {
                MessageModel.getInstance().sendPostMessageReadAsync(this.topicDTO, messageDTO);
            } else {
                MessageModel.getInstance().sendChatMessageReadAsync(this.topicDTO, this.parentMessageDTO, messageDTO);
            }
        }

        if (this.loadToken == null && this.messages.size() < this.totalSize) {
            this.loadToken = MessageLoader.getInstance().loadMessageListFromDB(this.parentMessageDTO, this.topicDTO,
                    this.messages, position, this.totalSize, false);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Typing starts when the body stops being empty and stops when it is emptied again; in simple
     * topics the other members are told of both.
     */
    public void onComposeTextChanged(String body) {
        this.composer.body = body;
        boolean hasText = !mStringUtils.isNullOrEmpty(body);
        if (hasText && this.composer.composerState != MessageComposer.COMPOSER_STATE_TYPING) {
            this.composer.composerState = MessageComposer.COMPOSER_STATE_TYPING;
            sendTypingState(MessageDTO.STATUS_TYPING);
        } else if (!hasText && this.composer.composerState == MessageComposer.COMPOSER_STATE_TYPING) {
            this.composer.composerState = MessageComposer.COMPOSER_STATE_TYPING_STOPPED;
            sendTypingState(MessageDTO.STATUS_IDLE);
        }
        getView().setSendButtonEnabled(isComposerReadyToSend());
    }

    private void sendTypingState(int messageState) {
        if (this.topicDTO == null || !TopicModel.getInstance().isSimpleCategory(this.topicDTO.topic_type)) {
            return;
        }
        MessageDTO typingMessage = MessageModel.getInstance().newInstantMessage(this.topicDTO, this.parentMessageDTO, null,
                MessageModel.getInstance().newMessageTypeIMDTO());
        typingMessage.message_state = messageState;
        OutMessagePool.getInstance().add(new OutMessageDTO(this.topicDTO, typingMessage));
    }

    /**
     * A body of blanks only counts as empty.
     */
    private boolean isComposerReadyToSend() {
        String body = this.composer.body;
        boolean hasText = body != null && !mStringUtils.isNullOrEmpty(mStringUtils.trimString(body));
        return hasText || this.mediaAttachments.size() > 0 || this.documentAttachments.size() > 0;
    }

    /**
     * An empty compose bar sends nothing. Otherwise the message joins the top of the list at once
     * and is queued in the OutMessagePool, which stores it and publishes it, after uploading its
     * attachments if it has any.
     */
    public void onSendButtonClick() {
        if (this.topicDTO == null || !isComposerReadyToSend()) {
            getView().setSendButtonEnabled(false);
            return;
        }
        MessageModel messageModel = MessageModel.getInstance();
        String body = mStringUtils.trimString(this.composer.body == null ? "" : this.composer.body);

        MessageDTO message;
        MessageTypedDTO typedDTO;
        // Outside a thread, a threaded topic takes posts; everything else takes instant messages.
        if (this.topicDTO.topic_type == TopicDTO.TOPIC_TYPE_THREADED && this.parentMessageDTO == null) {
            MessageTypePostDTO post = messageModel.newMessageTypePostDTO();
            post.body = body;
            message = messageModel.newPostMessageDTO(this.topicDTO);
            message.typedDTO = post;
            typedDTO = post;
        } else {
            MessageTypeImDTO im = messageModel.newMessageTypeIMDTO();
            im.body = body;
            message = messageModel.newInstantMessage(this.topicDTO, this.parentMessageDTO, this.replyMessage, im);
            typedDTO = im;
        }

        // Media first, then documents, each numbered by its place in the message.
        IGenericList<AttachmentDTO> attachments = mMobilePlatformFactory.newList();
        attachments.addAll(this.mediaAttachments);
        attachments.addAll(this.documentAttachments);
        for (AttachmentDTO attachment : attachments) {
            attachment.attachment_index_in_entity = typedDTO.attachment_list.size();
            attachment.sync_type = AttachmentDTO.SYNC_TYPE_UPLOAD;
            attachment.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;
            typedDTO.attachment_list.add(attachment);
        }
        message.message_state = attachments.size() > 0 ? MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD
                : MessageDTO.STATUS_SEND_WAITING;
        message.belongsToCurrentContext = ActiveSessionManager.getInstance().belongsToCurrentContext(message);
        message.belongsToCurrentTopic = ActiveSessionManager.getInstance().belongsToCurrentTopic(message.topic_uuid);

        OutMessagePool.getInstance().add(new OutMessageDTO(this.topicDTO, message));
        insertNewMessage(message, true);

        this.composer.body = null;
        this.mediaAttachments.clear();
        this.documentAttachments.clear();
        getView().setMediaDataModel(this.mediaAttachments);
        getView().setDocumentDataModel(this.documentAttachments);
        getView().hideAttachmentsContainer();
        if (this.replyMessage != null) {
            this.replyMessage = null;
            getView().hideReplyLayout();
        }
        getView().setEmptyBodyMessage();
        getView().setSendButtonEnabled(false);
        // The other members stop seeing this user typing.
        if (this.composer.composerState == MessageComposer.COMPOSER_STATE_TYPING) {
            sendTypingState(MessageDTO.STATUS_IDLE);
        }
        this.composer.composerState = MessageComposer.COMPOSER_STATE_IDLE;
    }

    private void insertNewMessage(MessageDTO message, boolean scrollToPosition) {
        this.messages.add(0, message);
        this.totalSize++;
        if (this.messages.size() == 1) {
            showMessages(scrollToPosition);
        } else {
            getView().notifyDataModelRangeInserted(this.messages, 0, 1, scrollToPosition);
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void onAttachMenuItemClick() {
        if (getView().getVisibilityOfAttachOptionsPopup()) {
            getView().hideAttachOptionsPopupWithAnimation();
        } else {
            getView().hideSoftKeyboard();
            getView().setAttachOptionListMode(ChatAttachOptionsDataBinder.MODE_DEFAULT);
            getView().showAttachOptionsPopupWithAnimation();
        }
    }

    /**
     * Gallery and documents are picked in the file curator, which answers with an
     * AttachmentListResultEvent; the camera goes through the image picker. Attachments are read
     * from storage, so the storage permission is asked for first.
     */
    public void onAttachOptionItemClick(ChatOptionsModel option) {
        getView().hideAttachOptionsPopupWithAnimation();
        if (!getView().isStoragePermissionGranted()) {
            getView().checkForStoragePermission();
            return;
        }
        switch (option.getItemType()) {
            case ChatAttachOptionsDataBinder.CHAT_OPTION_GALLERY:
                getView().showMediaView(this.mediaAttachments);
                break;
            case ChatAttachOptionsDataBinder.CHAT_OPTION_CAMERA:
                launchCamera();
                break;
            case ChatAttachOptionsDataBinder.CHAT_OPTION_DOCUMENT:
                getView().showDocumentListView(this.documentAttachments);
                break;
        }
    }

    public void onStoragePermissionGranted() {
        getView().setAttachOptionListMode(ChatAttachOptionsDataBinder.MODE_DEFAULT);
        getView().showAttachOptionsPopupWithAnimation();
    }

    private void launchCamera() {
        ICroppableImagePickerDelegate delegate = getView().newOrGetCroppableImagePickerDelegate();
        ImageCaptureRequest request = new ImageCaptureRequest();
        request.entityType = "attachment";
        request.showOnlyCamera = true;
        request.bindToView = false;
        // The picture is uploaded with its message, so the picker neither syncs nor deletes it.
        request.syncToServer = false;
        request.deleteFileAfterCapture = false;
        request.callback = this;
        request.quality = 50;
        this.pendingAttachmentUuid = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
        request.outputPath = getView().getFilesOutputPath(this.pendingAttachmentUuid);
        delegate.dispatchOnPictureClick(request);
    }

    @Override
    public void onImageCaptureComplete(byte[] decodedBytes, FileDTO outputFile) {
        if (getView() == null) {
            return;
        }
        AttachmentDTO attachment = new AttachmentDTO();
        attachment.attachment_uuid = this.pendingAttachmentUuid != null ? this.pendingAttachmentUuid
                : mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
        attachment.attachment_name = outputFile.fileName;
        attachment.human_readable_file_name = outputFile.fileName;
        attachment.attachment_path = outputFile.fileUri;
        attachment.attachment_size = outputFile.fileSize;
        attachment.mime_type = outputFile.mimeType;
        attachment.effective_from_time = outputFile.lastModified;
        attachment.thumbnail = getView().getImageThumbnail(decodedBytes, 0);
        attachment.CRUDOperation = "C";
        this.pendingAttachmentUuid = null;

        this.mediaAttachments.add(attachment);
        showComposeAttachments();
    }

    private void showComposeAttachments() {
        getView().setMediaDataModel(this.mediaAttachments);
        getView().setDocumentDataModel(this.documentAttachments);
        if (this.mediaAttachments.size() > 0 || this.documentAttachments.size() > 0) {
            getView().showAttachmentsContainer();
        } else {
            getView().hideAttachmentsContainer();
        }
        getView().setSendButtonEnabled(isComposerReadyToSend());
    }

    /**
     * The close control of a compose row: the attachment leaves the message being composed.
     */
    @Override
    public void onCloseAttachmentClick(AttachmentDTO attachment) {
        int position = this.mediaAttachments.indexOf(attachment);
        if (position >= 0) {
            this.mediaAttachments.remove(attachment);
            getView().notifyMediaItemRemoved(position, attachment);
        } else {
            position = this.documentAttachments.indexOf(attachment);
            if (position < 0) {
                return;
            }
            this.documentAttachments.remove(attachment);
            getView().notifyDocumentItemRemoved(position, attachment);
        }
        if (this.mediaAttachments.size() == 0 && this.documentAttachments.size() == 0) {
            getView().hideAttachmentsContainer();
        }
        getView().setSendButtonEnabled(isComposerReadyToSend());
    }

    public void onAttachmentClick(AttachmentDTO attachment) {
        getView().showAttachmentView(attachment);
    }

    @Override
    public void onAttachmentActionClick(AttachmentDTO attachment, MessageDTO message) {
        MessageModel.getInstance().onUserAttachmentAction(attachment, message, this.topicDTO);
    }

    @Override
    public void onAttachmentDeleteClick(AttachmentDTO attachment, MessageDTO message) {
        MessageModel.getInstance().onUserDeletedAttachmentAction(attachment, message, this.topicDTO);
    }

    @Override
    public void onGalleryPageChange(MessageDTO message, int index) {
        message.typedDataCurrentPageIndex = index;
    }

    // ---------------------------------------------------------------------------------------------

    public void onMessageItemClick(MessageDTO messageDTO) {
        if (this.selectionMode) {
            toggleSelection(messageDTO);
        }
    }

    public void onMessageItemLongClick(MessageDTO messageDTO) {
        this.selectionMode = true;
        toggleSelection(messageDTO);
    }

    /**
     * A tap on the quoted message of a reply scrolls to that message when it is in the list.
     */
    public void onReplyPreviewClick(MessageDTO messageDTO) {
        if (this.selectionMode) {
            toggleSelection(messageDTO);
            return;
        }
        if (messageDTO.enclosed_message == null) {
            return;
        }
        int position = this.messages.indexOf(messageDTO.enclosed_message);
        if (position >= 0) {
            getView().scrollToActualMessage(position);
        }
    }

    private void toggleSelection(MessageDTO messageDTO) {
        messageDTO.isSelected = !messageDTO.isSelected;
        BinderUtil.refreshItemViews(messageDTO);

        if (messageDTO.isSelected) {
            this.selectedMessages.add(messageDTO);
        } else {
            this.selectedMessages.remove(messageDTO);
        }

        if (this.selectedMessages.size() == 0) {
            this.selectionMode = false;
            getView().hideContextualOptionsView();
            return;
        }
        if (this.selectedMessages.size() == 1) {
            getView().showContextualOptionsView(this.selectedMessages, getTopicWritePermission(),
                    canCopySelection(), true);
        }
        getView().setSelectedCount(this.numberUtils.stringifyInt(this.selectedMessages.size()));
        getView().invalidateContextualOptionsView(this.selectedMessages, getTopicWritePermission(),
                canCopySelection(), true);
    }

    /**
     * The options were closed from the view, not through a menu action: the selection ends.
     */
    public void onContextualOptionsViewClosed() {
        if (this.selectionMode) {
            clearSelection();
        }
    }

    private int getTopicWritePermission() {
        return TopicModel.getInstance().isUserHavingCommentAccess(this.topicDTO)
                ? TopicDTO.ACL_CAN_REPLY_TO_COMMENTS : TopicDTO.ACL_CAN_READ_ONLY;
    }

    /**
     * Only text can be copied, so every selected message needs a body.
     */
    private boolean canCopySelection() {
        for (MessageDTO message : this.selectedMessages) {
            if (mStringUtils.isNullOrEmpty(MessageModel.getInstance().getPreviewPayload(message))) {
                return false;
            }
        }
        return true;
    }

    private void clearSelection() {
        for (MessageDTO message : this.selectedMessages) {
            message.isSelected = false;
            BinderUtil.refreshItemViews(message);
        }
        this.selectedMessages.clear();
        if (this.selectionMode) {
            this.selectionMode = false;
            getView().hideContextualOptionsView();
        }
    }

    private IGenericList<MessageDTO> copyOfSelection() {
        IGenericList<MessageDTO> copy = mMobilePlatformFactory.newList();
        copy.addAll(this.selectedMessages);
        return copy;
    }

    public void onReplyMenuItemClick() {
        if (this.selectedMessages.size() != 1) {
            return;
        }
        this.replyMessage = this.selectedMessages.get(0);
        clearSelection();
        getView().updateReplyLayout(this.replyMessage);
    }

    public void onReplyCloseButtonClick() {
        this.replyMessage = null;
    }

    public void onCopyMenuItemClick() {
        if (this.selectedMessages.size() > 0 && canCopySelection()) {
            getView().dispatchNativeCopyToClipBoard(
                    MessageModel.getInstance().prepareSimpleTopicCopyData(this.selectedMessages).toString());
            getView().showInfoMessage(this.selectedMessages.size() == 1 ? "Message copied" : "Messages copied");
        }
        clearSelection();
    }

    /**
     * Stars the selection, or unstars it when every selected message is starred already.
     */
    public void onFavouriteMenuItemClick() {
        boolean allStarred = true;
        for (MessageDTO message : this.selectedMessages) {
            if (!BitUtil.containsIn(message.personalised_action, MessageDTO.ACTION_SET_FAVOURITE)) {
                allStarred = false;
                break;
            }
        }
        IGenericList<MessageDTO> toToggle = mMobilePlatformFactory.newList();
        for (MessageDTO message : this.selectedMessages) {
            if (BitUtil.containsIn(message.personalised_action, MessageDTO.ACTION_SET_FAVOURITE) == allStarred) {
                toToggle.add(message);
            }
        }
        clearSelection();
        if (toToggle.size() > 0) {
            MessageModel.getInstance().toggleStarStatusAndSyncMessageList(toToggle);
        }
    }

    public void onDeleteMenuItemClick() {
        if (this.selectedMessages.size() > 0) {
            IGenericList<MessageDTO> toDelete = copyOfSelection();
            clearSelection();
            MessageModel.getInstance().deleteAndSyncMessageListAsync(toDelete, this.messages, this.topicDTO);
            this.totalSize -= toDelete.size();
            showMessages(false);
        }
    }

    /**
     * Only messages that are sent with all their attachments can be forwarded.
     */
    public void onForwardMenuItemClick() {
        IGenericList<MessageDTO> toForward = mMobilePlatformFactory.newList();
        for (MessageDTO message : this.selectedMessages) {
            if (MessageModel.getInstance().isMessageValidForwardType(message)) {
                toForward.add(message);
            }
        }
        clearSelection();
        if (toForward.size() == 0) {
            getView().showInfoMessage("Messages still being sent can't be forwarded.");
            return;
        }
        getView().showForwardToTopicsView(this.topicDTO.topic_type, toForward);
    }

    public void onInfoMenuItemClick() {
        if (this.selectedMessages.size() != 1) {
            return;
        }
        MessageDTO message = this.selectedMessages.get(0);
        clearSelection();
        ActiveSessionManager.getInstance().getCurrentContext().inInfoModeForMessage = message;
        getView().showChatMessageView(message);
    }

    public void onToolbarClick() {
        getView().showTopicInfoView();
    }

    // ---------------------------------------------------------------------------------------------

    private boolean isFromUser(String uuid) {
        MemberDTO user = ActiveSessionManager.getInstance().getCurrentContext().user;
        return user != null && mStringUtils.areXAndYEqual(uuid, user.member_uuid);
    }

    /**
     * Messages of this topic's list, or of this thread, whichever is shown.
     */
    private boolean belongsToConversation(MessageDTO message) {
        if (message == null || this.topicDTO == null) {
            return false;
        }
        if (this.parentMessageDTO != null) {
            return mStringUtils.areXAndYEqual(message.parent_message_uuid, this.parentMessageDTO.message_uuid);
        }
        return message.parent_message_uuid == null
                && mStringUtils.areXAndYEqual(message.topic_uuid, this.topicDTO.topic_uuid);
    }

    /**
     * A message already listed takes its new state in place; a new one of this conversation is
     * added on top.
     */
    private void onMessageChanged(MessageDTO message) {
        if (message == null || message.multipart_message_index > 0) {
            return;
        }
        int position = this.messages.indexOf(message);
        if (position >= 0) {
            this.messages.replace(message, position);
            getView().notifyDataModelItemChanged(position, message, false);
        } else if (belongsToConversation(message) && message.message_type <= MessageDTO.MESSAGE_TYPE_SYSTEM
                && message.message_state > MessageDTO.STATUS_DRAFT && message.message_state != MessageDTO.STATUS_DELETED) {
            insertNewMessage(message, true);
        }
    }

    /**
     * An arrival from another member of this conversation: typing states change the status line,
     * and any other message ends the typing.
     */
    private void onMessageArrived(MessageDTO message) {
        if (message == null) {
            return;
        }
        if (belongsToConversation(message) && !isFromUser(message.from_uuid)) {
            if (message.message_state == MessageDTO.STATUS_TYPING) {
                getView().setUpdatedStatus("typing...");
                return;
            }
            getView().setUpdatedStatus(this.presenceStatus);
            if (message.message_state == MessageDTO.STATUS_IDLE
                    || message.message_state == MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION) {
                return;
            }
        }
        onMessageChanged(message);
    }

    /**
     * The broker tells when the other member of a one-to-one chat connects or disconnects.
     */
    private void onPresenceChanged(MqttMessageDTO presenceMessage) {
        if (this.topicDTO == null || this.topicDTO.topic_owner_uuid == null || isFromUser(this.topicDTO.topic_owner_uuid)
                || !mStringUtils.isXContainsY(presenceMessage.topic, "/clients/" + this.topicDTO.topic_owner_uuid + "/")) {
            return;
        }
        this.presenceStatus = mStringUtils.isXEndsWithY(presenceMessage.topic, "/connected") ? "online" : "";
        getView().setUpdatedStatus(this.presenceStatus);
    }

    private static MessageDTO toMessageDTO(MqttMessageDTO mqttMessageDTO) {
        MessageDTO messageDTO = null;
        if (mqttMessageDTO.tag != null) {
            messageDTO = (MessageDTO) mqttMessageDTO.tag.get();
        }
        return messageDTO;
    }

    @Override
    public void onEvent(IEvent event) {
        // Events can arrive after onDestroy or while the view is gone; they are dropped.
        if (mIsDestroying || getView() == null) return;
        super.onEvent(event);

        if (event.isInstanceOf(AsyncToken.class)) {
            // The job publishes the very token that loadToken holds.
            if (this.loadToken != null && this.loadToken.equals(event)) {
                onMessagesLoaded(this.loadToken.result);
            }
        } else if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent response = (NetResponseProcessingCompletedEvent) event;
            if (mStringUtils.areXAndYEqual(response.mRequestType, "REQUEST_TYPE_MESSAGE_SENT")
                    || mStringUtils.isXContainsY(response.mRequestType, "REQUEST_TYPE_MESSAGE_DELIVERED")) {
                onMessageChanged((MessageDTO) response.mProcessedResultDTO);
            } else if (mStringUtils.isXContainsY(response.mRequestType, "REQUEST_TYPE_MESSAGE_ARRIVED")) {
                MqttMessageDTO mqttMessageDTO = (MqttMessageDTO) response.mProcessedResultDTO;
                MessageDTO message = toMessageDTO(mqttMessageDTO);
                if (message != null) {
                    onMessageArrived(message);
                } else if (mqttMessageDTO.topic != null) {
                    onPresenceChanged(mqttMessageDTO);
                }
            }
        } else if (event.isInstanceOf(MessageSendingEvent.class)) {
            // Messages sent into this conversation from elsewhere, such as the forward screen.
            onMessageChanged(((MessageSendingEvent) event).message);
        } else if (event.isInstanceOf(ContextualTopicChangedEvent.class)) {
            TopicDTO changedTopic = ((ContextualTopicChangedEvent) event).topic;
            if (this.topicDTO != null && mStringUtils.areXAndYEqual(changedTopic.topic_uuid, this.topicDTO.topic_uuid)) {
                if (mStringUtils.areXAndYEqual(changedTopic.CRUDOperation, "D")) {
                    getView().showInfoMessage("You're no longer have access to " + this.topicDTO.topic_display_name);
                    getView().showCallerView();
                } else {
                    this.topicDTO = changedTopic;
                    showTopicAccess();
                }
            }
        } else if (event.isInstanceOf(AttachmentListResultEvent.class)) {
            AttachmentListResultEvent result = (AttachmentListResultEvent) event;
            if (result.attachmentList == null) {
                return;
            }
            // Types 1 and 2 are media and 3 documents; the picked list replaces the earlier pick.
            IGenericList<AttachmentDTO> target = result.filterType == 3 ? this.documentAttachments : this.mediaAttachments;
            target.clear();
            for (AttachmentDTO attachment : result.attachmentList) {
                attachment.isSelected = false;
                target.add(attachment);
            }
            showComposeAttachments();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActiveSessionManager.getInstance().getCurrentContext().allowNotificationsInContext = false;
    }

    /**
     * Off screen, the conversation's notifications come back and this user stops typing.
     */
    @Override
    public void onPause() {
        super.onPause();
        ActiveSessionManager.getInstance().getCurrentContext().allowNotificationsInContext = true;
        if (this.composer.composerState == MessageComposer.COMPOSER_STATE_TYPING) {
            this.composer.composerState = MessageComposer.COMPOSER_STATE_TYPING_STOPPED;
            sendTypingState(MessageDTO.STATUS_IDLE);
        }
    }

    /**
     * Back closes, in turn, the attach options, the selection and the reply, before the screen.
     */
    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }
        if (getView().getVisibilityOfAttachOptionsPopup()) {
            getView().hideAttachOptionsPopupWithAnimation();
            return;
        }
        if (this.selectionMode) {
            clearSelection();
            return;
        }
        if (this.replyMessage != null) {
            this.replyMessage = null;
            getView().hideReplyLayout();
            return;
        }
        getView().hideSoftKeyboard();
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        this.messages = null;
        this.selectedMessages = null;
        this.mediaAttachments = null;
        this.documentAttachments = null;
        this.loadToken = null;
        this.starredToken = null;
        this.replyMessage = null;
        super.onDestroy();
    }
}
