/*
 * Edits the settings step of a place being added or edited in an `AddGeoController` session. These
 * settings are the label, the observations kept as bit flags on the session's geo interest, the
 * distance thresholds and the target group. `loadWith` must supply the session before dependencies
 * resolve. View events toggle observation bits, update the distance choices or change the group
 * directly on shared session objects. Save builds per-member interests for the chosen group and
 * hands the result to the parent controller.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoDistanceValue;
import com.velrodor.falcontrack.domain.location.geofence.GeoInterestModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoObservationModel;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.views.IGeoSettingsView;

public class GeoSettingsController extends Presenter<IGeoSettingsView> {
    /**
     * Session shared with the parent `AddGeoController`; the geo, its interest and its drawing are
     * changed in place here.
     */
    private AddGeoController.AddGeoSession session;
    private IGenericList<GroupDTO> groupChoices;
    /**
     * Distance options keyed by the values in `distanceKeys`; both stay null until the distance
     * section is first shown.
     */
    private IGenericMap<Integer, GeoDistanceValue> distanceValues;
    private GroupDTO selectedGroup;
    /**
     * Ordered keys for `distanceValues`; list positions from the view index this list, and its
     * last entry is the custom-value slot.
     */
    private IGenericList<Integer> distanceKeys;
    /**
     * `inGroupMode` records the last mode passed to `updateGroupSection`; `showAddMembers` is set
     * only when group choices are loaded; `isEditingInGroup` gates `bindGeoDetails`.
     */
    private boolean inGroupMode, showAddMembers, isEditingInGroup;

    public GeoSettingsController(IGeoSettingsView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void loadWith(AddGeoController.AddGeoSession session) {
        this.session = session;
        this.selectedGroup = session.inGroup;
        // Only edits of a geo inside a real, uuid-carrying group start in group-editing mode.
        isEditingInGroup = session.isEditing && session.inGroup != null && session.inGroup.group_uuid != null;
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        getView().setLabel(session.geo.geo_label);
        // drawing mode 0 is a circle, 1 a polygon
        if (session.drawingMode == 0) {
            getView().setToSeekRadiusMode((int) session.circleRadius);
            if (session.forMember == null) {
                getView().showAddMembersChoice();
            } else {
                getView().hideAddMembersChoice();
            }
            if (isEditingInGroup) bindGeoDetails();
        } else if (session.drawingMode == 1) {
            getView().setToPolygonEditMode();
            if (session.forMember == null) {
                getView().showAddMembersChoice();
            } else {
                getView().hideAddMembersChoice();
            }
            if (isEditingInGroup) bindGeoDetails();
        }
    }

    /**
     * Copies the interest's observation flags into the view: 1 is in, 2 out, 4 distance, 32
     * duration and 64 visits, following the setter each flag feeds.
     */
    private void bindGeoDetails() {
        GeoDTO geoDTO = session.geo;
        GeoInterestDTO geoInterestDTO = session.geoInterest;
        getView().setLabel(geoDTO.geo_label);
        boolean isGeoInterestSelected = hasObservation(geoInterestDTO, 1), isGeoOutInterestSelected = hasObservation(geoInterestDTO, 2),
                isGeoDistanceInterestSelected = hasObservation(geoInterestDTO, 4),
                isGeoStayInterestSelected = hasObservation(geoInterestDTO, 32),
                isGeoVisitsInterestSelected = hasObservation(geoInterestDTO, 64);
        getView().setGeoInSelected(isGeoInterestSelected);
        getView().setGeoOutSelected(isGeoOutInterestSelected);
        getView().setGeoDistanceSelected(isGeoDistanceInterestSelected);
        getView().setGeoDurationSelected(isGeoStayInterestSelected);
        getView().setGeoNoOfVisitsSelected(isGeoVisitsInterestSelected);
        updateDistanceSection(isGeoDistanceInterestSelected, false);

        // Passing false only reselects the current group; it does not reload the group choices.
        boolean inGroup = false;
        updateGroupSection(inGroup, selectedGroup);
        String title = "";
        if (selectedGroup != null && selectedGroup.group_uuid != null) title = selectedGroup.group_label;
        getView().setToShowGeoChoices(title);
        if (showAddMembers) getView().showAddMembersChoice();
        else getView().hideAddMembersChoice();
    }


    private static boolean hasObservation(GeoInterestDTO geoInterestDTO, int observation) {
        return BitUtil.containsIn(geoInterestDTO.observations, observation);
    }

    /**
     * `getGeoDistanceModel` returns a positional list: index 0 holds the value map, 1 the keys, 2
     * the option labels and 3 the preselected text; these casts depend on that order.
     */
    private void updateDistanceSection(boolean show, boolean force) {
        if (show) {
            IGenericList<Object> distanceModel = GeoObservationModel.getInstance().getGeoDistanceModel(session.geoInterest, distanceValues);
            distanceValues = (IGenericMap<Integer, GeoDistanceValue>) distanceModel.get(0);
            distanceKeys = (IGenericList<Integer>) distanceModel.get(1);
            IGenericList<String> options = (IGenericList<String>) distanceModel.get(2);
            String selectedDistance = (String) distanceModel.get(3);
            getView().setDistanceValues(options, distanceKeys, distanceValues, force);
            getView().hideCustomDistanceValueField();
            getView().setSelectedDistance(selectedDistance);
        } else {
            getView().hideDistancePopUp();
            getView().clearPastDistanceSelection();
            getView().hideCustomDistanceValueField();
            getView().clearPastCustomDistanceSelection();
        }
    }

    /**
     * With `inGroup` true the choices come from the member's interested-by list when a member is
     * set, or from all geo groups otherwise. They are then filtered to groups the user is
     * interested by or created.
     */
    private void updateGroupSection(boolean inGroup, GroupDTO selectedGroup) {
        inGroupMode = inGroup;
        if (inGroup) {
            IGenericList<GroupDTO> interestedByMeList = null;
            if (session.forMember != null) {
                interestedByMeList = GeoConfigCache.getInstance().getInterestedByMeListOnMember(session.forMember.member_uuid);
                if (interestedByMeList == null) {
                    interestedByMeList = mMobilePlatformFactory.newList();
                    // With no cached list for this member, the session's group is used as the only
                    // choice and also becomes the selection.
                    this.selectedGroup = session.inGroup;
                }
                interestedByMeList.add(session.inGroup);
                showAddMembers = false;
            } else {
                interestedByMeList = GeoConfigCache.getInstance().getGeoGroupList();
                showAddMembers = true;
            }

            if (interestedByMeList != null) {
                IGenericList<GroupDTO> filteredGroup = mMobilePlatformFactory.newList();
                GroupModel groupModel = GroupModel.getInstance();
                for (GroupDTO groupDTO : interestedByMeList) {
                    if (groupModel.isUserInInterestedByGroup(groupDTO) || groupModel.isUserCreatedGroup(groupDTO)) {
                        filteredGroup.add(groupDTO);
                    }
                }
                // `onGeoGroupSelected` indexes this filtered list, so positions must match what
                // was passed to `setGroupList`.
                this.groupChoices = filteredGroup;
                getView().setGroupList(filteredGroup);
                if (selectedGroup != null) selectGroupInView(selectedGroup);
            }
        } else if (selectedGroup != null) {
            selectGroupInView(selectedGroup);
        }
    }

    public void onGroupChange() {
        if (isEditingInGroup) updateGroupSection(inGroupMode, selectedGroup);
    }

    public void onGeoLabelEditing(String label) {
        String text = mStringUtils.trimString(label);
        setGeoLabel(text);
    }

    public void onGeoLabelEditComplete(String label) {
        String text = mStringUtils.trimString(label);
        setGeoLabel(text);
        hideKeyboard();
    }

    public void onGeoAddInGroupsSelected() {
        updateGroupSection(true, selectedGroup);
    }

    /**
     * Choosing a group turns on group-editing mode and rebinds all details for that group.
     */
    public void onGeoGroupSelected(int position) {
        GroupDTO groupDTO = groupChoices.get(position);
        selectedGroup = groupDTO;
        selectGroupInView(selectedGroup);
        isEditingInGroup = true;
        bindGeoDetails();
    }

    private void selectGroupInView(GroupDTO groupDTO) {
        if (groupDTO.group_uuid != null) {
            getView().setSelectedGroup(groupDTO);
        }
    }

    /**
     * A label is required before the parent requests the static map and copies the drawing onto
     * the geo.
     */
    public void onAddMembersClick() {
        AddGeoController controller = (AddGeoController) mParentController;
        if (!mStringUtils.isNullOrEmpty(session.geo.geo_label)) {
            controller.requestStaticMap();
            controller.applyDrawingToGeo(session.geo);
        } else {
            controller.getView().showToast("Please enter place label");
        }
    }

    /**
     * The bit is toggled whatever `isSelected` says, so the mask stays in step with the checkbox
     * only if each change is reported once.
     */
    public void onGeoInSelected(boolean isSelected) {
        toggleObservation(1);
        getView().setGeoInSelected(isSelected);
    }

    public void onGeoOutSelected(boolean isSelected) {
        toggleObservation(2);
        getView().setGeoOutSelected(isSelected);
    }

    public void onGeoDistanceSelected(boolean isSelected, boolean byClick) {
        // Only non-click calls toggle bit 4. A click that deselects is overridden by the stored
        // bit, so the section stays open while bit 4 is set.
        if (!byClick) {
            toggleObservation(4);
        } else if (!isSelected) {
            isSelected = hasObservation(session.geoInterest, 4);
        }
        getView().setGeoDistanceSelected(isSelected);
        updateDistanceSection(isSelected, isSelected);
    }

    public void onGeoDistanceValueSelected(String ignored, int position, boolean isSelected) {
        // Position `distanceKeys.size() - 1` is the custom entry, which also shows or hides the
        // free-text field.
        if (position == distanceKeys.size() - 1) {
            if (isSelected) {
                getView().showCustomDistanceValueField();
            } else {
                getView().hideCustomDistanceValueField();
            }
        }
        distanceValues.get(distanceKeys.get(position)).isSelected = isSelected;
        // After a deselect, other still-selected options keep the flag true. For example,
        // deselecting 500 while 1000 stays selected leaves the text listing 1000 alone.
        if (!isSelected) {
            for (Integer distance : distanceKeys) {
                GeoDistanceValue distanceValue = distanceValues.get(distance);
                isSelected = isSelected | distanceValue.isSelected;
            }
        }
        if (isSelected) {
            IGenericList<String> selection = mMobilePlatformFactory.newList();
            GeoDistanceValue distanceValue;
            for (Integer distance : distanceKeys) {
                distanceValue = distanceValues.get(distance);
                if (distanceValue.isSelected) {
                    selection.add(distanceValue.stringify());
                }
            }
            String text = selection.size() == 0 ? "" : mStringUtils.toCSVString(selection, ", ");
            getView().setSelectedDistance(text);
            if (selection.size() == 0 && hasObservation(session.geoInterest, 4)) {
                toggleObservation(4);
            }
        } else {
            getView().setSelectedDistance("");
            if (hasObservation(session.geoInterest, 4)) {
                toggleObservation(4);
            }
        }
    }

    /**
     * Empty input is ignored. Otherwise the parsed number is stored on the custom (last) distance
     * entry, which is used at save time.
     */
    public void onCustomGeoDistanceValueEditComplete(String enteredValue) {
        hideKeyboard();
        if (mStringUtils.isNullOrEmpty(enteredValue)) {
            return;
        }
        int distance = mStringUtils.parseInt(enteredValue);
        distanceValues.get(distanceKeys.get(distanceKeys.size() - 1)).editedValue = distance;
        getView().showCustomDistanceValueField();
    }

    public void onGeoDurationSelected(boolean isSelected) {
        toggleObservation(32);
        getView().setGeoDurationSelected(isSelected);
    }

    public void onGeoNoOfVisitsSelected(boolean isSelected) {
        toggleObservation(64);
        getView().setGeoNoOfVisitsSelected(isSelected);
    }

    public void onSaveButtonClick() {
        AddGeoController controller = (AddGeoController) mParentController;
        if (!mStringUtils.isNullOrEmpty(session.geo.geo_label)) {
            // Chosen distance values are written into the interest before the groups and CRUD flag
            // are worked out.
            GeoInterestModel.getInstance().fillValueBasedObservations(session.geoInterest, distanceValues, distanceKeys);

            IGenericList<GroupDTO> groups = mMobilePlatformFactory.newList();
            // Only a group with a uuid is attached; otherwise `groups` stays empty and no member
            // interests are built.
            if (selectedGroup != null && selectedGroup.group_uuid != null) {
                groups.add(selectedGroup);
            }
            // "U" when editing or when an original geo exists, else "C"; this value is also
            // reported as `actualCrud`.
            session.geo.CRUDOperation = session.isEditing || session.originalGeo != null ? "U" : "C";

            GeoInterestDTO loadedInterest = session.geoInterest;
            IGenericMap<String, IGenericList<GeoInterestDTO>> derivedInterests = mMobilePlatformFactory.newMap();
            String groupUUID;
            for (GroupDTO group : groups) {
                if (group.geo_uuid_list == null) group.geo_uuid_list = mMobilePlatformFactory.newList();
                // The `contains` checks keep repeated saves from adding the same geo twice to the
                // group's lists.
                if (!group.geo_uuid_list.contains(session.geo.geo_uuid)) group.geo_uuid_list.add(session.geo.geo_uuid);
                if (group.enriched_geo_list == null) group.enriched_geo_list = mMobilePlatformFactory.newList();

                if (!group.enriched_geo_list.contains(session.geo)) group.enriched_geo_list.add(session.geo);

                if (group.member_uuid_list != null) {
                    for (String memberUUID : group.member_uuid_list) {
                        // One interest is derived per group member. For group g1 with members m1
                        // and m2 this gives g1 → [g1/m1, g1/m2] in `derivedInterests`.
                        GeoInterestDTO derivedInterest = GeoInterestModel.getInstance().newGeoInterest(loadedInterest, "member", memberUUID,
                                group.taggedGeoConfig.geo_config_uuid);
                        derivedInterest.entity_type = "member";
                        derivedInterest.entity_uuid = group.group_uuid + "/" + memberUUID;
                        derivedInterest.geo_uuid = session.geo.geo_uuid;
                        groupUUID = group.group_uuid;
                        IGenericList<GeoInterestDTO> interestList = derivedInterests.get(groupUUID);
                        if (interestList == null) {
                            interestList = mMobilePlatformFactory.newList();
                            derivedInterests.put(groupUUID, interestList);
                        }
                        interestList.add(derivedInterest);
                    }
                }
            }
            // Marks the session finished before the parent receives the result.
            session.executeDoneCall = true;
            AddGeoController.AddGeoSessionResult result = new AddGeoController.AddGeoSessionResult();
            result.groups = groups;
            result.memberGeoInterests = derivedInterests;
            result.actualCrud = session.geo.CRUDOperation;
            controller.onDoneButtonClick(result);
        } else {
            controller.getView().showToast("Please enter place label");
        }
    }

    private void setGeoLabel(String label) {
        session.geo.geo_label = label;
    }

    private void hideKeyboard() {
        ((AddGeoController) mParentController).getView().hideSoftKeyBoard();
    }

    /**
     * The new mask is written back to the shared session interest, so the parent sees every toggle
     * at once.
     */
    private void toggleObservation(int observation) {
        session.geoInterest.observations = BitUtil.toggleIn(session.geoInterest.observations, observation);
    }
}
