/*
 * Shows the account settings screen as a fixed list of four titled items, and returns to the
 * caller view on back. The list is built in onDependenciesResolved, handed to the view, and
 * cleared and dropped in onDestroy.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsAccountView;

public class SettingsAccountController extends Presenter<ISettingsAccountView> {

    private IGenericList<ListItem> items;

    public SettingsAccountController(ISettingsAccountView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Rebuilt on every call, replacing any earlier list. Item order follows the four click
        // handlers below.
        items = mMobilePlatformFactory.newList();
        items.add(new ListItem("Privacy"));
        items.add(new ListItem("Security"));
        items.add(new ListItem("Change number"));
        items.add(new ListItem("Delete my account"));
        getView().setTitleWith("Account");
        getView().setDataModel(items);
    }

    public void onPrivacyClick() {

    }

    public void onSecurityClick() {

    }

    public void onChangeNumberClick() {

    }

    public void onDeleteMyAccountClick() {

    }

    @Override
    public void onBackPressed() {
        // Without a view there is nothing to return to, so back is ignored and the base class is
        // not called.
        if (getView() == null) {
            return;
        }
        getView().showCallerView();
        super.onBackPressed();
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
