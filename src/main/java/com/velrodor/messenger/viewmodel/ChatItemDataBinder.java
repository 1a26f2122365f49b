/*
 * Binds a chat message to its list row, using the previous message to decide whether to show the
 * sender row and the date row. onBind takes four parameters (message, previous message and two
 * flags) or three (no previous message) and passes them to bindMessage. bindMessage sets the tag,
 * time, selection background, alignment, message state icon, favourite icon and progress, and
 * hands the typed body to the nested message view's binder. bindDateRow reuses bindMessage's
 * calendar and shows a date header only when the day differs from the previous message.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.locale.Resource;
import com.tortalia.core.util.AbsoluteOrRelativeDateFormatter;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.views.IChatItemBindView;

public class ChatItemDataBinder extends DataBinder<IChatItemBindView> {
    public ChatItemDataBinder(IChatItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) throws VanilaException {
        // With any other parameter count nothing is bound, and the method still returns false.
        if(params.length == 4){
            MessageDTO srcMessageDTO = (MessageDTO)params[0];
            MessageDTO previousMessageDTO = (MessageDTO)params[1];
            boolean firstVisiblePosition = ((Boolean)params[2]).booleanValue();
            boolean containerActivated = ((Boolean)params[3]).booleanValue();
            bindMessage(srcMessageDTO, previousMessageDTO, firstVisiblePosition, containerActivated);

        }else if(params.length == 3){
            MessageDTO srcMessageDTO = (MessageDTO)params[0];
            boolean firstVisiblePosition = ((Boolean)params[1]).booleanValue();
            boolean containerActivated = ((Boolean)params[2]).booleanValue();
            bindMessage(srcMessageDTO, null, firstVisiblePosition, containerActivated);

        }

        return false;
    }

    private void bindMessage(MessageDTO srcMessageDTO, MessageDTO previousMessageDTO,
                                   boolean firstVisiblePosition, boolean containerActivated)
            throws VanilaException {

        getView().addTag(srcMessageDTO);

        // One calendar serves this message and, in bindDateRow, the previous one. bindDateRow
        // overwrites its time, so both labels for this message are computed first.
        ICalendar messageCalendar = mMobilePlatformFactory.newCalendar(null, null);


        messageCalendar.setDateTimeMillis(srcMessageDTO.created_datetime);

        // Day label compared with the previous message's day; e.g. messages at 09:10 and 17:45 on
        // the same day give equal labels, so the date row is hidden.
        String srcItemCreatedDateString = messageCalendar.getDateTimeLabel("MMM dd, yyyy");
        String srcItemCreatedTimeString = messageCalendar.getDateTimeLabel("hh:mm a");

        // Requires an active session context with a user; the sender comparisons below use this
        // member id.
        String currentMemberUUID = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
        
        // Consecutive messages from the same sender hide the sender row, but the date row is still
        // checked, so a new day still gets its header.
        if(previousMessageDTO != null
                && mStringUtils.areXAndYEqual(previousMessageDTO.from_uuid, srcMessageDTO.from_uuid))
        {
            //previous one belongs to same user
            getView().hideFromRow();

            bindDateRow(srcMessageDTO, previousMessageDTO, messageCalendar, srcItemCreatedDateString);
        }
        else
        {
            //previous one belongs to different user
            getView().showFromRow();

            bindDateRow(srcMessageDTO, previousMessageDTO, messageCalendar, srcItemCreatedDateString);

            // The current user's own messages are labelled "You" instead of a display name.
            if (mStringUtils.areXAndYEqual(srcMessageDTO.from_uuid,currentMemberUUID)) {
                getView().setFromContactLabel("You");
            }else {
                getView().setFromContactLabel(srcMessageDTO.from_display_name);
            }
        }

        getView().setTimeLabel(srcItemCreatedTimeString);

        // The background is fully transparent unless the message is selected, which applies a
        // translucent tint.
        String bgColor = "#00000000";
        if(srcMessageDTO.isSelected)
        {
            bgColor = "#aaC3F7ED";
        }
        getView().setViewBackground(bgColor);

        if (mStringUtils.areXAndYEqual(srcMessageDTO.from_uuid, currentMemberUUID)) {

            getView().setListItemRightAlignmentAndBackground();
            //Message state icon
            Resource messageStateIcon = null;
            // A state not listed here leaves the icon null, and it is passed to the view that way.
            switch (srcMessageDTO.message_state) {
                case MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD:
                case MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION:
                case MessageDTO.STATUS_SEND_WAITING:
                    messageStateIcon = new Resource(R.drawable.ic_schedule_black_18dp,
                            "ic_schedule_black_18dp",
                            "drawable");
                    break;
                case MessageDTO.STATUS_SENT:
                    messageStateIcon = new Resource(R.drawable.ic_done_black_18dp,
                            "ic_done_black_18dp",
                            "drawable");
                    break;
                case MessageDTO.STATUS_DELIVERED:
                case MessageDTO.STATUS_RECEIVED_OR_UNREAD:
                    messageStateIcon = new Resource(R.drawable.ic_done_all_black_18dp,
                            "ic_done_all_black_18dp",
                            "drawable");
                    break;
                // READ uses the same double-check icon as DELIVERED; only the color chosen below
                // tells them apart.
                case MessageDTO.STATUS_READ:
                    messageStateIcon = new Resource(R.drawable.ic_done_all_black_18dp,
                            "ic_done_all_black_18dp",
                            "drawable");
                    break;
            }
            String messageStateIconColor = "#757575";

            // Color precedence is READ, then SEND_WAITING_FOR_USER_INTERACTION, then messages with
            // attachments, and the rest keep the default. typedDTO must be non-null here.
            if (srcMessageDTO.message_state == MessageDTO.STATUS_READ) {
                messageStateIconColor = "#00BCD4";
            }else if(srcMessageDTO.message_state == MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION){
                messageStateIconColor = "#F44336";
            }else if(srcMessageDTO.typedDTO.attachment_list != null && srcMessageDTO.typedDTO.attachment_list.size() > 0){
                messageStateIconColor = "#FFFFFF";
            }
            //bind message state icon
            getView().setAndShowMessageStateIconWithResId(messageStateIcon,
                    messageStateIconColor);
        } else {
            // Messages from other senders are left-aligned and never show a state icon.
            getView().setListItemLeftAlignmentAndBackground();
            getView().hideMessageStateIcon();
        }


        // personalised_action is a bit mask: the favourite icon shows whenever all bits of
        // ACTION_SET_FAVOURITE are set, whatever other flags are present.
        if((srcMessageDTO.personalised_action & MessageDTO.ACTION_SET_FAVOURITE)
                == MessageDTO.ACTION_SET_FAVOURITE)
        {
            getView().showFavouriteIcon();
        }
        else
        {
            getView().hideFavouriteIcon();
        }

        //now bind common data
        getView().getTypedMessageView().getDataBinder().onBind(srcMessageDTO);

        //now for progress bar bind
        getView().showProgress(firstVisiblePosition && containerActivated);
    }

    /**
     * Builds the header label with a relative-or-absolute formatter, and hides the header when the
     * previous message has the same MMM dd, yyyy label.
     */
    private void bindDateRow(MessageDTO srcMessageDTO,
                             MessageDTO previousMessageDTO,
                             ICalendar messageCalendar,
                             String srcItemCreatedDateString){

        String srcItemCreatedDateFormattedString = new AbsoluteOrRelativeDateFormatter().format(srcMessageDTO.created_datetime);


        // Formatter output that contains AM or PM is treated as a same-day result and shown as
        // TODAY.
        if(mStringUtils.isXContainsY(srcItemCreatedDateFormattedString, "AM")
                || mStringUtils.isXContainsY(srcItemCreatedDateFormattedString, "PM")){
            srcItemCreatedDateFormattedString = "TODAY";
        }


        // With no previous message, as in the three-parameter call, the header is always shown.
        if(previousMessageDTO != null){
            messageCalendar.setDateTimeMillis(previousMessageDTO.created_datetime);
            String previousItemCreatedDateString = messageCalendar.getDateTimeLabel("MMM dd, yyyy");

            if(mStringUtils.areXAndYEqual(srcItemCreatedDateString, previousItemCreatedDateString)){
                getView().hideDateRow();
            }else{
                getView().showDateRow(srcItemCreatedDateFormattedString);
            }

        }else{
            getView().showDateRow(srcItemCreatedDateFormattedString);
        }
    }
}
