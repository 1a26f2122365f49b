/*
 * Shows the privacy screen with three visibility items, each starting at "Everyone". Each radio
 * handler sets the sub text of the item at the given position and sends the whole list to the view
 * again. Back returns to the caller view, and onDestroy clears the list.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsPrivacyView;

public class SettingsPrivacyController extends Presenter<ISettingsPrivacyView>{

    private IGenericList<ListItem> items;

    public SettingsPrivacyController(ISettingsPrivacyView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Positions 0, 1 and 2 follow this order: last seen, profile photo, status.
        items = mMobilePlatformFactory.newList();
        items.add(new ListItem("Last seen\n", "Everyone"));
        items.add(new ListItem("Profile photo\n", "Everyone"));
        items.add(new ListItem("Status\n", "Everyone"));

        getView().setTitleWith("Privacy");
        getView().setDataModel(items);
    }

    /**
     * Sets the item at position to "Everyone", printing the old and new sub text to standard
     * output. For example, position 2 changes the status item. The list is re-sent so the view
     * shows the change.
     */
    public void onEveryoneRadioButtonClicked(int position) {
        System.out.println("@position is " + position);
        System.out.println("@Sub Text is " + items.get(position).subText);
        items.get(position).subText = "Everyone";
        System.out.println("@2 Sub Text is " + items.get(position).subText);
        getView().setDataModel(items);
    }

    /**
     * Same as the Everyone handler but sets "My Contacts". Position 1 changes the profile photo
     * item.
     */
    public void onMyContactsRadioButtonClicked(int position) {
        System.out.println("*position is " + position);
        System.out.println("*Sub Text is " + items.get(position).subText);
        items.get(position).subText = "My Contacts";
        System.out.println("*2 Sub Text is " + items.get(position).subText);
        getView().setDataModel(items);
    }

    /**
     * Same pattern with "Nobody". Position 0 changes the last seen item.
     */
    public void onNobodyRadioButtonClicked(int position) {
        System.out.println("position is " + position);
        System.out.println("Sub Text is " + items.get(position).subText);
        items.get(position).subText = "Nobody";
        System.out.println("2 Sub Text is " + items.get(position).subText);
        getView().setDataModel(items);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored when no view is attached.
        if (getView() == null) {
            return;
        }
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Clears the list before dropping it, as it is the same list given to the view.
        if (items != null) {
            items.clear();
        }
        items = null;
        super.onDestroy();
    }
}
