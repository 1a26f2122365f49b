/*
 * Extends the messaging DAO factory with lazily created DAOs for the group and geo tables, plus
 * per-name caches of list-column and entity-identity DAOs. Every public getter builds its DAO on
 * first use with the inherited mSqliteAccessor, under a single lock. When the database opens,
 * onSQLiteDatabaseOpen points the cached DAOs at the new accessor. isDAOIntegrityOK checks that
 * each of them sees an open database, and nullify drops them all so the next getters build new
 * ones. Each of these three calls notifyAll on the lock after its work.
 */
package com.velrodor.falcontrack.sync;

import android.support.annotation.NonNull;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.velrodor.falcontrack.sync.daos.EntityIdentityDAO;
import com.velrodor.falcontrack.sync.daos.GeoActionDAO;
import com.velrodor.falcontrack.sync.daos.GeoConfigDAO;
import com.velrodor.falcontrack.sync.daos.GeoDAO;
import com.velrodor.falcontrack.sync.daos.GeoEventDAO;
import com.velrodor.falcontrack.sync.daos.GeoInterestDAO;
import com.velrodor.falcontrack.sync.daos.GeoObservationDAO;
import com.velrodor.falcontrack.sync.daos.GroupDAO;
import com.velrodor.falcontrack.sync.daos.ListColumnDAO;
import com.velrodor.messenger.sync.MessagingDAOFactory;

public class FalconTrackDAOFactory extends MessagingDAOFactory{

	/**
	 * Guards rebinding, the integrity check, nullify and the public getters.
	 */
	private final Object lock = new Object();
	
	private GroupDAO groupDAO;
	private GeoDAO geoDAO;
	private GeoActionDAO geoActionDAO;
	private GeoObservationDAO geoObservationDAO;
	private GeoConfigDAO geoConfigDAO;
	private GeoInterestDAO geoInterestDAO;
	private GeoEventDAO geoEventDAO;
	
	/**
	 * One DAO per name is kept. nullify clears these maps instead of nulling them, so getters keep
	 * working afterwards.
	 */
	private IGenericMap<String, ListColumnDAO> listColumnDAOs;
	private IGenericMap<String, EntityIdentityDAO> entityIdentityDAOs;
	
	public FalconTrackDAOFactory(){
		listColumnDAOs = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
		entityIdentityDAOs = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
	}
	
	public GroupDAO getGroupDAO(){
		synchronized (lock) { return getOrCreateGroupDAO(); }
	}

	/**
	 * The private helpers take no lock themselves, and every caller shown calls them while holding
	 * lock.
	 */
	@NonNull
	private GroupDAO getOrCreateGroupDAO() {
		if (groupDAO == null) {
			groupDAO = new GroupDAO(mSqliteAccessor);
		}
		return groupDAO;
	}
	
	
	public GeoDAO getGeoDAO(){
		synchronized (lock) { return getOrCreateGeoDAO(); }
	}
	
	@NonNull
	private GeoDAO getOrCreateGeoDAO() {
		if (geoDAO == null) {
			geoDAO = new GeoDAO(mSqliteAccessor);
		}
		return geoDAO;
	}
	
	
	public GeoActionDAO getGeoActionDAO(){
		synchronized (lock) { return getOrCreateGeoActionDAO(); }
	}
	
	@NonNull
	private GeoActionDAO getOrCreateGeoActionDAO() {
		if (geoActionDAO == null) {
			geoActionDAO = new GeoActionDAO(mSqliteAccessor);
		}
		return geoActionDAO;
	}
	
	
	public GeoEventDAO getGeoEventDAO(){
		synchronized (lock) { return getOrCreateGeoEventDAO(); }
	}
	
	@NonNull
	private GeoEventDAO getOrCreateGeoEventDAO() {
		if (geoEventDAO == null) {
			geoEventDAO = new GeoEventDAO(mSqliteAccessor);
		}
		return geoEventDAO;
	}
	
	public GeoObservationDAO getGeoObservationDAO(){
		synchronized (lock) { return getOrCreateGeoObservationDAO(); }
	}
	
	@NonNull
	private GeoObservationDAO getOrCreateGeoObservationDAO() {
		if (geoObservationDAO == null) {
			geoObservationDAO = new GeoObservationDAO(mSqliteAccessor);
		}
		return geoObservationDAO;
	}
	
	public GeoInterestDAO getGeoInterestDAO(){
		synchronized (lock) { return getOrCreateGeoInterestDAO(); }
	}
	
	@NonNull
	private GeoInterestDAO getOrCreateGeoInterestDAO() {
		if (geoInterestDAO == null) {
			geoInterestDAO = new GeoInterestDAO(mSqliteAccessor);
		}
		return geoInterestDAO;
	}
	
	
	public GeoConfigDAO getGeoConfigDAO(){
		synchronized (lock) { return getOrCreateGeoConfigDAO(); }
	}
	
	@NonNull
	private GeoConfigDAO getOrCreateGeoConfigDAO() {
		if (geoConfigDAO == null) {
			geoConfigDAO = new GeoConfigDAO(mSqliteAccessor);
		}
		return geoConfigDAO;
	}
	
	
	/**
	 * Repeated calls with the same name, for example "LctGeoGroupGeo", return the same cached
	 * instance.
	 */
	public ListColumnDAO getListColumnDAO(String listName){
		synchronized (lock) { return ensureListColumnDAO(listName); }
	}
	
	@NonNull
	private ListColumnDAO ensureListColumnDAO(String listName) {
		ListColumnDAO listColumnDAO = listColumnDAOs.get(listName);
		if (listColumnDAO == null) {
			listColumnDAO = new ListColumnDAO(mSqliteAccessor, listName);
			listColumnDAOs.put(listName, listColumnDAO);
		}
		return listColumnDAO;
	}

	
	
	@Override
	public void onSQLiteDatabaseOpen(ISqliteAccessor sqliteAccessor) {
		// The base class rebinds its own DAOs before this class takes the lock.
		super.onSQLiteDatabaseOpen(sqliteAccessor);

		synchronized (lock) {

			getOrCreateGroupDAO().setSQLiteAccessor(sqliteAccessor);
			
			getOrCreateGeoDAO().setSQLiteAccessor(sqliteAccessor);
			
			getOrCreateGeoActionDAO().setSQLiteAccessor(sqliteAccessor);
			
			getOrCreateGeoEventDAO().setSQLiteAccessor(sqliteAccessor);
			
			getOrCreateGeoObservationDAO().setSQLiteAccessor(sqliteAccessor);
			
			getOrCreateGeoConfigDAO().setSQLiteAccessor(sqliteAccessor);
			
			getOrCreateGeoInterestDAO().setSQLiteAccessor(sqliteAccessor);
			
			getOrCreateGeoObservationDAO().setSQLiteAccessor(sqliteAccessor);
			
			// These five list DAOs are always created here and checked in isDAOIntegrityOK. Every
			// cached list DAO is rebound, and cached entity identity DAOs are recreated.
			ensureListColumnDAO("LctGeoGroupGeo").setSQLiteAccessor(sqliteAccessor);
			ensureListColumnDAO("LctGeoGroupMember").setSQLiteAccessor(sqliteAccessor);
			ensureListColumnDAO("EitGeoConfigInterestedBy").setSQLiteAccessor(sqliteAccessor);
			ensureListColumnDAO("EitGeoConfigInterestedOn").setSQLiteAccessor(sqliteAccessor);
			ensureListColumnDAO("EitGeoEventInterestedBy").setSQLiteAccessor(sqliteAccessor);
			
			for (ListColumnDAO listColumnDAO : listColumnDAOs.getValues()) {
				listColumnDAO.setSQLiteAccessor(sqliteAccessor);
			}
			
			// Entity identity DAOs are replaced with new instances rather than rebound, so
			// references handed out earlier keep the old accessor.
			for (String entityIdentityName : entityIdentityDAOs.getKeys()) {
				entityIdentityDAOs.put(entityIdentityName, new EntityIdentityDAO(sqliteAccessor, entityIdentityName));
			}
			
			lock.notifyAll();
		}
	}
	
	@Override
	public boolean isDAOIntegrityOK() {
		synchronized (lock) {
			// The chain short-circuits: once a check fails, the later DAOs are neither checked nor
			// created.
			boolean isOK = super.isDAOIntegrityOK();

			isOK = isOK && getOrCreateGroupDAO().isSQLiteDatabaseOpen();
			
			isOK = isOK && getOrCreateGeoDAO().isSQLiteDatabaseOpen();
			
			isOK = isOK && getOrCreateGeoActionDAO().isSQLiteDatabaseOpen();
			
			isOK = isOK && getOrCreateGeoEventDAO().isSQLiteDatabaseOpen();
			
			isOK = isOK && getOrCreateGeoObservationDAO().isSQLiteDatabaseOpen();
			
			isOK = isOK && getOrCreateGeoConfigDAO().isSQLiteDatabaseOpen();
			
			isOK = isOK && getOrCreateGeoInterestDAO().isSQLiteDatabaseOpen();
			
			// The check also creates any of these five list DAOs that are missing.
			isOK = isOK && ensureListColumnDAO("LctGeoGroupGeo").isSQLiteDatabaseOpen();
	
			isOK = isOK && ensureListColumnDAO("LctGeoGroupMember").isSQLiteDatabaseOpen();
			
			isOK = isOK && ensureListColumnDAO("EitGeoConfigInterestedBy").isSQLiteDatabaseOpen();
			
			isOK = isOK && ensureListColumnDAO("EitGeoConfigInterestedOn").isSQLiteDatabaseOpen();
			
			isOK = isOK && ensureListColumnDAO("EitGeoEventInterestedBy").isSQLiteDatabaseOpen();
			
			lock.notifyAll();
			return isOK;
		}
	}
	
	@Override
	protected void nullify(){
		 // The base class is reset before this class takes the lock.
		 super.nullify();
		 synchronized (lock) {
	        	
	        	groupDAO = null;
	        	geoDAO = null;
	        	geoActionDAO = null;
	        	geoEventDAO = null;
	        	geoObservationDAO = null;
	        	geoConfigDAO = null;
	        	geoInterestDAO = null;
	        	
	        	if(null!=listColumnDAOs)
	        		listColumnDAOs.clear();
	        	
	            if(null!=entityIdentityDAOs)
	        		entityIdentityDAOs.clear();
	        	
	            lock.notifyAll();
	        }
	}
	
	/**
	 * Same caching as list DAOs; cached ones are recreated with the new accessor on database open.
	 */
	public EntityIdentityDAO getEntityIdentityDAO(String entityIdentityName){
		synchronized (lock) {
			EntityIdentityDAO entityIdentityDAO = entityIdentityDAOs.get(entityIdentityName);
			if (entityIdentityDAO == null) {
				entityIdentityDAO = new EntityIdentityDAO(mSqliteAccessor, entityIdentityName);
				entityIdentityDAOs.put(entityIdentityName, entityIdentityDAO);
			}
			return entityIdentityDAO;
		}
	}
	
}
