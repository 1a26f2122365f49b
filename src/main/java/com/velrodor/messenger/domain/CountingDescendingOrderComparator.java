/*
 * Orders messages newest first by created_datetime and counts how each comparison came out in
 * public fields, which toString reports. The counts are never reset, so they build up across every
 * sort that uses the instance.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.collection.AbstractComparator;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public class CountingDescendingOrderComparator extends AbstractComparator<MessageDTO>{

    public int greaterThanCount;

    public int lesserThanCount;

    public int equalsCount;

    @Override
    public int compare(MessageDTO o1, MessageDTO o2) {

        if(o1.created_datetime < o2.created_datetime) {
            // Counts the calls where o1 is older, which are the ones that return 1.
            greaterThanCount += 1;

            return 1; // to reverse natural sort order


        } else if(o1.created_datetime > o2.created_datetime) {
            lesserThanCount += 1;

            return -1; // to reverse natural sort order
        }

        equalsCount += 1;

        return 0;

    }

    @Override
    public boolean ascendingOrder() {
        return false;
    }

    @Override
    public String toString() {
        return "CountingDescendingOrderComparator{" +
                "greaterThanCount=" + greaterThanCount +
                ", lesserThanCount=" + lesserThanCount +
                ", equalsCount=" + equalsCount +
                '}';
    }
}
