/*
 * A data-access object for the MemberState table, whose rows are keyed by member_uuid plus
 * domain_topic_type, though one key may hold several rows that differ in member_state. Inserts go
 * through a compiled statement and publish the inserted DTO on the event bus when they succeed.
 * Deletes and reads are built as SQLiteQuery objects, each given this DAO. Updates are a delete
 * followed by an insert, so calls within one update run in that order. The time of the last sync
 * is kept apart from the table, in the shared KeyValueStore.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;

public class MemberStateDAO extends TypedDAO<MemberStateDTO> {
    private static final long serialVersionUID = 1L;

    public static final String TAG = "MemberStateDAO";

    public MemberStateDAO(ISqliteAccessor sqliteAccessor) {
        // Declares the composite key (member_uuid, domain_topic_type) that MemberStateKeyInfo
        // later turns into values, in this same order.
        super(new MemberStateKeyInfo("MemberState", new String[]{"member_uuid", "domain_topic_type"}), sqliteAccessor);
    }

    /**
     * Stores the sync time under one fixed key, so every instance of this DAO shares a single
     * value.
     */
    public void writeFlag_syncDateTime(long syncDateTime) {
        KeyValueStore.getInstance().putLong("flag_MemberStateDTO_SyncDateTime", syncDateTime);
    }

    public long readFlag_syncDateTime() {
        // The default of 0 is what callers get before any sync time has been written.
        return KeyValueStore.getInstance().getLong("flag_MemberStateDTO_SyncDateTime", 0);
    }

    @Override
    public int createRecord(MemberStateDTO memberStateDTO) {
        if (isDebug())
            System.out.println("DAOThreadDebug : MemberStateDAO -> createRecord from " + Thread.currentThread().getName());

        // A DTO marked "D" is never inserted and gets -1, the same value as a failed insert. When
        // called through updateRecord, the earlier delete still runs, so the update ends up
        // removing the row.
        if (memberStateDTO.CRUDOperation.equals("D"))
            return -1;

        // A new statement is compiled on every call and closed in the finally block. The
        // placeholder order must match this column list.
        SQLiteStatement insertQuery = mDatabase.compileStatement("INSERT INTO MemberState (member_uuid, from_uuid, domain_topic_path, domain_topic_uuid, domain_topic_type, member_state, state_datetime) VALUES (?, ?, ?, ?, ?, ?, ?);");
        // Android's bindString rejects null, so each nullable text field is bound with bindNull
        // instead.
        if (memberStateDTO.member_uuid != null)
            insertQuery.bindString(1, memberStateDTO.member_uuid);
        else
            insertQuery.bindNull(1);

        if (memberStateDTO.from_uuid != null)
            insertQuery.bindString(2, memberStateDTO.from_uuid);
        else
            insertQuery.bindNull(2);

        if (memberStateDTO.domain_topic_path != null)
            insertQuery.bindString(3, memberStateDTO.domain_topic_path);
        else
            insertQuery.bindNull(3);

        if (memberStateDTO.domain_topic_uuid != null)
            insertQuery.bindString(4, memberStateDTO.domain_topic_uuid);
        else
            insertQuery.bindNull(4);

        // The three int and long fields are always bound as numbers, so a DTO that never set them
        // stores 0.
        insertQuery.bindLong(5, memberStateDTO.domain_topic_type);

        insertQuery.bindLong(6, memberStateDTO.member_state);

        insertQuery.bindLong(7, memberStateDTO.state_datetime);

        int id = -1;
        try {
            // executeInsert returns a long row id, which is cast down to int. It returns -1 if the
            // insert fails, and a thrown exception also leaves id at -1.
            id = (int) insertQuery.executeInsert();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when the insert throws, so the statement is released on every path.
            insertQuery.clearBindings();
            insertQuery.close();
        }

        // The DTO is published only for a positive row id. A failed insert, or one skipped as "D",
        // publishes nothing.
        if (id > 0) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(memberStateDTO);
        }
        return id;
    }

    @Override
    public MemberStateDTO toDataObject(Cursor cursor) {
        // Builds a DTO from the cursor's current row by looking up each column by name. It does
        // not move the cursor.
        MemberStateDTO recordDTO = new MemberStateDTO();
        cursor.getString(cursor.getColumnIndex("member_uuid"));
        recordDTO.member_uuid = cursor.getString(cursor.getColumnIndex("member_uuid"));
        recordDTO.from_uuid = cursor.getString(cursor.getColumnIndex("from_uuid"));
        recordDTO.domain_topic_path = cursor.getString(cursor.getColumnIndex("domain_topic_path"));
        recordDTO.domain_topic_uuid = cursor.getString(cursor.getColumnIndex("domain_topic_uuid"));
        recordDTO.domain_topic_type = cursor.getInt(cursor.getColumnIndex("domain_topic_type"));
        recordDTO.member_state = cursor.getInt(cursor.getColumnIndex("member_state"));
        recordDTO.state_datetime = cursor.getLong(cursor.getColumnIndex("state_datetime"));
        return recordDTO;
    }

    public MemberStateDTO deleteMemberStateByState(String member_uuid, int domain_topic_type, int member_state) {
        if (isDebug())
            System.out.println("DAOThreadDebug : MemberStateDAO -> deleteMemberStateByState from " + Thread.currentThread().getName());

        // If the database cannot be restored, a SqliteObjectLostEvent is published and null is
        // returned without running the delete.
        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }

        // The matching row is read before it is deleted, so the caller gets back the state that
        // was removed.
        MemberStateDTO recordDTO = getRecord(member_uuid, domain_topic_type, member_state);
        // String.valueOf turns a null member_uuid into the text "null". That matches only rows
        // holding that text, not rows where the column is SQL NULL.
        String[] whereBindArgs = new String[]{String.valueOf(member_uuid), String.valueOf(domain_topic_type), String.valueOf(member_state)};
        String query = "DELETE FROM MemberState WHERE member_uuid =? AND domain_topic_type =? AND member_state =?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        sqLiteQuery.execute();

        return recordDTO;

    }

    /**
     * Deletes every row for the member and topic type, whatever its state, and returns the row
     * read just before the delete.
     */
    public MemberStateDTO deleteMemberStateById(String member_uuid, int domain_topic_type) {
        if (isDebug())
            System.out.println("DAOThreadDebug : MemberStateDAO -> deleteMemberStateById from " + Thread.currentThread().getName());

        MemberStateDTO recordDTO = getRecord(member_uuid, domain_topic_type);
        String[] whereBindArgs = new String[]{String.valueOf(member_uuid), String.valueOf(domain_topic_type)};
        String query = "DELETE FROM MemberState WHERE member_uuid =? AND domain_topic_type =?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        sqLiteQuery.execute();
        return recordDTO;
    }

    /**
     * Returns whatever SQLiteQuery.execute reports, or false if the database could not be
     * restored.
     */
    public boolean deleteMemberStateByIdAndPublish(String member_uuid, int domain_topic_type, boolean shouldPublish) {
        if (isDebug())
            System.out.println("DAOThreadDebug : MemberStateDAO -> deleteMemberStateByIdAndPublish from " + Thread.currentThread().getName());

        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }
        String[] whereBindArgs = new String[]{String.valueOf(member_uuid), String.valueOf(domain_topic_type)};
        String query = "DELETE FROM MemberState WHERE member_uuid =? AND domain_topic_type =?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.execute();

    }

    public boolean deleteNoneTypeNonBlockedMemberList(int domain_topic_type, int member_state) {
        if (isDebug())
            System.out.println("DAOThreadDebug : MemberStateDAO -> deleteNoneTypeNonBlockedMemberList from " + Thread.currentThread().getName());

        String[] whereBindArgs = new String[]{String.valueOf(domain_topic_type), String.valueOf(member_state)};
        // Keeps only rows in the given state for that topic type. For example, type 0 and state 2
        // deletes every type-0 row whose member_state is not 2, for every member.
        String query = "DELETE FROM MemberState WHERE domain_topic_type = ? AND member_state != ?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.execute();

    }


    /**
     * Replaces all rows for the DTO's (member_uuid, domain_topic_type) with a single new row. The
     * delete's result is ignored, and createRecord's row id or -1 is returned.
     */
    @Override
    public int updateRecord(MemberStateDTO memberStateDTO) {
        if (isDebug())
            System.out.println("DAOThreadDebug : MemberStateDAO -> updateRecord from " + Thread.currentThread().getName());

        String member_uuid = memberStateDTO.member_uuid;
        int domain_topic_type = memberStateDTO.domain_topic_type;

        // Must run before the insert. Otherwise the old rows for this key would stay next to the
        // new one.
        deleteMemberStateByIdAndPublish(member_uuid, domain_topic_type, false);
        return createRecord(memberStateDTO);
    }

    /**
     * Removes only the rows in exclusiveState and in the DTO's own state, then inserts. For
     * example, with rows in states 1 and 3, exclusiveState 1 and a new state 2, the rows in states
     * 1 and 2 go, 2 is inserted, and 3 stays.
     */
    public int updateExclusiveGlobalRecord(MemberStateDTO memberStateDTO, int exclusiveState) {
        if (isDebug())
            System.out.println("DAOThreadDebug : MemberStateDAO -> updateExclusiveGlobalRecord from " + Thread.currentThread().getName());

        String member_uuid = memberStateDTO.member_uuid;
        int domain_topic_type = memberStateDTO.domain_topic_type;

        // The return values are ignored, so the insert below runs even if these deletes returned
        // null early.
        deleteMemberStateByState(member_uuid, domain_topic_type, exclusiveState);
        deleteMemberStateByState(member_uuid, domain_topic_type, memberStateDTO.member_state);

        return createRecord(memberStateDTO);
    }

    @Override
    public MemberStateDTO getRecord(final String member_uuid) {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecord(String member_uuid) " + Thread.currentThread().getName());

        final String whereBindArgs[] = new String[]{String.valueOf(member_uuid)};
        final String query = "SELECT * FROM MemberState WHERE member_uuid =?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.getRecord();
    }

    public IGenericList<MemberStateDTO> getRecordList(final String member_uuid) {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordList(String member_uuid) " + Thread.currentThread().getName());

        final String whereBindArgs[] = new String[]{String.valueOf(member_uuid)};
        final String query = "SELECT * FROM MemberState WHERE member_uuid =?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.getRecordList();
    }

    public IGenericList<String> getMemberUuidList(int domain_topic_type) {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getMemberUuidList(int domain_topic_type) " + Thread.currentThread().getName());

        final String whereBindArgs[] = new String[]{String.valueOf(domain_topic_type)};
        // Without DISTINCT, a member with several states for this type appears once per row.
        final String query = "SELECT member_uuid FROM MemberState WHERE domain_topic_type = ?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.getColumnList("member_uuid");
    }

    public IGenericList<String> getMemberUuidList() {
        // DISTINCT gives each member once, across all topic types and states. No bind arguments
        // are needed.
        final String query = "SELECT DISTINCT(member_uuid) FROM MemberState";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, null, this);
        return sqLiteQuery.getColumnList("member_uuid");
    }

    public IGenericList<MemberStateDTO> getSubscribedFollowingList() {
        // Selects rows where either the topic path or the topic uuid is set, so a row with only
        // one of them is included.
        final String query = "SELECT * FROM MemberState where domain_topic_path IS NOT NULL OR domain_topic_uuid IS NOT NULL";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, null, this);
        return sqLiteQuery.getRecordList();
    }

    public IGenericList<MemberStateDTO> getRecordListByMemberState(String state) {
        // The state arrives as a String and is bound as text to compare with member_state.
        final String whereBindArgs[] = new String[]{String.valueOf(state)};
        final String query = "SELECT * FROM MemberState WHERE member_state=?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.getRecordList();
    }

    /**
     * Unlike the one-argument form, this narrows to a single topic type, which is the key that
     * updateRecord replaces.
     */
    public MemberStateDTO getRecord(final String member_uuid, final int domain_topic_type) {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecord(String member_uuid, int domainTopicType) " + Thread.currentThread().getName());

        final String whereBindArgs[] = new String[]{String.valueOf(member_uuid), String.valueOf(domain_topic_type)};
        final String query = "SELECT * FROM MemberState WHERE member_uuid =? AND domain_topic_type =?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.getRecord();
    }

    public IGenericList<MemberStateDTO> getRecordList(final String member_uuid, final int domain_topic_type) {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordList(String member_uuid, int domainTopicType) " + Thread.currentThread().getName());

        final String whereBindArgs[] = new String[]{String.valueOf(member_uuid), String.valueOf(domain_topic_type)};
        final String query = "SELECT * FROM MemberState WHERE member_uuid =? AND domain_topic_type =?";
        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.getRecordList();
    }

    /**
     * Used by deleteMemberStateByState to capture the exact row it is about to remove.
     */
    public MemberStateDTO getRecord(final String member_uuid, final int domain_topic_type, final int member_state) {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecord(String member_uuid, int domainTopicType, int member_state) from " + Thread.currentThread().getName());

        final String whereBindArgs[] = new String[]{String.valueOf(member_uuid), String.valueOf(domain_topic_type), String.valueOf(member_state)};
        final String query = "SELECT * FROM MemberState WHERE member_uuid =? AND domain_topic_type =? AND member_state =?";

        final SQLiteQuery<MemberStateDTO> sqLiteQuery = new SQLiteQuery<>(mDatabase, query, whereBindArgs, this);
        return sqLiteQuery.getRecord();
    }

    @Override
    public void startTransaction() {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> startTransaction " + Thread.currentThread().getName());

        super.startTransaction();
    }

    @Override
    public void commitTransaction() {
        if (isDebug())
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> commitTransaction " + Thread.currentThread().getName());

        super.commitTransaction();
    }


    /**
     * Table description for MemberState. Its only custom behaviour is pulling the composite key
     * values out of a MemberStateDTO.
     */
    private static final class MemberStateKeyInfo extends SQLiteTableInfo {

        MemberStateKeyInfo(final String name, final String[] primaryKeyList) {
            super(name, null, null, primaryKeyList, null);
        }

        @Override
        public final String[] getCompositeValueOf(final DataObject dataObject, final String[] primaryKeyList) {
            final MemberStateDTO recordDTO = (MemberStateDTO) dataObject;
            final String[] primaryKeyValueList = new String[primaryKeyList.length];
            int i = 0;
            // The index moves only on a recognised key name, so an unknown name leaves a null at
            // the end of the array rather than a gap.
            for (String keyName : primaryKeyList) {
                if (keyName.equals("member_uuid"))
                    primaryKeyValueList[i++] = recordDTO.member_uuid;
                else if (keyName.equals("domain_topic_type"))
                    primaryKeyValueList[i++] = String.valueOf(recordDTO.domain_topic_type);
            }
            return primaryKeyValueList;
        }
    }
}
