/*
 * Per-day lookup store of groups, geos, observations and actions, each kept in a platform map
 * keyed by its UUID, along with the day's sort key, label, member and a tagged timeline model. The
 * add methods overwrite entries that share a UUID, so adding the same UUID twice keeps the last
 * one. The removeXDuplicates methods strip keys already held from a caller's UUID list, leaving
 * only the UUIDs this day lacks.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.velrodor.falcontrack.sync.dtos.GeoActionDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class DayMetaModel {
    /**
     * The time value handed to CalendarResolver.newCalendar for the week-day label and the today
     * check.
     */
    public long dayKeyForSorting;
    public String dayLabelForDisplayAndFiltering;
    public MemberDTO member;

    public IGenericMap<String, GroupDTO> geoGroups;
    public IGenericMap<String, GeoDTO> geos;
    public IGenericMap<String, GeoObservationDTO> geoObservations;
    public IGenericMap<String, GeoActionDTO> geoActions;

    public TimelineModel taggedTimelineModel;

    public DayMetaModel(){
        IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
        geoGroups = platformFactory.newMap();
        geos = platformFactory.newMap();
        geoObservations = platformFactory.newMap();
        geoActions = platformFactory.newMap();
    }

    public void setMember(MemberDTO member) {
        this.member = member;
    }

    public String getWeekDayLabel(){
        return CalendarResolver.getInstance().newCalendar(dayKeyForSorting).getDateTimeLabel("EEE MMM dd, yyyy");
    }

    /**
     * Compares formatted labels, so any two instants that fall on the same calendar day match,
     * whatever their time of day.
     */
    public boolean isToday() {
        String calendarLabel = CalendarResolver.getInstance().newCalendar(dayKeyForSorting).getDateTimeLabel("EEE MMM dd, yyyy");
        String todayDayLabel = CalendarResolver.getInstance().newCalendar().getDateTimeLabel("EEE MMM dd, yyyy");
        return todayDayLabel.equals(calendarLabel);
    }

    /**
     * A day counts as empty when either groups or geos is missing or empty; observations and
     * actions are ignored, so a day with geos but no groups is empty.
     */
    public boolean isEmpty() {
        return geoGroups == null || geos == null ||
                geoGroups.size() == 0 || geos.size() == 0;
    }

    public void addGroup(GroupDTO group){
        geoGroups.put(group.group_uuid, group);
    }

    public void addGroups(IGenericList<GroupDTO> groups){
        if(groups == null){
            return;
        }
        for(GroupDTO group: groups){
            geoGroups.put(group.group_uuid, group);
        }
    }

    public void addGeos(IGenericList<GeoDTO> geoList){
        if(geoList == null){
            return;
        }
        for(GeoDTO geo: geoList){
            geos.put(geo.geo_uuid, geo);
        }
    }

    public void addGeoObservation(GeoObservationDTO geoObservation){
        if(geoObservation != null){
            geoObservations.put(geoObservation.geo_observation_uuid, geoObservation);
        }
    }

    public void addGeoObservations(IGenericList<GeoObservationDTO> geoObservationDTOs){
        if(geoObservationDTOs == null){
            return;
        }
        for(GeoObservationDTO geoObservation: geoObservationDTOs){
            geoObservations.put(geoObservation.geo_observation_uuid, geoObservation);
        }
    }

    public void addGeoActions(IGenericList<GeoActionDTO> geoActionDTOs){
        if(geoActionDTOs == null){
            return;
        }
        for(GeoActionDTO geoAction: geoActionDTOs){
            geoActions.put(geoAction.action_uuid, geoAction);
        }
    }

    /**
     * Changes the passed list in place and returns that same list; e.g. input [a, b, c] with held
     * group keys {b} comes back as the same list, now [a, c].
     */
    public IGenericList<String> removeGroupDuplicates(IGenericList<String> groupUuids){
        return removeKeysFrom(groupUuids, geoGroups.getKeys());
    }

    public IGenericList<String> removeGeoDuplicates(IGenericList<String> geoUuids){
        return removeKeysFrom(geoUuids, geos.getKeys());
    }

    public IGenericList<String> removeGeoObservationDuplicates(IGenericList<String> observationUuids){
        return removeKeysFrom(observationUuids, geoObservations.getKeys());
    }

    public IGenericList<String> removeGeoActionDuplicates(IGenericList<String> actionUuids){
        return removeKeysFrom(actionUuids, geoActions.getKeys());
    }

    /**
     * Iterates over the held keys rather than over the input, calling remove on the caller's list
     * once per key.
     */
    private static IGenericList<String> removeKeysFrom(IGenericList<String> uuids,
                                                     IGenericList<String> keys){
        for(String key: keys){
            uuids.remove(key);
        }

        return uuids;
    }

    public GroupDTO getGeoGroupFor(String uuid){
        return geoGroups.get(uuid);
    }

    public GeoDTO getGeoFor(String uuid){
        return geos.get(uuid);
    }

    public GeoObservationDTO getGeoObservationFor(String uuid){
        return geoObservations.get(uuid);
    }

    /**
     * Unlike the other getters, this one guards a null UUID and returns null before touching the
     * map.
     */
    public GeoActionDTO getGeoActionFor(String uuid){
        if(uuid == null){
            return null;
        }
        return geoActions.get(uuid);
    }

    /**
     * Replaces the maps with new ones instead of emptying them, so any reference to an old map
     * held elsewhere keeps its contents. The member, day key, label and timeline model are
     * untouched.
     */
    public void clear(){
        IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
        this.geoGroups = platformFactory.newMap(); this.geos = platformFactory.newMap();
        this.geoObservations = platformFactory.newMap(); this.geoActions = platformFactory.newMap();
    }
}
