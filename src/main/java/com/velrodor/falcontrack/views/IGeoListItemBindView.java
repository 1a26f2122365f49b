/*
 * Row view for a GeoDTO in the geo list, and also an IImageStub. It has setters for the place,
 * address and group labels, plus show and hide pairs for the address, static map image, group
 * label, draw-geofence button and fallback layout.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.util.IImageStub;

public interface IGeoListItemBindView extends IBindableView<GeoDTO>, IImageStub {

    public void setGeoListPlace(String label);

    /**
     * Sets the text and shows the label in one call; hideAddressLabel hides it again.
     */
    public void setAndShowAddressLabel(String label);

    public void hideAddressLabel();

    public void hideStaticMapImageView();

    public void showStaticMapImageView();

    public void setGeoListAddress(String label);

    public void setGeoListGroupsLabel(ISpannableStringBuilder label);

    public void showGeoGroupListLabel();

    public void hideGeoGroupListLabel();

    public void showDrawGeofenceButton();

    public void hideDrawGeofenceButton();

    public void showFallbackLayout();

    public void hideFallbackLayout();

    public void showMoreOptionsIcon(boolean showIcon);
}
