/*
 * Data sync screen contract that also watches sync through ISyncWatcher. It shows progress,
 * messages and errors, checks storage permission, and moves on to sign-up or home or exits the
 * application.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.domain.onboard.IOtpApi;

public interface IDataSyncView extends IView, ISyncWatcher {

    public void showSignUpView();

    public void checkForStoragePermission();

    public void exitApplication();

    public IOtpApi getOtpApi();

    boolean isStoragePermissionGranted();

    void setMessage(String message);

    void showHomeView();

    @Override
    void showProgress(boolean reset);

    @Override
    void showErrorMessage(String message);
}
