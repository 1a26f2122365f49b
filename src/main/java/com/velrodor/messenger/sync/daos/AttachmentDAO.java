/*
 * Maps AttachmentDTO objects to and from the Attachment SQLite table. An insert binds all fifteen
 * columns by position on a compiled statement and publishes the DTO on the event bus once a row is
 * created. A read turns each cursor row into a DTO by column name and passes it through
 * AttachmentEnricher. Lookups by third-party handle, related entity uuid or a list of attachment
 * uuids, and transaction control, are delegated to TypedDAO, with thread-name logging when debug
 * is on.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;

public class AttachmentDAO extends TypedDAO<AttachmentDTO> {

	private static final long serialVersionUID = 1L;
	public static final String TAG = "AttachmentDAO";

	/**
	 * Tells the generic table code which DTO fields hold the key values. There are no extra
	 * columns, so the last two constructor arguments are null.
	 */
	private static final class AttachmentTableInfo extends SQLiteTableInfo {
		AttachmentTableInfo(String name, String primary_key_name, String foreign_key_name) {
			super(name, primary_key_name, foreign_key_name, null, null);
		}

		@Override
		public final String getValueOf(DataObject dto, String col_name) {
			AttachmentDTO attachment_dto = (AttachmentDTO) dto;
			if (col_name.equals(primaryKey)) {
				return attachment_dto.attachment_uuid;
			} else if (col_name.equals(foreignKey)) {
				return attachment_dto.entity_uuid;
			}

			// Any column other than the two keys has no value here, so generic code reading it
			// gets null.
			return null;
		}
	}

	/**
	 * Uses the attachment_uuid column as the primary key and entity_uuid as the link to the owning
	 * entity.
	 */
	public AttachmentDAO(ISqliteAccessor database) {
		super(new AttachmentTableInfo("Attachment", 
				"attachment_uuid",
				"entity_uuid"),
				database
			);
	}

	@Override
	public int createRecord(AttachmentDTO dto) {

		// The debug trace prints the calling thread, which shows which thread runs each database
		// write.
		if (isDebug()) {
			System.out.println("DAOThreadDebug : " + AttachmentDTO.class.getSimpleName() +
			" -> createRecord from " + Thread.currentThread().getName());
		}

		// "D" marks a record pending deletion
		if (dto.CRUDOperation.equals("D")) {
			// Returns -1, the same value as a failed insert, so callers cannot tell a skipped
			// delete-marked record from an error.
			return -1;
		}

		// Only SYNC_TYPE_DOWNLOAD needs a url. Other non-zero types are stored without one.
		if (dto.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD 
				&& dto.attachment_url == null) {
			throw new IllegalArgumentException("AttachmentError : inserting "
			+ dto + " is missing url property!");
		} else if (dto.sync_type == 0) {
			// A sync type of 0 is rejected as unset, whatever the url holds.
			throw new IllegalArgumentException("AttachmentError : inserting "
			+ dto + " is missing sync type property!");
		}

		// Falls back to the uuid so a row gets a name. If the uuid is also null, the name stays
		// null and is bound as NULL.
		if (dto.attachment_name == null) {
			dto.attachment_name = dto.attachment_uuid;
		}

		// The 15 placeholders follow the column list in order, and each bind index below must
		// match its position. For example, sync_type is column 10.
		String sql = "INSERT INTO Attachment (attachment_uuid, attachment_name, " +
		"attachment_url, attachment_path, mime_type, thumbnail, caption, attachment_size, " +
		"sync_state, sync_type, third_party_sync_handle, entity_uuid, entity_class, " +
		"human_readable_file_name, effective_from_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?);";
		SQLiteStatement statement = mDatabase.compileStatement(sql);

		// String fields are bound as SQL NULL when absent, because bindString does not accept
		// null.
		if (dto.attachment_uuid != null) {
			statement.bindString(1, dto.attachment_uuid);
		} else {
			statement.bindNull(1);
		}

		if (dto.attachment_name != null) {
			statement.bindString(2, dto.attachment_name);
		} else {
			statement.bindNull(2);
		}

		if (dto.attachment_url != null) {
			statement.bindString(3, dto.attachment_url);
		} else {
			statement.bindNull(3);
		}

		if (dto.attachment_path != null) {
			statement.bindString(4, dto.attachment_path);
		} else {
			statement.bindNull(4);
		}

		if (dto.mime_type != null) {
			statement.bindString(5, dto.mime_type);
		} else {
			statement.bindNull(5);
		}

		if (dto.thumbnail != null) {
			statement.bindString(6, dto.thumbnail);
		} else {
			statement.bindNull(6);
		}

		if (dto.caption != null) {
			statement.bindString(7, dto.caption);
		} else {
			statement.bindNull(7);
		}

		// Numeric fields are primitives, so they are always bound directly. An unset value is
		// stored as 0.
		statement.bindLong(8, dto.attachment_size);

		statement.bindLong(9, dto.sync_state);

		statement.bindLong(10, dto.sync_type);

		if (dto.third_party_sync_handle != null) {
			statement.bindString(11, dto.third_party_sync_handle);
		} else {
			statement.bindNull(11);
		}

		if (dto.entity_uuid != null) {
			statement.bindString(12, dto.entity_uuid);
		} else {
			statement.bindNull(12);
		}

		if (dto.entity_class != null) {
			statement.bindString(13, dto.entity_class);
		} else {
			statement.bindNull(13);
		}

		if (dto.human_readable_file_name != null) {
			statement.bindString(14, dto.human_readable_file_name);
		} else {
			statement.bindNull(14);
		}
		statement.bindLong(15, dto.effective_from_time);

		// Stays -1 if executeInsert throws. The exception is only printed, so callers see failure
		// only through the return value.
		int id = -1;
		try {
			id = (int) statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the compiled statement is always released.
			statement.clearBindings();
			statement.close();
		}
		
		// SQLiteStatement.executeInsert returns -1 when no row was inserted, so listeners hear
		// only about rows that were actually written.
		if (id > 0) {
			// Now publish the change event.
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(dto);
		}
		
		return id;
	}

	/**
	 * Looks up each column by name, so the column order of the SELECT does not matter.
	 */
	@Override
	public AttachmentDTO toDataObject(Cursor cursor) {

		AttachmentDTO dto = new AttachmentDTO();

		dto.attachment_uuid = cursor.getString(cursor.getColumnIndex("attachment_uuid"));
		dto.attachment_name = cursor.getString(cursor.getColumnIndex("attachment_name"));
		dto.attachment_url = cursor.getString(cursor.getColumnIndex("attachment_url"));
		dto.attachment_path = cursor.getString(cursor.getColumnIndex("attachment_path"));
		dto.mime_type = cursor.getString(cursor.getColumnIndex("mime_type"));
		dto.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
		dto.caption = cursor.getString(cursor.getColumnIndex("caption"));
		dto.attachment_size = cursor.getLong(cursor.getColumnIndex("attachment_size"));
		dto.sync_state = cursor.getInt(cursor.getColumnIndex("sync_state"));
		dto.sync_type = cursor.getInt(cursor.getColumnIndex("sync_type"));
		dto.third_party_sync_handle = cursor.getString(cursor.getColumnIndex("third_party_sync_handle"));
		dto.entity_uuid = cursor.getString(cursor.getColumnIndex("entity_uuid"));
		dto.entity_class = cursor.getString(cursor.getColumnIndex("entity_class"));
		dto.human_readable_file_name = cursor.getString(cursor.getColumnIndex("human_readable_file_name"));
		dto.effective_from_time = cursor.getLong(cursor.getColumnIndex("effective_from_time"));

		// Enrichment runs only after every stored field is filled in, so it can rely on the full
		// row.
		AttachmentEnricher.enrich(dto);
		
		return dto;
	}

	/**
	 * Returns rows newest first, ordered by descending effective_from_time.
	 */
	@Override
	public IGenericList<AttachmentDTO> getAllRecords() {
		if (isDebug()) {
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> " +
			"getAllRecords " + Thread.currentThread().getName());
		}

		SQLiteQuery<AttachmentDTO> query = new SQLiteQuery<AttachmentDTO>(mDatabase, 
		"SELECT * FROM Attachment ORDER BY effective_from_time DESC", null, this);
		return query.getRecordList();
	}

	/**
	 * A lookup by the external sync handle that yields a single DTO through
	 * TypedDAO.getRecordByColumn.
	 */
	public AttachmentDTO getRecordByThirdPartyHandle(String third_party_handle) {
		if (isDebug()) {
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> " +
			"getRecordByThirdPartyHandle " + Thread.currentThread().getName());
		}
		return super.getRecordByColumn("third_party_sync_handle", third_party_handle);
	}

	public AttachmentDTO getRecordByRelatedEntityUuid(String uuid) {
		if (isDebug()) {
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> " +
			"getRecordByRelatedEntityUuid " + Thread.currentThread().getName());
		}
		return super.getRecordByColumn("entity_uuid", uuid);
	}

	/**
	 * Unlike the single-record lookup, this one writes no debug trace.
	 */
	public IGenericList<AttachmentDTO> getRecordListByRelatedEntityUuid(String uuid) {
		return super.getRecordListByColumn("entity_uuid", uuid);
	}

	public IGenericList<AttachmentDTO> getRecordList(IGenericList<String> 
		attachment_uuid_list) {
		if (isDebug()) {
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> "
			+ "getRecordList(IGenericList<String> attachment_uuid_list) " 
			+ Thread.currentThread().getName());
		}
		// Fetches every attachment whose uuid appears in the given list, using a column-IN query
		// in TypedDAO.
		return super.getRecordListByColumnIn("attachment_uuid", 
			attachment_uuid_list);
	}

	/**
	 * Overridden only to add the thread trace, so the transaction itself behaves exactly as in
	 * TypedDAO.
	 */
	@Override
	public void startTransaction() {
		if (isDebug()) {
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> " +
			"startTransaction " + Thread.currentThread().getName());
		}
		super.startTransaction();
	}

	@Override
	public void commitTransaction() {
		if (isDebug()) {
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> " +
			"commitTransaction " + Thread.currentThread().getName());
		}
		super.commitTransaction();
	}
}
