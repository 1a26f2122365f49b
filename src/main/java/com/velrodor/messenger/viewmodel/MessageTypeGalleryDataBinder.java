/*
 * Binds one message into a gallery view. It fills the subject, the body and, for a reply, a quoted
 * parent block, then hands the attachment list and a start page to the view and shows paging
 * controls when there is more than one item. onBind enriches the message's typedDTO when it is
 * missing and stops early if that still yields nothing. launchMode, set through setLaunchMode
 * before binding, makes starred replies prefix the parent's subject. computeStartIndex picks the
 * first page when none is stored, and buildMessageBody turns the typed DTO's body into spannable
 * text.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.util.SpannableStringUtil;
import com.velrodor.messenger.views.IMessageTypeGalleryBindView;

public class MessageTypeGalleryDataBinder extends DataBinder<IMessageTypeGalleryBindView> {
    public static final int LAUNCH_MODE_DEFAULT = 0;
    public static final int LAUNCH_MODE_STARRED = 1;

    /**
     * Stays LAUNCH_MODE_DEFAULT unless setLaunchMode is called; only LAUNCH_MODE_STARRED changes
     * how subjects and bodies are built.
     */
    private int launchMode = LAUNCH_MODE_DEFAULT;

    public MessageTypeGalleryDataBinder(IMessageTypeGalleryBindView view) {
        super(view);
    }

    public void setLaunchMode(int mLaunchMode){
        launchMode = mLaunchMode;
    }

    @Override
    public boolean onBind(Object... args) {
        MessageDTO messageDTO = (MessageDTO) args[0];

        getView().setMessageDTO(messageDTO);

        String currentMemberUUID = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
        // True when the signed-in member sent this message; it is passed to every setMessageBody
        // call and to the parent block.
        boolean fromCurrentMember = mStringUtils.areXAndYEqual(messageDTO.from_uuid, currentMemberUUID);


        // Nothing below can run without a typedDTO. If enrichment cannot supply one, the bind
        // returns before the subject, body or gallery are set.
        if(messageDTO.typedDTO == null){
            MessageTypeEnricher.enrichMessageDTO(messageDTO);
            if(messageDTO.typedDTO == null)
                return false;
        }


        if (messageDTO.typedDTO.isInstanceOf(MessageTypePostDTO.class)) {

            MessageTypePostDTO typedDTO = (MessageTypePostDTO) messageDTO.typedDTO;
            // For a starred reply the parent record is read, and the subject becomes the parent
            // subject, a colon, then the reply's own subject; for example, Plans and Re give Plans
            // : Re.
            if(launchMode == LAUNCH_MODE_STARRED && (!mStringUtils.isNullOrEmpty(messageDTO.parent_message_uuid))){

                /*-Starred header, fetch parent message to resolve subject*/
                MessageDTO parent = ((MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory())
                        .getMessageDAO().getRecord(messageDTO.parent_message_uuid, 2);
                // The parent's typedDTO is cast to the post type, so this path expects the parent
                // to be a post.
                MessageTypePostDTO parentPostDTO = (MessageTypePostDTO)parent.typedDTO;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(parentPostDTO.subject);
                stringBuilder.append(" : ").append(typedDTO.subject);
                getView().setMessageSubject(stringBuilder.toString());
            }else {
                getView().setMessageSubject(typedDTO.subject);
            }

            getView().hideParentMessageLayout();
            ISpannableStringBuilder messageBody = buildMessageBody(messageDTO);
            getView().setMessageBody(messageBody, fromCurrentMember);

        } else if((messageDTO.enclosed_message_data != null)){

            // enclosed_message_data selects this branch, but the quoted block appears only when
            // the enclosed_message object is also set.
            MessageDTO enclosedMessage = messageDTO.enclosed_message;

            getView().hideSubject();
            ISpannableStringBuilder messageBody = buildMessageBody(messageDTO);
            getView().setMessageBody(messageBody, fromCurrentMember);

            if(enclosedMessage != null){
                String currentUUID = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
                // self tests the sender of this message, not of the enclosed one, so it matches
                // fromCurrentMember.
                boolean self = mStringUtils.areXAndYEqual(messageDTO.from_uuid, currentUUID);

                int replyBackgroundId = R.drawable.messenger_reply_layered_list_drawable_selector;
                if(self){
                    replyBackgroundId = R.drawable.messenger_self_reply_layered_list_drawable_selector;
                }

                // The author line reads You for the member's own replies, while the group line
                // always uses the enclosed sender's display name.
                String parentAuthorName = self ? "You" : enclosedMessage.from_display_name;

                String parentAuthorGroupName = enclosedMessage.from_display_name;
                String parentMessage = null;
                if(enclosedMessage.typedDTO instanceof MessageTypePostDTO){
                    MessageTypePostDTO mTypePostDTO = (MessageTypePostDTO)enclosedMessage.typedDTO;
                    parentMessage = mTypePostDTO.body;
                }else {
                    MessageTypeImDTO mTypeImDTO = (MessageTypeImDTO)enclosedMessage.typedDTO;
                    parentMessage = mTypeImDTO.body;
                }

                getView().setAndShowParentMessageLayout(replyBackgroundId,
                        parentAuthorName, parentAuthorGroupName, parentMessage, fromCurrentMember);

                if(enclosedMessage.typedDTO.attachment_list != null
                        && enclosedMessage.typedDTO.attachment_list.size() > 0){
                    ImageBinder.bind(enclosedMessage.typedDTO.attachment_list.get(0),
                            (IMessageTypeGalleryBindView)getView());

                    getView().showActualMessageAttachmentPreview();
                } else {
                    getView().hideActualMessageAttachmentPreview();
                }

            } else {
                getView().hideParentMessageLayout();
                getView().hideActualMessageAttachmentPreview();
            }

        } else {
            /*-Message body without any subject*/
            getView().hideSubject();
            ISpannableStringBuilder messageBody = buildMessageBody(messageDTO);
            getView().setMessageBody(messageBody, fromCurrentMember);
            getView().hideParentMessageLayout();
        }


        /*Gallery*/
        IGenericList list = MessageModel.getInstance().getResolvedTypedDTO(messageDTO).attachment_list;

        // A stored page index above zero is kept as it is; zero lets computeStartIndex choose the
        // start.
        int startIndex = messageDTO.typedDataCurrentPageIndex;

        startIndex = computeStartIndex(list, startIndex);

        ((IMessageTypeGalleryBindView)getView()).setDataModel(list, startIndex, messageDTO);


        // The arrows, the position info and the "of N" total appear only with two or more
        // attachments; for example, five items show of 5.
        if(list != null && list.size() > 1){
            getView().showRightArrow();
            getView().showLeftArrow();
            getView().showGalleryItemsInfo();
            getView().showTotalGalleryItems();

            getView().setTotalItems("of " + list.size());
        } else {
            getView().hideRightArrow();
            getView().hideLeftArrow();
            getView().hideGalleryItemsInfo();
            getView().hideTotalGalleryItems();
        }

        ((IMessageTypeGalleryBindView)getView()).notifyBindingComplete();

        return false;
    }


    /**
     * Returns the stored index unchanged when the list is null or empty or the index is above
     * zero. Otherwise it scans from the front and stops at the first attachment with sync_state 1
     * or sync_type 3, returning that position. If the scan finishes without stopping, it returns
     * the first position whose sync_state is 2 or sync_type is 0, or 0 when there is none. For
     * example, with other types, states 2, 2, 1 give 2, and states 0, 2 give 1.
     */
    private static int computeStartIndex(IGenericList mediaList, int currentPageIndex) {

        if (mediaList == null || mediaList.size() == 0 || currentPageIndex > 0) {
            return currentPageIndex;
        }

        int index = 0;
        int firstCandidateIndex = -1;
        for (int i = 0; i < mediaList.size(); i++) {
            AttachmentDTO attachmentDTO = (AttachmentDTO) mediaList.get(i);
            if (attachmentDTO.sync_state == 1
                    || attachmentDTO.sync_type == 3) {
                break;
            }
            if ((attachmentDTO.sync_state == 2
                    || attachmentDTO.sync_type == 0) && firstCandidateIndex == -1) {
                firstCandidateIndex = index;
            }
            index++;
        }
        // index equals the size only when no element stopped the scan.
        return index == mediaList.size() ? Math.max(firstCandidateIndex, 0) : index;
    }

    /**
     * Builds the message body text.
     */
    private ISpannableStringBuilder buildMessageBody(MessageDTO messageDTO) {

        // Starts empty, and a null or empty body appends an empty string.
        ISpannableStringBuilder body =
                SpannableStringUtil.getNewSpannableStringBuilder("");
        String message = "";
        if(messageDTO.typedDTO.isInstanceOf(MessageTypePostDTO.class)){

            MessageTypePostDTO typedDTO = (MessageTypePostDTO)messageDTO.typedDTO;

            if(!mStringUtils.isNullOrEmpty(typedDTO.body)){
                message = typedDTO.body;
            }
            body.appendString(message);


        } else {

            MessageTypeImDTO typedDTO = (MessageTypeImDTO)messageDTO.typedDTO;

            if(!mStringUtils.isNullOrEmpty(typedDTO.body)){
                message = typedDTO.body;
            }
            // A starred reply reads the parent record and appends the parent subject, " : ", then
            // the raw typed body, before passing the parent subject and the color string to
            // spanText.
            if(launchMode == LAUNCH_MODE_STARRED && (!mStringUtils.isNullOrEmpty(messageDTO.parent_message_uuid))){

                /*-Starred header, fetch parent message to resolve subject*/
                MessageDTO parent = ((MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory())
                        .getMessageDAO().getRecord(messageDTO.parent_message_uuid, 2);
                MessageTypePostDTO parentPostDTO = (MessageTypePostDTO)parent.typedDTO;

                body.appendString(parentPostDTO.subject).appendString(" : ").appendString(typedDTO.body);
                SpannableStringUtil.spanText("#009688", 1, 14, body, parentPostDTO.subject);
            }else {

                body.appendString(message);
            }
        }

        return body;
    }
}
