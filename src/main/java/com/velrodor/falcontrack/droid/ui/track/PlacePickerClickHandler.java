/*
 * Handles taps on the reminder place field and collects the chosen location for saving. With
 * nothing chosen, a tap opens fullscreen Places Autocomplete; once a place or a preset location
 * exists, it opens the Place Picker around it. The host fragment must pass its activity results to
 * handleActivityResult. An autocomplete result leads straight into the picker, and a picker result
 * becomes the selected place. saveWithPlace gives the controller coordinates and a name, using a
 * picked Place before a preset LocationDTO.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.falcontrack.controllers.DatePlacePickerController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.sync.dtos.LocationDTO;

final class PlacePickerClickHandler implements View.OnClickListener
{
    EditText placeInput;
    private Fragment fragment;
    private FragmentActivity activity;

    /**
     * These request codes tell the two results apart in handleActivityResult, so they must not
     * clash with other codes the fragment uses.
     */
    private final int requestAutocomplete = 1000;
    private final int requestPlacePicker = 1001;

    /**
     * selectedPlace comes from the picker and selectedLocation from setPlace; either one counts
     * for hasPlace.
     */
    private Place selectedPlace;
    private LocationDTO selectedLocation;

    PlacePickerClickHandler(View root, Fragment fragment, FragmentActivity activity)
    {
        this.fragment = fragment;
        this.activity = activity;

        placeInput = (EditText) root.findViewById(R.id.messenger_compose_reminder_place_container);

        placeInput.setOnClickListener(this);
    }

    /**
     * Prefills the field from an existing location. If no Place is picked later, this text is
     * saved as the name.
     */
    public void setPlace(LocationDTO location, String name)
    {
        placeInput.setText(name);
        this.selectedLocation = location;
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.messenger_compose_reminder_place_container)
        {
            try
            {
                //If nothing is selected yet start autocomplete, else the place picker.
                if(this.selectedPlace == null && this.selectedLocation == null)
                {
                    AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().setTypeFilter(2).build();
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).setFilter(typeFilter).build(activity);
                    fragment.startActivityForResult(intent, requestAutocomplete);
                }
                else
                {
                    // A picked Place takes priority over the preset location. The bounds are a
                    // single point, so the picker opens centred on that anchor.
                    LatLng anchor = this.selectedPlace == null ? new LatLng(this.selectedLocation.latitude, this.selectedLocation.longitude) : this.selectedPlace.getLatLng();
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    builder.setLatLngBounds(new LatLngBounds(anchor, anchor));
                    Intent intent = builder.build(activity);
                    fragment.startActivityForResult(intent, requestPlacePicker);
                }
            }
            catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Example: with no Place picked but a location preset by setPlace, the controller receives
     * that location's coordinates and the current field text, which may have been edited.
     */
    final void saveWithPlace(DatePlacePickerController controller)
    {
        if(hasPlace())
        {
            if(this.selectedPlace != null)
            {
                LatLng position = this.selectedPlace.getLatLng();
                CharSequence name = this.selectedPlace.getName();
                controller.onSaveButtonClick(position.latitude, position.longitude, name.toString());
            }
            else
            {
                controller.onSaveButtonClick(this.selectedLocation.latitude, this.selectedLocation.longitude, placeInput.getText().toString());
            }
        }
        else
        {
            controller.getView().showMessage("Please select a location.");
        }
    }

    final boolean hasPlace()
    {
        return this.selectedPlace != null || this.selectedLocation != null;
    }

    /**
     * Call this only after the last activity result, because onClick and handleActivityResult use
     * fragment and activity.
     */
    public void release()
    {
        fragment = null;
        activity = null;
        ViewUtils.unbindReferences(placeInput);
    }

    final void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == requestAutocomplete)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // The autocomplete Place is not stored. It only sets the picker's bounds, so the
                // selection always comes from the picker result.
                Place place = PlaceAutocomplete.getPlace(activity, data);
                try
                {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    builder.setLatLngBounds(new LatLngBounds(place.getLatLng(), place.getLatLng()));
                    Intent intent = builder.build(activity);
                    fragment.startActivityForResult(intent, this.requestPlacePicker);
                }
                catch (GooglePlayServicesRepairableException e) {
                    int errorCode = e.getConnectionStatusCode();
                    GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0);
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    Toast.makeText(activity, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
                }
            }
            else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(activity, data);
                Log.i("PlaceRulePicker", status.getStatusMessage());

            }
        }
        else if (requestCode == requestPlacePicker)
        {
            if (resultCode == Activity.RESULT_OK) {
                // A successful pick replaces any earlier Place and the field text. Other result
                // codes leave both unchanged.
                this.selectedPlace = PlacePicker.getPlace(activity, data);
                CharSequence name = selectedPlace.getName();
                placeInput.setText(name);
            }
            else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(activity, data);
                Log.i("PlaceRulePicker", status.getStatusMessage());

            }
        }
    }
}
