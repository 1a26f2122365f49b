/*
 * Wipes local state at three points: when a different user signs in, when authorization fails, and
 * after an app update. The authorization path pauses the request queues, drops cached headers,
 * queued read requests, the image cache, sync timestamps and the auth token, and saves the current
 * user's UUID under Flag_PREVIOUS_USER_UUID. It then clears the user table, messenger data and geo
 * tables. cleanDataOnProfileMismatch later compares against that saved UUID, so the two calls
 * depend on each other. The update path clears geo tables, migrates schema or flags through
 * DataMigrator, records the new versions and re-adds the requests kept from the queue before the
 * schema was dropped.
 */
package com.velrodor.falcontrack.sync;

import android.database.sqlite.SQLiteException;

import com.crashlytics.android.Crashlytics;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.storage.LookUpDAO;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.messenger.services.AppUpdateService;
import com.velrodor.messenger.sync.MessengerDataCleaner;
import com.velrodor.messenger.sync.dtos.UserDTO;

public class DataCleaner {

	/**
	 * Cleans messenger data when the stored previous user differs from the given one.
	 */
	public static void cleanDataOnProfileMismatch(String newProfileUUID){
		// The default is the new UUID itself, so when no previous user was ever stored the two
		// values match and nothing is cleaned.
		String previousProfileUUID = KeyValueStore.getInstance().getString("Flag_PREVIOUS_USER_UUID", newProfileUUID);
		if(!PlatformFactoryLocator.getPlatformFactory().getStringUtils().areXAndYEqual(previousProfileUUID, newProfileUUID)){
			MessengerDataCleaner.cleanDataOnProfileMismatch();
		}
	}

	
	/**
	 * Order matters here: the user's UUID is saved before the user table is cleared, and messenger
	 * and geo data are cleared last.
	 */
	public static void cleanDataOnAuthorizationFailure(){
		
		IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		
		GeoConfigCache.getInstance().clear();

		ISyncAdapter syncAdapter = mobilePlatformFactory.getSyncAdapter();
		// The queues are paused before their contents and the cached headers are touched, so
		// nothing new is sent while the auth state is being torn down.
		syncAdapter.getNetRequestQueue().pauseQueues();
		syncAdapter.getHttpHeaderBuilder().clearCachedHeaders();
		
		try{
			// Only read requests are removed, so queued write requests survive into the next
			// session. A failure here is printed and the cleanup goes on.
			syncAdapter.getNetRequestQueue().removeNetRequestsByCRUDOperation(NetRequestDTO.CRUD_OPERATION_READ);
			syncAdapter.getNetRequestQueue().pauseQueues();
		}catch(Exception e){e.printStackTrace();}
		
		
		//drop image cache disk
		mobilePlatformFactory.getImageFetcher().destroyCache();
		
		//remove reference to AUTH_TOKEN saved in preferencs, Flag_FROM_LOGIN_FLOW, timestamps
		KeyValueStore keyValueStore = KeyValueStore.getInstance();
		// Without these timestamps the next sync of groups, geos and geo events starts without a
		// last-sync time.
		keyValueStore.remove("Flag_GeoGroupDTO_LastSyncDateTime");
		keyValueStore.remove("Flag_GeoDTO_LastSyncDateTime");
		keyValueStore.remove("Flag_GeoEventDTO_LastSyncDateTime");
		keyValueStore.remove("flag_AUTH_TOKEN");
		keyValueStore.remove("Flag_FROM_LOGIN_FLOW");
		
		// The cast requires the platform's DAO factory to be a FalconTrackDAOFactory, and it sits
		// outside any try block.
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mobilePlatformFactory.getDAOFactory();
		LookUpDAO lookUpDAO = daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null);
		try{
			// The UUID must be written before deleteIfAvailable below. Swapping the two steps
			// would lose the value that cleanDataOnProfileMismatch compares against.
			UserDTO userDTO = (UserDTO) lookUpDAO.read(null);
			
			if(userDTO != null)
				keyValueStore.putString("Flag_PREVIOUS_USER_UUID", userDTO.user_uuid);
			
			//clear usertable
			daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).deleteIfAvailable();
		}catch(Exception e){e.printStackTrace();}
		
		
		MessengerDataCleaner.cleanDataOnAuthorizationFailure();
		
		clearGeoTables();
	}
	
	
	
	/**
	 * Each table has its own try block, so a failure on one table is printed and the remaining
	 * tables are still cleared.
	 */
	private static void clearGeoTables(){
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
		
		//clear GroupTable
		try{
			daoFactory.getGroupDAO().deleteAll();
		}catch(Exception e){e.printStackTrace();}
		
		//clear GeoTable
		try{
			daoFactory.getGeoDAO().deleteAll();
		}catch(Exception e){e.printStackTrace();}
		
		//clear GeoObservationTable
		try{
			daoFactory.getGeoObservationDAO().deleteAll();
		}catch(Exception e){e.printStackTrace();}
		
		//clear GeoActionTable
		try{
			daoFactory.getGeoActionDAO().deleteAll();
		}catch(Exception e){e.printStackTrace();}
		
		//clear GeoEventTable
		try{
			daoFactory.getGeoEventDAO().deleteAll();
		}catch(Exception e){e.printStackTrace();}
	}

	
	/**
	 * Runs the whole update sequence and finishes by setting the update status to 0. If an
	 * exception escapes before the end, the stored versions are not moved to current.
	 */
	public static void cleanDataOnAppUpdated(){
		
		IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		if(((MobileBuildInfo) mobilePlatformFactory.getBuildInfo()).isDebugBuild())
			System.out.println("DataMigrate : cleanDataOnAppUpdated");
		
		//clear geo tables
		clearGeoTables();
		
		
		int currentAppDataVersion = AppUpdateService.getCurrentAppDataVersion();
		int previousAppDataVersion = AppUpdateService.getPreviousAppDataVersion();
		
		MessengerDataCleaner.cleanDataOnAppUpdated(previousAppDataVersion, currentAppDataVersion);
		
		IGenericList<NetRequestDTO> lstNetRequestDTOs = null;
		
		DataMigrator dataMigrator = new DataMigrator();
		// When the versions differ, the queue's requests are read before the schema scripts run,
		// and the full store is left alone. When they match, only the key-value flags are trimmed.
		if(previousAppDataVersion != currentAppDataVersion){
			lstNetRequestDTOs = dataMigrator.migrateDatabase(previousAppDataVersion, currentAppDataVersion);
			
			ISqliteAccessor sqliteAccessor = mobilePlatformFactory.getSqliteAccessor();
			IGenericList<String> lstFileNameForSchemaRemoval = mobilePlatformFactory.newList();
			lstFileNameForSchemaRemoval.add("delete_schema.sql");
			lstFileNameForSchemaRemoval.add("delete_jv_ext_schema.sql");
			
			// Example: an update from data version 3 to 5 runs the full messaging delete script,
			// while an update from 4 to 5 runs the lite one.
			if(previousAppDataVersion<4)
				lstFileNameForSchemaRemoval.add("delete_messaging_schema.sql");
			else
				lstFileNameForSchemaRemoval.add("delete_messaging_schema_lite.sql");
			
			sqliteAccessor.upgradeTableSchema(previousAppDataVersion, currentAppDataVersion, lstFileNameForSchemaRemoval);
		}
		else
			dataMigrator.migrateFlagManager(previousAppDataVersion, currentAppDataVersion);
		
		// This runs on both branches, but it only does work when the previous version is below 3.
		dataMigrator.migrateLookUpFiles(previousAppDataVersion, currentAppDataVersion);
		
		// The versions are set to current only after all migrations, so a later run compares
		// against the new version.
		AppUpdateService.setBuildIdsAndDataVersionsToCurrent();
		
		INetRequestQueue netRequestQueue = mobilePlatformFactory.getSyncAdapter().getNetRequestQueue();
		// lstNetRequestDTOs is still null when the versions matched, so requests are re-added only
		// after a schema upgrade.
		if(null!=lstNetRequestDTOs && lstNetRequestDTOs.size()>0){
			netRequestQueue.clearQueuesCache();
			netRequestQueue.removeNetRequestsByCRUDOperation(NetRequestDTO.CRUD_OPERATION_READ);
			
			// The queue is paused before the kept requests are re-added, and nothing here resumes
			// it.
			netRequestQueue.pauseQueues();
			for(NetRequestDTO netRequestDTO : lstNetRequestDTOs){
				netRequestQueue.addNetRequest(netRequestDTO);
			}
		}
		
		//last statement of the app upgrade: marks the update process as finished
		AppUpdateService.setAppUpdateProcessStatus(0);
	}

	
	/**
	 * for force messenger schema migration
	 */
	public static void doForceMessengerSchemaMigrationIfRequired(Exception exception){
		// Every exception is logged first. A SQLiteException then returns early with no schema
		// change.
		Crashlytics.logException(exception);
		if(exception instanceof SQLiteException){
			return;
		}
		
		int currentAppDataVersion = AppUpdateService.getCurrentAppDataVersion();
		int previousAppDataVersion = AppUpdateService.getPreviousAppDataVersion();
		
		IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		
		ISqliteAccessor sqliteAccessor = mobilePlatformFactory.getSqliteAccessor();
		IGenericList<String> lstFileNameForSchemaRemoval = mobilePlatformFactory.newList();
		// Only the full messaging delete script is passed, whatever the stored versions are.
		lstFileNameForSchemaRemoval.add("delete_messaging_schema.sql");
		
		sqliteAccessor.upgradeTableSchema(previousAppDataVersion, currentAppDataVersion, lstFileNameForSchemaRemoval);
	}

}
