package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.util.BitUtil;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.velrodor.falcontrack.domain.location.geofence.GeoObservationModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;
import com.velrodor.messenger.sync.daos.SQLiteQuery;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

import java.util.ArrayList;

/**
 * DAO for GeoInterest rows. Each row ties a geo to an entity with an observations bitmask and the
 * uuids of its GeoObservation records. updateRecord replaces rows rather than editing them in
 * place.
 */
public class GeoInterestDAO extends TypedDAO<GeoInterestDTO> {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "GeoInterestDAO";
    private FalconTrackDAOFactory mDaoFactory;

    public GeoInterestDAO(ISqliteAccessor sqliteAccessor) {
        super(new GeoInterestTableInfo("GeoInterest", "null", "entity_uuid"), sqliteAccessor);
        mDaoFactory = (FalconTrackDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }
	
	public void writeFlag_last_synced_datetime(long time) {
		KeyValueStore.getInstance().putLong("Flag_GeoInterestDTO_LastSyncDateTime", time);
	}
	public long readFlag_last_synced_datetime() {
		return KeyValueStore.getInstance().getLong("Flag_GeoInterestDTO_LastSyncDateTime", 0);
	}

    /**
     * The GeoObservation DAO is registered as depending on this one.
     */
    @Override
    protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
        IGenericList<TypedDAO<?>> daoList = new GenericList<TypedDAO<?>>();
        daoList.add(mDaoFactory.getGeoObservationDAO());
        return daoList;
    }
	
	/**
	 * @return primary Id of the created {@link GeoInterestDTO} obj; -1 if not created
	 */
	@Override
	public int createRecord(GeoInterestDTO geoInterest) {
        if (isDebug()) System.out.println("DAOThreadDebug : GeoDAO -> createRecord from " +Thread.currentThread().getName());
       
		int returnValue = -1;

        // Records flagged "D" are never inserted and return -1. CRUDOperation must be non-null or
        // this throws.
        if (geoInterest.CRUDOperation.equals("D")) {
            return returnValue;
        }

        // the OBSERVE_DISTANCE bit marks a distance observation
        if (BitUtil.containsIn(geoInterest.observations, GeoInterestDTO.OBSERVE_DISTANCE)) {
            // If a distance observation exists for this interest, it is saved through the
            // GeoObservation DAO before the interest row is inserted.
            GeoObservationDTO geoObservation = GeoObservationModel.getInstance().getDistanceObservation(geoInterest);
            if (geoObservation != null) {
                mDaoFactory.getGeoObservationDAO().updateRecord(geoObservation);
            }
            else
                geoInterest.observations = BitUtil.toggleIn(geoInterest.observations, GeoInterestDTO.OBSERVE_DISTANCE);
        }

 
		
		String insertSql =
			"INSERT INTO GeoInterest (geo_uuid, observations, geo_observation_uuid_list, entity_type, entity_uuid) VALUES (?, ?, ?, ?, ?);"; 
		SQLiteStatement sqlStmt = mDatabase.compileStatement(insertSql);
        if (geoInterest.geo_uuid != null) sqlStmt.bindString(1, geoInterest.geo_uuid); else sqlStmt.bindNull(1);
        // The whole observations bitmask is stored as a single integer.
        sqlStmt.bindLong(2, geoInterest.observations);

        // Observation uuids are joined into one string with "!~*~!". toDataObject splits on the
        // same separator, so both must change together. An empty list is stored as NULL.
        if (geoInterest.geo_observation_uuid_list != null && geoInterest.geo_observation_uuid_list.size() > 0) sqlStmt.bindString(3, geoInterest.getCSVRepresentationOfgeo_observation_uuid_list("!~*~!")); else sqlStmt.bindNull(3);

        if (geoInterest.entity_type != null) sqlStmt.bindString(4, geoInterest.entity_type); else sqlStmt.bindNull(4);
        if (geoInterest.entity_uuid != null) sqlStmt.bindString(5, geoInterest.entity_uuid); else sqlStmt.bindNull(5);

        try {
            // A failed or throwing insert leaves -1. Only a positive row id is published below.
            returnValue = (int)sqlStmt.executeInsert();

        }
        catch(Exception ex) {
            ex.printStackTrace();

        }
        finally {
            sqlStmt.clearBindings();
            sqlStmt.close();
        }
        if (returnValue > 0) {
           MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(geoInterest);
        }
        return returnValue;

	}


    /**
     * Alternative to insert or update.
     * First deletes the existing rows from the DB to prevent duplication of entries in the DB.
     * Then creates a new one with updated entries.
     *
     * Ex. If geoInterestDTO is valid for {geo, observation, entity}, delete all existing rows of {geo, entity} in the DB and then recreates the
     * entity
     *
     * @param geoInterest new value to updated entity in the DB
     * @return -1 for failure otherwise a successful updated value will be returned
     */
    @Override
    public int updateRecord(GeoInterestDTO geoInterest) {
        // Every row for the {geo, entity} pair is deleted first. A record flagged "D" therefore
        // deletes those rows, inserts nothing and returns -1.
        deleteRecordBy(geoInterest.geo_uuid, geoInterest.entity_uuid);

        return createRecord(geoInterest);
    }

    public boolean deleteRecordBy(String geoUuid, String entityUuid){
        return deleteRecordBy(geoUuid, entityUuid, false);
    }
    /**
     * Deletes the rows satisfying the condition geoUuid and entityUuid.
     * @param geoUuid uuid of the target geo
     * @param entityUuid uuid of the entity for which records are to be removed
     * @param forDeletion not used
     * @return the result of the delete query; false if the database is lost
     */
    private boolean deleteRecordBy(String geoUuid, String entityUuid, boolean forDeletion){
        if (isDebug()) System.out.println("DAOThreadDebug : "+ mTableInfo.name +"DAO -> deleteRecordByIdAndPublish from " +Thread.currentThread().getName());
        // If the database object is lost and cannot be restored, an SqliteObjectLostEvent is
        // published and nothing is deleted.
        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }
        String sqlStatement = "DELETE FROM " +this.mTableInfo.name + " WHERE geo_uuid = ? AND entity_uuid = ?";
        String[] selectionArgs = {String.valueOf(geoUuid), String.valueOf(entityUuid)};
        SQLiteQuery<GeoInterestDTO> query = new SQLiteQuery<GeoInterestDTO>(this.mDatabase, sqlStatement, selectionArgs, this);
        return query.execute();
    }

	@Override
	public GeoInterestDTO toDataObject(Cursor cursor) {
		GeoInterestDTO item = new GeoInterestDTO();
		
		item.geo_uuid = cursor.getString(cursor.getColumnIndex("geo_uuid"));
        item.observations = cursor.getInt(cursor.getColumnIndex("observations"));
		// Splits on the same separator createRecord joins with.
		item.setCSVRepresentationOfgeo_observation_uuid_list(cursor.getString(cursor.getColumnIndex("geo_observation_uuid_list")), "!~*~!");

        // The enriched list is built only when the row has observation uuids.
        if (item.geo_observation_uuid_list != null) {
            item.enriched_geo_observation_list = mDaoFactory.getGeoObservationDAO().getRecordListByColumnIn("geo_observation_uuid", item.geo_observation_uuid_list);
            // A null lookup result becomes an empty list so the loop below can append to it.
            if (item.enriched_geo_observation_list == null) {
                item.enriched_geo_observation_list = new GenericList<GeoObservationDTO>();
            }

            // Every listed uuid ends up with an entry. Found records are kept and missing ones get
            // a new placeholder. For example, uuids [a, b, c] with only a and c in the DB give a,
            // c, then a new b.
            for(String  geoObservationUuid :   item.geo_observation_uuid_list) {
                boolean isExists = false;
                for(GeoObservationDTO geoObservation : item.enriched_geo_observation_list) {
                    if(geoObservation.geo_observation_uuid.equals(geoObservationUuid)) {
                       isExists = true;
                       break;
                   }
                }
                if(!isExists) {
                    // add if not found
                    GeoObservationDTO notAvailableGeoObservation = GeoObservationModel.getInstance().newGeoObservation(geoObservationUuid);
                    item.enriched_geo_observation_list.add(notAvailableGeoObservation);
                }
            }

        }

        item.entity_type = cursor.getString(cursor.getColumnIndex("entity_type"));
        item.entity_uuid = cursor.getString(cursor.getColumnIndex("entity_uuid"));
		
		return item;
	}


	/**
	 * Looks up the row for one geo and entity pair. updateRecord replaces all rows of a pair with
	 * a single new row.
	 */
	public GeoInterestDTO getRecord(String geoUuid, String entityUuid) {
		if (isDebug()) System.out.println("DAOThreadDebug : "+ mTableInfo.name +"DAO -> getRecord from " +Thread.currentThread().getName());
		
		String sqlStatement = "SELECT * FROM " +this.mTableInfo.name + " WHERE geo_uuid = ? AND entity_uuid = ?";
		String[] selectionArgs = {geoUuid, entityUuid};
		SQLiteQuery<GeoInterestDTO> query = new SQLiteQuery<GeoInterestDTO>(this.mDatabase, sqlStatement, selectionArgs, this);
		return query.getRecord();
	}


    /**
     * Retrieve all the rows satisfying the geo condition
     * @param geoUuid the unique identifier for the target geo
     * @param entityUuidList list of entities whose rows are to be fetched
     * @return the matching geoInterest objects
     */
    public IGenericList<GeoInterestDTO> getRecordList(String geoUuid, IGenericList<String> entityUuidList) {
        if (isDebug()) System.out.println("DAOThreadDebug : "+ mTableInfo.name +"DAO -> getRecord from " +Thread.currentThread().getName());

        // geoUuid binds first, then the entity uuids in order, to match the placeholders. For
        // example, 3 entities give 4 arguments.
        String sqlStatement = "SELECT * FROM " +this.mTableInfo.name + " WHERE geo_uuid = ? AND entity_uuid IN "  +this.getInClausePlaceHolders(entityUuidList.size());
        IGenericList<String> innerList = new GenericList<String>();
        innerList.add(geoUuid);
        innerList.addAll(entityUuidList);
        // The list is built here as a GenericList, so the cast to its ArrayList backing matches
        // this code.
        ArrayList<String> collection = (ArrayList<String>) ((GenericList<String>) innerList).mCollection;
        String[] selectionArgs = collection.toArray(new String[collection.size()]);
        SQLiteQuery<GeoInterestDTO> query = new SQLiteQuery<GeoInterestDTO>(this.mDatabase, sqlStatement, selectionArgs, this);
        return query.getRecordList();
    }


	/**
	 * Fetches all the geoInterest data-objects for a given entity.
	 *
	 * @param entityUuid uuid of the entity
	 * @return the geoInterest objects of the entity
	 */
	public IGenericList<GeoInterestDTO> getRecordList(String entityUuid) {
		if (isDebug()) System.out.println("DAOThreadDebug : "+ mTableInfo.name +"DAO -> getRecordList from " +Thread.currentThread().getName());
		
		String sqlStatement = "SELECT * FROM " +this.mTableInfo.name + " WHERE entity_uuid = ?";
		String[] selectionArgs = {entityUuid};
		SQLiteQuery<GeoInterestDTO> query = new SQLiteQuery<GeoInterestDTO>(this.mDatabase, sqlStatement, selectionArgs, this);
		return query.getRecordList();
	}
    /**
     * A query to get the list of geo interest object by set of geoId list
     * @param geoUuidList uuids of the geos
     * @return the list of geoInterest objects in accord to geoUuid List
     */
    public IGenericList<GeoInterestDTO> getRecordListByGeoUuidList(IGenericList<String> geoUuidList) {
        if (isDebug()) System.out.println("DAOThreadDebug : "+ mTableInfo.name +"DAO -> getRecordListByGeoUuidList from " +Thread.currentThread().getName());
        String sqlStatement = "SELECT * FROM " +this.mTableInfo.name + " WHERE geo_uuid IN "  +this.getInClausePlaceHolders(geoUuidList.size());
        // geoUuidList must be a GenericList backed by an ArrayList; any other implementation
        // throws ClassCastException here.
        ArrayList<String> collection = (ArrayList<String>) ((GenericList<String>) geoUuidList).mCollection;
        String[] selectionArgs = collection.toArray(new String[collection.size()]);
        SQLiteQuery<GeoInterestDTO> query = new SQLiteQuery<GeoInterestDTO>(this.mDatabase, sqlStatement, selectionArgs, this);
        return query.getRecordList();
    }

	/**
	 * getValueOf answers only for the foreign key, entity_uuid. Any other key yields null.
	 */
	private static final class GeoInterestTableInfo extends SQLiteTableInfo {
		GeoInterestTableInfo(String name, String primaryKey, String foreignKey) {
			super(name, primaryKey, foreignKey, null, null);
		}
		
		public final String getValueOf(DataObject dataObject, String key) {
			String value = null;
            GeoInterestDTO geoInterest = (GeoInterestDTO) dataObject;
            if (key.equals(this.foreignKey)) {
            	value = geoInterest.entity_uuid;
            }
			return value;
		}

	}
}
