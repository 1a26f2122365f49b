/*
 * Shows one group in two swipeable tabs, members and places, and acts as the IGroupView that
 * GroupController drives. onCreateController resolves the group from the launch intent, preferring
 * GeoConfigCache's instance and otherwise enriching it, and loads it into the controller.
 * onNewIntent builds the toolbar, pager and tab fragments from that group. The controller pushes
 * titles, tab data, FAB visibility and delete-dialog text back through the view methods, while
 * page changes, FAB taps and dialog buttons go to the controller. The tab fragments are held in
 * fields so data updates reach the instances the pager shows.
 */
package com.velrodor.falcontrack.droid.ui.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.controllers.GroupController;
import com.velrodor.falcontrack.controllers.MemberListController;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.geofence.AddGeoActivity;
import com.velrodor.falcontrack.droid.ui.geofence.GeoListFragment;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.velrodor.falcontrack.droid.ui.users.MemberListFragment;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.falcontrack.views.IGroupView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends VanilaAppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, IGroupView {
    /**
     * Intent key under which the launching screen passes the GroupDTO that onCreateController
     * reads.
     */
    public static final String EXTRA_GROUP = "EXTRA_GROUP";
    private ViewPager viewPager;
    private GroupPagerAdapter pagerAdapter;
    private GroupListActivity.GroupListViews toolbarViews;
    GroupController controller;
    private MemberListFragment selectedMemberFragment, memberTabFragment;
    private GeoListFragment selectedGeoFragment, geoTabFragment;
    private GroupDTO group;
    AlertDialog deleteDialog;
    /**
     * Label of the most recent delete dialog. It is null until showGroupDeleteConfirmationDialog
     * has run, so setGroupDeleteDialogInfoLabel must come after it.
     */
    private TextView deleteLabel;
    private boolean deleteMenuHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creation routes through onNewIntent, so a first launch and a later intent to this
        // activity run the same screen setup.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The layout is set afresh on each call, replacing any earlier view hierarchy, so every
        // view reference below is looked up again.
        setContentView(R.layout.group_view);
        toolbarViews = new GroupListActivity.GroupListViews();
        toolbarViews.addFab = (FloatingActionButton) findViewById(R.id.group_add_fab);
        toolbarViews.addFab.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarViews.titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        viewPager = (ViewPager) findViewById(R.id.group_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.group_tab_view);
        GroupPagerAdapter adapter = new GroupPagerAdapter(getSupportFragmentManager());
        // After recreation the FragmentManager already holds the tab fragments, and
        // FragmentPagerAdapter reattaches those instead of calling getItem. Reusing them keeps the
        // fields pointing at the fragments actually on screen. A new member fragment is built only
        // when none is restored; that path reads group, so group must be set by then.
        Fragment restoredMembers = findPagerFragment(0);
        memberTabFragment = restoredMembers instanceof MemberListFragment
                ? (MemberListFragment) restoredMembers
                : MemberListFragment.newInstance(MemberListController.LAUNCH_MODE_READ_ONLY,
                group.enriched_member_list, new GenericList<String>());
        adapter.addFragment(memberTabFragment, "Members");
        Fragment restoredGeos = findPagerFragment(1);
        geoTabFragment = restoredGeos instanceof GeoListFragment
                ? (GeoListFragment) restoredGeos
                : GeoListFragment.newInstance(null,
                null, group,null);
        adapter.addFragment(geoTabFragment, "Places");
        pagerAdapter = adapter;
        viewPager.setAdapter(pagerAdapter);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
            // Custom tab views replace the default titles after setupWithViewPager has created one
            // tab per adapter page.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(adapter.createTabView(i, this.getLayoutInflater()));
                }
            }
        }
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onCreateController(String controllerName, Bundle savedInstanceState) {
        super.onCreateController(controllerName, savedInstanceState);

        group = (GroupDTO) getIntent().getSerializableExtra(EXTRA_GROUP);
        IGenericList<GroupDTO> groupsEnrichedWithGeoCircles = GeoConfigCache.getInstance().getGeoGroupList();
        // The match relies on GroupDTO equality as the list applies it; a hit swaps the copy read
        // from the intent for the list's own instance.
        if(groupsEnrichedWithGeoCircles.contains(group)) {
            // Use the cached instance of the group
            group = groupsEnrichedWithGeoCircles.get(groupsEnrichedWithGeoCircles.indexOf(group));
        } else {
            // Not cached: enrich the group through the model
            GroupModel.getInstance().enrich(group);
        }

        // mController is cast to GroupController, and loadWith runs only after the group has been
        // resolved above.
        controller = (GroupController) mController;
        controller.loadWith(group);
    }

    @Override
    public void hideDeleteMenuItem() {
        deleteMenuHidden = true;
    }

    @Override
    public void showDeleteMenuItem() {
        deleteMenuHidden = false;
    }

    @Override
    public void dispatchTwinTypeDelete(String uuid) {
        controller.onHandleTwinGroupDelete(uuid);
    }

    @Override
    public void setTitleWith(String groupName) {
        toolbarViews.titleView.setText(groupName);
    }

    @Override
    public void setMemberDataModel(GroupDTO group) {
        // While the member fragment has no controller yet, the list is handed to the fragment
        // directly; once it has one, the change goes through that controller instead.
        MemberListController controller = (MemberListController) memberTabFragment.getController();
        if(controller != null) {
            controller.onExternalModelChange(group.enriched_member_list);
        } else {
            memberTabFragment.setDataModel(group.enriched_member_list);
        }
    }

    @Override
    public void setPlaceDataModel(IGenericList<GeoDTO> geoList,
                                  IGenericMap<GeoDTO, IGenericList<GroupDTO>> groupListForGeo,
                                  IGenericMap<String, AttachmentDTO> geoImageMap) {
        geoTabFragment.setDataModel(geoList, groupListForGeo, geoImageMap);
    }

    @Override
    public void showAddFabIcon(boolean show) {
        toolbarViews.addFab.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getEncodedUrl(StaticMapOutDTO staticMap) {
        return MapUtils.getEncodedUrl(staticMap);
    }

    @Override
    public void setGroupDeleteDialogInfoLabel(ISpannableStringBuilder info) {
        // Requires the SpannableStringBuilderWrapper implementation, whose inner builder is shown
        // directly. A dialog must already have been created so that deleteLabel is set.
        deleteLabel.setText(((SpannableStringBuilderWrapper) info).mBuilder);
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // After a selection at position 0 or 1, only the field for that tab is set. Other
        // positions leave both fields as they are but still notify the controller.
        if(position == 0) {
            selectedMemberFragment = (MemberListFragment)pagerAdapter.getItem(position);
            selectedGeoFragment = null;
        } else if(position == 1){
            selectedGeoFragment = (GeoListFragment)pagerAdapter.getItem(position);
            selectedMemberFragment = null;
        }
        controller.onPageChange(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Item ids equal positions here because getItemId is not overridden, so position 0 finds the
     * member tab and 1 the place tab. Null means nothing was restored.
     */
    private Fragment findPagerFragment(int position) {
        // FragmentPagerAdapter tags the fragments it adds with the pager id and item id.
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.group_viewpager + ":" + position);
    }

    private Fragment getCurrentFragment(){
        // Reads from the adapter's own list rather than the FragmentManager; these are the same
        // instances because restored fragments were reused in onNewIntent.
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    @Override
    public void showAddGeoView(MemberDTO member, GroupDTO group) {
        Intent addGeoIntent = new Intent(getApplicationContext(), AddGeoActivity.class);
        addGeoIntent.putExtra("EXTRA_MEMBER", member);
        addGeoIntent.putExtra("EXTRA_GROUP", group);
        startActivity(addGeoIntent);
    }

    @Override
    public void showMemberListView(int launchMode,
                   IGenericList<MemberDTO> defaultMemberList,
                   IGenericList<String> preSelectedUuids) {
        // Launch mode, default member list and preselected ids travel as intent extras under ARG_
        // keys.
        Intent addMemberIntent = new Intent(getApplicationContext(), MemberListActivity.class);
        addMemberIntent.putExtra("ARG_LAUNCH_MODE", launchMode);
        addMemberIntent.putExtra("ARG_MEMBER_LIST", defaultMemberList);
        addMemberIntent.putExtra("ARG_SELECTED_MEMBER_UUID_LIST", preSelectedUuids);
        startActivity(addMemberIntent);
    }

    @Override
    public void onClick(View v) {
        // The FAB's action follows the tab on screen: add member on the member tab, add place on
        // the place tab.
        if (v.getId() == R.id.group_add_fab) {
            if (getCurrentFragment() instanceof MemberListFragment) {
                controller.onAddMemberFabClick();
            } else if(getCurrentFragment() instanceof GeoListFragment){
                controller.onAddGeoFabClick();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases references held by the toolbar views before the base teardown.
        ViewUtils.unbindReferences(toolbarViews.titleView);
        ViewUtils.unbindReferences(toolbarViews.addFab);
        super.onDestroy();
    }

    @Override
    public void showGroupDeleteConfirmationDialog() {
        // Each call builds a new dialog and rebinds deleteLabel to its label, so info text set
        // afterwards lands on the dialog being shown.
        deleteDialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.delete_confirmation_dialog, null);
        deleteLabel = ((TextView) view.findViewById(R.id.delete_confirmation_label));
        Button deleteButton = (Button) view.findViewById(R.id.delete_dialog_ok_button);
        Button cancelButton = (Button) view.findViewById(R.id.delete_dialog_cancel_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller is told first; the dialog then closes whether or not the delete
                // goes ahead.
                controller.onGroupDeleteDialogConfirmClick();
                GroupActivity.this.deleteDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupActivity.this.deleteDialog.dismiss();
            }
        });
        deleteDialog.setView(view);
        // Tapping outside or pressing back cancels the dialog, and the cancel listener dismisses
        // it without telling the controller.
        this.deleteDialog.setCanceledOnTouchOutside(true);
        this.deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GroupActivity.this.deleteDialog.dismiss();
            }
        });
        this.deleteDialog.show();
    }

    private final static class GroupPagerAdapter extends FragmentPagerAdapter {
        /**
         * fragments and tabTitles are parallel lists; addFragment appends to both, so index i
         * holds the fragment and title of page i.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> tabTitles = new ArrayList<>();

        GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public final int getCount() {
            return this.fragments.size();
        }

        final void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.tabTitles.add(title);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return this.tabTitles.get(position);
        }

        final View createTabView(int position, LayoutInflater inflater) {
            // Each tab view is inflated without a parent and shows the page title at that
            // position.
            View view = inflater.inflate(R.layout.group_list_tab_view, null);
            ((TextView) view.findViewById(R.id.topic_tab_title)).setText(tabTitles.get(position));
            return view;
        }
    }
}
