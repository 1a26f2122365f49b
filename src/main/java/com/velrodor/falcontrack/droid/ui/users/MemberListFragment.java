/*
 * Shows a list of members for a MemberListController and implements IMemberListView so that
 * controller can drive the screen. onCreateController reads the arguments packed by newInstance,
 * picks the member list by launch mode and hands everything to the controller. onCreateView then
 * builds the recycler view with one of two adapters, chosen by the same launch mode, and
 * setDataModel and the notifyItem methods route to that adapter. Row clicks, the add button,
 * search text and the send menu item are passed to the controller, which calls back into view
 * methods that open other screens, show toasts or dialogs, or finish the host activity. launchMode
 * is shared state that decides the adapter, whether there is a menu and whether send is visible,
 * so the view and menu code rely on onCreateController having run first.
 */
package com.velrodor.falcontrack.droid.ui.users;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaSupportFragment;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.MemberListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.contacts.ContactsListActivity;
import com.velrodor.falcontrack.droid.ui.geofence.AddGeoActivity;
import com.velrodor.falcontrack.droid.ui.home.MemberQuickInfoSupportDialog;
import com.velrodor.falcontrack.droid.ui.timeline.TimelineActivity;
import com.velrodor.falcontrack.views.IMemberListView;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.droid.permission.PermissionInfoUtil;
import com.velrodor.messenger.droid.ui.chat.ChatActivity;
import com.velrodor.messenger.droid.util.MimeUtils;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import java.io.File;

public class MemberListFragment extends VanilaSupportFragment implements View.OnClickListener, IMemberListView {

    /**
     * Argument key for the serialized member list; onCreateController reads it only when the
     * launch mode is not LAUNCH_MODE_DEFAULT.
     */
    public static final String ARG_MEMBER_LIST = "ARG_MEMBER_LIST";

    public static final String ARG_SELECTED_MEMBER_UUID_LIST = "ARG_SELECTED_MEMBER_UUID_LIST";

    /**
     * Argument key for one of the MemberListController.LAUNCH_MODE_* constants.
     */
    public static final String ARG_LAUNCH_MODE = "ARG_LAUNCH_MODE";

    /**
     * Not a creation argument: showTrackOtherView uses it as the key for the phone number it
     * returns in the host activity's result intent.
     */
    public static final String ARG_MEMBER_PHONE_NUMBER = "ARG_MEMBER_PHONE_NUMBER";

    /**
     * Holds 0 until onCreateController sets it from the arguments, and is read by the view, data,
     * click and menu code afterwards.
     */
    private int launchMode;

    /**
     * The same object as the base class's mController, kept here already cast to
     * MemberListController.
     */
    private MemberListController controller;

    private View rootView;

    /**
     * titleView is supplied from outside through inject and may stay null, so every use checks it;
     * emptyLabel comes from the inflated layout.
     */
    private TextView titleView, emptyLabel;

    private FloatingActionButton addMemberButton;

    private CloseableRecyclerView recyclerView;

    private MemberListAdapter memberAdapter;

    /**
     * Only one of memberAdapter and simpleAdapter is created for a given fragment, and the other
     * stays null.
     */
    private SimpleMemberListAdapter simpleAdapter;

    private SearchView searchView;

    /**
     * Null until onCreateOptionsMenu runs, and that never happens in LAUNCH_MODE_READ_ONLY.
     */
    private MenuItem sendMenuItem;

    public MemberListFragment() {

    }

    /**
     * The two lists are stored with putSerializable and read back with unchecked casts in
     * onCreateController. The class name stored under ARG_CONTROLLER must agree with the
     * MemberListController cast made there.
     */
    public static MemberListFragment newInstance(int launchMode, IGenericList<MemberDTO> memberList, IGenericList<String> selectedMemberUuidList) {

        Bundle args = new Bundle();

        args.putInt(ARG_LAUNCH_MODE, launchMode);
        args.putSerializable(ARG_MEMBER_LIST, memberList);
        args.putSerializable(ARG_SELECTED_MEMBER_UUID_LIST, selectedMemberUuidList);
        args.putInt(ARG_LAUNCH_MODE, launchMode);
        args.putString("ARG_CONTROLLER", MemberListController.class.getName());

        MemberListFragment fragment = new MemberListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only valid after onCreateView has inflated rootView; before that rootView is null and this
     * throws.
     */
    private View findRootViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Goes through getActivity(), which is null while the fragment is detached, so a call at that
     * point would throw.
     */
    @NonNull
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * Lets the host give this fragment a title view. setMemberListTitle and the search open and
     * close listeners all skip it when it is null.
     */
    public void inject(TextView titleView) {
        this.titleView = titleView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateController(String controller) {
        super.onCreateController(controller);
        this.controller = (MemberListController) mController;

        // A missing launch mode falls back to LAUNCH_MODE_DEFAULT.
        launchMode = getArguments().getInt(ARG_LAUNCH_MODE, MemberListController.LAUNCH_MODE_DEFAULT);

        IGenericList<MemberDTO> followTypeList = MessengerFactory.getInstance().getFollowTypeModel().getFollowTypeList();
        IGenericList<MemberDTO> memberList = null;
        // LAUNCH_MODE_DEFAULT ignores any list passed in and shows the shared follow-type list. Other modes
        // show the list from the arguments, which may be null if none was given.
        if (launchMode == MemberListController.LAUNCH_MODE_DEFAULT) {
            memberList = followTypeList;
        } else {
            memberList = (IGenericList<MemberDTO>) getArguments().getSerializable(ARG_MEMBER_LIST);
        }
        // Passed in every launch mode and may be null when newInstance got no selection list.
        IGenericList<String> memberUuidList = (IGenericList<String>) getArguments().getSerializable(ARG_SELECTED_MEMBER_UUID_LIST);

        // The controller gets the mode, the chosen list and the selected ids in one call, and from
        // then on pushes data back through setDataModel and the notify methods.
        this.controller.loadWith(launchMode, memberList, memberUuidList);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.more_member_list_fragment_view, container, false);

        // LAUNCH_MODE_READ_ONLY has no options menu, so sendMenuItem and searchView stay null there.
        setHasOptionsMenu(launchMode != MemberListController.LAUNCH_MODE_READ_ONLY);

        recyclerView = (CloseableRecyclerView) this.findRootViewById(R.id.tracker_recyclerview_for_more_member_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        // LAUNCH_MODE_DEFAULT and LAUNCH_MODE_AWAITING_LIST get the full MemberListAdapter tied to the controller, and every other
        // mode gets the simpler SimpleMemberListAdapter. setDataModel must follow the same split.
        if (launchMode != MemberListController.LAUNCH_MODE_DEFAULT && launchMode != MemberListController.LAUNCH_MODE_AWAITING_LIST) {
            simpleAdapter = new SimpleMemberListAdapter(getLayoutInflater(), this);
            recyclerView.setAdapter(simpleAdapter);
        } else {
            memberAdapter = new MemberListAdapter(this.getLayoutInflater(), this, this, controller);
            recyclerView.setAdapter(memberAdapter);
        }

        // Clicks on rows and on the add button both reach onClick below, which tells them apart by
        // view id.
        recyclerView.setOnClickListener(this);

        emptyLabel = (TextView) findRootViewById(R.id.empty_view);

        addMemberButton = (FloatingActionButton) findRootViewById(R.id.member_list_add_member);
        addMemberButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void setDataModel(IGenericList<MemberDTO> dataSet) {
        // Uses the same mode split as onCreateView, so data always goes to the adapter that was
        // actually created. The null checks cover calls that arrive before the view exists.
        if (launchMode == MemberListController.LAUNCH_MODE_DEFAULT || launchMode == MemberListController.LAUNCH_MODE_AWAITING_LIST) {

            if (memberAdapter != null) {
                memberAdapter.setItems(dataSet);
            }
        } else {

            if (simpleAdapter != null) {
                simpleAdapter.setMembers(dataSet);
            }

        }
    }

    @Override
    public void notifyItemChanged(int position, MemberDTO data) {
        // memberAdapter exists only in LAUNCH_MODE_DEFAULT and LAUNCH_MODE_AWAITING_LIST, so these item notifications assume
        // one of those modes. In other modes the field is null.
        memberAdapter.notifyItemChanged(position, data);
    }

    @Override
    public void notifyItemInserted(int position, MemberDTO data) {
        // Only the position is used; the adapter is expected to already hold the new item from its
        // data set.
        memberAdapter.notifyItemInserted(position);
    }

    @Override
    public void notifyItemRemoved(int position, MemberDTO data) {
        memberAdapter.notifyItemRemoved(position);
    }

    @Override
    public void notifyItemMoved(int fromPosition, int toPosition, MemberDTO data) {

        memberAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void setMemberListTitle(String title) {
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Needs onCreateView to have run, since emptyLabel is only set there.
     */
    @Override
    public void setNoDataLabel(String message) {
        emptyLabel.setText(message);
    }

    @Override
    public void showAddMemberRowView() {
        addMemberButton.setVisibility(View.VISIBLE);
    }

    /**
     * This method and the next one always switch the empty label and the list in opposite
     * directions, so exactly one of them is visible.
     */
    @Override
    public void hideNoDataLabelAndShowList() {
        emptyLabel.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoDataLabelAndHideList() {
        emptyLabel.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showMemberView(MemberDTO tracker) {
        // The member is passed under the extra key "ARG_MEMBER", while the timeline and geofence
        // screens use "EXTRA_MEMBER".
        Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        intent.putExtra("ARG_MEMBER", tracker);

        startActivity(intent);
    }

    @Override
    public void showTrackOtherView(MemberDTO tracker) {

        // Returns the chosen member's mobile number to whoever started the host activity for a
        // result, then closes that activity.
        Intent intent = new Intent();
        intent.putExtra(ARG_MEMBER_PHONE_NUMBER, tracker.member_mobile);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

    }

    @Override
    public void showTimelineView(MemberDTO tracker) {
        Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
        intent.putExtra("EXTRA_MEMBER", tracker);
        startActivity(intent);
    }

    @Override
    public void showAddGeoView(MemberDTO tracker) {
        Intent intent = new Intent(getApplicationContext(), AddGeoActivity.class);
        intent.putExtra("EXTRA_MEMBER", tracker);
        startActivity(intent);
    }

    @Override
    public void showMessengerView() {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        startActivity(intent);
    }

    @Override
    public void showInAppNotificationView(InAppNotification inAppNotification, int awaitingMemberCount) {
        // Returns without doing anything unless the notification carries a MemberDTO as its data
        // object.
        if (inAppNotification.dataObject == null || !(inAppNotification.dataObject instanceof MemberDTO))
            return;

        // Closes any earlier dialog under the same "dialog" tag first, so only one quick-info
        // dialog is shown at a time.
        hideInAppNotificationViewIfOpen();

        MemberQuickInfoSupportDialog.newInstance((MemberDTO) inAppNotification.dataObject, inAppNotification.message, awaitingMemberCount).show(getChildFragmentManager(), "dialog");

        // The notification sound is best effort. Any exception, such as getRingtone returning
        // null, is caught and printed, and the dialog that is already shown stays up.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideInAppNotificationViewIfOpen() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Finds the quick-info dialog by the "dialog" tag that showInAppNotificationView uses, and
        // dismisses it only if one is present.
        DialogFragment prev = (DialogFragment) getChildFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            prev.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
    }

    @Override
    public void showGoogleNavigationView(LocationDTO location) {
        // Builds a navigation URI from the coordinates. For example, latitude 12.5 and longitude
        // 77.6 give "google.navigation:q=12.5,77.6".
        String destination = location.latitude + "," + location.longitude;
        String uri = "google.navigation:q=" + destination;
        Uri gmmIntentUri = Uri.parse(uri);
        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package.
        mapIntent.setPackage("com.google.android.apps.maps");
        // Use native google maps for navigation
        startActivity(mapIntent);
    }

    @Override
    public void showInfoMessage(String message) {
        // Long toast, while showMessageInfo below shows a short one.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCallerView() {
        // Finishes the host activity without setting a result, unlike showTrackOtherView.
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {

        // The add button is matched by id. Every other click is treated as a row click.
        if (v.getId() == addMemberButton.getId()) {
            controller.onAddMemberClick();
            return;
        }

        // A row view is expected to carry its MemberDTO as its tag. A tag of another type would
        // throw ClassCastException here.
        MemberDTO member = (MemberDTO) v.getTag();
        controller.onMemberCheckClick(member);

        // sendMenuItem is only assigned once the options menu is created. LAUNCH_MODE_FOLLOWER_GROUP_LIST and LAUNCH_MODE_SOS show it
        // after any member check click. LAUNCH_MODE_SOS already shows it from the start, while LAUNCH_MODE_FOLLOWER_GROUP_LIST
        // reveals it on the first click.
        if (launchMode == MemberListController.LAUNCH_MODE_SOS) {
            sendMenuItem.setVisible(true);
        } else if (launchMode == MemberListController.LAUNCH_MODE_FOLLOWER_GROUP_LIST) {
            sendMenuItem.setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs only when setHasOptionsMenu(true) was set in onCreateView, which excludes
        // LAUNCH_MODE_READ_ONLY.
        inflater.inflate(R.menu.member_list_menu, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();

        SpannableStringBuilder hintText = new SpannableStringBuilder("Search...");
        // The span covers the whole hint, from 0 to its length of 9 characters, so all of
        // "Search..." is drawn in grey.
        int start = 0;
        int end = start + hintText.length();
        hintText.setSpan(new ForegroundColorSpan(Color.parseColor("#757575")), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        searchView.setQueryHint(hintText);

        // Hides the title while the search field is open and shows it again on close, so the two
        // do not overlap.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleView != null)
                    titleView.setVisibility(View.INVISIBLE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (titleView != null)
                    titleView.setVisibility(View.VISIBLE);
                // Returning false lets SearchView still run its default close behaviour after the
                // title is restored.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling. Filtering
                // happens on every text change instead, including an empty string when the field
                // is cleared.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                controller.filterMemberListBySearch(newText);
                return true;
            }
        });

        // After this line sendMenuItem is no longer null, and onClick can then make it visible.
        sendMenuItem = menu.findItem(R.id.action_send);
        // Send starts visible only in LAUNCH_MODE_SOS.
        sendMenuItem.setVisible(launchMode == MemberListController.LAUNCH_MODE_SOS);

        // Tints the send icon with the same grey as the search hint.
        Drawable drawable = sendMenuItem.getIcon();
        ViewCompatUtil.setDrawableTintByFix(drawable, Color.parseColor("#757575"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send action triggers the controller's save step. The call still falls through to
        // super, so other items get their default handling.
        if (item.getItemId() == R.id.action_send) {
            controller.onSaveItemClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showNativeContactListView() {
        Intent intent = new Intent(getApplicationContext(), ContactsListActivity.class);
        startActivity(intent);
    }

    @Override
    public void showMessageInfo(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showPicturePreviewView(AttachmentDTO attachmentDTO) {
        // A missing mime type is set to "jpg" on the DTO itself, so the caller's object is changed
        // too.
        if (attachmentDTO.mime_type == null)
            attachmentDTO.mime_type = "jpg";

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        File file = new File(attachmentDTO.attachment_path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = getApplicationContext().getPackageName() + ".provider";

            intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), authority, file), MimeUtils.getType(attachmentDTO.mime_type));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), MimeUtils.getType(attachmentDTO.mime_type));
        }
        // Without any app that can view this type, startActivity throws ActivityNotFoundException,
        // and the user gets a toast instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No app found to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void hideAddMemberButton() {

        addMemberButton.setVisibility(View.GONE);
    }

    /**
     * Value 3, used both when asking for the contacts permission and when matching the result in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_4_CONTACTS_PERMISSION = 0x3;

    @Override
    public boolean isContactsPermissionGranted() {
        // checkCallingOrSelfPermission also reports the permission when it is held by this app's
        // own process.
        return getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void checkForContactsPermission() {
        PermissionInfoUtil.createAndShowDialog(getActivity(), Manifest.permission.READ_CONTACTS, REQUEST_CODE_4_CONTACTS_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case REQUEST_CODE_4_CONTACTS_PERMISSION: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted,
                    controller.onPostContactsPermissionGranted();

                } else {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                        // Show an explanation to the user

                        Toast.makeText(getApplicationContext(), "This application needs permission to read your contacts to automatically pre-fill it", Toast.LENGTH_LONG).show();

                    }

                    return;
                }
            }
        }
    }
}
