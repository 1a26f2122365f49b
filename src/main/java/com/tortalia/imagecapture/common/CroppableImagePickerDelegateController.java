/*
 * Runs one image capture for a delegate UI held only weakly: it chooses gallery, camera or a
 * picker dialog from the stored request, takes the captured bytes, and can upload them as Base64
 * through the JSON file sync gateway. An upload subscribes this object on the event bus for
 * completion and failure events; onEvent reacts only to the "UploadImage" request type and
 * unsubscribes after either outcome. On success the delegate's local image is updated and the
 * request, filled with the synced URL and bytes, is published on the bus. onPictureClick must run
 * first, since the later steps read the stored request, and release stops any further event
 * handling.
 */
package com.tortalia.imagecapture.common;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.FileDTO;
import com.tortalia.mobile.sync.dtos.JsonFileDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.sync.gateways.JsonFileSyncGateway;

public class CroppableImagePickerDelegateController extends VanilaObject implements IEventSubscriber {

	/**
	 * A weak reference lets the delegate be collected while an upload is still pending, so
	 * getDelegate can return null.
	 */
	private IWeakReference<ICroppableImagePickerDelegate> mDelegateReference;
	private ImageCaptureRequest request;
	private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
	private byte[] mPictureBytes;
	private String mPictureBase64;
	private IStringUtils mStringUtils;

	public CroppableImagePickerDelegateController(ICroppableImagePickerDelegate delegate) {
		super();
		this.mDelegateReference = platformFactory.newWeakReference(delegate);
		this.mStringUtils = platformFactory.getStringUtils();
	}

	public ICroppableImagePickerDelegate getDelegate() {
		if (mDelegateReference == null) {
			return null;
		}
		return mDelegateReference.get();
	}

	/**
	 * Gallery is checked before camera, so a request with both flags set opens only the gallery.
	 */
	public void onPictureClick(ImageCaptureRequest request) {
		this.request = request;
		if (request.showOnlyGallery) {
			onImagePickerDialogGalleryIconClick();
		} else if (request.showOnlyCamera) {
			onImagePickerDialogCameraIconClick();
		} else {
			getDelegate().showImagePickerDialog();
		}
	}
	
	public void onImagePickerDialogCameraIconClick() {
		getDelegate().showCameraView(request.deleteFileAfterCapture, request.outputPath, this.request.quality);
	}

	public void onImagePickerDialogGalleryIconClick() {
		getDelegate().showGalleryView(request.outputPath, this.request.quality);
	}
	
	public void onImageCaptureComplete(byte[] pictureBytes, FileDTO fileDTO) {
		this.mPictureBytes = pictureBytes;
		if (this.request.bindToView) {
			getDelegate().setPicture(pictureBytes);
		}
		mPictureBase64 = mStringUtils.toBase64(pictureBytes);
		
		// Both subscriptions are made before the upload is fired, so a response published during
		// or soon after the request still reaches onEvent.
		if (request.syncToServer) {			
			if (mPictureBase64 != null) {
				IEventBus eventBus = platformFactory.getEventBus();
				eventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
				eventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
				JsonFileSyncGateway jsonFileSyncGateway = (JsonFileSyncGateway) platformFactory.getSyncAdapter().getSyncGateway(JsonFileSyncGateway.CLASS_NAME);
				JsonFileDTO jsonFileDTO = new JsonFileDTO();
				jsonFileDTO.entity_type = this.request.entityType;
				jsonFileDTO.entity_uuid = this.request.entityUuid;
				jsonFileDTO.picture_in_base64 = mPictureBase64;
				jsonFileDTO.url = this.request.pictureEndPoint;
				jsonFileSyncGateway.fireFileUploadRequest(jsonFileDTO);
			} else {
				getDelegate().showImageChangeProgress("Nothing to save!");
			}
		}
		// The callback runs right after the upload is fired, whether or not syncing was requested,
		// and does not wait for the upload to finish.
		if (request.callback != null) {
			request.callback.onImageCaptureComplete(pictureBytes, fileDTO);
		}
	}

	private boolean released;
	
	@Override
	public void onEvent(IEvent event) {
		// After release, events still delivered by the bus are ignored.
		if (this.released) {
			return;
		}
		// Failures are matched by class name; events of other request types are ignored and the
		// subscription stays in place.
		if (mStringUtils.areXAndYEqual(event.getClassName(), FailureResponseDTO.CLASS_NAME)) {
			FailureResponseDTO failureResponseDTO = (FailureResponseDTO) event;
			if (mStringUtils.areXAndYEqual(failureResponseDTO.RequestType, "UploadImage")) {
				// Server, business and auth failures show a message; any other failure type is silent
				// but still ends the subscription.
				switch (failureResponseDTO.type) {
					case FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION:
					case FailureResponseDTO.ERROR_TYPE_BUSINESS_EXCEPTION:
					case FailureResponseDTO.ERROR_TYPE_AUTH_FAILURE:
						ICroppableImagePickerDelegate failedDelegate = getDelegate();
						if (failedDelegate != null) {
							failedDelegate.showImageChangeProgress("Picture uploaded failed.");
						}
						break;
					default:
						break;
				}
				// Unsubscribing here ends the upload's lifecycle, so a later success event for the
				// same request is no longer received.
				this.unsubscribeEvents();
			}
		} else if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
			NetResponseProcessingCompletedEvent netEvent = (NetResponseProcessingCompletedEvent) event;
			if (mStringUtils.areXAndYEqual(netEvent.mRequestType, "UploadImage")) {
				JsonFileDTO jsonFileDTO = (JsonFileDTO) netEvent.mProcessedResultDTO;
				ICroppableImagePickerDelegate uploadedDelegate = getDelegate();
				if (uploadedDelegate != null) {
					uploadedDelegate.showImageChangeProgress("Picture uploaded successfully.");
				}
				// The pre-sync url, when given, takes precedence over the uploaded one, which a
				// result that failed to parse lacks
				String localImageSyncedUrl = request.beforeSyncPictureUrlIfAny;
				if (localImageSyncedUrl == null && jsonFileDTO != null) {					
					localImageSyncedUrl = jsonFileDTO.url;
				}
				this.onImageSyncComplete(localImageSyncedUrl);
				this.unsubscribeEvents();
			}
		}
	}

	/**
	 * Writes the URL and bytes into the stored request and then publishes that request itself, so
	 * bus subscribers to ImageCaptureRequest receive the result; it always returns true.
	 */
	public boolean onImageSyncComplete(String localImageSyncedUrl) {
		ICroppableImagePickerDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.updateLocalImage(localImageSyncedUrl, this.mPictureBytes);
		}
		IEventBus eventBus = platformFactory.getEventBus();
		request.postSyncPictureUrl = localImageSyncedUrl;
		request.syncedImageBytes = this.mPictureBytes;
		eventBus.publish(this.request);
		return true;
	}
	
	private void unsubscribeEvents() {
		IEventBus eventBus = platformFactory.getEventBus();
		eventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
		eventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
	}
	
	public void release() {
		// The flag is set first, so an event delivered while unsubscribing is still ignored.
		this.released = true;
		unsubscribeEvents();
		
	}
}
