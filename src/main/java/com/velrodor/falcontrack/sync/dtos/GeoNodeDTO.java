/*
 * Makes a tree node that also carries geo data: centre, radius, polygon, address and a list of
 * interests. Its deepClone first lets the one-argument deepClone fill in the node fields, then
 * copies the geo values and clones each interest.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.VanilaLocation;

public class GeoNodeDTO extends TreeNodeDTO {

    private static final String TAG   = GeoNodeDTO.class.getSimpleName();
    public  static final String CLASS_NAME = GeoNodeDTO.class.getName();
    private static final long   serialVersionUID = 1L;

    public double geo_latitude;
    public double geo_longitude;
    public double geo_radius;
    public IGenericList<VanilaLocation> geo_polygon;
    public IGenericList<GeoInterestDTO> geo_interest_list;
    public String            geo_address;


    public GeoNodeDTO(){
        this.CRUDOperation = "U";
    }

   @Override
    public ICloneableObject deepClone() {

        GeoNodeDTO geoNodeDTO = new GeoNodeDTO();

        deepClone(geoNodeDTO);

        geoNodeDTO.geo_latitude = this.geo_latitude;
        geoNodeDTO.geo_longitude = this.geo_longitude;
        geoNodeDTO.geo_radius = this.geo_radius;
        geoNodeDTO.geo_address = this.geo_address;
        // The copy points at the same polygon list as this node, so changes to its points show in
        // both; the interest list below is rebuilt instead.
        geoNodeDTO.geo_polygon = this.geo_polygon;

        if ( geo_interest_list != null ) {
            geoNodeDTO.geo_interest_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            for ( GeoInterestDTO  geoInterestDTO : geo_interest_list){
                GeoInterestDTO geoInterestDTOClone = (GeoInterestDTO)geoInterestDTO.deepClone();
                geoNodeDTO.geo_interest_list.add(geoInterestDTOClone);
            }
        }


        return geoNodeDTO;
    }
}
