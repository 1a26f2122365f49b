/*
 * Backs the second change-number screen: once dependencies are resolved it titles the screen, and
 * on back it returns to the caller view before the base back handling runs, doing nothing if the
 * view is already gone.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.views.IChangeNumberNextView;

public class ChangeNumberNextController extends Presenter<IChangeNumberNextView> {

    public ChangeNumberNextController(IChangeNumberNextView viewParam) {
        super(viewParam);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        getView().setTitleWith("Change number");
    }

    @Override
    public void onBackPressed() {
        if (null == getView()) return;

        getView().showCallerView();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
