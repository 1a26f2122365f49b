/*
 * Shows a group's geofences as a list and passes user actions to a GeoListController, which
 * answers through the IGeoListView methods to fill the list, toggle the empty label, open popups
 * and dialogs, and start other screens. The title view, filter spinner and add button belong to
 * the host and are injected by newInstance. The list, empty label and popup anchor are built here
 * in onCreateView. A click on a row's options button stores that button as anchorView, and the
 * popup menu and its item handler both rely on it later to find the same geo.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.core.VanilaSupportFragment;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.GeoListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.droid.util.ViewUtils;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.falcontrack.views.IGeoListView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

import java.util.ArrayList;

public class GeoListFragment extends VanilaSupportFragment implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, IGeoListView {

    /**
     * Cast from the base class's mController in onCreateController. Click, menu and filter
     * handlers dereference it, so the controller must exist before any of them fire.
     */
    GeoListController controller;

    private GeoListAdapter adapter;
    private CloseableRecyclerView memberListView;
    private TextView emptyView;
    private TextView deleteLabel;
    private GroupDTO group;

    private Spinner filterSpinner;

    private View rootView;
    private ArrayAdapter<String> filterAdapter;
    private TextView titleView;

    private View anchorView;

    private FloatingActionButton addFab;

    /**
     * Replaced by each setAndShowDataFilterModel call. A spinner position indexes straight into
     * it.
     */
    IGenericList<GroupDTO> groups;
    /**
     * Kept in a field so the listeners built inside showGeoDeleteConfirmationDialog can dismiss
     * the dialog they belong to.
     */
    AlertDialog deleteDialog;

    /**
     * Only the controller class name goes into the argument bundle. The host's views and the group
     * are assigned directly to fields of this instance.
     */
    public static GeoListFragment newInstance(TextView titleView, Spinner filterSpinner,
                                              GroupDTO group, FloatingActionButton addFab) {
        Bundle args = new Bundle();
        args.putString("ARG_CONTROLLER", GeoListController.class.getName());

        GeoListFragment fragment = new GeoListFragment();
        fragment.titleView = titleView;
        fragment.filterSpinner = filterSpinner;
        fragment.group = group;
        fragment.addFab = addFab;
        fragment.setArguments(args);
        return fragment;
    }

    private View findChildView(int id){
        return rootView.findViewById(id);
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }


    /**
     * Runs the base creation first, so mController exists before it is cast. The group given to
     * newInstance is then handed to loadWith, so that field must be set before the controller is
     * created.
     */
    @Override
    protected void onCreateController(String controllerName) {
        super.onCreateController(controllerName);
        controller = (GeoListController)mController;
        controller.loadWith(group);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the fragment framework adds
        // the returned view itself.
        rootView = inflater.inflate(R.layout.geo_list_view_content, container, false);

        memberListView = (CloseableRecyclerView)findChildView(R.id.geolist_member_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setSmoothScrollbarEnabled(true);
        memberListView.setLayoutManager(layoutManager);
        // The adapter receives this fragment. onClick below handles the row ids geolist_geo_draw,
        // geolist_place_options, geolist_data_layout and geolist_static_map.
        adapter = new GeoListAdapter(getApplicationContext(), this);
        memberListView.setAdapter(adapter);
        memberListView.setOnClickListener(this);

        emptyView = (TextView)findChildView(R.id.empty_view);
        return rootView;
    }

    @Override
    public void setTitleWith(String title) {
        if(titleView != null){
            titleView.setText(title);
        }
    }

    @Override public void setNoDataLabel(String label) {
        emptyView.setText(label);
    }

    @Override
    public void setDataModel(IGenericList<GeoDTO> geoList, IGenericMap<GeoDTO, IGenericList<GroupDTO>> groupsByGeoMap, IGenericMap<String, AttachmentDTO> attachmentByIdMap) {
        // A call that arrives before onCreateView has created the adapter is dropped.
        if(adapter != null){
            adapter.setData(geoList, groupsByGeoMap, attachmentByIdMap);
        }
    }

    @Override
    public void showViewGeoView(GeoDTO geo, GroupDTO geoGroup) {
        Intent intent = new Intent(getApplicationContext(), ViewGeoActivity.class);
        intent.putExtra("ARG_SELECTED_GEO", geo);
        intent.putExtra("ARG_SELECTED_GROUP", geoGroup);
        intent.putExtra("ARG_IS_IN_ADD_MODE", false);
        startActivity(intent);
        // Finishing the host after the viewer starts means Back from the viewer does not return to
        // this list.
        getActivity().finish();
    }

    @Override
    public void showMenuWithItemVisibilities(boolean showView, boolean showEdit, boolean showDelete) {
        // anchorView is the options button stored by the last onClick on
        // R.id.geolist_place_options, so this must follow such a click.
        PopupMenu popup = new PopupMenu(getActivity(), anchorView);
        popup.inflate(R.menu.geo_list_more_options_menu);

        MenuItem viewItem = popup.getMenu().findItem(R.id.action_view);
        MenuItem editItem = popup.getMenu().findItem(R.id.action_edit);
        MenuItem deleteItem = popup.getMenu().findItem(R.id.action_delete);
        viewItem.setVisible(showView);
        editItem.setVisible(showEdit);
        deleteItem.setVisible(showDelete);

        Drawable viewIcon = viewItem.getIcon();
        Drawable editIcon = editItem.getIcon();
        Drawable deleteIcon = deleteItem.getIcon();
        ViewCompatUtil.setDrawableTintByFix(viewIcon, getApplicationContext(), R.color.color_757575);
        ViewCompatUtil.setDrawableTintByFix(editIcon, getApplicationContext(), R.color.color_757575);
        ViewCompatUtil.setDrawableTintByFix(deleteIcon, getApplicationContext(), R.color.color_757575);

        popup.setOnMenuItemClickListener(this);
        ViewUtils.showPopMenuIcons(popup);
        popup.show();
    }

    @Override
    public void showNoDataLabelAndHideList() {
        emptyView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's layout space, while the empty label switches to GONE when
        // hidden.
        memberListView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideNoDataLabelAndShowList() {
        emptyView.setVisibility(View.GONE);
        memberListView.setVisibility(View.VISIBLE);
    }

    @Override
    public String getEncodedUrl(StaticMapOutDTO staticMap) {
        return MapUtils.getEncodedUrl(staticMap);
    }

    @Override
    public void showAddGeoView(GroupDTO geoGroup) {
        Intent intent = new Intent(getApplicationContext(), AddGeoActivity.class);
        intent.putExtra("EXTRA_GROUP", geoGroup);
        startActivity(intent);
    }

    @Override
    public void showEditGeoView(GeoDTO geo, GroupDTO geoGroup) {
        Intent intent = new Intent(getApplicationContext(), AddGeoActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an AddGeoActivity already in the task is brought forward,
        // activities above it are cleared, and it receives this intent through onNewIntent instead
        // of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_GEO", geo);
        intent.putExtra("EXTRA_GROUP", geoGroup);
        startActivity(intent);
        showCallerView();
    }

    @Override
    public void showAddFabIcon() {
        if(addFab != null){
            addFab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAddFabIcon() {
        if(addFab != null){
            addFab.setVisibility(View.GONE);
        }
    }

    @Override
    public void setGeoDeleteDialogInfoLabel(ISpannableStringBuilder builder) {
        // The cast accepts only the SpannableStringBuilderWrapper implementation. deleteLabel is
        // assigned only in showGeoDeleteConfirmationDialog, so that dialog must be built before
        // this is called.
        deleteLabel.setText(((SpannableStringBuilderWrapper)builder).mBuilder);
    }

    @Override
    public void showCallerView() {
        getActivity().finish();
    }

    @Override
    public void onClick(View view) {
        // Each row stores its GeoDTO as the tag of an ancestor view, reached by climbing a fixed
        // number of parents from the clicked view.
        switch (view.getId()) {
            case R.id.geolist_geo_draw:
                // The draw button sits three levels below the tagged view and goes straight to the
                // edit flow, skipping the popup.
                GeoDTO geo = (GeoDTO)((View)view.getParent().getParent().getParent()).getTag();
                controller.onGeoEditMenuItemClick(geo);
                break;
            case R.id.geolist_place_options:
                // Stored so showMenuWithItemVisibilities can anchor the popup here and
                // onMenuItemClick can recover the same geo.
                anchorView = view;
                geo = (GeoDTO)((View)anchorView.getParent().getParent()).getTag();
                controller.onGeoItemMoreButtonClick(geo);
                break;
            case R.id.geolist_data_layout:
            case R.id.geolist_static_map:
                geo = (GeoDTO)((View)view.getParent().getParent()).getTag();
                controller.onGeoListItemClick(geo);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The geo is read from the stored anchor, two levels up, so it matches the row whose
        // options button opened this popup.
        GeoDTO geo = (GeoDTO)((View)anchorView.getParent().getParent()).getTag();
        switch (item.getItemId()){
            case R.id.action_view:
                controller.onGeoViewMenuItemClick(geo);
                break;
            case R.id.action_edit:
                controller.onGeoEditMenuItemClick(geo);
                break;
            case R.id.action_delete:
                controller.onGeoDeleteMenuItemClick(geo);
        }
        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public void hideDataFilterView() {

    }

    @Override
    public void setAndShowDataFilterModel(IGenericList<GroupDTO> groupList) {
        groups = groupList;
        // The spinner is built once, and only when the host supplied one. Later calls only replace
        // groups.
        if(filterAdapter == null && filterSpinner != null){
            IGenericList<String> stringList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            // Labels are added in list order, so spinner position i shows the label of
            // groups.get(i). For example, selecting position 2 sends the third group to the
            // controller.
            for(GroupDTO group :groupList ){
                stringList.add(group.group_label);
            }

            // The casts reach the concrete list's backing collection. stringList must therefore be
            // a GenericList whose mCollection is an ArrayList, or a ClassCastException is thrown.
            filterAdapter = new ArrayAdapter<>(
                    getApplicationContext(),R.layout.geohistory_member_list_item, (ArrayList<String>) ((
                    GenericList)stringList).mCollection);

          filterAdapter.setDropDownViewResource(R.layout.geohistory_member_list_item);
          filterSpinner.setAdapter(filterAdapter);

            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                    // This reads the groups field rather than the list passed to the first call,
                    // so a later call's list is used for the lookup.
                    GroupDTO group = groups.get(position);

                    controller.onGeoGroupFilterItemClick(group);
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });
        }
    }

    @Override
    public void showGeoDeleteConfirmationDialog(final GeoDTO geo) {
        // A new dialog and layout are built on each call, and deleteLabel is repointed to the new
        // layout's label.
        deleteDialog = new AlertDialog.Builder(getActivity()).create();
        View dialogLayoutView = getLayoutInflater().inflate(R.layout.delete_confirmation_dialog, null);
        deleteLabel = (TextView)dialogLayoutView.findViewById(R.id.delete_confirmation_label);
        Button okButton = (Button)dialogLayoutView.findViewById(R.id.delete_dialog_ok_button);
        Button cancelButton = (Button)dialogLayoutView.findViewById(R.id.delete_dialog_cancel_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The controller is notified before the dialog closes. The geo is the one captured
                // when this dialog was built.
                controller.onGeoDeleteDialogConfirmClick(geo);
                deleteDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.setView(dialogLayoutView);
        // Touching outside cancels the dialog, and the cancel listener then dismisses it just as
        // the Cancel button does.
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

}
