/*
 * Persists geo configs together with their child records: geo interests and two sets of entity
 * identities, one recording who a config is interested by and one recording what it is interested
 * on. createRecord writes the children first, stamping each with the config uuid, then inserts the
 * GeoConfig row and publishes it. toDataObject reverses this by loading the three child lists for
 * every row read, so each config fetched costs three more queries. The member lookups collect
 * config uuids from the identity tables and then fetch those configs with an IN query. Child DAOs
 * come from the platform DAO factory, and the last sync time is kept in the key-value store.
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
import com.velrodor.falcontrack.sync.Flags;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

public class GeoConfigDAO extends TypedDAO<GeoConfigDTO> {

    public final static String TAG = "GeoConfigDAO";

    private static final long serialVersionUID = 1L;

    /**
     * Held as FalconTrackDAOFactory, the type through which the child DAO getters below are
     * called.
     */
    private FalconTrackDAOFactory mDaoFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();

    /**
     * These are the table names for the two identity relations. Each is passed to
     * getEntityIdentityDAO, so changing one points both reads and writes at a different table.
     */
    public final static String EIT_GROUP_CONFIG_INTERESTED_BY = "EitGeoConfigInterestedBy";
    public final static String EIT_GROUP_CONFIG_INTERESTED_ON = "EitGeoConfigInterestedOn";

    public GeoConfigDAO(ISqliteAccessor sqliteAccessor) {
        super(new GeoConfigTableInfo("GeoConfig", "geo_config_uuid"), sqliteAccessor);
    }

    public void writeFlag_last_synced_datetime(long lastSyncedDate) {
        KeyValueStore.getInstance().putLong(Flags.Flag_GeoConfigDTO_LastSyncDateTime, lastSyncedDate);
    }

    /**
     * Passes 0 as the fallback, so the last sync time reads as 0 until a value has been stored.
     */
    public long readFlag_last_synced_datetime() {
        return KeyValueStore.getInstance().getLong(Flags.Flag_GeoConfigDTO_LastSyncDateTime, 0L);
    }

    @Override
    public int createRecord(GeoConfigDTO dto) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : GeoConfigDAO -> createRecord from " + Thread.currentThread().getName());
        }
        int id = -1;
        // A "D" DTO returns -1 at once: no children are written, no row is inserted and nothing is
        // published.
        if (dto.CRUDOperation.equals("D")) {
            id = -1;
            return id;
        } else {
            // Children go in before the parent row. Each child gets the config uuid as its link,
            // overwriting whatever link it carried. If the parent insert later fails, the children
            // stay in place.
            if (dto.geo_interest_list != null && dto.geo_interest_list.size() > 0) {
                GeoInterestDAO geoInterestDAO = mDaoFactory.getGeoInterestDAO();
                for (GeoInterestDTO geoInterestDTO : dto.geo_interest_list) {
                    geoInterestDTO.entity_uuid = dto.geo_config_uuid;
                    geoInterestDAO.updateRecord(geoInterestDTO);
                }
            }
            if (dto.interested_by_entity_list != null && dto.interested_by_entity_list.size() > 0) {
                EntityIdentityDAO entityIdentityDAO = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_BY);
                for (EntityIdentityDTO entityIdentityDTO : dto.interested_by_entity_list) {
                    entityIdentityDTO.foreign_key_uuid = dto.geo_config_uuid;
                    // updateRecord on the identity DAO deletes the existing (entity, config) pair
                    // before inserting, so resending a config does not duplicate its links.
                    entityIdentityDAO.updateRecord(entityIdentityDTO);
                }
            }
            if (dto.interested_on_entity_list != null && dto.interested_on_entity_list.size() > 0) {
                EntityIdentityDAO entityIdentityDAO = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_ON);
                for (EntityIdentityDTO entityIdentityDTO : dto.interested_on_entity_list) {
                    entityIdentityDTO.foreign_key_uuid = dto.geo_config_uuid;
                    entityIdentityDAO.updateRecord(entityIdentityDTO);
                }
            }
            String insertSql = "INSERT INTO GeoConfig (geo_config_uuid, detect_by, process_at, owner_type, owner_uuid) VALUES (?, ?, ?, ?, ?);";

            SQLiteStatement insertStmt = mDatabase.compileStatement(insertSql);

            if (dto.geo_config_uuid != null) {
                insertStmt.bindString(1, dto.geo_config_uuid);
            } else {
                insertStmt.bindNull(1);
            }

            // detect_by and process_at are bound as integers with no null branch, and toDataObject
            // reads them back with getInt.
            insertStmt.bindLong(2, dto.detect_by);

            insertStmt.bindLong(3, dto.process_at);

            if (dto.owner_type != null) {
                insertStmt.bindString(4, dto.owner_type);
            } else {
                insertStmt.bindNull(4);
            }

            if (dto.owner_uuid != null) {
                insertStmt.bindString(5, dto.owner_uuid);
            } else {
                insertStmt.bindNull(5);
            }

            try {
                id = (int) insertStmt.executeInsert();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                insertStmt.clearBindings();
                insertStmt.close();
            }
        }

        if (id > 0) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(dto);
        }
        return id;
    }


    @Override
    public GeoConfigDTO toDataObject(Cursor cursor) {
        GeoConfigDTO dto = new GeoConfigDTO();

        dto.geo_config_uuid = cursor.getString(cursor.getColumnIndex("geo_config_uuid"));
        dto.detect_by = cursor.getInt(cursor.getColumnIndex("detect_by"));
        dto.process_at = cursor.getInt(cursor.getColumnIndex("process_at"));
        dto.owner_type = cursor.getString(cursor.getColumnIndex("owner_type"));
        dto.owner_uuid = cursor.getString(cursor.getColumnIndex("owner_uuid"));


        // Each identity relation has its own table, so the DAO is fetched twice with different
        // names. In both cases, rows are matched where foreign_key_uuid equals this config's uuid.
        EntityIdentityDAO eitDao = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_BY);
        dto.interested_by_entity_list = eitDao.getRecordListByColumn("foreign_key_uuid", dto.geo_config_uuid);

        eitDao = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_ON);
        dto.interested_on_entity_list = eitDao.getRecordListByColumn("foreign_key_uuid", dto.geo_config_uuid);

        GeoInterestDAO geoInterestDAO = mDaoFactory.getGeoInterestDAO();
        // The column name used here comes from the geo interest DAO's own table info.
        dto.geo_interest_list = geoInterestDAO.getRecordListByColumn(geoInterestDAO.getTableInfo().foreignKey, dto.geo_config_uuid);

        return dto;
    }

    public IGenericList<GeoConfigDTO> getRecordList(String memberUuid_InterestedBy, String memberUuid_InterestedOn) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordList from " + Thread.currentThread().getName());
        }

        EntityIdentityDAO interestedByEitDao = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_BY);
        // Each call returns the distinct config uuids linked to the given member in one relation.
        IGenericList<String> interestedGeoConfUuids = interestedByEitDao.getForeignKeyList(memberUuid_InterestedBy);

        EntityIdentityDAO interestedOnEitDao = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_ON);
        IGenericList<String> interestedOnGeoConfUuids = interestedOnEitDao.getForeignKeyList(memberUuid_InterestedOn);

        // The merge keeps first-seen order and drops repeats: a by-list of [a, b] and an on-list
        // of [b, c] give [a, b, c]. contains scans the whole list, so the merge is quadratic in
        // the number of uuids.
        IGenericList<String> combined = new GenericList<>();

        for (String geoConfUuid : interestedGeoConfUuids) {
            if (!combined.contains(geoConfUuid)) {
                combined.add(geoConfUuid);
            }
        }

        for (String geoConfUuid : interestedOnGeoConfUuids) {
            if (!combined.contains(geoConfUuid)) {
                combined.add(geoConfUuid);
            }
        }

        // Loads the configs whose geo_config_uuid is in the merged list.
        return getRecordListByColumnIn("geo_config_uuid", combined);
    }

    public IGenericList<GeoConfigDTO> getInterestedByMemberGeoConfigList(String memberUuid) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getInterestedByMemberGeoConfigList from " + Thread.currentThread().getName());
        }

        EntityIdentityDAO eitDao = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_BY);
        // Only the interested-by relation is consulted here, and the next method is its
        // interested-on counterpart.
        IGenericList<String> interestedGeoConfUuids = eitDao.getForeignKeyList(memberUuid);

        return getRecordListByColumnIn("geo_config_uuid", interestedGeoConfUuids);
    }

    public IGenericList<GeoConfigDTO> getInterestedOnMemberGeoConfigList(String memberUuid) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getInterestedByMemberGeoConfigList from " + Thread.currentThread().getName());
        }

        EntityIdentityDAO eitDao = mDaoFactory.getEntityIdentityDAO(EIT_GROUP_CONFIG_INTERESTED_ON);
        IGenericList<String> interestedGeoConfUuids = eitDao.getForeignKeyList(memberUuid);

        return getRecordListByColumnIn("geo_config_uuid", interestedGeoConfUuids);
    }

    private final static class GeoConfigTableInfo extends SQLiteTableInfo {

        GeoConfigTableInfo(String tableName, String primaryKey) {
            super(tableName, primaryKey, null, null, null);
        }

        @Override
        public final String getValueOf(DataObject dataObject, String columnName) {
            GeoConfigDTO dto = (GeoConfigDTO) dataObject;
            String columnValue = null;
            // Only the primary key resolves. GeoConfig declares no foreign key, so any other
            // column name gives null.
            if (columnName.equals(primaryKey)) {
                columnValue = dto.geo_config_uuid;
            }
            return columnValue;
        }
    }
}
