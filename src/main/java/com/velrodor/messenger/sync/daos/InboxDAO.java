/*
 * Stores messages in the SQLite table Inbox, keyed by topic_uuid, and turns rows back into
 * MessageDTO objects. createRecord binds every DTO field into a 24-column INSERT, and once a row
 * id comes back it publishes the DTO on the platform event bus. updateRecord first deletes every
 * row whose topic_uuid or topic_path matches, then calls createRecord, so an update is a replace.
 * toDataObject reads a row by column name and passes the result through MessageTypeEnricher before
 * returning it.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.messenger.domain.TopicModel;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

public class InboxDAO extends TypedDAO<MessageDTO>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Used as a prefix in debug output and as part of the caller label given to
	 * TopicModel.printInboxCount, e.g. "InboxDAO.createRecord".
	 */
	public static final String TAG = "InboxDAO";

     public InboxDAO(ISqliteAccessor dbHelper) {	    	
	    	// getValueOf in InboxTableInfo answers only for the column held as primaryKey and
	    	// returns topic_uuid for it, so the key column named here must stay topic_uuid.
	    	super(new InboxTableInfo("Inbox", "topic_uuid"), dbHelper);
	 }

	  @Override
	    public int createRecord(MessageDTO dataObject) {
	    	// Debug tracing only; the thread name shows which thread performs the write.
	    	if(isDebug()) {
	            System.out.println("IOSensitiveDebug : DAOThreadDebug : "+TAG+" -> createRecord from " + Thread.currentThread().getName());
	    	}

	    	MessageDTO messageDTO = dataObject; 
	        
	        int id = -1;        
	        // A DTO marked "D" is never inserted: the method returns -1 before any statement is
	        // compiled, the same value a failed insert yields.
	        if(messageDTO.CRUDOperation.equals("D")) return -1;
	        

			// Placeholders are 1-based and follow this column order, so every bind index below
			// must stay aligned with it; toDataObject reads the same columns back by name.
			SQLiteStatement insertSmt = mDatabase.compileStatement("INSERT INTO Inbox (topic_uuid, topic_path, message_uuid, parent_message_uuid, message_type, message_state, created_datetime, delivered_datetime, received_datetime, read_datetime, updated_datetime, from_uuid, from_display_name, from_email, from_mobile, from_client_id, from_role_id, to_uuid, mime_type, content, remote_content_uri, enclosed_message_data, message_version, topic_message_unread_count) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			
			// Bind values; null strings are bound as SQL NULL
				    
			if(messageDTO.topic_uuid != null)
			{
			 insertSmt.bindString(1, messageDTO.topic_uuid);
			}
			else
			{
			 insertSmt.bindNull(1);
			}
			if(messageDTO.topic_path != null)
			{
			 insertSmt.bindString(2, messageDTO.topic_path);
			}
			else
			{
			 insertSmt.bindNull(2);
			}
			if(messageDTO.message_uuid != null)
			{
			 insertSmt.bindString(3, messageDTO.message_uuid);
			}
			else
			{
			 insertSmt.bindNull(3);
			}
			if(messageDTO.parent_message_uuid != null)
			{
			 insertSmt.bindString(4, messageDTO.parent_message_uuid);
			}
			else
			{
			 insertSmt.bindNull(4);
			}
			// Numeric fields go through bindLong, so these columns never receive NULL from this
			// method.
			insertSmt.bindLong(5, messageDTO.message_type);
			insertSmt.bindLong(6, messageDTO.message_state);
			insertSmt.bindLong(7, messageDTO.created_datetime);
			insertSmt.bindLong(8, messageDTO.delivered_datetime);
			insertSmt.bindLong(9, messageDTO.received_datetime);
			insertSmt.bindLong(10, messageDTO.read_datetime);
			insertSmt.bindLong(11, messageDTO.updated_datetime);
			if(messageDTO.from_uuid != null)
			{
			 insertSmt.bindString(12, messageDTO.from_uuid);
			}
			else
			{
			 insertSmt.bindNull(12);
			}
			if(messageDTO.from_display_name != null)
			{
			 insertSmt.bindString(13, messageDTO.from_display_name);
			}
			else
			{
			 insertSmt.bindNull(13);
			}
			if(messageDTO.from_email != null)
			{
			 insertSmt.bindString(14, messageDTO.from_email);
			}
			else
			{
			 insertSmt.bindNull(14);
			}
			if(messageDTO.from_mobile != null)
			{
			 insertSmt.bindString(15, messageDTO.from_mobile);
			}
			else
			{
			 insertSmt.bindNull(15);
			}
			if(messageDTO.from_client_id != null)
			{
			 insertSmt.bindString(16, messageDTO.from_client_id);
			}
			else
			{
			 insertSmt.bindNull(16);
			}
			insertSmt.bindLong(17, messageDTO.from_role_id);
			if(messageDTO.to_uuid != null)
			{
			 insertSmt.bindString(18, messageDTO.to_uuid);
			}
			else
			{
			 insertSmt.bindNull(18);
			}
			if(messageDTO.mime_type != null)
			{
			 insertSmt.bindString(19, messageDTO.mime_type);
			}
			else
			{
			 insertSmt.bindNull(19);
			}
			if(messageDTO.content != null)
			{
			 insertSmt.bindString(20, messageDTO.content);
			}
			else
			{
			 insertSmt.bindNull(20);
			}
			if(messageDTO.remote_content_uri != null)
			{
			 insertSmt.bindString(21, messageDTO.remote_content_uri);
			}
			else
			{
			 insertSmt.bindNull(21);
			}
			if(messageDTO.enclosed_message_data != null)
			{
			 insertSmt.bindString(22, messageDTO.enclosed_message_data);
			}
			else
			{
			 insertSmt.bindNull(22);
			}
			insertSmt.bindLong(23, messageDTO.message_version);
			insertSmt.bindLong(24, messageDTO.topic_message_unread_count);
			// executeInsert returns the new row id, or -1 when the insert fails; an exception is
			// printed and swallowed, which leaves id at -1.
			try {
				//To execute the insert 
				id =(int) insertSmt.executeInsert();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				// The statement is compiled anew on every call, so it is released here whether or
				// not the insert succeeded.
				insertSmt.clearBindings();
				insertSmt.close();
			}
			

			
			// Subscribers hear only about a row that was actually written; a failed insert
			// publishes nothing.
			if(id > 0) MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(messageDTO);

			// Runs after every insert attempt that got past the "D" check, whether it succeeded or
			// not.
			TopicModel.getInstance().printInboxCount(messageDTO.topic_path, messageDTO, TAG + ".createRecord");
			
			return id;
	 }

	  @Override
	    public MessageDTO toDataObject(Cursor cursor) {

	    	 // Every field is looked up by column name, so the query feeding this cursor must
	    	 // select all the listed columns, in any order.
	    	 MessageDTO dataObject =  new MessageDTO();

		    cursor.getString(cursor.getColumnIndex("message_uuid"));

		    // To extract topic_uuid info
		    dataObject.topic_uuid = cursor.getString(cursor.getColumnIndex("topic_uuid"));

// To extract topic_path info
		    dataObject.topic_path = cursor.getString(cursor.getColumnIndex("topic_path"));

// To extract message_uuid info
		    dataObject.message_uuid = cursor.getString(cursor.getColumnIndex("message_uuid"));

// To extract parent_message_uuid info
		    dataObject.parent_message_uuid = cursor.getString(cursor.getColumnIndex("parent_message_uuid"));

// To extract message_type info
		    dataObject.message_type = cursor.getInt(cursor.getColumnIndex("message_type"));

// To extract message_state info
		    dataObject.message_state = cursor.getInt(cursor.getColumnIndex("message_state"));

// To extract created_datetime info
		    dataObject.created_datetime = cursor.getLong(cursor.getColumnIndex("created_datetime"));

// To extract delivered_datetime info
		    dataObject.delivered_datetime = cursor.getLong(cursor.getColumnIndex("delivered_datetime"));

// To extract received_datetime info
		    dataObject.received_datetime = cursor.getLong(cursor.getColumnIndex("received_datetime"));

// To extract read_datetime info
		    dataObject.read_datetime = cursor.getLong(cursor.getColumnIndex("read_datetime"));

// To extract updated_datetime info
		    dataObject.updated_datetime = cursor.getLong(cursor.getColumnIndex("updated_datetime"));

// To extract from_uuid info
		    dataObject.from_uuid = cursor.getString(cursor.getColumnIndex("from_uuid"));

// To extract from_display_name info
		    dataObject.from_display_name = cursor.getString(cursor.getColumnIndex("from_display_name"));

// To extract from_email info
		    dataObject.from_email = cursor.getString(cursor.getColumnIndex("from_email"));

// To extract from_mobile info
		    dataObject.from_mobile = cursor.getString(cursor.getColumnIndex("from_mobile"));

// To extract from_client_id info
		    dataObject.from_client_id = cursor.getString(cursor.getColumnIndex("from_client_id"));

// To extract from_role_id info
		    dataObject.from_role_id = cursor.getInt(cursor.getColumnIndex("from_role_id"));

// To extract to_uuid info
		    dataObject.to_uuid = cursor.getString(cursor.getColumnIndex("to_uuid"));

// To extract mime_type info
		    dataObject.mime_type = cursor.getString(cursor.getColumnIndex("mime_type"));

// To extract content info
		    dataObject.content = cursor.getString(cursor.getColumnIndex("content"));

// To extract remote_content_uri info
		    dataObject.remote_content_uri = cursor.getString(cursor.getColumnIndex("remote_content_uri"));

// To extract enclosed_message_data info
		    dataObject.enclosed_message_data = cursor.getString(cursor.getColumnIndex("enclosed_message_data"));

// To extract message_version info
		    dataObject.message_version = cursor.getInt(cursor.getColumnIndex("message_version"));

// To extract topic_message_unread_count info
		    dataObject.topic_message_unread_count = cursor.getInt(cursor.getColumnIndex("topic_message_unread_count"));

	    	// Runs after all columns are copied, so the enricher sees the complete row, and
	    	// callers get the enriched DTO.
	    	MessageTypeEnricher.enrichMessageDTO(dataObject);

	    	TopicModel.getInstance().printInboxCount(dataObject.topic_path, dataObject, TAG + ".toDataObject");

	    	return dataObject;
	    }
	    
	    private static final class InboxTableInfo extends SQLiteTableInfo
	    {
	    	InboxTableInfo(String tableName, String primaryKeyColumnName) {
	    		super(tableName, primaryKeyColumnName, null, null, null);
	    	}

	    	@Override
	    	public final String getValueOf(DataObject dataObject, String columnName)
	    	{
	    		String returnStr = null;
	    		MessageDTO messageDTO = (MessageDTO)dataObject;

	    		// Only the key column is resolved; any other column name yields null.
	    		if(columnName.equals(primaryKey)) returnStr = messageDTO.topic_uuid;

	    		return returnStr;
	    	}
	    };

	    @Override
	    public int updateRecord(MessageDTO messageDTO) {

	    	if(isDebug()) 
	        {
	            System.out.println("DAOThreadDebug : "+ TAG +" -> updateRecord from " + Thread.currentThread().getName());
	                
	        // Inside debug mode, an extra line flags an Inbox update made from a thread whose name
	        // lacks "io_job".
	        if(mTableInfo.name.contains("Inbox") && !Thread.currentThread().getName().contains("io_job"))
	            System.out.println("IOSensitiveDebug : InboxDAO - updateRecord : primaryKey : "+ messageDTO.message_uuid +" : thread name : " + Thread.currentThread().getName());
	        }
	        
	        // Because rows match on uuid OR path, this removes every row for the topic, including
	        // one stored under the same path with another uuid. The DTO is then inserted as a new
	        // row, and the return value is createRecord's row id or -1. With a "D" DTO the delete
	        // still runs and createRecord returns -1, so the topic ends up with no row.
	        deleteInboxByTopicIdAndPublish(messageDTO.topic_uuid, messageDTO.topic_path, false);
	        return this.createRecord(messageDTO);
	    }

	    public boolean deleteInboxByTopicIdAndPublish(String topicId, String topic_path, boolean publish)
		{
			if(isDebug()) System.out.println("DAOThreadDebug : " + TAG + " -> deleteInboxByTopicIdAndPublish from " + Thread.currentThread().getName());

			// Either identifier is enough to match. String.valueOf turns a null argument into the
			// text "null", so a null id or path matches only rows whose column holds that text.
			String whereClause ="topic_uuid =? OR topic_path =?";
			String[] whereArgs = {String.valueOf(topicId), String.valueOf(topic_path)};
			SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "DELETE FROM Inbox WHERE "+whereClause, whereArgs, this);
			return query.execute();
		}

	public MessageDTO getRecord(String topic_uuid, String topic_path) {
		if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecord(String topic_uuid, String topic_path) " + Thread.currentThread().getName());
		// Uses the same OR rule as the delete: a row is selected when either its uuid or its path
		// matches.
		String whereClause ="topic_uuid =? OR topic_path =?";
		String[] whereArgs = {String.valueOf(topic_uuid), String.valueOf(topic_path)};
		SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT * FROM Inbox WHERE "+whereClause, whereArgs, this);
		return query.getRecord();
	}

	@Override
		public void startTransaction() {
			// Both transaction overrides only add a debug trace before delegating, so begin and
			// commit behave as TypedDAO defines them.
			if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> startTransaction "  + Thread.currentThread().getName());
			super.startTransaction();
		}

		@Override
		public void commitTransaction() {
			if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> commitTransaction "  + Thread.currentThread().getName());
				super.commitTransaction();
		}
}
