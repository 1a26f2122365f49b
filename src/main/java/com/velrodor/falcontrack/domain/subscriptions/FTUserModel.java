/*
 * Extends the messenger user model with location-sharing state. Three settings records (sharing
 * configuration, SOS member list, selected media) are each read once through a lookup DAO from the
 * platform's DAO factory and then cached in a field. Two further flags, beaming and viewing, live
 * only in memory. When nothing is stored, the getters build defaults: the sharing configuration
 * and SOS list defaults are written back at once, the media default is not. The save methods write
 * the cached field as it stands, so the matching getter has to run first.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.tortalia.mobile.storage.LookUpDAO;
import com.velrodor.falcontrack.services.MessengerAccess;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.DataUsageDTO;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.sync.dtos.SOSListDTO;
import com.velrodor.falcontrack.sync.dtos.ShareFrequencyDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.UserModel;

public class FTUserModel extends UserModel
{
	/**
	 * Null until getLocationSharingConfiguration first runs; after that it is the object that
	 * saveLocationSharingConfiguration writes and isAutoAcceptOnFor reads.
	 */
	private LocationSharingConfigDTO	locationSharingConfig;
	private SOSListDTO					sosMemberList;
	private DataUsageDTO				selectedMedia;
	/**
	 * Held in memory only and never persisted here; the subscription classes read these flags to
	 * decide whether to resend start events.
	 */
	private boolean						userBeaming;
	private boolean						userViewing;
	
	@Override
	protected void saveUserHandleDomainSpecific()
	{
		// Persists the user by handing mUser, with the flag set to true, to MessengerAccess's
		// member-record update.
		MessengerAccess.getInstance().updateUserMemberRecord(mUser, true);
	}
	
	/**
	 * Reads the store only on the first call; later calls return the cached object, so records
	 * written by other code are not picked up. A missing record, or a stored one without a
	 * frequency, gets the 90-second frequency choice with value 90000L, and the repaired record is
	 * written back.
	 */
	public LocationSharingConfigDTO getLocationSharingConfiguration()
	{
		if (locationSharingConfig != null)
		{
			return locationSharingConfig;
		}
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
		// Both the read and the write pass a null key, as the save method does, so all three
		// address the same stored record for this class name.
		LookUpDAO lookUpDAO = daoFactory.getLookUpDAO(LocationSharingConfigDTO.CLASS_NAME, null);
		locationSharingConfig = (LocationSharingConfigDTO) lookUpDAO.read(null);
		if (locationSharingConfig == null)
		{
			locationSharingConfig = new LocationSharingConfigDTO();
			locationSharingConfig.frequency = new ShareFrequencyDTO();
			locationSharingConfig.frequency.mFrequencyChoice = ShareFrequencyDTO.TIME_FREQUENCY_90_SECONDS;
			locationSharingConfig.frequency.mFrequencyValue = 90000L;
			lookUpDAO.write(locationSharingConfig, null);
		}
		else 
		{
			if (locationSharingConfig.frequency == null)
			{
				locationSharingConfig.frequency = new ShareFrequencyDTO();
				locationSharingConfig.frequency.mFrequencyChoice = ShareFrequencyDTO.TIME_FREQUENCY_90_SECONDS;
				locationSharingConfig.frequency.mFrequencyValue = 90000L;
				lookUpDAO.write(locationSharingConfig, null);
			}
		}
		return locationSharingConfig;
	}
	
	/**
	 * Writes the cached field without reading it first, so getLocationSharingConfiguration must
	 * have populated it.
	 */
	public void saveLocationSharingConfiguration()
	{
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
		LookUpDAO lookUpDAO = daoFactory.getLookUpDAO(LocationSharingConfigDTO.CLASS_NAME, null);
		lookUpDAO.write(locationSharingConfig,  null);
	}
	
	/**
	 * Loads and caches the list the same way; a missing record becomes an empty platform list and
	 * is persisted right away, so callers can add UUIDs without a null check.
	 */
	public SOSListDTO getSosMemberList()
	{
		if (sosMemberList != null)
		{
			return sosMemberList;
		}
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
		LookUpDAO lookUpDAO = daoFactory.getLookUpDAO(SOSListDTO.CLASS_NAME, null);
		sosMemberList = (SOSListDTO) lookUpDAO.read(null);
		if (sosMemberList == null)
		{
			sosMemberList = new SOSListDTO();
			sosMemberList.mSOSMemberUuidList = mMobilePlatformFactory.newList();
			lookUpDAO.write(sosMemberList, null);
		}
		return sosMemberList;
	}
	
	/**
	 * Writes the cached selection as it stands, so call getSelectedMedia first to have it set.
	 */
	public void saveSelectedMedia()
	{
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
		LookUpDAO lookUpDAO = daoFactory.getLookUpDAO(DataUsageDTO.CLASS_NAME, null);
		lookUpDAO.write(selectedMedia, null);
	}
	
	/**
	 * Reads the stored selection once and then returns the cached copy; with none stored, an empty
	 * selection is cached.
	 */
	public DataUsageDTO getSelectedMedia()
	{
		if (selectedMedia != null)
		{
			return selectedMedia;
		}
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
		LookUpDAO lookUpDAO = daoFactory.getLookUpDAO(DataUsageDTO.CLASS_NAME, null);
		selectedMedia = (DataUsageDTO) lookUpDAO.read(null);
		if (selectedMedia == null)
		{
			selectedMedia = new DataUsageDTO();
		}
		return selectedMedia;
	}
	
	public boolean isUserBeaming()
	{
		return userBeaming;
	}
	
	public boolean isUserViewing()
	{
		return userViewing;
	}
	
	public void setUserBeaming(boolean inUserBeaming)
	{
		this.userBeaming = inUserBeaming;
	}
	
	public void setUserViewing(boolean inUserViewing)
	{
		this.userViewing = inUserViewing;
	}
	
	/**
	 * Maps TOPIC_TYPE_FOLLOWERS to the share-my-location flag and TOPIC_TYPE_FOLLOWING to the
	 * view-invites flag; only a value of exactly 1 returns true. For example, FOLLOWING with the
	 * invites flag at 0 returns false, and any other topic type returns false. It reads the field
	 * directly, so the configuration must already be loaded.
	 */
	@Override
	public boolean isAutoAcceptOnFor(int topicType)
	{
		if (topicType == ChannelModel.TOPIC_TYPE_FOLLOWERS)
		{
			if (locationSharingConfig.autoAcceptShareMyLocationRequests == 1)
			{
				return true;
			}
		}
		else
		{
			if (topicType == ChannelModel.TOPIC_TYPE_FOLLOWING)
			{
				if (locationSharingConfig.autoAcceptViewOthersLocationInvites == 1)
				{
					return true;
				}
			}	
		}
		return false;
	}
}
