/*
 * Creates and holds the messaging DAOs on top of the base DAOFactory, each built lazily with the
 * base class's mSqliteAccessor. Public getters and the lifecycle overrides take syncLock, while
 * the private getOrCreate helpers assume the caller already holds it. onSQLiteDatabaseOpen creates
 * any missing DAO and points each one at the new accessor, isDAOIntegrityOK checks that each
 * reports an open database, and nullify drops them so the next getter builds fresh ones. Each
 * locked block in the lifecycle methods ends with notifyAll, which wakes any thread waiting on
 * syncLock.
 */
package com.velrodor.messenger.sync;

import android.support.annotation.NonNull;

import com.tortalia.droid.sync.daos.SyncStatsDAO;
import com.tortalia.mobile.storage.DAOFactory;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.ISyncStatsDAO;
import com.velrodor.messenger.sync.daos.AttachmentDAO;
import com.velrodor.messenger.sync.daos.EntityJsonDAO;
import com.velrodor.messenger.sync.daos.InboxDAO;
import com.velrodor.messenger.sync.daos.MemberDAO;
import com.velrodor.messenger.sync.daos.MemberShortInfoDAO;
import com.velrodor.messenger.sync.daos.MemberStateDAO;
import com.velrodor.messenger.sync.daos.MessageDAO;
import com.velrodor.messenger.sync.daos.TopicDAO;

/**
 * The DAOs are set up, checked and cleared inside blocks synchronized on a shared lock,
 * so that onSQLiteDatabaseOpen, isDAOIntegrityOK and nullify do not interleave.
 */
public class MessagingDAOFactory extends DAOFactory {

    /**
     * Each DAO is created on first use with the accessor current at that time. nullify clears all
     * of them.
     */
    private MessageDAO messageDAO;
    private InboxDAO inboxDAO;

    private MemberDAO memberDAO;
    private TopicDAO topicDAO;
    private MemberShortInfoDAO memberShortInfoDAO;
    private MemberStateDAO memberStateDAO;
    private AttachmentDAO attachmentDAO;
    private ISyncStatsDAO syncStatsDAO;
    private EntityJsonDAO entityJsonDAO;

    /**
     * Private, so only the blocks in this class synchronize on it.
     */
    private final Object syncLock = new Object();

    //
    // Messenger specific DAOs
    //
    public MessageDAO getMessageDAO() {
        // Locking here stops two callers from both seeing null and building two separate DAOs.
        synchronized (syncLock) { return getOrCreateMessageDAO(); }
    }

    @NonNull
    private MessageDAO getOrCreateMessageDAO() {
        if(messageDAO == null) {
            messageDAO = new MessageDAO(this.mSqliteAccessor);
        }
        return messageDAO;
    }

    public InboxDAO getInboxDAO() {
        synchronized (syncLock) { return getOrCreateInboxDAO(); }
    }

    @NonNull
    private InboxDAO getOrCreateInboxDAO() {
        if(inboxDAO == null) {
            inboxDAO = new InboxDAO(this.mSqliteAccessor);
        }
        return inboxDAO;
    }

    public MemberDAO getMemberDAO() {
        synchronized (syncLock) { return getOrCreateMemberDAO(); }
    }

    @NonNull
    private MemberDAO getOrCreateMemberDAO() {
        if(memberDAO == null) {
            memberDAO = new MemberDAO(this.mSqliteAccessor);
        }
        return memberDAO;
    }

    public TopicDAO getTopicDAO() {
        synchronized (syncLock) { return getOrCreateTopicDAO(); }
    }

    @NonNull
    private TopicDAO getOrCreateTopicDAO() {
        if(topicDAO == null) {
            topicDAO = new TopicDAO(this.mSqliteAccessor);
        }
        return topicDAO;
    }

    public MemberShortInfoDAO getMemberShortInfoDAO() {
        synchronized (syncLock) { return getOrCreateMemberShortInfoDAO(); }
    }

    @NonNull
    private MemberShortInfoDAO getOrCreateMemberShortInfoDAO() {
        if(memberShortInfoDAO == null) {
            memberShortInfoDAO = new MemberShortInfoDAO(this.mSqliteAccessor);
        }
        return memberShortInfoDAO;
    }

    public MemberStateDAO getMemberStateDAO() {
        synchronized (syncLock) { return getOrCreateMemberStateDAO(); }
    }

    @NonNull
    private MemberStateDAO getOrCreateMemberStateDAO() {
        if(memberStateDAO == null) {
            memberStateDAO = new MemberStateDAO(this.mSqliteAccessor);
        }
        return memberStateDAO;
    }

    public AttachmentDAO getAttachmentDAO() {
        synchronized (syncLock) { return getOrCreateAttachmentDAO(); }
    }

    @NonNull
    private AttachmentDAO getOrCreateAttachmentDAO() {
        if(attachmentDAO == null) {
            attachmentDAO = new AttachmentDAO(this.mSqliteAccessor);
        }
        return attachmentDAO;
    }

    @Override
    public ISyncStatsDAO getSyncStatsDAO() {
        synchronized (syncLock) { return getOrCreateSyncStatsDAO(); }
    }

    @NonNull
    private ISyncStatsDAO getOrCreateSyncStatsDAO() {
        if(syncStatsDAO == null) {
            syncStatsDAO = new SyncStatsDAO(this.mSqliteAccessor);
        }
        return syncStatsDAO;
    }

    //
    // Messenger specific DAOs ends
    //

    @Override
    public void onSQLiteDatabaseOpen(ISqliteAccessor sqlLiteAccessor) {
        super.onSQLiteDatabaseOpen(sqlLiteAccessor);

        synchronized (syncLock){
            //create all the needed DAOs to make them available
            getOrCreateMessageDAO().setSQLiteAccessor(sqlLiteAccessor);
            getOrCreateInboxDAO().setSQLiteAccessor(sqlLiteAccessor);
            getOrCreateTopicDAO().setSQLiteAccessor(sqlLiteAccessor);
            getOrCreateMemberDAO().setSQLiteAccessor(sqlLiteAccessor);
            getOrCreateMemberShortInfoDAO().setSQLiteAccessor(sqlLiteAccessor);
            getOrCreateMemberStateDAO().setSQLiteAccessor(sqlLiteAccessor);
            getOrCreateAttachmentDAO().setSQLiteAccessor(sqlLiteAccessor);
            ((SyncStatsDAO) getOrCreateSyncStatsDAO()).setSQLiteAccessor(sqlLiteAccessor);
            entityJsonDAO = new EntityJsonDAO(sqlLiteAccessor);

            syncLock.notifyAll();
        }
    }

    @Override
    public boolean isDAOIntegrityOK() {

        synchronized (syncLock) {
            // The checks stop at the first false. Going through getOrCreate means a check made
            // right after nullify builds new DAOs with the current mSqliteAccessor.
            boolean bothAbstractAndBaseDaosAreOK = super.isDAOIntegrityOK()
                && getOrCreateMessageDAO().isSQLiteDatabaseOpen()
                && getOrCreateInboxDAO().isSQLiteDatabaseOpen()
                && getOrCreateTopicDAO().isSQLiteDatabaseOpen()
                && getOrCreateMemberDAO().isSQLiteDatabaseOpen()
                && getOrCreateMemberShortInfoDAO().isSQLiteDatabaseOpen()
                && getOrCreateMemberStateDAO().isSQLiteDatabaseOpen()
                && getOrCreateAttachmentDAO().isSQLiteDatabaseOpen()
                && ((SyncStatsDAO) getOrCreateSyncStatsDAO()).isSQLiteDatabaseOpen()
                ;

            syncLock.notifyAll();

            return bothAbstractAndBaseDaosAreOK;
        }
    }

    @Override
    protected void nullify() {
        // The base cleanup runs before this lock is taken.
        super.nullify();

        synchronized (syncLock) {
            // After this, each getter rebuilds its DAO with whatever mSqliteAccessor holds at that
            // time.
            messageDAO = null;
            inboxDAO = null;
            memberDAO = null;
            topicDAO = null;
            memberShortInfoDAO = null;
            memberStateDAO = null;
            attachmentDAO = null;
            syncStatsDAO = null;
            entityJsonDAO = null;

            syncLock.notifyAll();
        }

    }

    /**
     * This DAO is rebuilt in onSQLiteDatabaseOpen and cleared by nullify, but not checked in
     * isDAOIntegrityOK.
     */
    public EntityJsonDAO getEntityJsonDAO() {
        synchronized (syncLock) {
            if (entityJsonDAO == null) {
                entityJsonDAO = new EntityJsonDAO(this.mSqliteAccessor);
            }
            return entityJsonDAO;
        }
    }
}
