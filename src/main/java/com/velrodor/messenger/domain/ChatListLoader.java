/*
 * Builds the next page of a chat message list for a topic or, when a parent message is given, for
 * that parent's replies. loadChatList asks the shared MessageCacheBase first, keyed by the parent
 * message uuid or else the topic uuid. On a miss it falls back to the message DAO, either through
 * fetchOlderMessages or through older and newer queries around a jump target. A cache hit may be
 * widened with newer rows by mergeNewerMessages and topped up with older rows. DAO results are
 * written back to the cache under the same key. Threaded top-level lists then get child and unread
 * counts, and a result that overflows the total is trimmed using nested lists from the cache.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MessageDAO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Loads a scrollable chat message list from the message cache and the
 * message DAO, merging and sorting results as needed.
 */
final class ChatListLoader {

    /**
     * Taken from the locator once at construction; it supplies the DAO factory, date times, new
     * lists and the debug-build flag.
     */
    private IMobilePlatformFactory platformFactory;
    /**
     * Every cache read and write in this class goes through this field; setMessageCache can swap
     * it, and later calls then use the new cache.
     */
    private MessageCacheBase messageCache;

    ChatListLoader(MessageCacheBase cache) {
        this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        this.messageCache = cache;
    }

    /**
     * Replaces the MessageCacheBase used to load chat messages.
     */
    final void setMessageCache(MessageCacheBase cache) {
        this.messageCache = cache;
    }

    /**
     * Loads the next messages of a topic or of a parent message, from the cache
     * first and from the database otherwise, or the messages around the message
     * to jump to.
     */
    public final IGenericList<MessageDTO> loadChatList(TopicDTO topic,
                                                 MessageDTO parentMessage,
                                                 IGenericList<MessageDTO> currentList,
                                                 int totalCount,
                                                 MessageDTO jumpToMessage) {
        long start = platformFactory.newDateTime().getTimeInMilliseconds();
        long before = 0;
        MessageDTO lastMessage = null;

        // Paging anchor: the last message of the list already shown and its created time. For the
        // first page they stay null and 0.
        if ((currentList != null) && (currentList.size() > 0)) {
            lastMessage = currentList.get(currentList.size() - 1);
            before = lastMessage.created_datetime;
        }

        // Reads topic.topic_display_name, so topic must be non-null here, as it also must be for
        // the key choice below.
        if (isDebugEnabled() == true) {
            StringBuilder debugMessageBuilder = new StringBuilder();

            debugMessageBuilder.append("CacheDebug : ");
            debugMessageBuilder.append("GetDebug : ");
            debugMessageBuilder.append("loadChatList : ");
            debugMessageBuilder.append("before ");
            debugMessageBuilder.append(before);
            debugMessageBuilder.append(", ");
            debugMessageBuilder.append("size = ");
            debugMessageBuilder.append((currentList == null) ? 0 : currentList.size());
            debugMessageBuilder.append(", ");
            debugMessageBuilder.append("totalRecords ");
            debugMessageBuilder.append(totalCount);
            debugMessageBuilder.append(", ");
            debugMessageBuilder.append("for ");
            debugMessageBuilder.append(topic.topic_display_name);
            debugMessageBuilder.append(" and parent ");
            debugMessageBuilder.append(MessageModel.getInstance().getPreviewPayload(parentMessage));

            System.out.println(debugMessageBuilder.toString());
        }

        IGenericList<MessageDTO> resultList = null;

        // fetchFromDb marks a cache hit that may still need older rows from the DAO.
        // fetchNestedList asks for the cache's nested lists at the end so the result can be
        // trimmed.
        boolean fetchFromDb = false;
        boolean fetchNestedList = false;

        /* split 2 parts, 1 - from neighborhood 2 - if required fetch from Db */

        String key = (parentMessage != null)?parentMessage.message_uuid:topic.topic_uuid;

        if (jumpToMessage == null) {
            // Normal paging: the cache is asked for the list that follows lastMessage under this
            // key.
            resultList = messageCache.getMessageList(key, lastMessage);

            if ((resultList == null) || (resultList.isEmpty() == true)) {
                // Cache miss: the DAO gives rows older than lastMessage, or the newest rows when
                // there is no anchor.
                resultList = fetchOlderMessages(topic, parentMessage, lastMessage);

                // A null DAO result while records are expected is left to the nested-list step.
                // Otherwise the result is stored under key, including a null one when totalCount
                // is 0 or below.
                if ((resultList == null) && (totalCount > 0)) {
                    fetchNestedList = true;
                }
                else {
                    if ((isDebugEnabled() == true) && (resultList != null)) {
                        System.out.println("CacheDebug : GetDebug : db result " + resultList.size());
                    }

                    messageCache.putMessageList(key, resultList);
                }
            }
            else {
                if (isDebugEnabled() == true) {
                    System.out.println("CacheDebug : GetDebug : cache result " + resultList.size());
                }

                /* we have got result from cache, before returning check for neighborhood requirements */
                if (lastMessage == null) {
                    // On the first page, the cached list is extended with any newer DAO rows
                    // before the top-up check.
                    resultList = mergeNewerMessages(topic, parentMessage, resultList, key);
                    if (isDebugEnabled() == true) {
                        System.out.println("CacheDebug : GetDebug : revised cache result - 1 :" + resultList.size());
                    }
                }
                // Every cache hit goes on to the top-up check below, whether or not it was merged.
                fetchFromDb = true;
            }
        }
        else {
            // Jump mode: the cache is asked for the list around jumpToMessage instead of the page
            // after the anchor.
            resultList = messageCache.takeMessageList(key, jumpToMessage);

            if ((resultList == null) || (resultList.isEmpty() == true)) {
                MessageDAO messageDAO = ((MessagingDAOFactory)platformFactory.getDAOFactory())
                        .getMessageDAO();

                IGenericList<MessageDTO> newerSublist = null;
                IGenericList<MessageDTO> olderSublist = null;

                // Top-level messages are queried by topic uuid and replies by their parent uuid.
                // Both sides start from jumpToMessage's created time, and the older query passes
                // an extra 50.
                if (jumpToMessage.parent_message_uuid == null) {
                    olderSublist = messageDAO.
                            getOlderMessageListByTopicUuid(jumpToMessage.topic_uuid,
                                    jumpToMessage.created_datetime, 2,
                                    50);

                    newerSublist = messageDAO.
                            getFromAndNewerMessageListByTopicUuid(jumpToMessage.topic_uuid,
                                    jumpToMessage.created_datetime, 2);
                }
                else {
                    olderSublist = messageDAO.
                            getOlderMessageListByParentMessageUuid(jumpToMessage.parent_message_uuid,
                                    jumpToMessage.created_datetime, 2,
                                    50);

                    newerSublist = messageDAO.
                            getFromAndNewerMessageListByParentMessageUuid(jumpToMessage.parent_message_uuid,
                                    jumpToMessage.created_datetime, 2);
                }

                // Older rows are appended after the newer ones. If either query gives null,
                // resultList is just newerSublist, which may itself be null.
                if ((newerSublist != null) && (olderSublist!= null)) {
                    newerSublist.addAll(olderSublist);
                }

                resultList = newerSublist;

                messageCache.putMessageList(key, resultList);
            }
            else {
                // A jump list found in the cache is also checked for top-up.
                fetchFromDb = true;
            }
        }

        if (fetchFromDb == true) {
            // Top-up runs only while the list holds fewer than 250 rows, the total is at most 250
            // and the total exceeds the list size. For example, 40 cached rows with totalCount 120
            // fetch rows older than the 40th, while totalCount 300 skips this block. resultList is
            // non-null here, because both ways into this block come from a non-empty cache list.
            if ((resultList.size() < 250) &&
                    (totalCount <= 250) &&
                    (totalCount > resultList.size())) {

                resultList.sortBy(new DescendingOrderComparator());
                /* fill the neighborhood with older records */
                lastMessage = resultList.get(resultList.size() - 1);

                IGenericList<MessageDTO> listForCache = fetchOlderMessages(topic, parentMessage, lastMessage);

                if (listForCache != null) {
                    /* consider this as neighborhood results */
                    messageCache.putMessageList(key, listForCache);
                    // The fetched rows are both cached under key and appended to the returned
                    // page.
                    resultList.addAll(listForCache);
                }
            }

            if (isDebugEnabled() == true) {
                System.out.println("CacheDebug : GetDebug : revised cache result - 2 : " + resultList.size());
            }
        }

        // Child and unread counts are refreshed only for top-level lists of threaded topics.
        if ((resultList != null) &&
                (topic.topic_type == TopicDTO.TOPIC_TYPE_THREADED) &&
                (parentMessage == null)) {

            updateChildCounts(resultList);
        }

        // If the shown list plus this page would exceed totalCount, the cache is asked to resolve
        // the overlap. For example, 100 shown plus 50 new with totalCount 120 triggers it.
        if ((resultList != null) && (currentList != null)
                && ((currentList.size() + resultList.size()) > totalCount)) {
            fetchNestedList = true;
        }

        if (fetchNestedList == true) {
            IGenericList<IGenericList<MessageDTO>> nestedMessageList =
                    messageCache.getNestedMessageLists(key, totalCount);

            if (nestedMessageList != null) {
                // Read here as index 0 holding the added messages and index 1 holding the messages
                // to drop.
                IGenericList<MessageDTO> addedMessages = nestedMessageList.get(0);
                IGenericList<MessageDTO> listToRemove = nestedMessageList.get(1);

                // With nothing loaded, the cache's added list is returned in place of the result.
                if ((resultList == null) || (resultList.size() == 0)) {
                    return addedMessages;
                }

                if ((listToRemove != null) && (listToRemove.size() > 0)) {
                    // Conflicting messages are taken out of this page before it is returned.
                    for (MessageDTO messageDTO : listToRemove) {
                        resultList.remove(messageDTO);
                    }
                    if (isDebugEnabled() == true) {
                        System.out.println("CacheDebug : GetDebug : conflict resolved cache result - 2: " + resultList.size());
                    }
                }
            }
        }

        // The result can be null, for example on a jump that misses the cache when the newer query
        // gives null.
        return resultList;
    }

    /**
     * Prepends DAO rows newer than the head of the cached list. After sortBy, list.get(0) is the
     * reference, and the DAO is asked for rows from its created time, passing 250. Rows from the
     * reference's index in the DAO list onward are removed, so only the rows ahead of it remain.
     * Those rows are cached under key and placed before list in a new merged list. If the DAO
     * gives null, or its list does not contain the reference, list is returned unmerged. list must
     * be non-empty.
     */
    private IGenericList<MessageDTO> mergeNewerMessages(TopicDTO topic, MessageDTO parentMessage, IGenericList<MessageDTO> list, String key) {

        MessageDAO messageDAO = ((MessagingDAOFactory)platformFactory.getDAOFactory())
                .getMessageDAO();

        list.sortBy(new DescendingOrderComparator());

        MessageDTO firstMessage = list.get(0);

        IGenericList<MessageDTO> uniqueOrderList = null;

        if (parentMessage != null) {
            uniqueOrderList = messageDAO.
                    getFromAndNewerMessageListByParentMessageUuid(
                            parentMessage.message_uuid,
                            firstMessage.created_datetime,
                            250);
        }
        else {
            uniqueOrderList = messageDAO.
                    getFromAndNewerMessageListByTopicUuid(
                            topic.topic_uuid,
                            firstMessage.created_datetime,
                            250);
        }

        if (uniqueOrderList != null) {

            int fromIndex = uniqueOrderList.indexOf(firstMessage);

            if (fromIndex >= 0) {
                IGenericList<MessageDTO> extraList = platformFactory.newList();

                // The tail is copied first and removed afterwards, so uniqueOrderList does not
                // change while it is being indexed.
                for (int i = fromIndex; i < uniqueOrderList.size(); i++) {
                    extraList.add(uniqueOrderList.get(i));
                }
                for (MessageDTO extraL : extraList) {
                    uniqueOrderList.remove(extraL);
                }

                messageCache.putMessageList(key, uniqueOrderList);

                IGenericList<MessageDTO> mergedList = platformFactory.newList();
                mergedList.addAll(uniqueOrderList);
                mergedList.addAll(list);

                return mergedList;
            }
        }

        return list;
    }

    /**
     * Picks one of four DAO queries. Without a reference message it asks for the newest rows of
     * the parent's replies or of the topic; with one it asks for rows older than the reference's
     * created time. Each query passes 2 and 250, and the DAO result is returned as is, null
     * included.
     */
    private IGenericList<MessageDTO> fetchOlderMessages(TopicDTO topic, MessageDTO parentMessage, MessageDTO referenceMessage) {
        IGenericList<MessageDTO> resultList;
        MessageDAO messageDAO = ((MessagingDAOFactory)platformFactory.getDAOFactory())
                .getMessageDAO();

        if (referenceMessage == null) {
            if (parentMessage != null) {
                resultList = messageDAO.
                        getMessageListByParentMessageUuid(parentMessage.message_uuid,
                                2, 250);
            }
            else {
                resultList = messageDAO.
                        getMessageListByTopicUuid(topic.topic_uuid,
                                2, 250);
            }
        }
        else {
            if (parentMessage != null) {
                resultList = messageDAO.
                        getOlderMessageListByParentMessageUuid(parentMessage.message_uuid,
                                referenceMessage.created_datetime,
                                2, 250);
            }
            else {
                resultList = messageDAO.
                        getOlderMessageListByTopicUuid(topic.topic_uuid,
                                referenceMessage.created_datetime,
                                2, 250);
            }
        }

        return resultList;
    }

    /**
     * Fills child counts and unread comment counts of the given post messages.
     */
    private void updateChildCounts(IGenericList<MessageDTO> messageList) {
        MessageDAO messageDAO = ((MessagingDAOFactory)platformFactory.getDAOFactory())
                .getMessageDAO();

        for (MessageDTO message : messageList) {
            // child_count is set before the cast, so it is filled even when the post fields below
            // fail.
            message.child_count =  messageDAO.getChildRecordCount(message.message_uuid);
            // The cast and the session lookup can throw. The failure is printed and the loop goes
            // on with the next message.
            try {
                MessageTypePostDTO messageTypePostDTO =
                        (MessageTypePostDTO)message.typedDTO;
                messageTypePostDTO.unread_comment_count =  messageDAO.
                                    getUnreadChildCount(message.message_uuid,
                                            messageTypePostDTO.latest_read_comment_time,
                                            ActiveSessionManager.getInstance().
                                                    getCurrentContext().user.member_uuid);
            }
            catch (Exception e) {
                e.printStackTrace();
                continue;
            }
        }
    }

    private boolean isDebugEnabled() {
        return platformFactory.getBuildInfo().isDebugBuild();
    }
}
