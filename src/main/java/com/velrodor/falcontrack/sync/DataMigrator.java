/*
 * Carries out the data steps of an app update for DataCleaner.cleanDataOnAppUpdated. It reads the
 * requests to keep from the request queue, trims the key-value store to a fixed set of flags, and
 * moves an older user record into the messenger user type. Each method looks up the platform
 * factory through MobilePlatformFactoryLocator and no instance state is kept, so a fresh instance
 * per update is enough.
 */
package com.velrodor.falcontrack.sync;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.velrodor.falcontrack.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.UserConfigDTO;

public class DataMigrator {

	public DataMigrator(){
		
	}
	
	public void migrateBuildInfoFiles(int previousAppDataVersion, int newAppDataVersion){
		
	}

	/**
	 * moves the user stored under the falcontrack UserDTO to the messenger UserDTO
	 */
	public void migrateLookUpFiles(int previousAppDataVersion, int newAppDataVersion){
		// Example: a previous data version of 2 runs this move, while 3 or higher skips it
		// entirely.
		if(previousAppDataVersion<3){
			
			IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
			MessagingDAOFactory daoFactory = (MessagingDAOFactory) mobilePlatformFactory.getDAOFactory();
			
			// read(null) yields the single stored user, or null when none is stored, and in that
			// case nothing is moved.
			UserDTO oldDto = (UserDTO) daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).read(null);
			
			if(oldDto!=null){
				com.velrodor.messenger.sync.dtos.UserDTO newDTO = new com.velrodor.messenger.sync.dtos.UserDTO();
				
				newDTO.user_uuid = oldDto.user_uuid;
				newDTO.email = oldDto.email;
				newDTO.first_name = oldDto.first_name;
				newDTO.display_name = oldDto.display_name;
				newDTO.mobile = oldDto.mobile;
				newDTO.image_attachment = oldDto.image_attachment;
				newDTO.app_feature_list = oldDto.app_feature_list;
				
				// The old configuration is dereferenced without a check, so it must be present
				// whenever an old user record exists.
				newDTO.configuration = new UserConfigDTO();
				newDTO.configuration.followerLimit = oldDto.configuration.followerLimit;
				newDTO.configuration.followingLimit = oldDto.configuration.followingLimit;
				newDTO.configuration.followers_topic_uuid = oldDto.configuration.followers_topic_uuid;
				
				// The new record is written before the old one is deleted, so a failed write
				// leaves the old user in place.
				daoFactory.getLookUpDAO(com.velrodor.messenger.sync.dtos.UserDTO.CLASS_NAME, null).write(newDTO, null); //override old one
				
				//delete older one
				daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).deleteIfAvailable();
			}
			
		}
	}

	/**
	 * Keeps only the build-id, auth token, country, phone and previous-user flags across the
	 * update and drops every other key.
	 */
	public void migrateFlagManager(int previousAppDataVersion, int newAppDataVersion){
		//keeps only the build, auth and user flags
		
		IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		
		if(mobilePlatformFactory.getBuildInfo().isDebugBuild())System.out.println("DataMigrate : MigrateFlagManager");
		
		MobileBuildInfo buildInfo = (MobileBuildInfo) mobilePlatformFactory.getBuildInfo();
		
		KeyValueStore dataStore = KeyValueStore.getInstance();
		
		// The current build id is parsed only for the debug log lines.
		int _currentBuildId = mobilePlatformFactory.getStringUtils().parseInt(buildInfo.currentBuildId);
		int _storedAppBuildId = dataStore.getInt("Flag_STORED_APP_BUILD_ID", 0);

		int _min = dataStore.getInt("Flag_MIN_BUILD_ID", 0);
		int _max = dataStore.getInt("Flag_MAX_BUILD_ID", 0);
		String _authKey = dataStore.getString("flag_AUTH_TOKEN", null);
		// The token is copied into a new String before the store is emptied.
		if(null!=_authKey)
			_authKey = new String(_authKey);
		
		String _userCountryDialCode = dataStore.getString("Flag_USER_COUNTRY_DIAL_CODE", null);
		String _userCountryIsoCode = dataStore.getString("Flag_USER_COUNTRY_ISO_CODE", null);
		String _userMobileNo = dataStore.getString("Flag_USER_PHONE_NUMBER", null);
		
		String _previsousUserUUID = dataStore.getString("Flag_PREVIOUS_USER_UUID", null);
		
		//remove all
		if(mobilePlatformFactory.getBuildInfo().isDebugBuild())
			System.out.println("DataMigrate : Before migration : authToken present = "+(_authKey!=null)+", min = "+_min+", max = "+_max+", current ="+_currentBuildId);
		
		// Every key is removed, then the saved values are written back. An int flag that was
		// missing comes back as 0, for example Flag_MIN_BUILD_ID.
		dataStore.removeAll();
		
		dataStore.putInt("Flag_STORED_APP_BUILD_ID", _storedAppBuildId);
		dataStore.putInt("Flag_MIN_BUILD_ID", _min);
		dataStore.putInt("Flag_MAX_BUILD_ID", _max);
		dataStore.putString("flag_AUTH_TOKEN", _authKey);
		dataStore.putString("Flag_USER_COUNTRY_ISO_CODE", _userCountryIsoCode);
		dataStore.putString("Flag_USER_COUNTRY_DIAL_CODE", _userCountryDialCode);
		dataStore.putString("Flag_USER_PHONE_NUMBER", _userMobileNo);
		
		dataStore.putString("Flag_PREVIOUS_USER_UUID", _previsousUserUUID);
		
		if(mobilePlatformFactory.getBuildInfo().isDebugBuild())
			System.out.println("DataMigrate : after migration : authToken present = "+(_authKey!=null)+", min = "+_min+", max = "+_max+", current ="+_currentBuildId);
	}
	
	/**
	 * Returns the queue's getCUDNetRequestList as is. The caller re-adds these requests after the
	 * schema scripts run.
	 */
	public IGenericList<NetRequestDTO> migrateDatabase(int previousAppDataVersion, int newAppDataVersion){
		//get lst of net request dtos to be retained
		
		IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		INetRequestQueue netRequestQueue = mobilePlatformFactory.getSyncAdapter().getNetRequestQueue();
		
		return netRequestQueue.getCUDNetRequestList();
	}
}
