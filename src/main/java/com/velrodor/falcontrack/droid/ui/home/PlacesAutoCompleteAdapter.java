/*
 * Shows place suggestions for a search text and reports each result set to the CheckInController.
 * search builds a fresh GooglePlacesFilter and hands it, with the text, to GooglePlaceService. The
 * results come back through onFilterResult, which passes them and their count to the controller
 * and then replaces the shown list. PlaceViewHolder shows each place's description above its place
 * description.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velrodor.falcontrack.controllers.CheckInController;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.GooglePlaceService;
import com.velrodor.falcontrack.droid.util.CountryLatLngBounds;
import com.velrodor.messenger.sync.dtos.LocationDTO;

import java.util.ArrayList;

public class PlacesAutoCompleteAdapter
        extends RecyclerView.Adapter<PlacesAutoCompleteAdapter.PlaceViewHolder>
        implements Filterable , GooglePlaceService.FilterResultCallback {

    final class PlaceViewHolder extends RecyclerView.ViewHolder {

        private TextView addressText;
        private TextView descriptionText;

        PlaceViewHolder(View v) {
            super(v);
            addressText = (TextView)v.findViewById(R.id.place_info_address);
            descriptionText = (TextView)v.findViewById(R.id.place_info_address_description);
        }
    }

    private LayoutInflater inflater;
    private GooglePlaceService placeService;
    private CheckInController checkInController;
    private ArrayList<GooglePlaceService.PlaceInfo> places;

    PlacesAutoCompleteAdapter(
            Context context , GooglePlaceService placeService ,
            CheckInController checkInController) {
        super();
        this.placeService = placeService;
        this.checkInController = checkInController;
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public Filter getFilter() {
        // The location is read each time a filter is built, so every search uses the bounds for
        // the tracked location at that moment.
        LocationDTO location = LocationTracker.getInstance().getCurrentLocation();
        // Search is limited to the current country when a location is known, else to the whole earth
        return new GooglePlaceService.GooglePlacesFilter(placeService , this ,
                location != null ? CountryLatLngBounds.getBoundsFor(location) : CountryLatLngBounds.BOUNDS_EARTH ,
                null);
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.checkin_search_list_item_view , parent , false);
        return new PlaceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder placeViewHolder, int position) {
        placeViewHolder.addressText.setText(places.get(position).description);
        placeViewHolder.descriptionText.setText(places.get(position).placeDescription);
    }

    @Override
    public int getItemCount() {
        // A null list, whether before any result or from a null result, counts as zero rows.
        return places == null ? 0 : places.size();
    }

    /**
     * Throws if no results are set or the position is out of range; only positions of shown rows
     * are valid.
     */
    public GooglePlaceService.PlaceInfo getItem(int position) {
        return places.get(position);
    }

    @Override
    public void onFilterResult(CharSequence constraint, ArrayList<GooglePlaceService.PlaceInfo> places) {
        // A null list reaches the controller with a count of 0.
        int resultCount = places != null ? places.size() : 0;
        // The controller hears of the result before the list is swapped and redrawn.
        checkInController.onGooglePlaceSearchResult(places , resultCount);
        setPlaces(places);
    }

    final void setPlaces(ArrayList<GooglePlaceService.PlaceInfo> places) {
        this.places = places;
        // Redraws every row, since the whole list is replaced.
        notifyDataSetChanged();
    }

    final void search(String keyString) {
        Filter filter = getFilter();
        placeService.search(filter , keyString);
    }
}
