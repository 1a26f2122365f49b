/*
 * Hosts a member list fragment under a toolbar titled Users, and chooses which list to show from
 * the launch mode in the intent. onCreate routes through onNewIntent, which rebuilds the layout,
 * then either reuses or replaces the fragment in its container. The fragment is kept in a field so
 * the home button can reach the fragment's controller. The ARG_ constants are the intent and
 * result keys shared with callers and with MemberActivity.
 */
package com.velrodor.falcontrack.droid.ui.users;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.MemberListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberListActivity extends VanilaAppCompatActivity {

    public static final String ARG_MEMBER_LIST = "ARG_MEMBER_LIST";
    public static final String ARG_LAUNCH_MODE = "ARG_LAUNCH_MODE";
    public static final String ARG_SELECTED_MEMBER_UUID_LIST = "ARG_SELECTED_MEMBER_UUID_LIST";
    /**
     * Result key under which MemberActivity returns the chosen member's mobile number.
     */
    public static final String ARG_MEMBER_PHONE_NUMBER = "ARG_MEMBER_PHONE_NUMBER";

    private MemberListFragment fragment;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.onNewIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setContentView(R.layout.more_member_list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText("Users");
        setSupportActionBar(toolbar);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
            }
        });

        if (getSupportActionBar() != null) {
            // The title and subtitle are cleared so that only the custom toolbar title text shows.
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setSubtitle(null);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        MemberListFragment fragment = (MemberListFragment) fm.findFragmentById(R.id.member_list_fragment_container);

        // A new fragment is created when the fragment manager holds none, or when the held one has a
        // view in the layout just replaced. A restored fragment without a view is reused, and replace
        // never stacks duplicates.
        if (fragment == null || fragment.getView() != null) {
            int launchMode = intent.getIntExtra(ARG_LAUNCH_MODE, MemberListController.LAUNCH_MODE_DEFAULT);
            IGenericList<MemberDTO> memberList = MessengerFactory.getInstance().getFollowTypeModel().getFollowTypeList();

            // LAUNCH_MODE_DEFAULT, also used when the extra is absent, shows the model's full follow
            // list. Any other mode shows the list passed in ARG_MEMBER_LIST.
            memberList = launchMode == MemberListController.LAUNCH_MODE_DEFAULT ? memberList : (IGenericList<MemberDTO>) intent.getSerializableExtra(ARG_MEMBER_LIST);
            // This is null when the intent carries no selection, and it is passed to the fragment
            // unchanged.
            IGenericList<String> selectedMemberUuidList = (IGenericList<String>) intent.getSerializableExtra(ARG_SELECTED_MEMBER_UUID_LIST);

            fragment = MemberListFragment.newInstance(launchMode, memberList, selectedMemberUuidList);
            // replace removes any fragment already in the container before adding the new one.
            fm.beginTransaction().replace(R.id.member_list_fragment_container, fragment).commit();
        }
        // Stores either the reused fragment or the new one, so onOptionsItemSelected reaches the
        // one on screen.
        this.fragment = fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back from the home button is handed to the fragment's controller, and super
                // still runs afterwards.
                fragment.getController().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
