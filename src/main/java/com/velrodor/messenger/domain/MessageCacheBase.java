package com.velrodor.messenger.domain;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.sync.dtos.MessageDTO;

/**
 * The in-memory cache of each conversation's message lists that the loaders read through.
 */
abstract class MessageCacheBase {

    public abstract IGenericList<IGenericList<MessageDTO>> getNestedMessageLists(String conversationUuid, int fetchCount);

    public abstract void applyTransactionState(String transactionLabel, int transactionState);

    public abstract void postStartTransaction(String conversationUuid);

    public abstract void postCommitTransaction(String conversationUuid);

    public abstract void putMessageList(String conversationUuid, IGenericList<MessageDTO> messageList);

    public abstract IGenericList<MessageDTO> getMessageList(String conversationUuid, MessageDTO referenceMessage);

    public abstract IGenericList<MessageDTO> takeMessageList(String conversationUuid, MessageDTO lastReadMessage);

    public abstract void addMessageWithCount(MessageDTO updatedMessageDTO, String conversationUuid, int transactionState);

    public abstract void removeMessage(MessageDTO messageDTO, String conversationUuid);

    public abstract void clearAll();
}
