/*
 * Exercises the member screens reached from the home drawer against a local backend. Other users
 * are played by BackendCalls sign-ups and by OtherDevice accounts. Tests set up server state
 * first, sign in, open Users or Groups, and click through list rows, detail screens and popups.
 * Results are checked on screen and in the member states that the server returns from /mydata
 * through stateOf. Phone book contacts come from PhoneBook, a content provider registered under
 * the contacts authority, whose static entries each test fills before registering it. Requests and
 * invitations are answered from the app and checked on the other member's device with awaitApi,
 * and on the server.
 */
package com.velrodor.falcontrack.droid.ui.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.contacts.ContactsListActivity;
import com.velrodor.falcontrack.droid.ui.groups.GroupActivity;
import com.velrodor.falcontrack.droid.ui.groups.GroupListActivity;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Members from the home screen's drawer (Users, and the Groups' "can see me" and "I can see" tabs), as a user others follow, ask to or invite.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    /**
     * Starts the local backend once, before any test of this class signs up users.
     */
    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void aMembersDetailOpensFromTheUsersList() throws Exception {
        String ashaPhone = AppSession.newPhoneNumber();
        // Asha signs up directly on the backend, so she exists before Mira's phone signs in.
        String asha = BackendCalls.signUp("+91" + ashaPhone, "Asha").getJSONObject("user_info").getString("user_uuid");
        String phone = AppSession.newPhoneNumber();
        JSONObject account = BackendCalls.signUp("+91" + phone, "Mira");
        String me = account.getJSONObject("user_info").getString("user_uuid");
        // Mira's member state toward Asha is written on the server with Mira's token before her
        // phone signs in, so the app finds Asha there.
        BackendCalls.postAs(account.getString("auth_token"), "/users/state/update", new JSONObject().put("member_state_list",
                new JSONArray().put(BackendCalls.memberState(me, asha, 2, 4))));
        // Fine location is granted before sign-in; the test then signs in the same number and name
        // that were registered above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(phone, "Mira");

        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_users, 0);
        MemberListActivity users = AppSession.next(home, MemberListActivity.class);
        RecyclerView list = users.findViewById(R.id.tracker_recyclerview_for_more_member_list);
        View row = null;
        for (View each : AppSession.rows(list)) {
            // Rows are matched by the member_uuid of their MemberDTO tag, not by text; if several
            // rows match, the last one is kept.
            if (each.getTag() instanceof MemberDTO && asha.equals(((MemberDTO) each.getTag()).member_uuid)) row = each;
        }
        // the row opens, its detail button opens the member
        row.performClick();
        AppSession.idle();
        AppSession.rows(list);
        row.findViewById(R.id.home_member_detail_info_icon).performClick();
        MemberActivity detail = AppSession.next(users, MemberActivity.class);
        AppSession.idle();
        // her name, and who sees whom: she can see me, and I may ask to see her
        List<String> shown = AppSession.texts(detail.getWindow().getDecorView());
        assertEquals("Asha", shown.get(0));
        // containsAll checks that these texts are present anywhere; the message prints everything
        // shown if the check fails.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Asha's location", "Request Asha's location", "My location",
                "SHARING", "Asha can see your location.")));
    }

    @Test
    public void contactsFromThePhoneBookAreAddedOrInvited() throws Exception {
        String raviPhone = AppSession.newPhoneNumber();
        String ravi = BackendCalls.signUp("+91" + raviPhone, "Ravi").getJSONObject("user_info").getString("user_uuid");
        String nehaPhone = AppSession.newPhoneNumber();
        // Contact numbers carry a space after +91; the invitation address checked below has none.
        PhoneBook.entries = new String[][] {{"Neha", "+91 " + nehaPhone}, {"Ravi", "+91 " + raviPhone}};
        // Registers PhoneBook under ContactsContract.AUTHORITY, so the app's contact queries are
        // answered by it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // READ_CONTACTS is granted along with location so the contacts screen can read the phone
        // book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        String phone = AppSession.newPhoneNumber();
        HomeActivity home = AppSession.signIn(phone, "Mira");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;

        AppSession.awaitOnline();
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_users, 0);
        MemberListActivity users = AppSession.next(home, MemberListActivity.class);
        // Ravi, at row 1, is added first, then Neha, at row 0.
        addFromPhoneBook(users, 1);
        addFromPhoneBook(users, 0);

        // Ravi is registered: he is found by his number and may now see me
        AppSession.await("Ravi added on the server", () -> stateOf(me, ravi) != null);
        assertEquals(2, stateOf(me, ravi).getInt("domain_topic_type"));
        // Neha is not: the phone's messaging app opens with the invitation
        Intent invite = null;
        // Drains every activity started so far and keeps the last ACTION_SEND among them.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_SEND.equals(started.getAction())) invite = started;
        }
        // The address is the contact's number without the space: "+91 " plus the number in the
        // book becomes "+91" plus the number.
        assertEquals("+91" + nehaPhone, invite.getStringExtra("address"));
        // The invitation text must contain an https link; the message argument prints the text if
        // the check fails.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT), invite.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));

        // with the list open, Asha asks to see my location: her request shows over it, accepted there
        try (OtherDevice asha = OtherDevice.signUp("Asha")) {
            // Asha sends with 2 and 2, the same values the Groups test uses for a request to see
            // the user.
            asha.sendMemberAddRemove(me, 2, 2);
            // The request dialog is looked for among the child fragments of the list fragment,
            // under the tag "dialog".
            FragmentManager shown = users.getSupportFragmentManager().findFragmentById(R.id.member_list_fragment_container).getChildFragmentManager();
            AppSession.await("the list shows the request", () -> shown.findFragmentByTag("dialog") != null);
            ((DialogFragment) shown.findFragmentByTag("dialog")).getDialog().findViewById(R.id.member_info_my_location_action_layout).performClick();
            AppSession.choosePopupItem("ACCEPT");
            // Asha's device must receive a MemberAddRemoveDTO with domain_topic_type 3 and
            // member_state 3.
            asha.awaitApi("the request accepted", MemberAddRemoveDTO.CLASS_NAME,
                    data -> data.optInt("domain_topic_type") == 3 && data.optInt("member_state") == 3);
        }
    }

    @Test
    public void aContactInvitedOnAPhoneWithNoMessagingAppLeavesTheAppRunning() throws Exception {
        String raviPhone = AppSession.newPhoneNumber();
        String ravi = BackendCalls.signUp("+91" + raviPhone, "Ravi").getJSONObject("user_info").getString("user_uuid");
        PhoneBook.entries = new String[][] {{"Neha", "+91 " + AppSession.newPhoneNumber()}, {"Ravi", "+91 " + raviPhone}};
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber(), "Mira");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        AppSession.awaitOnline();
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_users, 0);
        MemberListActivity users = AppSession.next(home, MemberListActivity.class);

        // no app on the phone takes the invitation, neither to send it nor to compose an SMS
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Neha, at row 0, goes first. Her invitation fails, and Ravi's addition afterwards shows
        // the app kept running.
        addFromPhoneBook(users, 0);
        // Neha is not registered: her invitation finds no app; the app goes on, and Ravi is added after her
        addFromPhoneBook(users, 1);
        AppSession.await("Ravi added on the server", () -> stateOf(me, ravi) != null);
    }

    @Test
    public void followRequestsAndInvitationsAreAnsweredFromTheGroupsTabs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber(), "Mira");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        AppSession.awaitOnline();
        // All four devices are closed together when the block ends.
        try (OtherDevice asha = OtherDevice.signUp("Asha"); OtherDevice ravi = OtherDevice.signUp("Ravi");
             OtherDevice dev = OtherDevice.signUp("Dev"); OtherDevice lena = OtherDevice.signUp("Lena")) {
            // both ask to see my location; Dev and Lena invite me to see theirs
            asha.sendMemberAddRemove(me, 2, 2);
            ravi.sendMemberAddRemove(me, 2, 2);
            dev.sendMemberAddRemove(me, 3, 2);
            lena.sendMemberAddRemove(me, 3, 2);
            // All four must be pending locally before the Groups screen is opened, so its lists
            // are complete.
            AppSession.awaitInRealTime("the requests and the invitations",
                    () -> awaiting(asha, 2) && awaiting(ravi, 2) && awaiting(dev, 3) && awaiting(lena, 3));

            // Groups: the "can see me" tab; its default group lists the members asking
            ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_groups, 0);
            GroupListActivity groups = AppSession.next(home, GroupListActivity.class);
            ViewPager tabs = groups.findViewById(R.id.group_list_viewpager);
            // The first tab is CAN SEE ME, and row 0 of its list is the default group.
            assertEquals("CAN SEE ME", tabs.getAdapter().getPageTitle(0));
            // The list is reached through the pager adapter's fragment at position 0 and that
            // fragment's view.
            RecyclerView list = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView().findViewById(R.id.group_list_view);
            AppSession.rows(list).get(0).performClick();
            GroupActivity group = AppSession.next(groups, GroupActivity.class);

            // Asha's request accepted from her detail: on the server and on her phone
            openMember(group, asha.uuid).findViewById(R.id.member_my_info_detail_location_action_layout).performClick();
            AppSession.idle();
            AppSession.choosePopupItem("ACCEPT");
            // Asha's device is told with domain_topic_type 3 and member_state 3.
            asha.awaitApi("the request accepted", MemberAddRemoveDTO.CLASS_NAME,
                    data -> data.optInt("domain_topic_type") == 3 && data.optInt("member_state") == 3);
            // On the server, Asha's state reaches member_state 3 and keeps domain_topic_type 2, as
            // her request was sent.
            AppSession.await("accepted on the server", () -> stateOf(me, asha.uuid) != null && stateOf(me, asha.uuid).optInt("member_state") == 3);
            assertEquals(2, stateOf(me, asha.uuid).getInt("domain_topic_type"));

            // Ravi's refused: his phone is told, the server forgets his request
            openMember(group, ravi.uuid).findViewById(R.id.member_my_info_detail_location_action_layout).performClick();
            AppSession.idle();
            AppSession.choosePopupItem("REJECT");
            // Ravi's device receives member_state 8 with a D operation on the member; the server
            // then drops his state.
            ravi.awaitApi("the request refused", MemberAddRemoveDTO.CLASS_NAME,
                    data -> data.optInt("member_state") == 8 && "D".equals(data.optJSONObject("member").optString("CRUDOperation")));
            AppSession.await("refused on the server", () -> stateOf(me, ravi.uuid) == null);
            // The default group's row now names Asha alone.
            assertEquals(Arrays.asList("Default - Can see me", "Asha"), AppSession.texts(AppSession.rows(list).get(0)));

            // the "I can see" tab: its default group lists those inviting; Dev's accepted from his detail
            assertEquals("I CAN SEE", tabs.getAdapter().getPageTitle(1));
            // Switches the pager to the second tab and idles so its list is laid out.
            tabs.setCurrentItem(1);
            AppSession.idle();
            RecyclerView seen = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(1).getView().findViewById(R.id.group_list_view);
            List<String> invited = AppSession.texts(AppSession.rows(seen).get(0));
            assertEquals("Default - I can see", invited.get(0));
            // The second text joins the inviting names with ", " in no fixed order, so both sides
            // are compared as sets.
            assertEquals(invited.toString(), new HashSet<>(Arrays.asList("Dev", "Lena")), new HashSet<>(Arrays.asList(invited.get(1).split(", "))));
            AppSession.rows(seen).get(0).performClick();
            GroupActivity following = AppSession.next(groups, GroupActivity.class);
            // Detail screens opened from this tab use member_info_detail_location_action_layout
            // rather than the layout id used from CAN SEE ME.
            openMember(following, dev.uuid).findViewById(R.id.member_info_detail_location_action_layout).performClick();
            AppSession.idle();
            AppSession.choosePopupItem("ACCEPT");
            // Dev's device receives domain_topic_type 2 and member_state 3, while the server keeps
            // topic type 3 for Dev.
            dev.awaitApi("the invitation accepted", MemberAddRemoveDTO.CLASS_NAME,
                    data -> data.optInt("domain_topic_type") == 2 && data.optInt("member_state") == 3);
            AppSession.await("accepted on the server", () -> stateOf(me, dev.uuid) != null && stateOf(me, dev.uuid).optInt("member_state") == 3);
            assertEquals(3, stateOf(me, dev.uuid).getInt("domain_topic_type"));

            // Lena's refused: her phone is told, the server forgets her invitation
            openMember(following, lena.uuid).findViewById(R.id.member_info_detail_location_action_layout).performClick();
            AppSession.idle();
            AppSession.choosePopupItem("REJECT");
            lena.awaitApi("the invitation refused", MemberAddRemoveDTO.CLASS_NAME, data -> data.optInt("domain_topic_type") == 2
                    && data.optInt("member_state") == 8 && "D".equals(data.optJSONObject("member").optString("CRUDOperation")));
            AppSession.await("refused on the server", () -> stateOf(me, lena.uuid) == null);
            assertEquals(Arrays.asList("Default - I can see", "Dev"), AppSession.texts(AppSession.rows(seen).get(0)));
        }
    }

    /**
     * Returns false while the member is not yet known locally, so an await keeps polling until the
     * member arrives and is pending for that topic type.
     */
    private static boolean awaiting(OtherDevice other, int domainTopicType) {
        MemberDTO member = MessengerFactory.getInstance().getFollowTypeModel().getExistingMemberByUuid(other.uuid);
        return member != null && MessengerFactory.getInstance().getMemberModel().isAwaitingOnReceive(member, domainTopicType);
    }

    /** Taps the member in the group's Members tab; the member's detail opens. */
    private static MemberActivity openMember(GroupActivity group, String uuid) {
        // The Members tab is page 0 of the group's pager. Rows are matched by the member_uuid of
        // their MemberDTO tag, and the first match is opened.
        ViewPager pages = group.findViewById(R.id.group_viewpager);
        RecyclerView members = ((FragmentPagerAdapter) pages.getAdapter()).getItem(0).getView()
                .findViewById(R.id.tracker_recyclerview_for_more_member_list);
        for (View each : AppSession.rows(members)) {
            if (each.getTag() instanceof MemberDTO && uuid.equals(((MemberDTO) each.getTag()).member_uuid)) {
                each.performClick();
                MemberActivity detail = AppSession.next(group, MemberActivity.class);
                AppSession.idle();
                return detail;
            }
        }
        // Reached only when no laid-out row carries that uuid.
        throw new AssertionError("not listed: " + uuid);
    }

    /** Picks the phone book's contact at that row and shares my location with it. */
    private static void addFromPhoneBook(MemberListActivity users, int row) {
        // Each call opens the contacts screen again from the users list's add button.
        users.findViewById(R.id.member_list_add_member).performClick();
        ContactsListActivity contacts = AppSession.next(users, ContactsListActivity.class);
        ListView book = contacts.findViewById(R.id.contact_list);
        // Waits for exactly two contacts, so PhoneBook.entries must hold two before this is
        // called.
        AppSession.await("the phone book listed", () -> book.getAdapter() != null && book.getAdapter().getCount() == 2);
        // Selects the contact by position and adapter id; no row view is passed.
        book.performItemClick(null, row, book.getAdapter().getItemId(row));
        contacts.findViewById(R.id.share_loc_checkbox).performClick();
        contacts.findViewById(R.id.contacts_send_icon).performClick();
        AppSession.idle();
        // Sending finishes the contacts screen, which isFinishing confirms.
        assertTrue(contacts.isFinishing());
    }

    /** My state about that member as the server keeps it, or null. */
    private static JSONObject stateOf(String me, String member) {
        try {
            // Fetches the signed-in session's data with an empty body and scans its
            // member_state_list.
            JSONArray states = BackendCalls.post("/mydata", new JSONObject()).getJSONArray("member_state_list");
            for (int i = 0; i < states.length(); i++) {
                // Returns the first state whose member_uuid matches.
                if (member.equals(states.getJSONObject(i).optString("member_uuid"))) return states.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so callers, the await conditions among
            // them, need no exception handling.
            throw new AssertionError(e);
        }
    }

    /** The phone's contacts: their phone numbers, as the contacts provider answers a phone query. */
    public static final class PhoneBook extends ContentProvider {
        /**
         * Empty by default, so a query then returns the requested columns with no rows. Being
         * static, the value one test sets stays until the next test sets it.
         */
        static String[][] entries = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns are exactly the requested projection, in the same order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < entries.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // IDs start at 1, so the first entry gets 1 and the second gets 2.
                        case ContactsContract.CommonDataKinds.Phone._ID: row[c] = i + 1; break;
                        // Each entry gets its own lookup key, lookup0, lookup1 and so on.
                        case ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY: row[c] = "lookup" + i; break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER: row[c] = entries[i][1]; break;
                        case ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI: row[c] = null; break;
                        // Any other requested column, a display name among them, gets the
                        // contact's name.
                        default: row[c] = entries[i][0];
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded. The write methods below store nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
