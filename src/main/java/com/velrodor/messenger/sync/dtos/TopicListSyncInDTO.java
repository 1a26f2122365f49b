/*
 * Carries a batch of topics together with a last_synced_datetime timestamp for topic-list
 * synchronization, and defaults CRUDOperation to "U".
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class TopicListSyncInDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.TopicListSyncInDTO";
    private static final long serialVersionUID = 1L;
    public String CRUDOperation;

    public IGenericList<TopicDTO> topic_list;
    public long last_synced_datetime;

    public TopicListSyncInDTO() {
        super();
        CRUDOperation = "U";
    }

}
