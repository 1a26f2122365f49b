/*
 * Stores geo events in the SQLite table GeoEvent and reads them back. The list of interested
 * entities is kept in a separate EntityIdentity store under the EitGeoEventInterestedBy key and is
 * linked to each event by setting foreign_key_uuid to the event's uuid. createRecord runs in three
 * steps: it writes the linked entities, then inserts the event row, then publishes the event on
 * the event bus if a row was created. toDataObject rebuilds an event from a cursor row. It
 * reattaches the linked entities and replaces missing observation and action uuids with fixed
 * defaults. getRecordList filters events by the observing entities and by an inclusive time range.
 * The last-sync time lives in the key-value store.
 */
package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.VanilaLocation;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.messenger.sync.daos.SQLiteQuery;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

import java.util.ArrayList;

public class GeoEventDAO extends TypedDAO<GeoEventDTO> {
    private static final long serialVersionUID = 1L;
    public static final String TAG = "GeoEventDAO";
    /**
     * The same key is used for writing in createRecord and for reading in toDataObject, so both
     * reach the same EntityIdentity store.
     */
    public static final String EIT_GEO_EVENT_INTERESTED_BY = "EitGeoEventInterestedBy";
    private FalconTrackDAOFactory mDaoFactory;


    public GeoEventDAO(ISqliteAccessor sqliteAccessor) {
        super(new GeoEventTableInfo("GeoEvent", "event_uuid"), sqliteAccessor);
        mDaoFactory = (FalconTrackDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

	public void writeFlag_last_synced_datetime(long time) {
		KeyValueStore.getInstance().putLong("Flag_GeoEventDTO_LastSyncDateTime", time);
	}
	public long readFlag_last_synced_datetime() {
		// Returns 0 until a time has been written.
		return KeyValueStore.getInstance().getLong("Flag_GeoEventDTO_LastSyncDateTime", 0);
	}


    /**
    * @return primary Id of the created {@link GeoEventDTO} obj; -1 if not created
    */
    @Override
    public int createRecord(GeoEventDTO geoEvent) {
        int returnValue = -1;

        // A null or empty entity list skips this step entirely.
        if (geoEvent.interested_by_entity_list != null && geoEvent.interested_by_entity_list.size() > 0) {
            EntityIdentityDAO entityIdentityDAO = mDaoFactory.getEntityIdentityDAO(EIT_GEO_EVENT_INTERESTED_BY);
            for(EntityIdentityDTO entityIdentityDTO : geoEvent.interested_by_entity_list) {
                // Stamping each entity with the event uuid lets toDataObject find it again by
                // foreign_key_uuid; this changes the DTOs the caller passed in. These writes
                // happen before the event insert, whatever its outcome.
                entityIdentityDTO.foreign_key_uuid = geoEvent.event_uuid;
                entityIdentityDAO.updateRecord(entityIdentityDTO);
            }

        }

        String insertSql =
                "INSERT INTO GeoEvent (event_uuid, geo_observation_uuid, geo_uuid, group_uuid, action_uuid, geo_label, observed_by_entity_type, observed_by_entity_uuid, observation, observation_value, observation_time, observation_latitude, observation_longitude, observed_distance_delta) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        // There are 14 placeholders, bound in the same order as the column list.
        SQLiteStatement sqlStmt = mDatabase.compileStatement(insertSql);
        if (geoEvent.event_uuid != null) sqlStmt.bindString(1, geoEvent.event_uuid); else sqlStmt.bindNull(1);
        if (geoEvent.geo_observation_uuid != null) sqlStmt.bindString(2, geoEvent.geo_observation_uuid); else sqlStmt.bindNull(2);
        if (geoEvent.geo_uuid != null) sqlStmt.bindString(3, geoEvent.geo_uuid); else sqlStmt.bindNull(3);
        if (geoEvent.group_uuid != null) sqlStmt.bindString(4, geoEvent.group_uuid); else sqlStmt.bindNull(4);
        if (geoEvent.action_uuid != null) sqlStmt.bindString(5, geoEvent.action_uuid); else sqlStmt.bindNull(5);
        if (geoEvent.geo_label != null) sqlStmt.bindString(6, geoEvent.geo_label); else sqlStmt.bindNull(6);
        if (geoEvent.observed_by_entity_type != null) sqlStmt.bindString(7, geoEvent.observed_by_entity_type); else sqlStmt.bindNull(7);
        if (geoEvent.observed_by_entity_uuid != null) sqlStmt.bindString(8, geoEvent.observed_by_entity_uuid); else sqlStmt.bindNull(8);
        // observation is bound as a long but read back with getInt.
        sqlStmt.bindLong(9, geoEvent.observation);
        if (geoEvent.observation_value != null) sqlStmt.bindString(10, geoEvent.observation_value); else sqlStmt.bindNull(10);
        sqlStmt.bindLong(11, geoEvent.observation_time);

        // Without a location, 0 is stored for both coordinates; reading the row back then yields a
        // location of latitude 0 and longitude 0, not null.
        if(geoEvent.observation_location != null) {
            sqlStmt.bindDouble(12, geoEvent.observation_location.latitude);
            sqlStmt.bindDouble(13, geoEvent.observation_location.longitude);
        }
        else {
            sqlStmt.bindDouble(12, 0);
            sqlStmt.bindDouble(13, 0);
        }
        sqlStmt.bindLong(14, geoEvent.observed_distance_delta);

        try {
            // executeInsert returns the new row id, or -1 if the insert failed.
            returnValue = (int)sqlStmt.executeInsert();

        }
        catch(Exception ex) {
            // Errors are only printed, so the caller sees -1.
            ex.printStackTrace();
        }
        finally {
            // The statement is released on both the success and the failure path.
            sqlStmt.clearBindings();
            sqlStmt.close();
        }
        // Only a positive row id triggers the event; a failed insert leaves -1 and nothing is
        // published.
        if (returnValue > 0) {
           MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(geoEvent);
        }
        return returnValue;
    }

	
	@Override
	public GeoEventDTO toDataObject(Cursor cursor) {
		GeoEventDTO item = new GeoEventDTO();

		item.event_uuid = cursor.getString(cursor.getColumnIndex("event_uuid"));

        item.geo_observation_uuid = cursor.getString(cursor.getColumnIndex("geo_observation_uuid"));
        item.geo_uuid = cursor.getString(cursor.getColumnIndex("geo_uuid"));
		item.group_uuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
        item.action_uuid = cursor.getString(cursor.getColumnIndex("action_uuid"));
        item.geo_label = cursor.getString(cursor.getColumnIndex("geo_label"));
        item.observed_by_entity_type = cursor.getString(cursor.getColumnIndex("observed_by_entity_type"));
        item.observed_by_entity_uuid = cursor.getString(cursor.getColumnIndex("observed_by_entity_uuid"));
		item.observation = cursor.getInt(cursor.getColumnIndex("observation"));
        item.observation_value = cursor.getString(cursor.getColumnIndex("observation_value"));
		item.observation_time = cursor.getLong(cursor.getColumnIndex("observation_time"));

        // A location object is always created from the two columns, so observation_location is
        // never null after a read.
        VanilaLocation location = new VanilaLocation();
        location.longitude = cursor.getDouble(cursor.getColumnIndex("observation_longitude"));
        location.latitude = cursor.getDouble(cursor.getColumnIndex("observation_latitude"));
        item.observation_location = location;
        item.observed_distance_delta = cursor.getLong(cursor.getColumnIndex("observed_distance_delta"));

        // Runs one extra query per row to load the entities whose foreign_key_uuid equals this
        // event's uuid.
        item.interested_by_entity_list = mDaoFactory.getEntityIdentityDAO(EIT_GEO_EVENT_INTERESTED_BY).getRecordListByColumn("foreign_key_uuid", item.event_uuid);

        // Both null and "DEFAULT_OBSERVATION_UUID" become "DEFAULT_OBSERVATION_IN_UUID"; any other
        // stored value is kept as it is.
        if(item.geo_observation_uuid == null || item.geo_observation_uuid.equals("DEFAULT_OBSERVATION_UUID")){
            item.geo_observation_uuid = "DEFAULT_OBSERVATION_IN_UUID";
        }
        // Action uuids follow the same rule: null or "DEFAULT_ACTION_UUID" become
        // "DEFAULT_ACTION_IN_UUID".
        if(item.action_uuid == null || item.action_uuid.equals("DEFAULT_ACTION_UUID")) {
            item.action_uuid = "DEFAULT_ACTION_IN_UUID";
        }
		return item;
	}

    /**
     * Fetches the geo events observed by the given entities between the two times.
     * @param foreignKeyList uuids of the observing entities
     * @param startTime start of the observation time range
     * @param endTime end of the observation time range
     * @return the matching geo events
     */
    public IGenericList<GeoEventDTO> getRecordList(IGenericList<String> foreignKeyList, IDateTime startTime, IDateTime endTime){
        // The IN clause is sized to the uuid list. SQL BETWEEN includes both ends of the time
        // range.
        String sqlStatement = "SELECT * FROM GeoEvent WHERE observed_by_entity_uuid IN " +this.getInClausePlaceHolders(foreignKeyList.size()) + " AND observation_time BETWEEN ? AND ?";

        ArrayList<String> list = new ArrayList<String>();
        // The casts require foreignKeyList to be a GenericList backed by an ArrayList; any other
        // implementation throws ClassCastException. The uuids go first so that they fill the IN
        // placeholders.
        list.addAll((ArrayList<String>) ((GenericList<String>) foreignKeyList).mCollection);
        // The two times are appended last, matching the two BETWEEN placeholders. For example,
        // uuids a and b give the arguments [a, b, start, end].
        list.add(String.valueOf(startTime.getTimeInMilliseconds()));
        list.add(String.valueOf(endTime.getTimeInMilliseconds()));
        String[] selectionArgs = list.toArray(new String[list.size()]);
        SQLiteQuery<GeoEventDTO> query = new SQLiteQuery<GeoEventDTO>(this.mDatabase, sqlStatement, selectionArgs, this);
        return query.getRecordList();
    }


	private static final class GeoEventTableInfo extends SQLiteTableInfo {
		GeoEventTableInfo(String name, String primaryKey) {
			super(name, primaryKey, null, null, null);
		}
		
		/**
		 * Returns null for every key, so the table info exposes no value from a GeoEventDTO.
		 */
		public final String getValueOf(DataObject dataObject, String key) {
			return null;
		}

	}
}
