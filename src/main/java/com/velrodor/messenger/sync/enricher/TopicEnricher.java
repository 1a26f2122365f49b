package com.velrodor.messenger.sync.enricher;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.TopicModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Static helpers that fill derived TopicDTO fields in place: topic_path, latestMessage,
 * updated_datetime and the ACTION_SET_READ_UNREAD_STATE flag of personalised_action.
 */
public class TopicEnricher {

	/**
	 * Mutates dto directly. The inbox read, and possibly a synchronous reload, run on the calling
	 * thread.
	 */
	public static void enrich(TopicDTO dto){

        //------------------------------------------------------------------------------------- generate inbox path if not generated yet
        String topic_path = dto.topic_path;
        IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();
        // A path containing the text "null" anywhere is treated the same as a missing one.
        if(stringUtils.isNullOrEmpty(topic_path) || stringUtils.isXContainsY(topic_path, "null")){
            topic_path = "chat/room/" + dto.topic_path + "/inbox";
            dto.topic_path = topic_path;
        }

        //------------------------------------------------------------------------------------------------------- set latest message
        IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        // The cast assumes the platform DAO factory is a MessagingDAOFactory; any other factory
        // throws ClassCastException.
        MessagingDAOFactory mDataAccessObjectFactory = (MessagingDAOFactory) mobilePlatformFactory.getDAOFactory();
        // This overwrites any message already held in latestMessage and may set it to null when
        // the inbox has no record.
        dto.latestMessage = mDataAccessObjectFactory.getInboxDAO().getRecord(dto.topic_uuid, dto.topic_path);

        //------------------------------------------- message in STATUS_TYPING: reload the inbox message once it is older than two minutes
        if(dto.latestMessage!=null && dto.latestMessage.message_state == MessageDTO.STATUS_TYPING){

            //---------------------------------------------------------------------------------------------------- start listening interest
            ActiveSessionManager.getInstance().startListeningDisconnectedInterestAbout(dto.latestMessage.from_uuid);

            //----------------------------------------------------------------------------------------------------------- get current time
            long currentTimeMills = mobilePlatformFactory.newDateTime().getTimeInMilliseconds();

            // 120000L is two minutes in milliseconds. Example: created_datetime 1,000,000 and now
            // 1,130,000 gives a cut-off of 1,010,000, so the message is older and is reloaded. A
            // message created at 1,020,000 would wait.
            if(dto.latestMessage.created_datetime < (currentTimeMills-120000L)){

                TopicModel.getInstance().loadInboxMessageSynchronously(dto);
                // If the reload leaves latestMessage null, updated_datetime falls back to the
                // topic's creation time.
                if(dto.latestMessage==null)
                    dto.updated_datetime = dto.created_datetime;
            }

        }

        //---------------------------------------------------------------------------------------------------------------- normal message
        else{

            // Precedence is the latest message time, then an already non-zero updated_datetime,
            // then created_datetime.
            if(dto.latestMessage!=null)
                dto.updated_datetime = dto.latestMessage.created_datetime;
            else if(dto.updated_datetime==0)
                dto.updated_datetime = dto.created_datetime;

            //----------------------------------------------------------------------------------------------- add new message unread flag
            if(dto.latestMessage!=null && dto.latestMessage.topic_message_unread_count>0 && !TopicModel.getInstance().isTopicUnread(dto)){

                // toggleIn flips the flag rather than setting it. The isTopicUnread guard stops a
                // second pass from clearing a mark it set earlier.
                dto.personalised_action = BitUtil.toggleIn(dto.personalised_action, TopicDTO.ACTION_SET_READ_UNREAD_STATE);
            }


        }




	}

    /**
     * Unlike enrich, this method takes a message which is passed in as a parameter to preload in memory.
     */
    public static void enrichLatestMessage(TopicDTO topicDTO, MessageDTO messageDTO ){

        topicDTO.latestMessage = messageDTO;
        // Unlike enrich, this always overwrites updated_datetime, even when it already holds a
        // non-zero value.
        topicDTO.updated_datetime = (messageDTO==null) ? topicDTO.created_datetime : messageDTO.created_datetime;

        //---------------------------------------------------------------------------------------------- case 1 - so called unread state
        if(topicDTO.latestMessage!=null && topicDTO.latestMessage.topic_message_unread_count>0 && !TopicModel.getInstance().isTopicUnread(topicDTO)){
            topicDTO.personalised_action = BitUtil.toggleIn(topicDTO.personalised_action, TopicDTO.ACTION_SET_READ_UNREAD_STATE);
        }
        //-------------------------------------------------------------------------------------------- case 2 - previously unread but now read
        else if((topicDTO.latestMessage==null || topicDTO.latestMessage.topic_message_unread_count==0) && TopicModel.getInstance().isTopicUnread(topicDTO)){
            // This branch flips the same flag back when no unread count remains but the topic
            // still reads as unread. With case 1 it keeps the flag in step with
            // topic_message_unread_count.
            topicDTO.personalised_action = BitUtil.toggleIn(topicDTO.personalised_action, TopicDTO.ACTION_SET_READ_UNREAD_STATE);
        }

    }





    /**
     * Keeps the existing personalised action when the updated topic came from a server sync
     */
    public static void enrichWhileUpdating(TopicDTO oldTopicDTO, TopicDTO newTopicDTO){

        // Only server-synced updates take the old value; a local update keeps its own
        // personalised_action. oldTopicDTO must be non-null when isSyncedFromServer is set.
        if(newTopicDTO.isSyncedFromServer)
            newTopicDTO.personalised_action = oldTopicDTO.personalised_action;
    }
	
}
