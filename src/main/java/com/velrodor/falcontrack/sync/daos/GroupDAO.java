/*
 * Maps GroupDTO objects to rows of the GeoGroup table, keyed by group_uuid. Each group's member
 * uuids and geo uuids are kept as rows in two ListColumnDAO tables, with the group uuid as foreign
 * key. createRecord writes those list rows first and then inserts the group row with having_*
 * flags that record whether each list was non-empty; createRecordShallow writes only the group
 * row. toDataObject reads the group row and uses the flags to decide whether to load list rows. It
 * then loads the matching Geo and Member rows and points each one back at the group. The class
 * also keeps the group last-sync time in KeyValueStore and offers queries for distinct geo uuids
 * across groups and for groups outside a given uuid list.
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
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.ListColumnDTO;
import com.velrodor.messenger.sync.daos.SQLiteQuery;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import java.util.ArrayList;

public class GroupDAO extends TypedDAO<GroupDTO> {

    private static final long serialVersionUID = 1L;
    public final static String TAG = "GroupDAO";


    /**
     * Table names handed to getListColumnDAO. Reads use list_column_id LCID_GEO_UUID_LIST for geos
     * and LCID_MEMBER_UUID_LIST for members.
     */
    public final static String LCT_GROUP_GEO = "LctGeoGroupGeo";
    public final static String LCT_GROUP_MEMBER = "LctGeoGroupMember";

    /**
     * Factory from the platform locator; it supplies the list column, Geo and Member DAOs used by
     * the cascade, the reads and the dependency list.
     */
    private FalconTrackDAOFactory mDaoFactory;

    public GroupDAO(final ISqliteAccessor sqliteAccessor) {
        super(new GroupTableInfo("GeoGroup", "group_uuid"), sqliteAccessor);

        mDaoFactory = (FalconTrackDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    /**
     * One fixed key holds a single last-sync time shared by all groups; each call overwrites it.
     */
    public void writeFlag_last_synced_datetime(final long last_synced_datetime) {
        KeyValueStore keyValueStore = KeyValueStore.getInstance();
        keyValueStore.putLong("Flag_GeoGroupDTO_LastSyncDateTime", last_synced_datetime);
    }

    public long readFlag_last_synced_datetime() {
        KeyValueStore keyValueStore = KeyValueStore.getInstance();
        // Returns 0 when no sync time has ever been written.
        return keyValueStore.getLong("Flag_GeoGroupDTO_LastSyncDateTime", 0L);
    }

    @Override
    public int createRecord(final GroupDTO groupDTO) {
        if(isDebug()) System.out.println("DAOThreadDebug : GroupDAO -> createRecord from "+Thread.currentThread().getName());



        // determine if CRUD operation is delete
        if (groupDTO.CRUDOperation.equals("D")) return -1;

        // List rows are written before the group row, through handleCascadeInsert, and the group
        // row comes last in executeInsert.
        handleCascadeInsert(groupDTO);

        return executeInsert(groupDTO);
    }

    @Override
    protected int createRecordShallow(GroupDTO dataObject) {
        if (isDebug())
            System.out.println("DAOThreadDebug : TopicDAO -> createRecordShallow from " + Thread.currentThread().getName());

        // determine if CRUD operation is delete
        if (dataObject.CRUDOperation.equals("D")) return -1;

        return executeInsert(dataObject);
    }

    /**
     * Each uuid becomes one ListColumnDTO built by the DTO. Each is stamped with the group uuid as
     * foreign key and saved through updateRecord, which first deletes any identical key, column id
     * and value row. Saving group "g1" with members ["m1", "m2"] twice therefore leaves one row
     * per member. Null or empty lists write nothing, and rows for uuids dropped from a list are
     * not removed here.
     */
    private void handleCascadeInsert(final GroupDTO groupDTO) {
        if (groupDTO.member_uuid_list != null && groupDTO.member_uuid_list.size() > 0) {
            ListColumnDAO listColumnDAO = mDaoFactory.getListColumnDAO(LCT_GROUP_MEMBER);
            IGenericList<ListColumnDTO> memberListColumnDataObjectList = groupDTO.getLCVRepresentationOfOfmember_uuid_list(groupDTO.member_uuid_list);
            for (ListColumnDTO listColumnDataObject : memberListColumnDataObjectList) {
                listColumnDataObject.foreign_key_uuid = groupDTO.group_uuid;
                listColumnDAO.updateRecord(listColumnDataObject);
            }
        }

        if (groupDTO.geo_uuid_list != null && groupDTO.geo_uuid_list.size() > 0) {
            ListColumnDAO listColumnDAO = mDaoFactory.getListColumnDAO(LCT_GROUP_GEO);
            IGenericList<ListColumnDTO> geoListColumnDataObjectList = groupDTO.getLCVRepresentationOfOfgeo_uuid_list(groupDTO.geo_uuid_list);
            for (ListColumnDTO listColumnDataObject : geoListColumnDataObjectList) {
                listColumnDataObject.foreign_key_uuid = groupDTO.group_uuid;
                listColumnDAO.updateRecord(listColumnDataObject);
            }
        }
    }

    private int executeInsert(final GroupDTO groupDTO) {
        // The flags are set on the caller's DTO before binding: 0 for a null or empty list,
        // otherwise 1. For example, members ["m1"] and no geos give having_member_uuid_list 1 and
        // having_geo_uuid_list 0, so toDataObject later skips the geo lookup.
        groupDTO.having_member_uuid_list = (groupDTO.member_uuid_list == null || groupDTO.member_uuid_list.size() == 0)? 0 : 1;
        groupDTO.having_geo_uuid_list = (groupDTO.geo_uuid_list == null || groupDTO.geo_uuid_list.size() == 0)? 0 : 1;

        // Bind positions follow this column order: 7 is the geo flag and 8 is the member flag.
        SQLiteStatement statement = mDatabase.compileStatement(
                "INSERT INTO GeoGroup (group_uuid, group_label, created_datetime, updated_datetime, " +
                        "owner_type, owner_uuid, having_geo_uuid_list, having_member_uuid_list, group_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");

        if(groupDTO.group_uuid != null)
            statement.bindString(1, groupDTO.group_uuid);
        else statement.bindNull(1);

        if(groupDTO.group_label != null)
            statement.bindString(2, groupDTO.group_label);
        else statement.bindNull(2);

        statement.bindLong(3, groupDTO.created_datetime);
        statement.bindLong(4, groupDTO.updated_datetime);

        if(groupDTO.owner_type != null)
            statement.bindString(5, groupDTO.owner_type);
        else statement.bindNull(5);

        if(groupDTO.owner_uuid != null)
            statement.bindString(6, groupDTO.owner_uuid);
        else statement.bindNull(6);

        statement.bindLong(7, groupDTO.having_geo_uuid_list);
        statement.bindLong(8, groupDTO.having_member_uuid_list);

        if(groupDTO.group_type != null)
            statement.bindString(9, groupDTO.group_type);
        else statement.bindNull(9);

        // An exception from the insert is printed and leaves -1; the statement is cleared and
        // closed on every path.
        int rowId = -1;
        try {
            rowId = (int) statement.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            statement.clearBindings();
            statement.close();
        }

        // Only a positive row id publishes the group on the event bus.
        if(rowId > 0) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(groupDTO);
        }

        return rowId;
    }

    private static final class GroupTableInfo extends SQLiteTableInfo {

        GroupTableInfo(String name, String primaryKey) {
            super(name, primaryKey, null, null, null);
        }

        @Override
        public final String getValueOf(final DataObject dataObject, final String columnName) {
            GroupDTO groupDTO = (GroupDTO)dataObject;
            String value = null;
            // Only the primary key column yields a value; other names yield null.
            if (columnName.equals(primaryKey))  value = groupDTO.group_uuid;

            return value;
        }
    }

    @Override
    protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
        IGenericList<TypedDAO<?>> dependableDAOList = new GenericList<TypedDAO<?>>();
        // Both list column tables are reported to the base class as dependable DAOs.
        dependableDAOList.add(mDaoFactory.getListColumnDAO(LCT_GROUP_GEO));
        dependableDAOList.add(mDaoFactory.getListColumnDAO(LCT_GROUP_MEMBER));
        return dependableDAOList;
    }

    @Override
    public GroupDTO toDataObject(final Cursor cursor) {
        GroupDTO groupDTO = new GroupDTO();
        groupDTO.group_uuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
        groupDTO.group_label = cursor.getString(cursor.getColumnIndex("group_label"));
        groupDTO.created_datetime = cursor.getLong(cursor.getColumnIndex("created_datetime"));
        groupDTO.updated_datetime = cursor.getLong(cursor.getColumnIndex("updated_datetime"));
        groupDTO.owner_type = cursor.getString(cursor.getColumnIndex("owner_type"));
        groupDTO.owner_uuid = cursor.getString(cursor.getColumnIndex("owner_uuid"));
        groupDTO.having_geo_uuid_list = cursor.getInt(cursor.getColumnIndex("having_geo_uuid_list"));
        groupDTO.having_member_uuid_list = cursor.getInt(cursor.getColumnIndex("having_member_uuid_list"));

        ListColumnDAO listColumnDAO;
        // The stored flag decides whether list rows are read, not the list table itself. A flag of
        // 0 leaves the list field at its default even if rows exist under this group uuid.
        if (groupDTO.having_geo_uuid_list == 1) {
            listColumnDAO = mDaoFactory.getListColumnDAO(LCT_GROUP_GEO);
            // Geo uuids are the rows stored under LCID_GEO_UUID_LIST for this group.
            groupDTO.setLCVRepresentationOfgeo_uuid_list(listColumnDAO.getRecordList(groupDTO.group_uuid, GroupDTO.LCID_GEO_UUID_LIST));

            if (groupDTO.geo_uuid_list != null && groupDTO.geo_uuid_list.size() > 0) {
                // Geos are loaded by geo_uuid, and each one is given taggedGeoGroup pointing back
                // at this group, so a geo can reach its group.
                groupDTO.enriched_geo_list = mDaoFactory.getGeoDAO().getRecordListByColumnIn("geo_uuid", groupDTO.geo_uuid_list);
                if(groupDTO.enriched_geo_list != null) {
                    for(GeoDTO geoDTO : groupDTO.enriched_geo_list) {
                        geoDTO.taggedGeoGroup = groupDTO;
                    }
                }else{
                    // When the Geo DAO returns null, no geo is tagged and only a message is
                    // printed; the read goes on.
                    System.out.println("DAOThreadDebug : GroupDAO : failed to tagGroup for geos in "+GroupModel.getInstance().toStringOf(groupDTO));
                }
            }
        }

        if (groupDTO.having_member_uuid_list == 1) {
            listColumnDAO = mDaoFactory.getListColumnDAO(LCT_GROUP_MEMBER);
            // Member uuids are the rows stored under LCID_MEMBER_UUID_LIST for this group.
            groupDTO.setLCVRepresentationOfmember_uuid_list(listColumnDAO.getRecordList(groupDTO.group_uuid, GroupDTO.LCID_MEMBER_UUID_LIST));

            if (groupDTO.member_uuid_list != null && groupDTO.member_uuid_list.size() > 0) {
                // Members are loaded by member_uuid through the Member DAO, and each is tagged
                // with this group through taggedObject.
                groupDTO.enriched_member_list = mDaoFactory.getMemberDAO().getRecordListByColumnIn("member_uuid", groupDTO.member_uuid_list);
                if(groupDTO.enriched_member_list != null) {
                    for(MemberDTO memberDTO : groupDTO.enriched_member_list) {
                        memberDTO.taggedObject = groupDTO;
                    }
                }else{
                    // When the Member DAO returns null, members stay untagged and only a message
                    // is printed.
                    System.out.println("DAOThreadDebug : GroupDAO : failed to tagGroup for members in "+GroupModel.getInstance().toStringOf(groupDTO));
                }
            }
        }
        // group_type is read last, after the list lookups, which do not use it.
        groupDTO.group_type = cursor.getString(cursor.getColumnIndex("group_type"));
        return groupDTO;
    }

    /**
     * Works in two steps. First it finds groups flagged as having geos, then it collects the
     * distinct geo uuids stored under LCID_GEO_UUID_LIST for those groups. Returns null if the first
     * query returns null.
     */
    public IGenericList<String> getDistinctGeoUuidList() {
        if(isDebug()) System.out.println("DAOThreadDebug : "+mTableInfo.name+"DAO -> getDistinctGeoUuidList from "+Thread.currentThread().getName());

        // Only rows with the geo flag set to 1 are selected, so groups saved with no geos are
        // never looked up in the geo list table.
        String selectQuery = "SELECT group_uuid FROM "+mTableInfo.name+" WHERE having_geo_uuid_list = ?";
        String[] argArray = { "1" };
        SQLiteQuery<GroupDTO> geoGroupSQLiteQuery = new SQLiteQuery<>(mDatabase, selectQuery, argArray, this);
        IGenericList<String> groupUuidList = geoGroupSQLiteQuery.getColumnList("group_uuid");
        // A null list ends the call, but an empty list still goes on to
        // getDistinctColumnValueList.
        if(groupUuidList == null) return null;
        ListColumnDAO listColumnDAO = mDaoFactory.getListColumnDAO(GroupDAO.LCT_GROUP_GEO);
        return listColumnDAO.getDistinctColumnValueList(GroupDTO.LCID_GEO_UUID_LIST, groupUuidList);
    }

    public IGenericList<GroupDTO> getRecordListExcluding(IGenericList<String> groupUuidList) {
        if(isDebug()) System.out.println("DAOThreadDebug : "+mTableInfo.name+"DAO -> getDistinctGeoUuidList from "+Thread.currentThread().getName());

        // NOT IN gets one placeholder per excluded uuid; for example ["a", "b"] binds {"a", "b"}
        // and returns every other group, each read in full through toDataObject.
        String selectQuery = "SELECT * FROM "+mTableInfo.name+" WHERE group_uuid NOT IN "+getInClausePlaceHolders(groupUuidList.size());

        // The caller's backing collection is used directly as the arguments. The casts need a
        // GenericList backed by an ArrayList and throw ClassCastException otherwise.
        ArrayList<String> argsList = (ArrayList<String>) ((GenericList<String>)groupUuidList).mCollection;
        String[] argArray = argsList.toArray(new String[argsList.size()]);
        SQLiteQuery<GroupDTO> geoGroupSQLiteQuery = new SQLiteQuery<>(mDatabase, selectQuery, argArray, this);
        return geoGroupSQLiteQuery.getRecordList();
    }

}
