/*
 * Caches each conversation's messages in chunks, each described by a MessageCacheKey that holds at
 * most 100 messages plus from, to and count taken from its first and last messages. Key lists sit
 * in keysByConversation and are persisted per conversation in keyStore. Each key's messages are
 * persisted under its keyUuid in messageStore and loaded lazily by loadKeyMessages. Writes and
 * transaction starts or commits are posted as background jobs that open and commit transactions on
 * both stores, with cacheState tracking whether a PutMessageJob or RemoveMessageJob has one open.
 * Reads walk the key list, gather messages from chosen keys and fold multipart parts into their
 * heads, while a reconcile pass drops keys with nothing stored and can spread all messages into
 * fresh keys.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

/**
 * Every method that reads or changes keys goes through getKeysForConversation, so the list held in
 * keysByConversation is the working copy that storeKeys writes back to keyStore.
 */
final class MessageCacheManager extends MessageCacheBase {
    // 2 while a message transaction is open, 0 when idle
    private int cacheState;
    /**
     * Working key list per conversation; getKeysForConversation fills it on first use, and the
     * same list object is changed in place and persisted by storeKeys.
     */
    private IGenericMap<String, IGenericList<MessageCacheKey>> keysByConversation;
    /**
     * Message lists keyed by MessageCacheKey.keyUuid, one entry per key.
     */
    private IObjectCache<IGenericList<MessageDTO>> messageStore;
    /**
     * Key lists keyed by conversation uuid.
     */
    private IObjectCache<IGenericList<MessageCacheKey>> keyStore;
    /**
     * Orders the messages inside each key; updateKeyRange takes from and to from the first and
     * last messages in this order.
     */
    private IComparator<MessageDTO> descendingComparator;

    private IMobilePlatformFactory platformFactory;

    MessageCacheManager(IObjectCache<IGenericList<MessageDTO>> messageStore,
                        IObjectCache<IGenericList<MessageCacheKey>> keyStore) {
        // The factory supplies the lists, maps and uuid generator used throughout.
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        keysByConversation = platformFactory.newMap();
        this.messageStore = messageStore;
        this.keyStore = keyStore;
        this.descendingComparator = new DescendingOrderComparator();
    }

    @Override
    public final IGenericList<IGenericList<MessageDTO>> getNestedMessageLists(String conversationUuid, int fetchCount) {
        // Runs on the caller's thread with its own transaction on both stores, rather than posting
        // a job as the write methods do.
        IGenericList<MessageCacheKey> cacheKeys = getKeysForConversation(conversationUuid);
        startTransaction("fixCacheResultsConflictingWithDb - ");
        // verifyAndFix is true, so unless a reshuffle happens first, the merger's second and third
        // lists are returned and its first list is written back as fresh keys.
        IGenericList<IGenericList<MessageDTO>> result = reconcileKeys(conversationUuid, cacheKeys, true, fetchCount);
        commitTransaction("fixCacheResultsConflictingWithDb - ");
        return result;
    }

    private IGenericList<IGenericList<MessageDTO>> reconcileKeys(String conversationUuid, IGenericList<MessageCacheKey> cacheKeys,
                                                                 boolean verifyAndFix, int fetchCount) {
        IGenericList<IGenericList<MessageDTO>> listOfList = platformFactory.newList();
        IGenericList<MessageDTO> allMessageList = platformFactory.newList();
        IGenericList<MessageCacheKey> emptyKeys = platformFactory.newList();
        // Loading fills each key's messageList from messageStore; a key with nothing stored stays
        // null and is removed below.
        for (MessageCacheKey cacheKey : cacheKeys) {
            loadKeyMessages(cacheKey);

            if (cacheKey.messageList == null) {
                emptyKeys.add(cacheKey);
            } else {
                for (MessageDTO messageDTO : cacheKey.messageList) {
                    // Deduplicates across keys by the list's contains, so a message held by two
                    // keys appears once in the union.
                    if (!allMessageList.contains(messageDTO)) {
                        allMessageList.add(messageDTO);
                    }
                }
            }
        }

        // Dropping empty keys first means every key left has a loaded messageList, which
        // splitKeyMessages and putMessageInKeys depend on.
        removeKeys(conversationUuid, cacheKeys, emptyKeys);
        CountingDescendingOrderComparator countComparator = new CountingDescendingOrderComparator();
        allMessageList.sortBy(countComparator);
        // When the counting comparator reports a positive lesserThanCount after sorting the union,
        // the sorted union is spread into fresh keys and the returned list stays empty.
        if (countComparator.lesserThanCount > 0) {
            System.out.println("CacheDebug : Verify : cache reshuffling for " + conversationUuid);
            // This clears the very list stored in keysByConversation, so storeMessagesInKeys finds
            // no key, starts new ones and persists them through storeKeys.
            cacheKeys.clear();
            storeMessagesInKeys(conversationUuid, allMessageList, cacheKeys);
        } else if (verifyAndFix) {
            System.out.println("CacheDebug : Verify : cache reshuffling - verifyAndFix ");
            IGenericList<IGenericList<MessageDTO>> messageListListReconcileResult =
                    splitKeyMessages(conversationUuid, cacheKeys, fetchCount);
            // Null only when no keys remain; the result is then empty.
            if (messageListListReconcileResult != null) {
                // Index 0 becomes the new key contents; indices 1 and 2 go to the caller.
                IGenericList<MessageDTO> reconciledMessageList = messageListListReconcileResult.get(0);

                listOfList.add(messageListListReconcileResult.get(1));
                listOfList.add(messageListListReconcileResult.get(2));

                cacheKeys.clear();
                storeMessagesInKeys(conversationUuid, reconciledMessageList, cacheKeys);
            }
        }
        // Empty unless the verifyAndFix branch produced merger output; callers passing false
        // ignore the result.
        return listOfList;
    }

    /**
     * Concatenates every key's messages without deduplication and hands them to MessageListMerger,
     * returning null when there are no keys. Each key's messageList must already be loaded, which
     * reconcileKeys ensures by removing empty keys first.
     */
    private IGenericList<IGenericList<MessageDTO>> splitKeyMessages(String conversationUuid, IGenericList<MessageCacheKey> cacheKeys, int fetchCount) {
        IGenericList<IGenericList<MessageDTO>> messageListListReconcileResult = null;
        if (cacheKeys.size() > 0) {
            IGenericList<MessageDTO> allMessageList = platformFactory.newList();
            for (MessageCacheKey cacheKey : cacheKeys) {
                allMessageList.addAll(cacheKey.messageList);
            }
            messageListListReconcileResult =
                    new MessageListMerger().reconcileMessageLists(allMessageList, conversationUuid, fetchCount);
        }
        return messageListListReconcileResult;
    }

    @Override
    public final void applyTransactionState(String transactionLabel, int transactionState) {
        // transactionState is read as bit flags. START_TRANSACTION commits any transaction already
        // open on messageStore and then opens one under transactionLabel. COMMIT_TRANSACTION
        // commits. With both, both happen. Both bits only post jobs, so isTransactionInProgress is
        // checked now, not when the jobs run.
        if ((transactionState & MessageLoader.START_TRANSACTION) == MessageLoader.START_TRANSACTION) {
            if (messageStore.isTransactionInProgress()) {
                postCommitTransaction("Arrived_ClearOrphanMessage");
            }
            postStartTransaction(transactionLabel);
        }

        if ((transactionState & MessageLoader.COMMIT_TRANSACTION) == MessageLoader.COMMIT_TRANSACTION) {
            postCommitTransaction(transactionLabel);
        }
    }

    /**
     * The argument is used as the transaction label; applyTransactionState passes its
     * transactionLabel here, and postCommitTransaction below works the same way.
     */
    @Override
    public final void postStartTransaction(String conversationUuid) {
        new StartTransactionJob(conversationUuid).post();
    }

    /**
     * Opens a transaction under one label on keyStore and then messageStore; commitTransaction
     * closes them in the same order, so the two stores are always opened and committed as a pair.
     */
    final void startTransaction(String conversationUuid) {
        keyStore.startTransaction(conversationUuid);
        messageStore.startTransaction(conversationUuid);
    }

    @Override
    public final void postCommitTransaction(String conversationUuid) {
        new CommitTransactionJob(conversationUuid).post();
    }

    final void commitTransaction(String conversationUuid) {
        keyStore.commitTransaction(conversationUuid);
        messageStore.commitTransaction(conversationUuid);
    }

    /**
     * keyStore is written only when a key was actually removed, so an unchanged list costs no
     * store write.
     */
    private void removeKeys(String conversationUuid, IGenericList<MessageCacheKey> cacheKeys, IGenericList<MessageCacheKey> emptyKeys) {
        if (emptyKeys.size() > 0) {
            for (MessageCacheKey emptyKey : emptyKeys) {
                cacheKeys.remove(emptyKey);
            }
            storeKeys(conversationUuid, cacheKeys);
        }
    }

    /**
     * Looks in memory, then keyStore, else makes a new empty list, and caches whichever it gets,
     * so a conversation with no stored keys is not looked up in keyStore again until clearAll.
     * Only a list already in memory with two or more keys is re-sorted by natural order; a list
     * just loaded from keyStore is returned in stored order.
     */
    private IGenericList<MessageCacheKey> getKeysForConversation(String conversationUuid) {
        IGenericList<MessageCacheKey> cacheKeys = keysByConversation.get(conversationUuid);
        if (cacheKeys == null) {
            cacheKeys = keyStore.get(conversationUuid);
            if (cacheKeys == null) {
                cacheKeys = platformFactory.newList();
            }
            keysByConversation.put(conversationUuid, cacheKeys);
        } else if (cacheKeys.size() > 1) {
            cacheKeys.sortByNaturalOrder(true);
        }
        return cacheKeys;
    }

    /**
     * Keeps the in-memory map and keyStore pointing at the same list.
     */
    private void storeKeys(String conversationUuid, IGenericList<MessageCacheKey> cacheKeys) {
        keysByConversation.put(conversationUuid, cacheKeys);

        keyStore.put(conversationUuid, cacheKeys);
    }

    private void updateKeyAndStore(MessageCacheKey cacheKey, String conversationUuid, IGenericList<MessageCacheKey> cacheKeys) {
        updateKeyRange(cacheKey);
        storeKeys(conversationUuid, cacheKeys);
    }

    /**
     * Requires a non-empty messageList because it reads get(0); removeMessageFromKey drops a key
     * instead of calling this when its list empties. Example: a list ordered 30, 20, 10 gives from
     * 30, to 10, count 3.
     */
    private static void updateKeyRange(MessageCacheKey cacheKey) {
        int count = cacheKey.messageList.size();
        cacheKey.from = cacheKey.messageList.get(0).created_datetime;
        cacheKey.to = cacheKey.messageList.get(count - 1).created_datetime;
        cacheKey.count = count;
    }

    /**
     * Defaults to the first key, or null when there are none. With from above zero, it walks keys
     * in list order and keeps the last key whose from is at or above the given from, stopping at
     * the first key below it; to is not compared. Example: keys with from 300, 200, 100 and from
     * 150 yield the 200 key, from 50 yields the 100 key, and from 400 stops at once and yields the
     * first key.
     */
    private static MessageCacheKey findKeyForTimestamps(IGenericList<MessageCacheKey> cacheKeys, long from, long to) {
        MessageCacheKey match = cacheKeys.size() > 0 ? cacheKeys.get(0) : null;
        if (from > 0) {
            MessageCacheKey uut = new MessageCacheKey();
            uut.from = from;
            uut.to = to;

            for (MessageCacheKey cacheKey : cacheKeys) {
                if (cacheKey.from >= uut.from) {
                    match = cacheKey;
                } else {
                    break;
                }
            }
        }
        return match;
    }

    @Override
    public final void putMessageList(String conversationUuid, IGenericList<MessageDTO> messageList) {
        // Null or empty lists post nothing, as storeMessagesInKeys needs at least one message for
        // its get(0).
        if ((messageList == null) || (messageList.size() == 0)) {
            return;
        }
        new PutMessageListJob(conversationUuid, messageList).post();
    }

    /**
     * Tops up the key chosen by the first message's timestamp, then packs the rest into new keys
     * of at most 100. Example: a selected key with 70 messages and 250 incoming takes the first
     * 30; the other 220 split into groups of 100, 100 and 20, each landing in a new key because
     * the previous one is full, and storeKeys runs once at the end.
     */
    private void storeMessagesInKeys(String conversationUuid, IGenericList<MessageDTO> messageList, IGenericList<MessageCacheKey> cacheKeys) {
        MessageDTO firstMessage = messageList.get(0);
        // Nothing is stored when the leading entry is null.
        if (firstMessage == null) {
            return;
        }

        int len = messageList.size();
        MessageDTO lastMessage = messageList.get(len - 1);
        MessageCacheKey selectedCacheKey = findKeyForTimestamps(cacheKeys, firstMessage.created_datetime,
                lastMessage.created_datetime);

        // a key holds at most 100 messages
        if ((selectedCacheKey != null) && ((selectedCacheKey.count < 100))) {
            // keySpace counts free slots; the leading keySpace messages fill them and the rest
            // wait in remainingMessage.
            int keySpace = 100 - selectedCacheKey.count;
            if (keySpace > 0) {
                IGenericList<MessageDTO> additionalMessageList = platformFactory.newList();
                IGenericList<MessageDTO> remainingMessage = platformFactory.newList();

                for (MessageDTO message : messageList) {
                    if (keySpace > 0) {
                        additionalMessageList.add(message);
                        keySpace--;
                    } else {
                        remainingMessage.add(message);
                    }
                }
                // The key list is persisted here only when everything fit; otherwise the branches
                // below persist it after creating the extra keys.
                boolean storeKeyList = (remainingMessage.size() == 0);
                selectedCacheKey = appendToKey(additionalMessageList, selectedCacheKey, conversationUuid, cacheKeys, storeKeyList);
                // From here messageList holds only the overflow, which may be empty.
                messageList = remainingMessage;
            }
        }

        // A new group starts each time one reaches 100, so exactly 200 messages leave an empty
        // third group, which the size check below skips.
        if (messageList.size() > 100) {
            IGenericList<IGenericList<MessageDTO>> splittedLists = platformFactory.newList();
            IGenericList<MessageDTO> messageGroup = platformFactory.newList();
            splittedLists.add(messageGroup);
            int count = 0;
            for (int i = 0; i < messageList.size(); i++) {
                MessageDTO message = messageList.get(i);
                messageGroup.add(message);
                count++;
                if (count == 100) {
                    messageGroup = platformFactory.newList();
                    splittedLists.add(messageGroup);
                    count = 0;
                }
            }
            for (IGenericList<MessageDTO> splittedList : splittedLists) {
                if (splittedList.size() != 0) {
                    // Each call returns the key it used, so the next group is tested against it
                    // and a full key forces a new one; the key list is persisted once after the
                    // loop.
                    selectedCacheKey = appendToKey(splittedList, selectedCacheKey, conversationUuid, cacheKeys, false);
                }
            }
            storeKeys(conversationUuid, cacheKeys);
        } else {
            if (messageList.size() > 0) {
                // At most 100 messages remain here, so one appendToKey call suffices and it
                // persists the key list.
                appendToKey(messageList, selectedCacheKey, conversationUuid, cacheKeys, true);
            }
        }
    }

    /**
     * Adds messages to selectedCacheKey when they fit within 100, otherwise to a new key with a
     * random uuid appended to cacheKeys, and returns the key used so callers can chain.
     * messageStore is written either way; with storeKeyList false only the key's range is updated
     * in memory and the caller must persist cacheKeys.
     */
    private MessageCacheKey appendToKey(IGenericList<MessageDTO> additionalMessageList,
                                        MessageCacheKey selectedCacheKey,
                                        String conversationUuid,
                                        IGenericList<MessageCacheKey> cacheKeys, boolean storeKeyList) {
        // Example: a key with 95 messages and 10 incoming gives 105, over 100, so all 10 go to a
        // new key rather than being split.
        if ((selectedCacheKey == null) || (selectedCacheKey.count >= 100)
                || (selectedCacheKey.count + additionalMessageList.size() > 100)) {
            String uuid = platformFactory.getUUIDGenerator().getRandomUUID();
            selectedCacheKey = new MessageCacheKey();
            selectedCacheKey.parentUuid = conversationUuid;
            selectedCacheKey.keyUuid = uuid;
            // The incoming list becomes the key's own list and is not deduplicated.
            selectedCacheKey.messageList = additionalMessageList;
            cacheKeys.add(selectedCacheKey);

            sortAndStoreMessages(selectedCacheKey, additionalMessageList);

            if (storeKeyList) {
                updateKeyAndStore(selectedCacheKey, conversationUuid, cacheKeys);
            } else {
                updateKeyRange(selectedCacheKey);
            }
        } else {
            // Stored messages are loaded first, so adding to a key not yet in memory extends its
            // persisted list instead of replacing it.
            loadKeyMessages(selectedCacheKey);

            for (MessageDTO message : additionalMessageList) {
                // Messages the key already holds, per contains, are skipped, so count can grow by
                // less than the incoming size.
                if (!selectedCacheKey.messageList.contains(message)) {
                    selectedCacheKey.messageList.add(message);
                }
            }

            sortAndStoreMessages(selectedCacheKey, selectedCacheKey.messageList);

            if (storeKeyList) {
                updateKeyAndStore(selectedCacheKey, conversationUuid, cacheKeys);
            } else {
                updateKeyRange(selectedCacheKey);
            }
        }
        return selectedCacheKey;
    }

    /**
     * Sorts the key's list, then writes the given list under keyUuid. Every caller here passes the
     * key's own list, as appendToKey's new-key branch makes the incoming list the key's list
     * first, so the sorted list is what gets stored.
     */
    private void sortAndStoreMessages(MessageCacheKey selectedCacheKey, IGenericList<MessageDTO> additionalMessageList) {
        selectedCacheKey.messageList.sortBy(descendingComparator);
        messageStore.put(selectedCacheKey.keyUuid, additionalMessageList);
    }

    /**
     * Returns messages around referenceMessage, taking those after it in its own key plus those of
     * keys whose from is at or below its timestamp, with multipart parts folded into heads. A null
     * reference counts as timestamp 0, which with several keys takes only the first key.
     */
    @Override
    public final IGenericList<MessageDTO> getMessageList(String conversationUuid, MessageDTO referenceMessage) {
        IGenericList<MessageCacheKey> cacheKeys = getKeysForConversation(conversationUuid);
        long referenceTimestamp = ((referenceMessage == null) ? 0 : referenceMessage.created_datetime);
        MessageCacheKey selectedKey = findKeyForTimestamps(cacheKeys, referenceTimestamp, referenceTimestamp);
        IGenericList<MessageCacheKey> finalCacheKeys;

        if (cacheKeys.size() > 1) {
            finalCacheKeys = platformFactory.newList();
            int messageCount = 0;
            // Collects keys in list order whose from is at or below the reference timestamp and
            // stops once their counts reach 250. Example: counts 100, 100, 100 stop after the
            // third at 300; keys with a later from are skipped, which does not end the walk.
            if (referenceTimestamp > 0) {
                MessageCacheKey uut = new MessageCacheKey();
                uut.from = referenceTimestamp;
                uut.to = referenceTimestamp;

                for (MessageCacheKey cacheKey : cacheKeys) {
                    if (cacheKey.from <= uut.from) {
                        finalCacheKeys.add(cacheKey);
                        messageCount += cacheKey.count;
                        if (messageCount >= 250) break;
                    }
                }
            } else {
                finalCacheKeys.add(cacheKeys.get(0));
            }
        } else {
            // With zero or one key, the whole list is used.
            finalCacheKeys = cacheKeys;
        }

        IGenericList<MessageDTO> finalMessageList = platformFactory.newList();
        IGenericList<MessageCacheKey> emptyKeys = platformFactory.newList();

        IGenericMap<String, MessageDTO> leftOverHeadMessages = platformFactory.newMap();
        IGenericMap<String, IGenericList<MessageDTO>> leftOverPartialMessages = platformFactory.newMap();

        // When the key chosen by timestamp is not among those collected, its messages after the
        // reference position are added first. Example: a reference at index 10 in a key of 40 adds
        // indices 11 to 39.
        if((selectedKey!=null) && (finalCacheKeys.contains(selectedKey) == false)) {
            if (referenceMessage != null) {
                loadKeyMessages(selectedKey);

                int startIndex = selectedKey.messageList.indexOf(referenceMessage);

                if (startIndex >= 0) {
                    IGenericList<MessageDTO> allMessagesInKey = selectedKey.messageList;
                    int count = selectedKey.count;

                    for (int index = (startIndex + 1); index < count; index++) {
                        MessageDTO messageDTO = allMessagesInKey.get(index);
                        handleMultipartMessage(messageDTO, leftOverHeadMessages, leftOverPartialMessages, finalMessageList);
                    }
                }
            }
        }

        for (MessageCacheKey messageKey : finalCacheKeys) {
            IGenericList<MessageDTO> allMessagesWithinKey = loadKeyMessages(messageKey);
            if (allMessagesWithinKey == null) {
                emptyKeys.add(messageKey);
            } else {
                // A key holding the reference message adds nothing in this loop.
                if (allMessagesWithinKey.contains(referenceMessage) == false) {
                    for (MessageDTO messageDTO : allMessagesWithinKey) {
                        handleMultipartMessage(messageDTO, leftOverHeadMessages, leftOverPartialMessages, finalMessageList);
                    }
                }
            }
        }

        // Keys with nothing in messageStore are dropped and the key list is persisted.
        removeKeys(conversationUuid, cacheKeys, emptyKeys);
        // Parts whose head was never seen here never reach the result, and are only reported.
        if ((leftOverPartialMessages.size() > 0) || (leftOverHeadMessages.size() > 0)) {
            System.out.println("CacheDebug : GetDebug : few multi part messages are discarded from final list");
        }
        return finalMessageList;
    }

    /**
     * Folds multipart messages into their heads whatever order they arrive in. Heads are kept by
     * message_uuid and parts are gathered by multipart_message_uuid, and a part finds its head by
     * looking up its own multipart_message_uuid among the heads. A group is complete when its
     * parts plus the head reach multipart_message_size; the head is then enriched and stops being
     * a leftover. Only messages with multipart_message_index of zero or less are added to
     * finalMessageList.
     */
    private void handleMultipartMessage(MessageDTO messageDTO, IGenericMap<String, MessageDTO> leftOverHeadMessages,
                                        IGenericMap<String, IGenericList<MessageDTO>> leftOverPartialMessages, IGenericList<MessageDTO> finalMessageList) {
        if (MessageModel.getInstance().isMultipartHeadMessage(messageDTO)) {
            leftOverHeadMessages.put(messageDTO.message_uuid, messageDTO);

            // Parts that arrived before the head are adopted as the head's list.
            IGenericList<MessageDTO> partialList = leftOverPartialMessages.get(messageDTO.multipart_message_uuid);
            if (partialList == null) {
                messageDTO.setmultipart_message_list(platformFactory.newList());
            } else {
                messageDTO.setmultipart_message_list(partialList);

                leftOverPartialMessages.remove(messageDTO.multipart_message_uuid);

                // Example: multipart_message_size 3 with two parts already waiting gives 2 + 1 =
                // 3, so the head's arrival completes the group.
                if (partialList.size() + 1 == messageDTO.multipart_message_size) {
                    leftOverHeadMessages.remove(messageDTO.message_uuid);

                    // Enrichment failures are printed and swallowed, so one bad group does not
                    // stop the walk.
                    try {
                        MessageTypeEnricher.enrichMultipartMessage(messageDTO);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (messageDTO.multipart_message_index > 0) {
            MessageDTO leftOverHeadMessage = leftOverHeadMessages.get(messageDTO.multipart_message_uuid);
            IGenericList<MessageDTO> partialMessages;
            // With no head seen yet, the part waits in a list under its multipart_message_uuid,
            // created on first use.
            if (leftOverHeadMessage == null) {
                // check if partial list already exists
                partialMessages = leftOverPartialMessages.get(messageDTO.multipart_message_uuid);
                if (partialMessages == null) {
                    partialMessages = platformFactory.newList();
                    leftOverPartialMessages.put(messageDTO.multipart_message_uuid, partialMessages);
                }
            } else {
                // With the head already seen, the part goes straight into the head's list.
                partialMessages = leftOverHeadMessage.multipart_message_list;
            }

            partialMessages.add(messageDTO);

            // Example: a head of size 3 seen first; the first part gives 1 + 1, the second gives 2
            // + 1 = 3 and completes the group.
            if ((leftOverHeadMessage != null) && ((partialMessages.size() + 1) == messageDTO.multipart_message_size)) {
                leftOverHeadMessages.remove(messageDTO.multipart_message_uuid);
                leftOverPartialMessages.get(messageDTO.multipart_message_uuid);
                try {
                    MessageTypeEnricher.enrichMultipartMessage(leftOverHeadMessage);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } else {
            finalMessageList.add(messageDTO);
        }
    }

    /**
     * Returns messages from the first key that reaches lastReadMessage's timestamp, plus the
     * following key when that key holds under 100, with multipart parts folded in. lastReadMessage
     * must not be null, since its timestamp is read directly.
     */
    @Override
    public final IGenericList<MessageDTO> takeMessageList(String conversationUuid, MessageDTO lastReadMessage) {
        IGenericList<MessageCacheKey> cacheKeys = getKeysForConversation(conversationUuid);
        long fetchUpTo = lastReadMessage.created_datetime;
        IGenericList<MessageCacheKey> finalCacheKeys;

        if (cacheKeys.size() > 1) {
            finalCacheKeys = platformFactory.newList();
            int index = 0;
            if (fetchUpTo > 0) {
                MessageCacheKey uut = new MessageCacheKey();
                uut.from = fetchUpTo;
                uut.to = fetchUpTo;

                // index is incremented before the test, so cacheKeys.get(index) below is the key
                // after the match. Example: keys A, B, C with B matching at index 2 and holding 40
                // messages also take C; a match on the last key takes only that key, and no match
                // gives an empty result.
                for (MessageCacheKey cacheKey : cacheKeys) {
                    index++;
                    // A key matches when its from or its to is at or above the timestamp, and the
                    // first match ends the walk.
                    if ((cacheKey.from >= uut.from) || (uut.to <= cacheKey.to)) {
                        finalCacheKeys.add(cacheKey);

                        if ((cacheKey.count < 100) && (index < cacheKeys.size())) {
                            finalCacheKeys.add(cacheKeys.get(index));
                        }
                        break;
                    }
                }
            } else {
                // A zero timestamp takes only the first key.
                finalCacheKeys.add(cacheKeys.get(0));
            }
        } else {
            finalCacheKeys = cacheKeys;
        }

        IGenericList<MessageDTO> finalMessageList = platformFactory.newList();
        IGenericList<MessageCacheKey> emptyKeys = platformFactory.newList();

        IGenericMap<String, MessageDTO> leftOverHeadMessages = platformFactory.newMap();
        IGenericMap<String, IGenericList<MessageDTO>> leftOverPartialMessages = platformFactory.newMap();

        for (MessageCacheKey messageKey : finalCacheKeys) {
            IGenericList<MessageDTO> allMessagesWithinKey = loadKeyMessages(messageKey);
            if (allMessagesWithinKey == null) {
                emptyKeys.add(messageKey);
            } else {
                // Unlike getMessageList, a key holding the reference message is not skipped.
                for (MessageDTO messageDTO : allMessagesWithinKey) {
                    handleMultipartMessage(messageDTO, leftOverHeadMessages, leftOverPartialMessages, finalMessageList);
                }
            }
        }

        removeKeys(conversationUuid, cacheKeys, emptyKeys);

        return finalMessageList;
    }

    /**
     * Reads messageStore only when the in-memory list is null or empty, then sorts it, enriches
     * any message without typedDTO and caches the list on the key. Returns null when nothing is
     * stored, which callers treat as an empty key; an empty in-memory list is re-read on every
     * call.
     */
    private IGenericList<MessageDTO> loadKeyMessages(MessageCacheKey cacheKey) {
        if ((cacheKey.messageList == null) || (cacheKey.messageList.isEmpty())) {
            cacheKey.messageList = messageStore.get(cacheKey.keyUuid);
            if (cacheKey.messageList != null) {
                cacheKey.messageList.sortBy(descendingComparator);
                for (MessageDTO message : cacheKey.messageList) {
                    if (message.typedDTO == null) {
                        MessageTypeEnricher.enrichMessageDTO(message);
                    }
                }
            }
        }
        return cacheKey.messageList;
    }

    /**
     * Puts directly with no transaction handling; addMessageWithCount is the posted path.
     */
    final void putMessage(MessageDTO messageDTO, String conversationUuid) {
        putMessageInKeys(messageDTO, conversationUuid);
    }

    /**
     * transactionState becomes the job's flags, which decide whether it opens and commits a
     * transaction.
     */
    @Override
    public final void addMessageWithCount(MessageDTO updatedMessageDTO, String conversationUuid, int transactionState) {
        new PutMessageJob(updatedMessageDTO, conversationUuid, transactionState).post();
    }

    /**
     * Reconciles first without verifyAndFix, which drops keys with nothing stored, so every key
     * walked below has a loaded list. A key already holding an equal message, per contains, is
     * updated in place; otherwise the key is chosen by the message's timestamp.
     */
    private void putMessageInKeys(MessageDTO messageToPut, String conversationUuid) {
        IGenericList<MessageCacheKey> cacheKeys = getKeysForConversation(conversationUuid);
        reconcileKeys(conversationUuid, cacheKeys, false, -1);
        MessageCacheKey parentKey = null;
        for (MessageCacheKey cacheKey : cacheKeys) {
            IGenericList<MessageDTO> messageList = loadKeyMessages(cacheKey);
            if (messageList.contains(messageToPut)) {
                parentKey = cacheKey;
                break;
            }
        }

        if (parentKey == null) {
            long messageCreatedAt = messageToPut.created_datetime;
            parentKey = findKeyForTimestamps(cacheKeys, messageCreatedAt, messageCreatedAt);
        }

        putMessageInKey(messageToPut, conversationUuid, parentKey, cacheKeys);
    }

    /**
     * Inserts or replaces one message. A null key, or a full key that cannot pass a message on,
     * gets a new key holding just this message. A full key with exactly 100 and a later key takes
     * the message, sorts, and pushes its entry at index 100 into the next key by recursion, which
     * can cascade until some key has room or a new one is made.
     */
    private MessageCacheKey putMessageInKey(MessageDTO messageToPut, String conversationUuid, MessageCacheKey selectedKey, IGenericList<MessageCacheKey> cacheKeys) {
        boolean putResult = false;
        if ((selectedKey == null) || (selectedKey.count >= 100)) {
            if (selectedKey != null) {
                loadKeyMessages(selectedKey);

                int index = selectedKey.messageList.indexOf(messageToPut);
                if (index >= 0) {
                    // Replacing keeps count unchanged, so only messageStore is rewritten and the
                    // range is not recomputed.
                    selectedKey.messageList.replace(messageToPut, index);
                    sortAndStoreMessages(selectedKey, selectedKey.messageList);
                    putResult = true;
                } else {
                    int keyIndex = cacheKeys.indexOf(selectedKey);
                    // Example: a full key second of three takes the new message, sorts 101 entries
                    // and removes the one at index 100, which moves into the third key.
                    if ((keyIndex < (cacheKeys.size() - 1)) && (selectedKey.count == 100)) {
                        selectedKey.messageList.add(messageToPut);
                        selectedKey.messageList.sortBy(descendingComparator);

                        // Removing before sortAndStoreMessages means only 100 messages are
                        // persisted, and updateKeyRange then sets count back to 100.
                        MessageDTO lastMessage = selectedKey.messageList.remove(selectedKey.count);

                        sortAndStoreMessages(selectedKey, selectedKey.messageList);
                        updateKeyAndStore(selectedKey, conversationUuid, cacheKeys);

                        // the overflowing message moves on to the next key
                        selectedKey = cacheKeys.get(keyIndex + 1);
                        putMessageInKey(lastMessage, conversationUuid, selectedKey, cacheKeys);
                        putResult = true;
                    }
                }
            }

            // Reached with a null key, or with a full key not holding the message that is last in
            // the list or whose count is not exactly 100.
            if (putResult == false) {
                selectedKey = new MessageCacheKey();
                selectedKey.parentUuid = conversationUuid;
                String uuid = platformFactory.getUUIDGenerator().getRandomUUID();
                selectedKey.keyUuid = uuid;
                selectedKey.messageList = platformFactory.newList();
                selectedKey.messageList.add(messageToPut);
                cacheKeys.add(selectedKey);


                sortAndStoreMessages(selectedKey, selectedKey.messageList);

                updateKeyAndStore(selectedKey, conversationUuid, cacheKeys);
            }
        } else {
            loadKeyMessages(selectedKey);

            int index = selectedKey.messageList.indexOf(messageToPut);
            // Replacing keeps the count, so the key list is not rewritten; adding changes count
            // and range, so it is.
            if (index >= 0) {
                selectedKey.messageList.replace(messageToPut, index);
                sortAndStoreMessages(selectedKey, selectedKey.messageList);
            } else {
                selectedKey.messageList.add(messageToPut);
                sortAndStoreMessages(selectedKey, selectedKey.messageList);

                updateKeyAndStore(selectedKey, conversationUuid, cacheKeys);
            }
        }
        return selectedKey;
    }


    /**
     * Removes directly with no transaction handling.
     */
    final void removeMessageSync(MessageDTO messageDTO, String conversationUuid) {
        removeMessageFromKey(messageDTO, conversationUuid);
    }

    /**
     * Posts a job with flags START_TRANSACTION | COMMIT_TRANSACTION, so the removal runs in a
     * transaction the job opens and commits itself.
     */
    @Override
    public final void removeMessage(MessageDTO messageDTO, String conversationUuid) {
        new RemoveMessageJob(messageDTO, conversationUuid).post();
    }

    /**
     * Finds the key by the message's created_datetime and removes the message only when that key
     * holds it, per indexOf; with no keys it returns at once.
     */
    private void removeMessageFromKey(MessageDTO messageDTO, String conversationUuid) {
        IGenericList<MessageCacheKey> cacheKeys = getKeysForConversation(conversationUuid);
        long messageCreatedAt = messageDTO.created_datetime;

        MessageCacheKey selectedKey = findKeyForTimestamps(cacheKeys, messageCreatedAt, messageCreatedAt);
        if (selectedKey == null) {
            return;
        }

        loadKeyMessages(selectedKey);

        int index = selectedKey.messageList.indexOf(messageDTO);
        if (index == -1) {
            int keyIndex = cacheKeys.indexOf(selectedKey) - 1;
            if (keyIndex > 0) {
                selectedKey = cacheKeys.get(keyIndex);
            }
        }

        // A key left empty is dropped from the list rather than range-updated, because
        // updateKeyRange reads the first message.
        if (index >= 0) {
            selectedKey.messageList.remove(messageDTO);
            sortAndStoreMessages(selectedKey, selectedKey.messageList);
            selectedKey.count = selectedKey.messageList.size();
            if (selectedKey.count == 0) {
                cacheKeys.remove(selectedKey);
                storeKeys(conversationUuid, cacheKeys);
            } else {
                updateKeyAndStore(selectedKey, conversationUuid, cacheKeys);
            }
        }
    }

    /**
     * Clears the in-memory lists and both stores, so the next access to any conversation starts
     * from an empty key list.
     */
    @Override
    public final void clearAll() {
        keysByConversation.clear();
        messageStore.clear();
        keyStore.clear();
    }

    /**
     * flags is always START_TRANSACTION | COMMIT_TRANSACTION, so each run takes the open path and
     * the commit path.
     */
    private final class RemoveMessageJob extends BgAsyncJob {
        MessageDTO messageDTO;
        String conversationUuid;
        /**
         * Set once in the constructor to both transaction bits.
         */
        int flags;

        RemoveMessageJob(MessageDTO messageDTO, String conversationUuid) {
            this.messageDTO = messageDTO;
            this.conversationUuid = conversationUuid;
            flags = MessageLoader.START_TRANSACTION | MessageLoader.COMMIT_TRANSACTION;
            // Every job class here is marked not to run in parallel, as all of them read and write
            // cacheState and the key lists.
            setCanExecuteInParallel(false);
        }

        @Override
        public final void execute() {
            // START_TRANSACTION opens a transaction only when none was opened by these jobs, first
            // committing any transaction still open on messageStore. Without COMMIT_TRANSACTION, it
            // stays open for later jobs.
            if ((flags & MessageLoader.START_TRANSACTION) == MessageLoader.START_TRANSACTION) {
                // cacheState 2 means a PutMessageJob or RemoveMessageJob opened a transaction that
                // is still open, so it is reused rather than reopened.
                if (cacheState != 2) {
                    cacheState = 2;
                    // commit existing orphan multipart transaction
                    if(messageStore.isTransactionInProgress()) {
                        commitTransaction("RemoveMessage - orphan message");
                    }
                    startTransaction("RemoveMessage - " + conversationUuid + " - " + MessageModel.getInstance().getPreview(messageDTO));
                }
            } else if ((cacheState == 0) && (flags == MessageLoader.COMMIT_TRANSACTION)) {
                startTransaction("RemoveMessage - fix - " + conversationUuid + " - " + MessageModel.getInstance().getPreview(messageDTO));
            }

            removeMessageFromKey(messageDTO, conversationUuid);

            if ((flags & MessageLoader.COMMIT_TRANSACTION) == MessageLoader.COMMIT_TRANSACTION) {
                commitTransaction("RemoveMessage - " + conversationUuid + " - " + MessageModel.getInstance().getPreview(messageDTO));
                // Back to idle, so the next job with START_TRANSACTION opens a fresh transaction.
                cacheState = 0;
            }
        }

    }

    /**
     * flags is the caller's transaction state. For example, START_TRANSACTION, START_TRANSACTION,
     * COMMIT_TRANSACTION on successive jobs keeps one transaction open across all three.
     */
    private final class PutMessageJob extends BgAsyncJob {
        MessageDTO messageDTO;
        String conversationUuid;
        int flags;

        PutMessageJob(MessageDTO messageDTO, String conversationUuid, int flags) {
            this.messageDTO = messageDTO;
            this.conversationUuid = conversationUuid;
            this.flags = flags;
            setCanExecuteInParallel(false);
        }

        @Override
        public final void execute() {
            // Same transaction rules as RemoveMessageJob, but with flags taken from the caller.
            if ((flags & MessageLoader.START_TRANSACTION) == MessageLoader.START_TRANSACTION) {
                if (cacheState != 2) {
                    cacheState = 2;
                    // commit existing orphan multipart transaction
                    if(messageStore.isTransactionInProgress()) {
                        commitTransaction("PutMessage - orphan message");
                    }
                    startTransaction("PutMessage - " + conversationUuid + " - " + MessageModel.getInstance().getPreview(messageDTO));
                }
            } else if ((cacheState == 0) && (flags == MessageLoader.COMMIT_TRANSACTION)) {
                startTransaction("PutMessage - fix - " + conversationUuid + " - " + MessageModel.getInstance().getPreview(messageDTO));
            }

            putMessageInKeys(messageDTO, conversationUuid);

            if ((flags & MessageLoader.COMMIT_TRANSACTION) == MessageLoader.COMMIT_TRANSACTION) {
                commitTransaction("PutMessage - " + conversationUuid + " - " + MessageModel.getInstance().getPreview(messageDTO));
                cacheState = 0;
            }
        }

    }

    /**
     * Stores a whole list inside a transaction it opens and commits itself, without reading or
     * changing cacheState.
     */
    private final class PutMessageListJob extends BgAsyncJob {
        IGenericList<MessageDTO> messageList;
        String conversationUuid;

        PutMessageListJob(String conversationUuid, IGenericList<MessageDTO> messageList) {
            this.conversationUuid = conversationUuid;
            this.messageList = messageList;
            setCanExecuteInParallel(false);
        }

        @Override
        public final void execute() {
            startTransaction("PutMessageListJob - " + conversationUuid);
            IGenericList<MessageCacheKey> cacheKeys = getKeysForConversation(conversationUuid);
            // reconcile before storing messages
            reconcileKeys(conversationUuid, cacheKeys, false, -1);
            // Works on the reconciled list, so empty keys are gone and any reshuffle is done
            // before the new messages are placed.
            storeMessagesInKeys(conversationUuid, messageList, cacheKeys);
            commitTransaction("PutMessageListJob - " + conversationUuid);
        }

    }

    /**
     * Commits under the given label when run. Equality and hash use only the creation time in
     * milliseconds, so two commit jobs made in the same millisecond compare equal whatever their
     * labels.
     */
    private final class CommitTransactionJob extends BgAsyncJob {
        private String conversationUuid;
        private long createdAt;

        CommitTransactionJob(String conversationUuid) {
            this.conversationUuid = conversationUuid;
            setCanExecuteInParallel(false);
            createdAt = PlatformFactoryLocator.getPlatformFactory().newDateTime().getTimeInMilliseconds();
        }

        @Override
        public final void execute() {
            commitTransaction(conversationUuid);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommitTransactionJob that = (CommitTransactionJob) o;

            return (createdAt == that.createdAt);
        }

        @Override
        public final int hashCode() {
            // Folds the 64-bit time into 32 bits by xoring its high and low halves, matching
            // equals.
            return (int) (createdAt ^ (createdAt >>> 32));
        }
    }

    /**
     * Opens a transaction under the given label when run; equality uses both creation time and
     * label, so jobs made in the same millisecond with different labels differ.
     */
    private final class StartTransactionJob extends BgAsyncJob {
        private String conversationUuid;
        private long createdAt;

        StartTransactionJob(String conversationUuid) {
            this.conversationUuid = conversationUuid;
            setCanExecuteInParallel(false);
            createdAt = PlatformFactoryLocator.getPlatformFactory().newDateTime().getTimeInMilliseconds();
        }

        @Override
        public final void execute() {
            startTransaction(conversationUuid);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StartTransactionJob that = (StartTransactionJob) o;

            if (createdAt != that.createdAt) return false;
            return conversationUuid != null ? conversationUuid.equals(that.conversationUuid) : that.conversationUuid == null;
        }

        @Override
        public final int hashCode() {
            int result = (int) (createdAt ^ (createdAt >>> 32));
            // Combines the time hash and the label hash with the multiplier 31, consistent with
            // equals; a null label contributes 0.
            result = 31 * result + (conversationUuid != null ? conversationUuid.hashCode() : 0);
            return result;
        }
    }
}
