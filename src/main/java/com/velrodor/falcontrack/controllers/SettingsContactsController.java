/*
 * Shows the contacts settings screen as a two-item list, with only the second item flagged, and
 * returns to the caller view on back. The list is built when dependencies are resolved and cleared
 * in onDestroy.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsContactsView;

public class SettingsContactsController extends Presenter<ISettingsContactsView> {

    private IGenericList<ListItem> items;

    public SettingsContactsController(ISettingsContactsView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // A new list is built on every call, so repeated resolution does not add duplicates.
        items = mMobilePlatformFactory.newList();
        items.add(new ListItem("Invite a friend", "", false));
        items.add(new ListItem("Show All Contacts\n", "Enable to also use hidden icons", true));

        getView().setTitleWith("Contacts");
        getView().setDataModel(items);
    }

    @Override
    public void onBackPressed() {
        // With no view attached, back is skipped, including the base-class call.
        if (getView() == null) {
            return;
        }
        getView().showCallerView();
        super.onBackPressed();
    }

    public void onInviteFriendClick() {

    }

    public void onShowAllContacts() {

    }

    @Override
    public void onDestroy() {
        if (items != null) {
            items.clear();
        }
        items = null;
        super.onDestroy();
    }
}
