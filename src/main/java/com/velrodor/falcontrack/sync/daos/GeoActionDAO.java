/*
 * Persists geo actions in the fixed GeoAction table, each made of a uuid, a label, a description
 * and a time rule string. createRecord binds the DTO fields into a single INSERT and publishes the
 * DTO on the platform event bus when a row id comes back. toDataObject rebuilds a DTO from the
 * current cursor row for the read queries of the TypedDAO base. The nested table info exposes
 * action_uuid as the primary key and declares no foreign key.
 */
package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoActionDTO;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

public class GeoActionDAO extends TypedDAO<GeoActionDTO> {

    public final static String TAG = "GeoActionDAO";

    private static final long serialVersionUID = 1L;

    private FalconTrackDAOFactory mDaoFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();

    public GeoActionDAO(ISqliteAccessor sqliteAccessor) {
        super(new GeoActionTableInfo("GeoAction", "action_uuid"), sqliteAccessor);
    }


    @Override
    public int createRecord(GeoActionDTO dto) {
        // No CRUDOperation check is made, so every DTO passed in is inserted.
        int id = -1;
        String insertSql = "INSERT INTO GeoAction (action_uuid, action_label, action_description, action_time_rrule) VALUES (?, ?, ?, ?);";

        SQLiteStatement insertStmt = mDatabase.compileStatement(insertSql);

        // A null field is bound as SQL NULL rather than skipped, which keeps the four placeholders
        // aligned with the column list.
        if (dto.action_uuid != null) {
            insertStmt.bindString(1, dto.action_uuid);
        } else {
            insertStmt.bindNull(1);
        }
        if (dto.action_label != null) {
            insertStmt.bindString(2, dto.action_label);
        } else {
            insertStmt.bindNull(2);
        }
        if (dto.action_description != null) {
            insertStmt.bindString(3, dto.action_description);
        } else {
            insertStmt.bindNull(3);
        }
        if (dto.action_time_rrule != null) {
            insertStmt.bindString(4, dto.action_time_rrule);
        } else {
            insertStmt.bindNull(4);
        }

        try {
            // The row id is cast to int. A -1 from executeInsert, or an exception that is printed
            // and swallowed, leaves id at -1 and no event is published.
            id = (int) insertStmt.executeInsert();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            insertStmt.clearBindings();
            insertStmt.close();
        }

        if (id > 0) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(dto);
        }
        return id;
    }


    @Override
    public GeoActionDTO toDataObject(Cursor cursor) {
        GeoActionDTO dto = new GeoActionDTO();

        // Columns are found by name on each row. The query that feeds this cursor must select all
        // four columns, or getColumnIndex returns -1 and getString fails.
        dto.action_uuid = cursor.getString(cursor.getColumnIndex("action_uuid"));
        dto.action_label = cursor.getString(cursor.getColumnIndex("action_label"));
        dto.action_description = cursor.getString(cursor.getColumnIndex("action_description"));
        dto.action_time_rrule = cursor.getString(cursor.getColumnIndex("action_time_rrule"));

        return dto;
    }

    private final static class GeoActionTableInfo extends SQLiteTableInfo {

        GeoActionTableInfo(String tableName, String primaryKey) {
            super(tableName, primaryKey, null, null, null);
        }

        @Override
        public final String getValueOf(DataObject dataObject, String columnName) {
            GeoActionDTO dto = (GeoActionDTO) dataObject;
            String columnValue = null;
            if (columnName.equals(primaryKey)) {
                columnValue = dto.action_uuid;
            }
            return columnValue;
        }
    }
}
