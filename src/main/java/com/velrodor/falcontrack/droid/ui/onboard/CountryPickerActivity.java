/*
 * Lets the user pick a telephony country from a searchable list and returns the choice to the
 * calling activity. The controller supplies the list through setDataModel, which feeds the
 * adapter. A row tap arrives in onClick with the country taken from the row's tag, and goes to the
 * controller. The controller answers with showCallerView(country), which returns RESULT_OK plus
 * the country extra, or with showCallerView(), which finishes with the default canceled result.
 * Search text typed in the toolbar's SearchView is sent to the controller on every change, and the
 * title is hidden while search is open.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.CountryPickerController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.OtpApi;
import com.velrodor.falcontrack.views.ICountryPickerView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public class CountryPickerActivity extends VanilaAppCompatActivity implements ICountryPickerView, View.OnClickListener {

    /**
     * Extra key under which the selected TelephonyCountry is stored in the result intent; the
     * caller must read the selection back with this same key.
     */
    public static final String INTENT_PARAM_COUNTRY_SELECTION_KEY = "INTENT_PARAM_COUNTRY_SELECTION_KEY";
    TextView titleView;
    SearchView searchView;
    private CloseableRecyclerView recyclerView;
    private CountryPickerAdapter adapter;
    private CountryPickerController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_country_picker_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText("Select Country...");
        setSupportActionBar(toolbar);
        // Tapping anywhere on the toolbar opens search just as the search icon does. searchView is
        // only assigned in onCreateOptionsMenu, so it is null until the menu has been built.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setVisibility(View.INVISIBLE);
                searchView.onActionViewExpanded();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = findViewById(R.id.signup_country_picker_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // The activity itself is the click listener for every row, so all row taps land in onClick
        // below.
        adapter = new CountryPickerAdapter(CountryPickerActivity.this, getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreateController(String parentController, Bundle args) {
        super.onCreateController(parentController, args);
        controller = (CountryPickerController) mController;
    }

    /**
     * The clicked row's tag is cast to TelephonyCountry, so each row must carry its country as its
     * tag by the time it can be tapped.
     */
    @Override
    public void onClick(View view) {
        TelephonyCountry telephonyCountry = (TelephonyCountry) view.getTag();
        controller.onTelephonyCountryClick(telephonyCountry);
    }

    /**
     * The up arrow is handed to the controller as a back press, and the item is still passed on to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            controller.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter keeps the given list as is and redraws every row, so each new or filtered list
     * replaces the old one entirely.
     */
    @Override
    public void setDataModel(IGenericList<TelephonyCountry> countries) {
        adapter.onDataSetChanged(countries);
    }

    /**
     * The update is skipped while titleView is still unset.
     */
    @Override
    public void setTitleWith(String value) {
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    @Override
    public void showCallerView() {
        finish();
    }

    /**
     * A new OtpApi is created on every call; no instance is cached.
     */
    @Override
    public IOtpApi getOtpApi() {
        return new OtpApi();
    }

    /**
     * The chosen country goes back under INTENT_PARAM_COUNTRY_SELECTION_KEY with RESULT_OK.
     * setResult has to come before finish for the caller to receive it.
     */
    @Override
    public void showCallerView(TelephonyCountry telephonyCountry) {
        Intent result = new Intent();
        result.putExtra(INTENT_PARAM_COUNTRY_SELECTION_KEY, telephonyCountry);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.country_list_menu, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) searchViewItem.getActionView();
        String searchHint = "Search...";
        // The hint is wrapped in a color span so it shows in a fixed color rather than the theme's
        // hint color. The span covers 0 to 9, the whole of "Search...".
        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append(searchHint).setSpan(new ForegroundColorSpan(Color.parseColor("#757575")), 0,
                searchHint.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        searchView.setQueryHint(spb);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setVisibility(View.INVISIBLE);
            }
        });
        // The title is made visible again first. Returning false lets the SearchView carry out its
        // own default collapse.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                titleView.setVisibility(View.VISIBLE);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submit returns false so the SearchView's default action applies; filtering already
            // happens on every keystroke.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Every text change, including clearing to an empty query, goes to the controller;
            // returning true marks the change as handled.
            @Override
            public boolean onQueryTextChange(String newText) {
                controller.filterCountryListBySearch(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * The controller, adapter and list references are dropped before the base class teardown.
     */
    @Override
    protected void onDestroy() {
        controller = null;
        adapter = null;
        recyclerView = null;
        super.onDestroy();
    }
}
