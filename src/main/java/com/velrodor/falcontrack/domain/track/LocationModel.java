/*
 * Singleton that turns location messages into flat LocationDTO lists and builds map drawing
 * options through the platform location API: accuracy circles, markers, geodesic polylines and
 * polygons. The single instance is built when the class initializes and caches the platform
 * factory and its location API. The marker, polyline and polygon builders use that cached API,
 * while both circle builders fetch the factory and API again on each call. Callers pass messages
 * through extractLocationList and hand the resulting locations to the option builders.
 */
package com.velrodor.falcontrack.domain.track;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.location.CircleParams;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.IPolylineOptions;
import com.tortalia.mobile.location.MarkerParams;
import com.tortalia.mobile.location.PolygonParams;
import com.tortalia.mobile.location.PolylineParams;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImLocationDTO;

public class LocationModel {

    /**
     * Created eagerly during class initialization, so the platform factory locator must already be
     * able to supply a factory when LocationModel is first used.
     */
    private static LocationModel instance = new LocationModel();

    private IMobilePlatformFactory platformFactory;
    private ILocationApi locationApi;

    public static LocationModel getInstance() {
        return instance;
    }

    private LocationModel() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        locationApi = platformFactory.getLocationApi();
    }

    /**
     * Collects the locations of every message, in message order, into a fresh list. It reuses the
     * three-argument overload in append mode, so each LocationDTO's atIndex ends up as its
     * position in the combined list. The overload's return value is ignored here.
     */
    public IGenericList<LocationDTO> extractLocationList(IGenericList<MessageDTO> rawMessageList) {
        IGenericList<LocationDTO> locationList = platformFactory.newList();
        for (MessageDTO msg:rawMessageList) {
            extractLocationList(locationList, msg, false);
        }

        return locationList;
    }

    /**
     * Casts msg.typedDTO to MessageTypeImLocationDTO without a check, so msg must carry a location
     * payload. Returns the message's own location_list, not the accumulated list.
     */
    public IGenericList<LocationDTO> extractLocationList(IGenericList<LocationDTO> locationList, MessageDTO msg, boolean isHistoryMessage) {
        MessageTypeImLocationDTO typedDTO = (MessageTypeImLocationDTO)msg.typedDTO;
        IGenericList<LocationDTO> rawLocationList = typedDTO.location_list;
        if(isHistoryMessage) {
            // History mode prepends each location at index 0, so a message with [a, b, c] placed
            // before an existing [x] yields [c, b, a, x]. atIndex is left unchanged in this
            // branch.
            for(LocationDTO l:rawLocationList) {
                locationList.add(0, l);
            }
        }else {
            for (LocationDTO l : rawLocationList) {
                locationList.add(l);
                // atIndex is the slot just filled; appending two locations to a list of size 3
                // gives them indices 3 and 4.
                l.atIndex=locationList.size()-1;
            }
        }
        return rawLocationList;
    }

    public ICircleOptions newCircleOptions(VanilaLocation center) {
        // Returns null when accuracy is zero or negative, so callers must handle a missing circle.
        // The radius equals the accuracy, and the stroke width is one unit times the device
        // resolution dpi.
        if(center.accuracy>0.0) {
            IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
            MobilePlatformInfo p=(MobilePlatformInfo)platformFactory.getPlatformInfo();
            CircleParams params=new CircleParams();
            params.center=center;
            params.radius=center.accuracy;
            float strokeWidth=1*p.deviceResolutionDpi;
            params.strokeWidth=strokeWidth;
            params.fillColor="#22FFD166";
            params.strokeColor="#FFD166";
            ILocationApi locationApi=platformFactory.getLocationApi();
            return locationApi.newCircleOptions(params);
        }
        return null;
    }

    public ICircleOptions newCircleOptions(VanilaLocation center, String fillColor, String borderColor) {
        // Same radius and dpi-scaled stroke as the one-argument overload, but with caller-supplied
        // colors; it also returns null when accuracy is not positive.
        if(center.accuracy>0.0) {
            IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
            MobilePlatformInfo p=(MobilePlatformInfo)platformFactory.getPlatformInfo();
            CircleParams params=new CircleParams();
            params.center=center;
            params.radius=center.accuracy;
            float strokeWidth=1*p.deviceResolutionDpi;
            params.strokeWidth=strokeWidth;
            params.fillColor=fillColor;
            params.strokeColor=borderColor;
            ILocationApi locationApi=platformFactory.getLocationApi();
            return locationApi.newCircleOptions(params);
        }
        return null;
    }

    public IMarkerOptions newMarkerOptions(VanilaLocation location) {
        MarkerParams params=new MarkerParams();
        params.position=location;
        params.draggable=false;
        params.flat=false;
        return locationApi.newMarkerOptions(params);
    }

    /**
     * Returns null for a null or empty list instead of asking the API for a line with no points.
     */
    public IPolylineOptions newPolylineOptions(IGenericList<VanilaLocation> locationList, String clrStr, float strkWidth) {
        if(locationList !=null  && locationList.size() !=0) {
            PolylineParams params = new PolylineParams();
            params.locations = locationList;
            params.width = strkWidth;
            params.color = clrStr;
            params.isGeodesic = true;
            return locationApi.newPolylineOptions(params);
        }else
            return null;
    }

    /**
     * Unlike newPolylineOptions, this skips the null and empty check, so any list, including an
     * empty or null one, goes straight to the location API.
     */
    public IPolylineOptions newEmptyPolylineOptions(IGenericList<VanilaLocation> locationList, String clrStr, float strkWidth) {
        PolylineParams params=new PolylineParams();
        params.locations = locationList;
        params.width=strkWidth;
        params.color=clrStr;
        params.isGeodesic=true;
        return locationApi.newPolylineOptions(params);
    }

    /**
     * Builds a geodesic polygon outline with the given stroke; returns null for a null or empty
     * point list, as newPolylineOptions does.
     */
    public IPolygonOptions newPolygonOptions(IGenericList<VanilaLocation> locationList, String strokeClrStr, float strkWidth) {
        if(locationList !=null  && locationList.size() !=0) {
            PolygonParams params = new PolygonParams();
            params.locations = locationList;
            params.strokeWidth = strkWidth;
            params.strokeColor = strokeClrStr;
            params.isGeodesic = true;
            return locationApi.newPolygonOptions(params);
        }else
            return null;
    }
}
