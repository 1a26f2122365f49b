/*
 * Singleton answering feature-access checks from the bit flags in a user's app_feature_list: the
 * value 1 bit grants tracking and the value 2 bit grants messenger.
 */
package com.velrodor.falcontrack.services;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.UserDTO;

public class UserAccess {

	private static UserAccess instance = new UserAccess();
	private IMobilePlatformFactory platformFactory;
	public static UserAccess getInstance() {
		return instance;
	}

	private UserAccess() {
		platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
	}
    /**
     * Example: 3 grants both features, 2 grants messenger only, and 0 grants neither.
     */
    public boolean isHavingTrackingAccess(UserDTO userDTO){
        int featureList = userDTO.app_feature_list;
        return ((featureList & 1) == 1);
    }

    public boolean isHavingMessengerAccess(UserDTO userDTO){
        int featureList = userDTO.app_feature_list;
        return ((featureList & 2) == 2);
    }
}
