/*
 * Adds only back navigation to the base presenter: after the base back handling it tells the view
 * to return to the caller, and it does nothing once the view is gone.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.messenger.views.IFileCuratorView;

public class FileCuratorController extends Presenter<IFileCuratorView> {

    public FileCuratorController(IFileCuratorView iView) {
        super(iView);
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
    }

    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }

        super.onBackPressed();
        getView().showCallerView();
    }
}
