/*
 * Shows a date picker dialog that opens on today's date and passes the chosen date to an optional
 * listener; the dialog reports back through onDateSet because this fragment is given to it as the
 * listener.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    /**
     * Null until setOnDateSelectedListener is called, and while it stays null onDateSet drops the
     * picked date.
     */
    private OnDateSelectedListener dateListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 (January is 0), which is what DatePickerDialog expects, so
        // listeners also receive zero-based months.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.dateListener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (dateListener != null) {
            dateListener.onDateSelected(year, month, day);
        }
    }
}
