/*
 * Agreement screen contract that either goes on to the profile view or exits the application.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;

public interface IAgreementView extends IView {

    public void showProfileView();

    public void exitApplication();
}
