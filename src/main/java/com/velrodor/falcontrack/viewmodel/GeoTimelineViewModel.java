/*
 * Converts one day's geo events into timeline rows. Each row gets a title made of the member name,
 * the action or observation text, and the time of day in a coloured span. Below that come a group
 * label line and a place line with an optional distance. Related action, observation, group and
 * geo records are looked up through the day's meta model. The memberModel field is used only in a
 * console print.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.locale.Resource;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.geofence.DayTxnModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoModel;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GeoActionDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class GeoTimelineViewModel {
    /**
     * Static icon resources shared by every row built here.
     */
    private static final Resource beenHereResource = new Resource(R.drawable.ic_beenhere_black_18dp, "ic_beenhere_black_18dp", "drawable");
    private static final Resource stopCircleResource = new Resource(R.drawable.ic_stop_circle_outline_black_48dp, "ic_stop_circle_outline_black_48dp", "drawable");
    private static final Resource warningResource = new Resource(R.drawable.ic_kid_timeline_warning, "ic_kid_timeline_warning", "drawable");
    private static final Resource redCircleResource = new Resource(R.drawable.activity_red_circle, "activity_red_circle", "drawable");
    private static final Resource greenCircleResource = new Resource(com.velrodor.messenger.droid.R.drawable.activity_green_circle_profile_pic, "activity_green_circle_profile_pic", "drawable");

    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    private IStringUtils stringUtils = platformFactory.getStringUtils();
    private TrackMemberModel memberModel;

    public GeoTimelineViewModel() {
    }

    /**
     * Builds one row per event, in event order. Each row's sortKey is the event's observation
     * time, and each row keeps a reference to the day it came from.
     */
    public IGenericList<TimelineActivityModel> applyModel(TrackMemberModel memberModel, DayTxnModel dayTxnModel) {
        this.memberModel = memberModel;
        IGenericList<TimelineActivityModel> modelIGenericList = platformFactory.newList();
        for (GeoEventDTO eventDTO : dayTxnModel.getEvents()) {
            String displayText;
            ISpannableStringBuilder titleText = null;
            int observation = eventDTO.observation;

            // An action label, when the event has an action, takes precedence over any observation
            // text.
            if (dayTxnModel.dayMetaModel.getGeoActionFor(eventDTO.action_uuid) != null) {
                GeoActionDTO actionDTO = dayTxnModel.dayMetaModel.getGeoActionFor(eventDTO.action_uuid);
                displayText = actionDTO.action_label;
                titleText = toSpannableText(memberDisplayName(dayTxnModel.member))
                        .appendString(" ").appendString(displayText);
            } else {
                GeoObservationDTO geoObs = dayTxnModel.dayMetaModel.getGeoObservationFor(eventDTO.geo_observation_uuid);
                GeoActionDTO geoActionDTO = dayTxnModel.dayMetaModel.getGeoActionFor(eventDTO.action_uuid);
                // Observation codes: 1 means entered and 2 means left, either one overridden by an
                // action label if present. 4 is a distance, so "1500" becomes "1500m. away". 64 is
                // a visit count. Any other code leaves only the name followed by " at " and the
                // time.
                switch (geoObs.observation) {
                    case 1:
                        displayText = "Entered";
                        if (geoActionDTO != null)
                            displayText = geoActionDTO.action_label;
                        break;
                    case 2:
                        displayText = "Left";
                        if (geoActionDTO != null)
                            displayText = geoActionDTO.action_label;
                        break;
                    case 4:
                        displayText = formatDistance(stringUtils.parseInt(eventDTO.observation_value)) + "m. away";
                        break;
                    case 64:
                        displayText = "Visited " + eventDTO.observation_value + " times";
                        break;
                    default:
                        displayText = "";
                }
                titleText = toSpannableText(memberDisplayName(dayTxnModel.member))
                        .appendString(" ").appendString(displayText);
            }
            long obsTime = eventDTO.observation_time;
            IDateTime dateTime = PlatformFactoryLocator.getPlatformFactory().newDateTime(obsTime);
            String eventTime = CalendarResolver.getInstance().newCalendar(dateTime).getDateTimeLabel("h:mm a");
            titleText = titleText.appendString(" at ").appendString(eventTime);
            // indexOf finds the first occurrence of the time text, and the colour and style spans
            // are placed over that stretch.
            int startIndex = titleText.indexOf(eventTime);
            int endIndex = startIndex + stringUtils.lengthOf(eventTime);
            titleText.setForegroundColorSpan("#009688", startIndex, endIndex);
            titleText.setStyleSpan(0, startIndex, endIndex);

            GroupDTO memberGroupDTO = dayTxnModel.dayMetaModel.getGeoGroupFor(eventDTO.group_uuid);
            // Falls back to fixed text when the event's group is not found.
            ISpannableStringBuilder groupInfoText = toSpannableText(memberGroupDTO == null ? "no group info" : memberGroupDTO.group_label);
            GeoDTO geo = eventDTO == null ? null : dayTxnModel.dayMetaModel.getGeoFor(eventDTO.geo_uuid);
            // Prefers the geo record's label and falls back to the label stored on the event.
            ISpannableStringBuilder placeInfoText = toSpannableText(geo == null ? (eventDTO == null ? "no place info" : eventDTO.geo_label) : geo.geo_label);
            String distanceText = "";
            if (eventDTO != null) {
                // distance from the observed location to the geo
                if (eventDTO.observed_distance_delta <= 0 && eventDTO.observation_location != null && geo != null) {
                    // The computed distance is written back into the event, so later passes over
                    // the same event reuse it.
                    eventDTO.observed_distance_delta = GeoModel.getInstance().getDistanceTo(eventDTO.observation_location, geo);
                }
                // Above 200, the distance is shown in km: 250 becomes 0.25, which is kept to one
                // decimal, while 1500 becomes 1.5, which is rounded off. From 1 to 200 it stays in
                // metres, and 0 or less adds nothing.
                if (eventDTO.observed_distance_delta > 200L) {
                    float kmValue = (((float) eventDTO.observed_distance_delta) / 1000);
                    String kmDisplayText = formatDistance(kmValue) + "km";
                    distanceText = " (" + kmDisplayText + " away)";

                } else if (eventDTO.observed_distance_delta > 0) {
                    String meterValueText = formatDistance(eventDTO.observed_distance_delta) + "meters";
                    distanceText = " (" + meterValueText + " away)";
                }
            }
            if (stringUtils.lengthOf(distanceText) > 0) {
                placeInfoText.appendString(distanceText);
            }

            // Every row gets the same four icons; only the three text lines differ.
            TimelineActivityModel timelineActivityModel = new TimelineActivityModel(greenCircleResource, beenHereResource, greenCircleResource, stopCircleResource, titleText, groupInfoText, placeInfoText);
            timelineActivityModel.sortKey = eventDTO.observation_time;
            timelineActivityModel.belongsTo = dayTxnModel;

            modelIGenericList.add(timelineActivityModel);
        }
        return modelIGenericList;
    }

    /**
     * A null string becomes an empty builder rather than failing.
     */
    private static ISpannableStringBuilder toSpannableText(String text) {
        if (text == null) {
            text = "";
        }
        return MobilePlatformFactoryLocator.getMobilePlatformFactory().newSpannableStringBuilder().appendString(text);
    }

    /*
     * Distances of 1 or more are rounded off; smaller ones keep one decimal place.
     */
    private static String formatDistance(float distance) {
        INumberUtils numberUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getNumberUtils();
        return numberUtils.formatFloat((distance < 1.0f) ? distance : (numberUtils.roundOffFloat(distance)), "#.#");
    }

    /**
     * Falls back to the mobile number when the display name is null or empty, and always prints a
     * debug line first.
     */
    private String memberDisplayName(MemberDTO member) {
        System.out.println("DayModelDebug : txn : " + memberModel);

        String displayText = member.member_display_name;
        if (stringUtils.isNullOrEmpty(member.member_display_name))
            displayText = member.member_mobile;
        return displayText;
    }
}
