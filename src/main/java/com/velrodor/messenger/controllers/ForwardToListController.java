/*
 * Shows topics, and the forwardable messages of threaded topics, as targets for forwarding a set
 * of messages, then queues new outgoing copies of those messages. loadWith stores the mode and the
 * messages. onDependenciesResolved builds topicItems (headers followed by their child message
 * rows) and allItems (headers only). The view callbacks then filter, expand and select rows, and
 * selectedItems, capped at 10, drives the preview label. The send button posts a background job
 * that builds outgoing messages for every pair of forwarded message and selected row and hands
 * them to OutMessagePool, while topic-change network events add or drop topics during the screen's
 * life.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.domain.OutMessagePool;
import com.velrodor.messenger.domain.TopicDescendingOrderComparator;
import com.velrodor.messenger.domain.TopicModel;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MessageDAO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;
import com.velrodor.messenger.sync.dtos.OutMessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.viewmodel.ForwardToListItemModel;
import com.velrodor.messenger.views.IForwardToListView;
import com.velrodor.messenger.views.IForwardToListener;

public class ForwardToListController extends Presenter<IForwardToListView>
        implements IForwardToListener {

    /**
     * Header rows only, in the topic sort order; this is the base list shown when no search phrase
     * is set.
     */
    private IGenericList<ForwardToListItemModel> allItems;
    /**
     * Working list handed to the view while a header is expanded; rebuildDisplayedItems refills it
     * from allItems or filteredItems before child rows are inserted.
     */
    private IGenericList<ForwardToListItemModel> displayedItems;
    /**
     * Last phrase given to the filter; when non-empty, rebuildDisplayedItems and header clicks use
     * filteredItems instead of allItems.
     */
    private String searchPhrase;
    /**
     * Headers from allItems whose lower-cased name contains the lower-cased search phrase.
     */
    private IGenericList<ForwardToListItemModel> filteredItems;
    /**
     * Compared against 0 and 1 in onDependenciesResolved and onHeaderItemClick; see loadWith.
     */
    private int forwardMode;
    /**
     * Header last passed to onHeaderExpandCollapseClick, so a later expansion of a different
     * header can collapse it first.
     */
    private ForwardToListItemModel expandedHeader;
    /**
     * Chosen target rows in selection order, headers and child rows mixed; the size is checked
     * against 10 before any new selection.
     */
    private IGenericList<ForwardToListItemModel> selectedItems;
    /**
     * True from the send click until the job's finish, so onBackPressed is ignored while the job
     * runs.
     */
    private boolean forwarding;
    private IGenericList<MessageDTO> messagesToForward;
    /**
     * For each topic, its header followed directly by its child DATA rows; used to find children
     * when expanding and when removing a topic.
     */
    private IGenericList<ForwardToListItemModel> topicItems;


    public ForwardToListController(IForwardToListView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // allItems and topicItems are not created here; they stay null until
        // onDependenciesResolved finds accessible topics.
        displayedItems = mMobilePlatformFactory.newList();
        filteredItems = mMobilePlatformFactory.newList();
        selectedItems = mMobilePlatformFactory.newList();
    }

    /**
     * Must be called before onDependenciesResolved, which reads forwardMode while building the
     * lists. In mode 1, threaded topics are listed only if they have forwardable messages, and
     * their headers cannot be selected directly.
     */
    public void loadWith(int forwardMode, IGenericList<MessageDTO> messagesToForward) {
        this.forwardMode = forwardMode;
        this.messagesToForward = messagesToForward;
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        getView().setTitleWith("Forward to..");
        // On a repeated dependency resolution, a non-empty earlier filter result is shown again.
        if (filteredItems != null && filteredItems.size() > 0){
            displayList(filteredItems);
        }
        // The lists are built only once; later calls skip the rebuild and keep current rows,
        // selection and expansion state.
        if (topicItems == null){
            IGenericList<TopicDTO> userAccessibleTopics =
                    ConversationListModel.getInstance().getUserAccessibleTopics();
            if (userAccessibleTopics != null){
                // Sorted in place before building rows, so the row order follows
                // TopicDescendingOrderComparator.
                userAccessibleTopics.sortBy(new TopicDescendingOrderComparator());
                MessageDAO messageDAO = (
                        (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory()
                ).getMessageDAO();
                topicItems = mMobilePlatformFactory.newList();
                allItems = mMobilePlatformFactory.newList();
                ForwardToListItemModel model;
                IGenericList<MessageDTO> messages;
                // Every topic adds one header to both lists; threaded topics also add their
                // forwardable messages as DATA rows, to topicItems only, right after the header.
                for (TopicDTO topic: userAccessibleTopics){
                    model = new ForwardToListItemModel(topic.topic_display_name,
                            null,
                            ForwardToListItemModel.TOPIC_ITEM_TYPE_HEADER,
                            topic
                    );
                    topicItems.add(model);
                    allItems.add(model);
                    if (topic.topic_type == TopicDTO.TOPIC_TYPE_THREADED){
                        messages = messageDAO.getForwardableMessageListByTopicUuid(topic.topic_uuid,
                                2);
                        if (messages != null && messages.size() > 0){
                            // Marks the header as expandable; onHeaderItemClick checks this flag.
                            model.havingChildren = true;
                            for (MessageDTO message: messages){
                                topicItems.add(
                                        new ForwardToListItemModel(topic.topic_display_name,
                                                message,
                                                ForwardToListItemModel.TOPIC_ITEM_TYPE_DATA,
                                                topic
                                        )
                                );
                            }
                        }
                        // In mode 1 a threaded topic with no forwardable messages is removed from
                        // both lists, while simple topics are always kept.
                        if (forwardMode == 1){
                            if (!model.havingChildren) {
                                topicItems.remove(model);
                                allItems.remove(model);
                            }
                        }
                    }
                }
            }
            // If no accessible topics were returned, allItems stays null and displayList does
            // nothing.
            displayList(allItems);
        }
        // Handled in onEvent; the subscription is removed in onBackPressed and onDestroy.
        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME,
                this);
    }

    private void displayList(IGenericList<ForwardToListItemModel> list) {
        if (list != null){
            getView().setDataModel(list);
        }
    }

    /**
     * Only header names are matched, never child message rows. Example: phrase "Dev" becomes "dev"
     * and matches headers "Mobile Dev" and "devops" but not "Design".
     */
    public void onFilterForwardListBySearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
        String sPhrase = this.searchPhrase;
        filteredItems.clear();
        // An empty or null phrase restores every header, and all are collapsed so no expansion
        // state carries over.
        if (mStringUtils.isNullOrEmpty(sPhrase)) {
            for (ForwardToListItemModel model: allItems){
                model.isExpanded = false;
            }
            filteredItems.addAll(allItems);
        } else {
            sPhrase = mStringUtils.toLowerCaseOfX(sPhrase);
            String itemString;
            for (ForwardToListItemModel model: allItems){
                itemString = mStringUtils.toLowerCaseOfX(model.headerName);
                if (mStringUtils.isXContainsY(itemString, sPhrase)){
                    // Matched headers are shown collapsed, because filteredItems holds no child
                    // rows.
                    model.isExpanded = false;
                    filteredItems.add(model);
                }
            }
        }
        displayList(filteredItems);
    }

    @Override
    public void onDataItemClick(ForwardToListItemModel model) {
        // The limit applies only when the row is about to become selected, so deselecting at 10
        // still works. A child row's selection state is stored on its messageDTO.
        if (!model.messageDTO.isSelected && selectedItems.size() >= 10) {
            getView().showInfoMessage("Messages can be forwarded to a maximum of 10 channels at once.");
            return;
        }
        model.messageDTO.isSelected = !model.messageDTO.isSelected;
        if (model.messageDTO.isSelected){
            addSelection(model);
        } else {
            removeSelection(model);
        }
        // Child rows are visible only inside displayedItems, so that list is re-rendered.
        getView().setDataModel(displayedItems);
        updatePreviewLabel();
    }

    /**
     * Tapping a header expands or collapses it if it has children. It toggles selection only for
     * simple topics, or for any topic in mode 0.
     */
    @Override
    public void onHeaderItemClick(ForwardToListItemModel model) {
        // Same 10-target limit as for child rows, checked before any expand or select.
        if (!model.isSelected && selectedItems.size() >= 10) {
            getView().showInfoMessage("Messages can be forwarded to a maximum of 10 channels at once.");
            return;
        }
        // Expansion is toggled first, so a single tap on an expandable header can both expand it
        // and change its selection.
        if (model.havingChildren) {
            onHeaderExpandCollapseClick(model);
        }
        // In mode 1 a threaded header only expands; its children have to be picked one by one.
        if (model.topicDTO.topic_type == TopicDTO.TOPIC_TYPE_SIMPLE ||
                forwardMode == 0) {
            model.isSelected = !model.isSelected;
            if (model.isSelected){
                addSelection(model);
            } else {
                removeSelection(model);
            }
            // An expanded header means displayedItems holds its children; otherwise the filtered
            // or full header list is shown, depending on the search phrase.
            if (model.isExpanded) {
                getView().setDataModel(displayedItems);
            } else {
                if (!mStringUtils.isNullOrEmpty(searchPhrase)) {
                    getView().setDataModel(filteredItems);
                } else {
                    getView().setDataModel(allItems);
                }
            }
            updatePreviewLabel();
        }
    }

    /**
     * Child rows (DATA) cannot expand. Expanding first rebuilds displayedItems, which collapses
     * any other expanded header. The topic's header is then written back at its own index, and its
     * children are inserted after it. For example, [A,B,C] with B having children b1 and b2
     * becomes [A,B,b1,b2,C].
     */
    @Override
    public void onHeaderExpandCollapseClick(ForwardToListItemModel headerModel) {
        if (headerModel.type != ForwardToListItemModel.TOPIC_ITEM_TYPE_HEADER) return;
        headerModel.isExpanded = !headerModel.isExpanded;
        if (headerModel.isExpanded) {
            rebuildDisplayedItems(headerModel);
            int indexOfHeader = displayedItems.indexOf(headerModel);
            // topicItems lists a topic's header before its children, so the first match writes the
            // header back at its own index and each child is then inserted at the following index,
            // keeping the children in order.
            for (ForwardToListItemModel item: topicItems){
                if (mStringUtils.areXAndYEqual(item.topicDTO.topic_uuid,
                        headerModel.topicDTO.topic_uuid)){
                    if (item.type == ForwardToListItemModel.TOPIC_ITEM_TYPE_DATA){
                        displayedItems.add(indexOfHeader, item);
                    } else {
                        item.isExpanded = headerModel.isExpanded;
                        displayedItems.replace(item, indexOfHeader);
                    }
                    indexOfHeader++;
                }
            }
        } else {
            // Collapsing simply rebuilds the list without any child rows.
            rebuildDisplayedItems(headerModel);
        }
        getView().setDataModel(displayedItems);
        // Remembered so that expanding another header later collapses this one in
        // rebuildDisplayedItems.
        this.expandedHeader = headerModel;
    }

    private void addSelection(ForwardToListItemModel model) {
        // The null check covers calls after onDestroy has cleared the lists; the contains check
        // keeps each row in the selection only once.
        if (selectedItems != null){
            if (!selectedItems.contains(model)) {
                selectedItems.add(model);
            }
        }
    }

    private void removeSelection(ForwardToListItemModel model) {
        selectedItems.remove(model);
    }

    private void rebuildDisplayedItems(ForwardToListItemModel headerModel){
        displayedItems.clear();
        // While filtering, the filtered headers are used as they are, and the previously expanded
        // header is not collapsed.
        if (!mStringUtils.isNullOrEmpty(searchPhrase)) {
            displayedItems.addAll(filteredItems);
            return;
        }
        // A different header that is still expanded is collapsed and written back at its own index
        // in allItems before the copy, so only one header is open at a time.
        if (expandedHeader != null && expandedHeader.isExpanded &&
                !expandedHeader.isEqualsTo(headerModel)){
            expandedHeader.isExpanded = false;
            int index = allItems.indexOf(expandedHeader);
            if (index >= 0){
                allItems.replace(expandedHeader, index);
            }
        }
        displayedItems.addAll(allItems);
    }

    /**
     * Builds the text of the preview label from the selection, or hides the label and send button
     * when nothing is selected.
     */
    private void updatePreviewLabel(){
        if (selectedItems != null && !selectedItems.isEmpty()) {
            getView().showForwardToPreviewLabelAndSendButton();
            IForwardToListView view = getView();
            IGenericList<String> channelUuids = mMobilePlatformFactory.newList();
            IGenericList<String> channelNames = mMobilePlatformFactory.newList();
            ForwardToListItemModel item;
            int index;
            String tempLabel;
            TopicDTO topicDTO;
            MessageTypePostDTO typePostDTO;
            // Walk the selection from the most recently selected item backwards
            for (int i = (selectedItems.size() - 1); i >= 0 ; i--){
                item = selectedItems.get(i);
                topicDTO = item.topicDTO;
                tempLabel = topicDTO.topic_display_name;
                if (item.type == ForwardToListItemModel.TOPIC_ITEM_TYPE_DATA){
                    // Child rows are read as posts to get their subject.
                    typePostDTO = (MessageTypePostDTO) item.messageDTO.typedDTO;
                    // channelUuids runs parallel to channelNames, so a topic already seen extends
                    // its existing entry instead of adding a new one.
                    index = channelUuids.indexOf(item.topicDTO.topic_uuid);
                    if (index >= 0) {
                        channelNames.replace(channelNames.get(index) + ", "
                                + typePostDTO.subject, index);
                    }else {
                        channelNames.add(topicDTO.topic_display_name + "!~*~!" + typePostDTO.subject);
                        channelUuids.add(item.topicDTO.topic_uuid);
                    }
                } else {
                    channelUuids.add(item.topicDTO.topic_uuid);
                    channelNames.add(tempLabel);
                }
            }
            IGenericList<String>finalList = mMobilePlatformFactory.newList();
            for (String name: channelNames){
                // The marker between topic name and subjects becomes "(" and a closing ")" is
                // appended.
                if (mStringUtils.indexOfYInX("!~*~!", name) >= 0){
                    name = mStringUtils.replaceAllOccuarencesOfYWithZInX("!~*~!", "(", name)
                            + ")";
                }
                // Runs of whitespace in each entry are collapsed to single spaces before the
                // entries are joined with ", ".
                finalList.add(mStringUtils.replaceAllByRegexWithYInX("\\s+", " ", name));
            }
            view.setForwardToPreviewLabel(mStringUtils.toCSVString(finalList, ", "));
        } else {
            getView().hideForwardToPreviewLabelAndSendButton();
        }
    }

    public void onForwardToButtonClick() {
        if (selectedItems.isEmpty()) {
            getView().showInfoMessage("Please select any topic to forward.");
            return;
        }
        getView().showInfoMessage("Please wait...");
        // Set before posting, so back navigation is blocked for the whole job.
        forwarding = true;
        new ForwardMessagesJob().post();
    }


    private final class ForwardMessagesJob extends BgAsyncJob{

        @Override
        public final void execute() {
            // Every pair of forwarded message and selected row adds at least one out message; for
            // example, 2 messages and 3 rows give 6, and more when multipart splitting applies.
            IGenericList<OutMessageDTO> finalOutMessages = mMobilePlatformFactory.newList();
            for (MessageDTO messageToForward: messagesToForward){
                for (ForwardToListItemModel item: selectedItems) {
                    MessageDTO newMessage;
                    // Threaded topics get a message that may reply to a selected child row. Other
                    // topics get a standalone copy with fresh attachments.
                    if (item.topicDTO.topic_type == TopicDTO.TOPIC_TYPE_THREADED){
                        newMessage = createMessageForTopic(item, messageToForward);
                    } else {
                        newMessage = createForwardCopy(item, messageToForward);
                    }
                    // Messages carrying attachments start in a state that waits for the attachment
                    // upload.
                    int messageState = MessageDTO.STATUS_SEND_WAITING;
                    TopicDTO topicDTO = item.topicDTO;
                    if (newMessage.typedDTO != null) {
                        MessageTypedDTO typedDTO = newMessage.typedDTO;
                        if (!typedDTO.isEmpty(typedDTO.attachment_list)) {
                            messageState = MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD;
                        }
                    }
                    newMessage.message_state = messageState;
                    // A single timestamp is used for created, received and updated times.
                    newMessage.created_datetime =
                            mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
                    newMessage.received_datetime = newMessage.created_datetime;
                    newMessage.updated_datetime = newMessage.created_datetime;
                    newMessage.topic_uuid = topicDTO.topic_uuid;
                    newMessage.belongsToCurrentContext =
                            ActiveSessionManager.getInstance().belongsToCurrentContext(newMessage);
                    newMessage.belongsToCurrentTopic =
                            ActiveSessionManager.getInstance().belongsToCurrentTopic(
                                    newMessage.topic_uuid
                            );
                    OutMessageDTO outMessageDTO =
                            new OutMessageDTO(topicDTO, newMessage);
                    // For a multipart message only the last part gets addNotify; a single message
                    // is flagged itself.
                    if (MessageModel.getInstance().isMultipartableMessage(newMessage)){
                        IGenericList<OutMessageDTO> outMessages =
                                MessageModel.getInstance().newMultipartOutMessage(outMessageDTO);
                        outMessages.get(outMessages.size() - 1).addNotify = true;
                        finalOutMessages.addAll(outMessages);
                    } else {
                        outMessageDTO.addNotify = true;
                        finalOutMessages.add(outMessageDTO);
                    }
                    // Clears the selection flag on the source message.
                    messageToForward.isSelected = false;
                }
            }
            // Everything goes to the pool in one call after both loops, so nothing is queued if an
            // exception stops the loop early.
            OutMessagePool.getInstance().addList(finalOutMessages);
        }

        @Override
        public void finish() {
            super.finish();
            // Clears the back-navigation block, then returns to the calling view.
            forwarding = false;
            getView().showInfoMessage("Forwarding messages...");
            getView().showCallerView();
        }
    }

    /**
     * Used for threaded topics. A selected child row makes the new message a reply, with
     * parent_message_uuid set to the child's uuid, and it is built as an instant message unless
     * the source is a post. A header row or a post source gives a new post. The typed body is then
     * deep-cloned from the source, and its attachments are not re-created here.
     */
    private MessageDTO createMessageForTopic(ForwardToListItemModel item, MessageDTO message) {
        MessageTypedDTO msgTypedDTO;
        msgTypedDTO = MessageModel.getInstance().getResolvedTypedDTO(message);
        MessageDTO msg;
        if (item.type == ForwardToListItemModel.TOPIC_ITEM_TYPE_DATA &&
                !msgTypedDTO.isInstanceOf(MessageTypePostDTO.class)){
            msg = MessageModel.getInstance().newInstantMessage(
                    item.topicDTO,
                    item.messageDTO,
                    null,
                    MessageModel.getInstance().newMessageTypeIMDTO()
            );
        } else {
            msg = MessageModel.getInstance().newPostMessageDTO(item.topicDTO);
        }
        if (item.type == ForwardToListItemModel.TOPIC_ITEM_TYPE_DATA){
            msg.parent_message_uuid = item.messageDTO.message_uuid;
        }
        // Exceptions from cloning or populating are printed, and the partly built message is still
        // returned and queued.
        try {
            msg.typedDTO =
                    msgTypedDTO.deepClone();
            populateMessageLists(msg, item.topicDTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * For post-typed messages only, the mood, read and delivered lists are reset, and sent_list
     * becomes the topic's subscribers minus the current member; for example, subscribers [a, me,
     * b] give [a, b].
     */
    private void populateMessageLists(MessageDTO message, TopicDTO topic){
        if (message.typedDTO.isInstanceOf(MessageTypePostDTO.class)) {
            MessageTypePostDTO typePostDTO =
                    (MessageTypePostDTO) message.typedDTO;
            typePostDTO.mood_list = mMobilePlatformFactory.newList();
            typePostDTO.read_list = mMobilePlatformFactory.newList();
            typePostDTO.delivered_list = mMobilePlatformFactory.newList();
            String memberUuid = ActiveSessionManager.getInstance().getCurrentContext().user
                    .member_uuid;
            IGenericList<String> subscribedMembers = mMobilePlatformFactory.newList();
            for (String uuid : topic.subscribed_member_uuid_list) {
                if (!mStringUtils.areXAndYEqual(uuid, memberUuid)) {
                    subscribedMembers.add(uuid);
                }
            }
            typePostDTO.sent_list = subscribedMembers;
        }
    }

    /**
     * Used for non-threaded topics: an IM source becomes a new instant message with no parent, any
     * other source a post. The typed body is cloned, and every attachment is swapped for a fresh
     * upload copy.
     */
    private MessageDTO createForwardCopy(
            final ForwardToListItemModel item,
            MessageDTO message
    ) {
        MessageTypedDTO msgTypedDTO;
        msgTypedDTO = MessageModel.getInstance().getResolvedTypedDTO(message);
        MessageDTO msg;
        if (msgTypedDTO.isInstanceOf(MessageTypeImDTO.class)){
            msg = MessageModel.getInstance().newInstantMessage(
                    item.topicDTO,
                    null,
                    null,
                    MessageModel.getInstance().newMessageTypeIMDTO()
            );
        } else {
            msg = MessageModel.getInstance().newPostMessageDTO(item.topicDTO);
        }
        try {
            msg.typedDTO =
                    msgTypedDTO.deepClone();
            if (msg.typedDTO.attachment_list != null) {
                MessageTypedDTO typedDTO = msg.typedDTO;
                final IGenericList<AttachmentDTO> list = mMobilePlatformFactory.newList();
                // Each attachment is copied into a new list, which then replaces the cloned
                // attachment list.
                typedDTO.synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {
                    @Override
                    public boolean item(Object attachment) {
                        list.add(copyAttachmentForForward((AttachmentDTO) attachment));
                        return false;
                    }
                });
                typedDTO.setattachment_list(list);
            }
            populateMessageLists(msg, item.topicDTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Gives the clone a new random uuid, no url or sync handle, zero progress and an upload sync
     * state, so it is uploaded anew. If deepClone throws a RuntimeException, the original
     * attachment is returned unchanged.
     */
    private AttachmentDTO copyAttachmentForForward(AttachmentDTO dto) {
        AttachmentDTO copied = dto;
        try {
            copied = dto.deepClone();
            copied.attachment_uuid = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
            copied.attachment_url = null;
            copied.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;
            copied.third_party_sync_handle = null;
            copied.bytesCurrent = 0;
            copied.bytesTotal = 0;
            copied.loaded_with_sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;
            copied.sync_type = AttachmentDTO.SYNC_TYPE_UPLOAD;
            return copied;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return copied;
        }
    }

    @Override
    public void onEvent(IEvent event) {
        // Events are ignored once the presenter is being destroyed or has no view.
        if (mIsDestroying || getView() == null) return;
        super.onEvent(event);
        if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)){
            NetResponseProcessingCompletedEvent netResponseEvent =
                    (NetResponseProcessingCompletedEvent) event;
            // Only P2P entity-change responses are handled here, and their result is treated as a
            // TopicDTO.
            if (mStringUtils.isXContainsY(netResponseEvent.mRequestType,
                    "REQUEST_TYPE_P2P_ENTITY_CHANGE")){
                TopicDTO topicDTO = (TopicDTO) netResponseEvent.mProcessedResultDTO;
                String currentMemberUuid =
                        ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
                // For a non-deleted topic already listed, access is lost when the current member
                // appears in its unsubscribed list; a deletion skips straight to removal.
                if (!mStringUtils.areXAndYEqual(
                                topicDTO.CRUDOperation, "D"
                        )
                ){
                    boolean lostAccess = false;
                    for (ForwardToListItemModel item: allItems){
                        if (mStringUtils.areXAndYEqual(item.topicDTO.topic_uuid,
                                topicDTO.topic_uuid)){
                            if (topicDTO.unsubscribed_member_uuid_list != null &&
                                    topicDTO.unsubscribed_member_uuid_list
                                            .contains(currentMemberUuid)){
                                lostAccess = true;
                            }
                            break;
                        }
                    }
                    if (!lostAccess) {
                        // A topic that is still accessible is added only if the member has comment
                        // access; in every case the handler returns here, so removal runs only on
                        // deletion or lost access.
                        if ((TopicModel.getInstance()).isUserHavingCommentAccess(topicDTO)){
                            ForwardToListItemModel headerItem =
                                    new ForwardToListItemModel(topicDTO.topic_display_name,
                                            null,
                                            ForwardToListItemModel.TOPIC_ITEM_TYPE_HEADER,
                                            topicDTO);
                            boolean hasChanges = false;
                            // The rebuild comes first, so displayedItems mirrors allItems before
                            // the new header is appended to any list that lacks it; the view is
                            // refreshed only if something was added.
                            rebuildDisplayedItems(headerItem);
                            if (!allItems.contains(headerItem)){
                                allItems.add(headerItem);
                                hasChanges = true;
                            }
                            if (!topicItems.contains(headerItem)){
                                topicItems.add(headerItem);
                                hasChanges = true;
                            }
                            if (!displayedItems.contains(headerItem)){
                                displayedItems.add(headerItem);
                                hasChanges = true;
                            }
                            if (hasChanges) {
                                showDisplayedItems();
                            }
                        }
                        return;
                    }
                }
                // Topic deleted or current member unsubscribed: drop it from every list
                ForwardToListItemModel topicToRemove = null;
                for (ForwardToListItemModel item: allItems){
                    if (mStringUtils.areXAndYEqual(item.topicDTO.topic_uuid,
                            topicDTO.topic_uuid)){
                        topicToRemove = item;
                        break;
                    }
                }
                if (topicToRemove != null) {
                    allItems.remove(topicToRemove);
                    // Gathers the topic's header and child rows from topicItems, since the header
                    // is stored there as well.
                    IGenericList<ForwardToListItemModel> childrenToRemove =
                            mMobilePlatformFactory.newList();
                    for (ForwardToListItemModel item: topicItems){
                        if (mStringUtils.areXAndYEqual(item.topicDTO.topic_uuid,
                                topicToRemove.topicDTO.topic_uuid)){
                            childrenToRemove.add(item);
                        }
                    }
                    // The rebuild runs after the header leaves allItems, so the header is already
                    // absent; the topic's rows are then removed from topicItems, the selection and
                    // the displayed list.
                    rebuildDisplayedItems(topicToRemove);
                    for (ForwardToListItemModel child: childrenToRemove){
                        topicItems.remove(child);
                        selectedItems.remove(child);
                        displayedItems.remove(child);
                    }
                    // Removing selected rows can change or empty the preview label, so it is
                    // rebuilt.
                    updatePreviewLabel();
                    showDisplayedItems();
                    getView().showInfoMessage("You're no longer have access to " + topicDTO.topic_display_name);
                }
            }
        }
    }

    private void showDisplayedItems() {
        getView().setDataModel(displayedItems);
    }

    private void unsubscribeFromEvents(){
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME,
                this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a forward job is running.
        if (forwarding) return;
        if (getView() == null) return;
        // Unsubscribes before returning to the caller view, so no topic events reach this
        // presenter afterwards.
        unsubscribeFromEvents();
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Drops the subscription and all list references; the lists are null from here on.
        unsubscribeFromEvents();
        messagesToForward = null;
        topicItems = null;
        allItems = null;
        displayedItems = null;
        searchPhrase = null;
        filteredItems = null;
        expandedHeader = null;
        selectedItems = null;
        super.onDestroy();
    }
}
