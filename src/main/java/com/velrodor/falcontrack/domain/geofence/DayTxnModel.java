/*
 * Collects a member's geo events for one day, keeping them both in add order and grouped by
 * observation number. Equality and hashing use only the member, the day label and the day key,
 * never the events. Two instances for the same day and member therefore compare equal whatever
 * events they hold.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class DayTxnModel extends ComparableObject {
    public long dayKeyForSorting;
    public String dayLabelForDisplayAndFiltering;
    public DayMetaModel dayMetaModel;
    public MemberDTO member;

    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    private IGenericList<GeoEventDTO> events = platformFactory.newList();
    /**
     * Keyed by each event's observation number; each value list is created on the first event for
     * that number.
     */
    private IGenericMap<Integer, IGenericList<GeoEventDTO>> eventsByObservation = platformFactory.newMap();

    public void setMember(MemberDTO member) {
        System.out.println("MemberInjectDebug : "+this+" inject for "+member);
        this.member = member;
    }

    public void addEvent(GeoEventDTO event){
        System.out.println("MemberInjectDebug : "+this+" add for "+member);
        this.events.add(event);

        //event by observation
        IGenericList<GeoEventDTO> observationEvents = eventsByObservation.get(event.observation);
        if(observationEvents == null){
            observationEvents = platformFactory.newList();
            eventsByObservation.put(event.observation, observationEvents);
        }
        observationEvents.add(event);
    }

    public IGenericList<GeoEventDTO> getEvents(){
        return this.events;
    }

    /**
     * Returns null, not an empty list, for an observation that has no events.
     */
    public IGenericList<GeoEventDTO> getEventsOf(int observation){
        return eventsByObservation.get(observation);
    }

    public boolean isEmpty() {
        return this.events == null || this.events.size() == 0 ;
    }

    /**
     * Uses the "dd MMM yyyy" pattern on both sides, so the comparison works at day granularity
     * only.
     */
    public boolean isToday() {
        String dayCalendarLabel = CalendarResolver.getInstance().newCalendar(dayKeyForSorting)
                .getDateTimeLabel("dd MMM yyyy");
        String todayDayLabel = CalendarResolver.getInstance().newCalendar().getDateTimeLabel("dd MMM yyyy");
        return todayDayLabel.equals(dayCalendarLabel);
    }

    /**
     * Empties in place, so the list returned by getEvents is emptied too, while bucket lists
     * already returned by getEventsOf keep their events.
     */
    public void clear(){
        System.out.println("MemberInjectDebug : "+this+" clear for "+member);
        this.events.clear();
        this.eventsByObservation.clear();
    }

    @Override
    public boolean isEqualsTo(IComparableObject other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        DayTxnModel that = (DayTxnModel) other;

        if (dayKeyForSorting != that.dayKeyForSorting) return false;
        if (member != null ? !member.equals(that.member) : that.member != null) return false;
        return dayLabelForDisplayAndFiltering != null ? dayLabelForDisplayAndFiltering.equals(that.dayLabelForDisplayAndFiltering) : that.dayLabelForDisplayAndFiltering == null;
    }

    @Override
    public int hashOfObject() {
        int result = member != null ? member.hashCode() : 0;
        result = 31 * result + (dayLabelForDisplayAndFiltering != null ? dayLabelForDisplayAndFiltering.hashCode() : 0);
        // Folds the 64-bit day key into 32 bits by XOR-ing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (dayKeyForSorting ^ (dayKeyForSorting >>> 32));
        return result;
    }
}
