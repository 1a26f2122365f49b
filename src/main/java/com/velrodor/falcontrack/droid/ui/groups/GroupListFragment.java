/*
 * A fragment that serves as the view for a GroupListController. It draws the group list and the
 * activity-owned widgets when the controller calls the IGroupListView methods. It sends taps,
 * popup menu picks, search text and dialog buttons back to that controller. Call order:
 * newInstance stores the modes in the arguments and onCreateController reads them back to load the
 * controller. onCreateView keeps rootView, and onViewCreated binds the RecyclerView and adapter to
 * it. The title, bottom sheet, FABs and client selector come from the injected GroupListViews. An
 * injected twin fragment receives mirrored add, rename and delete events through its own
 * controller.
 */
package com.velrodor.falcontrack.droid.ui.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.locale.Resource;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaSupportFragment;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.GroupListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.contacts.ContactsListActivity;
import com.velrodor.falcontrack.droid.ui.geofence.AddGeoActivity;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.views.IGroupListView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

public class GroupListFragment extends VanilaSupportFragment implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, IGroupListView {
    /**
     * Null until onCreateController runs. The dispatch methods of a twin fragment read this field
     * directly and check it for null before use.
     */
    GroupListController controller;
    /**
     * Set only through inject, not restored from the arguments, so a recreated instance has it
     * null until inject is called again. isNotReady reports exactly that case.
     */
    private GroupListActivity.GroupListViews activityViews;
    private SearchView searchView;
    private CloseableRecyclerView recyclerView;
    private GroupListAdapter adapter;
    private View rootView;
    private TextView emptyView;
    /**
     * The option button of the row whose options were last tapped. Its tag holds the GroupDTO that
     * every action in the group popup menu works on.
     */
    private View optionsAnchor;
    AlertDialog noMemberDialog;
    /**
     * Kept from setAndShowClientDropDownModel. Its indexes double as the item ids of the client
     * popup, which is how onMenuItemClick maps a pick back to a client.
     */
    private IGenericList<MultiTenantClientDTO> clientList;
    /**
     * Receives the mirrored events from the four dispatch methods. When null, those events are
     * dropped.
     */
    private GroupListFragment twinFragment;
    AlertDialog deleteDialog;
    private TextView deleteConfirmationLabel;
    private PopupMenu clientMenu;

    /**
     * The GroupListViews go straight into the instance, while the controller class name and both
     * modes go into the arguments for onCreateController to read back.
     */
    public static GroupListFragment newInstance(GroupListActivity.GroupListViews groupListViews, int launchMode, int domainTopicType) {
        Bundle args = new Bundle();
        GroupListFragment f = new GroupListFragment();
        f.inject(groupListViews);
        args.putString("ARG_CONTROLLER", GroupListController.class.getName());
        args.putInt("EXTRA_LAUNCH_MODE", launchMode);
        args.putInt("EXTRA_DOMAIN_TOPIC_TYPE", domainTopicType);
        f.setArguments(args);
        return f;
    }
    private View findRootView(int id) {
        return this.rootView.findViewById(id);
    }
    /**
     * Depends on the fragment being attached. getActivity returns null before attach and after
     * detach, so calling this then throws.
     */
    public Context getApplicationContext() {
        return this.getActivity().getApplicationContext();
    }

    public void inject(GroupListActivity.GroupListViews groupListViews) {
        this.activityViews = groupListViews;
    }
    /**
     * Links one direction only. Two fragments that mirror each other each need this call with the
     * other as the argument.
     */
    public void injectBidirectional(GroupListFragment twinFragment) {
        this.twinFragment = twinFragment;
    }
    @Override
    protected void onCreateController(String defaultControllerClass) {
        super.onCreateController(defaultControllerClass);
        this.controller = (GroupListController)this.mController;
        int launchMode = this.getArguments().getInt("EXTRA_LAUNCH_MODE", 0);
        int domainTopicType = this.getArguments().getInt("EXTRA_DOMAIN_TOPIC_TYPE", 0);
        this.controller.loadWith(launchMode, domainTopicType);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_list_view_content, container, false);
        this.setHasOptionsMenu(true);
        this.rootView = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = (CloseableRecyclerView) this.findRootView(R.id.group_list_view);
        this.recyclerView.setOnClickListener(this);
        this.recyclerView.setOnLongClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        this.recyclerView.setLayoutManager(layoutManager);

        this.adapter = new GroupListAdapter(this.getLayoutInflater(), this.controller, this, this, this);
        this.recyclerView.setAdapter(this.adapter);

        emptyView = (TextView) this.findRootView(R.id.empty_view);
        // searchView is still null at this point, so a title tap does nothing until
        // onCreateOptionsMenu builds the search view and calls this again.
        setupSearchToggle();
    }

    // Tapping the title hides it and expands the search view
    private void setupSearchToggle() {
        if (this.activityViews != null && this.activityViews.titleView != null) {
            this.activityViews.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchView != null) {
                        activityViews.titleView.setVisibility(View.INVISIBLE);
                        searchView.setIconified(false);
                    }
                }
            });
        }
    }

    /**
     * Page focus changes are mapped onto the controller's onStart and onStop, so it can start or
     * stop its work with the visible page.
     */
    public void onPageFocusGain() {
        this.controller.onStart();
    }
    public void onPageFocusLost() {
        this.controller.onStop();
    }
    @Override
    public void setTitleWith(String title) {
        if (this.activityViews != null) {
            this.activityViews.titleView.setText(title);
        }
    }

    @Override
    public void setDataModel(IGenericList<GroupDTO> groups, int launchMode, int interestMode) {
        this.adapter.onDataSetChanged(groups, launchMode, interestMode);
    }

    @Override
    public void setNoDataLabel(String text) {
        this.emptyView.setText(text);
    }

    @Override
    public void setClientSelection(String name) {
        this.activityViews.clientSelector.setText(name);
    }

    @Override
    public void hideNoDataLabelAndShowList() {
        this.emptyView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoDataLabelAndHideList() {
        this.emptyView.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showInfoMessage(String text) {
        Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    @Override
    public void hideAddGroupView() {
        // Only acts while the bottom sheet is fully expanded. In any other state the add-group row
        // keeps its current visibility.
        if (this.activityViews.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            this.activityViews.addGroupView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDoneButtonVisible() {
        return this.activityViews.doneButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showTopicTypeChoicesRow(boolean followerEnabled, boolean followingEnabled) {
        this.activityViews.topicTypeChoicesRow.setVisibility(View.VISIBLE);
        this.activityViews.followerChoice.setEnabled(followerEnabled);
        this.activityViews.followingChoice.setEnabled(followingEnabled);
    }

    @Override
    public void hideTopicTypeChoicesRow() {
        this.activityViews.topicTypeChoicesRow.setVisibility(View.GONE);
    }

    @Override
    public void setFollowerChoice(boolean checked) {
        this.activityViews.followerChoice.setChecked(checked);
    }

    @Override
    public void setFollowingChoice(boolean checked) {
        this.activityViews.followingChoice.setChecked(checked);
    }

    @Override
    public void setAndShowClientDropDownModel(IGenericList<MultiTenantClientDTO> clientList, boolean multitenantMode) {
        this.clientList = clientList;
        if (multitenantMode) {
            this.activityViews.clientSelector.setVisibility(View.VISIBLE);
            this.activityViews.clientSelector.setText("Choose Organisation");
            ViewCompatUtil.setCompoundDrawablesWithIntrinsicBounds(this.activityViews.clientSelector, -1, -1,
                    Color.parseColor("#757575"), -1);
        } else {
            this.activityViews.clientSelector.setVisibility(View.GONE);
            this.activityViews.clientSelector.setText(clientList.get(0).client_name);
            ViewCompatUtil.setCompoundDrawablesWithIntrinsicBounds(this.activityViews.clientSelector, -1, -1, 0, -1);
        }
    }

    @Override
    public void dispatchAddInFollowing(String groupLabel, String groupUuid, String twinGroupUuid) {
        // Forwarded to the twin fragment's controller; this is a no-op when no twin was
        // injected or its controller is not yet created.
        if (this.twinFragment != null && this.twinFragment.controller != null) {
            this.twinFragment.controller.onHandleAddInFollowing(groupLabel, groupUuid, twinGroupUuid);
        }
    }

    @Override
    public void dispatchAddInFollowers(String groupLabel, String groupUuid, String twinGroupUuid) {
        // Follows the same null guard as dispatchAddInFollowing, passing the follower side of the
        // pairing to the twin.
        if (this.twinFragment != null && this.twinFragment.controller != null) {
            this.twinFragment.controller.onHandleAddInFollowers(groupLabel, groupUuid, twinGroupUuid);
        }
    }

    @Override
    public void dispatchTwinTypeLabelChange(String label, String twinGroupUuid) {
        // Sends a label change to the twin so it can rename its matching group, identified by
        // twinGroupUuid.
        if (this.twinFragment != null && this.twinFragment.controller != null) {
            this.twinFragment.controller.onHandleTwinGroupLabelChange(label, twinGroupUuid);
        }
    }

    @Override
    public void dispatchTwinTypeDelete(String uuid) {
        if (this.twinFragment != null && this.twinFragment.controller != null) {
            this.twinFragment.controller.onHandleTwinGroupDelete(uuid);
        }
    }
    @Override
    public void showAddGroupView() {
        // Same expanded-state condition as hideAddGroupView, so the add row only changes while the
        // sheet is open.
        if (this.activityViews.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            this.activityViews.addGroupView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDoneButton() {
        this.activityViews.doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDoneButton() {
        this.activityViews.doneButton.setVisibility(View.GONE);
    }

    @Override
    public void resetAddGeoField() {
        this.activityViews.addGroupInput.setText("");
        this.activityViews.addGroupInput.clearFocus();
    }

    @Override
    public void setAddFabIcon(Resource drawableRes) {
        this.activityViews.addFab.setImageResource(drawableRes.resId);
    }

    @Override
    public void showDoneFabWithAnimation(int millis) {
        // Grows the done FAB from its current scale to full size over the given duration.
        // hideDoneFabButton undoes this with scale 0.
        this.activityViews.doneFab.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(millis)
                .start();
    }

    @Override
    public boolean isBottomSheetExpanded () {
        return this.activityViews.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    @Override
    public void showBottomSheetByExpanding() {
        this.activityViews.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void hideBottomSheet() {
        this.activityViews.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public boolean isAddGeoFieldShown() {
        return this.activityViews.addGroupView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideDoneFabButton() {
        // A duration of 0 makes the done FAB vanish immediately instead of animating away.
        this.activityViews.doneFab.animate()
                .scaleX(0)
                .scaleY(0)
                .setDuration(0)
                .start();
    }

    @Override
    public void hideBottomSheetWithDelay(int millis) {
        // new Handler() binds to the looper of the calling thread, so this must be called on a
        // looper thread such as the main thread. After the delay, hideBottomSheet sets the hidden
        // state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideBottomSheet();
            }
        }, millis);
    }

    @Override
    public void showSoftKeyboard() {
        ViewUtils.showVirtualKeyboard(this.getActivity());
    }

    @Override
    public void hideSoftKeyboard() {
        ViewUtils.hideVirtualKeyboard(this.getActivity());
    }

    @Override
    public void showGroupView(GroupDTO group) {
        Intent groupIntent = new Intent(this.getApplicationContext(), GroupActivity.class);
        // putExtra compiles here only because GroupDTO is Serializable or Parcelable. The
        // receiving activity reads it back under EXTRA_GROUP.
        groupIntent.putExtra("EXTRA_GROUP", group);
        this.startActivity(groupIntent);
    }

    @Override
    public void showAddGeoView(GroupDTO group) {
        Intent intent = new Intent(this.getApplicationContext(), AddGeoActivity.class);
        intent.putExtra("EXTRA_GROUP", group);
        this.startActivity(intent);
    }

    @Override
    public void showNativeContactListView() {
        Intent contactListIntent = new Intent(this.getApplicationContext(), ContactsListActivity.class);
        this.startActivity(contactListIntent);
    }

    @Override
    public void showMemberListView(int launchMode, IGenericList<MemberDTO> optionalMembers, IGenericList<String> selectedMemberUuids) {
        // The member lists are passed by extras under ARG_ keys together with the launch mode, so
        // they must be serializable as well.
        Intent intent = new Intent(this.getApplicationContext(), MemberListActivity.class);
        intent.putExtra("ARG_LAUNCH_MODE", launchMode);
        intent.putExtra("ARG_MEMBER_LIST", optionalMembers);
        intent.putExtra("ARG_SELECTED_MEMBER_UUID_LIST", selectedMemberUuids);
        this.startActivity(intent);
    }

    @Override
    public void setGroupDeleteDialogInfoLabel(ISpannableStringBuilder builder) {
        // Assumes the builder is a SpannableStringBuilderWrapper and unwraps its mBuilder; any
        // other implementation throws on the cast. deleteConfirmationLabel is assigned only by
        // showGroupDeleteConfirmationDialog, so that dialog must be built first.
        this.deleteConfirmationLabel.setText(((SpannableStringBuilderWrapper) builder).mBuilder);
    }

    @Override
    public boolean isNotReady() {
        return this.activityViews == null;
    }

    @Override
    public void showCallerView() {
        // Returning to the caller means finishing the hosting activity.
        this.getActivity().finish();
    }

    @Override
    public void showMenuWithItemVisibilities(boolean editEnabled, boolean addMemberEnabled, boolean addGeoEnabled, boolean deleteEnabled) {
        // Anchored on the option button that onClick stored in optionsAnchor. The four flags
        // switch menu items on or off, and each icon is tinted the same gray before showing.
        PopupMenu menu = new PopupMenu(this.getActivity(), this.optionsAnchor);
        menu.inflate(R.menu.group_list_item_view_menu);

        MenuItem gearMenu = menu.getMenu().findItem(R.id.action_edit);
        MenuItem addMemberMenu = menu.getMenu().findItem(R.id.action_add_member);
        MenuItem addGeoMenu = menu.getMenu().findItem(R.id.action_add_geo);
        MenuItem deleteMenu = menu.getMenu().findItem(R.id.action_delete);

        gearMenu.setVisible(editEnabled);
        addMemberMenu.setVisible(addMemberEnabled);
        addGeoMenu.setVisible(addGeoEnabled);
        deleteMenu.setVisible(deleteEnabled);

        Drawable settingsIcon = gearMenu.getIcon();
        Drawable addMemberIcon = addMemberMenu.getIcon();
        Drawable addGeoIcon = addGeoMenu.getIcon();
        Drawable deleteIcon = deleteMenu.getIcon();

        ViewCompatUtil.setDrawableTintByFix(settingsIcon, this.getApplicationContext(), R.color.color_757575);
        ViewCompatUtil.setDrawableTintByFix(addMemberIcon, this.getApplicationContext(), R.color.color_757575);
        ViewCompatUtil.setDrawableTintByFix(addGeoIcon, this.getApplicationContext(), R.color.color_757575);
        ViewCompatUtil.setDrawableTintByFix(deleteIcon, this.getApplicationContext(), R.color.color_757575);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The group is read from the anchor's tag at the moment an item is picked, not
                // when the menu is built. Returning false leaves the event unconsumed.
                GroupDTO group = null;
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        group = (GroupDTO) optionsAnchor.getTag();
                        controller.onGroupEditItemClick(group);
                        break;
                    case R.id.action_add_member:
                        group = (GroupDTO) optionsAnchor.getTag();
                        controller.onAddMemberClick(group);
                        break;
                    case R.id.action_add_geo:
                        group = (GroupDTO) optionsAnchor.getTag();
                        controller.onAddGeoClick(group);
                        break;
                    case R.id.action_delete:
                        group = (GroupDTO) optionsAnchor.getTag();
                        controller.onGroupDeleteItemClick(group);
                        break;
                }
                return false;
            }
        });
        com.velrodor.falcontrack.droid.util.ViewUtils.showPopMenuIcons(menu);
        menu.show();
    }

    @Override
    public void showNoMemberAddedInfoDialog(GroupDTO group) {
        // OK and Cancel each notify the controller before dismissing. dismiss does not fire
        // onCancel, so a Cancel tap reports once. A back press or an outside touch cancels the
        // dialog, which reaches the controller through the cancel listener instead.
        this.noMemberDialog = new AlertDialog.Builder(this.getActivity()).create();
        View dialogChooserView = this.getLayoutInflater().inflate(R.layout.group_list_choose_members_dialog, null);
        dialogChooserView.findViewById(R.id.group_info_label);
        Button okButton = dialogChooserView.findViewById(R.id.group_info_ok);
        Button cancelButton = dialogChooserView.findViewById(R.id.group_info_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onShowNoMemberAddedDialogOkClick();
                noMemberDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onShowNoMemberAddedDialogCancelClick();
                noMemberDialog.dismiss();
            }
        });
        this.noMemberDialog.setView(dialogChooserView);

        this.noMemberDialog.setCanceledOnTouchOutside(true);
        this.noMemberDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                controller.onShowNoMemberAddedDialogCancelClick();
            }
        });

        this.noMemberDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Builds the search action view. The hint gets a gray span covering all of its characters,
        // and opening or closing the search hides or restores the title.
        inflater.inflate(R.menu.group_list_view_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) searchItem.getActionView();
        SpannableStringBuilder ssb=new SpannableStringBuilder();
        String hint = "Search...";
        ssb.append(hint).setSpan(new ForegroundColorSpan(Color.parseColor("#757575")), 0, hint.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        this.searchView.setQueryHint(ssb);

        this.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityViews.titleView.setVisibility(View.INVISIBLE);
            }
        });

        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                activityViews.titleView.setVisibility(View.VISIBLE);
                return false;
            }
        });
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Method is called only when Enter key is pressed
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
            // Method is called for every key is pressed ...
            @Override
            public boolean onQueryTextChange(String newText) {
                // The controller filters on every keystroke. Returning true marks the change as
                // handled, while submit returns false and keeps the default behaviour.
                controller.filterGroupListBySearch(newText);
                return true;
            }
        });
        // Rebinds the title click now that searchView exists, so tapping the title can expand the
        // search.
        this.setupSearchToggle();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Restores the title and removes its click handler, so a tap after the menu is gone cannot
        // reach the old search view.
        this.activityViews.titleView.setVisibility(View.VISIBLE);
        this.activityViews.titleView.setOnClickListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item does anything, yet true is returned for every item, which marks every
        // selection as handled by this fragment.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.controller.onBackPressed();
        }
        return true;
    }
    @Override
    public void onClick(View view) {
        // Each row view carries its GroupDTO as a tag, and the view id picks the controller
        // callback.
        int id = view.getId();
        switch(id) {
            case R.id.group_list_item_view:
                GroupDTO group = (GroupDTO) view.getTag();
                this.controller.onGroupItemClick(group);
                break;
            case R.id.group_list_option:
                // Stored before the controller call, so that if the controller calls
                // showMenuWithItemVisibilities during this call, the menu anchors on this row's
                // button and reads its group.
                this.optionsAnchor = view;
                group = (GroupDTO) this.optionsAnchor.getTag();
                this.controller.onGroupItemMoreButtonClick(group);
                break;
            case R.id.group_list_item_name:
                group = (GroupDTO) view.getTag();
                this.controller.onGroupItemSelectionClick(group);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns false, so long presses are not consumed.
        return false;
    }

    public void onBottomSheetHiding() {
        this.controller.onBottomSheetHiding();
    }

    public void onAddButtonClick() {
        // Passes the current text of the add-group input to the controller, which decides what to
        // do with it.
        this.controller.onAddFabClick(this.activityViews.addGroupInput.getText().toString());
    }

    public void onAddInClientClick() {
        // Needs clientList to have been set by setAndShowClientDropDownModel first. With one
        // client or none, no menu is shown.
        if (this.clientList.size() > 1) {
            View anchor = this.activityViews.clientSelector;
            IGenericList<MultiTenantClientDTO> clientList = this.clientList;
            Context context = rootView.getContext();
            this.clientMenu = new PopupMenu(context, anchor);
            Menu menu = clientMenu.getMenu();
            menu.setGroupVisible(1, true);
            menu.setGroupEnabled(1, true);
            menu.setGroupCheckable(1, true, false);
            Menu subMenu = this.clientMenu.getMenu();
            for (int i = 0; i < clientList.size(); i++) {
                // Each client becomes an item in group 1 whose id is its list index. For clients
                // A, B and C, the ids are 0, 1 and 2, and picking B yields id 1.
                subMenu.add(1, i, 0, clientList.get(i).client_name);
            }
            PopupMenu popup = this.clientMenu;
            popup.setOnMenuItemClickListener(this);
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                public void onDismiss(PopupMenu menu) { }
            });
            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only client popup items come here, because the group options popup uses its own
        // listener. Group id 1 is how this method recognises them.
        int groupId = menuItem.getGroupId();
        if (groupId == 1) {
            int key = menuItem.getItemId();
            // With the example above, id 1 gives clientList.get(1), which is B, and that client
            // goes to the controller before the menu is closed.
            this.controller.onAddInClientSelect(this.clientList.get(key));
            this.clientMenu.dismiss();
        }
        return false;
    }

    @Override
    public void showGroupDeleteConfirmationDialog(GroupDTO group) {
        // The group argument is captured by the OK handler, which alone confirms the delete.
        // Cancel, back and outside touch just close the dialog and never tell the controller.
        this.deleteDialog = new AlertDialog.Builder(this.getActivity()).create();
        View deleteConfirmationView = this.getLayoutInflater().inflate(R.layout.delete_confirmation_dialog, null);
        // Kept in a field so that setGroupDeleteDialogInfoLabel can fill it in after the dialog
        // view exists.
        this.deleteConfirmationLabel = deleteConfirmationView.findViewById(R.id.delete_confirmation_label);
        Button okButton = deleteConfirmationView.findViewById(R.id.delete_dialog_ok_button);
        Button cancelButton = deleteConfirmationView.findViewById(R.id.delete_dialog_cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onGroupDeleteDialogConfirmClick(group);
                deleteDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });
        this.deleteDialog.setView(deleteConfirmationView);

        this.deleteDialog.setCanceledOnTouchOutside(true);
        this.deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                deleteDialog.dismiss();
            }
        });

        this.deleteDialog.show();
    }
}
