/*
 * Declares the progress, message and error reporting that a sync observer needs, and takes the
 * app-update dialog contract from AppUpdateInfoModel.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.objectflavor.IVanilaObject;
import com.velrodor.messenger.services.AppUpdateInfoModel;

public interface ISyncWatcher extends IVanilaObject, AppUpdateInfoModel.IAppUpdateAvailableDialog
{
    void showProgress(boolean progressBar);

	void showProgressMessage(String progressMessage);

	void showErrorMessage(String errorMessage);

	void showPlayStoreView();
}
