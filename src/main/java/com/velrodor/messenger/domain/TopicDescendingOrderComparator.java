package com.velrodor.messenger.domain;

import com.tortalia.core.collection.AbstractComparator;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Sorts topics most recently updated first, by updated_datetime.
 */
public class TopicDescendingOrderComparator extends AbstractComparator<TopicDTO> {

    @Override
    public int compare(TopicDTO o1, TopicDTO o2) {
        return o1.compareTo(o2);
    }

    @Override
    public boolean ascendingOrder() {
        return false;
    }
}
