package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.location.IMarker;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;

/**
 * A marker that can be moved between locations and can render an image into its icon.
 */
public interface IImageMarker extends IMarker {

    /**
     * Binds an image from an AttachmentDTO into the marker.
     */
    public void bindImage(AttachmentDTO attachmentDTO);

    /**
     * Moves the marker along the locations provided in the list.
     * @param locations List of latitude/longitude pairs to move along.
     */
    public void moveTo(IGenericList<LocationDTO> locations, boolean animate);

    /**
     * Returns the location held before the last move.
     */
    public VanilaLocation getPreviousLocation();

    /**
     * Restated from IMarker; the tag is returned as a plain Object.
     */
    @Override
    public Object getTag();
}
