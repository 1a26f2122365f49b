/*
 * Presenter for a screen that shows one geo record and the group members' interests in it.
 * loadWith stores the geo, the caller's group and the create flag; it must run before
 * onDependenciesResolved, which shows the static map, picks a group and builds member rows through
 * loadMembers. The click handlers then edit each row's interest observation bits and distance
 * choices in place, guarded by canModify from applyGroupPermissions. Done and delete add the geo
 * to the resolved group and pass it, with the groups and gathered interests, to GeoModel.syncGeo.
 * The GroupChangedEvent subscription made on load is released in onBackPressed and onDestroy.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.events.GroupChangedEvent;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoInterestModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoObservationModel;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.enricher.FTEntityStore;
import com.velrodor.falcontrack.util.BinderUtil;
import com.velrodor.falcontrack.viewmodel.MemberGeoInterestModel;
import com.velrodor.falcontrack.views.IViewGeoView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

public class ViewGeoController extends Presenter<IViewGeoView> {

    /**
     * Geo shown on screen. It is changed in place: loadMembers replaces its taggedGeoInterest for
     * each group loaded, and the done and delete paths set CRUDOperation before syncing.
     */
    private GeoDTO geo;
    /**
     * Context group from the caller. When it has a group_uuid, the filter is hidden and
     * resolveGroup prefers it over currentGroup. A GroupChangedEvent for the same uuid replaces
     * it.
     */
    private GroupDTO group;
    /**
     * True for a new geo. It makes resolveGroup return the context group, selects "C" over "U" on
     * done, and stops loadMembers from giving members default observations.
     */
    private boolean creating;
    /**
     * Built once by showGroupFilter and reused. The delete path scans it when the resolved group
     * has no uuid.
     */
    private IGenericList<GroupDTO> groupFilterList;
    /**
     * Rows from the last successful loadMembers: an optional header plus member rows.
     * rebuildMemberList regroups copies of these rows; syncGeo reads their interests.
     */
    private IGenericList<MemberGeoInterestModel> memberModelList;
    /**
     * Group chosen in the filter. It is read by resolveGroup, onEditButtonClick and every list
     * rebuild.
     */
    private GroupDTO currentGroup;
    /**
     * Row clicked most recently; collapseIfDifferent compares new clicks against it.
     */
    private MemberGeoInterestModel selectedModel;
    /**
     * Set by applyGroupPermissions; the observation and distance edit handlers refuse to act when
     * it is false.
     */
    private boolean canModify;

    /**
     * Filled in onDependenciesResolved and read only by isUserAdmin.
     */
    private IGenericList<MultiTenantClientDTO> clientList;

    public ViewGeoController(final IViewGeoView view) {
        super(view);
    }

    /**
     * @param geo
     * @param group
     * @param creating
     */
    public void loadWith(final GeoDTO geo, final GroupDTO group,
                         final boolean creating) {
        // Only stores the arguments. onDependenciesResolved closes the screen if geo is still
        // null, so this call must come first.
        this.geo = geo;
        this.group = group;
        this.creating = creating;
    }

    /**
     * @see Presenter#onDependenciesResolved()
     */
    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        //null checks
        if (this.geo == null) {
            // Without a geo nothing can be shown, so the screen closes through onBackPressed,
            // which also runs the unsubscribe even though no subscription was made yet.
            onBackPressed();
            return;
        }

        //subscribe for group change updates
        mEventBus.subscribe(GroupChangedEvent.CLASS_NAME, this);

        // Runs before resolveGroup because, for a context group without a uuid, it may swap
        // this.group for the equal filter entry.
        showGroupFilter();

        final FalconTrackDAOFactory dao
                = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();

        //query geo profile cover photo
        final AttachmentDTO coverPhoto
                = dao.getAttachmentDAO().getRecordByRelatedEntityUuid(
                this.geo.geo_uuid);

        // The static map shows only when the geo has a shape (a polygon, or a radius above 0.0)
        // and a cover attachment exists. Example: no polygon and radius 0.0 hides the map even
        // when a photo exists.
        if ((this.geo.geo_polygon == null
                && !(this.geo.geo_radius > 0.0))
                || coverPhoto == null) {

            getView().hideStaticMapImageView();
        } else {
            getView().setStaticMapDataModelAndShow(coverPhoto);
        }

        // load multi tenant client list
        this.clientList = FTEntityStore.loadMultiTenantClientList(true);

        // On first load, with no uuid-bearing context group and not creating, currentGroup is
        // normally still null, so loadMembers shows the choose-group prompt.
        final GroupDTO resolvedGroup = resolveGroup();
        this.currentGroup = resolvedGroup;
        loadMembers(resolvedGroup);

        if (resolvedGroup != null) {
            getView().setTitleWith(this.geo.geo_label
                    + " in " + resolvedGroup.group_label);
        } else {
            getView().setTitleWith(this.geo.geo_label);
        }
    }

    /**
     * Either hides the filter and applies the context group's permissions, or shows a filter list
     * built once from GeoConfigCache's geo group list and then cached.
     */
    private void showGroupFilter() {
        //hide filter if context group is available &
        // controls are enabled based on the group
        if (this.group != null && this.group.group_uuid != null) {
            getView().hideGroupFilterList();
            // false keeps the done button offered for the context group.
            applyGroupPermissions(this.group, false);
        } else {
            final IViewGeoView view = getView();
            if (this.groupFilterList == null) {
                final IGenericList<GroupDTO> geoGroupList = GeoConfigCache.getInstance()
                        .getGeoGroupList();

                this.groupFilterList = mMobilePlatformFactory.newList();
                for (GroupDTO filterGroup : geoGroupList) {

                    // Skips duplicate entries and any group GroupModel reports as a geo group.
                    if (!groupFilterList.contains(filterGroup)
                            && !GroupModel.getInstance().isGeoGroup(filterGroup)) {

                        // A context group without a uuid is replaced by its equal filter entry, so
                        // later reads of this.group see the cached object.
                        if (this.group != null
                                && this.group.isEqualsTo(filterGroup)) {
                            this.group = filterGroup;
                        }

                        this.groupFilterList.add(filterGroup);
                    }
                }
                view.setAndShowGroupFilterList(
                        this.groupFilterList);
            } else {
                // Later calls, such as those from onEvent, reuse the cached list without rereading
                // the cache.
                view.setAndShowGroupFilterList(
                        this.groupFilterList);
            }
        }
    }

    public void onGroupFilterItemClick(GroupDTO selection) {
        // currentGroup is set first, so any collapse below regroups the old rows under the new
        // group's label before loadMembers replaces them.
        this.currentGroup = selection;
        //hide before select new member
        collapseIfDifferent(
                this.selectedModel);

        loadMembers(selection);

        // Hides done when the selection has no member uuid list, matching the choice loadMembers
        // has just made.
        applyGroupPermissions(selection,
                selection != null && selection.member_uuid_list == null);
    }

    /**
     * canModify always comes from isMemberActiveInTopic. The menu and done button are offered only
     * when the user created the group, or is in-interested-by a group that is not a default member
     * group. Otherwise both menu items and done are hidden.
     */
    private void applyGroupPermissions(final GroupDTO group,
                                       boolean hideDoneButton) {

        final GroupModel groupModel = GroupModel.getInstance();
        final boolean isDefaultMemberGroup = groupModel.isDefaultMemberGroup(
                group);
        this.canModify = groupModel.isMemberActiveInTopic(
                group);

        if (groupModel.isUserCreatedGroup(group)
                || (groupModel.isUserInInterestedByGroup(group)
                && !isDefaultMemberGroup)) {

            getView().showMenuWithItemVisibilities(this.canModify, !hideDoneButton);

            if (hideDoneButton) {
                getView().hideDoneButton();
            } else {
                getView().showDoneButton();
            }
        } else {
            getView().showMenuWithItemVisibilities(false, false);

            getView().hideDoneButton();
        }
    }

    public void onEditButtonClick() {
        // A context group without a uuid gives way to the filter choice. With no context group at
        // all, null is passed even when a filter group is chosen.
        GroupDTO resolvedGroup = this.group;
        if (this.group != null
                && this.group.group_uuid == null
                && this.currentGroup != null) {

            resolvedGroup = this.currentGroup;
        }
        getView().showAddGeoView(this.geo, resolvedGroup);
    }

    /**
     * Returns the context group when creating or when it has a uuid; otherwise it returns the
     * filter choice. Example: creating with group null returns null, so done syncs a one-entry
     * list holding null.
     */
    private GroupDTO resolveGroup() {
        GroupDTO resolvedGroup;
        if (this.creating
                || (this.group != null && this.group.group_uuid != null)) {

            resolvedGroup = this.group;
        } else {
            resolvedGroup = this.currentGroup;
        }
        return resolvedGroup;
    }

    /**
     * Rebuilds memberModelList for one group. It loads the geo's stored interest for the group,
     * adds a header row when enriched members exist, then adds one row per member with its
     * interest and distance choices, and hands the list to the view.
     */
    private void loadMembers(GroupDTO groupDTO) {
        if (groupDTO == null) {
            // With no group there is nothing to load; done is hidden until a filter choice is
            // made.
            getView().setAndShowNoDataLabel(
                    "Please choose group from filter");
            getView().hideDoneButton();
            return;
        }

        final FalconTrackDAOFactory dao
                = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();

        this.geo.taggedGeoInterest
                = dao.getGeoInterestDAO().getRecord(
                this.geo.geo_uuid,
                groupDTO.group_uuid);

        // Falls back to a default interest. When editing, its observations are zeroed so the
        // geo-level default starts with no bits set.
        if (this.geo.taggedGeoInterest == null) {
            this.geo.taggedGeoInterest
                    = GeoInterestModel.getInstance().newDefaultGeoInterest();

            if (!this.creating) {
                this.geo.taggedGeoInterest.observations = 0;
            }
        }

        final IGenericList<MemberDTO> memberList
                = groupDTO.enriched_member_list;
        final IGenericList<String> memberUuidList
                = groupDTO.member_uuid_list;

        // Needs enriched members; the uuid list is checked on its own. Example: uuids present but
        // no enriched members gives an empty list and the "No members in this group." label.
        final boolean hasMemberList
                = (memberList != null && memberList.size() > 0);

        MemberGeoInterestModel viewHolderModel = null;
        if (hasMemberList) {
            viewHolderModel
                    = new MemberGeoInterestModel(
                    "Selected Members in " + groupDTO.group_label,
                    null, null, 0, 0);
        }

        if (memberUuidList == null) {
            // A null uuid list stops here with done hidden; memberModelList is not rebuilt for
            // this group.
            getView().setAndShowNoDataLabel(
                    "No members in " + groupDTO.group_label);
            applyGroupPermissions(groupDTO, true);
            return;
        } else {
            applyGroupPermissions(groupDTO, false);
        }

        this.memberModelList = mMobilePlatformFactory.newList();
        // The header counts toward the size, so a group with enriched members always reaches
        // setDataModel, even if no member row is added below.
        if (viewHolderModel != null) {
            memberModelList.add(viewHolderModel);
        }

        final GeoInterestModel modelHelper = GeoInterestModel.getInstance();
        final GroupModel groupModel = GroupModel.getInstance();

        //query member geo interest map
        final IGenericMap<String, GeoInterestDTO> geoInterestMap
                = groupModel.getMemberGeoInterestMap(
                memberUuidList, groupDTO, geo);

        //enrich member to default geo interest model
        //create interest if not available
        //tagged member observation to default geo observation
        if (hasMemberList) {

            for (MemberDTO memberDTO : memberList) {
                final String memberUuid = memberDTO.member_uuid;

                GeoInterestDTO memberGeoInterest = geoInterestMap.get(
                        groupDTO.taggedGeoConfig.geo_config_uuid
                                + "/" + memberUuid);

                // A member without an interest gets one built from the geo's tagged interest for
                // that member's uuid.
                if (memberGeoInterest == null) {
                    memberGeoInterest =
                            modelHelper.newGeoInterest(
                                    this.geo.taggedGeoInterest,
                                    "member",
                                    groupDTO.taggedGeoConfig.geo_config_uuid,
                                    memberUuid);
                    geoInterestMap.put(memberUuid, memberGeoInterest);
                }

                if (hasMemberList) {
                    // When editing, a member with zero observations is given 3, so the row starts
                    // selected; a new geo leaves members at 0.
                    if (memberGeoInterest.observations == 0
                            && !this.creating) {
                        memberGeoInterest.observations = 3;
                    }
                } else {
                    memberGeoInterest.observations = 0;
                }

                MemberGeoInterestModel model = null;
                // Only follower, following and following-single groups produce member rows; for
                // other kinds, only the header remains.
                if (groupModel.isFollowerGroup(groupDTO)) {
                    model = new MemberGeoInterestModel(
                            null, memberDTO,
                            memberGeoInterest,
                            2,
                            1);
                } else if (groupModel.isFollowingGroup(groupDTO)
                        || groupModel.isFollowingSingleGroup(groupDTO)) {
                    model = new MemberGeoInterestModel(
                            null, memberDTO,
                            memberGeoInterest,
                            3,
                            1);
                }

                if (model != null) {
                    // getGeoDistanceModel returns four values read by position: the distance map,
                    // the sorted keys, the distance list and the selected CSV. The casts rely on
                    // that order.
                    final IGenericList distanceModel
                            = GeoObservationModel.getInstance()
                            .getGeoDistanceModel(memberGeoInterest, null);

                    model.geoDistanceMap
                            = (IGenericMap) distanceModel.get(0);
                    model.sortedGeoDistanceList
                            = (IGenericList) distanceModel.get(1);
                    model.distanceList
                            = (IGenericList) distanceModel.get(2);
                    model.selectDistancesCsv
                            = (String) distanceModel.get(3);


                    // A row starts selected when its observations are greater than zero.
                    model.isMemberSelected = memberGeoInterest.observations > 0;
                    memberModelList.add(model);
                }
            }
        }

        if (memberModelList == null
                || memberModelList.size() == 0) {

            getView().setAndShowNoDataLabel(
                    "No members in this group.");
        } else {
            getView().setDataModel(
                    memberModelList);

            getView().hideNoDataLabelAndShowList();
        }
    }

    /**
     * Shows member rows under a new "Selected" header, then an "Unselected" header, leaving
     * memberModelList unchanged. Example: rows marked true, false give header, row, header, row.
     * Rows without a member, such as the old header, are dropped.
     */
    private void rebuildMemberList(final GroupDTO groupDTO) {

        final IGenericList<MemberGeoInterestModel> selectedMemberList
                = mMobilePlatformFactory.newList();

        final IGenericList<MemberGeoInterestModel> unselectedMemberList
                = mMobilePlatformFactory.newList();

        final IGenericList<MemberGeoInterestModel> orderedList
                = mMobilePlatformFactory.newList();

        for (MemberGeoInterestModel memberModel : this.memberModelList) {

            if (memberModel.member != null) {
                //check member has active geo observation
                if (memberModel.isMemberSelected) {
                    selectedMemberList.add(memberModel);
                } else {
                    unselectedMemberList.add(memberModel);
                }
            }
        }

        if (selectedMemberList.size() > 0) {

            //add selected members in
            orderedList.add(
                    new MemberGeoInterestModel(
                            "Selected Members in " + groupDTO.group_label,
                            null, null, 0, 0));
            orderedList.addAll(selectedMemberList);
        }

        if (unselectedMemberList.size() > 0) {

            orderedList.add(
                    new MemberGeoInterestModel(
                            "Unselected Members in " + groupDTO.group_label,
                            null, null, 0, 0));
            orderedList.addAll(unselectedMemberList);
        }

        //nothing to order
        if (selectedMemberList.size() == 0
                && unselectedMemberList.size() == 0
                ) {

            // With no member rows, done is hidden.
            applyGroupPermissions(groupDTO, true);
        }

        getView().setDataModel(orderedList);
    }

    public void onMemberGeoViewModelClick(final MemberGeoInterestModel selection) {

        //toggle member
        if (selection.member != null) {
            // Each click flips both isSelected and isExpanded on the member; header rows have no
            // member and are ignored.
            selection.member.isSelected
                    = !selection.member.isSelected;
        }

        if (selection.member != null) {
            //toggle expansion
            selection.member.isExpanded
                    = !selection.member.isExpanded;

            BinderUtil.refreshItemViews(selection);

            //collapse current open item
            final boolean hasCollapsed = collapseIfDifferent(
                    selection);

            // Assigned after the collapse so collapseIfDifferent compares against the previous
            // row.
            this.selectedModel = selection;
            if (!hasCollapsed) {
                if (!selection.member.isExpanded) {
                    selection.isMemberSelected
                            = computeSelected(selection);

                    rebuildMemberList(this.currentGroup);
                }
            }
        }
    }

    /**
     * Returns true only when a previous row exists and differs from selection. That row is closed,
     * its selection is recomputed and the list is regrouped. A null selectedModel or the same row
     * gives false.
     */
    private boolean collapseIfDifferent(final MemberGeoInterestModel selection) {
        boolean hasCollapsed = false;
        if (this.selectedModel != null) {
            if (!this.selectedModel.isEqualsTo(selection)) {
                this.selectedModel.member.isExpanded = false;

                BinderUtil.refreshItemViews(this.selectedModel);

                this.selectedModel.isMemberSelected
                        = computeSelected(this.selectedModel);

                rebuildMemberList(this.currentGroup);

                hasCollapsed = true;
            }
        }
        return hasCollapsed;
    }

    public void onGeoObservationChoiceSelected(final MemberGeoInterestModel model,
                                               final int observationFlag) {

        if (!this.canModify) {
            getView().showMessage("You don't access to modify");
            return;
        }

        // Toggles the given flag in the row's interest observations without changing
        // isMemberSelected or regrouping.
        toggleObservation(model, observationFlag);

        BinderUtil.refreshItemViews(model);
    }

    public void onGeoDistanceSelected(final MemberGeoInterestModel model,
                                      final boolean show) {
        if (!this.canModify) {
            getView().showMessage("You don't access to modify");
            return;
        }

        // Toggles the distance flag when it is not set, or when show is false. The popup then
        // stays open while show is true or the flag is set after the toggle.
        if (!hasDistanceFlag(model)
                || !show) {

            toggleObservation(model,
                    4);
        }

        model.isDistancePopUpShowing
                = (show | hasDistanceFlag(model));

        BinderUtil.refreshItemViews(model);
    }

    private static boolean hasDistanceFlag(final MemberGeoInterestModel model) {
        // Tests flag 4 in the interest observations, the same flag value the distance handlers
        // toggle and computeSelected checks.
        return BitUtil.containsIn(
                model.geoInterest.observations,
                4);
    }

    public void onGeoDistanceChoiceSelected(final int position,
                                            final boolean isChecked,
                                            final MemberGeoInterestModel model) {
        if (!this.canModify) {
            getView().showMessage("You don't access to modify");
            return;
        }

        // position indexes sortedGeoDistanceList; the value found there keys geoDistanceMap, whose
        // entry takes the checkbox state.
        model.geoDistanceMap
                .get(model.sortedGeoDistanceList.get(position))
                .isSelected = isChecked;

        boolean show = isChecked;
        // When unchecking, show stays true if any other distance entry is still selected.
        if (!show) {
            for (Integer distance : model.sortedGeoDistanceList) {
                show |= model.geoDistanceMap
                        .get(distance)
                        .isSelected;
            }
        }

        // The CSV joins the stringify text of the selected entries in sorted order with ", ". If
        // it comes out empty, the distance flag is cleared when set.
        if (show) {

            final IGenericList<String> selectedList
                    = mMobilePlatformFactory.newList();

            for (Integer distance : model.sortedGeoDistanceList) {
                if (model.geoDistanceMap
                        .get(distance)
                        .isSelected) {

                    selectedList.add(
                            model.geoDistanceMap.get(distance).stringify());
                }
            }
            model.selectDistancesCsv = selectedList.size() == 0 ? ""
                    : mStringUtils.toCSVString(
                    selectedList, ", ");

            if (mStringUtils.isNullOrEmpty(model.selectDistancesCsv)) {
                if (hasDistanceFlag(model)) {
                    toggleObservation(model,
                            4);
                }
            }
        } else {
            // No distance is selected: the CSV is emptied and the distance flag is cleared if it
            // is set.
            model.selectDistancesCsv = "";
            if (hasDistanceFlag(model)) {
                toggleObservation(model,
                        4);
            }
        }

        // The popup closes and the row's selection follows computeSelected, without regrouping the
        // list.
        model.isDistancePopUpShowing = false;
        model.isMemberSelected = computeSelected(model);

        BinderUtil.refreshItemViews(model);
    }

    public void onCustomGeoDistanceValueEditComplete(final MemberGeoInterestModel model,
                                                     String value) {
        if (!this.canModify) {
            getView().showMessage("You don't access to modify");
            return;
        }

        // Blank input is ignored. Otherwise the parsed number becomes the editedValue of the last
        // sorted distance entry, selection is recomputed and the list is regrouped.
        if (mStringUtils.isNullOrEmpty(value)) {
            return;
        }

        final int editedValue = mStringUtils.parseInt(value);

        int size = model.sortedGeoDistanceList.size();

        model.geoDistanceMap.get(
                model.sortedGeoDistanceList.get(size - 1)).editedValue
                = editedValue;

        model.isMemberSelected = computeSelected(model);

        rebuildMemberList(this.currentGroup);
    }

    public void onHideGeoDistanceSelected(final MemberGeoInterestModel model) {
        // hasDistance is true when any distance entry is selected.
        boolean hasDistance = false;
        for (Integer distance : model.sortedGeoDistanceList) {
            hasDistance |= model.geoDistanceMap
                    .get(distance)
                    .isSelected;
        }

        final boolean removeFlag = hasDistanceFlag(model);
        model.isDistancePopUpShowing = false;

        //remove observation flag
        if (removeFlag && !hasDistance) {
            toggleObservation(model, 4);
        }

        BinderUtil.refreshItemViews(model);
    }

    public void refreshDistanceSpinner(final MemberGeoInterestModel model) {
        // Reopens the distance popup for the row and redraws it.
        model.isDistancePopUpShowing = true;
        BinderUtil.refreshItemViews(model);
    }

    /**
     * Selected means observations above zero. If the distance flag is among them, at least one
     * distance entry must also be selected. Example: the flag set with no distance chosen gives
     * false.
     */
    private static boolean computeSelected(final MemberGeoInterestModel model) {
        boolean show = model.geoInterest.observations > 0;
        if (BitUtil.containsIn(model.geoInterest.observations,
                4)) {

            show = false;
            for (Integer distance : model.sortedGeoDistanceList) {
                show = model.geoDistanceMap
                        .get(distance)
                        .isSelected;
                if (show) {
                    break;
                }
            }
        }
        return show;
    }

    private static void toggleObservation(final MemberGeoInterestModel model,
                                          int observationFlag) {
        // Stores BitUtil.toggleIn's result for the flag back into the interest. Callers that need
        // the distance flag cleared check hasDistanceFlag before calling.
        model.geoInterest.observations
                = BitUtil.toggleIn(model.geoInterest.observations,
                observationFlag);
    }

    public void hideSoftKeyBoard() {
        getView().hideSoftKeyBoard();
    }

    public void onDoneButtonClick() {
        // Adds the geo's uuid and the geo object to the resolved group's lists, creating the lists
        // when absent and skipping duplicates. It then syncs with a one-entry group list as create
        // or update.
        GroupDTO groupDTO = resolveGroup();

        final IGenericList<GroupDTO> groupList
                = mMobilePlatformFactory.newList();

        if (groupDTO != null) {
            if (groupDTO.geo_uuid_list == null) {
                groupDTO.geo_uuid_list
                        = mMobilePlatformFactory.newList();
                groupDTO.enriched_geo_list
                        = mMobilePlatformFactory.newList();
            }

            if (!groupDTO.geo_uuid_list.contains(this.geo.geo_uuid)) {
                groupDTO.geo_uuid_list.add(this.geo.geo_uuid);
            }

            if (groupDTO.enriched_geo_list == null) {
                groupDTO.enriched_geo_list
                        = mMobilePlatformFactory.newList();
            }

            if (!groupDTO.enriched_geo_list.contains(this.geo)) {
                groupDTO.enriched_geo_list.add(this.geo);
            }
        }

        // groupDTO may be null, in which case the list holds a single null entry and syncGeo
        // skips it when building the interest map.
        groupList.add(groupDTO);

        this.geo.CRUDOperation = this.creating ? "C" : "U";

        syncGeo(this.geo, groupList,
                this.geo.CRUDOperation);
    }

    public void onDeleteButtonClick() {
        // Opens the confirm dialog and sets its label to a question that names the geo, with the
        // label text spanned by spanText.
        getView().showGeoDeleteConfirmationDialog();

        final IViewGeoView view = getView();

        final ISpannableStringBuilder builder = SpannableStringUtil
                .getNewSpannableStringBuilder(
                        "Are you sure, you want to delete ")
                .appendString(this.geo.geo_label)
                .appendString("?");

        SpannableStringUtil.spanText("#3F3B40", 1, builder,
                this.geo.geo_label);

        view.setGeoDeleteDialogInfoLabel(builder);
    }

    /**
     * Clears each member row's isSelected and collects each row interest.
     * fillValueBasedObservations merges the row's distance choices into the interest before the
     * sync. Header rows have no interest and are skipped.
     */
    private void syncGeo(final GeoDTO geo,
                          final IGenericList<GroupDTO> groupList,
                          final String crudOperation) {

        //tagged member observation to default geo observation
        final IGenericList<GeoInterestDTO> modifiedMemberGeoInterestList
                = mMobilePlatformFactory.newList();

        if (this.memberModelList != null) {
            for (MemberGeoInterestModel memberModel : memberModelList) {
                if (memberModel.geoInterest != null) {

                    memberModel.member.isSelected = false;

                    modifiedMemberGeoInterestList
                            .add(memberModel.geoInterest);

                    GeoInterestModel.getInstance()
                            .fillValueBasedObservations(
                                    memberModel.geoInterest,
                                    memberModel.geoDistanceMap,
                                    memberModel.sortedGeoDistanceList);
                }
            }
        }

        final IGenericMap<String, IGenericList<GeoInterestDTO>> interestMap
                = mMobilePlatformFactory.newMap();

        // Interests are filed only under the first group's uuid. A null first entry sends an empty
        // map.
        if (groupList.get(0) != null) {
            interestMap.put(
                    groupList.get(0).group_uuid,
                    modifiedMemberGeoInterestList);
        }

        final GeoModel geoModel = GeoModel.getInstance();

        geoModel.syncGeo(geo, null, groupList, interestMap,
                false, crudOperation);

        // Returns to the caller view after handing off to GeoModel.syncGeo.
        getView().showCallerView();
    }

    public void onGeoDeleteDialogConfirmClick() {
        // geo.CRUDOperation becomes "D", while its earlier value is kept and passed to syncGeo as
        // the operation argument.
        final String crudOperation = this.geo.CRUDOperation;
        this.geo.CRUDOperation = "D";

        final IGenericList<GroupDTO> groupList
                = mMobilePlatformFactory.newList();

        GroupDTO groupDTO = resolveGroup();

        if (groupDTO != null) {
            if (groupDTO.geo_uuid_list == null) {
                groupDTO.geo_uuid_list
                        = mMobilePlatformFactory.newList();
                groupDTO.enriched_geo_list
                        = mMobilePlatformFactory.newList();
            }

            if (!groupDTO.geo_uuid_list.contains(this.geo.geo_uuid)) {
                groupDTO.geo_uuid_list.add(this.geo.geo_uuid);
                if (groupDTO.enriched_geo_list != null) {
                    groupDTO.enriched_geo_list.add(this.geo);
                }
            }

            // A group without a uuid means the filter path, so each filter group whose geo list
            // holds this geo is synced. A null resolved group leaves groupList empty.
            if (groupDTO.group_uuid == null) {

                for (GroupDTO group : this.groupFilterList) {
                    if (group.geo_uuid_list != null
                            && group.geo_uuid_list.contains(this.geo.geo_uuid)) {

                        groupList.add(group);
                    }
                }
            } else {
                groupList.add(groupDTO);
            }
        }

        syncGeo(this.geo, groupList,
                crudOperation);
    }

    /**
     * True when the geo's owner uuid equals any loaded client uuid, or when GeoModel reports the
     * geo as user created.
     */
    @Deprecated
    public boolean isUserAdmin() {

        boolean isAdmin = false;

        for (MultiTenantClientDTO clientDTO : this.clientList) {

            if (mStringUtils.areXAndYEqual(
                    clientDTO.client_uuid, this.geo.owner_uuid)) {

                isAdmin = true;
                break;
            }
        }

        final GeoModel geoModel = GeoModel.getInstance();
        if (geoModel.isUserCreatedGeo(this.geo)
                || isAdmin) {

            isAdmin = true;
        }

        return isAdmin;
    }

    @Override
    public void onEvent(final IEvent event) {

        // Events are ignored once the presenter is destroying or has no view.
        if (mIsDestroying || getView() == null) {
            return;
        }
        super.onEvent(event);

        if (event.isInstanceOf(GroupChangedEvent.class)) {
            final GroupChangedEvent grpEvent
                    = (GroupChangedEvent) event;

            // Without a context group, the filter is shown again from its cached list. For a
            // context group with the same uuid, the event's group is enriched and replaces it.
            // Member rows are not reloaded here.
            if (grpEvent.group != null) {

                if (this.group == null) {

                    showGroupFilter();

                } else if (mStringUtils.areXAndYEqual(
                        this.group.group_uuid,
                        grpEvent.group.group_uuid)) {

                    GroupModel.getInstance().enrich(grpEvent.group);
                    this.group = grpEvent.group;
                }
                return;
            }
        }
    }


    /**
     * Reached from both onBackPressed and onDestroy, so it can run twice for one screen.
     */
    private void unsubscribeGroupEvents() {
        //un-subscribe from group change updates
        mEventBus.unsubscribe(GroupChangedEvent.CLASS_NAME, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The MemberDTO objects come from the group's enriched_member_list, so their selection and
        // expansion flags are reset instead of being left set on them.
        if (this.memberModelList != null) {
            for (MemberGeoInterestModel model : this.memberModelList) {
                if (model.member != null) {
                    model.member.isSelected = false;
                    model.member.isExpanded = false;
                }
            }
        }

        unsubscribeGroupEvents();

        if (getView() != null) {
            getView().showCallerView();
        }
    }

    @Override
    public void onDestroy() {

        //un-subscribe from group change updates
        unsubscribeGroupEvents();

        super.onDestroy();
    }
}
