/*
 * Compares a caller's message list with the stored rows the DAO gives for its first message, and
 * edits the caller's list in place to match. reconcileMessageLists loads up to totalRecords stored
 * rows by parent or topic uuid and lines the two lists up by index. It inserts stored rows that
 * are missing from the caller's list, and in one branch it also drops caller rows that have no
 * stored row at their index. It returns the edited list together with the added and removed rows,
 * or null when nothing changed or no stored rows came back.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MessageDAO;
import com.velrodor.messenger.sync.dtos.MessageDTO;

/**
 * Reconciles a message list from the caller with the messages stored in the
 * database, computing what changed.
 */
final class MessageListMerger {

    private IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();

    /**
     * @param messages list from caller
     * @param uuid parent message uuid or topic uuid of the listed messages
     * @param totalRecords total number of records caller wants
     * @return IGenericList<IGenericList<MessageDTO>> with three entries :
     * 3 lists built as output - merged = message list merged from storage and messages,
     * added = messages which were added in list. removed = messages which were removed in list;
     * null when nothing differs
     */
    final IGenericList<IGenericList<MessageDTO>> reconcileMessageLists(IGenericList<MessageDTO> messages,
                                                                       String uuid, int totalRecords) {


        // messages must be non-null and non-empty, since its first element is the query reference.
        MessageDTO referenceMessage = messages.get(0);
        int listCount = messages.size();

        // A value of -1, or a list larger than the request, raises the limit to the list size. For
        // example, 30 messages with totalRecords 20 query 30 rows.
        if ((totalRecords == -1) || (listCount > totalRecords)) {
            totalRecords = listCount;
        }

        MessageDAO messageDAO = ((MessagingDAOFactory)MobilePlatformFactoryLocator.
                getMobilePlatformFactory().getDAOFactory()).getMessageDAO();
        IGenericList<MessageDTO> messagesInDb;

        // If the first message's parent uuid equals uuid, the list is a reply thread and is
        // queried by parent; otherwise uuid is used as a topic uuid.
        if (stringUtils.areXAndYEqual(referenceMessage.parent_message_uuid,
                uuid) == true) {
            messagesInDb = messageDAO.
                    getOlderMessageListByParentMessageUuid(uuid,
                            referenceMessage.created_datetime,
                            2, totalRecords);
        }
        else {
            messagesInDb = messageDAO.
                    getOlderMessageListByTopicUuid(uuid,
                            referenceMessage.created_datetime,
                            2, totalRecords);
        }

        if ((messages == null) || (messagesInDb == null)) {
            return null;
        }

        MessageDTO fromMessage = messages.get(0);
        int fromIndex = 0;

        if (fromMessage != null) {
            // fromIndex is the position of the first stored row in the caller's list. The caller
            // rows before it are copied to the front of messagesInDb so both lists share indexes.
            // For example, a stored head found at index 2 puts caller rows 0 and 1 ahead of it.
            fromIndex = messages.indexOf(messagesInDb.get(0));
            int indexOfFromInDbList = messagesInDb.indexOf(fromMessage);

            for (int i  = 0; i < fromIndex; i++) {
                messagesInDb.add(i, messages.get(i));
            }
        }

        int srcMessageCount = messages.size();

        int messageDbCount = messagesInDb.size();
        IGenericList<MessageDTO> addedMessages = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        IGenericList<MessageDTO> removedMessages = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        int messageDifferentCount = 0;

        // When the stored head is not in the caller's list, comparison starts at index 0, and each
        // stored row whose uuid differs at the same index is inserted.
        if (fromIndex < 0) {
            for (int i = 0; i < messageDbCount; i++) {

                MessageDTO messageFromDb = messagesInDb.get(i);

                MessageModel.getInstance().getPreview(messageFromDb) ;

                if (srcMessageCount > i) {
                    MessageDTO messageFromSrc = messages.get(i);

                    if ((messageFromSrc == null) || (messageFromDb == null)) {
                        continue;
                    }

                    MessageModel.getInstance().getPreview(messageFromSrc) ;

                    if (messageFromSrc.message_uuid.equals(messageFromDb.message_uuid)) {
                        continue;
                    }
                }

                messageDifferentCount++;
                addedMessages.add(messageFromDb);
                messages.add(i, messageFromDb);
                srcMessageCount = messages.size();
                // Stepping i back makes the same index compare again, and it now matches the
                // inserted row.
                --i;
            }
        }
        else {
            // Otherwise comparison starts at fromIndex, and a caller row with no stored row at its
            // index is removed and listed as removed.
            for (int i = fromIndex; i < srcMessageCount; i++) {

                MessageDTO messageFromDb = null;
                if (i < messageDbCount) {
                    messageFromDb = messagesInDb.get(i);
                }

                MessageDTO messageFromSrc = messages.get(i);

                if (messageFromSrc == null) {
                    continue;
                }

                if (messageFromDb == null) {
                    messageDifferentCount++;
                    removedMessages.add(messageFromSrc);
                    messages.remove(i);
                    srcMessageCount = messages.size();
                    // Stepping i back keeps the next caller row, which has shifted into index i,
                    // from being skipped.
                    --i;
                    continue;
                }

                MessageModel.getInstance().getPreview(messageFromSrc) ;
                MessageModel.getInstance().getPreview(messageFromDb) ;

                if (messageFromSrc.message_uuid.equals(messageFromDb.message_uuid)) {
                    continue;
                }

                messageDifferentCount++;
                addedMessages.add(messageFromDb);
                messages.add(i, messageFromDb);
                srcMessageCount = messages.size();
                --i;
            }
        }


        IGenericList<IGenericList<MessageDTO>> ret = null;

        // For example, a single insertion returns the edited list, a list holding that row and an
        // empty removed list.
        if (messageDifferentCount > 0) {
            ret = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            ret.add(messages);
            ret.add(addedMessages);
            ret.add(removedMessages);
        }

        return  ret;
    }
}
