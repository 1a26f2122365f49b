/*
 * Presents the details of one chat message: its sender, the sender's mobile number and, in
 * one-to-one conversations, when it was delivered and seen or read. The caller passes the message
 * through loadWith. When dependencies resolve, the topic is taken from the active conversation
 * context, the sender record is filled in from the DAO if missing, and the view is populated.
 * Attachment callbacks are forwarded to MessageModel together with that topic.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.datatype.ICalendar;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.ConversationContext;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.views.IChatMessageView;
import com.velrodor.messenger.views.IGalleryItemActionListener;

public class ChatMessageController extends Presenter<IChatMessageView> implements IGalleryItemActionListener {

    //input
    private MessageDTO messageDTO;
    /**
     * Filled from the current conversation context on first resolution and reused afterwards; the
     * attachment callbacks pass it along.
     */
    private TopicDTO topicDTO;


    public ChatMessageController(IChatMessageView iView) {
        super(iView);
    }

    /**
     * Must be called before onDependenciesResolved, which dereferences the message without a null
     * check.
     */
    public void loadWith(MessageDTO messageDTO) {
        this.messageDTO = messageDTO;
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        if (topicDTO == null) {
            ConversationContext context = ActiveSessionManager.getInstance().getCurrentContext();
            if (context.isEmpty()) {
                //autoConnect to a context if possible
                ActiveSessionManager.getInstance().autoConnect();
            }
            // loadContext runs whether or not a connection was attempted, and its topicDTO becomes
            // this controller's topic.
            context.loadContext();
            this.topicDTO = context.topicDTO;
        }

        // The lookup runs only when a sender id exists and no record is attached yet; the result
        // is stored on the message object itself, so a second resolution skips the lookup.
        if (messageDTO.from_uuid != null && messageDTO.fromUser == null) {
            MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
            messageDTO.fromUser = daoFactory.getMemberShortInfoDAO().getAsMemberRecord(messageDTO.from_uuid, messageDTO.topic_uuid);
        }

        getView().setTitleWith("Chat Message Info");
        getView().setModel(messageDTO);

        // A 1-to-1 conversation shows the seen and delivered rows. Messages with attachments are
        // labelled "Read" and all others "Seen".
        if (topicDTO.conversation_type == TopicDTO.CONVERSATION_TYPE_1_TO_1) {
            getView().showSeenAndDeliveredRows();

            String dateTimeLabel = formatDateTime(messageDTO.read_datetime);
            if (messageDTO.typedDTO.attachment_list != null && !messageDTO.typedDTO.attachment_list.isEmpty()) {
                getView().setSeenOrReadTimeLabel("Read", dateTimeLabel);
            } else {
                getView().setSeenOrReadTimeLabel("Seen", dateTimeLabel);
            }

            dateTimeLabel = formatDateTime(messageDTO.delivered_datetime);
            getView().setDeliveredTimeLabel(dateTimeLabel);
        } else {
            getView().hideSeenAndDeliveredRows();
        }

        getView().setMobileNumberLabel(messageDTO.from_mobile);
    }

    /**
     * A timestamp of zero or less means the event has not happened, so a message never read gives
     * "---". A positive millisecond value is formatted as day, full month name and 12-hour time.
     */
    private String formatDateTime(long dateTimeMillis) {
        if (dateTimeMillis > 0) {
            ICalendar calendar = mMobilePlatformFactory.newCalendar(null, null);
            calendar.setDateTimeMillis(dateTimeMillis);
            return calendar.getDateTimeLabel("dd MMMM, hh:mm");
        }
        return "---";
    }

    @Override
    public void onAttachmentActionClick(AttachmentDTO attachment, MessageDTO message) {
        MessageModel.getInstance().onUserAttachmentAction(attachment, message, topicDTO);
    }

    @Override
    public void onGalleryPageChange(MessageDTO message, int index) {
        // The gallery page index is stored on the message object itself rather than in the
        // controller.
        message.typedDataCurrentPageIndex = index;
    }

    @Override
    public void onAttachmentDeleteClick(AttachmentDTO attachment, MessageDTO message) {
        MessageModel.getInstance().onUserDeletedAttachmentAction(attachment, message, topicDTO);
    }

    public void onAttachmentClick(AttachmentDTO attachment) {
        getView().showAttachmentView(attachment);
    }
    
    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }

        // The shared context's info-mode marker is cleared before switching back to the chat list.
        ActiveSessionManager.getInstance().getCurrentContext().inInfoModeForMessage = null;
        getView().showChatListView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
