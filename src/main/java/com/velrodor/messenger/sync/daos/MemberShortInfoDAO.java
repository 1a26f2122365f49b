/*
 * Stores and reads per-topic member records in the MemberShortInfo SQLite table, where each row is
 * identified by the pair of topic and member ids. Inserts go through a compiled statement and
 * publish the inserted object on the mobile event bus, while updates delete the matching pair and
 * insert it again. Reads go through SQLiteQuery, either with this DAO as converter (full rows via
 * toDataObject) or with an anonymous converter that projects rows into MemberDTO views with a
 * member type label. The nested table info tells the base DAO which key columns exist and how to
 * pull their values out of a record.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;

import java.util.ArrayList;

public class MemberShortInfoDAO extends TypedDAO<MemberShortInfoDTO> {

	private static final long serialVersionUID = 1L;
    public static final String TAG = "MemberShortInfoDAO";

	/**
	 * Registers the table name, topic_uuid as foreign key, and the composite key in the order
	 * topic_uuid then member_uuid; getCompositeValueOf below depends on these exact names.
	 */
	public MemberShortInfoDAO(ISqliteAccessor sqliteAccessor) {
        super(new MemberShortInfoTableInfo(
					"MemberShortInfo", 
					"topic_uuid", 
					new String[]{"topic_uuid", "member_uuid"}
				), 
				sqliteAccessor);
	}

	/**
	 * Returns the row id from executeInsert narrowed to int, or -1 when the record is marked "D"
	 * or the insert throws; the exception is printed and swallowed, not rethrown.
	 */
	@Override
	public int createRecord(MemberShortInfoDTO dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : MemberShortInfoDAO -> createRecord from " + Thread.currentThread().getName());
        }

		// "D" marks a record scheduled for deletion; such records are not inserted
		if(!dataObject.CRUDOperation.equals("D")) {
			int createdId = -1;
            // A new statement is compiled on every call; the six placeholders are bound by
            // position, so the column list order must match the bind indices 1 to 6.
            SQLiteStatement createStatement = mDatabase.compileStatement(
                                                        "INSERT INTO MemberShortInfo" +
                                                        " (member_uuid, topic_uuid, member_display_name_in_topic, " +
                                                        "member_type, member_acl, global_member_association_key) " +
                                                        "VALUES (?, ?, ?, ?, ?, ?);"
                                                    );

			// Android's bindString rejects null, so each nullable text field is bound as SQL NULL
			// explicitly.
			if(dataObject.member_uuid != null) 
				createStatement.bindString(1, dataObject.member_uuid);
			else 
				createStatement.bindNull(1);

			if(dataObject.topic_uuid != null) 
				createStatement.bindString(2, dataObject.topic_uuid);
			else 
				createStatement.bindNull(2);

			if(dataObject.member_display_name_in_topic != null) 
				createStatement.bindString(3, dataObject.member_display_name_in_topic);
			else 
				createStatement.bindNull(3);

            // member_type and member_acl are ints, so they are always bound as numbers and never
            // as NULL.
            createStatement.bindLong(4, dataObject.member_type);
            createStatement.bindLong(5, dataObject.member_acl);
            
            if(dataObject.global_member_association_key != null) 
            	createStatement.bindString(6, dataObject.global_member_association_key);
			else 
				createStatement.bindNull(6);

			try {
				createdId = (int) createStatement.executeInsert();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
                // Runs whether or not the insert threw, so the compiled statement is released on
                // both paths.
                createStatement.clearBindings();
                createStatement.close();
            }
            // Publishing only after a positive id means listeners hear about rows that were
            // actually written.
            if (createdId > 0) {
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(dataObject);
            }
			return createdId;
		}

		return -1;
	}

	/**
	 * Reads every column by name, so it works with SELECT * regardless of column order; queries
	 * that pass this DAO as converter rely on it.
	 */
	@Override
	public MemberShortInfoDTO toDataObject(Cursor cursor) {			
		MemberShortInfoDTO memberShortInfoDTO = new MemberShortInfoDTO();
		cursor.getString(cursor.getColumnIndex("member_uuid"));

		memberShortInfoDTO.member_uuid = cursor.getString(cursor.getColumnIndex("member_uuid"));
        memberShortInfoDTO.topic_uuid = cursor.getString(cursor.getColumnIndex("topic_uuid"));
        memberShortInfoDTO.member_display_name_in_topic = cursor.getString(cursor.getColumnIndex("member_display_name_in_topic"));
        memberShortInfoDTO.member_type = cursor.getInt(cursor.getColumnIndex("member_type"));
        memberShortInfoDTO.member_acl = cursor.getInt(cursor.getColumnIndex("member_acl"));
        memberShortInfoDTO.global_member_association_key = cursor.getString(cursor.getColumnIndex("global_member_association_key"));

		return memberShortInfoDTO;
	}

	/**
	 * Acts as delete plus insert: the member/topic row is removed without publishing, then
	 * createRecord inserts and publishes. If the object is marked "D", the old row is still
	 * deleted but nothing is inserted and -1 is returned.
	 */
	@Override
	public int updateRecord(MemberShortInfoDTO dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : MemberShortInfoDAO -> updateRecord from " + Thread.currentThread().getName());
        }
		this.deleteMemberShortInfoByIdAndPublish(dataObject.member_uuid, dataObject.topic_uuid, false);
		return this.createRecord(dataObject);
	}

    /**
     * Removes every member row belonging to one topic through the base column delete.
     */
    public boolean deleteMemberShortInfoByTopicId(String topicId) {
        return this.deleteRecordByColumn("topic_uuid", topicId);
    }

    public boolean deleteMemberShortInfoByIdAndPublish(String memberId, String topicId, boolean isPublish) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : MemberShortInfoDAO -> deleteMemberShortInfoByIdAndPublish from " + Thread.currentThread().getName());
        }
        // String.valueOf turns a null id into the text "null", so a null argument is matched as
        // that literal string rather than as SQL NULL.
        final String[] mArgs = new String[]{String.valueOf(memberId), String.valueOf(topicId)};
        final String mQuery = "DELETE FROM MemberShortInfo" +
                                            " WHERE member_uuid =? " +
                                            "AND topic_uuid =?";

        return new SQLiteQuery<MemberShortInfoDTO>(mDatabase, mQuery, mArgs, this).execute();
    }

	/**
	 * Looks up by member_uuid alone although rows are keyed by member and topic; which row comes
	 * back for a member in several topics is left to getRecordByColumn.
	 */
	@Override
	public MemberShortInfoDTO getRecord(String memberId) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecord(String member_uuid) " + Thread.currentThread().getName());
        }
		return this.getRecordByColumn("member_uuid", memberId);
	}

	/**
	 * Exact lookup on both parts of the composite key, so at most one stored pair matches.
	 */
	public MemberShortInfoDTO getRecord(String memberId, String topicId) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecord(String member_uuid, String topic_uuid) " + Thread.currentThread().getName());
        }
        final String[] mArgs = new String[]{String.valueOf(memberId), String.valueOf(topicId)};
        final String mQuery = "SELECT * FROM MemberShortInfo" +
                                                " WHERE member_uuid =? AND " +
                                                "topic_uuid =?";

		return new SQLiteQuery<MemberShortInfoDTO>(mDatabase, mQuery, mArgs,  this).getRecord();
	}

	/**
	 * Returns all member rows of one topic.
	 */
	public IGenericList<MemberShortInfoDTO> getRecordList(String topicId) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordList " + Thread.currentThread().getName());
        }
		return this.getRecordListByColumn("topic_uuid", topicId);
	}

    /**
     * Returns one row per topic the member belongs to.
     */
    public IGenericList<MemberShortInfoDTO> getRecordListByMemberId(String memberId) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordListByMemberId " + Thread.currentThread().getName());
        }
        return this.getRecordListByColumn("member_uuid", memberId);
    }

	/**
	 * Returns null, not an empty list, when fixSQLiteDatabaseLoss reports failure; the
	 * SqliteObjectLostEvent is published first so listeners can react.
	 */
	public IGenericList<MemberShortInfoDTO> getRecordList(IGenericList<String> memberIdList, String topicId) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordList(IGenericList<String> member_uuid_list, String topic_uuid) " + Thread.currentThread().getName());
        }
        if(!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        } 
        
        // The IN clause gets one placeholder per member id, built from the list size, and the
        // topic placeholder comes last to match the argument order below.
        final String mQuery = "SELECT * FROM MemberShortInfo" +
								" WHERE member_uuid IN " +
															this.getInClausePlaceHolders(memberIdList.size()) +
															" AND topic_uuid  =?";

        // member ids fill the IN clause, the topic id is the last argument
        ArrayList memberIds = (ArrayList) ((GenericList) memberIdList).mCollection;
        // Relies on memberIdList being a GenericList whose backing collection is an ArrayList; any
        // other implementation fails at the casts above. Example: ids [a, b] and topic t give args
        // [a, b, t].
        ArrayList<String> argList = new ArrayList<>();
        argList.addAll(memberIds);
        argList.add(topicId);
        final String[] mArgs = argList.toArray(new String[argList.size()]);

		return new SQLiteQuery<MemberShortInfoDTO>(mDatabase, mQuery, mArgs,  this).getRecordList();
	}

	/**
	 * Projects across all topics with DISTINCT over id, name and type, so a member shown under two
	 * different names in two topics yields two entries.
	 */
	public IGenericList<MemberDTO> getAsMemberRecordList() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getAsMemberRecordList() " + Thread.currentThread().getName());
        }
        // The display name is aliased to member_display_name because getMemberRecord reads that
        // column name.
        final String mQuery = "SELECT DISTINCT member_uuid, " +
                               "member_display_name_in_topic AS member_display_name, " +
                               "member_type" +
                              " FROM MemberShortInfo";

		// No arguments are bound; the converter ignores the row index and delegates to
		// getMemberRecord.
		return new SQLiteQuery<MemberDTO>(mDatabase, mQuery, null,  new SQLiteQuery.RecordConverter() {
			@Override
			public Object toDataObject(Cursor cursor, int index) {
				return getMemberRecord(cursor);
			}
		}).getRecordList();
	}

    /**
     * Same projection as the no-argument version, limited to one topic.
     */
    public IGenericList<MemberDTO> getAsMemberRecordList(String topicId) {
        final String[] mArgs = new String[]{String.valueOf(topicId)};
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getAsMemberRecordList(String topic_uuid) " + Thread.currentThread().getName());
        }
        final String mQuery = "SELECT DISTINCT member_uuid, " +
                "member_display_name_in_topic AS member_display_name, " +
                "member_type" +
                " FROM MemberShortInfo" +
                                            " WHERE topic_uuid =?";
        return new SQLiteQuery<MemberDTO>(mDatabase, mQuery, mArgs,  new SQLiteQuery.RecordConverter() {
            @Override
            public Object toDataObject(Cursor cursor, int index) {
                return getMemberRecord(cursor);
            }
        }).getRecordList();
    }

    /**
     * Wraps the phrase in % on both sides so it matches anywhere in the name; for example "ann"
     * becomes "%ann%". Unlike its siblings it writes no debug log.
     */
    public IGenericList<MemberDTO> getAsMemberRecordListBySearchPhrase(String searchLookupPhrase) {
        final String[] mArgs = new String[]{"%" + searchLookupPhrase + "%"};

        final String mQuery = "SELECT DISTINCT member_uuid, " +
                "member_display_name_in_topic AS member_display_name, " +
                "member_type" +
                " FROM MemberShortInfo" +
                " WHERE member_display_name LIKE ?";
        return new SQLiteQuery<MemberDTO>(mDatabase, mQuery, mArgs,  new SQLiteQuery.RecordConverter() {
            @Override
            public Object toDataObject(Cursor cursor, int index) {
                return getMemberRecord(cursor);
            }
        }).getRecordList();
    }

	/**
	 * Uses getRecord, so only a single MemberDTO is returned for the member/topic pair.
	 */
	public MemberDTO getAsMemberRecord(String memberId, String topicId) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getAsMemberRecord(String member_uuid, String topic_uuid) " + Thread.currentThread().getName());
        }
        final String[] mArgs = new String[]{String.valueOf(memberId), String.valueOf(topicId)};
        final String mQuery = "SELECT DISTINCT member_uuid, " +
                "member_display_name_in_topic AS member_display_name, " +
                "member_type " +
				" FROM MemberShortInfo" +
				" WHERE member_uuid =? AND topic_uuid =?";
		return new SQLiteQuery<MemberDTO>(mDatabase, mQuery, mArgs,  new SQLiteQuery.RecordConverter() {
			@Override
			public Object toDataObject(Cursor cursor, int index) {
				return getMemberRecord(cursor);
			}
		}).getRecord();
	}

	/**
	 * Builds a member view with a text label for member_type; unknown types get an empty
	 * label.
	 */
	private MemberDTO getMemberRecord(Cursor cursor) {			
		MemberDTO memberInfoDTO = new MemberDTO();
		cursor.getString(cursor.getColumnIndex("member_uuid"));

		memberInfoDTO.member_uuid = cursor.getString(cursor.getColumnIndex("member_uuid"));
		memberInfoDTO.member_display_name = cursor.getString(cursor.getColumnIndex("member_display_name"));
        int memberType = cursor.getInt(cursor.getColumnIndex("member_type"));
        String memberTypeLabel = "";
        // Switch case labels must be compile-time constants, so the MEMBER_TYPE_* values are
        // constant ints.
        switch (memberType) {
            case MemberShortInfoDTO.MEMBER_TYPE_GUARDIAN:
                memberTypeLabel = "Guardian";
                break;
            case MemberShortInfoDTO.MEMBER_TYPE_STAFF:
                memberTypeLabel = "Staff";
                break;
            case MemberShortInfoDTO.MEMBER_TYPE_ADMIN:
                memberTypeLabel = "Admin";
                break;
            case MemberShortInfoDTO.MEMBER_TYPE_FALCON:
                memberTypeLabel = "Falcon";
                break;
            default:
                break;
        }
        memberInfoDTO.member_type_label = memberTypeLabel;
		return memberInfoDTO;
	}

    /**
     * Adds only the debug log; the transaction itself is handled by the base class.
     */
    @Override
    public void startTransaction() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> startTransaction " + Thread.currentThread().getName());
        }
        super.startTransaction();
    }

    /**
     * Logs, then delegates the commit to the base class.
     */
    @Override
    public void commitTransaction() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> commitTransaction " + Thread.currentThread().getName());
        }
        super.commitTransaction();
    }

	/**
	 * Passes null for the primary key and the last constructor argument, so this table is
	 * addressed through the topic foreign key and the composite key only.
	 */
	private static final class MemberShortInfoTableInfo extends SQLiteTableInfo {
		MemberShortInfoTableInfo(String name, String foreignKey, String[] compositeKey) {
			super(name, null, foreignKey, compositeKey, null);
		}

		@Override
		public final String[] getCompositeValueOf(DataObject dataObject, String[] colNames) {
			MemberShortInfoDTO memberInfoDTO = (MemberShortInfoDTO) dataObject;
			String[] compositeValues = new String[colNames.length];
			int pointer = 0;
			for (String colName : colNames) {
				if(colName.equals(foreignKey)) {
					compositeValues[pointer++] = memberInfoDTO.topic_uuid;
				} else if (colName.equals("member_uuid")) {
					compositeValues[pointer++] = memberInfoDTO.member_uuid;
				}
			}
			return compositeValues;
		}

		@Override
		public final String getValueOf(DataObject dataObject, String colName) {
			MemberShortInfoDTO memberInfoDTO = (MemberShortInfoDTO) dataObject;
			return (colName.equals(foreignKey)) ? memberInfoDTO.topic_uuid : null;
		}
	}
	
}
