package com.velrodor.messenger.domain;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.sync.dtos.MessageDTO;

/**
 * Keeps the messages whose acknowledgements are still to come, in their own message cache.
 */
public class UserMessageActionManager {

    private static final UserMessageActionManager sInstance = new UserMessageActionManager();

    private MessageCacheBase messageCache;

    public static UserMessageActionManager getInstance() {
        return sInstance;
    }

    /**
     * Only the first call builds the cache, as MessageLoader.setupCache does.
     */
    public void setupCache(IObjectCache<IGenericList<MessageDTO>> cache, IObjectCache<IGenericList<MessageCacheKey>> messageCacheKeyCache) {
        if (null == messageCache) {
            messageCache = new MessageCacheManager(cache, messageCacheKeyCache);
        }
    }

    public void clearCache() {
        if (null != messageCache) {
            messageCache.clearAll();
        }
    }
}
