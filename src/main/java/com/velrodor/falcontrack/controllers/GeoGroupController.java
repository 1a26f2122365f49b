/*
 * Drives a create-or-edit form for a geo group. loadWith supplies the group to edit and the member
 * it targets before dependencies resolve. onDependenciesResolved then works on a deep copy of that
 * group, or on a new group from GroupModel, and fills in the view's title, detect-by row,
 * notifications row, label and members label. Label edits go into the copy, and both save and back
 * return to the caller view.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.views.IGeoGroupView;
import com.velrodor.messenger.sync.dtos.MemberDTO;

@Deprecated
public class GeoGroupController extends Presenter<IGeoGroupView> {

    private GroupDTO originalGroup;
    private GroupDTO editedGroup;
    private MemberDTO targetMember;
    /**
     * Option labels and their descriptions are parallel lists: entry i of each list describes the
     * same choice.
     */
    private IGenericList<String> placeOptions;
    private IGenericList<String> processingOptions;
    private IGenericList<String> placeDescriptions;
    private IGenericList<String> processingDescriptions;

    public GeoGroupController(IGeoGroupView aViewHandler) {
        super(aViewHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        placeOptions = mMobilePlatformFactory.newList();
        placeOptions.add("Google places");
        placeOptions.add("Configured Places");
        placeOptions.add("Check in Places");
        placeDescriptions = mMobilePlatformFactory.newList();
        placeDescriptions.add("Let's you know member's presence at some place");
        placeDescriptions.add("You can set your place-interests on member(s)");
        placeDescriptions.add("You can set your place-interests on member(s) and member(s) will notify you by check in");
        processingOptions = mMobilePlatformFactory.newList();
        processingOptions.add("Let member(s) inform");
        processingOptions.add("Let member(s) inform with geo-actions");
        processingOptions.add("Let me also detect");
        processingDescriptions = mMobilePlatformFactory.newList();
        processingDescriptions.add("Detections happen at member(s)");
        processingDescriptions.add("Detection + actions happen at member(s)");
        processingDescriptions.add("Detections happen at you");
    }

    /**
     * Must be called before onDependenciesResolved. A null group selects create mode, and
     * targetMember may also be null.
     */
    public void loadWith(GroupDTO group, MemberDTO targetMember) {
        this.originalGroup = group;
        this.targetMember = targetMember;
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // The copy is made only once, so a later resolve keeps the edits already made. If deep
        // cloning throws, the trace is printed and a new group is created below instead.
        if (originalGroup != null && editedGroup == null) {
            try {
                editedGroup = (GroupDTO) originalGroup.deepClone();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (editedGroup == null) {
            editedGroup = GroupModel.getInstance().newGroup(targetMember);
        }
        // The title follows originalGroup, so it reads "Edit Group" even when cloning failed and a
        // new group is used.
        getView().setTitleWith(originalGroup != null ? "Edit Group" : "Create Group");
        getView().setDetectByRow("Detect By", placeOptions, placeDescriptions, 0);
        getView().setProcessingAtRow("Notifications", processingOptions, processingDescriptions, -1, false);
        // A new group with an empty or null label leaves the view's label field untouched.
        if (!mStringUtils.isNullOrEmpty(editedGroup.group_label)) {
            getView().setGeoGroupLabel(editedGroup.group_label);
        }
        // With a target member, the members row offers to copy the place interests to others;
        // without one, it offers to add members.
        final String membersLabel = targetMember == null ? "Add Members" : "Apply same place interests to others";
        getView().setAddMembersLabel(membersLabel);
    }

    /**
     * Writes to the working copy, so the group passed to loadWith is not changed.
     */
    public void onInterestLabelChange(String label) {
        editedGroup.group_label = label;
    }

    public void onDetectByClicked(int position) {

    }

    public void onProcessAtClick(int position) {

    }

    public void setSelectedMembers(IGenericList<MemberDTO> members) {
        mMobilePlatformFactory.newStringBuilder();
    }

    public void onSaveButtonClick() {
        getView().showCallerView();
    }

    @Override
    public void onBackPressed() {
        // The base handler runs first, and the caller view is shown only while a view is attached.
        super.onBackPressed();
        if (getView() != null) {
            getView().showCallerView();
        }
    }
}
