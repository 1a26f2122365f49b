/*
 * Hosts one or two GroupListFragment pages in a ViewPager and sends input from one shared set of
 * widgets to whichever page is current. The widgets are the bottom sheet, the two floating
 * buttons, the choice rows and the text fields. onNewIntent builds everything: it sets the layout,
 * fills a GroupListViews holder and binds this activity as the listener. It then picks the page
 * setup from EXTRA_LAUNCH_MODE and hands the same holder to every fragment it creates. Each click
 * or editor action is resolved through getCurrentFragment to that page's fragment or its
 * GroupListController. onPageSelected tells the pages when they gain or lose focus.
 */
package com.velrodor.falcontrack.droid.ui.groups;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.falcontrack.controllers.GroupListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends VanilaAppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Key for the launch mode; onNewIntent reads it as an int and defaults to
     * GroupListController.LAUNCH_MODE_ALL when it is absent.
     */
    public static final String EXTRA_LAUNCH_MODE = "EXTRA_LAUNCH_MODE";
    public static final String EXTRA_DOMAIN_TOPIC_TYPE = "EXTRA_DOMAIN_TOPIC_TYPE";

    /**
     * Shared by this activity and every fragment built in onNewIntent, and replaced by a new
     * holder on each onNewIntent call.
     */
    private GroupListViews views;

    /**
     * Record which page last gained focus through onPageSelected; after a selection at position 0
     * or 1, at most one of the two is non-null.
     */
    private GroupListFragment firstFragment;
    private GroupListFragment secondFragment;

    private ViewPager viewPager;
    /**
     * Kept so that getCurrentFragment and onPageSelected can look up pages by position.
     */
    private GroupPagerAdapter pagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the launch intent through onNewIntent, so the first build and any later delivered
        // intent run the same setup.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Setting the layout again replaces the whole view tree, which is why every lookup and
        // listener binding below is redone on each call.
        setContentView(R.layout.group_list_view);
        views = new GroupListViews();

        views.addGroupView = (RelativeLayout) findViewById(R.id.group_list_bs_add_group_layout);
        views.topicTypeChoicesRow = (LinearLayout) findViewById(R.id.group_add_in_groups_layout);
        views.followerChoice = (CheckedTextView) findViewById(R.id.group_add_in_followers_choice);
        views.followerChoice.setOnClickListener(this);
        views.followingChoice = (CheckedTextView) findViewById(R.id.group_add_in_following_choice);
        views.followingChoice.setOnClickListener(this);
        views.clientSelector = (EditText) findViewById(R.id.group_list_add_in_client_spinner);
        views.clientSelector.setOnClickListener(this);
        views.doneButton = (Button) findViewById(R.id.group_list_bs_done_button);
        views.doneButton.setOnClickListener(this);
        views.addGroupInput = (EditText) findViewById(R.id.group_add_new_item_edit_text);
        views.addGroupInput.setOnEditorActionListener(this);
        views.addNewItemImage = (ImageView) findViewById(R.id.group_add_new_item_image);
        ViewCompatUtil.setDrawableTintByFix(views.addNewItemImage.getDrawable(),
                this.getApplicationContext(), R.color.color_757575);
        views.addNewItemImage.setOnClickListener(this);

        views.doneFab = (FloatingActionButton) findViewById(R.id.group_list_done_fab);
        // A zero-duration scale to 0 hides the done button at once without any visible animation;
        // it stays hidden until something scales it back up.
        views.doneFab.animate().scaleX(0.0f).scaleY(0.0f).setDuration(0).start();
        views.doneFab.setOnClickListener(this);

        views.addFab = (FloatingActionButton) findViewById(R.id.group_list_add_fab);
        views.addFab.setOnClickListener(this);

        views.bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.group_list_bottom_sheet));
        views.bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public final void onStateChanged(@NonNull final View pBottomSheet, final int pNewState) {
                // A drag already counts as hiding, so the current page is notified even if the
                // sheet then settles back open.
                if (BottomSheetBehavior.STATE_DRAGGING == pNewState || BottomSheetBehavior.STATE_HIDDEN == pNewState) {
                    getCurrentFragment().onBottomSheetHiding();
                }
            }

            @Override
            public final void onSlide(@NonNull final View pBottomSheet, final float pOffset) {
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        views.titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Clears the action bar title so that the toolbar's own titleView, made visible in
            // onCreateOptionsMenu, is the only title shown.
            getSupportActionBar().setTitle(null);
        }

        viewPager = (ViewPager) findViewById(R.id.group_list_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.group_list_tab_view);
        GroupPagerAdapter adapter = new GroupPagerAdapter(getSupportFragmentManager());

        // The mode is read from the intent passed to this method.
        int mode = intent.getIntExtra(EXTRA_LAUNCH_MODE, GroupListController.LAUNCH_MODE_ALL);
        // Any mode other than LAUNCH_MODE_ALL shows a single page with no tabs. LAUNCH_MODE_FOLLOWERS
        // gets TOPIC_TYPE_FOLLOWERS, and every other mode gets TOPIC_TYPE_FOLLOWING.
        if (mode != GroupListController.LAUNCH_MODE_ALL) {
            int type = mode == GroupListController.LAUNCH_MODE_FOLLOWERS ? ChannelModel.TOPIC_TYPE_FOLLOWERS : ChannelModel.TOPIC_TYPE_FOLLOWING;
            // Single-page case: launch mode LAUNCH_MODE_FOLLOWERS gives TOPIC_TYPE_FOLLOWERS, and
            // any other non-ALL mode gives TOPIC_TYPE_FOLLOWING.
            GroupListFragment f = GroupListFragment.newInstance(views, mode, type);

            adapter.addFragment(f, "");
            tabLayout.setVisibility(View.GONE);
        } else {
            GroupListFragment followersFragment = GroupListFragment.newInstance(views, mode, ChannelModel.TOPIC_TYPE_FOLLOWERS);
            GroupListFragment followingFragment = GroupListFragment.newInstance(views, mode, ChannelModel.TOPIC_TYPE_FOLLOWING);

            // Each page gets a reference to the other, so the two are linked in both directions.
            followersFragment.injectBidirectional(followingFragment);
            followingFragment.injectBidirectional(followersFragment);

            // The order of adding sets the tab positions: position 0 is TOPIC_TYPE_FOLLOWERS and
            // position 1 is TOPIC_TYPE_FOLLOWING. onPageSelected relies on this order.
            adapter.addFragment(followersFragment, "CAN SEE ME");
            adapter.addFragment(followingFragment, "I CAN SEE");
        }

        // Stored before the listener is registered, because onPageSelected and getCurrentFragment
        // both read pagerAdapter.
        pagerAdapter = adapter;
        viewPager.setAdapter(adapter);
        // Tabs are wired only in two-page mode; in single-page mode the tab layout was already set
        // to GONE.
        if (mode == GroupListController.LAUNCH_MODE_ALL && tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    // Replaces each default tab with the adapter's custom view, whose title comes
                    // from the matching index in its titles list.
                    tab.setCustomView(adapter.createTabView(i, getLayoutInflater()));
                }
            }
        }
        // Registering the listener does not report the page already shown, so firstFragment and
        // secondFragment stay null until a page is selected.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Assumes the fragment's controller is a GroupListController; any other type makes the cast
     * throw.
     */
    private GroupListController getCurrentController() {
        return (GroupListController) getCurrentFragment().getController();
    }

    /**
     * Every click route and the bottom sheet callback go through this method. When the manager
     * already holds a fragment for the position, that instance is returned, and it can differ from
     * the one in the adapter's list.
     */
    final GroupListFragment getCurrentFragment() {
        // This returns the instance the fragment manager holds for the pager's current position.
        return (GroupListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        // IME_NULL covers the Enter key, and DONE, GO and NEXT also submit the typed text.
        // Returning true consumes the event, while any other action falls through to default
        // handling. The Enter key's key up is consumed without acting, as its key down already did.
        if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
            // The raw input text goes to the controller as typed, with no trimming or empty check
            // at this point.
            getCurrentController().onAddGroupClick(views.addGroupInput.getText().toString());
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_add_in_followers_choice:
                // The value passed is the inverse of the current check state; the view is not
                // toggled here, so its mark changes only if other code updates it.
                final boolean addInFollowerType = !((CheckedTextView) v).isChecked();
                getCurrentController().onAddInFollowerTypeSelect(addInFollowerType);
                break;

            case R.id.group_add_in_following_choice:
                final boolean addInFollowingType = !((CheckedTextView) v).isChecked();
                getCurrentController().onAddInFollowingTypeSelect(addInFollowingType);
                break;

            case R.id.group_list_bs_done_button:
            // The sheet's done button and the done FAB share one action on the current controller.
            case R.id.group_list_done_fab:
                getCurrentController().onDoneButtonClick();
                break;

            // The add FAB and the client selector go to the fragment instead of the controller.
            case R.id.group_list_add_fab:
                getCurrentFragment().onAddButtonClick();
                break;

            case R.id.group_list_add_in_client_spinner:
                getCurrentFragment().onAddInClientClick();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the menu be shown, and this call
        // is used to reveal the toolbar title.
        views.titleView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // getItem returns the adapter's list entry, not the fragment manager's instance that
        // getCurrentFragment uses.
        Fragment fragment = pagerAdapter.getItem(position);
        if (!(fragment instanceof GroupListFragment)) {
            return;
        }

        // Example: a swipe from page 0 to page 1 stores and focuses the page at 1, sends
        // focus-lost to the previous first page, and clears firstFragment. In single-page mode
        // only position 0 can occur.
        if (position == 0) {
            firstFragment = (GroupListFragment) fragment;
            firstFragment.onPageFocusGain();
            if (secondFragment != null) {
                secondFragment.onPageFocusLost();
            }
            secondFragment = null;
        } else if (position == 1) {
            secondFragment = (GroupListFragment) fragment;
            secondFragment.onPageFocusGain();
            if (firstFragment != null) {
                firstFragment.onPageFocusLost();
            }
            firstFragment = null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        // Only these three views are unbound, and this happens before super.onDestroy runs.
        ViewUtils.unbindReferences(views.titleView);
        ViewUtils.unbindReferences(views.addNewItemImage);
        ViewUtils.unbindReferences(views.addGroupInput);

        super.onDestroy();
    }


    /**
     * The fragments and titles lists are parallel, so index i in each describes the same page.
     * Every fragment must be added before setAdapter, because addFragment does not notify the
     * pager.
     */
    private static final class GroupPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        GroupPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        final void addFragment(final Fragment fragment, final String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            return titles.get(position);
        }

        final View createTabView(final int position, final LayoutInflater inflater) {
            // Inflating with a null parent means the layout parameters on the tab layout's root
            // are ignored.
            final View tab = inflater.inflate(R.layout.group_list_tab_view, null);
            final TextView title = (TextView) tab.findViewById(R.id.topic_tab_title);
            title.setText(titles.get(position));
            return tab;
        }
    }

    /**
     * A plain holder for widgets found in onNewIntent; fragments receive the same instance, so the
     * activity and the pages act on the same views.
     */
    static final class GroupListViews {
        TextView titleView;
        ImageView addNewItemImage;
        EditText addGroupInput;
        Button doneButton;
        RelativeLayout addGroupView;
        LinearLayout topicTypeChoicesRow;
        CheckedTextView followerChoice;
        CheckedTextView followingChoice;
        EditText clientSelector;
        FloatingActionButton addFab;
        FloatingActionButton doneFab;
        BottomSheetBehavior bottomSheetBehavior;
    }
}
