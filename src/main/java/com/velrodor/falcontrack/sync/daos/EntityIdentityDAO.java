/*
 * Stores identity rows that tie an entity (type and uuid) to a parent record through
 * foreign_key_uuid. The constructor argument names the table, so each relation gets its own table.
 * The table info declares no primary key, so rows are addressed by the pair entity_uuid plus
 * foreign_key_uuid. updateRecord deletes any row with that pair and then inserts afresh, and
 * deletes run as parameterised SQL through SQLiteQuery. getForeignKeyList answers the reverse
 * question of which parents an entity belongs to, and GeoConfigDAO uses it to find the configs for
 * a member.
 */
package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.messenger.sync.daos.SQLiteQuery;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

public class EntityIdentityDAO extends TypedDAO<EntityIdentityDTO> {

    public EntityIdentityDAO(ISqliteAccessor sqliteAccessor, String entityName) {
        super(new EntityIdentityTableInfo(entityName, "foreign_key_uuid"), sqliteAccessor);
    }

    @Override
    public int createRecord(EntityIdentityDTO dto) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : EntityIdentityDAO -> createRecord from " + Thread.currentThread().getName());
        }
        int id = -1;
        // A "D" operation inserts nothing and returns -1 without publishing.
        if (dto.CRUDOperation.equals("D")) {
            id = -1;
        } else {
            String insertSql = "INSERT INTO " + mTableInfo.name + " (entity_type, entity_uuid, foreign_key_uuid) VALUES (?, ?, ?);";

            SQLiteStatement insertStmt = mDatabase.compileStatement(insertSql);

            if (dto.entity_type != null) {
                insertStmt.bindString(1, dto.entity_type);
            } else {
                insertStmt.bindNull(1);
            }
            if (dto.entity_uuid != null) {
                insertStmt.bindString(2, dto.entity_uuid);
            } else {
                insertStmt.bindNull(2);
            }
            if (dto.foreign_key_uuid != null) {
                insertStmt.bindString(3, dto.foreign_key_uuid);
            } else {
                insertStmt.bindNull(3);
            }

            try {
                // executeInsert yields the row id or -1. An exception is printed and also leaves
                // -1, which means no event is published below.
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
    public int updateRecord(EntityIdentityDTO dto) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : EntityIdentityDAO -> updateRecord from " + Thread.currentThread().getName());
        }
        // Delete-then-insert acts as an upsert on the (entity_uuid, foreign_key_uuid) pair. If the
        // DTO is marked "D", the old row is still removed but createRecord adds nothing, so the
        // net effect is a delete that returns -1.
        this.deleteEntityIdentityByIdAndPublish(dto.entity_uuid, dto.foreign_key_uuid, false);
        return this.createRecord(dto);
    }

    public boolean deleteRecordBy(String entity_uuid, String foreign_key_uuid) {
        return deleteEntityIdentityByIdAndPublish(entity_uuid, foreign_key_uuid, true);
    }

    public boolean deleteEntityIdentityByIdAndPublish(String entity_uuid, String foreign_key_uuid, boolean publishFlag) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : EntityJsonDAO -> deleteEntityJsonByIdAndPublish from " + Thread.currentThread().getName());
        }
        String sql = "DELETE FROM " + mTableInfo.name + " WHERE entity_uuid =? AND foreign_key_uuid =?";
        // String.valueOf turns a null argument into the text "null", so a null id is compared
        // against that text and does not match rows holding SQL NULL.
        String[] parameters = new String[]{String.valueOf(entity_uuid), String.valueOf(foreign_key_uuid)};
        return new SQLiteQuery<>(mDatabase, sql, parameters, this).execute();
    }

    public boolean deleteRecordBy(String foreignKeyUuid) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : EntityJsonDAO -> deleteEntityJsonByIdAndPublish from " + Thread.currentThread().getName());
        }
        // Removes every entity linked to one parent, whatever its entity_uuid.
        String sql = "DELETE FROM " + mTableInfo.name + " WHERE foreign_key_uuid =?";
        String[] parameters = new String[]{String.valueOf(foreignKeyUuid)};
        return new SQLiteQuery<>(mDatabase, sql, parameters, this).execute();
    }

    @Override
    public EntityIdentityDTO toDataObject(Cursor cursor) {
        EntityIdentityDTO dto = new EntityIdentityDTO();

        dto.entity_type = cursor.getString(cursor.getColumnIndex("entity_type"));
        dto.entity_uuid = cursor.getString(cursor.getColumnIndex("entity_uuid"));
        dto.foreign_key_uuid = cursor.getString(cursor.getColumnIndex("foreign_key_uuid"));

        return dto;
    }

    public IGenericList<String> getForeignKeyList(String entity_uuid) {
        // DISTINCT collapses repeated links, so an entity tied twice to the same parent
        // contributes that parent uuid once.
        String sql = "SELECT DISTINCT(foreign_key_uuid) FROM " + mTableInfo.name + " WHERE entity_uuid = ?";
        String[] selectionArgs = new String[]{entity_uuid};
        return new SQLiteQuery<>(mDatabase, sql, selectionArgs, this).getColumnList("foreign_key_uuid");
    }

    private final static class EntityIdentityTableInfo extends SQLiteTableInfo {

        EntityIdentityTableInfo(String tableName, String foreignKey) {
            super(tableName, null, foreignKey, null, null);
        }

        @Override
        public final String getValueOf(DataObject dataObject, String columnName) {
            EntityIdentityDTO dto = (EntityIdentityDTO) dataObject;
            String columnValue = null;
            // Only the foreign key column can be resolved. With no primary key declared, every
            // other column name maps to null.
            if (columnName.equals(foreignKey)) {
                columnValue = dto.foreign_key_uuid;
            }
            return columnValue;
        }
    }
}
