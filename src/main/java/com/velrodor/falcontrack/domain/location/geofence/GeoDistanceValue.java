/*
 * Holds one selectable distance choice together with a selection flag and an edited value.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class GeoDistanceValue {
    public int value;
    public boolean isSelected;
    public int editedValue;

    public GeoDistanceValue(int value, boolean isSelected) {
        this.value = value;
        this.isSelected = isSelected;
    }

    /**
     * The value 10,000,000 is shown as "Custom"; any other value is formatted by the platform
     * number utilities.
     */
    public String stringify () {
        if (this.value == 10*1000*1000)
            return "Custom";

        return MobilePlatformFactoryLocator.getMobilePlatformFactory().getNumberUtils().stringifyInt(this.value);
    }
}
