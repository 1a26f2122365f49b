/*
 * Runs the launch splash. It pauses networking and sync, migrates stored flags when the app data
 * version changed, and then routes to the next screen. Two events feed the routing:
 * onSplashDurationComplete sets splashDurationElapsed and tries to navigate, and
 * onDependenciesResolved navigates only if that flag is already set. The target screen depends on
 * the upgrade status from AppUpdateService. In the normal flow it also depends on the stored auth
 * token, the onboarding step and whether a user record exists.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.services.MyDataSyncService;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.sync.DataMigrator;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.views.ISplashView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.services.AppUpdateInfoModel;
import com.velrodor.messenger.services.AppUpdateService;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.util.NetRequestQueueUtils;

public class SplashController extends Presenter<ISplashView> {

	/**
	 * Set once the splash timer completes, so a later onDependenciesResolved can navigate straight
	 * away instead of waiting.
	 */
	private boolean 	splashDurationElapsed;

	public SplashController(ISplashView view) {
		super(view);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mApplication.getController().setForcePauseNetRequestQueue(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		CalendarResolver.getInstance().resolveTo(CalendarResolver.RESOLVE_TO_SYSTEM);
		getView().showSplash(500);
	}

	@Override
	public void onDependenciesResolved() {
		super.onDependenciesResolved();
		
		if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
			System.out.println("SplashController#forcePauseNetRequestQueue");
		}
		mApplication.getController().setForcePauseNetRequestQueue(true);

		// Pending bus events are flushed before the sync services are stopped.
		mEventBus.flushBus();
		MyDataSyncService.getInstance().abort();
		SyncService.getInstance().onDestroy();
		NetRequestQueueUtils.forcePauseNetRequestQueue();


		int previousAppDataVersion =  AppUpdateService.getPreviousAppDataVersion();
		int currentAppDataVersion =  AppUpdateService.getCurrentAppDataVersion();
		DataMigrator dataMigrator =  new DataMigrator();

		// Flag migration runs on any version mismatch, whatever the upgrade status.
		if(previousAppDataVersion != currentAppDataVersion) {
			if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("DataCleaner : handlePreDBMigration.. migrateFlagManager");
			}
			dataMigrator.migrateFlagManager(previousAppDataVersion, currentAppDataVersion);
		}

		// Status 2 migrates build info files. Status 0 records the current version under
		// Flag_PREVIOUS_APP_DATA_VERSION. Any other status does neither here.
		int appUpgradeStatus = AppUpdateService.getAppUpgradeStatus();
		if(appUpgradeStatus == 2) {
			if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("DataCleaner : handlePreDBMigration.. migrateBuildInfoFiles");
			}
			dataMigrator.migrateBuildInfoFiles(previousAppDataVersion, currentAppDataVersion);
		} else if(appUpgradeStatus == 0) {
			if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("DataCleaner : handlePreDBMigration.. normal flow");
			}
			KeyValueStore.getInstance().putInt("Flag_PREVIOUS_APP_DATA_VERSION", currentAppDataVersion);
		}

		if(splashDurationElapsed) {
			this.navigateToNextView();
		}
	}

	public void onSplashDurationComplete() {
		splashDurationElapsed = true;
		this.navigateToNextView();
	}

	private void navigateToNextView() {
		// Either guard makes this a no-op, so a timer firing after teardown does nothing.
		if(getView() == null || 
				mSyncAdapter == null) { //do not process if it has been destroyed or in transition.
			return;
		}
		
		if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
			System.out.println("DataCleaner : Splash.. showNextView");
		}

		// Routing by status: 2 opens data sync, 1 shows the update dialog or falls back to the
		// normal flow, and 0 goes to the normal flow. Any other value navigates nowhere.
		int appUpgradeStatus = AppUpdateService.getAppUpgradeStatus();
		if(appUpgradeStatus == 2) {
			if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("DataCleaner : Splash.. showNextView App updated flow");
			}
			getView().showDataSyncView();
		} else if(appUpgradeStatus == 1) {
			if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("DataMigrate : DataCleaner : Splash.. showNextView App updated available flow");
			}
			AppUpdateInfoModel appUpdateInfoModel = new AppUpdateInfoModel();
			IGenericList<String> buttonTextList = appUpdateInfoModel.buttonList;
			ISpannableStringBuilder title = appUpdateInfoModel.titleSsb;
			ISpannableStringBuilder message = appUpdateInfoModel.messageSsb;

			if(appUpdateInfoModel.needToShow()) {
				getView().showAppUpdateAvailableDialog(title, message, buttonTextList);
			} else {
				this.navigateToNormalFlow();
			}
		} else if(appUpgradeStatus == 0){
			this.navigateToNormalFlow();
		}
	}

	private void navigateToNormalFlow() {
		if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
			System.out.println("DataCleaner : Splash.. showNextView normal flow");
		}

		// Without a token the authorize view opens and the network pause stays on. With a token
		// the pause is lifted before any further screen.
		String authToken = KeyValueStore.getInstance().getString("flag_AUTH_TOKEN", null);
		if(authToken == null) {
			getView().showAuthorizeView();
		} else {
			if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("SplashController#removeForcePauseOnNetRequestQueue");
			}
			mApplication.getController().setForcePauseNetRequestQueue(false);
			NetRequestQueueUtils.removeForcePauseOnNetRequestQueue();

			// The step defaults to 0. Steps 1 to 3 resume onboarding, and every other value is
			// treated as finished onboarding.
			int onboardingStep = KeyValueStore.getInstance().getInt("Flag_ONBOARD_STEP", 0);
			if(onboardingStep == 1) {
				getView().showOtpVerificationView();
			} else if(onboardingStep == 2){
				getView().showAgreementView();
			} else if(onboardingStep == 3) {
				getView().showProfileView();
			}  else {
				UserDTO userDTO = (UserDTO) mMobilePlatformFactory.getDAOFactory().getLookUpDAO(UserDTO.CLASS_NAME, null).read(null);
				// A missing user record sends the user to data sync instead of home.
				if(userDTO == null) { //user data sync is not happened...
					getView().showDataSyncView();
				} else {
					// Subscriptions to user events are started before the home view opens.
					MessengerFactory.getInstance()
									.getUserSubscriptionManager()
									.subscribeToEvents();

					getView().showHomeView();
				}
			}
		}
	}
	
	public void onAppUpdateDialogNoThanksButtonClick() {
		// The refusal is persisted before continuing, so the stored model can take it into account
		// later.
		KeyValueStore.getInstance().putBoolean("Flag_APP_UPDATE_DIALOG_NO_THANKS_SELECTED", true);
		this.navigateToNormalFlow();
	}

	public void onAppUpdateDialogUpdateButtonClick() {
		getView().showPlayStoreView();
	}

	@Override
	public void onBackPressed() {
		if(getView() == null) { //do not process if it has been destroyed or in transition.
			return;
		}
		super.onBackPressed();
		
		// Back on the splash exits the app without lifting the network pause.
		getView().exitApplication();
	}
}
