/*
 * Stand-in for the place picker and autocomplete screens of the Google Places API for Android (which need Google
 * Play services and Google's servers): a form for a name, an address and a point. The point starts at the centre
 * of the bounds it was given, if any. OK answers RESULT_OK with the place, which PlacePicker.getPlace and
 * PlaceAutocomplete.getPlace read back; back answers RESULT_CANCELED. Declared in the app's manifest.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePickerActivity extends Activity {
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_LATITUDE = "place_latitude";
    static final String EXTRA_LONGITUDE = "place_longitude";
    static final String EXTRA_STATUS = "place_status";

    private EditText name;
    private EditText address;
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        name = field(form, "Name", InputType.TYPE_CLASS_TEXT);
        address = field(form, "Address", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitude = field(form, "Latitude", number);
        longitude = field(form, "Longitude", number);
        Intent intent = getIntent();
        if (savedInstanceState == null && intent.hasExtra(EXTRA_LATITUDE)) {
            latitude.setText(String.valueOf(intent.getDoubleExtra(EXTRA_LATITUDE, 0d)));
            longitude.setText(String.valueOf(intent.getDoubleExtra(EXTRA_LONGITUDE, 0d)));
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
            }
        });
        form.addView(ok);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    /** A place needs a point; without a name it is named by its address, or else by its point. */
    private void answer() {
        Double lat = parse(latitude, 90d);
        Double lng = parse(longitude, 180d);
        if (lat == null || lng == null) {
            return;
        }
        String placeName = name.getText().toString().trim();
        String placeAddress = address.getText().toString().trim();
        if (placeName.isEmpty()) {
            placeName = placeAddress.isEmpty() ? lat + ", " + lng : placeAddress;
        }
        Intent result = new Intent()
                .putExtra(EXTRA_NAME, placeName)
                .putExtra(EXTRA_ADDRESS, placeAddress)
                .putExtra(EXTRA_LATITUDE, lat.doubleValue())
                .putExtra(EXTRA_LONGITUDE, lng.doubleValue())
                .putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS);
        setResult(RESULT_OK, result);
        finish();
    }

    private static Double parse(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit) {
                return value;
            }
        } catch (NumberFormatException e) {
            // shown below
        }
        field.setError("a number from -" + (int) limit + " to " + (int) limit);
        return null;
    }

    static Place placeFrom(Intent result) {
        return new Place(result.getStringExtra(EXTRA_NAME), result.getStringExtra(EXTRA_ADDRESS),
                new LatLng(result.getDoubleExtra(EXTRA_LATITUDE, 0d), result.getDoubleExtra(EXTRA_LONGITUDE, 0d)));
    }

    static Status statusFrom(Intent result) {
        return result.getParcelableExtra(EXTRA_STATUS);
    }
}
