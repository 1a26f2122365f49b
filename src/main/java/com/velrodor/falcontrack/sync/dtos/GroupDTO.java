/*
 * Represents a group linking member uuids and geo uuids, with label, type, owner and timestamps.
 * Each uuid list can be turned into ListColumnDTO rows, one per uuid tagged with
 * LCID_MEMBER_UUID_LIST or LCID_GEO_UUID_LIST, and rebuilt from such rows. Transient fields hold
 * resolved GeoDTO and MemberDTO objects and a config for display, and deepClone copies both the
 * uuid lists and the resolved lists. Equality and hashing use group_uuid alone.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class GroupDTO extends DataObject implements ICloneableObject {
    public static final String TAG = GroupDTO.class.getSimpleName();
    public static final String CLASS_NAME = GroupDTO.class.getName();
    private static final long serialVersionUID = 1L;

    /**
     * Column ids written into list_column_id, 1 for member rows and 2 for geo rows.
     */
    public static final int LCID_MEMBER_UUID_LIST = 1;
    public static final int LCID_GEO_UUID_LIST = 2;
    public String CRUDOperation = "U";
    public String group_uuid;
    public String group_label;
    public long   created_datetime;
    public long   updated_datetime;
    public String group_type;
    public String owner_uuid;
    public String owner_type;

    public IGenericList<String> member_uuid_list;
    public IGenericList<String> geo_uuid_list;

    public boolean isEditTickSelected;
    public boolean isSelected;

    /**
     * Transient, so Java serialization skips these counters and the resolved lists below;
     * deepClone still copies them.
     */
    public transient int having_member_uuid_list;
    public transient int having_geo_uuid_list;

    public transient IGenericList<GeoDTO> enriched_geo_list;
    public transient IGenericList<MemberDTO> enriched_member_list;
    //convenience field
    public transient GeoConfigDTO taggedGeoConfig;

    /**
     * Returns List Column Value representation
     */
    public IGenericList<ListColumnDTO> getLCVRepresentationOfOfmember_uuid_list(IGenericList<String> member_uuid_list) {

        // Reads the argument, not this group's field, and returns null rather than an empty list
        // when it is null or empty; for ["a","b"] it returns two rows, each with list_column_id 1
        // and the uuid as list_column_value, in input order.
        IGenericList<ListColumnDTO> LCVs = null;

        if ( member_uuid_list != null && member_uuid_list.size() > 0 ) {

            LCVs = PlatformFactoryLocator.getPlatformFactory().newList();

            for ( String member_uuid : member_uuid_list ) {

                ListColumnDTO LCV = new ListColumnDTO();

                LCV.list_column_id    = LCID_MEMBER_UUID_LIST;
                LCV.list_column_value = member_uuid;

                LCVs.add(LCV);

            }
        }

        return LCVs;
    }

    /**
     * Sets up {@link IGenericList<String>}  <code>member_uuid_list</code> from the List Column Value representation
     */
    public void setLCVRepresentationOfmember_uuid_list(IGenericList<ListColumnDTO> LCVs) {

        // A null row list leaves member_uuid_list unchanged, while an empty one sets it to an
        // empty list; list_column_id is not checked, so every row's value is taken.
        if ( LCVs != null ) {

            IGenericList<String> member_uuids = PlatformFactoryLocator.getPlatformFactory().newList();

            for ( ListColumnDTO LCV : LCVs ) {
                member_uuids.add(LCV.list_column_value);
            }

            this.member_uuid_list = member_uuids;

        }
    }
    /**
     * Returns List Column Value representation
     */
    public IGenericList<ListColumnDTO> getLCVRepresentationOfOfgeo_uuid_list(IGenericList<String> geo_uuid_list) {

        // Same shape as the member version, but rows are tagged LCID_GEO_UUID_LIST (2); null or
        // empty input again yields null.
        IGenericList<ListColumnDTO> LCVs = null;

        if ( geo_uuid_list != null && geo_uuid_list.size() > 0 ) {

            LCVs = PlatformFactoryLocator.getPlatformFactory().newList();

            for ( String geo_uuid : geo_uuid_list ) {

                ListColumnDTO LCV = new ListColumnDTO();

                LCV.list_column_id    = LCID_GEO_UUID_LIST;
                LCV.list_column_value = geo_uuid;

                LCVs.add(LCV);

            }
        }

        return LCVs;
    }

    /**
     * Sets up {@link IGenericList<String>}  <code>geo_uuid_list</code> from the List Column Value representation
     */
    public void setLCVRepresentationOfgeo_uuid_list(IGenericList<ListColumnDTO> LCVs) {

        // As with members, null input leaves geo_uuid_list alone and every row's value is taken
        // regardless of its column id.
        if ( LCVs != null ) 
        {

            IGenericList<String> geo_uuids = PlatformFactoryLocator.getPlatformFactory().newList();

            for ( ListColumnDTO LCV : LCVs ) {
                geo_uuids.add(LCV.list_column_value);
            }

            this.geo_uuid_list = geo_uuids;

        }
    }


    @Override
    public ICloneableObject deepClone() {

        IMobilePlatformFactory factory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        GroupDTO groupDTO = new GroupDTO();

        groupDTO.group_uuid        = this.group_uuid;
        groupDTO.group_label       = this.group_label;
        groupDTO.created_datetime  = this.created_datetime;
        groupDTO.updated_datetime  = this.updated_datetime;
        groupDTO.owner_type        = this.owner_type;
        groupDTO.owner_uuid        = this.owner_uuid;

        groupDTO.having_geo_uuid_list    = this.having_geo_uuid_list;
        groupDTO.having_member_uuid_list = this.having_member_uuid_list;
        groupDTO.created_datetime        = this.created_datetime;
        groupDTO.updated_datetime        = this.updated_datetime;
        groupDTO.group_type              = this.group_type;

        // Uuid lists go into new lists, so edits to the copy's lists do not reach the original's.
        if ( this.geo_uuid_list != null ) {

            groupDTO.geo_uuid_list = factory.newList();
            groupDTO.geo_uuid_list.addAll(this.geo_uuid_list);

        }

        if ( this.member_uuid_list != null) {
            groupDTO.member_uuid_list = factory.newList();
            groupDTO.member_uuid_list.addAll(this.member_uuid_list);
        }

        // Resolved geos are cloned one by one through GeoDTO.deepClone, so the copy gets its own
        // GeoDTO objects with their own polygon lists; members go through MemberDTO's deepClone
        // the same way.
        if ( this.enriched_geo_list != null ) {

            groupDTO.enriched_geo_list = factory.newList();

            for ( GeoDTO geoDTO : this.enriched_geo_list ) {
                groupDTO.enriched_geo_list.add((GeoDTO)geoDTO.deepClone());
            }

        }

        if ( this.enriched_member_list != null ) {

            groupDTO.enriched_member_list = factory.newList();

            for ( MemberDTO memberDTO : this.enriched_member_list ) {
                groupDTO.enriched_member_list.add(memberDTO.deepClone());
            }

        }

        return groupDTO;
    }

    /**
     * Compares group_uuid only; label, lists and selection flags do not affect equality, and two
     * groups with a null uuid are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupDTO group1DTO = (GroupDTO) o;

        return group_uuid != null ? group_uuid.equals(group1DTO.group_uuid) : group1DTO.group_uuid == null;

    }

    @Override
    public int hashCode() {
        return group_uuid != null ? group_uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "GroupDTO{" +
                "group_uuid='" + group_uuid + '\'' +
                ", group_label='" + group_label + '\'' +
                ", geo_uuid_list=" + geo_uuid_list +
                '}';
    }

}
