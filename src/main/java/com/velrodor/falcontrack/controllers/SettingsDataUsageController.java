/*
 * Sets the "Data Usage" title once dependencies are resolved, and returns to the caller view on
 * back.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.views.IDataUsageView;

public class SettingsDataUsageController extends Presenter<IDataUsageView>{

    public SettingsDataUsageController(IDataUsageView view) {
        super(view);
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        getView().setTitleWith("Data Usage");
    }

    @Override
    public void onBackPressed() {
        if (getView() == null) {
            // No view means no navigation and no base-class back handling.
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
