package com.velrodor.falcontrack.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.views.IChangeNumberView;

/**
 * <p>Controls the change number view.</p>
 */
public class ChangeNumberController extends Presenter<IChangeNumberView> {

    /**
     * <p>Constructs the ChangeNumberController</p>
     *
     * @param view
     *            The {@link IChangeNumberView} on which this controller executes
     */
    public ChangeNumberController(IChangeNumberView view) {
        super(view);
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * <p>Configures the view on which this controller executes</p>
     */
    @Override public void onDependenciesResolved() {

        super.onDependenciesResolved();

        // The title is set once dependencies are resolved, when the view is available.
        this.getView().setTitleWith("Change number");
    }

    @Override public void onBackPressed() {
        // Once the view is detached, back does nothing, not even super.onBackPressed.
        if (this.getView() == null) {
            return;
        }
        // The caller view is shown before super.onBackPressed runs.
        this.getView().showCallerView();
        super.onBackPressed();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }
}
