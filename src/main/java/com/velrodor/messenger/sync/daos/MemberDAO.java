/*
 * Stores member records in the SQLite table Member and rebuilds MemberDTO objects together with
 * their related data. createRecord first saves the member's image attachment through the
 * AttachmentDAO, linked by member_uuid, then inserts the member row and publishes the DTO on the
 * event bus. toDataObject reads the row, fetches that attachment by the same uuid, adds a leading
 * "+" to the mobile number and loads the member's state list. Lookups work by text search, by a
 * list of uuids or by exact phone number, and a key-value flag keeps the last member sync time.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberDAO extends TypedDAO<MemberDTO>
{
	private static final long serialVersionUID = 1L;
	public static final String TAG = "MemberDAO";

    /**
     * Resolved once, while the DAO is being built, from the platform factory's DAO factory. That
     * factory must therefore exist before any MemberDAO is constructed; it supplies the attachment
     * and member state DAOs used on both write and read.
     */
    private MessagingDAOFactory mDaoFactory = 
			(MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();

     public MemberDAO(ISqliteAccessor dbHelper) {	    	
	    	super(new MemberTableInfo("Member", "member_uuid"), dbHelper);
	 }
     
    public void writeFlag_syncDateTime(long sync_date_time)
    {
    	// The timestamp is kept in KeyValueStore under a fixed key, outside the Member table.
    	KeyValueStore.getInstance().putLong("flag_MemberDTO_SyncDateTime", sync_date_time);
    }
    
    public long readFlag_syncDateTime()
    {
    	// Returns 0 when no sync time has been stored yet.
    	return KeyValueStore.getInstance().getLong("flag_MemberDTO_SyncDateTime", 0);
    }
    	
	  @Override
	    public int createRecord(MemberDTO dataObject) {
    	
    	if(isDebug()) System.out.println("DAOThreadDebug : " + TAG + " -> createRecord from " + Thread.currentThread().getName());

    	MemberDTO memberDTO = dataObject; 
        
        int id = -1;        
        // A "D" DTO returns -1 before anything is written, so its attachment is left untouched as
        // well.
        if(memberDTO.CRUDOperation.equals("D")) return -1;
        
		if(isDebug()){
			System.out.println("MemberDAO : inserting " + memberDTO.member_display_name +
					" with phone " + memberDTO.member_mobile);
		}

        // Save the image attachment only when it has an id, otherwise drop it
        if(memberDTO.member_image_attachment != null)
        {
        	AttachmentDAO attachmentDAO = mDaoFactory.getAttachmentDAO();
        	AttachmentDTO attachmentDTO = memberDTO.member_image_attachment;
        	// The attachment is written before the member row, with entity_uuid set to this
        	// member's uuid, and toDataObject later finds it by that uuid. An attachment without
        	// its own uuid is removed from the caller's DTO, so the published DTO carries no
        	// image.
        	if(attachmentDTO.attachment_uuid != null)
        	{
        		attachmentDTO.entity_uuid = memberDTO.member_uuid;
        		attachmentDAO.updateRecord(attachmentDTO);
        	}
        	else
        	{
        		memberDTO.member_image_attachment = null;
        	}
        }

		// Bind indexes 1 to 8 follow this column list; the attachment and the state list are not
		// columns of this table.
		SQLiteStatement insertSmt = mDatabase.compileStatement("INSERT INTO Member (member_uuid, member_display_name, member_status_message, member_email, member_mobile, privacy_flags, native_id, native_lookup_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
		// Bind values; null strings are bound as SQL NULL
			    
		if(memberDTO.member_uuid != null)
		{
		 insertSmt.bindString(1, memberDTO.member_uuid);
		}
		else
		{
		 insertSmt.bindNull(1);
		}
		if(memberDTO.member_display_name != null)
		{
		 insertSmt.bindString(2, memberDTO.member_display_name);
		}
		else
		{
		 insertSmt.bindNull(2);
		}
		if(memberDTO.member_status_message != null)
		{
		 insertSmt.bindString(3, memberDTO.member_status_message);
		}
		else
		{
		 insertSmt.bindNull(3);
		}
		if(memberDTO.member_email != null)
		{
		 insertSmt.bindString(4, memberDTO.member_email);
		}
		else
		{
		 insertSmt.bindNull(4);
		}
		if(memberDTO.member_mobile != null)
		{
		 insertSmt.bindString(5, memberDTO.member_mobile);
		}
		else
		{
		 insertSmt.bindNull(5);
		}
		// Bound with bindLong, so privacy_flags never receives NULL from this method.
		insertSmt.bindLong(6, memberDTO.privacy_flags);
		if(memberDTO.native_id != null)
		{
		 insertSmt.bindString(7, memberDTO.native_id);
		}
		else
		{
		 insertSmt.bindNull(7);
		}
		if(memberDTO.native_lookup_key != null)
		{
		 insertSmt.bindString(8, memberDTO.native_lookup_key);
		}
		else
		{
		 insertSmt.bindNull(8);
		}
		// An exception is printed and swallowed, leaving id at -1. No transaction is opened here,
		// so an attachment written above stays in place even then.
		try {
			//To execute the insert 
			id =(int) insertSmt.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			insertSmt.clearBindings();
			insertSmt.close();
		}

		// Only a member row that was actually inserted is published.
		if(id > 0) MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(memberDTO);
		
		return id;
	 }
	
	  @Override
	    public MemberDTO toDataObject(Cursor cursor) {

	    	 MemberDTO dataObject =  new MemberDTO();

// To extract member_uuid info
			    String member_uuid =  cursor.getString(cursor.getColumnIndex("member_uuid"));
				    // The uuid is also held in a local, and the attachment and state lookups below
				    // use that local as the row's key.
				    dataObject.member_uuid = cursor.getString(cursor.getColumnIndex("member_uuid"));

// To extract member_display_name info
				    dataObject.member_display_name = cursor.getString(cursor.getColumnIndex("member_display_name"));

// To extract member_status_message info
				    dataObject.member_status_message = cursor.getString(cursor.getColumnIndex("member_status_message"));

// To extract member_email info
				    dataObject.member_email = cursor.getString(cursor.getColumnIndex("member_email"));

// To extract member_mobile info
				    dataObject.member_mobile = cursor.getString(cursor.getColumnIndex("member_mobile"));

// To extract privacy_flags info
				    dataObject.privacy_flags = cursor.getInt(cursor.getColumnIndex("privacy_flags"));

// To extract native_id info
				    dataObject.native_id = cursor.getString(cursor.getColumnIndex("native_id"));

// To extract native_lookup_key info
				    dataObject.native_lookup_key = cursor.getString(cursor.getColumnIndex("native_lookup_key"));
	    		    
	    		    // Matches the entity_uuid set in createRecord. This lookup and the state-list
	    		    // query run for each row read, so reading N members costs 2N extra queries.
	    		    dataObject.member_image_attachment = 
	    		    		mDaoFactory.getAttachmentDAO().getRecordByRelatedEntityUuid(member_uuid);

					if(isDebug()){
						System.out.println("MemberDAO : retrieving " + dataObject.member_display_name +
								" with phone " + dataObject.member_mobile);
					}

					// Normalization happens on read only: a stored "12345" comes back as "+12345",
					// while null or a value already starting with "+" is left as is. The stored
					// value is not changed.
					if(dataObject.member_mobile != null && !dataObject.member_mobile.startsWith("+")){
						dataObject.member_mobile = "+"+dataObject.member_mobile;
						if(isDebug()){
							System.out.println("MemberDAO : adding + for " + dataObject.member_display_name);
						}
					}

	    		    dataObject.member_state_list = 
	    		    		mDaoFactory.getMemberStateDAO().getRecordList(member_uuid);

	    	return dataObject;
	    }
	    
	    private static final class MemberTableInfo extends SQLiteTableInfo
	    {
	    	MemberTableInfo(String tableName, String primaryKeyColumnName) {
	    		super(tableName, primaryKeyColumnName, null, null, null);
	    	}

	    	@Override
	    	public final String getValueOf(DataObject dataObject, String columnName)
	    	{
	    		String returnStr = null;
	    		MemberDTO memberDTO = (MemberDTO)dataObject;

	    		// Only the key column is resolved, to member_uuid; any other column name yields
	    		// null.
	    		if(columnName.equals(primaryKey)) returnStr = memberDTO.member_uuid;

	    		return returnStr;
	    	}
	    };

@Override
protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
	// Lists the attachment DAO as the single DAO this one depends on, the same DAO that
	// createRecord and toDataObject use.
	IGenericList<TypedDAO<?>> list = 
			new GenericList<TypedDAO<?>>();
	
	list.add(mDaoFactory.getAttachmentDAO());
	
	return list;
}
	
	    public IGenericList<MemberDTO> getRecordList(String user_search_string) {
	    	if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordList " + Thread.currentThread().getName());
			
			String whereClause ="member_display_name LIKE ? OR member_mobile LIKE ? OR member_email LIKE ?";
			// Performs a substring search: the input "ann" becomes "%ann%" in all three arguments,
			// so a row matches if its name, mobile or email contains it. A "%" or "_" in the input
			// acts as a LIKE wildcard, and a null input becomes "%null%".
			String[] whereArgs = {"%" + user_search_string + "%", "%" + user_search_string + "%", "%" + user_search_string + "%"};
			SQLiteQuery<MemberDTO> query = new SQLiteQuery<MemberDTO>(mDatabase, "SELECT * FROM Member WHERE " + whereClause, whereArgs, this);
			return query.getRecordList();
	    }
	    
	    public IGenericList<MemberDTO> getRecordList(IGenericList<String> uuidList) {
	    	if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordList(IGenericList<String> uuidList) " + Thread.currentThread().getName());
					
			// Delegates to the base class's IN lookup on the key column.
			return this.getRecordListByColumnIn("member_uuid", uuidList);
	    }	    
	    	    
	    public MemberDTO getRecordByPhoneNumber(String phone_number) {
	    	if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordByPhoneNumber " + Thread.currentThread().getName());
	    	
	    	// Compares against the stored text, before toDataObject adds its "+", so "+12345" does
	    	// not find a row stored as "12345"; a null number becomes the text "null".
	    	String whereClause = "member_mobile =?";
	    	String[] whereArgs = {String.valueOf(phone_number)};
			SQLiteQuery<MemberDTO> query = new SQLiteQuery<MemberDTO>(mDatabase, "SELECT * FROM Member WHERE " + whereClause, whereArgs, this);
			return query.getRecord();
	    }
	    
	    
@Override
	public void startTransaction() {
		// Both transaction overrides only add a debug trace before delegating to TypedDAO.
		if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> startTransaction "  + Thread.currentThread().getName());
		super.startTransaction();
	}

	@Override
	public void commitTransaction() {
		if(isDebug()) System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> commitTransaction "  + Thread.currentThread().getName());
			super.commitTransaction();
	}
}
