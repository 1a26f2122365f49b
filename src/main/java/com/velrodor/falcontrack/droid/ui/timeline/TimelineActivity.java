/*
 * Shows a member's location timeline as a scrolling list, with a member picker in the toolbar, a
 * no-data label and a floating button that leads to check-in. The controller drives the screen:
 * onCreateController gives it the member passed as EXTRA_MEMBER, and it calls back through the
 * view methods here to set the title, list items, label text, spinner contents and progress state.
 * User actions flow the other way: the floating button, the load-more button in a row and a
 * spinner selection each become a controller call. The adapter is created in onCreate and gets its
 * data through setDataModel.
 */
package com.velrodor.falcontrack.droid.ui.timeline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.TimelineController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.CheckInActivity;
import com.velrodor.falcontrack.viewmodel.GeoTimelineLoader;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;
import com.velrodor.falcontrack.views.ITimelineView;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import java.util.ArrayList;

public class TimelineActivity extends VanilaAppCompatActivity implements View.OnClickListener,ITimelineView {

    private TextView headerTitleView;
    /**
     * Intent extra key under which the caller passes a serializable MemberDTO.
     */
    public static final  String EXTRA_MEMBER="EXTRA_MEMBER";
    private CloseableRecyclerView timelineList;
    private TextView noDataLabel;
    private  Spinner memberSpinner;
    private  ProgressDialog progressDialog;
    private ArrayAdapter<GeoTimelineLoader> spinnerAdapter;
    private   FloatingActionButton checkInFab;
    private TimelineAdapter adapter;
    TimelineController controller;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geohistory_timeline_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // A custom view is inflated into the toolbar and holds both the header title and the
        // member spinner, so both are looked up on this view and not on the activity layout.
        View view = getLayoutInflater().inflate(R.layout.toolbar_geo_history_view,null);
        headerTitleView =(TextView)view.findViewById(R.id.toolbar_header_text);
        toolbar.addView(view);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if(getSupportActionBar()!= null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
         memberSpinner=(Spinner)view.findViewById(R.id.memberListView);

        timelineList=(CloseableRecyclerView)findViewById(R.id.geo_history_timeline);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        timelineList.setLayoutManager(linearLayoutManager);

        checkInFab=(FloatingActionButton)findViewById(R.id.geohistory_fab_to_checkin_screen);
        // The activity listens to this button, and the adapter gets the same listener for the
        // rows' load-more buttons, so onClick tells them apart by id.
        checkInFab.setOnClickListener(this);
        checkInFab.setVisibility(View.VISIBLE);
        adapter =new TimelineAdapter(getApplicationContext(),this);
        timelineList.setAdapter(adapter);
        noDataLabel=(TextView)findViewById(R.id.geohistory_no_data_label);

    }

    @Override
    protected void onCreateController(String controllerName, Bundle savedInstanceState) {
        super.onCreateController(controllerName, savedInstanceState);
        controller=(TimelineController) mController;
        MemberDTO memberDTO=(MemberDTO)getIntent().getSerializableExtra(EXTRA_MEMBER);
        controller.loadWith(memberDTO);
    }

    @Override
    public void setTitleWith(String title) {
        headerTitleView.setText(title);
    }

    @Override
    public void setDataModel(IGenericList<TimelineActivityModel> dataModel,boolean isMoreAvaialble) {
         adapter.updateItems(dataModel,isMoreAvaialble);
    }

    @Override
    public void setNoDataLabel(String label) {
        noDataLabel.setText(label);
    }

    @Override
    public void hideNoDataLabelAndShowList() {
        noDataLabel.setVisibility(View.GONE);
        timelineList.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoDataLabelAndHideList() {
        noDataLabel.setVisibility(View.VISIBLE);
        timelineList.setVisibility(View.GONE);
    }

    @Override
    public void showSpinnerView() {
        memberSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSpinnerView() {
        memberSpinner.setVisibility(View.GONE);
    }

    @Override
    public void showProgress(boolean shouldBeShown) {
        // Showing always starts from a fresh dialog: any existing one is cancelled and dismissed
        // first, so repeated calls do not stack dialogs.
        if(shouldBeShown){
            if(progressDialog != null){
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog=null;
            }
             progressDialog =new ProgressDialog(TimelineActivity.this);
            progressDialog.setMessage("Please wait!..");
            // Outside touches do not close it; the code here closes it only through
            // showProgress(false), which onDestroy also calls.
            progressDialog.setCanceledOnTouchOutside(false);
            try {
                progressDialog.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }else {
            if(progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog=null;
            }
        }
    }

    @Override
    public void setLoadingComplete(boolean b) {

    }

    @Override
    public void showCheckInView() {
        // The check-in screen replaces the timeline, and finish takes this screen out of the back
        // stack so Back does not return to it.
        startActivity(new Intent(getApplicationContext(), CheckInActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.geohistory_fab_to_checkin_screen){
            controller.onGeoHistoryFabIconClick();
        }else {
            // Load-more button of a timeline row: swap it for the row's progress view
            View parentView =(View)v.getParent();
            v.setVisibility(View.GONE);
            // The lookup goes through the tapped button's parent, so it finds the progress view of
            // that row and not of another row. The controller then loads the next page.
            parentView.findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
            controller.onLoadMoreEvent();
        }
    }

    @Override
    public void showCallerView() {
         finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog before the activity goes away, so none is left attached to
        // a closing window.
        showProgress(false);
        super.onDestroy();
    }

    @Override
    public void setFollowingList(IGenericList<GeoTimelineLoader> followingList) {
        // The spinner adapter is built only on the first call; later calls with another list
        // change nothing, so the spinner keeps its first list.
        if(spinnerAdapter == null){
            // Takes the backing ArrayList out of the GenericList wrapper so ArrayAdapter can show
            // it directly. This requires followingList to be a GenericList whose collection is an
            // ArrayList.
            ArrayList<GeoTimelineLoader> loaders=((ArrayList<GeoTimelineLoader>)((GenericList) followingList).mCollection);
            spinnerAdapter =new ArrayAdapter<GeoTimelineLoader>(getApplicationContext(), R.layout.geohistory_member_list_item,loaders);
            spinnerAdapter.setDropDownViewResource(R.layout.geohistory_member_list_item);
            memberSpinner.setAdapter(spinnerAdapter);
            memberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected loader is passed to the controller, which decides what to load
                    // for that member.
                    GeoTimelineLoader loader=(GeoTimelineLoader)parent.getItemAtPosition(position);
                    controller.onFollowingMemberSelected(loader);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }
}
