/*
 * Shows the places (geos) reachable through the user's groups, and lets the user filter them by
 * group and open, add, edit or delete them. After `loadWith`, `onDependenciesResolved` subscribes
 * to events and calls `rebuildGeoList`. That method reads the group lists from `GeoConfigCache`
 * and inverts them into a geo-to-groups map. It prepends a synthetic "All" group, resolves a
 * map-image attachment for each geo, and selects a group in the view. Click handlers read
 * `selectedGroup` and `groupsByGeo` from the last rebuild. Attachment responses patch single rows,
 * while group changes trigger a full rebuild.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.AbstractComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.events.GroupChangedEvent;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoModel;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.BinderUtil;
import com.velrodor.falcontrack.views.IGeoListView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

public class GeoListController extends Presenter<IGeoListView> {
    /**
     * Sorted keys of `groupsByGeo`, meaning each distinct geo found in any kept group; it is
     * reassigned on every rebuild.
     */
    private IGenericList<GeoDTO> geoList;
    /**
     * Maps each geo to the groups whose `enriched_geo_list` contains it, so one place can list
     * several groups.
     */
    private IGenericMap<GeoDTO, IGenericList<GroupDTO>> groupsByGeo;
    /**
     * Map-image attachments keyed by `geo_uuid`; entries are added or replaced, never removed,
     * across rebuilds.
     */
    private IGenericMap<String, AttachmentDTO> staticMapAttachments;
    /**
     * Filter entries shown in the view; index 0 is always the synthetic "All" group once a rebuild
     * has run.
     */
    private IGenericList<GroupDTO> groupList;
    /**
     * Group the screen was opened for, or null to start on "All"; a rebuild swaps it for the equal
     * instance from the cache.
     */
    private GroupDTO loadedGroup;
    /**
     * Last group chosen in the filter; a rebuild reselects it when it has a uuid.
     */
    private GroupDTO selectedGroup;
    public static final String STATIC_MAP_BASE_URL = "http://maps.googleapis.com/maps/api/staticmap?";

    public GeoListController(IGeoListView view) {
        super(view);
    }

    /**
     * Must be called before dependencies resolve, because `onDependenciesResolved` reads
     * `loadedGroup` to choose the title and the initial filter.
     */
    public void loadWith(GroupDTO loadedGroup) {
        this.loadedGroup = loadedGroup;
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(GroupChangedEvent.CLASS_NAME, this);
        this.geoList = mMobilePlatformFactory.newList();
        this.staticMapAttachments = mMobilePlatformFactory.newMap();
        if (loadedGroup == null) {
            getView().setTitleWith("Places");
        }
        rebuildGeoList();
    }

    /**
     * Builds a fresh filter list and geo map on each call and only then assigns the fields, so
     * handlers never see a half-built map.
     */
    private void rebuildGeoList() {
        IGenericList<GroupDTO> interestedOnMeGroup, interestedByMeGroup, memberNoInterestGroup;
        GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();
        interestedOnMeGroup = geoConfigCache.getInterestedOnMeGeoGroupList();
        interestedByMeGroup = geoConfigCache.getInterestedByMeGeoGroupList();
        memberNoInterestGroup = geoConfigCache.getMemberOnlyGeoGroupList();

        IGenericList<GroupDTO> allGroup;
        allGroup = mMobilePlatformFactory.newList();
        // A group can appear in more than one cache list; the `contains` check below keeps only
        // its first occurrence.
        allGroup.addAll(interestedOnMeGroup);
        allGroup.addAll(interestedByMeGroup);
        allGroup.addAll(memberNoInterestGroup);

        IGenericMap<GeoDTO, IGenericList<GroupDTO>> groupsByGeo = mMobilePlatformFactory.newMap();
        IGenericList<GroupDTO> geoGroupList = mMobilePlatformFactory.newList();
        for (GroupDTO groupDTO : allGroup) {
            if (geoGroupList.contains(groupDTO)) continue;
            if (GroupModel.getInstance().isGeoGroup(groupDTO)) continue;
            if (loadedGroup != null) {
                // Swapping in the cache's instance makes the later null check on
                // `enriched_geo_list` and the filter click use the current data.
                if (loadedGroup.isEqualsTo(groupDTO)) loadedGroup = groupDTO;
            }
            geoGroupList.add(groupDTO);
            if (groupDTO.enriched_geo_list != null) {
                // Sorting each group's own list here means that list shows in the same order as
                // the "All" list.
                groupDTO.enriched_geo_list.sortBy(new GeoLabelComparator());
                for (GeoDTO geoDTO : groupDTO.enriched_geo_list) {
                    IGenericList<GroupDTO> groups = groupsByGeo.get(geoDTO);
                    if (groups != null) {
                        groups.add(groupDTO);
                    } else {
                        groups = mMobilePlatformFactory.newList();
                        groups.add(groupDTO);
                        groupsByGeo.put(geoDTO, groups);
                    }
                }
            }
        }
        geoList = groupsByGeo.getKeys();
        geoList.sortBy(new GeoLabelComparator());
        groupList = geoGroupList;
        this.groupsByGeo = groupsByGeo;

        // For example, groups A{p1,p2} and B{p2} give `geoList` [p1,p2], `groupsByGeo` p1→[A] and
        // p2→[A,B], and an "All" group holding [p1,p2].
        GroupDTO allGroupDTO = new GroupDTO();
        allGroupDTO.group_label = "All";
        allGroupDTO.group_type = "All";
        allGroupDTO.enriched_geo_list = geoList;
        if (geoList != null && geoList.size() > 0) allGroupDTO.geo_uuid_list = mMobilePlatformFactory.newList();
        IGenericList<String> groupTypes = mMobilePlatformFactory.newList();
        groupTypes.add("client");
        // The "All" group's geo list is the same list object as `geoList`, so the filter and the
        // field share contents.
        GeoModel.getInstance().fillDefaultGroupGeoList(allGroupDTO, groupTypes);
        geoGroupList.add(0, allGroupDTO);

        IGenericList<GeoDTO> geoList = this.geoList;
        IGenericMap<String, AttachmentDTO> cachedAttachment = this.staticMapAttachments;

        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
        for (GeoDTO geoDTO : geoList) {
            // A locally stored attachment is reused; otherwise a new attachment is created so the
            // map image can be downloaded.
            AttachmentDTO cachedMapImage = daoFactory.getAttachmentDAO().getRecordByRelatedEntityUuid(geoDTO.geo_uuid);
            if (cachedMapImage == null) {
                cachedMapImage = GeoModel.getInstance().newGeoAttachmentForDownload(geoDTO);
            }
            cachedAttachment.put(geoDTO.geo_uuid, cachedMapImage);
        }

        getView().setAndShowDataFilterModel(groupList);
        // A group without a uuid, such as "All", is not restored here, so it falls through to the
        // default selection below.
        if (selectedGroup != null && !mStringUtils.isNullOrEmpty(selectedGroup.group_uuid)) {
            onGeoGroupFilterItemClick(selectedGroup);
            return;
        }
        if (loadedGroup == null) {
            onGeoGroupFilterItemClick(this.groupList.get(0));
        } else {
            if (loadedGroup.enriched_geo_list != null) {
                getView().hideNoDataLabelAndShowList();
                onGeoGroupFilterItemClick(loadedGroup);
            } else {
                getView().showNoDataLabelAndHideList();
                // In this branch no filter click runs, so `selectedGroup` keeps whatever value it
                // had before.
                getView().setNoDataLabel("No places added in " + loadedGroup.group_label + ".");
            }
        }
    }

    /**
     * Selecting a group also sets the add button: shown for uuid-less groups and for groups the
     * user is interested by, created, or that are default; hidden otherwise.
     */
    public void onGeoGroupFilterItemClick(GroupDTO geoGroup) {
        selectedGroup = geoGroup;
        if (geoGroup.enriched_geo_list == null || geoGroup.enriched_geo_list.size() == 0) {
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("No places added in " + geoGroup.group_label + ".");
        } else {
            getView().hideNoDataLabelAndShowList();
            getView().setDataModel(geoGroup.enriched_geo_list, groupsByGeo, staticMapAttachments);
        }

        GroupModel groupModel = GroupModel.getInstance();
        if (geoGroup.group_uuid == null || groupModel.isUserInInterestedByGroup(geoGroup) || groupModel.isDefaultGroup(geoGroup) || groupModel.isUserCreatedGroup(geoGroup)) {
            getView().showAddFabIcon();
        } else {
            getView().hideAddFabIcon();
        }
    }

    public void onGeoListItemClick(GeoDTO geo) {
        GroupDTO selectedGroup = this.selectedGroup;
        // Falls back to the "All" entry at index 0 when nothing is selected yet.
        if (selectedGroup == null) selectedGroup = groupList.get(0);
        getView().showViewGeoView(geo, selectedGroup);
    }

    public void onGeoItemMoreButtonClick(GeoDTO geo) {
        // Without a selected group, one menu call is made for every group containing the geo.
        if (selectedGroup == null) {
            IGenericList<GroupDTO> groups_for_geo = groupsByGeo.get(geo);
            for (GroupDTO g : groups_for_geo) {
                showGroupMenu(g);
            }
        } else {
            showGroupMenu(selectedGroup);
        }
    }

    /**
     * Read-only groups (not user-created, and either not interested-by or a default member group)
     * get only the first menu item; otherwise the second item also depends on active topic
     * membership.
     */
    private void showGroupMenu(GroupDTO groupDTO) {
        GroupModel groupModel = GroupModel.getInstance();
        boolean isDefaultMemberGroup =
                groupModel.isDefaultMemberGroup(groupDTO);

        if (!groupModel.isUserCreatedGroup(groupDTO) && (!groupModel.isUserInInterestedByGroup(groupDTO) || isDefaultMemberGroup)) {
            getView().showMenuWithItemVisibilities(true, false, false);
        } else {
            boolean isMemberActiveInTopic = groupModel.isMemberActiveInTopic(groupDTO);
            if (isMemberActiveInTopic) {
                getView().showMenuWithItemVisibilities(true, true, true);
            } else {
                getView().showMenuWithItemVisibilities(true, false, true);
            }
        }
    }

    public void onGeoViewMenuItemClick(GeoDTO geo) {
        getView().showViewGeoView(geo, selectedGroup);
    }

    public void onGeoEditMenuItemClick(GeoDTO geo) {
        GroupDTO selectedGroup = this.selectedGroup;
        // A uuid-less selection such as "All" is passed as null, so the edit view gets no group
        // context.
        if (selectedGroup == null || selectedGroup.group_uuid == null) selectedGroup = null;
        getView().showEditGeoView(geo, selectedGroup);
    }

    public void onAddGeoFabIconClick() {
        getView().showAddGeoView(this.selectedGroup);
    }

    public void onGeoDeleteMenuItemClick(GeoDTO geo) {
        getView().showGeoDeleteConfirmationDialog(geo);
        // The geo label is appended after the question text and then styled with a colour by
        // `spanText`.
        ISpannableStringBuilder labelText = SpannableStringUtil.getNewSpannableStringBuilder("Are you sure, you want to delete ")
                .appendString(geo.geo_label).appendString("?");
        SpannableStringUtil.spanText("#3F3B40", 1, labelText, geo.geo_label);
        getView().setGeoDeleteDialogInfoLabel(labelText);
    }

    public void onGeoDeleteDialogConfirmClick(GeoDTO geo) {
        geo.CRUDOperation = "D";
        IGenericList<GroupDTO> contextGroups = mMobilePlatformFactory.newList();
        // With no selection, or a uuid-less one, the delete is applied to every group that lists
        // the geo.
        if (selectedGroup == null || selectedGroup.group_uuid == null) {
            contextGroups = groupsByGeo.get(geo);
        } else {
            contextGroups.add(selectedGroup);
        }

        GeoModel.getInstance().syncGeo(geo, geo.taggedGeoInterest, contextGroups, null, true, "U");

        getView().showCallerView();
    }

    @Override
    public void onEvent(IEvent event) {
        // Events that arrive after teardown or without a view are dropped before any state is
        // touched.
        if (mIsDestroying || getView() == null) return;
        super.onEvent(event);
        if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent pEvent = (NetResponseProcessingCompletedEvent) event;
            // Only attachment responses whose entity is a geo are handled; the record is saved and
            // the matching row alone is refreshed.
            if (mStringUtils.areXAndYEqual(pEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
                AttachmentDTO processedResultDTO = (AttachmentDTO) pEvent.mProcessedResultDTO;
                if (processedResultDTO.attachmentOfEntity != null && processedResultDTO.attachmentOfEntity.isInstanceOf(GeoDTO.class)) {
                    ((FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory()).getAttachmentDAO().updateRecordAsync(processedResultDTO);

                    for (GeoDTO geo : geoList) {
                        if (mStringUtils.areXAndYEqual(geo.geo_uuid, processedResultDTO.entity_uuid)) {
                            staticMapAttachments.put(geo.geo_uuid, processedResultDTO);
                            geo.staticMapAttachmentDTO = processedResultDTO;
                            BinderUtil.refreshItemViews(geo);
                            break;
                        }
                    }
                }
            }
        } else if (event.isInstanceOf(GroupChangedEvent.class)) {
            GroupDTO groupDTO = ((GroupChangedEvent) event).group;
            // A group change rebuilds everything, which also reapplies the current selection.
            if (groupDTO != null) {
                rebuildGeoList();
            }
        }
    }

    private final class GeoLabelComparator extends AbstractComparator {
        @Override
        public final int compare(Object left, Object right) {
            GeoDTO l = (GeoDTO) left;
            GeoDTO r = (GeoDTO) right;
            // Null labels are replaced with "" on the DTOs themselves before comparing, so this
            // comparator also mutates its inputs.
            if (r.geo_label == null) r.geo_label = "";
            if (l.geo_label == null) l.geo_label = "";
            return mStringUtils.compareToIgnoreCaseOfYWithX(r.geo_label, l.geo_label);
        }
    }

    private void unsubscribeEvents() {
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(GroupChangedEvent.CLASS_NAME, this);
    }

    /**
     * Events are unsubscribed before returning to the caller view, so no rebuild fires on a
     * closing screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        unsubscribeEvents();
        if (getView() != null) getView().showCallerView();
    }

    @Override
    public void onDestroy() {
        unsubscribeEvents();
        super.onDestroy();
    }
}
