/*
 * Holds the first and latest fixes of one idle period, filled in by the analyser.
 */
package com.velrodor.falcontrack.domain.location;

import com.velrodor.messenger.sync.dtos.LocationDTO;

public class IdleStateInfo {
    public LocationDTO mFromLocation;
    public LocationDTO mToLocation;

    public IdleStateInfo() {
    }
}
