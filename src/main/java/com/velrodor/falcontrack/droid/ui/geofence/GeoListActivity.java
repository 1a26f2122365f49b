/*
 * Hosts the geo list screen: it builds the layout and toolbar, places a GeoListFragment in the
 * container and hands it the toolbar title, spinner, add button and the group passed under
 * EXTRA_GROUP. Clicks on the add button go to the fragment's GeoListController. A new launch and a
 * later intent run the same setup, since onCreate() hands its intent to onNewIntent().
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.GeoListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;

public class GeoListActivity extends VanilaAppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key for the GroupDTO, read as a Serializable when the fragment is built; if it
     * is absent, null goes to the fragment.
     */
    public static final String EXTRA_GROUP = "EXTRA_GROUP";

    private TextView toolbarTitle;
    private Spinner geoListSpinner;
    private FloatingActionButton addFab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routing the first intent through onNewIntent() keeps one setup path for creation and for
        // later intents.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Setting the layout again discards the previous views, so every view field is looked up
        // afresh below.
        setContentView(R.layout.geo_list_view);

        addFab = (FloatingActionButton) findViewById(R.id.geo_add_fab);
        addFab.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        geoListSpinner = (Spinner) toolbar.findViewById(R.id.geolist_spinner);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The action bar can be null, so the up-button settings are applied only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        GeoListFragment fragment = (GeoListFragment) fm.findFragmentById(R.id.geo_list_fragment_container);
        // A fragment restored after recreation (its view not made yet) is kept; the freshly
        // inflated toolbar views and the intent's group are not passed to it. One whose view sits
        // in the layout that a new intent replaced is replaced too, with the new views and group.
        if (fragment == null || fragment.getView() != null) {
            GroupDTO interest = (GroupDTO) getIntent().getSerializableExtra(EXTRA_GROUP);
            fragment = GeoListFragment.newInstance(toolbarTitle, geoListSpinner, interest, addFab);
            fm.beginTransaction().replace(R.id.geo_list_fragment_container, fragment).commit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.geo_add_fab: {
                GeoListFragment fragment = (GeoListFragment) getSupportFragmentManager().findFragmentById(R.id.geo_list_fragment_container);
                // The click is ignored when no fragment is attached; the cast assumes the
                // fragment's controller is a GeoListController.
                if (fragment != null) {
                    GeoListController controller = (GeoListController) fragment.getController();
                    controller.onAddGeoFabIconClick();
                }
            }
            break;
        }
    }
}
