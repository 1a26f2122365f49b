/*
 * Geo list screen contract: a presenter sets the title and a GeoDTO list with each geo's groups
 * and attachments keyed by string, and switches the list against an empty-state label. It also
 * drives the delete confirmation, a group filter, the add button and menu item visibility. It
 * navigates to add, view or edit a geo within a group.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public interface IGeoListView extends IView {

    public void setTitleWith(String title);

    public void setGeoDeleteDialogInfoLabel(ISpannableStringBuilder label);

    public void hideNoDataLabelAndShowList();

    public void showNoDataLabelAndHideList();

    public void setNoDataLabel(String label);

    void setDataModel(IGenericList<GeoDTO> dataModel, IGenericMap<GeoDTO, IGenericList<GroupDTO>> geoGroups, IGenericMap<String, AttachmentDTO> attachments);

    public void showGeoDeleteConfirmationDialog(GeoDTO geo);

    /**
     * Returns the URL as a String built from a StaticMapOutDTO.
     */
    public String getEncodedUrl(StaticMapOutDTO staticMapOutDTO);

    void showAddFabIcon();

    void hideAddFabIcon();

    void setAndShowDataFilterModel(IGenericList<GroupDTO> groups);

    void hideDataFilterView();

    void showAddGeoView(GroupDTO groupDTO);

    void showViewGeoView(GeoDTO geo, GroupDTO group);

    void showEditGeoView(GeoDTO geo, GroupDTO group);

    void showMenuWithItemVisibilities(boolean firstItem, boolean secondItem, boolean thirdItem);

    public void showCallerView();
}
