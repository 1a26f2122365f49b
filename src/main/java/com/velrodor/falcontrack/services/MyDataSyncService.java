/*
 * Runs the post-login "my data" download as a chain of steps: native push registration (only when
 * started through syncAll), an entity list sync, a member check list request for users with
 * tracking access, and a completion step. Each step fires a request through a sync gateway and
 * returns. onEvent then picks the next step from the NetResponseProcessingCompletedEvent that
 * answers it, so the run is driven by event bus callbacks rather than by a loop. The single shared
 * instance holds the run's state: the current step, the stopped and in-progress flags, and a weak
 * reference to the watcher. releaseSync resets that state on completion, on a failure response and
 * on abort. Progress is published as MyDataSyncProgressEvent with status 0 when a run starts, 1
 * when it completes and 2 on a failure response.
 */
package com.velrodor.falcontrack.services;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.INativePushRegistryCallback;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.GcmRegistrySyncOutDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.sync.gateways.GcmRegistrySyncGateway;
import com.velrodor.falcontrack.sync.DataCleaner;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent;
import com.velrodor.falcontrack.sync.events.MyDataSyncProgressEvent;
import com.velrodor.falcontrack.sync.gateways.EntityListSyncGateway;
import com.velrodor.falcontrack.views.ISyncWatcher;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberCheckListDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.gateways.MemberCheckSyncGateway;

public class MyDataSyncService extends VanilaObject implements IEventSubscriber, INativePushRegistryCallback {

	/**
	 * Eagerly created singleton; the constructor sets nothing, and the platform fields below stay
	 * null until startSync fills them.
	 */
	private static MyDataSyncService instance = new MyDataSyncService();
	public static MyDataSyncService getInstance() {
		return instance;
	}

	/**
	 * Used as the url of the device registration request sent from
	 * onDevicePushRegistrationComplete.
	 */
	public static final String GCM_REGISTRY_URL = SyncGateway.generateEndPoint("/gcmregistry");

	private MyDataSyncService() {
	}

	private IMobilePlatformFactory platformFactory;
	private IEventBus eventBus;
	private IStringUtils stringUtils;
	private ISyncAdapter syncAdapter;
	/**
	 * Held weakly so this long-lived singleton does not keep the watcher alive; once get() returns
	 * null, onEvent drops every response.
	 */
	private IWeakReference<ISyncWatcher> watcherRef;

	/**
	 * Set by releaseSync and cleared by startSync. It makes onEvent ignore late responses from a
	 * finished or aborted run, and makes releaseSync act once per run.
	 */
	private boolean stopped;
    private int currentStep;
    /**
     * Guards startSync against a second run overlapping one that has not yet reached DONE or
     * releaseSync.
     */
    private boolean syncInProgress;

	//----------------------sync steps workflow-------------------

    public static final int DOWNLOAD_STEP_NONE	= 0;
	/**
	 * Step values run in this order and are also the step carried in MyDataSyncProgressEvent; NONE
	 * and DONE both count as idle.
	 */
	public static final int DOWNLOAD_STEP_PUSH_REGISTER	= 1;
	public static final int DOWNLOAD_STEP_MY_DATA	= 2;
    public static final int DOWNLOAD_STEP_MEMBER_LIST   = 3;
    public static final int DOWNLOAD_STEP_DONE  = 4;



	private boolean isDebugMode(){
		return platformFactory.getBuildInfo().isDebugBuild();
	}

	/**
	 * DONE is visible here only while the completion step is running, because that step ends by
	 * setting currentStep back to NONE.
	 */
	public boolean isIdle(){
        return  (currentStep ==DOWNLOAD_STEP_NONE) ||  (currentStep ==DOWNLOAD_STEP_DONE);
	}

	/**
	 * Ends the run without publishing any progress event; responses still in flight are then
	 * ignored because stopped is true.
	 */
	public void abort(){
		releaseSync();
	}

    public void syncAll(ISyncWatcher iSyncWatcher){
        // Starts at PUSH_REGISTER, whose registration response goes on to MY_DATA through
        // proceedToMyDataSync. syncUpdates skips that step.
        KeyValueStore.getInstance().putBoolean("Flag_FROM_LOGIN_FLOW", true);
        // The login flag is written before startSync, so it is set even when startSync returns
        // early because a run is already in progress.
        startSync(iSyncWatcher, DOWNLOAD_STEP_PUSH_REGISTER);
    }

    /**
     * Skips push registration and stores no login flag; otherwise it behaves the same as syncAll.
     */
    public void syncUpdates(ISyncWatcher iSyncWatcher){
        startSync(iSyncWatcher, DOWNLOAD_STEP_MY_DATA);
    }


	private void startSync(ISyncWatcher iSyncWatcher, int downloadStep) {
		// A call while a run is in progress, or with a null watcher, does nothing and publishes
		// nothing.
		if(syncInProgress == true || iSyncWatcher==null){
			return;
		}
		//1 - notify progress of general profile sync
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus()
				.publish(new MyDataSyncProgressEvent(downloadStep, 0));

		// Clearing stopped re-enables onEvent and releaseSync after an earlier run was released.
		stopped=false;
		syncInProgress = true;
		// The platform objects are fetched again on every run because releaseSync nulls
		// syncAdapter.
		platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

		eventBus = platformFactory.getEventBus();
		stringUtils = platformFactory.getStringUtils();
        syncAdapter = platformFactory.getSyncAdapter();

		// Any reference left over from an earlier run is released before it is replaced with the
		// new watcher.
		if(watcherRef!=null){
			watcherRef.release();
		}
        watcherRef = platformFactory.newWeakReference(iSyncWatcher);

        // Subscribing before the first step runs means a response cannot arrive before this
        // service is listening.
        eventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        eventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
		runSyncStep(downloadStep);

	}

	/**
	 * Records the step in currentStep, then starts it. Most steps only fire a request; the next
	 * step comes from onEvent. A member list step with no members, and the DONE step, finish
	 * synchronously inside this call.
	 */
	private void runSyncStep(int downloadStep) {

		if(isDebugMode()) {
			System.out.println("DAOThreadDebug : MyDataSyncService#step " + downloadStep);
		}
		currentStep = downloadStep;
		switch (downloadStep){
            case DOWNLOAD_STEP_PUSH_REGISTER:
				// Registration completes asynchronously; the platform calls
				// onDevicePushRegistrationComplete on this instance.
				platformFactory.getApplication().doNativePushRegister(this);
                break;
            case DOWNLOAD_STEP_MY_DATA:
                // Tears down SyncService, which unsubscribes it from the bus and clears its state
                // during this download. It must be created and started again before its
                // syncUpdates will run.
                SyncService.getInstance().onDestroy();
                // The group DAO's stored last-synced time is sent with the entity list request.
                long last_synced_datetime = ((FalconTrackDAOFactory) platformFactory.getDAOFactory()).getGroupDAO().readFlag_last_synced_datetime();
                EntityListSyncGateway entityListSyncGateway = (EntityListSyncGateway) syncAdapter
                        .getSyncGateway(EntityListSyncGateway.CLASS_NAME);
                SyncEntitiesDTO syncEntitiesDTO = new SyncEntitiesDTO();
                syncEntitiesDTO.last_synced_datetime = last_synced_datetime;
                entityListSyncGateway.fireEntityListSyncRequest(syncEntitiesDTO);
                break;
            case DOWNLOAD_STEP_MEMBER_LIST:
                //unsubscribe subscription keys
                MessengerFactory.getInstance().getUserSubscriptionManager().unsubscribeToEvents();

                //make member check list call
                MemberCheckSyncGateway memberCheckSyncGateway = (MemberCheckSyncGateway) platformFactory.getSyncAdapter().getSyncGateway(MemberCheckSyncGateway.CLASS_NAME);
                MemberCheckListDTO memberCheckListDTO = new MemberCheckListDTO();
                FalconTrackDAOFactory memberDaoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();
                IGenericList<String> member_uuid_List = memberDaoFactory.getMemberStateDAO().getMemberUuidList();
                // A null or empty member list sends no request and goes straight to DONE within
                // this call.
                if(member_uuid_List != null && member_uuid_List.size()>0){
                    memberCheckListDTO.member_uuid_list = member_uuid_List;
                    // Topics for the already-subscribed following members are created before the
                    // member check request is fired.
                    IGenericList<MemberStateDTO> stateToSubScribeList = memberDaoFactory.getMemberStateDAO().getSubscribedFollowingList();
                    if(stateToSubScribeList != null) {
                        MessengerFactory.getInstance().getChannelModel().createTopicsWith(stateToSubScribeList);
                    }
                    //fire request
                    memberCheckSyncGateway.fireReadMemberListRequest(memberCheckListDTO);
                }else{
                    runSyncStep(DOWNLOAD_STEP_DONE);
                }
                break;
			// Completion clears the run, loads the following members, marks my data as synced, and
			// publishes status 1. The event uses downloadStep because releaseSync has already
			// reset currentStep to NONE.
			case DOWNLOAD_STEP_DONE:
				syncInProgress = false;
				unsubscribeFromEvents();
				releaseSync();
				MessengerFactory.getInstance().getFollowingMemberModelLoader().addAllFollowingMembers();
				KeyValueStore.getInstance().putBoolean("Flag_MYDATA_SYNCED", true);
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus()
                        .publish(new MyDataSyncProgressEvent(downloadStep, 1, null, null));
				currentStep = DOWNLOAD_STEP_NONE;
		}

	}

	//- callback from nativeView push registration
	@Override
	public void onDevicePushRegistrationComplete(final String registration_id) {
		// Uses a freshly located factory, not the field. The request it fires is answered by a
		// response with id "GcmRegistry", which onEvent turns into the MY_DATA step.
		IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		GcmRegistrySyncGateway gcmRegistrySyncGateway = (GcmRegistrySyncGateway) platformFactory
				.getSyncAdapter().getSyncGateway(
						GcmRegistrySyncGateway.CLASS_NAME);
		GcmRegistrySyncOutDTO gcmRegistrySyncOutDTO = new GcmRegistrySyncOutDTO();
		gcmRegistrySyncOutDTO.registration_id = registration_id;
		gcmRegistrySyncOutDTO.CRUDOperation = "C";
		gcmRegistrySyncOutDTO.url = GCM_REGISTRY_URL;
		gcmRegistrySyncGateway.fireDeviceRegistrationIdRequest(gcmRegistrySyncOutDTO);

	}

	private void proceedToMyDataSync(){
		// syncAdapter is null after releaseSync, so a registration response that arrives after the
		// run has ended does not restart the download.
		if(syncAdapter != null) {
            runSyncStep(DOWNLOAD_STEP_MY_DATA);
		}
	}

	/**
	 * Clears local data and publishes the failure event; callers return straight afterwards.
	 */
	private void handleAuthorizationFailure(){
		DataCleaner.cleanDataOnAuthorizationFailure();
		AuthorizationFailureEvent event =
				new AuthorizationFailureEvent("User doesn't have a valid login, login is aborted!");
		eventBus.publish(event);


	}

	@Override
	public void onEvent(IEvent event) {

        // Both guards drop responses that no longer belong to a live run: a run that was stopped,
        // or a watcher that is gone.
        if(stopped){
			if (isDebugMode()) {
				System.out.println("MyDataSyncService : onModelUpdate ignored! case 1");
			}
			return;
		}
		if(getWatcher()==null){
			if (isDebugMode()) {
				System.out.println("MyDataSyncService : onModelUpdate ignored! case 2");
			}
			return;
		}
        // Responses are matched by contained-object id for registration and entity sync, and by
        // request type for the member check list.
        if(event.isInstanceOf(NetResponseProcessingCompletedEvent.class)){
			NetResponseProcessingCompletedEvent responseEvent = (NetResponseProcessingCompletedEvent)event;
			String objectUniqueId = responseEvent.mContainedObjectUniqueId;
			if(stringUtils.areXAndYEqual(objectUniqueId, "GcmRegistry")){
				proceedToMyDataSync();
				return;
			}
			else if(stringUtils.areXAndYEqual(responseEvent.mContainedObjectUniqueId, SyncEntitiesDTO.CLASS_NAME)) {
                // The user is read back from the lookup DAO after the entity sync response. A
                // missing user, or a feature list of 0, is handled as an authorization failure.
                UserDTO userDTO = (UserDTO) ((FalconTrackDAOFactory) this.platformFactory.getDAOFactory()).getLookUpDAO(UserDTO.CLASS_NAME, null).read(null);
                if(userDTO==null||userDTO.app_feature_list == 0){
					handleAuthorizationFailure();
					return;
				}
				// Example: app_feature_list 3 sets the messenger context and then goes to
				// MEMBER_LIST; a value of 2 sets the context and goes to DONE; a value of 1 goes
				// to MEMBER_LIST only.
				boolean isMessageAccess = UserAccess.getInstance().isHavingMessengerAccess(userDTO);
				if(isMessageAccess){
                    MessengerAccess.getInstance().setMessengerContext(userDTO);

				}
				boolean isTrackerAccess = UserAccess.getInstance().isHavingTrackingAccess(userDTO);
				if(isTrackerAccess){
					// The watcher is checked again because it could have been collected since the
					// check at the top of onEvent.
					if(getWatcher()!=null) {
                        runSyncStep(DOWNLOAD_STEP_MEMBER_LIST);
					}else{
						handleAuthorizationFailure();
					}
				}else{
					runSyncStep(DOWNLOAD_STEP_DONE);
				}
				return;
			}
            else if(stringUtils.areXAndYEqual(responseEvent.mRequestType, MemberCheckListDTO.CLASS_NAME)) {
                DataObject memberCheckSyncInDTO = responseEvent.mProcessedResultDTO;
                runSyncStep(DOWNLOAD_STEP_DONE);
                return;
            }
		}
		else if(event.isInstanceOf(FailureResponseDTO.class)){
            FailureResponseDTO failureResponseDTO = (FailureResponseDTO)event;
			// A failure of type 1 also unregisters native push, and it does so before the
			// attachment check, so attachment failures of type 1 unregister too.
			if(failureResponseDTO.type == 1){
				platformFactory.getApplication().doNativePushUnregister();
			}
            // Attachment failures return without ending the run, so the sync keeps waiting for its
            // own response.
            if(stringUtils.areXAndYEqual(failureResponseDTO.RequestType, AttachmentDTO.CLASS_NAME)){
                return;
            }
			// Any other failure ends the run. It marks my data as synced, just as completion does,
			// and reports status 2 with the step that was running.
			unsubscribeFromEvents();
			KeyValueStore.getInstance().putBoolean("Flag_MYDATA_SYNCED", true);
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus()
			.publish(new MyDataSyncProgressEvent(currentStep,
					2, failureResponseDTO.message, failureResponseDTO));
			releaseSync();
            return;
		}
	}

	/**
	 * eventBus is null until the first startSync, so a release before any run has nothing to
	 * unsubscribe.
	 */
	private void unsubscribeFromEvents() {
		if (eventBus == null) {
			return;
		}
		eventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
		eventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
    }

	/**
	 * Returns null before the first run or once the watcher has been collected.
	 */
	private ISyncWatcher getWatcher() {
		if(watcherRef!=null){
			return watcherRef.get();
		}
		return null;
	}

	private void releaseSync(){

		// Makes release run once per run; DONE, a failure response and abort can all reach it.
		if(stopped){
			return;
		}
		if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
			System.out.println("DAOThreadDebug : ServiceSyncWatcher#MyDataSyncService.onDestroy");
		}

        if(watcherRef!=null){
			watcherRef.release();
		}
		currentStep = DOWNLOAD_STEP_NONE;
		stopped = true;
		syncInProgress = false;
		if(syncAdapter!=null){
			// Stops the adapter's periodic polling as part of ending the run.
			syncAdapter.getPeriodicPollingPool().stopPolling();
		}
		// Clearing the adapter is what proceedToMyDataSync checks, so a late registration response
		// cannot continue the run.
		syncAdapter = null;
		unsubscribeFromEvents();

	}

}
