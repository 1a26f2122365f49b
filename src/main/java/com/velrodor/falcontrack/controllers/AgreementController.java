/*
 * Presenter for the agreement step of onboarding. When dependencies resolve, it records step 2
 * under the Flag_ONBOARD_STEP key. Agreeing moves on to the profile view, and back exits the
 * application.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.views.IAgreementView;

/**
 * <p>Controls the agreement view.</p>
 */
public class AgreementController extends Presenter<IAgreementView> {
    @Override public void onCreate() {
        super.onCreate();
    }

    public AgreementController(final IAgreementView view) {
        super(view);
    }


    /**
     * <p>Configures the view on which this controller executes</p>
     */
    @Override public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Written each time dependencies resolve, replacing any step value stored before.
        KeyValueStore
                .getInstance()
                .putInt("Flag_ONBOARD_STEP", 2);
    }

    public void onAgreeButtonClick() {
        this.getView().showProfileView();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        this.getView().exitApplication();
    }
}
