/*
 * Sets the "Chat backup" title once dependencies are resolved, and returns to the caller view on
 * back.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.views.ISettingsChatBackupView;

public class SettingsChatBackupController extends Presenter<ISettingsChatBackupView>{

    public SettingsChatBackupController(ISettingsChatBackupView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        getView().setTitleWith("Chat backup");
    }

    @Override
    public void onBackPressed() {
        // With no view, back does nothing, not even the base-class handling.
        if (getView() == null) {
            return;
        }
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
