/*
 * Routes location updates to geofence detectors and turns geofence hits and manual actions into
 * geo events. initDetectors builds a map from config to detector and two lists. Interested-on
 * detectors are fed the device's own locations by detectAtSource, which sends their events through
 * TrackMessageModel. Interested-by detectors are fed locations from incoming messages by process.
 * registerDetector picks the list a config's detector joins from the config's group, its
 * process_at value and the current user's place in its entity lists. initDetectors must run first,
 * since the map and lists stay null until then.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.domain.track.TrackMessageModel;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.GeoActionDTO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;
import com.velrodor.falcontrack.sync.dtos.GeofenceDTO;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.NewMessageProcessingModel;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImLocationDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

public class GeoDetectionManager extends NewMessageProcessingModel {

    /**
     * Keyed by the config object. When a config gets both an interested-on and an interested-by
     * detector, this map holds only the interested-by one, which is put last.
     */
    private IGenericMap<GeoConfigDTO, GeofenceDetector> geofenceDetectors;

    private IGenericList<GeofenceDetector> interestedOnDetectors;
    private IGenericList<GeofenceDetector> interestedByDetectors;

    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;

    private static GeoDetectionManager instance = new GeoDetectionManager();

    public static GeoDetectionManager getInstance() {
        return instance;
    }

    private GeoDetectionManager() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        stringUtils = platformFactory.getStringUtils( );
    }

    /**
     * Each call replaces the map and lists, dropping any detectors registered before.
     */
    final void initDetectors(IGenericList<GeoConfigDTO> geoConfigs) {
        geofenceDetectors = platformFactory.newMap();
        interestedOnDetectors = platformFactory.newList();
        interestedByDetectors = platformFactory.newList();
        MessengerFactory messengerFactory = MessengerFactory.getInstance();
        String currentUserUuid = messengerFactory.getUserModel().getUser().user_uuid;
        for (GeoConfigDTO geoConfig: geoConfigs) {
            registerDetector(currentUserUuid, geoConfig);
        }
    }

    /**
     * Expects a detector already registered for the config. The looked-up detector is put back
     * unchanged, and geofences are reloaded only when the config has an enriched geo list.
     */
    public void onGeoConfigChange(GeoConfigDTO geoConfig) {
        GeofenceDetector detector = geofenceDetectors.get(geoConfig);
        geofenceDetectors.put(geoConfig, detector);
        if (geoConfig.enriched_geo_list != null) {
            detector.loadGeofences();
        }
    }

    public void onGeoAdded(GeoConfigDTO geoConfig, GeoDTO geo) {
        GeofenceDetector detector = geofenceDetectors.get(geoConfig);
        geofenceDetectors.put(geoConfig, detector);
        detector.onGeoAdded(geo);
    }

    public void onGeoRemoved(GeoConfigDTO geoConfig, GeoDTO geo) {
        GeofenceDetector detector = geofenceDetectors.get(geoConfig);
        geofenceDetectors.put(geoConfig, detector);
        detector.onGeoRemoved(geo);
    }

    /**
     * Does nothing when the config already maps to a detector. A config of a default group gets
     * one interested-by detector whatever its process_at. Other configs get an interested-on
     * detector, an interested-by detector, both or neither, depending on which entity lists hold
     * the current member as a "member" entry.
     */
    final void registerDetector(String currentMemberUuid, GeoConfigDTO geoConfig) {
        GeofenceDetector detector = geofenceDetectors.get(geoConfig);
        if (detector != null) {
            return;
        }
        GroupModel groupModel = GroupModel.getInstance();
        if (groupModel.isDefaultGroup(geoConfig.enriched_geo_group)) {
            detector = new GeofenceDetector(geoConfig);
            interestedByDetectors.add(detector);
            geofenceDetectors.put(geoConfig, detector);
            if (geoConfig.enriched_geo_list != null) {
                detector.loadGeofences();
            }
            return;
        }
        // process_at values 1, 2 and 4 all take the same path; any other value is only printed.
        if (geoConfig.process_at == 1 || geoConfig.process_at == 2) {
            addInterestedOnDetector(currentMemberUuid, geoConfig);
            addInterestedByDetector(currentMemberUuid, geoConfig);
            return;
        }

        if (geoConfig.process_at == 4) {
            addInterestedOnDetector(currentMemberUuid, geoConfig);
            addInterestedByDetector(currentMemberUuid, geoConfig);
            return;
        }

        System.out.println("GeoDetectionManger : failed to process " + geoConfig);
    }

    /**
     * The map's detector is removed first. Then any other detector sharing the config is removed,
     * which catches the interested-on detector the map no longer holds when both were created.
     */
    final void removeDetector(GeoConfigDTO geoConfig) {
        GeofenceDetector detector = geofenceDetectors.get(geoConfig);
        interestedOnDetectors.remove(detector);
        interestedByDetectors.remove(detector);
        removeDetectorsOf(interestedOnDetectors, geoConfig);
        removeDetectorsOf(interestedByDetectors, geoConfig);
        geofenceDetectors.remove(geoConfig);
    }

    private void removeDetectorsOf(IGenericList<GeofenceDetector> detectors, GeoConfigDTO geoConfig) {
        // Walks backwards so each removal leaves the indexes still to visit unchanged.
        for (int i = detectors.size() - 1; i >= 0; i--) {
            GeofenceDetector candidate = detectors.get(i);
            if (geoConfig.equals(candidate.getConfig())) {
                detectors.remove(candidate);
            }
        }
    }

    private void addInterestedOnDetector(String currentMemberUuid, GeoConfigDTO geoConfig) {
        GeoConfigModel geoConfigModel = GeoConfigModel.getInstance();
        if (geoConfigModel.isInterestedOnMember(geoConfig, currentMemberUuid)) {
            GeofenceDetector detector = new GeofenceDetector(geoConfig);
            interestedOnDetectors.add(detector);
            geofenceDetectors.put(geoConfig, detector);
            if (geoConfig.enriched_geo_list != null) {
                detector.loadGeofences();
            }
        }
    }

    private void addInterestedByDetector(String currentMemberUuid, GeoConfigDTO geoConfig) {
        GeoConfigModel geoConfigModel = GeoConfigModel.getInstance();
        if (geoConfigModel.isInterestedByMember(geoConfig, currentMemberUuid)) {
            GeofenceDetector detector = new GeofenceDetector(geoConfig);
            interestedByDetectors.add(detector);
            geofenceDetectors.put(geoConfig, detector);
            if (geoConfig.enriched_geo_list != null) {
                detector.loadGeofences();
            }
        }
    }

    /**
     * Events are sent per detector as soon as it has any, and reset clears them so the next update
     * does not send them again.
     */
    public void detectAtSource(LocationDTO location) {
        if (interestedOnDetectors != null) {
            for (GeofenceDetector detector: interestedOnDetectors) {
                detector.onLocationUpdate(location);
                if (detector.getEvents() != null && detector.getEvents().size() > 0) {
                    TrackMessageModel.getInstance().sendGeoEvent(detector.getConfig(), detector.getEvents());
                    detector.reset();
                }
            }
        }
    }

    /**
     * Returns null when no detector is registered for the config. Otherwise the single event built
     * from the action is added to the detector's history, which writes it, and is then sent.
     */
    public IGenericList<GeoEventDTO> handleManualGeoAction(GeoConfigDTO geoConfig, GeoDTO geo,
     GeoObservationDTO geoObservation, GeoActionDTO geoAction, VanilaLocation actionLocation) {
        GeofenceDetector detector = geofenceDetectors.get(geoConfig);
        if (detector != null) {
            IGenericList<GeoEventDTO> geoEvents = createGeoEvents(geoConfig, geo, actionLocation,
             geoObservation.observation, null, geoAction.action_uuid);
            detector.getHistory().addAll(geoEvents);
            TrackMessageModel.getInstance().sendGeoEvent(detector.getConfig(), geoEvents);
            return geoEvents;
        }
        return null;
    }


    /**
     * Messages with message_state below STATUS_RECEIVED_OR_UNREAD are skipped. Every location in
     * the message is fed to every interested-by detector, and no events are sent from here.
     */
    @Override
    public void process(MessageDTO messageDTO) {
        if (messageDTO.message_state < MessageDTO.STATUS_RECEIVED_OR_UNREAD) {
            return;
        }
        TrackMessageModel trackMessage = TrackMessageModel.getInstance();
        if (trackMessage.isProcessableLocationMessage(messageDTO)) {
            MessageTypeImLocationDTO message = (MessageTypeImLocationDTO) messageDTO.typedDTO;
            // The message is enriched before its location list is iterated.
            MessageTypeEnricher.enrichMessageDTO(messageDTO);
            for (LocationDTO messageLocation: message.location_list) {
                if (interestedByDetectors != null) {
                    for (GeofenceDetector geofenceDetector: interestedByDetectors) {
                        geofenceDetector.onLocationUpdate(messageLocation);
                    }
                }
            }
        }
    }

    /**
     * Copies the geo's label, centre, radius and polygon into a new geofence.
     */
    static GeofenceDTO toGeofence(GeoDTO geo) {
        GeofenceDTO geofence = new GeofenceDTO();
        geofence.label = geo.geo_label;
        VanilaLocation location = new VanilaLocation();
        location.latitude = geo.geo_latitude;
        location.longitude = geo.geo_longitude;
        geofence.location = location;
        geofence.radius = geo.geo_radius;
        geofence.polygon = geo.geo_polygon;
        return geofence;
    }

    /**
     * Always returns a one-element list. The observation uuid is looked up from the geo and the
     * observation code, and it may be null.
     */
    final IGenericList<GeoEventDTO> createGeoEvents(GeoConfigDTO geoConfig, GeoDTO             geo,
                                                    VanilaLocation  location, int observation, String observationValue,
                                                    String          geoActionUuid) {
        GeoObservationModel observationModel = GeoObservationModel.getInstance();
        GeoObservationDTO observedInfo = observationModel.getGeoObservationDTO(geo, observation);
        String geoObservationUuid = observedInfo != null ? observedInfo.geo_observation_uuid : null;

        IGenericList<GeoEventDTO> geoEvents = platformFactory.newList();

        GeoEventDTO geoEvent = new GeoEventDTO();
        UserDTO member = MessengerFactory.getInstance().getUserModel().getUser();
        geoEvent.event_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
        // The config's uuid is stored in the event's group field.
        geoEvent.group_uuid = geoConfig.geo_config_uuid;
        geoEvent.geo_uuid = geo.geo_uuid;
        geoEvent.geo_observation_uuid = geoObservationUuid;
        geoEvent.geo_label = geo.geo_label;
        String ownerType = geoConfig.enriched_geo_group.owner_type;
        String ownerUuid = geoConfig.enriched_geo_group.owner_uuid;
        // The owner falls back to "member" and the current user when the config's group has none.
        geoEvent.owner_type = ownerType != null ? ownerType : "member";
        geoEvent.owner_uuid = ownerUuid != null ? ownerUuid : member.user_uuid;
        // When neither a geo uuid nor an observation uuid is present, the geofence is always
        // attached. Otherwise it is attached only when detect_by is 4 and some interested-on
        // entity has type "google". For example, detect_by 4 with only member entities leaves the
        // geofence unset.
        if (geoEvent.geo_uuid != null || geoEvent.geo_observation_uuid != null) {
            boolean isGoogleRequest = geoConfig.detect_by == 4;
            boolean hasGoogleEntity = false;
            if (geoConfig.interested_on_entity_list != null) {
                for (EntityIdentityDTO interestedOnEntity : geoConfig.interested_on_entity_list) {
                    if (stringUtils.areXAndYEqual(interestedOnEntity.entity_type, "google")) {
                        hasGoogleEntity = true;
                        break;
                    }
                }
            }
            if (isGoogleRequest && hasGoogleEntity) {
                geoEvent.geofence = toGeofence(geo);
            }
        } else {
            geoEvent.geofence = toGeofence(geo);
        }
        // The event shares the config's interested-by list rather than a copy.
        geoEvent.interested_by_entity_list = geoConfig.interested_by_entity_list;
        int currentUserIndex = -1;
        IGenericList<EntityIdentityDTO> interestedOnEntityList = geoConfig.interested_on_entity_list;
        String memberUuid = member.user_uuid;
        // The probe is matched through indexOf, so EntityIdentityDTO equality decides the lookup.
        EntityIdentityDTO interestedEntity = new EntityIdentityDTO();
        interestedEntity.entity_uuid = memberUuid;
        interestedEntity.entity_type = "member";
        // The observer is the current user's entry in interested-on if present. Otherwise, if the
        // user is in interested-by, the observer is the current user. If neither, both observer
        // fields stay unset and processed_at keeps the config's value.
        geoEvent.processed_at = geoConfig.process_at;
        if (interestedOnEntityList != null) {
            currentUserIndex = interestedOnEntityList.indexOf(interestedEntity);
        }
        if (currentUserIndex >= 0) {
            geoEvent.processed_at = 1;
            EntityIdentityDTO identification = geoConfig.interested_on_entity_list.get(currentUserIndex);
            geoEvent.observed_by_entity_type = identification.entity_type;
            geoEvent.observed_by_entity_uuid = identification.entity_uuid;
        } else {
            GeoConfigModel configModel = GeoConfigModel.getInstance();
            if (configModel.isInterestedByMember(geoConfig, member.user_uuid)) {
                geoEvent.processed_at = 4;
                geoEvent.observed_by_entity_type = "member";
                geoEvent.observed_by_entity_uuid = member.user_uuid;
            }
        }
        geoEvent.observation = observation;
        geoEvent.observation_value = observationValue;

        geoEvent.observation_location = location;
        // The observation time is taken when the event is created, not from the location.
        geoEvent.observation_time = platformFactory.newDateTime().getTimeInMilliseconds();
        if (location != null) {
            // The distance from the observation location to the geo is filled only when a location
            // is given; a null location leaves the field at its default.
            geoEvent.observed_distance_delta = GeoModel.getInstance().getDistanceTo(location, geo);
        }
        geoEvent.action_uuid = geoActionUuid;
        geoEvent.detected_by = geoConfig.detect_by;
        // Marks the event for the create operation.
        geoEvent.CRUDOperation = "C";

        geoEvents.add(geoEvent);
        return geoEvents;
    }

    /**
     * Empties the containers but keeps them, so later calls still find non-null lists.
     * initDetectors must have run first.
     */
    public void clear() {
        geofenceDetectors.clear();
        interestedOnDetectors.clear();
        interestedByDetectors.clear();
    }

}
