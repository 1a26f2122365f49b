/*
 * Backs the screen where the user chooses until when, or until which place, location sharing runs.
 * onCreate builds the option lists and restores the last saved date, time and repeat labels and
 * end time, but only when a saved end time and the stored label string both exist.
 * onDependenciesResolved then pushes the labels and models to the view. Clicks adjust the single
 * selectedCalendar, and the two save handlers write either a time-based or a place-based limit
 * into the user's sharing configuration, which saveConfigAndClose persists before notifying the
 * parent UserTrackSettingsController and removing this fragment.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.falcontrack.views.IDatePlacePickerView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class DatePlacePickerController extends Presenter<IDatePlacePickerView> {

    /**
     * The option lists are ordered. The index of a repeat label is stored as the sharing
     * frequency, and the time presets' positions map to fixed minutes in
     * onPredefinedTimeItemClick.
     */
    private IGenericList<String> dateOptions;
    private IGenericList<String> timeOptions;
    private IGenericList<String> repeatOptions;
    /**
     * Holds the three labels (date, time, repeat) given to the view as the current choice, either
     * restored from storage or the first option of each list.
     */
    private IGenericList<String> selectedValues;
    private String selectedDate;
    private String selectedTime;
    private String selectedRepeat;
    /**
     * The moment sharing ends. Every date and time handler writes into it, and the time-based save
     * stores its millis.
     */
    private ICalendar selectedCalendar;

    public DatePlacePickerController(IDatePlacePickerView aViewHandler) {
        super(aViewHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dateOptions = mMobilePlatformFactory.newList();
        dateOptions.add("Today");
        dateOptions.add("Tomorrow");
        dateOptions.add("Next Week");
        dateOptions.add("Pick a date...");
        timeOptions = mMobilePlatformFactory.newList();
        timeOptions.add("Morning (8:00 AM)");
        timeOptions.add("Afternoon (1:00 PM)");
        timeOptions.add("Evening (6:00 PM)");
        timeOptions.add("Night (8:00 PM)");
        timeOptions.add("Pick a time...");
        repeatOptions = mMobilePlatformFactory.newList();
        repeatOptions.add("Does not repeat");
        repeatOptions.add("Daily");
        repeatOptions.add("Weekly");
        repeatOptions.add("Monthly");
        repeatOptions.add("Yearly");
        selectedCalendar = CalendarResolver.getInstance().newCalendar();
        // Starts at today's date with the time part removed.
        selectedCalendar.setDateTime(selectedCalendar.getDateWithOutTime());
        final LocationSharingConfigDTO sharingConfig = getUserModel().getLocationSharingConfiguration();
        // The saved labels are restored only when a saved end time also exists. A place-based
        // limit has an end time of 0, so it falls back to the defaults.
        if (sharingConfig.shareTillTimeInMillis > 0) {
            final KeyValueStore store = KeyValueStore.getInstance();
            final String TRACK_CONFIG = store.getString("Flag_TRACK_CONFIG", null);
            if (TRACK_CONFIG != null) {
                // Split on the same separator the time-based save joins with; for example,
                // "Tomorrow!~*~!Evening (6:00 PM)!~*~!Weekly" gives the date, time and repeat
                // labels in that order. At least three parts are read.
                selectedValues = mStringUtils.splitXWithY(TRACK_CONFIG, "!~*~!");
                // Restore the saved configuration
                selectedDate = selectedValues.get(0);
                selectedTime = selectedValues.get(1);
                selectedRepeat = selectedValues.get(2);
                selectedCalendar.setDateTimeMillis(sharingConfig.shareTillTimeInMillis);
                return;
            }
        }
        // Default configuration
        selectedDate = dateOptions.get(0);
        selectedTime = timeOptions.get(0);
        selectedRepeat = repeatOptions.get(0);
        selectedValues = mMobilePlatformFactory.newList();
        selectedValues.add(selectedDate);
        selectedValues.add(selectedTime);
        selectedValues.add(selectedRepeat);
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // After a restored configuration the restored time is kept and only its label is shown;
        // otherwise the first time preset is applied before the view gets its models.
        final LocationSharingConfigDTO sharingConfig = getUserModel().getLocationSharingConfiguration();
        if (sharingConfig.shareTillTimeInMillis > 0 &&
                selectedCalendar.getDateTimeMillis() == sharingConfig.shareTillTimeInMillis) {
            getView().setSelectedTimeLabel(selectedCalendar.getDateTimeLabel("hh:mm a"));
        } else {
            onPredefinedTimeItemClick(0);
        }
        // The models carry selectedValues, so the view starts with the restored or default labels
        // selected.
        getView().setDateModel(dateOptions, timeOptions, repeatOptions, selectedValues);
        getView().setPlaceModel(sharingConfig.shareTillLocation, sharingConfig.placeLabel);
    }

    /**
     * True when any of the three labels differs from those last saved or restored, and false only
     * when all three match.
     */
    public boolean isChanged(final String date, final String time, final String repeat) {
        return !(
                mStringUtils.areXAndYEqual(date, selectedDate) &&
                        mStringUtils.areXAndYEqual(time, selectedTime) &&
                        mStringUtils.areXAndYEqual(repeat, selectedRepeat)
        );
    }

    /**
     * Position 0 (Today), and any position other than 1 or 2 including "Pick a date...", adds no
     * days. The calendar is rebuilt from the current moment, so Next Week is now plus 7 days, and
     * the time is then reset to the 8:00 AM preset.
     */
    public void onPredefinedDateItemClick(int position) {
        int daysToAdd = 0;
        switch (position) {
            case 1:
                daysToAdd = 1;
                break;
            case 2:
                daysToAdd = 7;
                break;
        }
        selectedCalendar = CalendarResolver.getInstance().newCalendar();
        selectedCalendar.addDaysOfMonth(daysToAdd);
        getView().setSelectedDayLabel(selectedCalendar.getDateTimeLabel("MMMM dd"));
        onPredefinedTimeItemClick(0);
    }

    /**
     * Changes only the date fields of the current calendar and then, like the preset dates, resets
     * the time to the 8:00 AM preset.
     */
    public void onDateSelected(int year, int month, int day) {
        selectedCalendar
                .setYear(year)
                .setMonth(month)
                .setDayOfMonth(day);
        getView().setSelectedDayLabel(selectedCalendar.getDateTimeLabel("MMMM dd"));
        onPredefinedTimeItemClick(0);
    }

    /**
     * Positions map to minutes after midnight: 0 is 480 (8 × 60, 8:00 AM), 1 is 780 (1:00 PM), 2
     * is 1080 (6:00 PM) and 3 is 1200 (8:00 PM). Any other position, such as "Pick a time...",
     * leaves the value at 0.
     */
    public void onPredefinedTimeItemClick(int position) {
        int timeInMinutes = 0;
        switch (position) {
            case 0:
                timeInMinutes = 480;
                break;
            case 1:
                timeInMinutes = 780;
                break;
            case 2:
                timeInMinutes = 1080;
                break;
            case 3:
                timeInMinutes = 1200;
                break;
        }
        selectedCalendar.setMinutes(timeInMinutes);
        getView().setSelectedTimeLabel(selectedCalendar.getDateTimeLabel("hh:mm a"));
    }

    /**
     * Converts to the same minutes-of-day value the presets use; for example, 14:30 gives 14 × 60
     * + 30 = 870, shown as "02:30 PM".
     */
    public void onTimeSelected(int hours, int minutes) {
        selectedCalendar.setMinutes((hours * 60) + minutes);
        getView().setSelectedTimeLabel(selectedCalendar.getDateTimeLabel("hh:mm a"));
    }

    public void onSaveButtonClick(final String date, final String time, final String repeat) {
        final LocationSharingConfigDTO sharingConfig = getUserModel().getLocationSharingConfiguration();
        final ICalendar nowCalendar = CalendarResolver.getInstance().newCalendar();
        final long nowMillis = nowCalendar.getDateTimeMillis();
        // Uses the frequency chosen for this save. A past time is accepted when that frequency is
        // not 0.
        if (selectedCalendar.getDateTimeMillis() < nowMillis &&
                repeatOptions.indexOf(repeat) == 0) {
            getView().showMessage("Choose future date/time");
            return;
        }
        // Only a save that passes the check updates the remembered labels that isChanged compares
        // against.
        selectedDate = date;
        selectedTime = time;
        selectedRepeat = repeat;
        sharingConfig.shareTillTimeInMillis = selectedCalendar.getDateTimeMillis();
        // The frequency is the repeat label's position, so "Weekly" stores 2. The place fields are
        // cleared, just as the place save zeroes the end time, so only one kind of limit is set.
        sharingConfig.sharingFrequency = repeatOptions.indexOf(selectedRepeat);
        sharingConfig.shareTillLocation = null;
        sharingConfig.placeLabel = null;
        // Joined with the separator that onCreate splits on, so the labels can be restored the
        // next time the screen opens.
        final StringBuilder sb = new StringBuilder()
                .append(selectedDate)
                .append("!~*~!")
                .append(selectedTime)
                .append("!~*~!")
                .append(selectedRepeat);
        KeyValueStore.getInstance().putString("Flag_TRACK_CONFIG", sb.toString());
        saveConfigAndClose(sharingConfig);
    }

    public void onSaveButtonClick(double latitude, double longitude, String label) {
        final LocationDTO location = new LocationDTO();
        location.latitude = latitude;
        location.longitude = longitude;
        double distance = LocationUtil.distanceBetween(location, LocationTracker.getInstance().getCurrentLocation());
        // A target closer than 200 to the current location (meters, per the message) is refused; a
        // distance of exactly 200 is accepted.
        if (distance < 200.0) {
            getView().showMessage("Choose a location 200m away from your location");
            return;
        }
        final LocationSharingConfigDTO sharingConfig = getUserModel().getLocationSharingConfiguration();
        sharingConfig.shareTillLocation = location;
        sharingConfig.placeLabel = label;
        // Zeroing the end time means onCreate will not restore the time labels next time. The
        // stored labels and the frequency are left as they are.
        sharingConfig.shareTillTimeInMillis = 0;
        saveConfigAndClose(sharingConfig);
    }

    /**
     * Removes the stored labels and resets every field of the sharing configuration before saving
     * it.
     */
    public void onDeleteButtonClick() {
        KeyValueStore.getInstance().remove("Flag_TRACK_CONFIG");
        final LocationSharingConfigDTO sharingConfig = getUserModel().getLocationSharingConfiguration();
        sharingConfig.shareTillLocation = null;
        sharingConfig.shareTillTimeInMillis = 0;
        sharingConfig.sharingFrequency = 0;
        sharingConfig.placeLabel = null;
        saveConfigAndClose(sharingConfig);
    }

    /**
     * Closes without changing or saving the configuration.
     */
    public void onCancelButtonClick() {
        ((UserTrackSettingsController) mParentController).removeFragmentController(this);
        getView().hide();
    }

    /**
     * Persists the user's sharing configuration through the user model, passes the edited object
     * to the parent, then detaches and hides this screen. The parent must be a
     * UserTrackSettingsController, because it is cast to one.
     */
    private void saveConfigAndClose(final LocationSharingConfigDTO sharingConfig) {
        getUserModel().saveLocationSharingConfiguration();
        final UserTrackSettingsController parentController = (UserTrackSettingsController) mParentController;
        parentController.onTrackConfigurationChanged(sharingConfig);
        parentController.removeFragmentController(this);
        getView().hide();
    }

    private static FTUserModel getUserModel() {
        return (FTUserModel) MessengerFactory.getInstance().getUserModel();
    }
}
