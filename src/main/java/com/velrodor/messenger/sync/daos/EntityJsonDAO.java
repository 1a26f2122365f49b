/*
 * Stores entity DTOs as JSON rows in the EntityJson SQLite table and rebuilds them from query
 * cursors. createRecord binds the row through a compiled statement, and updateRecord reuses it
 * after deleting the row with the same entity_uuid and entity_class. getRecordListByEntityGroup
 * and deleteRecordBy pass SQL through SQLiteQuery with this DAO as the mapper, so each result row
 * comes back through toDataObject. toDataObject also parses the stored JSON into the class named
 * by entity_class. The table info exposes entity_uuid as the only column value it can read from a
 * DTO.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.messenger.sync.dtos.EntityJsonDTO;

/**
 * Keeps entities as JSON rows of the EntityJson table. A row is identified by its entity_uuid
 * and entity_class, and read back by entity_group in sort_by order.
 */
public class EntityJsonDAO extends TypedDAO<EntityJsonDTO> {

    /**
     * The table info names EntityJson with entity_uuid as its key column, and the accessor
     * supplies mDatabase.
     */
    public EntityJsonDAO(ISqliteAccessor sqliteAccessor) {
        super(new EntityJsonTableInfo(), sqliteAccessor);
    }

    @Override
    public int createRecord(EntityJsonDTO dto) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : EntityJsonDAO -> createRecord from " + Thread.currentThread().getName());
        }
        // The id also stays -1 when executeInsert throws, because the exception is only printed.
        int id = -1;
        // "D" inserts nothing and returns -1.
        if (!"D".equals(dto.CRUDOperation)) {
            String insertSql = "INSERT INTO EntityJson (entity_uuid, entity_class, entity_group, sort_by, entity_json) VALUES (?, ?, ?, ?, ?);";
            SQLiteStatement insertStmt = mDatabase.compileStatement(insertSql);
            bindStringOrNull(insertStmt, 1, dto.entity_uuid);
            bindStringOrNull(insertStmt, 2, dto.entity_class);
            bindStringOrNull(insertStmt, 3, dto.entity_group);
            insertStmt.bindLong(4, dto.sort_by);
            bindStringOrNull(insertStmt, 5, dto.entity_json);
            try {
                // executeInsert returns the new row id as a long, and the cast narrows it to int.
                id = (int) insertStmt.executeInsert();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // The statement is compiled on every call, so it is cleared and closed here on
                // success and on failure alike.
                insertStmt.clearBindings();
                insertStmt.close();
            }
        }
        return id;
    }

    /**
     * SQLiteStatement.bindString does not accept null, so a null field is bound as SQL NULL
     * instead.
     */
    private static void bindStringOrNull(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    /**
     * Replaces the row of the same entity_uuid and entity_class.
     */
    @Override
    public int updateRecord(EntityJsonDTO dto) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : EntityJsonDAO -> updateRecord from " + Thread.currentThread().getName());
        }
        // Update is a delete followed by an insert. With CRUDOperation "D" the old row is removed,
        // nothing is inserted, and -1 is returned.
        deleteRecordBy(dto.entity_uuid, dto.entity_class);
        return createRecord(dto);
    }

    public boolean deleteRecordBy(String entity_uuid, String entity_class) {
        String sql = "DELETE FROM EntityJson WHERE entity_uuid =? AND entity_class =?";
        // String.valueOf turns a null argument into the text "null", so a null uuid or class
        // matches only rows holding that text, never NULL columns.
        String[] parameters = new String[]{String.valueOf(entity_uuid), String.valueOf(entity_class)};
        return new SQLiteQuery<>(mDatabase, sql, parameters, this).execute();
    }

    /**
     * Null when the group has no rows.
     */
    public IGenericList<EntityJsonDTO> getRecordListByEntityGroup(String entity_group) {
        // Rows come back in ascending sort_by order, for example 0, 1, 2 within the group.
        String sql = "SELECT * FROM EntityJson WHERE entity_group = ? ORDER BY sort_by";
        return new SQLiteQuery<>(mDatabase, sql, new String[]{entity_group}, this).getRecordList();
    }

    @Override
    public EntityJsonDTO toDataObject(Cursor cursor) {
        EntityJsonDTO dto = new EntityJsonDTO();
        dto.entity_uuid = cursor.getString(cursor.getColumnIndex("entity_uuid"));
        dto.entity_class = cursor.getString(cursor.getColumnIndex("entity_class"));
        dto.entity_group = cursor.getString(cursor.getColumnIndex("entity_group"));
        dto.sort_by = cursor.getInt(cursor.getColumnIndex("sort_by"));
        dto.entity_json = cursor.getString(cursor.getColumnIndex("entity_json"));
        try {
            // If the class named by entity_class cannot be loaded, entity stays null and the DTO
            // is still returned with its raw JSON.
            dto.entity = JSONUtils.toDataObject(dto.entity_json, dto.entity_class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return dto;
    }

    private final static class EntityJsonTableInfo extends SQLiteTableInfo<EntityJsonDTO> {

        EntityJsonTableInfo() {
            // Only the table name and the key column entity_uuid are given; the other three
            // settings are null.
            super("EntityJson", "entity_uuid", null, null, null);
        }

        @Override
        public String getValueOf(EntityJsonDTO dto, String columnName) {
            // Only entity_uuid has a value; any other column name yields null.
            return "entity_uuid".equals(columnName) ? dto.entity_uuid : null;
        }
    }
}
