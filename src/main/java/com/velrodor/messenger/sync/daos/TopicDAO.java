/*
 * Stores topics as rows of the SQLite table Topic, while member short info and the topic image
 * attachment are written through their own DAOs and linked back by the topic's uuid. createRecord
 * writes those children first, then inserts the topic row and publishes the DTO on the event bus
 * when the insert returns a positive row id. updateRecord is a delete followed by an insert. The
 * delete first merges values from the stored row into the incoming DTO through TopicEnricher.
 * toDataObject reloads both children for every row and enriches the result. A deep delete also
 * clears the topic's inbox entry and its messages.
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
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.TopicEnricher;

/**
* DAO for Topic. 
*/
public class TopicDAO extends TypedDAO<TopicDTO> {

	public static final String TAG = "TopicDAO";

	private static final long serialVersionUID = 1L;

	/**
	 * Resolved once per instance by casting the platform's DAO factory; every child DAO (member
	 * short info, attachment, inbox, message) is fetched through it.
	 */
	private MessagingDAOFactory mDaoFactory = (MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory()
			.getDAOFactory();

	/**
	 * Only the primary key column topic_uuid is resolvable through TopicTableInfo; the remaining
	 * table-info arguments are passed as null.
	 */
	public TopicDAO(ISqliteAccessor sqLiteAccessor) {
		super(new TopicTableInfo("Topic", "topic_uuid"), sqLiteAccessor);
	}

	/**
	 * Persisted in the shared KeyValueStore under one fixed key, so every TopicDAO instance reads
	 * and writes the same value.
	 */
	public void writeFlag_syncDateTime(long value) {
		final KeyValueStore pref = KeyValueStore.getInstance();
		pref.putLong("flag_TopicDTO_SyncDateTime", value);
	}

	/**
	 * Returns 0 when no sync time has ever been written, which callers see as "never synced".
	 */
	public long readFlag_syncDateTime() {
		final KeyValueStore pref = KeyValueStore.getInstance();
		return pref.getLong("flag_TopicDTO_SyncDateTime", 0);
	}

	@Override
	public int createRecord(TopicDTO topicDTO) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : TopicDAO -> createRecord from " + threadName);
		}
		// records marked for deletion are not inserted
		if(topicDTO.CRUDOperation.equals("D")){
			return -1;
		}
		// Children are written before the topic row. This also clears an attachment that lacks a
		// uuid, so the published DTO reflects that change.
		handleCascadeInsert(topicDTO);

		return executeInsert(topicDTO);
	}
	
	@Override
	protected int createRecordShallow(TopicDTO topicDTO) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : TopicDAO -> createRecordShallow from " + threadName);
		}
		if(topicDTO.CRUDOperation.equals("D")){
			return -1;
		}
		return executeInsert(topicDTO);
	}
	
	/**
	 * Links each child to the topic and hands it to the child DAO's updateRecord; the topic row
	 * itself is not touched here.
	 */
	private void handleCascadeInsert(TopicDTO topicDTO) {
		if (topicDTO.member_short_info_list != null) {
			MemberShortInfoDAO memberShortInfoDAO =  mDaoFactory.getMemberShortInfoDAO();
			for (MemberShortInfoDTO memberShortInfoItem : topicDTO.member_short_info_list) {
				// toDataObject finds members again through getRecordList(topic_uuid), so a member
				// without this stamp would not be reloaded with the topic.
				memberShortInfoItem.topic_uuid = topicDTO.topic_uuid;
				memberShortInfoDAO.updateRecord(memberShortInfoItem);
			}
		}
		
		if (topicDTO.topic_image_attachment != null) {
			AttachmentDAO attachmentDAO =  mDaoFactory.getAttachmentDAO();
			AttachmentDTO topic_image_attachmentChild = topicDTO.topic_image_attachment;
			if(topic_image_attachmentChild.attachment_uuid != null) {
				// getRecordByRelatedEntityUuid in toDataObject looks the attachment up by this
				// entity_uuid.
				topic_image_attachmentChild.entity_uuid = topicDTO.topic_uuid; 
				attachmentDAO.updateRecord(topic_image_attachmentChild);
			} else {
				// an attachment without uuid is dropped
				topicDTO.topic_image_attachment = null;
			}
		}
	}
	
	/**
	 * Binds all 18 columns in the listed order, runs the insert, and returns the row id or -1; the
	 * event bus is notified only on success.
	 */
	private int executeInsert(TopicDTO topicDTO) {
		int retVal = -1;
		// Column order here must match the bind indexes below: 18 columns and 18 placeholders.
		String insertSql = "INSERT INTO Topic (topic_uuid, client_uuid" + ",topic_path" + ", topic_display_name" + ", topic_owner_uuid" + ", topic_owner_display_name" + ", topic_type" + ", conversation_type" + ", personalised_action" + ", created_datetime" + ", updated_datetime" + ", admin_uuid_list" + ", subscribed_member_uuid_list" + ", subscribed_topic_uuid_list" + ", unsubscribed_member_uuid_list" + ", admin_acl" + ", member_acl" + ", mute_till_datetime)" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

		SQLiteStatement stmt = mDatabase.compileStatement(insertSql);

		// Null strings are bound explicitly as NULL, because the same statement binds every index.
		if (topicDTO.topic_uuid != null) {			stmt.bindString(1, topicDTO.topic_uuid);		} else {			stmt.bindNull(1);		}
		if (topicDTO.client_uuid != null) {			stmt.bindString(2, topicDTO.client_uuid);		} else {			stmt.bindNull(2);		}
		if (topicDTO.topic_path != null) {			stmt.bindString(3, topicDTO.topic_path);		} else {			stmt.bindNull(3);		}
		if (topicDTO.topic_display_name != null) {			stmt.bindString(4, topicDTO.topic_display_name);		} else {			stmt.bindNull(4);		}
		if (topicDTO.topic_owner_uuid != null) {			stmt.bindString(5, topicDTO.topic_owner_uuid);		} else {			stmt.bindNull(5);		}
		if (topicDTO.topic_owner_display_name != null) {			stmt.bindString(6, topicDTO.topic_owner_display_name);		} else {			stmt.bindNull(6);		}
		// Primitive fields are bound as they are, so an unset int or long is stored as 0, not
		// NULL.
		stmt.bindLong(7, topicDTO.topic_type);
		stmt.bindLong(8, topicDTO.conversation_type);
		stmt.bindLong(9, topicDTO.personalised_action);
		stmt.bindLong(10, topicDTO.created_datetime);
		stmt.bindLong(11, topicDTO.updated_datetime);
		// Lists are joined with the "!~*~!" delimiter that toDataObject splits on. A null list and
		// an empty list are both stored as NULL, so the row cannot tell them apart.
		if(topicDTO.admin_uuid_list !=null && topicDTO.admin_uuid_list.size() >0) {
			String csvData = topicDTO.getCSVRepresentationOfadmin_uuid_list("!~*~!");
			stmt.bindString(12, csvData);
		} else {
			stmt.bindNull(12);
		}

		if(topicDTO.subscribed_member_uuid_list !=null && topicDTO.subscribed_member_uuid_list.size() >0) {
			String csvData = topicDTO.getCSVRepresentationOfsubscribed_member_uuid_list("!~*~!");
			stmt.bindString(13, csvData);
		} else {
			stmt.bindNull(13);
		}

		if(topicDTO.subscribed_topic_uuid_list !=null && topicDTO.subscribed_topic_uuid_list.size() >0) {
			String csvData = topicDTO.getCSVRepresentationOfsubscribed_topic_uuid_list("!~*~!");
			stmt.bindString(14, csvData);
		} else {
			stmt.bindNull(14);
		}

		if(topicDTO.unsubscribed_member_uuid_list !=null && topicDTO.unsubscribed_member_uuid_list.size() >0) {
			String csvData = topicDTO.getCSVRepresentationOfunsubscribed_member_uuid_list("!~*~!");
			stmt.bindString(15, csvData);
		} else {
			stmt.bindNull(15);
		}
		stmt.bindLong(16, topicDTO.admin_acl);
		stmt.bindLong(17, topicDTO.member_acl);
		stmt.bindLong(18, topicDTO.mute_till_datetime);

		// Any exception is printed and swallowed, leaving retVal at -1, so callers learn of
		// failure only through the return value.
		try {
			// The row id from SQLite is a long; it is narrowed to int here.
			retVal = (int) stmt.executeInsert();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// Runs whether the insert succeeded or threw, so the compiled statement is always
			// released.
			stmt.clearBindings();
			stmt.close();
		}
		// A failed insert returns -1, so no event is published for it.
		if (retVal > 0) {
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(topicDTO);
		}
		
		return retVal;
	}

	@Override
	public int updateRecord(TopicDTO topicDTO) {
		deleteTopicByIdAndPublish(topicDTO, topicDTO.topic_uuid, false);
		return createRecord(topicDTO);
	}

	@Override
	public TopicDTO toDataObject(Cursor cursor) {
		final TopicDTO topicDTO = new TopicDTO();
		// Held in a local for the two child lookups at the end of this method.
		String topic_uuid = cursor.getString(cursor.getColumnIndex("topic_uuid"));
		topicDTO.topic_uuid = cursor.getString(cursor.getColumnIndex("topic_uuid"));
		topicDTO.client_uuid = cursor.getString(cursor.getColumnIndex("client_uuid"));
		
		topicDTO.topic_path = cursor.getString(cursor.getColumnIndex("topic_path"));
		
		topicDTO.topic_display_name = cursor.getString(cursor.getColumnIndex("topic_display_name"));
		topicDTO.topic_owner_uuid = cursor.getString(cursor.getColumnIndex("topic_owner_uuid"));
		topicDTO.topic_owner_display_name = cursor.getString(cursor.getColumnIndex("topic_owner_display_name"));
		topicDTO.topic_type = cursor.getInt(cursor.getColumnIndex("topic_type"));
		topicDTO.conversation_type = cursor.getInt(cursor.getColumnIndex("conversation_type"));
		topicDTO.personalised_action = cursor.getInt(cursor.getColumnIndex("personalised_action"));
		topicDTO.created_datetime = cursor.getLong(cursor.getColumnIndex("created_datetime"));
		topicDTO.updated_datetime = cursor.getLong(cursor.getColumnIndex("updated_datetime"));	
		// Splits the stored strings with the same delimiter executeInsert joined them with; a NULL
		// column reaches the setter as null.
		topicDTO.setCSVRepresentationOfadmin_uuid_list(cursor.getString(cursor.getColumnIndex("admin_uuid_list")), "!~*~!");	
		topicDTO.setCSVRepresentationOfsubscribed_member_uuid_list(cursor.getString(cursor.getColumnIndex("subscribed_member_uuid_list")), "!~*~!");	
		topicDTO.setCSVRepresentationOfsubscribed_topic_uuid_list(cursor.getString(cursor.getColumnIndex("subscribed_topic_uuid_list")), "!~*~!");	
		topicDTO.setCSVRepresentationOfunsubscribed_member_uuid_list(cursor.getString(cursor.getColumnIndex("unsubscribed_member_uuid_list")), "!~*~!");
		topicDTO.admin_acl = cursor.getInt(cursor.getColumnIndex("admin_acl"));
		topicDTO.member_acl = cursor.getInt(cursor.getColumnIndex("member_acl"));
		topicDTO.mute_till_datetime = cursor.getLong(cursor.getColumnIndex("mute_till_datetime"));
		topicDTO.member_short_info_list = mDaoFactory.getMemberShortInfoDAO().getRecordList(topic_uuid);
    topicDTO.topic_image_attachment = mDaoFactory.getAttachmentDAO().getRecordByRelatedEntityUuid(topic_uuid);

		// Runs after the children are attached, so the enricher sees the complete DTO.
		TopicEnricher.enrich(topicDTO);
		
		return topicDTO;
	}
	
	@Override
	protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
		IGenericList<TypedDAO<?>> dependableDaoList = new GenericList<TypedDAO<?>>();
		dependableDaoList.add(mDaoFactory.getAttachmentDAO());
		dependableDaoList.add(mDaoFactory.getMemberShortInfoDAO());
		return dependableDaoList;
	}

	/*
	 * Deletes the topic and, on success, its inbox entry and messages.
	 * */
	public boolean deleteDeepByTopicById(String topic_uuid, String topic_path) {
		if(!isDebug()){
		} else { 
			String threadName = Thread.currentThread().getName();   
			System.out.println("DAOThreadDebug : TopicDAO -> deleteDeepByTopicById from " + threadName);
		}
		// No current DTO is passed, so nothing is enriched, and the deletion is published.
		boolean isSuccess = deleteTopicByIdAndPublish(null, topic_uuid, true);
		if(isSuccess) {
			// The inbox and messages are removed only after the topic delete succeeds; the inbox
			// deletion itself is not published.
			mDaoFactory.getInboxDAO().deleteInboxByTopicIdAndPublish(topic_uuid, topic_path, false);
			mDaoFactory.getMessageDAO().deleteMessageByTopicId(topic_uuid);
		}
		return isSuccess;
	}

	/**
	 * Returns false and publishes SqliteObjectLostEvent when the database cannot be recovered.
	 * When currentDTO is given, the stored row's values are merged into it before the row is
	 * deleted.
	 */
	public boolean deleteTopicByIdAndPublish(TopicDTO currentDTO, String topic_uuid, boolean isPublishable) {
		if(!isDebug()){
			
		} else { 
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : TopicDAO -> deleteTopicByIdAndPublish from " + threadName);
		}
		 	if (!this.fixSQLiteDatabaseLoss()) {
	            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
	            return false;
	        }
		// carry values over from the stored record before it is replaced
		if(currentDTO != null){
			// The stored row must be read before the base delete, since it is gone afterwards.
			TopicDTO dbDTO = getRecord(topic_uuid);
			if(dbDTO != null){
				TopicEnricher.enrichWhileUpdating(dbDTO, currentDTO);
			}
		}
		return super.deleteRecordByIdAndPublish(topic_uuid, isPublishable);
	}

	@Override
	public boolean deleteAll() {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : TopicDAO -> deleteAll from " + threadName);
		}
		if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
       }
		// Uuids are collected before any delete, because attachments are matched against them by
		// their foreign key.
		IGenericList<String> topicUuidList = getTopicUuidList();
		String query = null;
		// Only attachments whose foreign key matches a current topic uuid are removed; other
		// attachments stay.
		AttachmentDAO attachmentDAO = mDaoFactory.getAttachmentDAO();	attachmentDAO.deleteRecordByColumnInList(attachmentDAO.getTableInfo().foreignKey, topicUuidList);

		// Clears the whole member short info table, not only rows linked to topics.
		mDaoFactory.getMemberShortInfoDAO().deleteAll();
		query = "DELETE FROM Topic";
		SQLiteQuery<TopicDTO> sqliteQuery = new SQLiteQuery<>(mDatabase, query, null, this);
		return sqliteQuery.execute();		
	}
	
	@Override
	public IGenericList<TopicDTO> getAllRecords() {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getAllRecords from " + threadName);
		}
		String query = "SELECT * FROM " + "Topic" + " ORDER BY updated_datetime DESC";
		SQLiteQuery<TopicDTO> sqliteQuery = new SQLiteQuery<TopicDTO>(mDatabase, query, null, this);
		return sqliteQuery.getRecordList();
	}

	private IGenericList<String> getTopicUuidList() {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getTopicUuidList from " + threadName);
		}
		String query = "SELECT topic_uuid FROM " + "Topic";
		SQLiteQuery<TopicDTO> sqliteQuery = new SQLiteQuery<TopicDTO>(mDatabase, query, null, this);
		return sqliteQuery.getColumnList("topic_uuid");
	}

	/**
	 * Topics owned by the given user, with the most recently updated first.
	 */
	public IGenericList<TopicDTO> getAllRecordsByUserOwner(String user_uuid) {
    	if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getAllRecordsByUserOwner from " + threadName);
		}
		
    	String userOwnerField = "topic_owner_uuid";
		String query = null;
		SQLiteQuery<TopicDTO> sqliteQuery = null;
		query = "SELECT * FROM " + "Topic"+ " WHERE ";
		query += userOwnerField + " =? ";
		query += "ORDER BY updated_datetime DESC";
		String[] args = new String[] {user_uuid};
		sqliteQuery = new SQLiteQuery<TopicDTO>(mDatabase, query, args, this);
		
		
		return sqliteQuery.getRecordList();
	}

	/**
	 * Topics owned by someone else. Rows whose topic_owner_uuid is NULL are also left out, because
	 * a != comparison with NULL is not true in SQL.
	 */
	public IGenericList<TopicDTO> getAllRecordsByUserNotOwner(String user_uuid) {
    	if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getAllRecordsByUserNotOwner from " + threadName);
		}
		
    	String userNotOwnerField = "topic_owner_uuid";
		String query = null;
		SQLiteQuery<TopicDTO> sqliteQuery = null;
		query = "SELECT * FROM " + "Topic"+ " WHERE ";
		query += userNotOwnerField + " !=? ";
		query += "ORDER BY updated_datetime DESC";
		String[] args = new String[] {user_uuid};
		sqliteQuery = new SQLiteQuery<TopicDTO>(mDatabase, query, args, this);
		
		
		return sqliteQuery.getRecordList();
	}

	/**
	 * Returns null after publishing SqliteObjectLostEvent when the database is lost. Otherwise the
	 * rows matching the exact path are ordered so the most recently updated comes first.
	 */
	public TopicDTO getRecordByPath(String value) {
    	if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordByPath from " + threadName);
		}
		if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }   
		String whereClauseField = "topic_path";		
			String query = "SELECT * FROM "+"Topic" + " WHERE " + whereClauseField + " =? ORDER BY updated_datetime DESC";
			String[] args = new String[] {value};
			SQLiteQuery<TopicDTO> sqliteQuery = new SQLiteQuery<TopicDTO>(mDatabase, query, args, this);
			return sqliteQuery.getRecord();
	}

	/**
	 * Substring match: a value of "chat/team" matches a path such as "x/chat/team/1". Any % or _
	 * inside the value also acts as a LIKE wildcard.
	 */
	public TopicDTO getRecordByPathContains(String value) {
    	if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordByPathContains from " + threadName);
		}
		String whereClauseField = "topic_path";
		String query = "SELECT * FROM "+"Topic" + " WHERE " + whereClauseField + " LIKE ? ORDER BY updated_datetime DESC";
		value = "%" + value + "%";
		String[] args = new String[] {value};
		SQLiteQuery<TopicDTO> sqliteQuery = new SQLiteQuery<TopicDTO>(mDatabase, query, args, this);
		return sqliteQuery.getRecord();
	}
	
	/**
	 * Returns topics whose path does not contain "chat/user" and whose unsubscribed list does not
	 * contain topic_path.
	 */
	public IGenericList<TopicDTO> getTopicListByTopicPathFromSubscribedTopics(String topic_path){
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getTopicListByTopicPathFromSubscribedTopics from " + threadName);
		}
		String whereClauseField_topicPath = "topic_path";
		String whereClauseField_unsubscribedMemberUuidList = "unsubscribed_member_uuid_list";
		String query = null;
		String[] args;
		SQLiteQuery<TopicDTO> sqliteQuery;
		query = "SELECT * FROM Topic WHERE";
		query += " " + whereClauseField_topicPath + " NOT LIKE ? ";
		query += "AND (";
		// The IS NULL branch is needed because NOT LIKE on a NULL column yields NULL, which would
		// otherwise drop topics with no unsubscribed members.
		query += whereClauseField_unsubscribedMemberUuidList + " IS NULL ";
		query += "OR ";
		query += whereClauseField_unsubscribedMemberUuidList + " NOT LIKE ?)";
		// Argument order follows the placeholders: the path pattern first, then the
		// unsubscribed-list pattern.
		args = new String[] {"%"+String.valueOf("chat/user")+"%", "%" + topic_path + "%"};
		sqliteQuery = new SQLiteQuery<TopicDTO>(mDatabase, query, args, this);
		return sqliteQuery.getRecordList();
	}

	@Override
	public void startTransaction() {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> startTransaction " + threadName);
		}
		super.startTransaction();	
	}

	@Override
	public void commitTransaction() {
		if(!isDebug()){
		} else { 
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> commitTransaction " + threadName);
		}
		super.commitTransaction();
		
	}
	
	public IGenericList<TopicDTO> getCommonRecordList(IGenericList<String> primaryKeyList) {
		return null;
	}

	/**
	* TopicDAO specific definition of how to access
	* columns from the TopicDTO
	*/
	private static final class TopicTableInfo extends SQLiteTableInfo {

		TopicTableInfo(String tableName, String pk) {
			super(tableName, pk, null, null, null);
		}

		/**
		 * Returns the value of Topic#topic_uuid - as this
		 * is the primary key of Topic table.
		 */
		@Override
		public final String getValueOf(DataObject object, String columnName) {
			TopicDTO values = (TopicDTO)object;
			
			// Any column other than topic_uuid yields null.
			if(columnName.equals(this.primaryKey)) {
				return values.topic_uuid;
			} else {
				return null;
			}
		}
	}
}
