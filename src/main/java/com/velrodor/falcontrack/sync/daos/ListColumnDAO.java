/*
 * Stores list-valued fields as rows of foreign_key_uuid, list_column_id and list_column_value in a
 * table whose name is set for each instance, so one class serves several tables, such as the two
 * GroupDAO uses. Each list value becomes one row. The owner's uuid is the foreign key, and
 * list_column_id separates different lists of the same owner. updateRecord replaces a matching row
 * by deleting and then inserting, and every delete first runs the base class's database recovery
 * check. Reads return either the rows for one key and column id or the distinct values under one
 * column id across many keys.
 */
package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.velrodor.falcontrack.sync.dtos.ListColumnDTO;
import com.velrodor.messenger.sync.daos.SQLiteQuery;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

import java.util.ArrayList;
import java.util.List;

public class ListColumnDAO extends TypedDAO<ListColumnDTO> {

    /**
     * Table info with no primary key, only foreign_key_uuid as foreign key; getValueOf returns
     * that key for the foreign key column and null for any other.
     */
    private static final class ListColumnTableInfo extends SQLiteTableInfo {

        ListColumnTableInfo(String name, String foreignKey) {
            super(name, null, foreignKey, null, null);
        }

        @Override
        public final String getValueOf(final DataObject dataObject, final String columnName) {
            ListColumnDTO listColumnDTO = (ListColumnDTO)dataObject;
            String value = null;
            if (columnName.equals(foreignKey))  value = listColumnDTO.foreign_key_uuid;

            return value;
        }

    }

    public ListColumnDAO(final ISqliteAccessor sqliteAccessor, String tableName) {
        // The table name comes from the caller, so each table needs its own instance.
        super(new ListColumnTableInfo(tableName, "foreign_key_uuid"), sqliteAccessor);
    }

    @Override
    public int createRecord(final ListColumnDTO listColumnDTO) {
        if(isDebug()) System.out.println("DAOThreadDebug : AssociationDAO -> createRecord from "+Thread.currentThread().getName());

        // determine if CRUD operation is delete
        if (listColumnDTO.CRUDOperation.equals("D")) return -1;

        // The table name is joined into the SQL text, while all three values are bound as
        // parameters.
        String sqlInsert = "INSERT INTO " + mTableInfo.name + " (foreign_key_uuid, list_column_id, list_column_value) VALUES (?, ?, ?);";

        SQLiteStatement statement = mDatabase.compileStatement(sqlInsert);

        if(listColumnDTO.foreign_key_uuid != null)
            statement.bindString(1, listColumnDTO.foreign_key_uuid);
        else statement.bindNull(1);
        // list_column_id is an int, so it is always bound as a number and has no null case.
        statement.bindLong(2, listColumnDTO.list_column_id);
        if(listColumnDTO.list_column_value != null)
            statement.bindString(3, listColumnDTO.list_column_value);
        else statement.bindNull(3);

        int rowId = -1;
        try {
            rowId = (int) statement.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            statement.clearBindings();
            statement.close();
        }
        // Only a positive row id publishes the row on the event bus.
        if(rowId > 0) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(listColumnDTO);
        }

        return rowId;
    }

    /**
     * The delete removes every row with the same key, column id and value, so after a successful
     * insert the triple exists exactly once. Saving ("g1", id, "m1") twice leaves one row. The
     * result is createRecord's row id, and the delete's boolean is not consulted.
     */
    @Override
    public int updateRecord(final ListColumnDTO listColumnDataObject) {
        if(isDebug()) System.out.println("DAOThreadDebug : "+mTableInfo.name+"DAO -> updateRecord from "+Thread.currentThread().getName());

        // delete the matching association first
        deleteRecords(listColumnDataObject.foreign_key_uuid, listColumnDataObject.list_column_id, listColumnDataObject.list_column_value);

        // now insert afresh
        return createRecord(listColumnDataObject);
    }

    public boolean deleteRecordByFkAndCvIdAndPublish(final String foreignKeyUuid, final String listColumnvalue, boolean publish) {
        if(isDebug()) System.out.println("DAOThreadDebug : "+mTableInfo.name+"DAO -> deleteRecordByIdAndPublish from "+Thread.currentThread().getName());
        // Passing a null column id drops the list_column_id condition, so the value is removed
        // under every column id of that key.
        return deleteRecords(foreignKeyUuid, null, listColumnvalue);
    }

    /**
     * Deletes the key's rows holding the value, under the given column id when there is one. If
     * the database cannot be recovered, nothing is deleted. A SqliteObjectLostEvent is published
     * instead.
     */
    private boolean deleteRecords(final String foreignKeyUuid, final Integer listColumnId, final String listColumnvalue) {
        boolean databaseHealthy = fixSQLiteDatabaseLoss();
        if(!databaseHealthy) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        // String.valueOf turns a null key into the text "null". A null key therefore matches
        // that text and never SQL NULL. A null value is matched with IS NULL.
        List<String> args = new ArrayList<>();
        // Arguments are added in the same order as their placeholders. For key "g1", id 2 and
        // value "m1" the query ends "foreign_key_uuid = ? AND list_column_id = ? AND
        // list_column_value = ?" with args {"g1", "2", "m1"}.
        args.add(String.valueOf(foreignKeyUuid));
        String deleteQuery = "DELETE FROM "+mTableInfo.name+" WHERE foreign_key_uuid = ?";
        if (listColumnId != null) {
            deleteQuery += " AND list_column_id = ?";
            args.add(String.valueOf(listColumnId));
        }
        if (listColumnvalue == null) {
            deleteQuery += " AND list_column_value IS NULL";
        } else {
            deleteQuery += " AND list_column_value = ?";
            args.add(listColumnvalue);
        }
        SQLiteQuery<ListColumnDTO> deleteSQLiteQuery = new SQLiteQuery<>(mDatabase, deleteQuery, args.toArray(new String[0]), this);
        // The boolean from SQLiteQuery.execute is returned unchanged.
        return deleteSQLiteQuery.execute();
    }

    @Override
    public ListColumnDTO toDataObject(final Cursor cursor) {
        ListColumnDTO listColumnDTO = new ListColumnDTO();
        listColumnDTO.foreign_key_uuid = cursor.getString(cursor.getColumnIndex("foreign_key_uuid"));
        listColumnDTO.list_column_id = cursor.getInt(cursor.getColumnIndex("list_column_id"));
        listColumnDTO.list_column_value = cursor.getString(cursor.getColumnIndex("list_column_value"));
        return listColumnDTO;
    }

    public IGenericList<ListColumnDTO> getRecordList(String foreign_key_uuid, int list_column_id) {
        if(isDebug()) System.out.println("DAOThreadDebug : "+mTableInfo.name+"DAO -> getRecordList from "+Thread.currentThread().getName());

        String selectQuery = "SELECT * FROM "+mTableInfo.name+" WHERE foreign_key_uuid = ? AND  list_column_id = ?";
        // Both values are bound as text; a null key becomes the text "null".
        String[] argArray = {
                String.valueOf(foreign_key_uuid),
                String.valueOf(list_column_id)
        };
        SQLiteQuery<ListColumnDTO> listColumnSQLiteQuery = new SQLiteQuery<>(mDatabase, selectQuery, argArray, this);
        return listColumnSQLiteQuery.getRecordList();
    }

    public IGenericList<String> getDistinctColumnValueList(int list_column_id, IGenericList<String> groupUUIDList) {
        if(isDebug()) System.out.println("DAOThreadDebug : "+mTableInfo.name+"DAO -> getRecordList from "+Thread.currentThread().getName());

        // The IN clause gets one placeholder per foreign key, after the single placeholder for the
        // column id.
        String selectQuery = "SELECT DISTINCT(list_column_value) FROM "+mTableInfo.name+" WHERE list_column_id = ? AND foreign_key_uuid IN "+getInClausePlaceHolders(groupUUIDList.size());

        // the column id comes first, then the foreign keys of the IN clause
        ArrayList<String> argsList = new ArrayList<>();
        // For id 1 and keys ["g1", "g2"] the args are {"1", "g1", "g2"}. The cast to GenericList
        // throws ClassCastException for any other list type.
        argsList.add(String.valueOf(list_column_id));
        argsList.addAll(((GenericList<String>) groupUUIDList).mCollection);

        String[] argArray = argsList.toArray(new String[argsList.size()]);
        SQLiteQuery<ListColumnDTO> listColumnDTOSQLiteQuery = new SQLiteQuery<>(mDatabase, selectQuery, argArray, this);
        // Only the list_column_value column is returned, one entry per distinct value.
        return listColumnDTOSQLiteQuery.getColumnList("list_column_value");
    }


}
