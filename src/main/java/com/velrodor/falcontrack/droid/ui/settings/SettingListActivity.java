/*
 * Shows the settings list in a recycler view whose adapter gets this activity as its item click
 * listener. A SettingsController sets the toolbar title and the list through setTitleWith and
 * setDataModel. A click reads the SettingsDTO tagged on the clicked view and passes it to the
 * controller. showCallerView just finishes the activity.
 */
package com.velrodor.falcontrack.droid.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.SettingsController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.SettingsDTO;
import com.velrodor.falcontrack.views.ISettingsListView;

public class SettingListActivity extends VanilaAppCompatActivity
        implements View.OnClickListener, ISettingsListView {

    private SettingsController settingsController;

    private TextView titleView;

    private SettingsListAdapter settingsListAdapter;

    private CloseableRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracker_settings_list_view);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.settings_toolbar_actionbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // This fixed title is shown until the controller calls setTitleWith.
        titleView.setText("Member List");
        setSupportActionBar(toolbar);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        // The adapter inflates rows with the application context, not with this activity.
        settingsListAdapter = new SettingsListAdapter(this, getApplicationContext());

        recyclerView = (CloseableRecyclerView) findViewById(R.id.messenger_recyclerview_for_settings);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(settingsListAdapter);

    }

    @Override
    protected void onCreateController(String controllerName, Bundle activityState) {
        super.onCreateController(controllerName, activityState);
        this.settingsController = (SettingsController) this.mController;
    }

    @Override
    public void setTitleWith(String title) {
        // Calls made before onCreate has found the title view are ignored.
        if( titleView != null )
            titleView.setText(title);
    }

    @Override
    public void setDataModel(IGenericList<SettingsDTO> settingList) {
        // The adapter keeps this list and redraws every row.
        settingsListAdapter.onDataSetChanged(settingList);
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // A tag of another type throws ClassCastException; a missing tag passes null to the
        // controller.
        SettingsDTO dto = (SettingsDTO) v.getTag();
        IGenericList itemList = settingsController.mItemList;
        // The controller's item list is printed only in debug builds.
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println("List is " + itemList);
        }
        this.settingsController.onChatItemClick(dto);
    }

}
