/*
 * Holds outgoing network requests in memory and mirrors them in a database through a DAO helper.
 * Synchronous requests sit in lists keyed by priority, and asynchronous ones sit in a single list.
 * addNetRequest buffers requests in pendingRequests until onNetRequestDBOpened supplies the helper
 * and loads the lists. After that, requests are deduplicated, persisted and passed to the gateway
 * by processQueues. Non-MQTT dispatches count against a cap of four active connections; the
 * completion and failure callbacks release the count and run processQueues again. loadQueues
 * blocks on a shared lock until the open callback notifies it, and deletions requested while no
 * helper exists are stored in pending fields and replayed in that callback.
 */
package com.tortalia.droid.sync;

import android.annotation.SuppressLint;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.core.util.ILogger;
import com.tortalia.droid.sync.daos.MqttMessageDAO;
import com.tortalia.droid.sync.daos.NetRequestDAOHelper;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISecureSqliteAccessor;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.RemoveNetRequestByQueryDTO;
import com.tortalia.mobile.sync.events.QItemCountChangeEvent;

import java.util.Iterator;

@SuppressLint("UseSparseArrays")
public class NetRequestQueue extends VanilaObject implements INetRequestQueue {

	/**
	 * Keyed by NetRequestDTO.Priority; each list keeps arrival order, and only its head, or one
	 * fallback request, is dispatched.
	 */
	private IGenericMap<Integer, IGenericList<NetRequestDTO>> prioritySyncQMap;
	private IGenericList<NetRequestDTO> asyncQueue;
	/**
	 * Stops all processing and also pauses the connection's inbound queue; syncQPaused below stops
	 * only the priority lists.
	 */
	private boolean queuesPaused;
	private boolean syncQPaused;
	private boolean queuesLoaded;
	private ILogger logger;
	private NetRequestGateway gateway;
	/**
	 * Requests received while no helper exists or the database is still initializing, replayed
	 * once the database opens.
	 */
	private IGenericList<NetRequestDTO> pendingRequests;
	/**
	 * The next four fields hold deletions asked for while no helper existed; onNetRequestDBOpened
	 * applies and clears them.
	 */
	private String pendingCrudOperation;
	private String pendingNetRequestType;
	private String pendingContainedObjectUniqueId;
	private RemoveNetRequestByQueryDTO pendingRemoveQuery;
	/**
	 * Set by the first loadQueues caller so that only one helper is created while others wait;
	 * cleared before notifyAll.
	 */
	private boolean dbLoadRequested;
	/**
	 * Guards list mutation, the connection counter and the wait/notify handshake between
	 * loadQueues and onNetRequestDBOpened.
	 */
	private final Object lock = new Object();
	private NetRequestDAOHelper daoHelper;
	/**
	 * Number of dispatched non-MQTT requests not yet answered; processQueues stops at 4.
	 */
	private int activeConnections;
	private boolean dbInitializing;
	private ISqliteAccessor sqliteAccessor;

	/**
	 * Both queue structures start empty; the database contents arrive only through
	 * onNetRequestDBOpened.
	 */
	NetRequestQueue(NetRequestGateway gateway, ISqliteAccessor sqliteAccessor){
		this.gateway = gateway;
		this.sqliteAccessor = sqliteAccessor;
		this.asyncQueue = PlatformFactoryLocator.getPlatformFactory().newList();
		this.prioritySyncQMap = PlatformFactoryLocator.getPlatformFactory().newMap();
		this.logger = PlatformFactoryLocator.getPlatformFactory().getLogger();
		this.pendingRequests = PlatformFactoryLocator.getPlatformFactory().newList();
	}
	
	/**
	 * Deferred deletions run before the lists are read back, so deleted rows are not loaded into
	 * memory again.
	 */
	public void onNetRequestDBOpened(NetRequestDAOHelper daoHelper) {
		this.daoHelper = daoHelper;
		dbInitializing = false;
		if (pendingCrudOperation != null) {
			// The pending CRUD type is stored as a one-character string, so its first char is the
			// operation.
			this.daoHelper.deleteNetRequestsByCRUDOperation(pendingCrudOperation.charAt(0));
			pendingCrudOperation = null;
		}
		if (pendingNetRequestType != null) {
			this.daoHelper.deleteNetRequestsByNetRequestType(pendingNetRequestType);
			pendingNetRequestType = null;
		}
		if (pendingContainedObjectUniqueId != null) {
			this.daoHelper.deleteNetRequestsByContainedObjectUniqueId(pendingContainedObjectUniqueId);
			pendingContainedObjectUniqueId = null;
		}
		if (pendingRemoveQuery != null){
			if (pendingRemoveQuery.onCompletePauseQs){
				pauseQueues();
			} else if (pendingRemoveQuery.onCompletePauseSyncQ){
				pauseSyncQ();
			}
			// Contained-object queries are skipped here because removeNetRequestByQuery already
			// published them when it deferred them.
			if (pendingRemoveQuery.byNetRequestType != null || pendingRemoveQuery.byContainedObjectUuid == null){
				PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(pendingRemoveQuery);
			}
			pendingRemoveQuery = null;
		}
		
		//restore all inbound messages
		gateway.getConnection().getInboundQueue().restore(daoHelper.getMqttMessageDAO());
		
		// Existing map entries for these priorities are replaced by lists read from the database.
		for (Integer priority : this.daoHelper.getSyncRequestPriorityList()) {
			IGenericList<NetRequestDTO> priorityRequests = this.daoHelper.getNetRequestList(true, priority);
			this.prioritySyncQMap.put(priority, priorityRequests);
		}
		
		this.asyncQueue = this.daoHelper.getNetRequestList(false, 0);
		this.queuesLoaded = true;

		// The in-flight counter restarts at zero together with the freshly loaded lists.
		activeConnections = 0; //reset active connections
		
		// Wakes any thread blocked in loadQueues; this must come after the lists are filled, so
		// that woken callers see loaded queues.
		synchronized (lock) {
			if (dbLoadRequested) {
				dbLoadRequested = false;
				if (isDebugBuild()) { System.out.println("SQLDebug : Q : onNetRequestDBOpened : notifyAll..." + Thread.currentThread().getName()); }
				lock.notifyAll();
			}
		}
		
		printQueues();
		// Buffered requests are enqueued only after loading, so the duplicate checks can see the
		// persisted requests.
		if (this.pendingRequests != null && pendingRequests.size() > 0) {
			for (NetRequestDTO netRequest : this.pendingRequests) {
				enqueueNetRequest(netRequest);
            }
			pendingRequests.clear();
		}
		processQueues();
        
	}
	
	/**
	 * With the helper gone, addNetRequest and the request callbacks call loadQueues before they
	 * use it again.
	 */
	public void onNetRequestDBClosed(NetRequestDAOHelper daoHelper){
		synchronized (lock) {
			this.daoHelper = null;	
		}
	}
	
	public boolean areQueuesLoaded() {
		return this.queuesLoaded;
	}
	
	/**
	 * Empties memory only; the database rows stay, so a later load brings them back.
	 */
	public void clearQueuesCache() {
		this.prioritySyncQMap.clear();
		this.asyncQueue.clear();
	}

	/**
	 * Also deletes every persisted request, and needs the helper to be present.
	 */
	public void clearQueues() {
		this.prioritySyncQMap.clear();
		this.asyncQueue.clear();
		this.daoHelper.deleteAllNetRequests();
	}
	
	public void processQueues(){
		logger.log("NetRequestQueue", "processQueues");
		
		// The cap applies before either queue is looked at, so at four active connections nothing
		// at all is dispatched.
		if (queuesPaused || activeConnections == 4){
			logger.logf("NetRequestQueue", "Oops... Qs are paused! because of 1. queuesPaused? %b or 2.# of active connections reached max? %b", 
					queuesPaused, activeConnections == 4);
			return;
		}

		logger.log("NetRequestQueue", "processSyncQ");
		if (syncQPaused){
			logger.log("NetRequestQueue", "Attention... SyncQ alone paused!");
		} else if (this.prioritySyncQMap == null || this.prioritySyncQMap.size() == 0){
			logger.log("NetRequestQueue", "Attention... SyncQ is Empty!");
		} else {
			// Priorities are visited in ascending order, and the break after a dispatch means at
			// most one sync request is sent per call.
			for (Integer priority : getSortedPriorities()) {
				NetRequestDTO dto = null;

				synchronized (lock) {
					// The lock is held only while the head is read; the checks and the dispatch
					// run outside it.
					final IGenericList<NetRequestDTO> syncQ = prioritySyncQMap.get(priority);
					if (syncQ.size() == 0){
						logger.logf("NetRequestQueue", "No priority %d requests. checking for next..", priority);
						continue;
					}
					dto = syncQ.get(0);
				}
				// An in-flight head blocks its own priority, but the loop moves on and may
				// dispatch from a higher priority number.
				if (dto.IsProcessing) {
					logger.logf("NetRequestQueue", "NetRequest(sync) of type %s is already in processing, hence waiting for response", dto.RequestType);
					continue; //skip if its being processed already.
				}
				
				/*skip if its Mqtt operation and Mqtt is busy*/
				if (NetRequestGateway.isMqttOperation(dto) && gateway.isMqttConnected()){
					logger.logf("NetRequestQueue", "Mqtt Sync NetRequest of type %s is skipped because gateway is busy", dto.RequestType);
					continue;
				}
				
                /*If the head request has to wait for the mqtt connection,
                 * look further in the same priority queue for a request
                 * that does not, and process that one instead.*/
				if (gateway.shouldSendViaMqtt(dto)){
					boolean anotherReqFound = false;
					synchronized (lock) {
					  // Scanning starts after the head. For example, with [mqttA, mqttB, httpC],
					  // httpC at index 2 is sent instead; if httpC is already processing, the scan
					  // stops and nothing fires for this priority.
					  for (int i = 1; i < prioritySyncQMap.get(priority).size(); i++) {
						NetRequestDTO tmp = prioritySyncQMap.get(priority).get(i);
						if (!gateway.shouldSendViaMqtt(tmp)){
							if (tmp.IsProcessing) {
								break; //the fallback request is already in flight
							}
							logger.logf("NetRequestQueue",
									"MqttRequest %s at 0 is awaiting for connection, hence processing HTTP request %s at %d", 
									dto.RequestType, tmp.RequestType, i);
							dto = tmp; //use the next request that is not waiting for mqtt
							anotherReqFound = true;
							break;
						}
					  }
					} 
					// With no alternative in this list, the loop tries the next priority.
					if (!anotherReqFound){
						logger.logf("NetRequestQueue", "MqttRequest %s at 0 is awaiting for connection.. ",
								dto.RequestType);
						continue;
					}
				}
				
				logger.log("NetRequestQueue", "firing priority " + priority + " sync request " + dto);
				dto.IsProcessing = true;
				gateway.dispatchRequest(dto);
				// MQTT operations do not use a connection slot, so only other requests raise the
				// counter.
				if (!NetRequestGateway.isMqttOperation(dto)){
					synchronized (lock) {
						this.activeConnections++;	
					}
				}
				break;
			}
		}
		// Async requests are processed on every call that gets past the pause and cap check, even
		// when the sync lists are paused or empty.
		processAsyncQueue();
	}

	private void processAsyncQueue() {
		logger.log("NetRequestQueue", "processAsyncQueue");
		
		// Only the first availableConnections items are examined. For example, 1 active connection
		// leaves 3 slots, so of 5 async requests only indexes 0 to 2 are considered, and in-flight
		// ones among them still take up window positions.
		int availableConnections = 4 - activeConnections;
		int noOfActiveItemsInAsyncQ = Math.min(availableConnections, asyncQueue.size());
		
		if (noOfActiveItemsInAsyncQ == 0 && asyncQueue.size() == 0){
			logger.log("NetRequestQueue", "Attention... ASyncQ is Empty!");
		} else if (availableConnections == 0){
			logger.log("NetRequestQueue", "Attention... Q is busy your request will be server once connection is available!");
		}

		synchronized (lock) {
			NetRequestDTO asyncRequestDTO = null;
			for (int i = 0; i < noOfActiveItemsInAsyncQ; i++) {
				asyncRequestDTO  = asyncQueue.get(i);
				if (asyncRequestDTO.IsProcessing) {
					logger.logf("NetRequestQueue", "NetRequest(async) of type %s is already in processing, hence waiting for response", asyncRequestDTO.RequestType);
					continue; //skip if its being processed already.
				}
				/*skip if its Mqtt operation and Mqtt is busy*/
				if (NetRequestGateway.isMqttOperation(asyncRequestDTO) 
						&& gateway.isMqttConnected()){
					logger.logf("NetRequestQueue", "Mqtt Async NetRequest of type %s is skipped because gateway is busy", asyncRequestDTO.RequestType);
					continue;
				}
				asyncRequestDTO.IsProcessing = true;
				logger.log("NetRequestQueue", "firing async request " + asyncRequestDTO);
				// Async requests are decrypted through the helper just before dispatch; the sync
				// path does not make this call.
				daoHelper.decryptNetRequest(asyncRequestDTO);
				gateway.dispatchRequest(asyncRequestDTO);
				if (!NetRequestGateway.isMqttOperation(asyncRequestDTO)){
					this.activeConnections++;
				}
			}
		}
	}

	
	/**
	 * Pausing also stops the inbound message queue, so incoming and outgoing traffic pause
	 * together.
	 */
	public void pauseQueues() {
		this.queuesPaused = true;
		gateway.getConnection().getInboundQueue().pause();
	}

	public void resumeQueues() {
		this.queuesPaused = false;
		gateway.getConnection().getInboundQueue().resume();
	}

	public boolean areQueuesPaused() {
		return queuesPaused;
	}
	
	public void pauseSyncQ() {
			this.syncQPaused = true;
	}

	/**
	 * Unlike resumeQueues, this immediately runs a processing pass.
	 */
	public void resumeSyncQ() {
			this.syncQPaused = false;
			processQueues();
	}

	/**
	 * Persisted async rows are deleted, then loadQueues clears memory and asks the helper to
	 * reopen from the database.
	 */
	public void clearAsyncQ(){
		synchronized (lock) {
			this.asyncQueue.clear();
		}
		daoHelper.deleteAsyncRequests();
		loadQueues();
	}
	
	public void printQueues(){
		if (asyncQueue.size() == 0){
			logger.log("NetRequestQueue", "Hurray!... Async Q is empty");
		} if (prioritySyncQMap.size() == 0){
			logger.log("NetRequestQueue", "Hurray!... Sync Q is empty");
		} 
		NetRequestDTO dto;
		synchronized (lock) {
			int pos = 0;
			final Iterator<NetRequestDTO> async = asyncQueue.iterator();
			while (async.hasNext()){
				dto = async.next();
				logger.logf("NetRequestQueue", "AsyncQ... item @ %d is %s", pos++, dto); 
			}
			
			if (prioritySyncQMap == null || prioritySyncQMap.size() <= 0){
				return;
			}
			for (int priority : getSortedPriorities()) {
				final IGenericList<NetRequestDTO> sync =  prioritySyncQMap.get(priority);
				if (sync.size() == 0){
					logger.logf("NetRequestQueue", "Hurray!... Sync Q with Priority %d is empty", priority);
					continue;
				} 
				for (int i = 0; i < sync.size(); i++) {
					dto = sync.get(i);
					logger.logf("NetRequestQueue", "SyncQ... with Priority %d  item @ %d is %s", priority, i, dto);
				}
			}
		}
	}

	/* 
	 * This method can be called from main thread or worker thread!
	 * */
	public void addNetRequest(NetRequestDTO requestDTO){
		requestDTO.Stats.addTriggeredAt = System.currentTimeMillis();
		// Calls on the thread named main are handed to the sync adapter and are not queued here;
		// only worker threads reach the code below.
		if (Thread.currentThread().getName().equals("main")){
            //on main thread, hand the request over to the sync adapter
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(requestDTO);
			return;
		}
		// loadQueues may block this worker thread until the database open callback runs.
		if (daoHelper == null){
		    loadQueues();
		}
		if (daoHelper == null || dbInitializing){ //DB might be loading, so adding to pendingRequests temporarily
			//database might not be initialized. Hence buffering requestDTO for later.
			pendingRequests.add(requestDTO);
		} else {
			enqueueNetRequest(requestDTO);
			//now fire off!!
			processQueues();
		}
	}

	/* Adds the request to its sync (by priority) or async queue and persists it,
	 * unless an equal request is already queued.
	 * */
	private void enqueueNetRequest(NetRequestDTO requestDTO) {
		requestDTO.Stats.addingAt = System.currentTimeMillis();
		if (isDebugBuild()) { System.out.println("MqttDebug : Q : addNetRequest : processing add net request..." + requestDTO);}
		// The value 1 selects the priority lists; any other value goes to the async list.
		if (requestDTO.IsSynchronousRequest == 1) {
			final Integer priority = requestDTO.Priority;
			IGenericList<NetRequestDTO> priorityQ = null; 
			synchronized (lock) {
				priorityQ = prioritySyncQMap.get(priority);
				// A priority's list is created the first time a request with that priority
				// arrives.
				if (priorityQ == null){
					priorityQ = PlatformFactoryLocator.getPlatformFactory().newList();
					this.prioritySyncQMap.put(priority, priorityQ);
				}
			}
			if (isSafeToAddSync(requestDTO)) { /* when multiple updates made for an entity for first time, when user frequently updates , skip duplicates*/
				//reset isProcessing..
				requestDTO.IsProcessing = false;
				synchronized (lock) {
					priorityQ.add(requestDTO);	
				}
				// The row is written only after the in-memory add, and only for requests that
				// passed the duplicate check.
				daoHelper.createNetRequest(requestDTO);
			} else {
				logger.logf("NetRequestQueue", "MqttDebug : SyncQ... ignored adding request %s", requestDTO);
			}
		} else {
			// Async requests are checked only against the async list, not against the sync lists.
			if (isEnqueueAllowed(requestDTO, asyncQueue)) { /* when multiple updates made for an entity for first time, when user frequently updates , skip duplicates*/
				requestDTO.IsProcessing = false;
				synchronized (lock) {
					this.asyncQueue.add(requestDTO);	
				}
				daoHelper.createNetRequest(requestDTO);
			} else {
				logger.logf("NetRequestQueue", "MqttDebug : SyncQ & AsyncQ... ignored adding request %s", requestDTO);
			}
		}
		requestDTO.Stats.addedAt = System.currentTimeMillis();
	}

	
	/**
	 * Only reads and NETWORK_OPERATION_MQTT requests are checked, against every priority; other
	 * sync requests are always added.
	 */
	private boolean isSafeToAddSync(NetRequestDTO requestDTO) {
		if (requestDTO.CRUDType == NetRequestDTO.CRUD_OPERATION_READ || requestDTO.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_MQTT) { //only read requests and MQTT operations are checked against all sync queues
			// Every non-empty priority list must allow the request; one refusal rejects it. A list
			// that replaces an earlier match returns true, and the loop continues to the other
			// lists.
			for (int priority : getSortedPriorities()) {
				if (prioritySyncQMap.get(priority).size() != 0 
						&& !isEnqueueAllowed(requestDTO, prioritySyncQMap.get(priority))){ 
					return false;
				}
			}
		} 
		return true;
	}
	
	private boolean isEnqueueAllowed(NetRequestDTO requestDTO, final IGenericList<NetRequestDTO> customQ) {
		NetRequestDTO dto = null;
		
		// HTTP requests (type NETWORK_OPERATION_HTTP_GET) match by URL, ignoring case.
		if (requestDTO.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_GET) { // Http requests, matched by url

			// The first request whose URL matches, ignoring case, decides the outcome.
			for (int i = 0; i < customQ.size(); i++) { //check if its in the current queue!
				dto = customQ.get(i);
				if  (dto.Url.equalsIgnoreCase(requestDTO.Url)){
					// For example, if the new request overwrites earlier ones and the match is
					// idle, the match is removed from the list and the database and the new
					// request is accepted. If the match is in flight, or overwriting is off, the
					// new request is refused.
					if (requestDTO.OverwriteEarlierRequests && !dto.IsProcessing) {
						logger.logf("NetRequestQueue", "MqttDebug : SyncQ... overwriting existing request %s for %s", dto, requestDTO);
						customQ.remove(i);
						daoHelper.deleteNetRequest(dto.UniqueId);
						return true;
					} else {
						return false;
					}
				}
			}
			
		} else { //NetOperation, MQTT

			// For requests sent via MQTT, every request in the list is first marked as not
			// processing, so a match found below is treated as idle and can be replaced.
			if (gateway.shouldSendViaMqtt(requestDTO)){
				/*reset Processing flag*/
				Iterator<NetRequestDTO> myCustomQIterator = customQ.iterator();
				while (myCustomQIterator.hasNext()) {
					NetRequestDTO mqttNetRequest = myCustomQIterator.next();
					mqttNetRequest.IsProcessing = false;
				}
			}
			
			for (int i = 0; i < customQ.size(); i++) {
				/*keeping this in parts*/
				dto  = customQ.get(i);
				// A match needs both RequestType and ContainedObjectUniqueId to be equal, ignoring
				// case.
				boolean isRequestTypeMatch = dto.RequestType.equalsIgnoreCase(requestDTO.RequestType);
				boolean isContainedObjectIdMatch = dto.ContainedObjectUniqueId.equalsIgnoreCase(requestDTO.ContainedObjectUniqueId);
				if (isRequestTypeMatch && isContainedObjectIdMatch) {
					if (requestDTO.OverwriteEarlierRequests && !dto.IsProcessing) {
						logger.logf("NetRequestQueue", "MqttDebug : SyncQ... overwriting existing request %s for %s", dto, requestDTO);
						customQ.remove(i);
						daoHelper.deleteNetRequest(dto.UniqueId);
						return true;
					} else if (requestDTO.OverwriteEarlierRequests && dto.CRUDType != NetRequestDTO.CRUD_OPERATION_READ) {
						logger.logf("NetRequestQueue", "MqttDebug : SyncQ... adding new change for existing request %s for %s", dto, requestDTO);
						return !requestDTO.RequestString.equals(dto.RequestString);
					} else {
						logger.logf("NetRequestQueue", "MqttDebug : SyncQ... found existing request %s and isProcessing? %s", dto, dto.IsProcessing);
						logger.logf("NetRequestQueue", "MqttDebug : SyncQ... for incoming request %s", requestDTO);
						return false;
					}
				}
			}
		}
				
		// No matching request was found, so the request is accepted.
		return true;
	}

	private IGenericList<Integer> getSortedPriorities() {
		IGenericList<Integer> keys = this.prioritySyncQMap.getKeys();
		// Ascending order is what gives lower priority numbers precedence in processQueues and in
		// the listing methods.
		keys.sortByNaturalOrder();
		return  keys;
	}

	/**
	 * Collects all non-read requests, first from the sync queues by priority, then from the async queue.
	 */
	public IGenericList<NetRequestDTO> getFilteredCUDNetRequestList(){
		// Reads the in-memory lists without taking the lock, unlike getCUDNetRequestList, which
		// asks the database.
		IGenericList<NetRequestDTO> requests = PlatformFactoryLocator.getPlatformFactory().newList();
		
		for (int priority : getSortedPriorities()) {
			collectCudRequests(prioritySyncQMap.get(priority), requests);
		}
        //async requests come after all sync requests
		collectCudRequests(asyncQueue, requests);
		
		return requests;
	}

	private static void collectCudRequests(IGenericList<NetRequestDTO> items, IGenericList<NetRequestDTO> output) {
		Iterator<NetRequestDTO> cudTRs = items.iterator();
		while (cudTRs.hasNext()) {
			NetRequestDTO request = cudTRs.next();
			if (request.CRUDType != NetRequestDTO.CRUD_OPERATION_READ){
				output.add(request);
			}
		}
	}

	public void onRequestFailure(NetRequestDTO requestDTO){
		requestDTO.Stats.receivedFailureRetryAt = System.currentTimeMillis();
		// The helper may have been cleared by onNetRequestDBClosed, so the queues are reloaded
		// before it is used.
		if (prioritySyncQMap == null || this.daoHelper == null){
		    loadQueues();
		}
		requestDTO.IsProcessing = false;
		requestDTO.FailureCount++;
		
		// A negative limit means unlimited retries. With a limit of 2, failures 1 and 2 keep the
		// request, and the third raises the count to 3, which is above 2, so the request is
		// dropped.
		if (requestDTO.RetryLimitOnFailure >= 0 && requestDTO.FailureCount > requestDTO.RetryLimitOnFailure) { 
			// retry limit reached, drop the request
			synchronized (lock) {
				if (requestDTO.IsSynchronousRequest == 1) {
					final IGenericList<NetRequestDTO> priorityQ = prioritySyncQMap.get(requestDTO.Priority);
					if (priorityQ != null) {
						priorityQ.remove(requestDTO);	
					}
				} else {
					this.asyncQueue.remove(requestDTO);
				}	
			}
			daoHelper.deleteNetRequest(requestDTO.UniqueId);
		} else {
			daoHelper.createNetRequest(requestDTO); //update failure count!
		}
		
		// Only non-MQTT requests held a connection slot, so only they give one back.
		if (!NetRequestGateway.isMqttOperation(requestDTO)){
			synchronized (lock) {
				this.activeConnections--;
			}
		}
		
		//now fire off!!
		processQueues();
		requestDTO.Stats.receivedFailureRetryQdAt = System.currentTimeMillis();
	} 

	public void onRequestComplete(NetRequestDTO requestDTO){
		requestDTO.Stats.receivedSuccessRemovingAt = System.currentTimeMillis();
		if (prioritySyncQMap == null || this.daoHelper == null){
            loadQueues();
		}
		requestDTO.IsProcessing = false;
		synchronized (lock) {
			if (requestDTO.IsSynchronousRequest == 1) {
				final IGenericList<NetRequestDTO> priorityQ = prioritySyncQMap.get(requestDTO.Priority);
				if (priorityQ != null) {
					priorityQ.remove(requestDTO);
				}
			} else {
				this.asyncQueue.remove(requestDTO);
			}
		}
		daoHelper.deleteNetRequest(requestDTO.UniqueId);
		
		// The total is counted after the removal and covers the async list plus every priority
		// list.
		int queueCount = this.asyncQueue.size();
		for (int priority : getSortedPriorities()) {
			queueCount = queueCount + prioritySyncQMap.get(priority).size();
		}
		QItemCountChangeEvent event = new QItemCountChangeEvent(queueCount);
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
		if (!NetRequestGateway.isMqttOperation(requestDTO)){
			synchronized (lock) {
				this.activeConnections--;
			}
		}
		//now fire off!!
		processQueues();
		
		requestDTO.Stats.receivedSuccessRemovedAt = System.currentTimeMillis();
	}
	
	/**
	 * Frees the flag and the slot but leaves the request queued and starts no processing pass, so
	 * it waits for the next trigger.
	 */
	public void onRequestInComplete(NetRequestDTO requestDTO){
		requestDTO.IsProcessing = false;
		if (!NetRequestGateway.isMqttOperation(requestDTO)){
			synchronized (lock) {
				this.activeConnections--;
			}
		}
	}
	

	/**
	 * Exactly one criterion is used, in this order: request type, then contained object id, then
	 * CRUD operation.
	 */
	public void removeNetRequestByQuery(RemoveNetRequestByQueryDTO query){
		if (query.byNetRequestType != null){
			removeNetRequestsByNetRequestType(query.byNetRequestType);
			// A non-null pending value means no helper existed, so the query is kept and finished
			// in onNetRequestDBOpened.
			if (pendingNetRequestType != null){
				pendingRemoveQuery = query;
				return;
			} 
			if (query.onCompletePauseQs){
				pauseQueues();
			} else if (query.onCompletePauseSyncQ){
				pauseSyncQ();
			}
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(query);
			
		} else if (query.byContainedObjectUuid != null){
			removeNetRequestsByContainedObjectUniqueId(query.byContainedObjectUuid);
			if (pendingContainedObjectUniqueId != null){
				pendingRemoveQuery = query;
			} else {
				if (query.onCompletePauseQs){
					pauseQueues();
				} else if (query.onCompletePauseSyncQ){
					pauseSyncQ();
				}
			}
			// This branch publishes even when the deletion was deferred.
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(query);
		} else {
			removeNetRequestsByCRUDOperation(query.byCrudOperation);
			if (pendingCrudOperation != null){
				pendingRemoveQuery = query;
				return;
			}
			if (query.onCompletePauseQs){
				pauseQueues();
			} else if (query.onCompletePauseSyncQ){
				pauseSyncQ();
			}
			PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(query);
		}
	}
	
	@Deprecated
	public void removeNetRequestsByCRUDOperation(char crudType) {
		// Pausing keeps requests from being dispatched while rows are deleted and the lists are
		// reloaded.
		pauseQueues();
		if (this.daoHelper != null){
			pendingCrudOperation = null;
			daoHelper.deleteNetRequestsByCRUDOperation(crudType);	
		} else {
			pendingCrudOperation = String.valueOf(crudType);
		}
		
		// When no helper exists, this call blocks until the database opens, and resumeQueues does
		// not start a processing pass.
		loadQueues();
		resumeQueues();
    }

	@Deprecated
	public void removeNetRequestsByNetRequestType(String netRequestType) {
		pauseQueues();
		if (this.daoHelper != null){
			pendingNetRequestType = null;
			daoHelper.deleteNetRequestsByNetRequestType(netRequestType);	
		} else {
			pendingNetRequestType = netRequestType;
		}
		
		loadQueues();
		resumeQueues();
    }

	@Deprecated
	public void removeNetRequestsByContainedObjectUniqueId(String containedObjectUniqueId) {
		pauseQueues();
		if (this.daoHelper != null){
			pendingContainedObjectUniqueId = null;
			daoHelper.deleteNetRequestsByContainedObjectUniqueId(containedObjectUniqueId);	
		} else {
			pendingContainedObjectUniqueId = containedObjectUniqueId;
		}
		
		loadQueues();
		resumeQueues();
    }
	
	/**
	 * Only async requests with operation type NETWORK_OPERATION_MQTT are reset.
	 */
	final void resetAsyncCudProcessing(){
    	// The pause and resume bracket the loop, but resumeQueues does not trigger processing
    	// afterwards.
    	pauseQueues();
    	IGenericList<NetRequestDTO> asyncReqs = asyncQueue;
    	if (asyncReqs != null){
    		for (NetRequestDTO netRequestDTO : asyncReqs) {
    			if (netRequestDTO.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_MQTT){
    				netRequestDTO.IsProcessing = false;
    			}
			}
    	}
		resumeQueues();
	}

	@Override
	public IGenericList<NetRequestDTO> getCUDNetRequestList() {
		// Reads from the database, so this fails if no helper is present.
		return daoHelper.getCUDNetRequestList();
	}

	@Override
	public void clearOutgoingRequests() {
		gateway.cancelTasks();
	}
	
	public MqttMessageDAO getMqttMessageDAO(){
		return daoHelper.getMqttMessageDAO();
	}

	public void release(){
		// Queues are paused first so that nothing is dispatched while the gateway is released.
		pauseQueues();
		gateway.release();
	}
	
	private static boolean isDebugBuild() {
		return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
	}
	
	@Override
	public String toString() {
		return "NetRequestQueue [mPrioritySyncQMap=" + prioritySyncQMap + ", mAsyncQueue=" + asyncQueue + ", mPauseQueues=" + queuesPaused + ", mPauseSyncQ="
				+ syncQPaused + ", mAreQsLoaded=" + queuesLoaded + "]";
	}

	final void registerTransceiver(IPubSubTransceiver pubSubTransceiver) {
		gateway.setTransceiver(pubSubTransceiver);
	}

	public ISqliteAccessor getNetRequestDatabaseAccessor(){
		return sqliteAccessor;
	}

	final void configureSsl(IGenericList<String> protocols, String certificateAsset) {
		gateway.configureSsl(protocols, certificateAsset);
	}

	final void clearProcessingFlags() {
        // Every async request is reset, but in each priority list only the head is reset.
        Iterator<NetRequestDTO> async = asyncQueue.iterator();
        while (async.hasNext()) {
			NetRequestDTO asyncRequest = async.next();
			asyncRequest.IsProcessing = false;
		}

		for (int priority : getSortedPriorities()) {
			final NetRequestDTO dto;
			synchronized (lock) {
				final IGenericList<NetRequestDTO> syncQ = prioritySyncQMap.get(priority);
				if (syncQ.size() == 0){
					logger.logf("NetRequestQueue", "No priority %d requests. checking for next..", priority);
					continue;
				}
				dto = syncQ.get(0);
			}
			dto.IsProcessing = false;
		}
	}

	public void loadQueues() {
		String secretKey = null;
		ISqliteAccessor platformAccessor = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSqliteAccessor();
		// A secure accessor must be open before loading, and its secret key is passed to the new
		// helper.
		if (platformAccessor != null && platformAccessor.isSecure()) {
			ISecureSqliteAccessor secureSqliteAccessor = (ISecureSqliteAccessor) platformAccessor;
			if (!secureSqliteAccessor.isSqliteDatabaseOpen()){
				return;
			}
			secretKey = secureSqliteAccessor.getSecretKey();
		} else if (platformAccessor != null && !platformAccessor.isSqliteDatabaseOpen()){
			return;
		}

		//CAUTION: this waits on the lock, so it should not be called from the main thread while the db is not initialized!
		synchronized (lock) {
			if (isDebugBuild()) {System.out.println("SQLDebug : Q : loading NetRequestDAOHelper.. step 1" + Thread.currentThread().getName());}
			// The first caller creates the helper and passes this queue to it. Every caller then
			// waits on the lock, which releases it until onNetRequestDBOpened calls notifyAll.
			if (daoHelper == null || daoHelper.isSqliteDatabaseClosed()){
				if (!dbLoadRequested) {
					dbLoadRequested = true;
					if (isDebugBuild()) {System.out.println("SQLDebug : Q : loading NetRequestDAOHelper.. step 2" + Thread.currentThread().getName());}
          			dbInitializing = true;
					daoHelper = new NetRequestDAOHelper(this.sqliteAccessor, secretKey, this);
				}
				try {
					if (isDebugBuild()) {System.out.println("SQLDebug : Q : waiting..... " + Thread.currentThread().getName());}
					// There is a single wait with no re-check, and an interrupt is only printed,
					// so the caller continues whether or not the lists were loaded.
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (isDebugBuild()) {System.out.println("SQLDebug : Q : reloading NetRequestDAOHelper.." + Thread.currentThread().getName());}
				// An open helper already exists, so the memory lists are cleared and the helper is
				// told to reopen from the accessor.
				asyncQueue.clear();
				prioritySyncQMap.clear();
				if (this.sqliteAccessor.isSqliteDatabaseOpen()){
					System.out.println("SQLDebug : Q : onSqliteDatabaseOpen from Q " + Thread.currentThread().getName());
					daoHelper.onSQLiteDatabaseOpen(this.sqliteAccessor);
				} else {
					try {
						if (isDebugBuild()) {System.out.println("SQLDebug : Q : waiting till current loading finished.. " + Thread.currentThread().getName());}
						// The accessor is still closed, so the caller waits for the loading
						// already under way to notify.
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
    		}
		}
	}
}
