/*
 * Static entry points that wipe cached messenger data when authorization fails, the profile
 * reloads, the app updates or the profile mismatches. Each one forwards to
 * MessengerCoreDataCleaner.
 */
package com.velrodor.messenger.sync;

import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

public class MessengerDataCleaner {

    /**
     * Clears the following-member and follow-type caches and drops user event subscriptions before
     * the core cleanup runs.
     */
    public static void cleanDataOnAuthorizationFailure() {
        MessengerFactory.getInstance().getFollowingMemberModelLoader().clear();
        MessengerFactory.getInstance().getFollowTypeModel().clear();
        MessengerFactory.getInstance().getUserSubscriptionManager().unsubscribeToEvents();
        MessengerCoreDataCleaner.cleanDataOnAuthorizationFailure();
    }

    public static void cleanDataOnReloadProfile() {
        MessengerCoreDataCleaner.cleanDataOnReloadProfile();
    }

    public static void cleanDataOnAppUpdated(int oldVersion, int currentVersion) {
        MessengerCoreDataCleaner.cleanDataOnAppUpdated(oldVersion, currentVersion);
    }

    public static void cleanDataOnProfileMismatch() {
        MessengerCoreDataCleaner.cleanDataOnProfileMismatch();
    }

}
