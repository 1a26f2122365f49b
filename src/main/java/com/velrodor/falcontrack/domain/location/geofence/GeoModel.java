/*
 * Keeps the client's geofence records (GeoDTO): it classifies them by owner, builds new circle,
 * polygon and blank geos, attaches and detaches them on groups, and keeps an in-memory cache of
 * geos that no group references. syncGeo is the main write path. It updates each affected group's
 * uuid and enriched lists and the related geo interests, then invalidates GeoConfigCache or the
 * local cache, queues async DAO writes, and sends track messages. The newXGeo builders set
 * CRUDOperation "C", and syncGeo reads that field to choose between delete and upsert.
 * GeoListCache loads lazily from the database and then hands out deep clones tagged with the
 * requesting group.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.domain.track.TrackMessageModel;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GeoInterestDAO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;
import com.velrodor.messenger.sync.util.AmazonS3Gateway;

/**
 * Singleton; its only mutable state is geoCache, and the platform helpers are captured once when
 * the instance is built.
 */
public class GeoModel {


    /**
     * Built eagerly when the class loads, so MobilePlatformFactoryLocator must already return a
     * factory the first time GeoModel is touched.
     */
    private static GeoModel instance = new GeoModel();

    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

    private IStringUtils stringUtils = platformFactory.getStringUtils();

    /**
     * Holds geos that no group references; fillDefaultGroupGeoList, syncGeo, removeInCache and
     * clear all read or change it.
     */
    private GeoListCache geoCache = new GeoListCache();


    public static GeoModel getInstance() {

        return instance;
    }

    private GeoModel() {

    }

    /**
     * Drops both cached lists, so the next loadGeoList query goes back to the database.
     */
    public void clear() {

        geoCache.clear();
    }


    /**
     * Ownership is decided by comparing owner_uuid with the uuid of the user currently held by the
     * messenger UserModel.
     */
    public boolean isUserCreatedGeo(GeoDTO o) {


        UserModel userModel = MessengerFactory.getInstance().getUserModel();

        return stringUtils.areXAndYEqual(o.owner_uuid, userModel.getUser().user_uuid);
    }


    public boolean isSystemGeo(GeoDTO o) {


        // The newXGeo builders below always set owner_type "member", so geos created here never
        // count as system geos.
        return stringUtils.areXAndYEqual(o.owner_type, "client");
    }


    public boolean isMemberGeo(GeoDTO o) {


        return stringUtils.areXAndYEqual(o.owner_type, "member");
    }


    /**
     * A null belongsToUuid means "owned by the current user"; otherwise owner_uuid must equal the
     * given uuid.
     */
    public boolean isBelongsTo(GeoDTO element, String belongsToUuid) {

        if (belongsToUuid == null) {
            return isUserCreatedGeo(element);
        }

        return stringUtils.areXAndYEqual(element.owner_uuid, belongsToUuid);

    }


    /**
     * Merges cached ungrouped geos into the group, skipping any whose owner_type is in
     * exceptThisList, any empty geo and any uuid already listed. Example: the cache holds
     * A(member) and B(client), exceptThisList is ["client"] and the group lists [A]; B is skipped,
     * A is a duplicate, so nothing is added.
     */
    public void fillDefaultGroupGeoList(GroupDTO element, IGenericList<String> exceptThisList) {

        IGenericList<GeoDTO> cachedGeoList = null;


        // A group with no uuid list gets fresh lists, is filled, and returns early; the later path
        // appends to enriched_geo_list without creating it, so that list must already exist
        // whenever geo_uuid_list does.
        if (element.geo_uuid_list == null) {
            // loadGeoList returns clones tagged with this group, so the entries added to the group
            // do not alias the cache's own objects.
            cachedGeoList = geoCache.loadGeoList(element);

            // Created before the cache check, so the group ends with a non-null (possibly empty)
            // uuid list even when loadGeoList returns null.
            element.geo_uuid_list = platformFactory.newList();

            if (cachedGeoList != null) {


                if (element.enriched_geo_list == null) {
                    element.enriched_geo_list = platformFactory.newList();
                }
                for (GeoDTO geoElement : cachedGeoList) {

                    if (exceptThisList != null && exceptThisList.contains(geoElement.owner_type)) {
                        continue;
                    }

                    if (isEmptyGeo(geoElement)) {
                        continue;
                    }

                    if (!element.geo_uuid_list.contains(geoElement.geo_uuid)) {
                        element.geo_uuid_list.add(geoElement.geo_uuid);
                        element.enriched_geo_list.add(geoElement);
                    }
                }
            }

            return;

        }

        cachedGeoList = geoCache.loadGeoList(element);

        if (cachedGeoList != null) {
            for (GeoDTO geoElement : cachedGeoList) {

                if (exceptThisList != null && exceptThisList.contains(geoElement.owner_type)) {
                    continue;
                }

                if (isEmptyGeo(geoElement)) {
                    continue;
                }


                if (!element.geo_uuid_list.contains(geoElement.geo_uuid)) {
                    element.geo_uuid_list.add(geoElement.geo_uuid);
                    element.enriched_geo_list.add(geoElement);
                }
            }
        }
    }


    /**
     * Loads full records only when the uuids exist but no enriched list was built; an existing
     * enriched list is kept as is.
     */
    public void enrichGeoList(GroupDTO element) {

        if (element.geo_uuid_list != null && element.enriched_geo_list == null) {

            FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();

            IGenericList<GeoDTO> geoList = daoFactory.getGeoDAO().getRecordListByColumnIn("geo_uuid", element.geo_uuid_list);

            element.enriched_geo_list = geoList;
        }
    }

    /**
     * For each affected group with a uuid, it attaches, refreshes or detaches the geo and its
     * interests, invalidates that group's config cache and queues a group save; then it handles
     * the geo itself, queues its DB write, and sends the geo message and one message per group.
     */
    public void syncGeo(GeoDTO element, GeoInterestDTO geoInterestSpec, IGenericList<GroupDTO> affectedGroupList, IGenericMap<String, IGenericList<GeoInterestDTO>> groupUuidToCreatedGeoInterestList, boolean handleGroupAdd, String crudSource) {

        IGenericList<GeoInterestDTO> createdGeoInterestList = platformFactory.newList();//Collects interests created for notification

        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();

        // A null or empty list makes the geo ungrouped, which routes cache work to geoCache
        // instead of GeoConfigCache below.
        boolean isGroupEntity = (affectedGroupList != null && affectedGroupList.size() > 0);

        // The delete branch sets this to true and every other branch sets it to false; at the end
        // it is combined with crudSource.
        boolean needsSync = true;

        //Attach the geo to, or detach it from, each affected group
        if (isGroupEntity) {

            for (GroupDTO tmpGroup : affectedGroupList) {
                // Groups without a uuid are skipped here and again in the final message loop, so
                // they are neither changed nor sent.
                if (tmpGroup.group_uuid == null) {
                    continue;
                }

                GeoInterestDAO geoInterestDAO = daoFactory.getGeoInterestDAO();


                if (tmpGroup.geo_uuid_list == null) {
                    tmpGroup.geo_uuid_list = platformFactory.newList();
                }

                if (tmpGroup.enriched_geo_list == null) {
                    tmpGroup.enriched_geo_list = platformFactory.newList();
                }

                // On delete, interests for this geo_uuid are removed only when the group has a
                // member list; the geo then leaves both group lists.
                if (stringUtils.areXAndYEqual(element.CRUDOperation,"D")) {
                    if (tmpGroup.member_uuid_list != null) {
                        IGenericList<String> cleanupObjectList = platformFactory.newList();
                        // It deletes every geo interest for this geo only.
                        cleanupObjectList.add(element.geo_uuid);
                        geoInterestDAO.deleteRecordByColumnInListAsync("geo_uuid", cleanupObjectList);
                    }
                    tmpGroup.geo_uuid_list.remove(element.geo_uuid);
                    tmpGroup.enriched_geo_list.remove(element);
                } else {

                    // A new geo is appended to both lists together, keeping them paired; an
                    // already listed geo has its enriched entry replaced so the group holds the
                    // latest object.
                    if (!tmpGroup.geo_uuid_list.contains(element.geo_uuid)) {
                        tmpGroup.geo_uuid_list.add(element.geo_uuid);
                        tmpGroup.enriched_geo_list.add(element);
                    } else {
                        int idx = tmpGroup.enriched_geo_list.indexOf(element);
                        tmpGroup.enriched_geo_list.replace(element, idx);
                    }


                    // Pre-built interests for this group with observations >= 0 are reported back
                    // through geo_interest_list; every one, reported or not, loses its distance
                    // observation unless flagged and is then queued for saving.
                    if (groupUuidToCreatedGeoInterestList != null) {
                        IGenericList<GeoInterestDTO> members_gi_list = groupUuidToCreatedGeoInterestList.get(tmpGroup.group_uuid);
                        if (members_gi_list != null) {
                            for (GeoInterestDTO tmpGI : members_gi_list) {
                                if (tmpGI.observations >= 0) {
                                    createdGeoInterestList.add(tmpGI);
                                }
                                removeDistanceObservation(tmpGI);
                                geoInterestDAO.updateRecordAsync(tmpGI);
                            }
                        }
                    }


                    // geoInterestSpec is mutated per group and reused, so after groups G1 then G2
                    // its entity_uuid is G2; both the spec and tmpGroup.taggedGeoConfig are
                    // dereferenced here and must be non-null.
                    if (handleGroupAdd) {

                        geoInterestSpec.entity_type = "group";
                        geoInterestSpec.entity_uuid = tmpGroup.group_uuid;
                        geoInterestSpec.geo_uuid = element.geo_uuid;

                        GeoConfigDTO geoConfig = tmpGroup.taggedGeoConfig;

                        GeoInterestDTO newGeoInterest = GeoInterestModel.getInstance().newGeoInterest(geoInterestSpec, "group", geoConfig.geo_config_uuid, null);


                        if (newGeoInterest.observations >= 0) {
                            createdGeoInterestList.add(newGeoInterest);
                        }

                        removeDistanceObservation(newGeoInterest);
                        GeoInterestModel.getInstance().addGeoInterest(geoConfig, newGeoInterest);
                        ((FalconTrackDAOFactory) platformFactory.getDAOFactory()).getGeoInterestDAO().updateRecordAsync(newGeoInterest);
                    }
                }

                // The group is invalidated and queued for saving before it is marked "U"; the same
                // group objects are sent again in the final loop.
                GeoConfigCache.getInstance().invalidateGroup(tmpGroup);
                daoFactory.getGroupDAO().updateRecordAsync(tmpGroup);

                tmpGroup.CRUDOperation = "U";
            }
        }
        // Set on every call; for ungrouped geos it ends as an empty list.
        element.geo_interest_list = createdGeoInterestList;


        // On delete, group geos invalidate GeoConfigCache while ungrouped ones leave geoCache, and
        // the record is then queued for deletion by id.
        if (stringUtils.areXAndYEqual(element.CRUDOperation,"D")) {
            if (isGroupEntity) {
                GeoConfigCache.getInstance().inValidateByGeoRemove(element);
            } else {
                geoCache.removeGeo(element);
            }
            daoFactory.getGeoDAO().deleteRecordByIdAsync(element.geo_uuid);

            needsSync = true;
        } else {
            // For an ungrouped geo, "U" only invalidates GeoConfigCache, while any other operation
            // adds it to geoCache; addGeo does nothing until the cache has been loaded.
            if (isGroupEntity) {
                GeoConfigCache.getInstance().invalidateByGeoAdd(element);
            } else {
                if (stringUtils.areXAndYEqual(element.CRUDOperation,"U")) {
                    GeoConfigCache.getInstance().invalidateByAnonymousGeoChange(element);
                } else {
                    geoCache.addGeo(element);
                }
            }

            daoFactory.getGeoDAO().updateRecordAsync(element);
            needsSync = false;

        }

        // Trace: crudSource "C" with CRUDOperation "U" sets needsSync false, so the message is
        // still sent; only a delete with source "C" skips it.
        if(stringUtils.areXAndYEqual(crudSource,"C") && needsSync) {//Geo created locally and then deleted
            System.out.println("Ignoring syncing locally created and deleted geo");
        } else {
            TrackMessageModel.getInstance().sendGeoCreateUpdateDelete(element, affectedGroupList);
        }
        if (isGroupEntity) {//Send latest group object so that server & client knows which geo is attached with which group
            for (GroupDTO tmpGroup : affectedGroupList) {
                if (tmpGroup.group_uuid == null) {
                    continue;
                }
                TrackMessageModel.getInstance().sendGeoGroupCreateUpdateDelete(tmpGroup, null);
            }
        }

    }

    /**
     * The attachment uuid is the geo uuid, so each geo has a single upload attachment key; the
     * timestamp is the current time and resizing and copying are turned off.
     */
    public AttachmentDTO newGeoAttachmentForUpload(GeoDTO element, String attachmentPath) {


        AttachmentDTO attachmentDTO = new AttachmentDTO();

        attachmentDTO.attachment_uuid = element.geo_uuid;
        attachmentDTO.attachment_name = element.geo_label;
        attachmentDTO.attachment_path = attachmentPath;
        attachmentDTO.mime_type = "jpg";
        attachmentDTO.effective_from_time = platformFactory.newDateTime().getTimeInMilliseconds();
        attachmentDTO.sync_type = AttachmentDTO.SYNC_TYPE_UPLOAD;
        attachmentDTO.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;
        attachmentDTO.doNotResize = true;
        attachmentDTO.doNotCopy = true;

        attachmentDTO.entity_uuid = element.geo_uuid;
        attachmentDTO.entity_class = GeoDTO.CLASS_NAME;

        attachmentDTO.attachmentOfEntity = element;
        return attachmentDTO;
    }

    /**
     * Uses the same geo-uuid key as the upload, so the download URL taken from attachment_uuid
     * points at the image uploaded for this geo; enrich runs before the URL is set.
     */
    public AttachmentDTO newGeoAttachmentForDownload(GeoDTO element) {

        AttachmentDTO attachmentDTO = new AttachmentDTO();

        attachmentDTO.attachment_uuid = element.geo_uuid;
        attachmentDTO.attachment_name = element.geo_uuid;

        attachmentDTO.mime_type = "jpg";
        attachmentDTO.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
        attachmentDTO.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;

        attachmentDTO.entity_uuid = element.geo_uuid;
        attachmentDTO.entity_class = GeoDTO.CLASS_NAME;

        attachmentDTO.attachmentOfEntity = element;

        AttachmentEnricher.enrich(attachmentDTO);

        attachmentDTO.attachment_url = AmazonS3Gateway.getInstance().getURLForKey(attachmentDTO.attachment_uuid);
        return attachmentDTO;
    }

    private void removeDistanceObservation(GeoInterestDTO tmpGI) {

        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();

        // The distance observation is kept when observations contains OBSERVE_DISTANCE according to
        // BitUtil.containsIn. Otherwise it is removed from both lists and deleted. When an
        // observation is found, both of those lists must be non-null.
        if (BitUtil.containsIn(tmpGI.observations, GeoInterestDTO.OBSERVE_DISTANCE)) {
        } else {
            // Only the one distance observation returned here is dropped, from both of the
            // interest's lists and from the database; nothing happens when none is found.
            GeoObservationDTO observation = GeoObservationModel.getInstance().getDistanceObservation(tmpGI);
            if (observation != null) {
                tmpGI.geo_observation_uuid_list.remove(observation.geo_observation_uuid);
                tmpGI.enriched_geo_observation_list.remove(observation);
                daoFactory.getGeoObservationDAO().deleteRecordByIdAsync(observation.geo_observation_uuid);
            }
        }
    }

    /**
     * Unlike the upload and download builders, this one uses a fresh random uuid and sets no
     * sync_type, path or timestamp.
     */
    public AttachmentDTO newGeoAttachment(GeoDTO element) {
        AttachmentDTO attachmentDTO = new AttachmentDTO();
        attachmentDTO.mime_type = "jpg";
        attachmentDTO.attachment_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
        attachmentDTO.entity_uuid = element.geo_uuid;
        attachmentDTO.entity_class = GeoDTO.CLASS_NAME;
        attachmentDTO.attachment_name = element.geo_label;
        attachmentDTO.attachmentOfEntity = element;
        attachmentDTO.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;

        return attachmentDTO;
    }


    /**
     * A polygon takes priority over a circle, and the centroid list is read as [latitude,
     * longitude, points string]. With an empty centroid the center stays unset but zoom is still
     * applied. A geo with no polygon and radius 0 gets only size and entity name.
     */
    public StaticMapOutDTO newGeoStaticMap(GeoDTO element, int zoomLevel, int defaultWidth, int defaultHeigth) {
        StaticMapOutDTO staticMapOutDTO = new StaticMapOutDTO();

        if (element.geo_polygon != null) {
            IGenericList<Object> centroid = MapUtils.computeCentroid(element.geo_polygon);

            if (centroid.size() > 0) {
                staticMapOutDTO.centerLatitude = (Double) centroid.get(0);
                staticMapOutDTO.centerLongitude = (Double) centroid.get(1);
                staticMapOutDTO.locationPoints = (String) centroid.get(2);
            }

            staticMapOutDTO.zoomLevel = zoomLevel;

        } else if (element.geo_radius != 0) {
            staticMapOutDTO.centerLatitude = element.geo_latitude;
            staticMapOutDTO.centerLongitude = element.geo_longitude;
            staticMapOutDTO.radius = element.geo_radius;
            staticMapOutDTO.zoomLevel = zoomLevel;
        }

        staticMapOutDTO.width = defaultWidth;
        staticMapOutDTO.height = defaultHeigth;

        staticMapOutDTO.entityName = GeoDTO.CLASS_NAME;

        return staticMapOutDTO;
    }

    /**
     * The blank geo has zero coordinates, radius 0 and no polygon, so isEmptyGeo is true for it
     * and fillDefaultGroupGeoList skips it until a shape is set.
     */
    public GeoDTO newGeoWithGeoIn(GroupDTO geoGroup) {

        UserModel userModel = MessengerFactory.getInstance().getUserModel();

        GeoDTO geoDTO = new GeoDTO();

        geoDTO.CRUDOperation = "C";


        geoDTO.created_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
        geoDTO.updated_datetime = geoDTO.created_datetime;


        geoDTO.owner_type = "member";
        geoDTO.owner_uuid = userModel.getUser().user_uuid;


        geoDTO.geo_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
        geoDTO.geo_polygon = null;

        geoDTO.geo_latitude = 0;
        geoDTO.geo_longitude = 0;

        geoDTO.geo_radius = 0;


        if (geoGroup != null) {
            if (geoGroup.enriched_geo_list == null) {
                geoGroup.enriched_geo_list = platformFactory.newList();
            }
            if (geoGroup.geo_uuid_list == null) {
                geoGroup.geo_uuid_list = platformFactory.newList();
            }

            // The group lists are changed right away, before any syncGeo call persists the geo.
            geoGroup.geo_uuid_list.add(geoDTO.geo_uuid);
            geoGroup.enriched_geo_list.add(geoDTO);
        }


        // Only this builder attaches a default geo interest; the polygon and circle builders leave
        // taggedGeoInterest unset.
        geoDTO.taggedGeoInterest = GeoInterestModel.getInstance().newDefaultGeoInterest();


        return geoDTO;
    }

    public GeoDTO newPolygonGeo(GroupDTO geoGroup, IGenericList<VanilaLocation> geoPolygon) {

        UserModel userModel = MessengerFactory.getInstance().getUserModel();

        GeoDTO geoDTO = new GeoDTO();

        geoDTO.CRUDOperation = "C";
        geoDTO.created_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
        geoDTO.updated_datetime = geoDTO.created_datetime;


        geoDTO.owner_type = "member";
        geoDTO.owner_uuid = userModel.getUser().user_uuid;


        geoDTO.geo_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
        // The polygon list is stored directly, and the center coordinates are never set;
        // getDistanceTo falls back to the polygon's bounds when either coordinate is 0.
        geoDTO.geo_polygon = geoPolygon;

        if (geoGroup != null) {
            if (geoGroup.enriched_geo_list == null) {
                geoGroup.enriched_geo_list = platformFactory.newList();
            }
            if (geoGroup.geo_uuid_list == null) {
                geoGroup.geo_uuid_list = platformFactory.newList();
            }

            geoGroup.geo_uuid_list.add(geoDTO.geo_uuid);
            geoGroup.enriched_geo_list.add(geoDTO);
        }


        return geoDTO;

    }

    /**
     * With addToGroup false the group's lists are still created if null, but the geo is not added
     * to them.
     */
    public GeoDTO newCircleGeo(GroupDTO geoGroup, VanilaLocation locationPoint, float radius, boolean addToGroup) {

        UserModel userModel = MessengerFactory.getInstance().getUserModel();

        GeoDTO geoDTO = new GeoDTO();

        geoDTO.CRUDOperation = "C";

        geoDTO.created_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
        geoDTO.updated_datetime = geoDTO.created_datetime;


        geoDTO.owner_type = "member";
        geoDTO.owner_uuid = userModel.getUser().user_uuid;


        geoDTO.geo_uuid = platformFactory.getUUIDGenerator().getRandomUUID();

        // A null locationPoint leaves the coordinates at their field defaults.
        if (locationPoint != null) {
            geoDTO.geo_latitude = locationPoint.latitude;
            geoDTO.geo_longitude = locationPoint.longitude;
        }

        // A radius of 0 or below counts as no circle for isEmptyGeo, and only exactly 0 does for
        // newGeoWithGeoIn.
        geoDTO.geo_radius = radius;


        if (geoGroup != null) {
            if (geoGroup.enriched_geo_list == null) {
                geoGroup.enriched_geo_list = platformFactory.newList();
            }
            if (geoGroup.geo_uuid_list == null) {
                geoGroup.geo_uuid_list = platformFactory.newList();
            }

            if (addToGroup) {
                geoGroup.geo_uuid_list.add(geoDTO.geo_uuid);
                geoGroup.enriched_geo_list.add(geoDTO);
            }
        }

        return geoDTO;

    }

    /**
     * Acts only once the cache has loaded. geoList is searched with a probe holding only geo_uuid,
     * so an entry is removed only if GeoDTO equality matches on that uuid.
     */
    public void removeInCache(IGenericList<String> geoUuidList) {

        if (geoCache.geoUuidList != null) {
            for (String tmpGeoUuid : geoUuidList) {
                geoCache.geoUuidList.remove(tmpGeoUuid);
                GeoDTO tmpGeo = new GeoDTO();
                tmpGeo.geo_uuid = tmpGeoUuid;
                geoCache.geoList.remove(tmpGeo);
            }
        }

    }


    /**
     * Measures from the given point to the geo's center and truncates the result to a long. If
     * either stored coordinate is exactly 0, the center of the polygon's bounding box is used
     * instead; for example, latitude 0 with longitude 10 still takes the polygon path.
     */
    public long getDistanceTo(VanilaLocation from, GeoDTO geoElement) {

        double meanGeoLatitude = geoElement.geo_latitude;

        double meanGeoLongitude = geoElement.geo_longitude;


        if (meanGeoLatitude == 0 || meanGeoLongitude == 0) {//Get from polygon

            ILatLngBounds latLngBounds = platformFactory.getLocationApi().newLatLngBounds();

            latLngBounds.includeAll(geoElement.geo_polygon);
            latLngBounds.build();

            try {
                VanilaLocation centerLatLng = latLngBounds.getCenter();

                meanGeoLatitude = centerLatLng.latitude;
                meanGeoLongitude = centerLatLng.longitude;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // LocationUtil.distanceBetween takes longitude before latitude for both points.
        double distance = LocationUtil.distanceBetween(from.longitude, from.latitude, meanGeoLongitude, meanGeoLatitude);

        return (long) distance;
    }


    public boolean isEmptyGeo(GeoDTO geoElement) {

        // Empty means no positive radius, both coordinates 0 and no polygon points; for example,
        // radius 0 at (0,0) with polygon [] is empty, but radius 50 at (0,0) is not.
        if (geoElement.geo_radius <= 0 && geoElement.geo_longitude == 0 && geoElement.geo_latitude == 0 && (geoElement.geo_polygon == null || geoElement.geo_polygon.size() == 0)) {
            return true;
        }

        return false;
    }


    /**
     * geoList holds the cached ungrouped geos and geoUuidList their uuids; both are null until the
     * first successful load.
     */
    final static class GeoListCache {

        private IGenericList<GeoDTO> geoList;
        private IGenericList<String> geoUuidList;


        /**
         * The first call loads the geos whose uuids appear in no group: all [a,b,c] minus
         * group-referenced [b] gives [a,c]. It then calls itself once, and that second call takes
         * the clone branch.
         */
        final IGenericList<GeoDTO> loadGeoList(GroupDTO taggedGroup) {

            IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();


            if (this.geoList != null) {

                //Replace tagged group info

                IGenericList<GeoDTO> cloneList = platformFactory.newList();

                for (GeoDTO tmpGeoDTO : this.geoList) {

                    try {
                        // Each caller gets its own deep copies tagged with its group; a clone that
                        // throws RuntimeException is left out of the returned list.
                        GeoDTO cloned = (GeoDTO) tmpGeoDTO.deepClone();
                        cloned.taggedGeoGroup = taggedGroup;
                        cloneList.add(cloned);

                    } catch (RuntimeException ve) {
                        ve.printStackTrace();
                    }
                }
                return cloneList;
            }

            // Reached only while geoList is null, because the non-null case has already returned.
            if (this.geoList == null || (this.geoList!=null && this.geoList.size()<=0)) {

                FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();

                IGenericList<String> groupGeoList = daoFactory.getGroupDAO().getDistinctGeoUuidList();
                IGenericList<String> allGeoUuidList = daoFactory.getGeoDAO().getGeoUuidList();


                IGenericList<String> unGroupedGeoList = platformFactory.newList();

                if (groupGeoList == null) {
                    groupGeoList = platformFactory.newList();
                }

                if (allGeoUuidList != null) {

                    for (String tmpGeoUuid : allGeoUuidList) {
                        if (!groupGeoList.contains(tmpGeoUuid)) {
                            unGroupedGeoList.add(tmpGeoUuid);
                        }
                    }

                }

                this.geoUuidList = unGroupedGeoList;

                if (!this.geoUuidList.isEmpty()) {

                    // If this query returns null, the method returns null and the next call
                    // queries the database again.
                    this.geoList = daoFactory.getGeoDAO().getRecordListByColumnIn("geo_uuid", this.geoUuidList);
                } else {
                    // With no ungrouped uuids both fields stay null, so loadGeoList returns null
                    // and retries the database on its next call.
                    this.geoUuidList = null;
                }
            }


            // On the call that loads from the database, tagged clones are handed out as well.
            return this.geoList == null ? null : loadGeoList(taggedGroup);
        }

        /**
         * The lists are emptied in place before being dropped, so any other holder of the same
         * list objects also sees them empty.
         */
        final void clear() {

            if (geoList != null) {
                geoList.clear();
            }
            if (geoUuidList != null) {
                geoUuidList.clear();
            }

            geoList = null;
            geoUuidList = null;
        }


        /**
         * Does nothing before the first load; geoList removal relies on GeoDTO equality.
         */
        public final void removeGeo(GeoDTO element) {

            if (geoList != null) {
                geoList.remove(element);
            }
            if (geoUuidList != null) {
                geoUuidList.remove(element.geo_uuid);
            }
        }

        /**
         * The element is stored as given, not cloned, with no duplicate check, so adding the same
         * geo twice stores it twice; later loads hand out clones of it.
         */
        public final void addGeo(GeoDTO element) {

            if (geoList != null) {
                geoList.add(element);
            }
            if (geoUuidList != null) {
                geoUuidList.add(element.geo_uuid);
            }
        }
    }





}
