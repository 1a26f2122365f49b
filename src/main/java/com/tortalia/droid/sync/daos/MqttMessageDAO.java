/*
 * Reads and writes MQTT message records in the MqttMessage SQLite table, mapping each row to and
 * from an MqttMessageDTO. Every public method except CreateRecord first goes through
 * fixSQLiteDatabaseLoss, directly or by delegation, to rebind the database from the sync adapter's
 * request queue. If no database results, the method publishes SqliteObjectLostEvent and returns
 * false, -1 or null instead of querying. A successful insert publishes the DTO on the mobile event
 * bus.
 */
package com.tortalia.droid.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.storage.SqliteConnector;
import com.tortalia.droid.storage.SqliteDataAccessObject;
import com.tortalia.droid.sync.NetRequestQueue;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;

@SuppressWarnings("unused")
public class MqttMessageDAO extends SqliteDataAccessObject {

	private final static String TAG = "MqttMessageDAO";

	public MqttMessageDAO(ISqliteAccessor db) {
		super(db);
	}

	/**
	 * CRUDOperation must be non-null. An object marked "D" returns -1 without touching the
	 * database; otherwise the seven columns are bound in statement order, and the new row id is
	 * returned cast to int.
	 */
	public int CreateRecord(MqttMessageDTO obj) {
		if (obj.CRUDOperation.equals("D"))
			return -1;

		SQLiteStatement stmt = mDatabase.compileStatement("INSERT INTO MqttMessage (mqtt_message_uuid, topic, message, qos, retained, duplicate, created_at) VALUES (?, ?, ?, ?, ?, ?, ?);");

		if (obj.mqtt_message_uuid != null) {
			stmt.bindString(1, obj.mqtt_message_uuid);
		} else {
			stmt.bindNull(1);
		}

		if (obj.topic != null) {
			stmt.bindString(2, obj.topic);
		} else {
			stmt.bindNull(2);
		}

		if (obj.message != null) {
			stmt.bindBlob(3, obj.message);
		} else {
			stmt.bindNull(3);
		}

		// qos, retained, duplicate and created_at are bound directly, with no null branch.
		stmt.bindLong(4, obj.qos);

		stmt.bindLong(5, obj.retained);

		stmt.bindLong(6, obj.duplicate);

		stmt.bindLong(7, obj.created_at);

		int rowId =  (int) stmt.executeInsert();

		// The statement is compiled on each call, so it is cleared and closed here before
		// returning.
		stmt.clearBindings();
		stmt.close();

		// executeInsert yields -1 on failure, so only a real insert publishes the DTO.
		if (rowId > 0) {
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(obj);
		}

		return rowId;
	}

	public boolean DeleteMqttMessageById(String mqttMessageId) {
		return DeleteMqttMessageByIdAndPublish(mqttMessageId, true);
	}

	/**
	 * Returns true if at least one row with this uuid was removed. A null id becomes the text
	 * "null" through String.valueOf, so it never matches a NULL uuid.
	 */
	public boolean DeleteMqttMessageByIdAndPublish(String mqttMessageId,
                                                   boolean isSendEvent) {
		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return false;
		}

		return mDatabase.delete("MqttMessage",
                "mqtt_message_uuid " + "=?",
				new String[] { String.valueOf(mqttMessageId) }) > 0;
	}

	public boolean DeleteAll() {

		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return false;
		}

		// A null where clause removes every row; this returns false if the table was already
		// empty.
		return mDatabase.delete("MqttMessage", null, null) > 0;
	}

	/**
	 * An update is a delete of any row with the same uuid followed by a fresh insert. The row
	 * therefore gets a new row id, and CreateRecord's rules apply: updating an object marked "D"
	 * leaves it deleted and returns -1.
	 */
	public int UpdateRecord(MqttMessageDTO obj) {
		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return -1;
		}
		DeleteMqttMessageByIdAndPublish(obj.mqtt_message_uuid, false);
		return CreateRecord(obj);
	}

	public int GetRecordSize() {
		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return -1;
		}

		// The count comes from a cursor over all rows, so an empty table gives 0.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM MqttMessage", null);

		int recordSize = cursor.getCount();
		cursor.close();

		return recordSize;
	}

	public IGenericList<MqttMessageDTO> GetAllRecords() {
		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return null;
		}

		IGenericList<MqttMessageDTO> list = null;

		// Rows come back oldest first by created_at.
		String query = "SELECT * FROM MqttMessage ORDER BY created_at";

		Cursor cursor = mDatabase.rawQuery(query, null);

		// An empty table yields null, not an empty list.
		if (cursor.getCount() > 0) {
			list = new GenericList<MqttMessageDTO>();

			while (cursor.moveToNext())
				list.add(GetRecord(cursor));
		}

		cursor.close();

		return list;
	}

	/**
	 * Maps the cursor's current row by column name. Any exception while reading is printed and
	 * yields null, which GetAllRecords then adds to its list as a null entry.
	 */
	private MqttMessageDTO GetRecord(Cursor cursor) {
		MqttMessageDTO obj = null;

		try {
			obj = new MqttMessageDTO();
			obj.mqtt_message_uuid = cursor.getString(cursor
					.getColumnIndex("mqtt_message_uuid"));

			obj.topic = cursor.getString(cursor.getColumnIndex("topic"));

			obj.message = cursor.getBlob(cursor.getColumnIndex("message"));

			obj.qos = cursor.getInt(cursor.getColumnIndex("qos"));

			obj.retained = cursor.getInt(cursor.getColumnIndex("retained"));

			obj.duplicate = cursor.getInt(cursor.getColumnIndex("duplicate"));

			obj.created_at = cursor.getLong(cursor.getColumnIndex("created_at"));
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	public MqttMessageDTO GetRecord(String mqttMessageId) {
		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return null;
		}

		MqttMessageDTO obj = null;

		String query = "SELECT * FROM MqttMessage WHERE mqtt_message_uuid =?";

		Cursor cursor = mDatabase.rawQuery(query,
				new String[] { String.valueOf(mqttMessageId) });

		// Only the first matching row is mapped; the result is null when no row matches.
		if (cursor.moveToFirst()) {
			obj = GetRecord(cursor);
		}

		cursor.close();

		return obj;
	}

	public IGenericList<String> GetColumnList() {
		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return null;
		}

		IGenericList<String> list = null;

		String query = "PRAGMA table_info(MqttMessage)";

		Cursor cursor = mDatabase.rawQuery(query, null);

		if (cursor.getCount() > 0) {
			list = new GenericList<String>();
			int columnIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext())
				list.add(cursor.getString(columnIndex));

		}

		cursor.close();

		return list;
	}

	public boolean isExists() {
		// database fix
		if (!fixSQLiteDatabaseLoss()) {
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
			return false;
		}

		boolean isExist = false;

		String query = "SELECT name FROM sqlite_master WHERE type=? AND name=?";

		Cursor cursor = mDatabase.rawQuery(query, new String[] { "table",
				"MqttMessage" });

		// moveToFirst is true only if sqlite_master lists a table named MqttMessage.
		isExist = cursor.moveToFirst();

		cursor.close();

		return isExist;
	}

	// Re-binds the database accessor from the sync adapter's request queue
	@Override
	protected boolean fixSQLiteDatabaseLoss() {
		// When a sync adapter with a request queue exists, the queue's accessor replaces the
		// current one on every call; the queue must be a NetRequestQueue for the cast. The result
		// only reports whether mDatabase is non-null afterwards.
		ISyncAdapter syncadapter=MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter();
		if(syncadapter!=null &&syncadapter.getNetRequestQueue()!=null)
		{
			setSQLiteAccessor(((NetRequestQueue)syncadapter.getNetRequestQueue()).getNetRequestDatabaseAccessor());
		}

		return mDatabase != null;
	}

	/**
	 * Returns -1 without an accessor or database; the accessor must be a SqliteConnector.
	 * Otherwise it counts the distinct tbl_name values equal to MqttMessage, which is 0 or 1,
	 * because the table and its indexes share one tbl_name.
	 */
	static int countMqttTables( ISqliteAccessor accessor)
	{

		SQLiteDatabase sQLiteDatabase= accessor!=null?((SqliteConnector)accessor).getSQLiteDatabase():null;
		if(sQLiteDatabase==null)return -1;
		String checkTable="select DISTINCT tbl_name from sqlite_master where tbl_name = 'MqttMessage'";
		int ret=0;
		Cursor c=sQLiteDatabase.rawQuery(checkTable, null);
		if(c!=null)
		{
			ret=c.getCount();
			c.close();
		}
		return ret;
	}
}
