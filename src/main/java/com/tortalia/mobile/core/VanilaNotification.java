/*
 * Data object for a notification, holding group and notification ids, message text and a list of
 * actions.
 */
package com.tortalia.mobile.core;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class VanilaNotification extends DataObject {
    public String groupId;
    public String notificationId;
    public String message;

    public IGenericList<VanilaNotificationAction> actionList;

    public static int NOTIFY_POLICY_OVERWRITE = 0;
    public static int NOTIFY_POLICY_STACK = 1;

    /**
     * Equality compares only message, notificationId and groupId, treating two nulls as equal;
     * actionList is ignored, so notifications that differ only in their actions are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this compares getClass instead of using instanceof, an instance of a subclass
        // never equals a plain VanilaNotification.
        if (o == null || getClass() != o.getClass()) return false;

        VanilaNotification that = (VanilaNotification) o;

        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (notificationId != null ? !notificationId.equals(that.notificationId) : that.notificationId != null)
            return false;
        return groupId != null ? groupId.equals(that.groupId) : that.groupId == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, in the order message, notificationId, groupId,
        // using 0 for null; with all three null the result is 31*(31*0+0)+0 = 0.
        int result = message != null ? message.hashCode() : 0;
        result = 31 * result + (notificationId != null ? notificationId.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        return result;
    }
}
