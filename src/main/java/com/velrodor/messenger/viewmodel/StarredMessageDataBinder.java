/*
 * Fills one starred-message list row from a MessageDTO passed as the first bind parameter. It tags
 * the view with the DTO and looks up the sender record if it has not been resolved yet. It then
 * sets the topic name and hands the message body to the nested typed-message view's own binder.
 * Last it sets the creation time, the selection background, and the sender name, role and avatar.
 * Sender details come from the resolved member record when there is one, and otherwise from the
 * stored display name.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.ConversationContext;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.views.IStarredMessageBindView;

public class StarredMessageDataBinder extends DataBinder<IStarredMessageBindView> {
	public StarredMessageDataBinder(IStarredMessageBindView view) {
		super(view);
	}

	@Override
	public boolean onBind(Object... params) throws VanilaException {
		// Only params[0] is read. An empty array throws an index exception, and a non-MessageDTO
		// argument throws a ClassCastException.
		MessageDTO messageDTO = (MessageDTO) params[0];

		getView().addTag(messageDTO); // adding tag for reference

		// The looked-up record is stored on the DTO itself, so a later bind of the same DTO skips
		// the lookup. If the lookup yields null, the else branch below still covers the row.
		if(messageDTO.from_uuid != null && messageDTO.fromUser == null) {
			MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
			messageDTO.fromUser = daoFactory.getMemberShortInfoDAO().getAsMemberRecord(messageDTO.from_uuid, messageDTO.topic_uuid);
		}

		// The topic comes from the shared ConversationListModel singleton, keyed by the message's
		// topic uuid.
		TopicDTO topicDTO = ConversationListModel.getInstance().getTopicFor(messageDTO.topic_uuid);
		getView().setStarredMessageTopicName(topicDTO.topic_display_name);
		// The same DTO is bound again by the inner view's binder, which draws the message content.
		getView().getTypedMessageView().getDataBinder().onBind(messageDTO);

		ICalendar calendar = mMobilePlatformFactory.newCalendar(null,null);
		calendar.setDateTimeMillis(messageDTO.created_datetime);
		String stringTime = calendar.getDateTimeLabel("hh:mm a");
		// The background depends only on isSelected, so binding the row again after a selection
		// change updates the highlight.
		String viewBackground = messageDTO.isSelected ? "#aaC3F7ED" : "#00000000";
		getView().setViewBackground(viewBackground);
		getView().setUpdatedTime(stringTime);

		ConversationContext currentContext = ActiveSessionManager.getInstance().getCurrentContext();
		final String loggedInUserMemberUUID = currentContext.user.member_uuid;
		boolean isChatListItemOfLoggedInUser = false;
		// The comparison runs only for a resolved sender, so an unresolved sender always counts as
		// someone else.
		if(messageDTO.fromUser != null)
			isChatListItemOfLoggedInUser = mStringUtils.areXAndYEqual(loggedInUserMemberUUID, messageDTO.fromUser.member_uuid);

		if(messageDTO.fromUser != null) {
			if(isChatListItemOfLoggedInUser) {
				getView().setFromUserName("You");
				// Own messages take the role from the session's send-as role, not from
				// from_role_id.
				getView().setFromUserRole(currentContext.userSendAsRole.role_label);
			} else {
				getView().setFromUserName(messageDTO.fromUser.member_display_name);
				// map the sender's role id to a role label, falling back to the member type label
				String userRoleText = null;
				// Worked cases: an id of 14 gives "Staff". An id of 7 matches no case and gives
				// the sender's member_type_label.
				switch(messageDTO.from_role_id) {
					case 3:
					case 8:
						userRoleText = "Admin";
						break;
					case 2:
					case 14:
						userRoleText = "Staff";
						break;
					case 4:
						userRoleText = "Falcon";
						break;
					case 1:
					case 5:
						userRoleText = "Guardian";
						break;
					default:
						userRoleText = messageDTO.fromUser.member_type_label;
						break;
				}
				getView().setFromUserRole(userRoleText);
			}

			ImageBinder.bind(messageDTO.fromUser.member_image_attachment, getView());
		}else{
			// With no resolved sender the stored display name is set, the role is cleared and the
			// image falls back to the default avatar.
			getView().setFromUserName(messageDTO.from_display_name);
			getView().setFromUserRole("");
			ImageBinder.bind(null, getView());
		}
		// Every path returns false.
		return false;
	}
}
