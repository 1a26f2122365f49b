/*
 * Binds a check-in row from a GeoDTO and a fill flag, showing an optional group label, the place
 * name and an address line. When the GeoDTO has non-zero coordinates, a LocationDTO is built and a
 * GeoAddressJob is queued through JobManager. The job's execute asks the view to load the address,
 * and its finish passes the location to applyGeoAddress. The geoDto and location fields record the
 * latest bind, so a job that finishes after the row was bound again skips its update. With the
 * fill flag set, the resolved address also overwrites the GeoDTO's address and label.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.job.AsyncJob;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.views.ICheckInItemBindView;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

public class CheckInItemDataBinder extends DataBinder<ICheckInItemBindView>
{
    public static final String CLASS_NAME = "com.velrodor.falcontrack.viewmodel.CheckInItemDataBinder";

    private LocationDTO location;
    private GeoDTO geoDto;
    private boolean fillGeoFields;

    public CheckInItemDataBinder(ICheckInItemBindView view)
    {
        super(view);
    }

    @Override
    public boolean onBind(Object... args)
    {
        GeoDTO item = (GeoDTO) args[0];
        // Unboxing a null second argument throws NullPointerException, so callers must always pass
        // the flag.
        boolean fill = (Boolean) args[1];

        // Both are kept in fields because applyGeoAddress reads them later, possibly from a job
        // finishing after this call has returned.
        geoDto = item;
        fillGeoFields = fill;

        getView().addTag(item);

        // ------------------------------------------
        // Check In Group Label
        if (item.taggedGeoGroup != null && item.taggedGeoGroup.group_uuid != null)
        {
            // The group label shows only when the tagged group exists and has a group_uuid; the
            // text reads "in <label>", with the prefix and the label given separate colours.
            String groupLabel = item.taggedGeoGroup.group_label;
            ISpannableStringBuilder checkInGroupLabel = SpannableStringUtil.getNewSpannableStringBuilder("in ").appendString(groupLabel);
            SpannableStringUtil.spanText("#999999", 0, checkInGroupLabel, "in");
            SpannableStringUtil.spanText("#3F3B40", 0, checkInGroupLabel, groupLabel);
            getView().setCheckInGroupLabel(checkInGroupLabel);
            getView().showCheckInGroupLabel();
        }
        else
        {
            getView().hideCheckInGroupLabel();
        }

        // ------------------------------------------
        // Check In Label
        getView().setCheckInName(item.geo_label);

        // -------------------------------------------
        // geoAddress location
        if (item.geo_latitude == 0.0D
                && item.geo_longitude == 0.0D)
        {

            // Coordinates of exactly 0.0, 0.0 count as no position, so the lat/long address view
            // is hidden and no lookup job is queued.
            getView().hideLatLongAddressTextView();
        }
        else
        {
            double latitude  = item.geo_latitude;
            double longitude = item.geo_longitude;
            // A fresh LocationDTO is made for each bind, and GeoAddressJob.finish compares its
            // identity with this field to detect a newer bind.
            location = new LocationDTO();
            location.latitude  = latitude;
            location.longitude = longitude;
            // A lookup job is queued when the location has no address text; otherwise the address
            // is applied at once.
            if (location.geoAddress == null || location.geoAddress.length() == 0)
            {
                JobManager.getJobHandler().doJob(new GeoAddressJob(location));
            }
            else
            {
                applyGeoAddress(location);
            }

            getView().showLatLongAddressTextView();
        }

        // This sets the stored address after any job was queued, so a job that finishes later can
        // replace the text.
        getView().setCheckInAddress(item.geo_address);

        return false;
    }

    /**
     * Shows a resolved address. When fillGeoFields is set and the address has a comma, the text
     * before the first comma becomes the place name and the rest is shown. For example, "Cafe
     * Roma, 12 Main St" sets geo_label to "Cafe Roma" and shows " 12 Main St", keeping the space
     * after the comma, while geo_address keeps the full string. Without the flag, or without a
     * comma, the whole address is shown.
     */
    private void applyGeoAddress(LocationDTO locationDTO)
    {
        String geoAddress = locationDTO.geoAddress;

        if (fillGeoFields)
        {
            if (geoAddress != null)
            {
                geoDto.geo_address = geoAddress;

                int position = mStringUtils.indexOfYInX(",", geoAddress);
                if (position >= 0)
                {
                    String geo_label = mStringUtils.subString(geoAddress, 0, position);
                    geoAddress = mStringUtils.subString(geoAddress, position + 1, mStringUtils.lengthOf(geoAddress));

                    geoDto.geo_label = geo_label;
                    getView().setCheckInName(geoDto.geo_label);
                }
            }
        }


        ISpannableStringBuilder checkInLatLongAddress = SpannableStringUtil.getNewSpannableStringBuilder(geoAddress);
        getView().setCheckInAddress(checkInLatLongAddress.stringify());
    }

    /**
     * Captures the GeoDTO bound when the job is created, so finish can tell whether the row has
     * been bound to something else since.
     */
    private final class GeoAddressJob extends AsyncJob
    {
        private LocationDTO location;
        private final GeoDTO boundDto;

        private GeoAddressJob(LocationDTO location)
        {
            this.location = location;
            this.boundDto = CheckInItemDataBinder.this.geoDto;
        }

        @Override
        public final void execute()
        {
            // finish reads location.geoAddress after this call, so the lookup's result has to be
            // written into this same object.
            getView().loadGeoAddress(location);
        }

        @Override
        public final void finish()
        {
            // These are reference comparisons: any later onBind replaces geoDto, and a later bind
            // with coordinates also replaces location, so either change drops this result.
            if (boundDto != CheckInItemDataBinder.this.geoDto || location != CheckInItemDataBinder.this.location)
            {
                return;
            }
            applyGeoAddress(location);
        }
    }

}
