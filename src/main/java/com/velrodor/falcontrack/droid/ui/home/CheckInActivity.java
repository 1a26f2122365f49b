/*
 * A screen for checking in at a place, driven by CheckInController through ICheckInView. The
 * controller toggles headers, lists, labels, dialogs and progress. The activity sends user events
 * back to it: search text, the clear cross, taps on saved or current locations, picks among Google
 * place results, and choices in the confirmation dialog. A picked Google result takes three steps:
 * a row tap gives a position, the place id from that row is looked up asynchronously, and
 * onPlaceResult turns the Place into a name, an address and a VanilaLocation for the controller.
 * Each lifecycle callback is passed on to GooglePlaceService after the matching super call.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.droid.text.AfterTextChangeWatcher;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.CheckInController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.GooglePlaceService;
import com.velrodor.falcontrack.droid.services.LocationUpdateService;
import com.velrodor.falcontrack.droid.util.RecyclerItemTouchListener;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.views.ICheckInItemBindView;
import com.velrodor.falcontrack.views.ICheckInView;

import java.util.ArrayList;

public class CheckInActivity
        extends VanilaAppCompatActivity
        implements View.OnClickListener, GooglePlaceService.PlaceInfoResultCallback, RecyclerItemTouchListener.OnItemClickListener, ICheckInView {

    /**
     * This is set from the base activity's mController in onCreateController and cleared in
     * onDestroy. Calls that reach the controller after destruction therefore meet null.
     */
    CheckInController controller;
    private GooglePlaceService googlePlaceService;
    private TextView toolbarTitle;

    private EditText placeSearchField;
    private ImageView clearSearchIcon;
    private TextView emptyView;

    private CloseableRecyclerView locationsRecyclerView;
    private GeoListAdapter locationsAdapter;

    private ProgressDialog progressDialog;
    private GeoViewHolder userLocationView;

    private RelativeLayout googlePlacesHeader;
    private RecyclerView googlePlacesRecyclerView;
    private PlacesAutoCompleteAdapter placesAdapter;
    private TextView noSearchResultLabel;

    /**
     * The dialog and its label are created only by showCheckinConfirmationDialog.
     * setCheckinDialogInfoLabel therefore needs that method to have run first, and it writes into
     * the most recently built dialog.
     */
    AlertDialog confirmationDialog;
    private TextView confirmationLabel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is created and told of view creation before the layout is set, so it exists
        // before any of the lifecycle callbacks below use it.
        googlePlaceService = new GooglePlaceService(getApplicationContext());
        googlePlaceService.onViewCreate();

        setContentView(R.layout.checkin_list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // The toolbar arrow goes through onBackPressed, so it behaves the same as the system back
        // key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        placeSearchField = (EditText) findViewById(R.id.checkin_place_search_field);
        clearSearchIcon = (ImageView) findViewById(R.id.checkin_clear_search_text_cross);
        clearSearchIcon.setOnClickListener(this);
        // Every edit passes the whole current text to the controller. setSearchFieldEmpty also
        // triggers this, sending "".
        placeSearchField.addTextChangedListener(new AfterTextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                controller.onFilterForwardListBySearchPhrase(s.toString());
            }
        });

        final View row = findViewById(R.id.checkin_list_item_view_row);
        userLocationView = new GeoViewHolder(row);
        // The row's tag must hold a GeoDTO when it is clicked, or the cast fails.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoDTO geo = (GeoDTO) v.getTag();
                controller.onUserGeoClick(geo);
            }
        });

        googlePlacesHeader = (RelativeLayout) findViewById(R.id.checkin_google_places_header_layout);
        // Places results
        placesAdapter =
                new PlacesAutoCompleteAdapter(getApplicationContext(), googlePlaceService, controller);
        googlePlacesRecyclerView = (RecyclerView) findViewById(R.id.checkin_google_places_results_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        googlePlacesRecyclerView.setLayoutManager(linearLayoutManager);
        googlePlacesRecyclerView.setAdapter(placesAdapter);
        // Taps on Google result rows are turned into onItemClick calls with the adapter position.
        googlePlacesRecyclerView.addOnItemTouchListener(
                new RecyclerItemTouchListener(getApplicationContext(), this));
        noSearchResultLabel = (TextView) findViewById(R.id.empty_view_google_results);

        locationsRecyclerView = (CloseableRecyclerView) findViewById(R.id.checkin_locations_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        llm.setSmoothScrollbarEnabled(true);
        locationsRecyclerView.setLayoutManager(llm);
        // The activity is the adapter's click listener, so taps on location rows arrive in onClick
        // below.
        locationsAdapter = new GeoListAdapter(getApplicationContext(), this);
        locationsRecyclerView.setAdapter(locationsAdapter);
        emptyView = (TextView) findViewById(R.id.empty_view);
    }

    @Override
    protected void onCreateController(String controllerKey, Bundle savedInstanceState) {
        super.onCreateController(controllerKey, savedInstanceState);
        controller = (CheckInController) this.mController;
    }

    @Override
    protected void onStart() {
        super.onStart();
        googlePlaceService.onViewStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        googlePlaceService.onViewResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        googlePlaceService.onViewPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googlePlaceService.onViewStop();
    }

    @Override
    public ICheckInItemBindView getUserLocationView() {
        return userLocationView;
    }

    @Override
    public void setTitleWith(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    public void hideGooglePlacesHeaderView() {
        googlePlacesHeader.setVisibility(View.GONE);
    }

    @Override
    public void showGooglePlacesHeaderView() {
        googlePlacesHeader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGooglePlacesRecyclerView() {
        googlePlacesRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showGooglePlacesRecyclerView() {
        googlePlacesRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoSearchResultLabel() {
        noSearchResultLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoSearchResultLabel() {
        noSearchResultLabel.setVisibility(View.GONE);
    }

    @Override
    public void hideSearchTextDeleteIcon() {
        clearSearchIcon.setVisibility(View.GONE);
    }

    /**
     * At most one progress dialog exists. Showing always replaces the old one, and hiding when
     * none exists does nothing. The message is shown only when showing.
     */
    @Override
    public void showProgress(String message, boolean show) {
        if (show) {
            if (progressDialog != null) {
                // The old dialog is cancelled and then dismissed before it is replaced, so two
                // progress dialogs never stack.
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            // If show throws, for example while the window is going away, the error is only
            // printed. The new dialog stays referenced, so a later hide still dismisses it.
            try {
                progressDialog.show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void showSearchTextDeleteIcon() {
        clearSearchIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void setSearchFieldEmpty() {
        placeSearchField.setText("");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setGooglePlaceSearchResults(Object results) {
        // The controller passes an untyped object, and it must be an ArrayList, otherwise the cast
        // throws.
        placesAdapter.setPlaces((ArrayList) results);
    }

    @Override
    public void setDataModel(IGenericList<GeoDTO> list) {
        locationsAdapter.setItems(list);
    }

    @Override
    public void setNoDataLabel(String text) {
        emptyView.setText(text);
    }

    @Override
    public void hideNoDataLabelAndShowList() {
        emptyView.setVisibility(View.GONE);
        locationsRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoDataLabelAndHideList() {
        emptyView.setVisibility(View.VISIBLE);
        locationsRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void dispatchSearchGooglePlacesQuery(String query) {
        placesAdapter.search(query);
    }

    @Override
    public void showInfoMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void hideSoftKeyboard() {
        ViewUtils.hideVirtualKeyboard(this);
    }

    @Override
    public void setCheckinDialogInfoLabel(ISpannableStringBuilder sb) {
        // The builder must be a SpannableStringBuilderWrapper, and confirmationLabel must already
        // exist from a shown dialog.
        confirmationLabel.setText(((SpannableStringBuilderWrapper) sb).mBuilder);
    }

    @Override
    public void onClick(View view) {
        // The clear cross and the location-list rows share this listener. The id check comes first
        // because the cross carries no GeoDTO tag.
        if (view.getId() == R.id.checkin_clear_search_text_cross) {
            controller.onCheckinSearchCrossIconClick();
            return;
        }

        GeoDTO geoDTO = (GeoDTO) view.getTag();
        controller.onGeoClick(geoDTO);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is mapped to the adapter's PlaceInfo. Its id is then fetched in the
        // background, and the result returns to onPlaceResult on this activity.
        GooglePlaceService.PlaceInfo placeInfo = placesAdapter.getItem(position);
        String placeId = placeInfo.placeId.toString();
        googlePlaceService.getPlaceByIdAsync(placeId, this);
    }


    @Override
    public void onPlaceResult(Place place) {
        // A null place means the lookup gave no result, and only a toast is shown. The name is
        // always converted to a String, while a missing address is passed as null.
        if (place != null) {
            CharSequence address = place.getAddress();
            String name = place.getName().toString();
            String addr = null;
            if (address != null) {
                addr = address.toString();
            }

            LatLng latLng = place.getLatLng();
            // The Place coordinates are copied into the platform-neutral VanilaLocation that the
            // controller takes. The last argument to the controller is always null from this path.
            VanilaLocation vanilaLocation = new VanilaLocation();
            vanilaLocation.latitude = latLng.latitude;
            vanilaLocation.longitude = latLng.longitude;

            controller.onPlacePickerResultClick(
                    name,
                    addr, vanilaLocation, null);
        } else {
            Toast
                    .makeText(getApplicationContext(),
                            "OOPs!!! Something went wrong...",
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result for the location settings request is handled. Every other result is ignored.
        if (resultCode == RESULT_CANCELED && requestCode == LocationUpdateService.ON_ACTIVITY_RESULT_LOCATION_REQUEST_CODE) {
            controller.onCancelledLocationSharing();
        }
    }

    @Override
    public void showCallerView() {
        // Returning to the caller simply finishes this activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Any progress dialog is dismissed first. Then the service is stopped, view references are
        // released and the confirmation dialog is closed. super.onDestroy runs last, after the
        // controller is dropped.
        showProgress(null, false);
        googlePlaceService.onViewDestroy();
        ViewUtils.unbindReferences(toolbarTitle);
        ViewUtils.unbindReferences(emptyView);
        ViewUtils.unbindReferences(locationsRecyclerView);
        ViewUtils.unbindReferences(confirmationLabel);
        ViewUtils.unbindReferences(placeSearchField);
        ViewUtils.unbindReferences(clearSearchIcon);
        ViewUtils.unbindReferences(googlePlacesHeader);
        ViewUtils.unbindReferences(googlePlacesRecyclerView);

        if (confirmationDialog != null) {
            confirmationDialog.dismiss();
        }
        this.controller = null;
        super.onDestroy();
    }

    @Override
    public void showCheckinConfirmationDialog(final GeoDTO dto) {
        // Each call builds a fresh dialog and label and overwrites both fields. A dialog that is
        // already showing is not dismissed here.
        confirmationDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.checkin_confirmation_dialog, null);
        confirmationLabel = (TextView) view.findViewById(R.id.checkin_confirmation_label);
        Button checkin = (Button) view.findViewById(R.id.checkin_dialog_checkin_button);
        Button checkout = (Button) view.findViewById(R.id.checkin_dialog_checkout_button);
        Button cancel = (Button) view.findViewById(R.id.checkin_dialog_cancel_button);
        checkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check-in button passes 1 and the checkout button passes 2. Each button
                // notifies the controller before dismissing.
                controller.onGeoClickConfirmationClick(dto, 1);
                confirmationDialog.dismiss();
            }
        });
        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onGeoClickConfirmationClick(dto, 2);
                confirmationDialog.dismiss();
            }
        });

        // Dismissing does not fire the OnCancelListener, so a Cancel tap reports to the controller
        // once, not twice.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCheckinConfirmationDialogCancelClick(dto);
                confirmationDialog.dismiss();
            }
        });

        confirmationDialog.setView(view);
        confirmationDialog.setCanceledOnTouchOutside(true);
        // This handles cancellation by back press or by touching outside, which
        // setCanceledOnTouchOutside allows. Both report the same cancel event as the Cancel
        // button.
        confirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                controller.onCheckinConfirmationDialogCancelClick(dto);
                confirmationDialog.dismiss();
            }
        });

        confirmationDialog.show();
    }
}
