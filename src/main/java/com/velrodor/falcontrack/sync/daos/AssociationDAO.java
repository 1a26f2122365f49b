/*
 * Persists link rows that join one uuid (lhs) to another (rhs) under an association uuid. The
 * caller supplies the table name, so one class can serve several association tables. Writes go
 * through createRecord, which inserts a row and announces it on the platform event bus. Reads go
 * through the TypedDAO base, which turns cursor rows into DTOs with toDataObject. The nested table
 * info tells the base that association_uuid is the key column and lhs_uuid is the grouping column.
 */
package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.falcontrack.sync.dtos.AssociationDTO;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

public class AssociationDAO extends TypedDAO<AssociationDTO> {

    public AssociationDAO(ISqliteAccessor sqliteAccessor, String tableName) {
        super(new AssociationTableInfo(tableName, "association_uuid", "lhs_uuid"), sqliteAccessor);
    }

    @Override
    public int createRecord(AssociationDTO dto) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : AssociationDAO -> createRecord from " + Thread.currentThread().getName());
        }
        int id = -1;
        // A record marked for deletion ("D") is not inserted: the method returns -1 and nothing is
        // published.
        if (dto.CRUDOperation.equals("D")) {
            id = -1;
        } else {
            String insertSql = "INSERT INTO " + mTableInfo.name + " (association_uuid, lhs_uuid, rhs_uuid) VALUES (?, ?, ?);";

            SQLiteStatement insertStmt = mDatabase.compileStatement(insertSql);

            if (dto.association_uuid != null) {
                insertStmt.bindString(1, dto.association_uuid);
            } else {
                insertStmt.bindNull(1);
            }
            if (dto.lhs_uuid != null) {
                insertStmt.bindString(2, dto.lhs_uuid);
            } else {
                insertStmt.bindNull(2);
            }
            if (dto.rhs_uuid != null) {
                insertStmt.bindString(3, dto.rhs_uuid);
            } else {
                insertStmt.bindNull(3);
            }

            try {
                // executeInsert returns the new row id, or -1 on failure. A thrown exception is
                // only printed and leaves id at -1, so the caller sees a failure and no event is
                // sent.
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
    public AssociationDTO toDataObject(Cursor cursor) {
        AssociationDTO dto = new AssociationDTO();

        dto.association_uuid = cursor.getString(cursor.getColumnIndex("association_uuid"));
        dto.lhs_uuid = cursor.getString(cursor.getColumnIndex("lhs_uuid"));
        dto.rhs_uuid = cursor.getString(cursor.getColumnIndex("rhs_uuid"));

        return dto;
    }

    private final static class AssociationTableInfo extends SQLiteTableInfo {

        AssociationTableInfo(String tableName, String primaryKey, String foreignKey) {
            super(tableName, primaryKey, foreignKey, null, null);
        }

        @Override
        public final String getValueOf(DataObject dataObject, String columnName) {
            AssociationDTO dto = (AssociationDTO) dataObject;
            String columnValue = null;
            if (columnName.equals(primaryKey)) {
                columnValue = dto.association_uuid;
            } else if (columnName.equals(foreignKey)) {
                columnValue = dto.lhs_uuid;
            }
            return columnValue;
        }
    }
}
