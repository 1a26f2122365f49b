/*
 * Holds one row of a list that mixes header rows and data rows. Each row ties a member to a geo
 * interest, together with per-row distance choices and UI flags. Equality and hashing use only the
 * member, the geo interest and the header name.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.velrodor.falcontrack.domain.location.geofence.GeoDistanceValue;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberGeoInterestModel extends DataObject implements IComparableObject {

    public static final int MODEL_ITEM_TYPE_HEADER = 0;
    public static final int MODEL_ITEM_TYPE_DATA = 1;

    /**
     * transient keeps these UI flags out of Java serialization.
     */
    public transient boolean isMemberSelected;
    public transient boolean isDistanceValueSelected;
    public transient boolean isDistancePopUpShowing;

    public String headerName;
    public MemberDTO member;
    public GeoInterestDTO geoInterest;
    /**
     * Either MODEL_ITEM_TYPE_HEADER or MODEL_ITEM_TYPE_DATA; the constructor sets it along with
     * itemDomainType and leaves the distance fields null.
     */
    public int itemType;
    public int itemDomainType;
    public String selectDistancesCsv;
    public IGenericList<String> distanceList;
    public IGenericList<Integer> sortedGeoDistanceList;
    public IGenericMap<Integer, GeoDistanceValue> geoDistanceMap;

    public MemberGeoInterestModel(String headerName, MemberDTO member, GeoInterestDTO geoInterest, int itemDomainType, int itemType) {
        this.headerName = headerName;
        this.member = member;
        this.geoInterest = geoInterest;
        this.itemType = itemType;
        this.itemDomainType = itemDomainType;
    }

    @Override
    public boolean isEqualsTo(IComparableObject o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Also requires DataObject's equals to hold, on top of the field checks below.
        if (!super.equals(o)) return false;

        MemberGeoInterestModel that = (MemberGeoInterestModel) o;

        if (member != null ? !member.isEqualsTo(that.member) : that.member != null) return false;
        if (geoInterest != null ? !geoInterest.isEqualsTo(that.geoInterest) : that.geoInterest != null)
            return false;
        return headerName != null ? headerName.equals(that.headerName) : that.headerName == null;
    }

    @Override
    public int hashOfObject() {
        // Uses the same fields as isEqualsTo, so equal rows hash alike; with all three fields null
        // the result goes 31, then 961, then 29791.
        int result = (member != null ? member.hashOfObject() : 0) + 31;
        result = 31 * result + (geoInterest != null ? geoInterest.hashOfObject() : 0);
        result = 31 * result + (headerName != null ? headerName.hashCode() : 0);
        return result;
    }
}
