/*
 * Callbacks for showing or hiding a connectivity banner and for restoring app-specific state once
 * a connection is back.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.objectflavor.IComparableObject;

public interface IConnectivityWatchDog extends IComparableObject {

    void showConnectivityBannerView(String message, String buttonTitle, boolean isError);
    void hideConnectivityBannerView();
    void onConnectedHandleAppSpecificStates();

}
