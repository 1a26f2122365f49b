/*
 * Maps GeoObservationDTO objects to and from rows of the GeoObservation table, keyed by
 * geo_observation_uuid. createRecord joins each of the two list fields into one text column with
 * the separator "!~*~!", and toDataObject splits them back with the same separator, so the two
 * must stay in step. Reading a row also loads that row's GeoAction rows through the factory's
 * GeoAction DAO, so each observation read can cost one more query. getRecordListBy selects the
 * observations whose observation value is in a given integer list. Successful inserts are
 * published on the platform event bus.
 */
package com.velrodor.falcontrack.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;
import com.velrodor.messenger.sync.daos.SQLiteQuery;
import com.velrodor.messenger.sync.daos.SQLiteTableInfo;
import com.velrodor.messenger.sync.daos.TypedDAO;

import java.util.ArrayList;

public class GeoObservationDAO extends TypedDAO<GeoObservationDTO> {

    public final static String TAG = "GeoObservationDAO";

    private static final long serialVersionUID = 1L;

    /**
     * Factory taken from the platform locator when the DAO is built; it supplies the GeoAction DAO
     * for both the dependency list and the read-time enrichment.
     */
    private FalconTrackDAOFactory mDaoFactory;

    public GeoObservationDAO(final ISqliteAccessor sqliteAccessor) {
        super(new GeoObservationTableInfo("GeoObservation", "geo_observation_uuid"), sqliteAccessor);
        // The cast throws ClassCastException unless the platform's DAO factory is a
        // FalconTrackDAOFactory.
        mDaoFactory = (FalconTrackDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    @Override
    protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
        IGenericList<TypedDAO<?>> dependableDAOList = new GenericList<TypedDAO<?>>();

        // The GeoAction DAO is the only DAO this one reports to the base class as dependable.
        dependableDAOList.add(mDaoFactory.getGeoActionDAO());

        return dependableDAOList;
    }

    @Override
    public int createRecord(final GeoObservationDTO geoObservationDTO) {
        if(isDebug()) System.out.println("DAOThreadDebug : GeoObservationDAO -> createRecord from "+Thread.currentThread().getName());
        // A DTO marked "D" is not inserted and returns -1 without touching the database; a null
        // CRUDOperation throws NullPointerException here.
        if (geoObservationDTO.CRUDOperation.equals("D")) return -1;

        SQLiteStatement statement;
        statement = mDatabase.compileStatement("INSERT INTO GeoObservation (geo_observation_uuid, observation, geo_distance_list, observation_action_prompt_order, observation_action_prompt_policy, observation_action_prompt_dismiss_policy, observation_action_prompt_submission_policy, geo_action_uuid_list) VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
        if (geoObservationDTO.geo_observation_uuid != null)
             statement.bindString(1, geoObservationDTO.geo_observation_uuid);
        else statement.bindNull(1);

        statement.bindLong(2, geoObservationDTO.observation);

        // A null list and an empty list are both written as SQL NULL, so the stored row does not
        // record which one it was.
        if (geoObservationDTO.geo_distance_list != null && geoObservationDTO.geo_distance_list.size() > 0)
            statement.bindString(3, geoObservationDTO.getCSVRepresentationOfgeo_distance_list("!~*~!"));
        else statement.bindNull(3);

        statement.bindLong(4, geoObservationDTO.observation_action_prompt_order);

        statement.bindLong(5, geoObservationDTO.observation_action_prompt_policy);

        statement.bindLong(6, geoObservationDTO.observation_action_prompt_dismiss_policy);

        statement.bindLong(7, geoObservationDTO.observation_action_prompt_submission_policy);

        if (geoObservationDTO.geo_action_uuid_list != null && geoObservationDTO.geo_action_uuid_list.size() > 0)
            statement.bindString(8, geoObservationDTO.getCSVRepresentationOfcsvgeo_action_uuid_list("!~*~!"));
        else statement.bindNull(8);

        // The result stays -1 when executeInsert throws, because the exception is only printed;
        // Android's executeInsert also returns -1 when no row went in. The long row id is narrowed
        // to int, so ids above 2147483647 would wrap.
        int rowId = -1;
        try {
            rowId = (int) statement.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Bindings are cleared and the statement is closed on both the success and the failure
            // path, because a new statement is compiled on every call.
            statement.clearBindings();
            statement.close();
        }
        // Only a positive row id publishes the DTO, so a failed insert raises no event.
        if (rowId > 0) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(geoObservationDTO);
        }
        return rowId;
    }

    @Override
    public GeoObservationDTO toDataObject(final Cursor cursor) {
        GeoObservationDTO geoObservationDTO = new GeoObservationDTO();
        geoObservationDTO.geo_observation_uuid = cursor.getString(cursor.getColumnIndex("geo_observation_uuid"));
        geoObservationDTO.observation = cursor.getInt(cursor.getColumnIndex("observation"));
        // Splits the column with the same "!~*~!" separator that createRecord used to join it.
        geoObservationDTO.setCSVRepresentationOfgeo_distance_list(cursor.getString(cursor.getColumnIndex("geo_distance_list")), "!~*~!");
        geoObservationDTO.observation_action_prompt_order = cursor.getInt(cursor.getColumnIndex("observation_action_prompt_order"));
        geoObservationDTO.observation_action_prompt_policy = cursor.getInt(cursor.getColumnIndex("observation_action_prompt_policy"));
        geoObservationDTO.observation_action_prompt_dismiss_policy = cursor.getInt(cursor.getColumnIndex("observation_action_prompt_dismiss_policy"));
        geoObservationDTO.observation_action_prompt_submission_policy = cursor.getInt(cursor.getColumnIndex("observation_action_prompt_submission_policy"));
        geoObservationDTO.setCSVRepresentationOfgeo_action_uuid_list(cursor.getString(cursor.getColumnIndex("geo_action_uuid_list")), "!~*~!");

        // Enrichment runs only when the uuid list is non-empty. It matches those uuids against the
        // action_uuid column; otherwise enriched_geo_action_list keeps the default it had in the
        // new DTO.
        if (geoObservationDTO.geo_action_uuid_list != null && geoObservationDTO.geo_action_uuid_list.size() > 0) {
            geoObservationDTO.enriched_geo_action_list = mDaoFactory.getGeoActionDAO().getRecordListByColumnIn("action_uuid", geoObservationDTO.geo_action_uuid_list);
        }

        return geoObservationDTO;
    }

    /**
     * Table info with geo_observation_uuid as primary key; getValueOf gives the key value for that
     * column.
     */
    private static final class GeoObservationTableInfo extends SQLiteTableInfo {

        GeoObservationTableInfo(String name, String primaryKey) {
            super(name, primaryKey, null, null, null);
        }

        @Override
        public final String getValueOf(final DataObject dataObject, final String columnName) {
            GeoObservationDTO geoObservationDTO = (GeoObservationDTO)dataObject;
            String value = null;
            // Any column name other than the primary key yields null.
            if (columnName.equals(primaryKey))  value = geoObservationDTO.geo_observation_uuid;

            return value;
        }
    }

    /**
     * The observation values are turned into strings because the query takes a String array; for
     * example [3, 7] gives two IN placeholders and the args {"3", "7"}.
     */
    public IGenericList<GeoObservationDTO> getRecordListBy(IGenericList<Integer> observationList) {
        IGenericList<String> observationStringList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();

        for(Integer observation : observationList)
            observationStringList.add(String.valueOf(observation));

        String selectQuery = "SELECT * FROM GeoObservation" +
                " WHERE observation IN " + getInClausePlaceHolders(observationStringList.size());

        ArrayList<String> argList = new ArrayList<>();
        // The cast reaches the list's backing collection and throws ClassCastException if the
        // platform's newList returns some other IGenericList type.
        argList.addAll(((GenericList<String>) observationStringList).mCollection);
        String[] argArray = argList.toArray(new String[argList.size()]);

        SQLiteQuery<GeoObservationDTO> geoObservationsQuery = new SQLiteQuery<>(mDatabase, selectQuery, argArray, this);
        return geoObservationsQuery.getRecordList();
    }

}
