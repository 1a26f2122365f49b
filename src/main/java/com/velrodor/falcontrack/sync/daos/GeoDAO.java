/*
 * Stores geofence records in the SQLite table Geo and reads them back. createRecord binds a
 * GeoDTO's fields into a parameterised INSERT, keeping the polygon as one JSON string column, and
 * publishes the DTO on the platform event bus once a row is written. toDataObject does the reverse
 * mapping for each cursor row. The last-sync time is kept in the key-value store, not in the
 * table. The DAO factory is looked up once in the constructor and then supplies the GeoObservation
 * DAO as this DAO's dependent.
 */
package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.messenger.sync.daos.SQLiteQuery;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

public class GeoDAO extends TypedDAO<GeoDTO> {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "GeoDAO";
	private FalconTrackDAOFactory mDaoFactory;
	

	public GeoDAO(ISqliteAccessor sqliteAccessor) {
		// The table name and key column given here must match the literal names in the SQL strings
		// below.
		super(new GeoTableInfo("Geo", "geo_uuid"), sqliteAccessor);
        mDaoFactory = (FalconTrackDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
	}
	
	public void writeFlag_last_synced_datetime(long time) {
		KeyValueStore.getInstance().putLong("Flag_GeoDTO_LastSyncDateTime", time);
	}
	public long readFlag_last_synced_datetime() {
		// Returns 0 until a time has been written, so a first sync starts from the epoch.
		return KeyValueStore.getInstance().getLong("Flag_GeoDTO_LastSyncDateTime", 0);
	}
	@Override
	protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
		// A new list is built on every call and holds only the GeoObservation DAO.
		IGenericList<TypedDAO<?>> daoList = new GenericList<TypedDAO<?>>();
		daoList.add(mDaoFactory.getGeoObservationDAO());
		return daoList;
	}

	/**
	 * @return primary Id of the created {@link GeoDTO} obj; -1 if not created
	 */
	@Override
	public int createRecord(GeoDTO geo) {
        if (isDebug()) System.out.println("DAOThreadDebug : " + TAG + " -> createRecord from " +Thread.currentThread().getName());

		int returnValue = -1;
        // Records marked "D" are never inserted; the method returns -1 without touching the
        // database or the event bus.
        if (geo.CRUDOperation.equals("D")) {
            return returnValue;
        }
		
		String insertSql =
			"INSERT INTO Geo (geo_uuid, geo_label, geo_latitude, geo_longitude, geo_radius, geo_polygon, geo_address, created_datetime, updated_datetime, owner_type, owner_uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		// Bind positions 1 to 11 follow the column order in the INSERT, so a column added to the
		// SQL must shift every later index.
		SQLiteStatement sqlStmt = mDatabase.compileStatement(insertSql);
		if (geo.geo_uuid != null) sqlStmt.bindString(1, geo.geo_uuid); else sqlStmt.bindNull(1);
        if (geo.geo_label != null) sqlStmt.bindString(2, geo.geo_label); else sqlStmt.bindNull(2);
        // Coordinates and radius are primitives and are always bound, never null.
        sqlStmt.bindDouble(3, geo.geo_latitude);
		sqlStmt.bindDouble(4, geo.geo_longitude);
        sqlStmt.bindDouble(5, geo.geo_radius);
		
		// JSON representation of the polygon
		if (geo.geo_polygon != null && geo.geo_polygon.size() > 0) sqlStmt.bindString(6, geo.getJsonRepresentationOfgeofence_polygon(geo.geo_polygon));
		else sqlStmt.bindNull(6);
		
		if (geo.geo_address != null) sqlStmt.bindString(7, geo.geo_address);
		else sqlStmt.bindNull(7);
		
		// Both timestamps are bound as longs and read back with getLong.
		sqlStmt.bindLong(8, geo.created_datetime);
		sqlStmt.bindLong(9, geo.updated_datetime);
		
		if (geo.owner_type != null) sqlStmt.bindString(10, geo.owner_type);
		else sqlStmt.bindNull(10);
		if (geo.owner_uuid != null) sqlStmt.bindString(11, geo.owner_uuid);
		else sqlStmt.bindNull(11);
		
        try {
            // executeInsert returns the new row id, or -1 if the insert did not happen.
            returnValue = (int)sqlStmt.executeInsert();

        }
        catch(Exception ex) {
            // A failed insert is only printed; returnValue stays -1 for the caller to check.
            ex.printStackTrace();

        }
        finally {
            // The statement is released on both the success and the failure path.
            sqlStmt.clearBindings();
            sqlStmt.close();
        }
        // Only a positive row id triggers the event; for example, a failed insert leaves -1 and
        // nothing is published.
        if (returnValue > 0) {
        	MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(geo);
        }
        return returnValue;
        
        
	}

	
	@Override
	public GeoDTO toDataObject(Cursor cursor) {
		GeoDTO item = new GeoDTO();
        cursor.getString(cursor.getColumnIndex("geo_uuid"));
		item.geo_uuid = cursor.getString(cursor.getColumnIndex("geo_uuid"));
		
		item.geo_label = cursor.getString(cursor.getColumnIndex("geo_label"));
		item.geo_latitude = cursor.getDouble(cursor.getColumnIndex("geo_latitude"));
		item.geo_longitude = cursor.getDouble(cursor.getColumnIndex("geo_longitude"));
        item.geo_radius = cursor.getDouble(cursor.getColumnIndex("geo_radius"));
		
		// An empty or absent polygon was stored as NULL, so the setter receives null for such
		// rows.
		item.setJsonRepresentationOfgeofence_polygon(cursor.getString(cursor.getColumnIndex("geo_polygon"))); 
		
		item.geo_address = cursor.getString(cursor.getColumnIndex("geo_address")); 
		
		item.created_datetime = cursor.getLong(cursor.getColumnIndex("created_datetime"));
		item.updated_datetime = cursor.getLong(cursor.getColumnIndex("updated_datetime"));
		
		item.owner_type = cursor.getString(cursor.getColumnIndex("owner_type"));
		item.owner_uuid = cursor.getString(cursor.getColumnIndex("owner_uuid"));
		
		return item;
	}
	
	public IGenericList<String> getGeoUuidList() {
		String sqlStatement = "SELECT geo_uuid FROM Geo";
		SQLiteQuery<GeoDTO> query = new SQLiteQuery<GeoDTO>(this.mDatabase, sqlStatement, null, this);

        // Collects the geo_uuid of every row in the table, with no filter.
        return query.getColumnList("geo_uuid");
	}

	private static final class GeoTableInfo extends SQLiteTableInfo {
		GeoTableInfo(String name, String primaryKey) {
			super(name, primaryKey, null, null, null);
		}
		
		/**
		 * Gives geo_uuid only when asked for the primary key name; any other key yields null.
		 */
		public final String getValueOf(DataObject dataObject, String key) {
			String value = null;
            GeoDTO geo = (GeoDTO) dataObject;
            if (key.equals(this.primaryKey)) {
            	value = geo.geo_uuid;
            } 
			return value;
		}

	}
}
