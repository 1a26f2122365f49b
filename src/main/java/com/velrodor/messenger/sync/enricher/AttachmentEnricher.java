/*
 * Keeps attachment records and their owning messages in step with file transfers. The enrich
 * methods give an attachment a local file path before a transfer. The sync callbacks (started,
 * progress, cancelled, aborted, failure, success) set sync_state and related fields, build an
 * event, and hand both to publishSyncEvent. That method copies the attachment into the owning
 * message's attachment lists, calls the storage updates for the attachment and message, and only
 * then publishes the event on the event bus. The last two methods fill human_readable_file_name
 * and rewrite attachments whose uuid matches the end of their stored URL.
 */
package com.velrodor.messenger.sync.enricher;

import android.os.Environment;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetRequestSyncProgressEvent;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.TreeTypedDAO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;
import com.velrodor.messenger.sync.util.AmazonS3Gateway;

import java.io.File;

public class AttachmentEnricher {

	/**
	 * Builds attachment_path from the S3 gateway's local path for attachment_uuid plus an
	 * extension taken from mime_type; a path that is already set is left alone.
	 */
	public static void enrich(AttachmentDTO pDataObject) {
		IPlatformFactory pf = PlatformFactoryLocator.getPlatformFactory();
		IStringUtils stringUtils = pf.getStringUtils();

		// encrich attacment path if not already done.
		// so if pDataObject has attachment path then return
		if(!stringUtils.isNullOrEmpty(pDataObject.attachment_path)) return;

		// Worked cases: mime "image/png" gives ".png" from the second piece after splitting on
		// "/", mime "pdf" gives ".pdf", and a null mime keeps ".jpg".
		String fileExtension = ".jpg"; // default value

		if(pDataObject.mime_type != null){
			if(stringUtils.isXContainsY(pDataObject.mime_type, "/")){
				IGenericList<String> mimeTypeArray = stringUtils.splitXWithY(pDataObject.mime_type, "/");
				fileExtension = "." + mimeTypeArray.get(1);
			}else {
				fileExtension = "." + pDataObject.mime_type;
			}
		}

		pDataObject.attachment_path = AmazonS3Gateway.getInstance().getLocalFilePath(pDataObject.attachment_uuid) + fileExtension;
	}

	/**
	 * Same extension rules as enrich, but the path is a file named by uuid in a fixed subfolder of
	 * external storage rather than the S3 gateway's local path; syncStaticMapSuccess does not
	 * rebuild it after download.
	 */
	public static void enrichStaticMapAttachment(AttachmentDTO pDataObject) {
		IPlatformFactory pf = PlatformFactoryLocator.getPlatformFactory();

		IStringUtils stringUtils = pf.getStringUtils();

		// encrich attacment path if not already done.
		// so if pDataObject has attachment path then return
		if(!stringUtils.isNullOrEmpty(pDataObject.attachment_path)) return;

		String fileExtension = ".jpg"; // default value

		if(pDataObject.mime_type != null){
			if(stringUtils.isXContainsY(pDataObject.mime_type, "/")){
				IGenericList<String> mimeTypeArray = stringUtils.splitXWithY(pDataObject.mime_type, "/");
				fileExtension = "." + mimeTypeArray.get(1);
			}else {
				fileExtension = "." + pDataObject.mime_type;
			}
		}

		pDataObject.attachment_path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator +"falcontrack"+ File.separator +pDataObject.attachment_uuid + fileExtension;

	}
	
	/**
	 * Restarts the transfer in the direction sync_type records. Any sync_type other than DOWNLOAD
	 * or UPLOAD does nothing.
	 */
	public static void syncRetrying(AttachmentDTO pDataObject){
		// The gateway is looked up by class name and cast before sync_type is checked, so it is
		// fetched even when neither branch runs.
		S3FileSyncGateway syncGateway = (S3FileSyncGateway)MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getSyncGateway(S3FileSyncGateway.CLASS_NAME);
		if(pDataObject.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD){ // download
			syncGateway.fireDownloadAttachment(pDataObject);
		}else if(pDataObject.sync_type == AttachmentDTO.SYNC_TYPE_UPLOAD){ // upload
			syncGateway.fireUploadAttachment(pDataObject);
		}
	}
	
	/**
	 * Sets sync_state to SYNC_AWAITING and reports a no-network failure. A null message falls
	 * back to a generic network text.
	 */
	public static void syncAborted(final AttachmentDTO pDataObject, String pErrorMessage) {
		// Back to awaiting rather than the SYNC_FAILED that syncFailure sets, so the attachment
		// ends in the same state as after syncCancelled.
		pDataObject.sync_state = AttachmentDTO.SYNC_STATE_SYNC_AWAITING;
		FailureResponseDTO failureResponseDTO = new FailureResponseDTO();
		failureResponseDTO.type = FailureResponseDTO.ERROR_TYPE_NO_NETWORK;
		failureResponseDTO.message = pErrorMessage == null ? "Network problem." : pErrorMessage;
		failureResponseDTO.dataObject = pDataObject;
		failureResponseDTO.RequestType = AttachmentDTO.CLASS_NAME;
		failureResponseDTO.ContainedObjectUniqueId = pDataObject.attachment_uuid;
		publishSyncEvent(pDataObject, failureResponseDTO);
	}

	/**
	 * The DTO is updated before the event is built, so the stored record and the listeners both
	 * see SYNC_STATE_SYNCING.
	 */
	public static void syncStarted(final AttachmentDTO mProcessedResultDTO) {
		mProcessedResultDTO.sync_state = AttachmentDTO.SYNC_STATE_SYNCING;
		NetRequestSyncProgressEvent progressEvent = new NetRequestSyncProgressEvent();
		progressEvent.progressState = NetRequestSyncProgressEvent.STATE_STARTED;
		progressEvent.mProcessedResultDTO = mProcessedResultDTO;
		progressEvent.mContainedObjectUniqueId = mProcessedResultDTO.attachment_uuid;
		progressEvent.mRequestType = AttachmentDTO.CLASS_NAME;
		publishSyncEvent(mProcessedResultDTO, progressEvent);
	}

	/**
	 * Argument order is total first, then current. Each call goes through publishSyncEvent, so
	 * every progress report also triggers an attachment record update and, when the owning message
	 * is known, message updates.
	 */
	public static void onSyncProgress(final AttachmentDTO mProcessedResultDTO, long bytesTotal, long bytesCurrent) {
		mProcessedResultDTO.bytesCurrent = bytesCurrent;
		mProcessedResultDTO.bytesTotal = bytesTotal;
		NetRequestSyncProgressEvent progressEvent = new NetRequestSyncProgressEvent();
		progressEvent.progressState = NetRequestSyncProgressEvent.STATE_PROGRESSING;
		progressEvent.bytesCurrent = bytesCurrent;
		progressEvent.bytesTotal = bytesTotal;
		progressEvent.mProcessedResultDTO = mProcessedResultDTO;
		progressEvent.mContainedObjectUniqueId = mProcessedResultDTO.attachment_uuid;
		progressEvent.mRequestType = AttachmentDTO.CLASS_NAME;
		publishSyncEvent(mProcessedResultDTO, progressEvent);
	}

	/**
	 * Clearing third_party_sync_handle drops the link to the running transfer; state returns to
	 * awaiting as in syncAborted.
	 */
	public static void syncCancelled(final AttachmentDTO mProcessedResultDTO) {
		mProcessedResultDTO.sync_state = AttachmentDTO.SYNC_STATE_SYNC_AWAITING;
		mProcessedResultDTO.third_party_sync_handle = null;
		NetRequestSyncProgressEvent progressEvent = new NetRequestSyncProgressEvent();
        	progressEvent.progressState = NetRequestSyncProgressEvent.STATE_CANCELLED;
		progressEvent.mProcessedResultDTO = mProcessedResultDTO;
		progressEvent.mContainedObjectUniqueId = mProcessedResultDTO.attachment_uuid;
		progressEvent.mRequestType = AttachmentDTO.CLASS_NAME;
		publishSyncEvent(mProcessedResultDTO, progressEvent);		
	}
	
	/**
	 * Failure ends in SYNC_FAILED with the handle cleared; failureCount is set to 1 on every call,
	 * and the caller's error type and message go into the response unchanged. Listeners identify
	 * the attachment through ContainedObjectUniqueId.
	 */
	public static void syncFailure(final AttachmentDTO pDataObject, int pErrorType, String pErrorMessage) {
		pDataObject.sync_state = AttachmentDTO.SYNC_STATE_SYNC_FAILED;
		pDataObject.third_party_sync_handle = null;
		FailureResponseDTO failureResponseDTO = new FailureResponseDTO();
		failureResponseDTO.RequestType = AttachmentDTO.CLASS_NAME;
		failureResponseDTO.ContainedObjectUniqueId = pDataObject.attachment_uuid;
		failureResponseDTO.failureCount = 1;
		failureResponseDTO.type = pErrorType;
		failureResponseDTO.message = pErrorMessage;
		publishSyncEvent(pDataObject, failureResponseDTO);
	}

	/**
	 * Sets sync_state to SYNCED and clears the handle. An upload then gets its remote URL; a download
	 * gets its local path and the time it arrived.
	 */
	public static void syncSuccess(final AttachmentDTO mProcessedResultDTO) {
		mProcessedResultDTO.sync_state = AttachmentDTO.SYNC_STATE_SYNCED;
		mProcessedResultDTO.third_party_sync_handle = null;
		if(mProcessedResultDTO.sync_type == AttachmentDTO.SYNC_TYPE_UPLOAD){ // if uploaded then set the url for the key
			mProcessedResultDTO.attachment_url = AmazonS3Gateway.getInstance().getURLForKey(mProcessedResultDTO.attachment_uuid);
		}else if(mProcessedResultDTO.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD) {
			// set the path after downloading
			IPlatformFactory mPlatformFactory = PlatformFactoryLocator.getPlatformFactory();
			IStringUtils mStringUtils = mPlatformFactory.getStringUtils();
			String mExtension = "." + mProcessedResultDTO.mime_type;

			//The plain mime type is the extension unless it holds a slash
			String mAdditionalExtension = mExtension;
			// If the name already ends with the type, the type is still added, as enrich does.
			// Example: name "report.pdf" with mime "pdf" adds ".pdf". Mime "application/pdf" gives
			// ".application/pdf", which is not in the name, so ".pdf" is added.
			if (mStringUtils.isXContainsY(mProcessedResultDTO.attachment_name, mExtension))
               mAdditionalExtension = mExtension; // the local path is built from the uuid, not attachment_name, so the extension is still appended
            else if (mStringUtils.isXContainsY(mProcessedResultDTO.mime_type,"/"))
           		mAdditionalExtension = "." + mStringUtils.splitXWithY(mProcessedResultDTO.mime_type,"/").get(1);
			
			// Unlike enrich, this overwrites any attachment_path already set; with mime
			// "image/png" and a name lacking ".image/png", the path becomes the local path for the
			// uuid plus ".png".
			mProcessedResultDTO.attachment_path = AmazonS3Gateway.getInstance()
					.getLocalFilePath(mProcessedResultDTO.attachment_uuid) + mAdditionalExtension;
			mProcessedResultDTO.effective_from_time = mPlatformFactory.newDateTime().getTimeInMilliseconds();
		}

		NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
		netResponseProcessingCompletedEvent.mRequestType = AttachmentDTO.CLASS_NAME;
		netResponseProcessingCompletedEvent.mContainedObjectUniqueId = mProcessedResultDTO.attachment_uuid;
		netResponseProcessingCompletedEvent.mProcessedResultDTO = mProcessedResultDTO;

		publishSyncEvent(mProcessedResultDTO, netResponseProcessingCompletedEvent);
	}

	/**
	 * Like syncSuccess, but a download keeps the attachment_path set by enrichStaticMapAttachment
	 * and only gets effective_from_time stamped.
	 */
	public static void syncStaticMapSuccess(final AttachmentDTO mProcessedResultDTO) {
		mProcessedResultDTO.sync_state = AttachmentDTO.SYNC_STATE_SYNCED;
		mProcessedResultDTO.third_party_sync_handle = null;
		if(mProcessedResultDTO.sync_type == AttachmentDTO.SYNC_TYPE_UPLOAD){ // if uploaded then set the url for the key
			mProcessedResultDTO.attachment_url = AmazonS3Gateway.getInstance().getURLForKey(mProcessedResultDTO.attachment_uuid);
		}else if(mProcessedResultDTO.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD) {
			mProcessedResultDTO.effective_from_time = PlatformFactoryLocator
					.getPlatformFactory()
					.newDateTime()
					.getTimeInMilliseconds();
		}

		NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
		netResponseProcessingCompletedEvent.mRequestType = AttachmentDTO.CLASS_NAME;
		netResponseProcessingCompletedEvent.mContainedObjectUniqueId = mProcessedResultDTO.attachment_uuid;
		netResponseProcessingCompletedEvent.mProcessedResultDTO = mProcessedResultDTO;
		publishSyncEvent(mProcessedResultDTO, netResponseProcessingCompletedEvent);
	}

	/**
	 * Shared tail of every sync callback, in a fixed order: attach to the owning message's lists,
	 * call the storage updates, then publish, so listeners run after the updates have been
	 * requested.
	 */
	private static void publishSyncEvent(final AttachmentDTO pDataObject, final IEvent pEvent) {
		IMobilePlatformFactory pf = MobilePlatformFactoryLocator.getMobilePlatformFactory();

		// Message linkage only applies when entity_class names MessageDTO; other owners go
		// straight to the storage updates.
		if(pDataObject.entity_class != null 
				&& pf.getStringUtils().areXAndYEqual(pDataObject.entity_class, MessageDTO.CLASS_NAME)) {
			MessagingDAOFactory daoFactory = (MessagingDAOFactory)pf.getDAOFactory();
			MessageDTO messageDTO = (MessageDTO)pDataObject.attachmentOfEntity;
			// Without a cached owner, the message is read shallowly from storage by entity_uuid
			// and tagged with a preview; a missing record leaves attachmentOfEntity null, so this
			// call skips the message updates below.
			if(messageDTO == null) {
				messageDTO  = daoFactory.getMessageDAO().getRecord(pDataObject.entity_uuid, TreeTypedDAO.CHILD_FETCH_POLICY_SHALLOW);
				if(messageDTO != null) messageDTO.multipartTag = "attachEnricher - " + MessageModel.getInstance().getPreview(messageDTO);
			}
			if(messageDTO != null) {
				pDataObject.attachmentOfEntity = messageDTO; // set attachentOfEntity after multipartTag
				// A multipart head holds a combined list of all parts' attachments, built in
				// enrichMultipartMessage, so that list is updated too; any exception there is
				// printed and swallowed so the steps below still run.
				if(MessageModel.getInstance().isMultipartHeadMessage(messageDTO)) {
					try {
						messageDTO.multipartTypedDTO.synchronizedAttachmentList.replace(pDataObject);
					}
					catch(Exception lErrot) {
						lErrot.printStackTrace();
					}	
				}

				// If the message's own list lacks this attachment and the message is multipart,
				// the attachment belongs to one of its parts, found by getMultipartPartMessage.
				if(messageDTO.typedDTO.synchronizedAttachmentList.contains(pDataObject)) {
					messageDTO.typedDTO.synchronizedAttachmentList.replace(pDataObject);
				}else if(messageDTO.multipart_message_size > 0 ) {
						MessageDTO multipartMessageDTO = MessageModel.getInstance().getMultipartPartMessage(messageDTO,pDataObject);
						if(multipartMessageDTO != null) {
							multipartMessageDTO.typedDTO.synchronizedAttachmentList.replace(pDataObject);
					}
				}
			}
		}

		MessagingDAOFactory daoFactory = (MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
		// The attachment row is updated whatever the owner is.
		daoFactory.getAttachmentDAO().updateRecordAsync(pDataObject);
		if(pDataObject.attachmentOfEntity instanceof MessageDTO) {
			MessageDTO messageDTO = ((MessageDTO)pDataObject.attachmentOfEntity);
			// depleteMessageDTO rewrites content from typedDTO, so the stored message JSON carries
			// the attachment state set above; storing without it would save the old content.
			MessageTypeEnricher.depleteMessageDTO(messageDTO);
			MessageModel.getInstance().updateMessageInStorageAsync(daoFactory, messageDTO);
			if(messageDTO.multipart_message_size > 0 ) {
				MessageDTO multipartMessageDTO = MessageModel.getInstance().getMultipartPartMessage(messageDTO,pDataObject);
				if(multipartMessageDTO != null) {
					MessageTypeEnricher.depleteMessageDTO(multipartMessageDTO);
					MessageModel.getInstance().updateMessageInStorageAsync(daoFactory, multipartMessageDTO);
				}
			}
		}

		// Publishing comes last so listeners see the DTO with every field set above.
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(pEvent);
	}

	/**
	 * Only attachments whose attachment_name contains their own uuid are looked up, all in one DAO
	 * query by uuid list. Each returned record's human_readable_file_name is copied onto the
	 * matching input DTO through the uuid map. Null or empty input returns at once. With duplicate
	 * uuids the map keeps the last DTO, so only that one is filled.
	 */
	public static void enrichHumanReadableFileNames(IGenericList<AttachmentDTO> pDTOList) {
		if(pDTOList == null || pDTOList.size() == 0) return;
		IMobilePlatformFactory pf = MobilePlatformFactoryLocator.getMobilePlatformFactory();

		IStringUtils stringUtils = pf.getStringUtils();

		IGenericList<String> uuidList = pf.newList();
		IGenericMap<String, AttachmentDTO> uuidDTOMap = pf.newMap();
		for(AttachmentDTO dataObject : pDTOList) {
			if(stringUtils.isXContainsY(dataObject.attachment_name, dataObject.attachment_uuid)) {
				uuidList.add(dataObject.attachment_uuid);
				uuidDTOMap.put(dataObject.attachment_uuid, dataObject);
			}
		}

		IGenericList<AttachmentDTO> recordList = ((MessagingDAOFactory)pf.getDAOFactory()).getAttachmentDAO().getRecordList(uuidList);

		if(recordList != null) {
			for(AttachmentDTO dataObject : recordList) {
				uuidDTOMap.get(dataObject.attachment_uuid).human_readable_file_name = dataObject.human_readable_file_name;
			}
		}
	}

	/**
	 * Applies when attachment_url ends with attachment_uuid and that uuid contains a dot. The old
	 * uuid becomes human_readable_file_name, attachment_uuid becomes the URL's text after its
	 * final "/", and entity_uuid is set to pMessageUUID. Example: url "files/k9-report.pdf" with
	 * uuid "report.pdf" gives human-readable name "report.pdf" and uuid "k9-report.pdf".
	 */
	public static void doServerUrlUuidBugFix(AttachmentDTO pDTO, String pMessageUUID) {
		IStringUtils stringUtils =PlatformFactoryLocator.getPlatformFactory().getStringUtils();
		
		String url = pDTO.attachment_url;
			String uuid = pDTO.attachment_uuid;

			if(!stringUtils.isNullOrEmpty(url) && stringUtils.isXEndsWithY(url, uuid) 
					&& stringUtils.isXContainsY(uuid,".")){
				//url matches with edited uuid pattern
				pDTO.human_readable_file_name = pDTO.attachment_uuid;
				String parsedUUID = stringUtils
						.subString(url, stringUtils.lastIndexOfYInX("/", url) + 1,
								stringUtils.lengthOf(url));
				pDTO.attachment_uuid = parsedUUID;
				pDTO.entity_uuid = pMessageUUID;
			}
	}	
}
