/*
 * Drives the profile screen used during onboarding and afterwards. It loads the current user into
 * the view, keeps the name-length counter up to date, and lets the user pick or delete a picture.
 * Picture choices are held in pendingAttachment, apart from the user's stored attachment, until
 * Next applies them. If the attachment changed, an upload or delete is fired first, and onEvent
 * then stores the result and sends the user update. The UserDTO response to that update finally
 * calls completeOnboarding and navigation. The onboarding step from the key-value store decides
 * where the Next control appears and which view navigation ends on.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.imagecapture.common.ICroppableImagePickerCallback;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.imagecapture.common.ImageCaptureRequest;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.FileDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.services.MessengerAccess;
import com.velrodor.falcontrack.sync.gateways.ProfileSyncGateway;
import com.velrodor.falcontrack.views.IProfileView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;

public class ProfileController extends Presenter<IProfileView> implements ICroppableImagePickerCallback {

    /**
     * Onboarding step read from the key-value store, defaulting to 2. A value of 4 moves Next to
     * the top and sends navigation back to the caller view.
     */
    private int onboardStep;
    /**
     * Loaded once in onDependenciesResolved. onNextButtonClick and onEvent change it in place
     * before saving it through the user model.
     */
    private UserDTO user;
    /**
     * Built on the first picture click and reused on later clicks, so the output path and
     * attachmentUuid stay fixed for this controller.
     */
    private ImageCaptureRequest captureRequest;
    /**
     * The attachment the screen currently shows. It starts as the user's own object and is
     * replaced by a new capture or by a copy marked "D". onNextButtonClick compares it with the
     * user's attachment.
     */
    private AttachmentDTO pendingAttachment;
    /**
     * Generated together with the capture request and copied into each attachment built in
     * onImageCaptureComplete.
     */
    private String attachmentUuid;
    /**
     * Makes the setup in onDependenciesResolved run only once, so a repeated call neither
     * subscribes twice nor reloads the user.
     */
    private boolean initialized;
    private INumberUtils numberUtils;

    public ProfileController(IProfileView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // updateRemainingNameLength needs this to format the counter, so it must be set before the
        // first name update reaches the view.
        numberUtils = mMobilePlatformFactory.getNumberUtils();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        if (!initialized) {
            initialized = true;

            // The response and failure events are what onEvent uses to chain the attachment sync,
            // the user sync and the navigation.
            mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
            mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);

            mEventBus.subscribe(ImageCaptureRequest.CLASS_NAME, this);

            // Falls back to 2 when no step has been stored yet.
            onboardStep = KeyValueStore.getInstance().getInt("Flag_ONBOARD_STEP", 2);
            user = MessengerFactory.getInstance().getUserModel().getUser();

            getView().setName(user.display_name);
            getView().setCaption(user.status_message);
            if (user.image_attachment != null) {
                getView().setIcon(user.image_attachment.attachment_path);
            }
            // Must match the 30 used in updateRemainingNameLength.
            getView().setMaxNameLength(30);
            updateRemainingNameLength(user.display_name);
            getView().setPhoneNumber(user.mobile);
            // This is the same object as the user's attachment, so Next sees no change until a
            // capture or delete replaces it.
            pendingAttachment = user.image_attachment;

            if (onboardStep == 4) {
                getView().hideBottomNextView();
                getView().showTopNextButton();
            } else {
                getView().showBottomNextView();
                getView().hideTopNextButton();
            }

            // On the first visit, step 2 is recorded as 3 right away, before Next is pressed. The
            // assignment also updates the field.
            if (onboardStep == 2) {
                KeyValueStore.getInstance().putInt("Flag_ONBOARD_STEP",
                        onboardStep = 3);
            }
        }
    }

    /**
     * Counts the name with mStringUtils, treating null as 0, and shows 30 minus that count. For
     * example, "Anna" shows "26". A name longer than 30 gives a negative remainder, which is
     * skipped, so the view keeps its previous value.
     */
    private void updateRemainingNameLength(String name) {
        int currentLength = name == null ? 0 : mStringUtils.lengthOf(name);
        int remainingLength = 30 - currentLength;
        if (remainingLength >= 0) {
            getView().setRemainingNameLength(numberUtils.stringifyInt(remainingLength));
        }
    }

    public void onNameTextChange(String name) {
        updateRemainingNameLength(name);
    }

    /**
     * Deletion is only marked on a copy of the attachment, so the user's stored one keeps its
     * operation and Next sees the change. The user record changes when Next is pressed.
     */
    public void onImageDelete() {
        getView().setIcon(null);
        AttachmentDTO deletedAttachment = pendingAttachment.deepClone();
        // Set explicitly so the marked copy carries the same identifier as the attachment it
        // deletes.
        deletedAttachment.attachment_uuid = pendingAttachment.attachment_uuid;
        deletedAttachment.CRUDOperation = "D";
        pendingAttachment = deletedAttachment;
    }

    /**
     * A null or empty name only shows an error. Otherwise changed name and caption values are
     * copied into user. With nothing changed it goes straight to completeOnboarding. With changes
     * it saves locally, starts the sync and leaves navigation to onEvent.
     */
    public void onNextButtonClick(String name, String caption) {
        if (!mStringUtils.isNullOrEmpty(name)) {
            boolean dirtyFlagUser = false;
            boolean dirtyFlagAttachment = false;

            if (!mStringUtils.areXAndYEqual(name, user.display_name)) {
                user.display_name = name;
                dirtyFlagUser = true;
            }

            if (!mStringUtils.areXAndYEqual(caption, user.status_message)) {
                user.status_message = caption;
                dirtyFlagUser = true;
            }

            AttachmentDTO usersCurrentAttachment = user.image_attachment;

            AttachmentDTO newAttachment = pendingAttachment;

            // Counts as unchanged when both are null, or when both are equal and have the same
            // CRUDOperation. After onImageDelete, the copy has "D" while the user's attachment
            // keeps its own operation, so unless that operation is also "D" this reports a change.
            boolean unchangedAttachment = (usersCurrentAttachment == null && newAttachment == null)
                    || (usersCurrentAttachment != null
                    && usersCurrentAttachment.isEqualsTo(newAttachment)
                    && mStringUtils.areXAndYEqual(usersCurrentAttachment.CRUDOperation, newAttachment.CRUDOperation)
            );

            if (!unchangedAttachment) {
                // A "D" attachment clears the user's picture. Any other attachment becomes the
                // user's picture.
                if (mStringUtils.areXAndYEqual(newAttachment.CRUDOperation, "D")) {
                    user.image_attachment = null;
                } else {
                    user.image_attachment = newAttachment;
                }
                dirtyFlagUser = true;
                dirtyFlagAttachment = true;
            }

            if (dirtyFlagUser) {
                // The local save comes before any network call, so the edits persist even if the
                // sync later fails.
                MessengerFactory.getInstance().getUserModel().saveUser();
                if (dirtyFlagAttachment) {
                    // When not deleting, this is the same object now held in
                    // user.image_attachment, so the field writes below also change the user's
                    // attachment.
                    AttachmentDTO pendingAttachmentDTO = newAttachment;

                    S3FileSyncGateway s3FileSyncGateway
                            = (S3FileSyncGateway) mSyncAdapter.getSyncGateway(S3FileSyncGateway.CLASS_NAME);
                    pendingAttachmentDTO.entity_uuid = user.user_uuid;
                    pendingAttachmentDTO.sync_state = 2;

                    // In both branches the user update is sent later from onEvent, once the
                    // attachment response or failure arrives.
                    if (mStringUtils.areXAndYEqual(newAttachment.CRUDOperation, "D")) {
                        s3FileSyncGateway.fireDeleteAttachment(pendingAttachmentDTO);
                    } else {
                        // Any attachment that is not a delete is sent as a create.
                        pendingAttachmentDTO.CRUDOperation = "C";
                        s3FileSyncGateway.fireUploadAttachment(pendingAttachmentDTO);
                    }
                } else {
                    syncUser();
                }
                // Returns without navigating. onEvent calls completeOnboarding when the UserDTO
                // response arrives.
                return;
            }

            // Nothing changed, so no sync is needed before finishing.
            completeOnboarding();
        } else {
            getView().setErrorMessage("Name field is required!");
        }
    }

    /**
     * Calls onPictureClick again, which now passes its permission check and opens the picker.
     */
    public void onStoragePermissionGranted() {
        onPictureClick();
    }

    /**
     * Shows progress and sends the whole user record. The UserDTO response or failure handled in
     * onEvent decides what follows.
     */
    private void syncUser() {
        ProfileSyncGateway syncGateway
                = (ProfileSyncGateway) mSyncAdapter.getSyncGateway(ProfileSyncGateway.CLASS_NAME);
        getView().showProgress(true, "Loading...");
        syncGateway.fireUpdateUserRequest(user);
    }

    /**
     * Hides the progress, then goes to the caller view at step 4 and to the home view otherwise. A
     * first-run user at step 3 goes home, because completeOnboarding stores 4 but leaves the field
     * at 3.
     */
    private void navigateNext() {
        getView().showProgress(false, null);
        if (onboardStep == 4) {
            getView().showCallerView();
        } else {
            getView().showHomeView();
        }
    }

    @Override
    public void onEvent(IEvent event) {
        // Events arriving while the controller is being destroyed, or without a view, are dropped
        // before any handling.
        if (mIsDestroying || getView() == null) {
            return;
        }
        super.onEvent(event);

        if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent responseEvent = (NetResponseProcessingCompletedEvent) event;
            // The user update finished, so onboarding can complete.
            if (mStringUtils.areXAndYEqual(responseEvent.mRequestType, UserDTO.CLASS_NAME)) {
                completeOnboarding();
            } else if (mStringUtils.areXAndYEqual(responseEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
                AttachmentDTO processedResultDTO = (AttachmentDTO) responseEvent.mProcessedResultDTO;
                // Only this user's attachment is handled, matched by the entity_uuid set in
                // onNextButtonClick. The server's version is stored and saved, and only then is
                // the user record synced.
                if (mStringUtils.areXAndYEqual(user.user_uuid, processedResultDTO.entity_uuid)) {
                    user.image_attachment = processedResultDTO;
                    MessengerFactory.getInstance().getUserModel().saveUser();
                    syncUser();
                }
            }
        } else if (event.isInstanceOf(FailureResponseDTO.class)) {
            FailureResponseDTO failureResponse = (FailureResponseDTO) event;
            if (mStringUtils.areXAndYEqual(failureResponse.RequestType, UserDTO.CLASS_NAME)) {
                // Failure types 1 to 3 show a message in the progress view. Other types show
                // nothing.
                switch (failureResponse.type) {
                    case 1:
                    case 2:
                    case 3: {
                        getView().showProgress(true, "Failed to sync user.");
                    }
                    break;
                }
                // Only at step 4 does a failed user sync navigate away. During onboarding the
                // screen stays.
                if (onboardStep == 4) {
                    navigateNext();
                }
            }
            else if (mStringUtils.areXAndYEqual(failureResponse.RequestType, AttachmentDTO.CLASS_NAME)) {
                Object dataObject = failureResponse.dataObject;
                // A failed attachment sync still sends the user update when the failure has no
                // data object or belongs to this user, so the name and caption changes are not
                // lost.
                if (dataObject == null
                        || mStringUtils.areXAndYEqual(user.user_uuid, ((AttachmentDTO) dataObject).entity_uuid)) {
                    syncUser();
                }
            }
        }
    }

    private void completeOnboarding() {
        // Below step 4, it stores 4 and passes the current user to MessengerAccess. At step 4 it
        // only navigates.
        if (onboardStep != 4) {
            KeyValueStore.getInstance().putInt("Flag_ONBOARD_STEP",
                    4);
            MessengerAccess.getInstance().setMessengerContext(MessengerFactory.getInstance().getUserModel().getUser());
            MessengerAccess.getInstance()
                    .updateUserMemberRecord(MessengerFactory.getInstance().getUserModel().getUser(), true);
        }
        navigateNext();
    }


    public void onPictureClick() {
        // Without storage permission, the view is asked to check for it instead.
        // onStoragePermissionGranted then retries.
        if (getView().isStoragePermissionGranted()) {
            ICroppableImagePickerDelegate imagePickerDelegate = getView().newOrGetCroppableImagePickerDelegate();
            if (captureRequest == null) {
                ImageCaptureRequest newCaptureRequest = new ImageCaptureRequest();
                newCaptureRequest.entityType = "attachment";
                newCaptureRequest.bindToView = true;
                newCaptureRequest.deleteFileAfterCapture = false;
                // Capture is not synced here. Upload happens later, in onNextButtonClick through
                // the file sync gateway.
                newCaptureRequest.syncToServer = false;
                newCaptureRequest.callback = this;
                newCaptureRequest.quality = 10;
                // Also stores the new UUID in attachmentUuid, which onImageCaptureComplete uses
                // for the attachment it builds.
                newCaptureRequest.outputPath = getView().getFilesOutputPath(attachmentUuid = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID());
                captureRequest = newCaptureRequest;
            }

            imagePickerDelegate.dispatchOnPictureClick(captureRequest);
        } else {
            getView().checkForStoragePermission();
        }
    }

    @Override
    public void onImageCaptureComplete(byte[] capturedBytes, FileDTO fileDTO) {
        // Builds a fresh attachment from the captured file and makes it pending. The user record
        // is untouched until Next.
        AttachmentDTO pendingAttachmentDTO = new AttachmentDTO();
        pendingAttachmentDTO.attachment_uuid = attachmentUuid;
        pendingAttachmentDTO.attachment_name = fileDTO.fileName;
        pendingAttachmentDTO.attachment_path = fileDTO.fileUri;
        pendingAttachmentDTO.attachment_size = fileDTO.fileSize;
        pendingAttachmentDTO.mime_type = fileDTO.mimeType;
        pendingAttachmentDTO.effective_from_time = fileDTO.lastModified;
        this.pendingAttachment = pendingAttachmentDTO;
        pendingAttachment.sync_type = 2;
    }

    private void unsubscribeEvents() {
        // Unsubscribes the same three event names subscribed in onDependenciesResolved.
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.unsubscribe(ImageCaptureRequest.CLASS_NAME, this);
    }

    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }
        // Stops event delivery before leaving, so later sync responses no longer reach this
        // controller.
        unsubscribeEvents();
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Releases the image picker delegate before unsubscribing and handing off to the base
        // class.
        ICroppableImagePickerDelegate imagePickerDelegate = getView().newOrGetCroppableImagePickerDelegate();
        imagePickerDelegate.release();
        unsubscribeEvents();
        super.onDestroy();
    }
}
