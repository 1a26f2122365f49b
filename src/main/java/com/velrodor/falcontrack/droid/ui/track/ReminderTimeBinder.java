/*
 * Drives a reminder-time form of three EditText fields: day, time and repeat type. A click on a
 * field opens a PopupMenu built from the matching option list. The chosen item's id is its list
 * index, which the menu listeners map back to text. For day and time, the last option opens a date
 * or time picker, and the result reaches the controller through this binder's callbacks; other
 * options are reported to the controller by index. save and hasChanges hand the three current
 * field texts to the controller.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.app.TimePickerDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.falcontrack.controllers.DatePlacePickerController;
import com.velrodor.falcontrack.droid.R;

import java.util.Calendar;

final class ReminderTimeBinder implements
        TimePickerDialog.OnTimeSetListener, View.OnClickListener, DatePickerFragment.OnDateSelectedListener {

    LinearLayout reminderTimeContainer;
    private FragmentActivity activity;
    private EditText daySpinner;
    private EditText timeSpinner;
    private EditText repeatTypeSpinner;
    private IGenericList<String> timeOptions;
    private IGenericList<String> repeatOptions;
    private IGenericList<String> dayOptions;
    private DatePlacePickerController controller;
    /**
     * Each of the three fields sends its clicks to this binder's onClick, which tells them apart
     * by view id.
     */
    ReminderTimeBinder(View rootView,FragmentActivity activity,DatePlacePickerController controller){
        this.controller=controller;
        this.activity=activity;
        this.reminderTimeContainer=(LinearLayout)rootView.findViewById(R.id.messenger_compose_reminder_time_container);
        this.daySpinner=(EditText)rootView.findViewById(R.id.day_spinner);
        daySpinner.setOnClickListener(this);
        this.timeSpinner=(EditText)rootView.findViewById(R.id.time_spinner);
        this.timeSpinner.setOnClickListener(this);
        this.repeatTypeSpinner=(EditText)rootView.findViewById(R.id.repeat_type_spinner);
        this.repeatTypeSpinner.setOnClickListener(this);

    }

    /**
     * selectedLabels needs at least three entries: index 0 is the initial day text, 1 the time and
     * 2 the repeat type. Bind the options before any field is clicked, because onClick hands these
     * stored lists straight to showPopupMenu.
     */
    public final void bindOptions(IGenericList<String> dayOptions, IGenericList<String> timeOptions, IGenericList<String> repeatOptions, IGenericList<String> selectedLabels){
        this.daySpinner.setText(selectedLabels.get(0));
        this.timeSpinner.setText(selectedLabels.get(1));
        this.repeatTypeSpinner.setText(selectedLabels.get(2));
        this.dayOptions=dayOptions;
        this.timeOptions=timeOptions;
        this.repeatOptions=repeatOptions;
    }

    /**
     * Group id and item id are both the list index, and order 0 keeps insertion order. Example:
     * ["Today","Tomorrow","Pick date"] gives ids 0, 1 and 2.
     */
    private PopupMenu showPopupMenu(View v,IGenericList<String> items){
        PopupMenu popUp = new PopupMenu(activity, v);//pass the actual view who's click
        Menu menu = popUp.getMenu();
        int i = 0;
        while (i < items.size()) {
            menu.add(i, i, 0, items.get(i));
            i++;
        }
        popUp.show();
        return popUp;
    }

    @Override
    public void onClick(View v) {
        // Each click builds a new PopupMenu and a new listener holding it, so the listener can
        // dismiss that menu. Views with other ids are ignored.
        int id= v.getId();
        PopupMenu popUp;
        if (id == R.id.day_spinner) {
            popUp=showPopupMenu(v, this.dayOptions);
            popUp.setOnMenuItemClickListener(new DateSpinnerMenuListener(daySpinner, popUp,dayOptions,this));
        } else if (id == R.id.repeat_type_spinner) {
            popUp=showPopupMenu(v, this.repeatOptions);
            popUp.setOnMenuItemClickListener(new RepeatTypeMenuListener(repeatTypeSpinner, popUp, repeatOptions));

        } else if (id == R.id.time_spinner) {
            popUp=showPopupMenu(v,timeOptions);
            popUp.setOnMenuItemClickListener(new TimeSpinnerMenuListener(timeSpinner, popUp,timeOptions,this));
        }
    }

    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
        // Reached when the DatePickerFragment opened by the last day option reports a date; the
        // values are passed on unchanged.
        controller.onDateSelected(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Reached from the TimePickerDialog opened by the last time option, which gets this binder
        // as its listener.
        controller.onTimeSelected(hourOfDay,minute);
    }

    /**
     * Only replaces the field text; no menu opens and the controller is not told.
     */
    public void setDaySelection(String text) {
        daySpinner.setText(text);
    }

    public void setTimeSelection(String text) {
        timeSpinner.setText(text);
    }

    public void save() {
        // The controller receives the displayed texts, not option indices.
        controller.onSaveButtonClick(daySpinner.getText().toString(), timeSpinner.getText().toString(), repeatTypeSpinner.getText().toString());

    }

    public boolean hasChanges() {
        return controller.isChanged(daySpinner.getText().toString(), timeSpinner.getText().toString(), repeatTypeSpinner.getText().toString());
    }

    public void releaseViews() {
        // After this, activity is null, and the custom date and time pickers read it through
        // owner.activity.
        this.activity=null;
        ViewUtils.unbindReferences(this.daySpinner);
        ViewUtils.unbindReferences(this.timeSpinner);
        ViewUtils.unbindReferences(this.repeatTypeSpinner);
        ViewUtils.unbindReferences(this.reminderTimeContainer);
    }

    /**
     * Writes the chosen repeat text into the field and makes no controller call, so the repeat
     * choice reaches the controller only through save and hasChanges.
     */
    private static final class RepeatTypeMenuListener implements PopupMenu.OnMenuItemClickListener {
        private EditText repeatTypeSpinner;
        private PopupMenu popUp;
        private IGenericList<String> repeatOptions;

        RepeatTypeMenuListener(EditText repeatTypeSpinner,PopupMenu popUp,IGenericList<String> repeatOptions){
            this.repeatTypeSpinner=repeatTypeSpinner;
            this.popUp=popUp;
            this.repeatOptions=repeatOptions;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int index = item.getItemId();
            this.repeatTypeSpinner.setText(this.repeatOptions.get(index));
            popUp.dismiss();
            return false;
        }
    }

    private static final class TimeSpinnerMenuListener implements PopupMenu.OnMenuItemClickListener {
        private EditText timeSpinner;
        private PopupMenu popUp;
        private IGenericList<String> timeOptions;
        private ReminderTimeBinder owner;
        TimeSpinnerMenuListener(EditText timeSpinner,PopupMenu popUp,IGenericList<String> timeOptions, ReminderTimeBinder owner){
            this.timeSpinner=timeSpinner;
            this.popUp=popUp;
            this.timeOptions=timeOptions;
            this.owner=owner;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int index = item.getItemId();
            // The field first shows the chosen label, even for the custom-time option. It keeps
            // that label until setTimeSelection replaces it.
            timeSpinner.setText(this.timeOptions.get(index));
            popUp.dismiss();
            // the last option lets the user pick a custom time
            if (index == this.timeOptions.size() - 1) {
                // The picker opens at the current hour and minute; false selects 12-hour display.
                // Example: with 4 options, index 3 opens it and indices 0–2 go to
                // onPredefinedTimeItemClick.
                Calendar calendar = Calendar.getInstance();
                final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                final int minute = calendar.get(Calendar.MINUTE);
                TimePickerDialog timePickerDialog = new TimePickerDialog(owner.activity, owner, hour, minute,
                        false);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.setCanceledOnTouchOutside(true);
                timePickerDialog.show();
            } else {
                // The item id equals the option index given in showPopupMenu.
                owner.controller.onPredefinedTimeItemClick(item.getItemId());
            }
            return false;
        }
    }

    private static final class DateSpinnerMenuListener implements PopupMenu.OnMenuItemClickListener {
        private ReminderTimeBinder owner;
        private EditText daySpinner;
        private PopupMenu popUp;
        private IGenericList<String> dayOptions;
        DateSpinnerMenuListener(EditText daySpinner,PopupMenu popUp,IGenericList<String> dayOptions,ReminderTimeBinder owner){
            this.daySpinner=daySpinner;
            this.popUp=popUp;
            this.dayOptions=dayOptions;
            this.owner=owner;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int index = item.getItemId();
            daySpinner.setText(dayOptions.get(index));
            popUp.dismiss();
            // the last option lets the user pick a custom date
            if (index == dayOptions.size() - 1) {
                // The fragment is shown with an empty tag, and its listener is attached right
                // after show() is called.
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.show(owner.activity.getSupportFragmentManager(), "");
                datePickerFragment.setOnDateSelectedListener(owner);
            } else {
            	// Predefined day choices are reported by index; the field already holds their
            	// text.
            	owner.controller.onPredefinedDateItemClick(item.getItemId());
            }
            return false;
        }
    }

}
