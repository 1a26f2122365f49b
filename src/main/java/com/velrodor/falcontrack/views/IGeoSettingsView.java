/*
 * Fragment contract for geo settings in which each detection kind (in, out, duration, number of
 * visits, distance) has its own selected flag. The view switches between show-choices, edit,
 * polygon edit and seek-radius modes. A presenter also supplies group choices and distance
 * options, with toggles for the custom distance field and the distance popup.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.falcontrack.domain.location.geofence.GeoDistanceValue;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;

public interface IGeoSettingsView extends IFragmentView {

    public void setGeoInSelected(boolean active);
    public void setGeoOutSelected(boolean active);
    public void setGeoDurationSelected(boolean active);
    public void setGeoNoOfVisitsSelected(boolean active);
    public void setGeoDistanceSelected(boolean active);

    public void hide();
    /**
     * Takes the label of the selected group the geo choices are shown for.
     */
    public void setToShowGeoChoices(String selectedGroupLabel);
    public void setToEditMode();
    public void setToPolygonEditMode();
    /**
     * initProgress is the int starting position for the radius seek mode.
     */
    public void setToSeekRadiusMode(int initProgress);
    public void hideRadiusMode();
    public void showAddMembersChoice();
    public void hideAddMembersChoice();
    public void setGroupList(IGenericList<GroupDTO> dtos);
    public void setSelectedGroup(GroupDTO dto);
    /**
     * Labels and values arrive as two lists beside a map from Integer to GeoDistanceValue, plus a
     * keepCurrentSelection flag.
     */
    public void setDistanceValues(IGenericList<String> labels, IGenericList<Integer> values, IGenericMap<Integer, GeoDistanceValue> map, boolean keepCurrentSelection);
    public void clearPastDistanceSelection();
    public void clearPastCustomDistanceSelection();
    public void showCustomDistanceValueField();
    public void hideCustomDistanceValueField();
    public void hideDistancePopUp();
    public void showViewGeoView(GeoDTO geo);
    void setSelectedDistance(String label);
    void setLabel(String text);
}
