/*
 * Clears messaging state in four situations: profile reload, authorization failure, app update and
 * profile mismatch. Reload and authorization failure both disconnect the pub-sub transceiver,
 * reset the active session, remove topic-related flags and delete topic-list sync stats.
 * Authorization failure also removes the auth token, the user UUID and the user lookups. A full
 * wipe of the caches and tables goes through clearAllMessagingData.
 */
package com.velrodor.messenger.sync;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.MessageLoader;
import com.velrodor.messenger.domain.UserMessageActionManager;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.gateways.TopicSyncGateway;

public class MessengerCoreDataCleaner {

    public static void cleanDataOnReloadProfile(){

        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        platformFactory.getApplication().newOrGetPubSubTransceiver().disconnect();
        // The session is reset right after disconnecting and before any stored flags are removed.
        ActiveSessionManager.getInstance().reset();

        KeyValueStore keyValueStore = KeyValueStore.getInstance();

//        Clear Topic Data Sync Time and Selected Topic UUID
        keyValueStore.remove(MessagingFlags.flag_TopicDTO_SyncDateTime);
        keyValueStore.remove(MessagingFlags.flag_CURRENT_TOPIC_UUID);
        keyValueStore.remove(MessagingFlags.flag_CURRENT_PARENT_MESSAGE_UUID);
        keyValueStore.remove(MessagingFlags.flag_NOTIFICATION_MESSAGE_UUID);
        keyValueStore.remove(MessagingFlags.flag_SEND_AS_ROLE_UUID);

//        Clean Topic Sync
        deleteTopicListSyncStats();

    }


    /**
     * Unlike a profile reload, this also removes the auth token and user UUID, and deletes the
     * user lookup data.
     */
    public static void cleanDataOnAuthorizationFailure(){

        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        platformFactory.getApplication().newOrGetPubSubTransceiver().disconnect();
        ActiveSessionManager.getInstance().reset();

        KeyValueStore keyValueStore = KeyValueStore.getInstance();
        keyValueStore.remove(MessagingFlags.flag_TopicDTO_SyncDateTime);
        keyValueStore.remove(MessagingFlags.flag_USER_AUTH_TOKEN);
        keyValueStore.remove(MessagingFlags.flag_USER_UUID);
        keyValueStore.remove(MessagingFlags.flag_CURRENT_TOPIC_UUID);
        keyValueStore.remove(MessagingFlags.flag_CURRENT_PARENT_MESSAGE_UUID);
        keyValueStore.remove(MessagingFlags.flag_NOTIFICATION_MESSAGE_UUID);
        keyValueStore.remove(MessagingFlags.flag_SEND_AS_ROLE_UUID);

//        Clean Topic Sync
        deleteTopicListSyncStats();

        MessagingDAOFactory daoFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();
//        clearing lookups
        daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).deleteIfAvailable();
    }

    /**
     * The loader caches are cleared first. Each table delete has its own try block, so a failure
     * in one still lets the rest run, and the exception is only printed.
     */
    private static void clearAllMessagingData(){
        MessageLoader.getInstance().clearCache();
        UserMessageActionManager.getInstance().clearCache();

        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        try{ daoFactory.getInboxDAO().deleteAll(); } catch(Exception ex){ex.printStackTrace();}
        try{ daoFactory.getMemberDAO().deleteAll();   } catch(Exception ex){ex.printStackTrace();}
        try{daoFactory.getMemberStateDAO().deleteAll();} catch(Exception ex){ex.printStackTrace();}
        try{daoFactory.getMessageDAO().deleteAll(); } catch(Exception ex){ex.printStackTrace();}
        try{daoFactory.getTopicDAO().deleteAll();} catch(Exception ex){ex.printStackTrace();}
        try{daoFactory.getAttachmentDAO().deleteAll(); } catch(Exception ex){ex.printStackTrace();}
        try{daoFactory.getSyncStatsDAO().deleteAll(); } catch(Exception ex){ex.printStackTrace();}
    }


    /**
     * Only the sync stats for the topic-list endpoint are deleted; exceptions are printed and
     * swallowed.
     */
    private static void deleteTopicListSyncStats(){
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        try {
            daoFactory.getSyncStatsDAO().deleteSyncStatsByEndPoint(TopicSyncGateway.READ_TOPIC_LIST_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A previous version below 7 wipes all messaging data (6 gives a full wipe). Version 7 or
     * above deletes only the topic-list sync stats.
     */
    public static void cleanDataOnAppUpdated(final int previousVersion, final int currentVersion){

        if(previousVersion < 7){
            clearAllMessagingData();
        } else {
            deleteTopicListSyncStats();
        }

    }

    /**
     * Always a full wipe; unlike the reload and authorization paths, it neither disconnects nor
     * removes stored flags.
     */
    public static void cleanDataOnProfileMismatch(){

        clearAllMessagingData();

    }

}
