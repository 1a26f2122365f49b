/*
 * Contact list screen contract that exposes an IOtpApi, shows messages and returns to the caller.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.domain.onboard.IOtpApi;

public interface IContactListView extends IView {

    public void showCallerView();

    public IOtpApi getOtpApi();

    public void showMessage(String message);
}
