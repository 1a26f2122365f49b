/*
 * Keeps tracking data current by downloading geo events for the members the user follows, as a
 * small state machine driven by event bus callbacks. onCreate and then onStart must run first:
 * isActive needs the factory, the bus and the adapter, and onStart triggers a geo group model
 * load. The first load event received calls syncUpdates, which sends one geo event list request
 * through GeoEventSyncGateway; the matching response moves the state to done and publishes
 * TxnSyncProgressEvent. Failure responses either finish the run or, for type 1, clear data and
 * publish an authorization failure. onEvent and onDestroy synchronize on the instance, and
 * onDestroy unsubscribes and nulls all shared state.
 */
package com.velrodor.falcontrack.services;

import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.dtos.SyncEntityDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupLoadingFailedEvent;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupModel;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupModelLoader;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupModelLoadingEvent;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.sync.DataCleaner;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent;
import com.velrodor.falcontrack.sync.events.TxnSyncProgressEvent;
import com.velrodor.falcontrack.sync.gateways.GeoEventSyncGateway;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModel;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModelLoader;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import java.util.Date;

public class SyncService extends VanilaObject implements IEventSubscriber {

	/**
	 * Eagerly created singleton; its platform fields are set by onCreate and onStart, not by the
	 * constructor.
	 */
	private static SyncService instance = new SyncService();
	/**
	 * Set by subscribeToEvents and cleared by onDestroy. syncUpdates reads it to subscribe again
	 * only when needed.
	 */
	private boolean subscribed;

	public static SyncService getInstance() {
		return instance;
	}

private IMobilePlatformFactory platformFactory;
	private IEventBus eventBus;
	private IStringUtils stringUtils;
	private ISyncAdapter syncAdapter;
	/**
	 * Checked first in onEvent under the same lock that onDestroy holds while setting it.
	 */
	private boolean destroyed; //set once onDestroy has run



	/* InternalState */
	/*
	* When SyncService is NOT started */
	private static final int STATE_SYNC_SERVICE_NOT_STARTED	= 0;
	private static final int STATE_GEO_EVENT_DTO_SYNC	= 1;
	/**
	 * Also used as the step of both the completion progress event (status 1) and the failure
	 * progress event (status 2).
	 */
	public static final int STATE_SYNC_DONE	= 2;



	private int currentStep;
	private int waitingSyncStep;
	private boolean syncingUpdates;			// if syncing is in progress
	private boolean loggingOut;
	/**
	 * Set by syncLogout when a messenger disconnect is pending. The next net response forwarded to
	 * the messenger clears it and performs the native push unregister.
	 */
	private boolean pendingNativeUnregister;
	private boolean geoGroupLoaded;

	/**
	 * Null until the first geo group model loads; onEvent uses that null to decide whether this is
	 * the first load and should start syncUpdates.
	 */
	private IGenericList<TrackMemberModel> trackMembers;

	private SyncService() {
	}

	/**
	 * Registers for four event types and records that in subscribed; onCreate calls it
	 * unconditionally.
	 */
	public void subscribeToEvents() {
		subscribed = true;
		eventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
		eventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
		eventBus.subscribe(FollowingGeoGroupModelLoadingEvent.CLASS_NAME, this);
		eventBus.subscribe(FollowingGeoGroupLoadingFailedEvent.CLASS_NAME, this);
	}

	/**
	 * Does nothing when the adapter is null, that is before onStart or after onDestroy.
	 */
	private void stopPolling() {
		if (this.syncAdapter != null) {
			this.syncAdapter.getPeriodicPollingPool().stopPolling();
		}
	}

	/**
	 * Throws if onCreate and onStart have not both run, and returns false if a sync is already
	 * running. True means either a request was fired or, when there was nothing to sync, the sync
	 * already completed inside this call.
	 */
	public boolean syncUpdates()  throws VanilaException{
		if(!isActive()){
			throw new VanilaException("SyncService is not active, please init properly!");
		}
		if (this.syncingUpdates) {
			return false;
		}
        //subscribe if not already subscribed
		if(subscribed!=true) {
			subscribeToEvents();
		}
		// The start event (status 0) is published before syncingUpdates is set.
		eventBus.publish(new TxnSyncProgressEvent(STATE_GEO_EVENT_DTO_SYNC, 0));
		syncingUpdates = true;
		runSyncFromStep(STATE_GEO_EVENT_DTO_SYNC);
		return true;
	}

	public boolean isIdle() {
		return  this.currentStep == STATE_SYNC_SERVICE_NOT_STARTED || this.currentStep == STATE_SYNC_DONE;
	}

	public boolean isSyncingUpdates() {
		return this.syncingUpdates;
	}

	/**
	 * The three fields are all set only after onCreate and onStart have run, and onDestroy nulls
	 * them.
	 */
	public boolean isActive(){
		return platformFactory!=null
				&& syncAdapter!=null
                && eventBus!=null;
	}

	/**
	 * Needs onStart to have run, because syncAdapter is dereferenced directly. Only queued read
	 * requests are dropped; other queued requests stay in the queue.
	 */
	public void syncLogout(){
		loggingOut = true;
        this.stopPolling();
        //remove all requests from the queue
		this.syncAdapter.getNetRequestQueue().removeNetRequestsByCRUDOperation(NetRequestDTO.CRUD_OPERATION_READ);

        // With messenger access the push unregister is deferred: onEvent performs it once a net
        // response has been passed to the messenger.
        if(MessengerAccess.getInstance().isAccessible()){
			pendingNativeUnregister =true;
            // native unregister follows once the messenger has responded
			MessengerAccess.getInstance().disconnect();
			return;
		}
		//Call native unRegister.
		platformFactory.getApplication().doNativePushUnregister();
    }

    private void runSyncFromStep(int syncStep) {

        if(isDebugMode()) {
			System.out.println("SyncServiceFinal ------- syncFromStep:" + syncStep + " -----");
        }
        this.currentStep = syncStep;
        // Polling is stopped on every step except DONE.
        if (this.currentStep != STATE_SYNC_DONE) {
            this.stopPolling();
        }

        switch (this.currentStep) {
            case STATE_SYNC_DONE:
                syncingUpdates = false;
				geoGroupLoaded = false;
				if(isDebugMode()) {
					System.out.println("SyncService#onSyncComplete...");
				}
				eventBus.publish(new TxnSyncProgressEvent(STATE_SYNC_DONE, 1));
				break;


            case STATE_GEO_EVENT_DTO_SYNC:

				// sync geo events of the following members
				FollowingMemberModelLoader followingMemberModelLoader = MessengerFactory.getInstance().getFollowingMemberModelLoader();
				// An empty loader means nothing to sync, so it completes at once. No step is left
				// waiting for a later geo group load event.
				if(!followingMemberModelLoader.isLoaderEmpty()) {
					// From and to of 0 with no injected DTO makes syncGeoEvents do an incremental
					// sync from the stored last-synced time, and fire the request itself.
					this.syncGeoEvents(followingMemberModelLoader.getFollowingMemberModelsIncludingUser(), this.syncAdapter, 0l, 0l, null);
				}else{
					// With no members to sync, the step completes at once and nothing is left
					// waiting.
					waitingSyncStep = STATE_SYNC_SERVICE_NOT_STARTED;
					runSyncFromStep(STATE_SYNC_DONE);
				}
				// wait for the geo event response
				break;


            default:
                break;
        }
    }

	/**
	 * Ends the run as failed. currentStep is not changed, so isIdle reports the same as before the
	 * failure.
	 */
	private void onSyncFailed(){
		syncingUpdates = false;
		geoGroupLoaded = false;
		if(isDebugMode()) {
			System.out.println("SyncService#onSyncUnComplete...");
		}
		eventBus.publish(new TxnSyncProgressEvent(STATE_SYNC_DONE, 2));
	}


	/**
	 *
	 * @param followingMemberList
	 * @param syncAdapter
	 * @param sync_from_datetime 0 -> does member history sync from last synced date time, else range sync.
	 * @param sync_to_datetime
	 * @param injectDTO
     */
	public void syncGeoEvents(final IGenericList<? extends FollowingMemberModel> followingMemberList
			, final ISyncAdapter syncAdapter
			, long sync_from_datetime
			, long sync_to_datetime, SyncEntitiesDTO injectDTO) {
		// Can be called from outside the state machine; if the service is not active it creates
		// and starts it first, which also subscribes and triggers a geo group load.
		if (!isActive()) {
            this.onCreate();
            this.onStart();
		}
		FalconTrackDAOFactory dao = (FalconTrackDAOFactory)platformFactory.getDAOFactory();
		// With an injected DTO, entities are appended to the caller's list and no request is fired
		// here.
		SyncEntitiesDTO mSyncEntitiesDTO = injectDTO;
		if(mSyncEntitiesDTO==null) {
			mSyncEntitiesDTO = new SyncEntitiesDTO();
			mSyncEntitiesDTO.entity_list = platformFactory.newList();
		}

		// Read once, and used only for entities whose sync_from_datetime is 0.
		long last_synced_datetime = dao.getGeoEventDAO().readFlag_last_synced_datetime();

		IStringBuilder sb = platformFactory.newStringBuilder();
		for(FollowingMemberModel model : followingMemberList){
			String member_uuid = model.member.member_uuid;
			SyncEntityDTO mSyncEntityDTO = new SyncEntityDTO();
			mSyncEntityDTO.entity_uuid = member_uuid;
            mSyncEntityDTO.entity_uuid = model.member.member_uuid;
			mSyncEntityDTO.sync_from_datetime = sync_from_datetime;
			mSyncEntityDTO.sync_to_datetime = sync_to_datetime;
			// A from-time of 0 means an incremental sync from the stored time; any other value is
			// a range sync, and the uuid is added to the comma-separated filter.
			if(mSyncEntityDTO.sync_from_datetime == 0){
				mSyncEntityDTO.last_synced_datetime = last_synced_datetime;
			}else{
				sb.appendString(model.member.member_uuid).appendChar(',');
			}
			System.out.println("GeoSyncDebug from : " + model + " : " + new Date(sync_from_datetime)  + " to "  + new Date(sync_to_datetime));
			mSyncEntitiesDTO.entity_list.add(mSyncEntityDTO);

		}
		String entityFilter = sb.stringify();
		IStringUtils stringUtils = platformFactory.getStringUtils();
			// Removes the final character, the comma added after the last uuid. Example: "a,b,"
			// becomes "a,b". With from-time 0 the filter stays empty.
			if(stringUtils.lengthOf(entityFilter) > 1){
				entityFilter = stringUtils.subString(entityFilter, 0, stringUtils.lengthOf(entityFilter)-1);
			}

		// The request is fired only for a non-injected, non-empty list; an empty list sends
		// nothing and does not finish the sync step.
		if(injectDTO ==null && mSyncEntitiesDTO.entity_list.size()>0 ) {
			// Example: from 0 sends the stored last-synced time on the whole DTO; a range sync
			// sends 0 there and puts its bounds on each entity.
			mSyncEntitiesDTO.last_synced_datetime = (sync_from_datetime==0) ?last_synced_datetime:0;
			GeoEventSyncGateway syncGateway = (GeoEventSyncGateway) syncAdapter
					.getSyncGateway(GeoEventSyncGateway.CLASS_NAME);
			syncGateway.fireReadGeoEventListRequest(mSyncEntitiesDTO, entityFilter);
		}
	}

	@Override
	public void onEvent(IEvent event) {

        // Shares the lock with onDestroy, so one event is never handled while the service is being
        // torn down.
        synchronized (this) {
            if (destroyed || !isActive()) {
                return;
            }

            if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
                NetResponseProcessingCompletedEvent responseEvent = (NetResponseProcessingCompletedEvent) event;
                String objectUniqueId = responseEvent.mContainedObjectUniqueId;
                // Responses to push unregistration need no handling here.
                if (stringUtils.areXAndYEqual(objectUniqueId, "GcmUnRegistry")) {
                    return;
                }
                if (stringUtils.isXContainsY(objectUniqueId, GeoEventDTO.CLASS_NAME)) {
					if(isDebugMode()) {
						System.out.println("SyncServiceFinal ------- onGeoEventListSync -----");
					}
					DataObject geoEventSyncInDTO = responseEvent.mProcessedResultDTO;
					// A geo response completes the sync if the service is in the geo step, or if
					// its id has no "/". Ids containing "/" that arrive outside that step are
					// range syncs and are only logged.
					if ( this.currentStep == STATE_GEO_EVENT_DTO_SYNC || objectUniqueId == null
							|| stringUtils.indexOfYInX("/", objectUniqueId) == -1) {
							this.runSyncFromStep(STATE_SYNC_DONE);
							// Reloads the geo group model after the sync. The resulting load event
							// finds trackMembers already set, so it does not start another sync.
							FollowingGeoGroupModelLoader.getInstance().loadFollowingGeoGroupModel();
					} else {
						if(platformFactory!=null){
							if (isDebugMode()) {
								System.out.println("Timeline geoevent list sync!");
							}
						}
					}
				}
				else {
					// Non-geo responses go to the messenger when it is accessible; this is also
					// where a pending native unregister from syncLogout is completed.
					if (MessengerAccess.getInstance().isAccessible()) {
						MessengerAccess.getInstance().onNetResponseProcessingCompletedEvent(responseEvent);
						if (pendingNativeUnregister) {
							pendingNativeUnregister = false;
							platformFactory.getApplication().doNativePushUnregister();
						}
						return;
					}
				}
            } else if (event.isInstanceOf(FollowingGeoGroupModelLoadingEvent.class)) {
				if(isDebugMode()) {
					System.out.println("SyncServiceFinal ------- onFollowingGeoGroupModelLoadingComplete -----");
				}
				FollowingGeoGroupModelLoadingEvent geoGroupModelListLoaded = (FollowingGeoGroupModelLoadingEvent)event;
				if(isDebugMode()) {
					System.out.println("SyncServiceFinal ------- onFollowingGeoGroupModelLoadingComplete -----");
				}
				// Only the first load after start or after onDestroy starts a sync; later loads
				// only refresh trackMembers.
				boolean firstTimeSyncUpdate = (this.trackMembers == null);
				this.trackMembers = geoGroupModelListLoaded.followingGeoGroupModel.getFollowingMemberModels();
				FollowingGeoGroupModel followingGeoGroupModel = geoGroupModelListLoaded.followingGeoGroupModel;
				if(firstTimeSyncUpdate) {
					try {
						if(isDebugMode()) {
							System.out.println("SyncServiceFinal ------- onFollowingGeoGroupModelLoadingComplete#syncUpdates -----");
						}
						// onEvent has already checked isActive, so the inactive check inside
						// syncUpdates passes; a false return because a sync is running is ignored.
						syncUpdates();
					} catch (VanilaException e) {
						e.printStackTrace();
					}
				}else if(waitingSyncStep>0){
					if(isDebugMode()) {
						System.out.println("SyncServiceFinal ------- onFollowingGeoGroupModelLoadingComplete#mWaitingSyncStep -----");
					}
					this.runSyncFromStep(waitingSyncStep);
					waitingSyncStep  = STATE_SYNC_SERVICE_NOT_STARTED;
				}
			} else if (event.isInstanceOf(FollowingGeoGroupLoadingFailedEvent.class)) {
				// A failed geo group load ends the run as failed without changing currentStep.
				onSyncFailed();
            }else if (event.isInstanceOf(FailureResponseDTO.class)) {
				if (isDebugMode()) {
					System.out.println("SyncServiceFinal ------- onFailureResponse -----");
				}
				FailureResponseDTO failureResponseDTO = (FailureResponseDTO) event;
				// A failure other than type 1 finishes a running sync through the normal done
				// step, so it is reported with status 1, not 2. Type 1 fails the run, clears local
				// data and publishes the server's message as an authorization failure.
				if (failureResponseDTO.type != 1) {
					if(syncingUpdates) {
						runSyncFromStep(STATE_SYNC_DONE);
					}
				} else {
					onSyncFailed();
					String errorMessage = failureResponseDTO.message;
					DataCleaner.cleanDataOnAuthorizationFailure();
					//publish the error
					AuthorizationFailureEvent authorizationFailureEvent =
							new AuthorizationFailureEvent(errorMessage);
					platformFactory.getEventBus().publish(authorizationFailureEvent);
				}
			}
		}
	}

	/**
	 * Resets the state and subscribes, but does not take the sync adapter, so isActive stays false
	 * until onStart. trackMembers is not reset here; onDestroy resets it.
	 */
	public void onCreate() {

            currentStep = STATE_SYNC_SERVICE_NOT_STARTED;
            waitingSyncStep = STATE_SYNC_SERVICE_NOT_STARTED;
            loggingOut = false;
            syncingUpdates = false;
            destroyed = false;
            platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
            eventBus = platformFactory.getEventBus();
            stringUtils = platformFactory.getStringUtils();
            subscribeToEvents();

    }

	/**
	 * Needs onCreate first, because platformFactory must be set. The load started here produces
	 * the event that drives the first syncUpdates.
	 */
	public void onStart() {
		if(isDebugMode()) {
			System.out.println("SyncServiceFinal ------- onStart -----");
		}
        this.syncAdapter = platformFactory.getSyncAdapter();
		geoGroupLoaded = true;
		FollowingGeoGroupModelLoader.getInstance().loadFollowingGeoGroupModel();
	}

	/**
	 * Needs platformFactory, so it is usable only between onCreate and onDestroy.
	 */
	private boolean isDebugMode(){
		return platformFactory.getBuildInfo().isDebugBuild();
	}

	/**
	 * The cheap check runs outside the lock, and destroyed is set first inside it. Nulling
	 * trackMembers makes the next load after a restart count as the first one.
	 */
	public void onDestroy() {

        if(!destroyed && eventBus !=null){
            synchronized (this){

                destroyed = true;
                this.stopPolling();
				subscribed = false;
				eventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
				eventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
				eventBus.unsubscribe(FollowingGeoGroupModelLoadingEvent.CLASS_NAME, this);
				eventBus.unsubscribe(FollowingGeoGroupLoadingFailedEvent.CLASS_NAME, this);
                platformFactory = null;
                eventBus = null;
                syncAdapter = null;
                currentStep = STATE_SYNC_SERVICE_NOT_STARTED;
                waitingSyncStep = STATE_SYNC_SERVICE_NOT_STARTED;
                stringUtils = null;
                syncingUpdates = false;
                loggingOut = false;
                subscribed = false;
				geoGroupLoaded = false;
				trackMembers = null;

            }
        }
    }
}
