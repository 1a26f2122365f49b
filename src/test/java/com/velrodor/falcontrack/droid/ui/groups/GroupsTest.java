/*
 * Drives the whole life of one group through the group screen against a local backend started once
 * for the class. Two other users are signed up first and their incoming messages collected; the
 * test then signs up and signs in as a third user and creates, fills, renames, trims and deletes a
 * group. Each UI step is checked twice: against the account's data on the server, read through
 * node and members from /mydata, and against what reached the other users, read through last. Rows
 * are found by their shown label, so the steps rely on texts such as "Family - Can see me".
 */
package com.velrodor.falcontrack.droid.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Groups from the home screen's drawer, as a user whom two others already follow (they can see her).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void createAGroupAddTwoMembersRenameItRemoveOneAndDeleteIt() throws Exception {
        String asha = BackendCalls.signUp("+91" + AppSession.newPhoneNumber(), "Asha").getJSONObject("user_info").getString("user_uuid");
        String ravi = BackendCalls.signUp("+91" + AppSession.newPhoneNumber(), "Ravi").getJSONObject("user_info").getString("user_uuid");
        // The inboxes are opened before Mira exists, and the await checks below read them again,
        // expecting group messages to arrive in them as the test goes on.
        List<JSONObject> ashaInbox = BackendCalls.listenAsMember(asha);
        List<JSONObject> raviInbox = BackendCalls.listenAsMember(ravi);
        String phone = AppSession.newPhoneNumber();
        JSONObject me = BackendCalls.signUp("+91" + phone, "Mira");
        String token = me.getString("auth_token");
        String meUuid = me.getJSONObject("user_info").getString("user_uuid");
        // both can see me: states my earlier install left on the server
        BackendCalls.postAs(token, "/users/state/update", new JSONObject().put("member_state_list", new JSONArray()
                .put(BackendCalls.memberState(meUuid, asha, 2, 4)).put(BackendCalls.memberState(meUuid, ravi, 2, 4))));
        // Granted before signIn, so the home screen starts with the location permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(phone, "Mira");
        AppSession.awaitOnline();

        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_groups, 0);
        GroupListActivity groups = AppSession.next(home, GroupListActivity.class);
        RecyclerView list = groups.getCurrentFragment().getView().findViewById(R.id.group_list_view);
        // Kept so that the empty-name attempt and the final deletion can both be checked by
        // comparing against this same list.
        List<String> before = labels(list);

        // an empty name makes no group
        groups.findViewById(R.id.group_list_add_fab).performClick();
        AppSession.idle();
        // The first tap shows the name field and the second submits it; with nothing typed, the
        // list must stay as it was.
        groups.findViewById(R.id.group_list_add_fab).performClick();
        AppSession.idle();
        assertEquals(before, labels(list));

        groups.findViewById(R.id.group_list_add_fab).performClick();
        AppSession.idle();
        ((EditText) groups.findViewById(R.id.group_add_new_item_edit_text)).setText("Family");
        // Same pair of taps, this time with "Family" typed between them.
        groups.findViewById(R.id.group_list_add_fab).performClick();
        AppSession.idle();
        // The row reads the name plus the " - Can see me" suffix, and its name view's tag carries
        // the GroupDTO whose group_uuid is used for every server lookup below.
        View row = row(list, "Family - Can see me");
        GroupDTO family = (GroupDTO) row.findViewById(R.id.group_list_item_name).getTag();
        // The server gets the group some time after the tap, so this polls until node stops
        // returning null.
        AppSession.await("the group on the server", () -> node(token, family.group_uuid) != null);
        assertEquals("Family", node(token, family.group_uuid).getString("node_name"));

        // add Asha and Ravi
        MemberListActivity picker = pickMembers(groups, list, "Family - Can see me");
        tapMember(picker, "Asha");
        tapMember(picker, "Ravi");
        shadowOf(picker).clickMenuItem(R.id.action_send);
        // containsAll rather than equality, so any further association on the node does not fail
        // the check.
        AppSession.await("both members on the server", () -> members(token, family.group_uuid).containsAll(Arrays.asList(asha, ravi)));
        // Each inbox must hold at least one GroupDTO message for this group's uuid.
        AppSession.await("the group reaching both", () -> last(ashaInbox, family.group_uuid) != null && last(raviInbox, family.group_uuid) != null);

        // rename it
        menu(list, "Family - Can see me", "Edit group");
        // After "Edit group" the row shows its rename field, and a null label picks the row whose
        // field is visible.
        row = row(list, null);
        ((EditText) row.findViewById(R.id.group_list_item_name_edittext)).setText("Home");
        row.findViewById(R.id.group_list_item_save_icon).performClick();
        AppSession.await("the new name on the server", () -> "Home".equals(node(token, family.group_uuid).optString("node_name")));
        // last returns the newest message for the group, so once the rename reaches Asha it
        // carries group_label "Home".
        AppSession.await("the new name reaching Asha", () -> "Home".equals(last(ashaInbox, family.group_uuid).optString("group_label")));
        assertNotNull(row(list, "Home - Can see me"));

        // remove Ravi
        picker = pickMembers(groups, list, "Home - Can see me");
        // Ravi is already a member, so tapping him in the same picker takes him out; the test
        // expects his removal after send.
        tapMember(picker, "Ravi");
        shadowOf(picker).clickMenuItem(R.id.action_send);
        AppSession.await("Ravi gone from the group on the server", () -> !members(token, family.group_uuid).contains(ravi));
        assertEquals(true, members(token, family.group_uuid).contains(asha));
        // Ravi's newest message about the group must now carry CRUDOperation "D".
        AppSession.await("Ravi told he is out", () -> "D".equals(last(raviInbox, family.group_uuid).optString("CRUDOperation")));

        // delete it
        menu(list, "Home - Can see me", "Delete group");
        // The confirmation text names the group by its current name, "Home", not the name it was
        // created with.
        assertEquals("Are you sure, you want to delete Home?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirmation_label)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_ok_button).performClick();
        AppSession.await("the group deleted on the server", () -> node(token, family.group_uuid) == null);
        AppSession.await("Asha told it is gone", () -> "D".equals(last(ashaInbox, family.group_uuid).optString("CRUDOperation")));
        // With the group gone, the labels match the list recorded before it was made.
        assertEquals(before, labels(list));
    }

    /**
     * Opens the picker from the row's "Add member" item; the same screen both adds and removes
     * members.
     */
    private static MemberListActivity pickMembers(GroupListActivity groups, RecyclerView list, String group) {
        menu(list, group, "Add member");
        return AppSession.next(groups, MemberListActivity.class);
    }

    /**
     * Matches on the MemberDTO held in each row's tag rather than on shown text, and fails the
     * test if no row has that display name.
     */
    private static void tapMember(MemberListActivity picker, String name) {
        RecyclerView members = picker.findViewById(R.id.tracker_recyclerview_for_more_member_list);
        for (View row : AppSession.rows(members)) {
            if (name.equals(((MemberDTO) row.getTag()).member_display_name)) {
                row.performClick();
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no member " + name);
    }

    /** Chooses the item of the group row's options menu, as a tap on the shown popup's row. */
    private static void menu(RecyclerView list, String group, String item) {
        // The options icon opens a popup, and the item is chosen from it once pending work has
        // been run.
        row(list, group).findViewById(R.id.group_list_option).performClick();
        AppSession.idle();
        AppSession.choosePopupItem(item);
    }

    /** The row whose name reads so (null: the row being renamed). */
    private static View row(RecyclerView list, String label) {
        // With a label, the first row whose name equals it exactly is returned; with null, the
        // first row whose rename field is visible.
        for (View row : AppSession.rows(list)) {
            TextView name = row.findViewById(R.id.group_list_item_name);
            if (label == null ? row.findViewById(R.id.group_list_item_name_edittext).getVisibility() == View.VISIBLE
                    : name.getText().toString().equals(label)) return row;
        }
        throw new AssertionError("no group row " + label + " in " + labels(list));
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (View row : AppSession.rows(list)) labels.add(((TextView) row.findViewById(R.id.group_list_item_name)).getText().toString());
        return labels;
    }

    /** The group node as my account sees it on the server, null once it is gone. */
    private static JSONObject node(String token, String uuid) {
        // Fetches the whole account through /mydata on each call and scans geo_node_list for the
        // uuid. A node marked CRUDOperation "D" counts as gone, so a deleted group yields null.
        // Any failure becomes an AssertionError, which fails the test even inside the await
        // conditions.
        try {
            JSONArray nodes = BackendCalls.postAs(token, "/mydata", new JSONObject()).getJSONArray("geo_node_list");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                if (uuid.equals(node.getString("node_uuid")) && !"D".equals(node.optString("CRUDOperation"))) return node;
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static TreeSet<String> members(String token, String uuid) {
        // A TreeSet, so repeated associations collapse and order does not matter; a node without
        // member_association_list gives an empty set.
        TreeSet<String> members = new TreeSet<>();
        JSONArray associations = node(token, uuid).optJSONArray("member_association_list");
        for (int i = 0; associations != null && i < associations.length(); i++) members.add(associations.optJSONObject(i).optString("associated_to_uuid"));
        return members;
    }

    /** The last group message about this group in a member's inbox. */
    private static JSONObject last(List<JSONObject> inbox, String groupUuid) {
        // Walks the whole inbox and overwrites on each match, so the newest message about the
        // group wins; the typeData part is returned, not the outer message.
        JSONObject last = null;
        for (JSONObject message : inbox) {
            JSONObject group = message.optJSONObject("typeData");
            if (message.optString("typeClass").endsWith("GroupDTO") && groupUuid.equals(group.optString("group_uuid"))) last = group;
        }
        return last;
    }
}
