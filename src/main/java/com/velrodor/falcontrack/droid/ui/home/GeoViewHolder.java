/*
 * Row view for a GeoDTO check-in item. The constructor tints the location image white and finds
 * the three labels, and the ICheckInItemBindView methods then fill those labels and toggle their
 * visibility. The base class is given CheckInItemDataBinder's class name. loadGeoAddress is the
 * one method that writes to data instead of to a label.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.viewmodel.CheckInItemDataBinder;
import com.velrodor.falcontrack.views.ICheckInItemBindView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;

final class GeoViewHolder
        extends VanilaRecyclerBindableViewHolder<GeoDTO>
        implements ICheckInItemBindView {
    private TextView addressLabel;
    private TextView groupLabel;
    private TextView currentLocationLabel;
    GeoViewHolder(View v) {
        super(v , CheckInItemDataBinder.class.getName());
        ImageView imageView = (ImageView)mView.findViewById(R.id.checkin_location_image);
        Drawable drawable = imageView.getDrawable();
        ViewCompatUtil.setDrawableTintByFix(drawable ,  getView().getContext() , R.color.white);

        groupLabel = (TextView)mView.findViewById(R.id.checkin_listitem_group_label);
        currentLocationLabel = (TextView)mView.findViewById(R.id.checkin_current_location_label);
        addressLabel = (TextView)mView.findViewById(R.id.checkin_location_address);
    }

    public final void setCheckInName(String label) {
        currentLocationLabel.setText(label);
    }

    public final void setCheckInGroupLabel(ISpannableStringBuilder sb) {
        // Only a SpannableStringBuilderWrapper works here, because its inner builder is read
        // directly; any other ISpannableStringBuilder throws ClassCastException.
        groupLabel.setText(((SpannableStringBuilderWrapper)sb).mBuilder);
    }

    public final void setCheckInAddress(String address) {
        addressLabel.setText(address);
    }

    public final void hideLatLongAddressTextView() {
        // GONE rather than INVISIBLE, so the row closes up the space the address took.
        addressLabel.setVisibility(View.GONE);
    }

    public final void showLatLongAddressTextView() {
        addressLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The looked-up address is stored on the LocationDTO rather than shown; addressLabel changes
     * only through setCheckInAddress.
     */
    public final void loadGeoAddress(LocationDTO location) {
        Context context = mView.getContext();
        String address = MapUtils.getGeoAddress(context, location.latitude, location.longitude);
        location.geoAddress = address;
    }

    public final void showCheckInGroupLabel() {
        groupLabel.setVisibility(View.VISIBLE);
    }

    public final void hideCheckInGroupLabel() {
        groupLabel.setVisibility(View.GONE);
    }
}
