/*
 * Orders messages newest first: for times 5 and 9, compare(msg at 5, msg at 9) returns 1, so the
 * message at 9 sorts ahead.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.collection.AbstractComparator;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public class DescendingOrderComparator extends AbstractComparator<MessageDTO> {

    @Override
    public int compare(MessageDTO o1, MessageDTO o2) {

        if(o1.created_datetime < o2.created_datetime) {

            return 1; // to reverse natural sort order

        } else if(o1.created_datetime > o2.created_datetime) {

            return -1; // to reverse natural sort order
        }

        return 0;

    }

    @Override
    public boolean ascendingOrder() {
        return false;
    }
}
