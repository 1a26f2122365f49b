/*
 * Shows a dialog where the user picks either a time or a place, and passes data both ways between
 * two on-screen panels and a DatePlacePickerController that uses this object as its view. The
 * constructor creates the controller and adds it to the host fragment's controller. show rebuilds
 * the dialog, wires a ReminderTimeBinder and a PlacePickerClickHandler to the inflated layout,
 * chooses the first panel to show, then starts and resumes the controller. The controller sends
 * labels and models back through the view setters, which write into those panels, so the setters
 * work only after show. hide releases the views, tears the controller down and dismisses the
 * dialog; the next show creates a new controller.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.controllers.DatePlacePickerController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IDatePlacePickerView;
import com.velrodor.messenger.sync.dtos.LocationDTO;

/**
 * Time/place picker dialog acting as the view for a DatePlacePickerController. One instance is
 * reused: each show builds a fresh dialog and fresh panels, and hide releases them.
 */
final class ReminderDialog extends ComparableObject implements View.OnClickListener, IDatePlacePickerView
{
    /**
     * Host fragment, also returned as the parent view; hide sets it to null, and that is how a
     * second hide call is detected.
     */
    private Fragment                fragment;
    private FragmentActivity        activity;
    private AlertDialog dialog;
    private RadioButton timeRadio;
    private RadioButton             placeRadio;
    private TextView                cancelButton;
    private TextView                saveButton;
    private TextView                deleteButton;
    /**
     * Both panels are rebuilt on every show; the setters, showTimeView and showPlaceView all read
     * them.
     */
    private ReminderTimeBinder      timePanel;
    private PlacePickerClickHandler placePanel;

    /**
     * Null from hide until the next show; onClick and show both check for this.
     */
    private DatePlacePickerController pickerController;

    /**
     * The fragment must be attached and must implement IView, because setupController casts it and
     * asks it for its controller.
     */
    ReminderDialog(Fragment fragment)
    {
        this.fragment = fragment;
        this.activity = fragment.getActivity();

        setupController();
    }

    /**
     * onCreate runs before the controller is added to the host's controller through
     * addFragmentController.
     */
    private void setupController()
    {
        this.pickerController = new DatePlacePickerController(this);
        this.pickerController.onCreate();
        this.getParentView().getController().addFragmentController(pickerController);
    }


    /**
     * show takes the fragment again because hide clears fragment and activity.
     */
    final void show(Fragment fragment)
    {
        this.fragment = fragment;
        this.activity = fragment.getActivity();

        if (this.pickerController == null)
            setupController();

        this.dialog = new AlertDialog.Builder(this.activity).create();
        // Inflated with a null parent because the dialog supplies the container through setView.
        View reminderView = this.activity.getLayoutInflater().inflate(R.layout.messenger_compose_reminder_view, null);

        this.timeRadio = (RadioButton) reminderView.findViewById(R.id.messenger_compose_reminder_checkbox_time);
        this.placeRadio = (RadioButton) reminderView.findViewById(R.id.messenger_compose_reminder_checkbox_place);
        RadioGroup radioGrp = (RadioGroup) reminderView.findViewById(R.id.messenger_compose_reminder_radio_group);
        radioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.messenger_compose_reminder_checkbox_time)
                    ReminderDialog.this.showTimeView();
                else if (checkedId == R.id.messenger_compose_reminder_checkbox_place)
                    ReminderDialog.this.showPlaceView();
            }
        });

        // The panels are built after the controller is sure to exist, since the time panel is
        // handed that controller.
        this.timePanel = new ReminderTimeBinder(reminderView, this.activity, this.pickerController);
        this.placePanel = new PlacePickerClickHandler(reminderView, this.fragment, this.activity);
        this.cancelButton = (TextView) reminderView.findViewById(R.id.messenger_compose_reminder_cancel);
        this.cancelButton.setOnClickListener(this);

        this.saveButton = (TextView) reminderView.findViewById(R.id.messenger_compose_reminder_save);
        this.saveButton.setOnClickListener(this);

        this.deleteButton = (TextView) reminderView.findViewById(R.id.messenger_compose_reminder_delete);
        this.deleteButton.setOnClickListener(this);

        this.dialog.setView(reminderView);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();

        // Delete stays hidden unless an existing place or time change is found. A stored place
        // takes priority over time changes. When neither exists, no radio is checked here and
        // neither show method runs, so the layout's default visibility stays in effect.
        this.deleteButton.setVisibility(View.GONE);

        if (this.placePanel.hasPlace())
        {
            this.deleteButton.setVisibility(View.VISIBLE);

            this.timeRadio.setChecked(false);
            this.placeRadio.setChecked(true);
            this.showPlaceView();
        }
        else if (this.timePanel.hasChanges())
        {
            this.deleteButton.setVisibility(View.VISIBLE);

            this.timeRadio.setChecked(true);
            this.placeRadio.setChecked(false);
            this.showTimeView();
        }

        // Start and resume come after the dialog is visible; hide undoes them in reverse order.
        this.pickerController.onStart();
        this.pickerController.onResume();
    }

    @Override
    public void hide()
    {
        if (this.fragment == null) return;
        this.fragment = null;
        this.activity = null;

        ViewUtils.unbindReferences(this.cancelButton);
        ViewUtils.unbindReferences(this.saveButton);
        ViewUtils.unbindReferences(this.deleteButton);
        ViewUtils.unbindReferences(this.timeRadio);
        ViewUtils.unbindReferences(this.placeRadio);

        if (this.timePanel != null)
            this.timePanel.releaseViews();
        if (this.placePanel != null)
            this.placePanel.release();

        if (this.pickerController != null)
        {
            // The controller is stopped in reverse of start/resume. Clearing it makes onClick
            // ignore late clicks and makes show create a new one.
            this.pickerController.onPause();
            this.pickerController.onStop();
            this.pickerController.onDestroy();
            this.pickerController = null;
        }

        // dialog is not cleared, so this dismisses the dialog from the latest show.
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    @Override
    public void setSelectedDayLabel(String label2Set)
    {
        this.timePanel.setDaySelection(label2Set);
    }

    @Override
    public void setSelectedTimeLabel(String label2Set)
    {
        this.timePanel.setTimeSelection(label2Set);
    }

    @Override
    public void showMessage(String message)
    {
        // Needs activity, which is set only between show and hide.
        Toast.makeText(this.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public IView getParentView()
    {
        // Throws ClassCastException if the fragment does not implement IView; returns null after
        // hide.
        return (IView) this.fragment;
    }

    @Override
    public Presenter<?> getController()
    {
        return this.pickerController;
    }

    /**
     * Equality and hashing are identity-based, coming from Object.
     */
    @Override
    public boolean isEqualsTo(IComparableObject another)
    {
        return equals(another);
    }

    @Override
    public int hashOfObject()
    {
        return hashCode();
    }

    @Override
    public void setDateModel(IGenericList<String> daysLabelList, IGenericList<String> timeLabelList, IGenericList<String> repeatLabelList, IGenericList<String> selectedLabels)
    {
        this.timePanel.bindOptions(daysLabelList, timeLabelList, repeatLabelList, selectedLabels);
    }

    @Override
    public void setPlaceModel(LocationDTO location, String addressString)
    {
        this.placePanel.setPlace(location, addressString);
    }

    /**
     * The two panels are exclusive: making one visible hides the other.
     */
    final void showTimeView()
    {
        this.timePanel.reminderTimeContainer.setVisibility(View.VISIBLE);
        this.placePanel.placeInput.setVisibility(View.GONE);
    }

    final void showPlaceView()
    {
        this.timePanel.reminderTimeContainer.setVisibility(View.GONE);
        this.placePanel.placeInput.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View clickedView)
    {
        // Ignores clicks that arrive after hide.
        if (this.pickerController == null)
            return;

        switch (clickedView.getId())
        {
            case R.id.messenger_compose_reminder_cancel:
            {
                this.pickerController.onCancelButtonClick();
                break;
            }

            case R.id.messenger_compose_reminder_delete:
            {
                this.pickerController.onDeleteButtonClick();
                break;
            }

            case R.id.messenger_compose_reminder_save:
            {
                // Which save runs depends on whether the time container is visible, not on which
                // radio is checked.
                if (this.timePanel.reminderTimeContainer.getVisibility() == View.VISIBLE)
                    this.timePanel.save();
                else
                    this.placePanel.saveWithPlace(this.pickerController);

                break;
            }
        }
    }

    /**
     * placePanel exists only after the first show; hide releases it but does not null it.
     */
    final void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        this.placePanel.handleActivityResult(requestCode, resultCode, data);
    }
}
