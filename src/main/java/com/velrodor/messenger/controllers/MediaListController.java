/*
 * Builds the messenger's attachment gallery and keeps it current as messages and attachment syncs
 * arrive. The first dependency resolution with a visible view posts a background load that turns
 * every stored attachment into month-header and data rows, once per normalized mime type and once
 * for all types together. Later sync events create foreground jobs that insert new attachment rows
 * into both lists or patch sync fields of existing rows, then notify or rebind only what the
 * current chip shows. Jobs register in pendingJobs when built and are only posted while the view
 * is visible; hidden-period jobs are replayed from onDependenciesResolved when the view returns.
 * Back or destroy unsubscribes from the bus and cancels the whole job family.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.job.AsyncJob;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.job.IAsyncJob;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.events.NetRequestSyncProgressEvent;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.util.BinderUtil;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;
import com.velrodor.messenger.viewmodel.MediaModel;
import com.velrodor.messenger.viewmodel.MimeTypeComparator;
import com.velrodor.messenger.views.IMediaListView;

/**
 * Presents every stored attachment as a gallery. Rows are MediaModel entries: a HEADER row is a
 * month header with no attachment, and a DATA row is an attachment under the header for its month.
 * One list covers all types and one list per normalized mime type backs the filter chips.
 */
public class MediaListController extends Presenter<IMediaListView> {

    /**
     * The all-types list, null until LoadAttachmentsJob finishes; its null state also marks "not
     * loaded yet" for onDependenciesResolved and the insert job.
     */
    private IGenericList<MediaModel> mediaModels;
    /**
     * Per-type lists keyed by the normalized mime type ("jpg", "mp4", "pdf" or any other raw
     * value), each with its own month headers.
     */
    private IGenericMap<String, IGenericList<MediaModel>> mediaModelsByMime;

    /**
     * Chip selection: 0 shows all types and 1, 2 or 3 show the jpg, mp4 or pdf list; jobs read it
     * to decide which rows to notify or rebind.
     */
    private int filterType;
    private String filterMimeType;

    /**
     * Gates posting of event-driven jobs; a job built while this is false waits in pendingJobs.
     */
    private boolean viewVisible;

    /**
     * Jobs built by this controller that have not finished yet; each job's constructor adds it and
     * finish removes it.
     */
    private IGenericList<IAsyncJob> pendingJobs;

    public MediaListController(IMediaListView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.mediaModelsByMime = mMobilePlatformFactory.newMap();
        this.viewVisible =  true;
        this.pendingJobs = mMobilePlatformFactory.newList();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        // Nothing is loaded or replayed while hidden; onViewVisible calls back in here once the
        // view returns.
        if (this.viewVisible) {
            if (this.mediaModels == null) {
                // First pass only: the load runs once, and the bus subscriptions are made
                // alongside it, so events reach the insert and refresh jobs after this point.
                new LoadAttachmentsJob().post();

                mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
                mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
            } else {
                // Replays work queued while hidden: cancelled jobs get their cancel callback, and
                // jobs whose state value is 0 are posted; jobs in any other state are left as they
                // are.
                if (pendingJobs.size() > 0) {
                    for (IAsyncJob job : pendingJobs) {
                        if (job.isCancelled()) {
                            try {
                                job.postCancelled();
                            } catch (VanilaException e) {
                                e.printStackTrace();
                            }
                        } else if (job.getState().state == 0) {
                            job.post();
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void onViewVisible() {
        this.viewVisible = true;

        // Reuses the resolution path so that a return to the screen posts the first load or
        // replays jobs queued while hidden.
        onDependenciesResolved();
    }

    public void onViewHidden() {
        this.viewVisible = false;
    }

    // ---------------------------------------------------------------------------------------------

    public void onAllClick() {
        this.filterType = 0;
        this.filterMimeType = "*/*";

        // The All chip hands over the all-types list directly, without the empty-list check that
        // showList applies to the other chips.
        getView().setDataModel(mediaModels);
    }

    public void onImagesClick() {
        this.filterType = 1;
        this.filterMimeType = "jpg";

        // png attachments are folded into the "jpg" key by normalizeMimeType, so the Images chip
        // lists both.
        showList(mediaModelsByMime.get("jpg"), "Images");
    }

    public void onVideosClick() {
        this.filterType = 2;
        this.filterMimeType = "mp4";

        showList(mediaModelsByMime.get("mp4"), "Videos");
    }

    public void onDocumentsClick() {
        this.filterType = 3;
        this.filterMimeType = "pdf";

        showList(mediaModelsByMime.get("pdf"), "Documents");
    }

    // ---------------------------------------------------------------------------------------------

    private void showList(IGenericList<MediaModel> mediaModels, String mediaLabel) {
        // A missing key in the map (no attachment of that type) and an empty list both give the
        // no-data label.
        if (mediaModels == null || mediaModels.isEmpty()) {
            // A null label comes from the load path and selects the gallery-wide wording; a chip
            // passes its own name, e.g. "No items in Videos".
            if (mediaLabel == null) {
                getView().hideListAndShowNoDataLabelWith("No items in messenger gallery");
            } else {
                getView().hideListAndShowNoDataLabelWith("No items in " + mediaLabel);
            }
        } else {
            this.getView().setDataModel(mediaModels);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private String normalizeMimeType(String mimeType) {
        // Only "png", compared without case, is remapped; every other value is returned unchanged,
        // so "JPG" stays a separate key from "jpg".
        if (this.mStringUtils.compareToIgnoreCaseOfYWithX(mimeType, "png") == 0) {
            mimeType = "jpg";
        }

        return mimeType;
    }

    /**
     * Adds an empty list under the key on first use, so callers can append without a null check
     * and the new list is already visible through the map.
     */
    private IGenericList<MediaModel> getOrCreateList(IGenericMap<String, IGenericList<MediaModel>> listMap, String key) {
        IGenericList<MediaModel> list = listMap.get(key);
        if (list == null) {
            list = this.mMobilePlatformFactory.newList();
            listMap.put(key, list);
        }

        return list;
    }

    // ---------------------------------------------------------------------------------------------

    public void onAttachmentClick(AttachmentDTO attachmentDTO) {
        this.getView().showAttachmentView(attachmentDTO);
    }

    // ---------------------------------------------------------------------------------------------

    private void cancelPendingJobs() {
        // Every job type here sets the family "MediaListController", so this cancels loads,
        // inserts and refreshes alike, queued or running.
        pendingJobs.clear();
        JobManager.getJobHandler().cancelJobsByFamily("MediaListController");
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onEvent(IEvent event) {
        // Drops events once the presenter is tearing down or has no view, since every branch below
        // ends in view or list updates.
        if (mIsDestroying || this.getView() == null) {
            return;
        }

        super.onEvent(event);

        if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent notification = (NetResponseProcessingCompletedEvent) event;
            // A sent message is matched by exact request type, while delivered and arrived below
            // match by substring; arrived carries an MQTT payload, so its job gets the second
            // constructor argument instead.
            if (this.mStringUtils.areXAndYEqual(notification.mRequestType, "REQUEST_TYPE_MESSAGE_SENT")) {
                MessageDTO responseDTO = (MessageDTO) notification.mProcessedResultDTO;

                IAsyncJob job = new MessageInsertJob(responseDTO, null);
                if (this.viewVisible) {
                    job.post();
                }

                return;
            }

            if (this.mStringUtils.isXContainsY(notification.mRequestType, "REQUEST_TYPE_MESSAGE_DELIVERED")) {
                MessageDTO responseDTO = (MessageDTO) notification.mProcessedResultDTO;

                IAsyncJob job = new MessageInsertJob(responseDTO, null);
                if (this.viewVisible) {
                    job.post();
                }

                return;
            }

            if (this.mStringUtils.isXContainsY(notification.mRequestType, "REQUEST_TYPE_MESSAGE_ARRIVED")) {
                MqttMessageDTO responseDTO = (MqttMessageDTO) notification.mProcessedResultDTO;

                IAsyncJob job = new MessageInsertJob(null, responseDTO);
                if (this.viewVisible) {
                    job.post();
                }

                return;
            }

            if (this.mStringUtils.areXAndYEqual(notification.mRequestType, AttachmentDTO.CLASS_NAME)) {
                AttachmentDTO attachmentDTO = (AttachmentDTO) notification.mProcessedResultDTO;
                // An empty per-type map means nothing is loaded yet or there are no attachments,
                // so there is no row to patch.
                if (this.mediaModelsByMime == null || this.mediaModelsByMime.size() == 0) {
                    return;
                }

                // The job is still built while hidden, because its constructor queues it in
                // pendingJobs for replay when the view comes back.
                IAsyncJob job = new AttachmentRefreshJob(attachmentDTO);
                if (this.viewVisible) {
                    job.post();
                }
            }

            return;
        }

        if (event.isInstanceOf(NetRequestSyncProgressEvent.class)) {
            NetRequestSyncProgressEvent netRequestSyncProgressEvent = (NetRequestSyncProgressEvent) event;
            if (this.mStringUtils.areXAndYEqual(netRequestSyncProgressEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
                AttachmentDTO attachmentDTO = (AttachmentDTO) netRequestSyncProgressEvent.mProcessedResultDTO;
                IGenericList tagList = attachmentDTO.tagList;
            }

            return;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static MessageDTO toMessageDTO(MqttMessageDTO mqttMessageDTO) {
        // Uses the MessageDTO held by the MQTT tag when present and otherwise parses the JSON
        // body; a parse failure is printed and yields null, which makes MessageInsertJob stop.
        MessageDTO messageDTO = null;

        if (mqttMessageDTO.tag != null) {
            messageDTO = (MessageDTO) mqttMessageDTO.tag.get();
        }

        if (messageDTO == null) {
            try {
                messageDTO = (MessageDTO) JSONUtils.toDataObject(mqttMessageDTO.message, MessageDTO.CLASS_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return messageDTO;
    }

    /**
     * Returns -1 for a missing key; callers use that both as "no header index cached yet" and as
     * "nothing inserted for this type".
     */
    private static int getIndex(IGenericMap<String, Integer> indexMap, String key) {
        Integer value = indexMap.get(key);
        return value == null ? -1 : value;
    }

    /**
     * Finds the stored row equal to the search model and copies sync results onto its
     * AttachmentDTO: uploads take the new URL, downloads take the local path and time, and every
     * match takes the sync state and has its third-party handle cleared. Returns the stored row,
     * or null when the list is null or holds no equal row.
     */
    private static MediaModel updateAttachment(AttachmentDTO attachmentDTO, MediaModel mediaModel, IGenericList<MediaModel> list) {
        if (list == null) {
            return null;
        }

        int index = list.indexOf(mediaModel);
        if (index == -1) {
            return null;
        }

        mediaModel = list.get(index);

        AttachmentDTO existingAttachment = mediaModel.attachmentDTO;
        if (existingAttachment.sync_type == AttachmentDTO.SYNC_TYPE_UPLOAD) {
            existingAttachment.attachment_url = attachmentDTO.attachment_url;
        } else if (existingAttachment.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD) {
            existingAttachment.attachment_path = attachmentDTO.attachment_path;
            existingAttachment.effective_from_time = attachmentDTO.effective_from_time;
        }

        existingAttachment.sync_state = attachmentDTO.sync_state;
        existingAttachment.third_party_sync_handle = null;

        return mediaModel;
    }


    /**
     * Removes exactly the two subscriptions made in onDependenciesResolved.
     */
    private void unsubscribeEvents() {
        this.mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        this.mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
    }

    @Override
    public void onBackPressed() {
        // Unsubscribing before cancelling keeps new events from queueing jobs after the cancel.
        unsubscribeEvents();
        cancelPendingJobs();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        unsubscribeEvents();
        cancelPendingJobs();

        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------

    private final class RefreshPair {
        private MediaModel mainModel;
        private MediaModel filterModel;

        RefreshPair(MediaModel mainModel, MediaModel filterModel) {
            this.mainModel = mainModel;
            this.filterModel = filterModel;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private final class InsertRange {
        private int start;
        private int count;

        InsertRange(int start, int count) {
            this.start = start;
            this.count = count;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private final class LoadAttachmentsJob extends BgAsyncJob {
        private IGenericList<AttachmentDTO> attachments;

        LoadAttachmentsJob() {
            this.setJobFamily("MediaListController");
        }

        @Override
        public final void execute() {
            if (mIsDestroying || mMobilePlatformFactory == null) {
                return;
            }

            // Only reads all attachment records here; all list building is left to finish.
            this.attachments = ((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory()).getAttachmentDAO().getAllRecords();
        }

        @Override
        public final void finish() {
            if (mIsDestroying || mMobilePlatformFactory == null) {
                return;
            }

            // With no attachments the chips are hidden too, as there is nothing to filter.
            if (this.attachments == null || this.attachments.isEmpty()) {
                MediaListController.this.getView().hideListAndShowNoDataLabelWith("No items in messenger gallery");
                MediaListController.this.getView().hideChipList();

                return;
            }

            MediaListController.this.getView().showChipList();
            MediaListController.this.getView().showListAndHideNoDataLabel();

            IGenericMap<String, IGenericList<MediaModel>> mediaModelsByMimeMap = MediaListController.this.mMobilePlatformFactory.newMap();

            IGenericMap<String, String> mimeLastMonthTagMap = MediaListController.this.mMobilePlatformFactory.newMap();

            // Per-type rows follow stored order, and a header is added whenever an attachment's
            // month label differs from the last one recorded for its type. E.g. jpg items in
            // March, March, April give [H March, D, D, H April, D]. The "MMMM" label is the month
            // name alone, so the same month of different years shares a tag.
            for (AttachmentDTO attachment : attachments) {
                IGenericList<MediaModel> mediaModels = getOrCreateList(mediaModelsByMimeMap, normalizeMimeType(attachment.mime_type));
                String lastMonthTag = mimeLastMonthTagMap.get(normalizeMimeType(attachment.mime_type));

                ICalendar calendar = MediaListController.this.mMobilePlatformFactory.newCalendar(null, null);
                calendar.setDateTimeMillis(attachment.effective_from_time);
                String monthTag = calendar.getDateTimeLabel("MMMM");

                if (!MediaListController.this.mStringUtils.areXAndYEqual(monthTag, lastMonthTag)) {
                    MediaModel monthTagMediaModel = new MediaModel(monthTag, null, MediaModel.MEDIA_ITEM_TYPE_HEADER);
                    mediaModels.add(monthTagMediaModel);
                }

                MediaModel mediaModel = new MediaModel(monthTag, attachment, MediaModel.MEDIA_ITEM_TYPE_DATA);
                mediaModels.add(mediaModel);

                mimeLastMonthTagMap.put(normalizeMimeType(attachment.mime_type), monthTag);
            }

            // Published before the all-types list so the chip lists exist once mediaModels marks
            // the load as done.
            MediaListController.this.mediaModelsByMime = mediaModelsByMimeMap;


            MimeTypeComparator mimeTypeComparator = new MimeTypeComparator();
            // The all-types pass works on the list after sorting by MimeTypeComparator; the
            // per-type pass above ran on the unsorted order.
            this.attachments.sortBy(mimeTypeComparator);

            IGenericList<MediaModel> mediaModels = MediaListController.this.mMobilePlatformFactory.newList();

            int currentMediaModelIndex = 0;

            // The empty start tag makes the first attachment always open a header lookup.
            String lastMonthTag = "";
            for (AttachmentDTO attachment : attachments) {
                ICalendar calendar = MediaListController.this.mMobilePlatformFactory.newCalendar(null, null);
                calendar.setDateTimeMillis(attachment.effective_from_time);
                String monthTag = calendar.getDateTimeLabel("MMMM");

                MediaModel mediaModel;
                // On a month change the header already in the list is reused and new rows go
                // straight under it. E.g. sorted March A, April B, March C gives [H March, A],
                // then [H March, A, H April, B], then C at index 1: [H March, C, A, H April, B].
                if (!MediaListController.this.mStringUtils.areXAndYEqual(monthTag, lastMonthTag)) {
                    MediaModel monthTagMediaModel = new MediaModel(monthTag, null, MediaModel.MEDIA_ITEM_TYPE_HEADER);
                    currentMediaModelIndex = mediaModels.indexOf(monthTagMediaModel);
                    if (currentMediaModelIndex == -1) {
                        mediaModels.add(monthTagMediaModel);
                        currentMediaModelIndex = mediaModels.size() - 1;
                    }
                }

                mediaModel = new MediaModel(monthTag, attachment, MediaModel.MEDIA_ITEM_TYPE_DATA);
                currentMediaModelIndex++;
                mediaModels.add(currentMediaModelIndex, mediaModel);

                lastMonthTag = monthTag;
            }

            // Assigned last, so a non-null mediaModels means both lists are ready.
            MediaListController.this.mediaModels = mediaModels;

            showList(MediaListController.this.mediaModels, null);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private final class MessageInsertJob extends AsyncJob {

        private MessageDTO messageDTO;
        private MqttMessageDTO mqttMessageDTO;

        /**
         * Set by execute only when rows were added that the current chip shows; finish notifies
         * the view from it.
         */
        private InsertRange insertRange;

        MessageInsertJob(MessageDTO messageDTO, MqttMessageDTO mqttMessageDTO) {
            this.messageDTO = messageDTO;
            this.mqttMessageDTO = mqttMessageDTO;

            this.setJobFamily("MediaListController");

            // Registered at construction, so a job that is never posted because the view is hidden
            // can still be replayed or cancelled later.
            MediaListController.this.pendingJobs.add(this);

            // Runs on the main thread: execute changes the lists the visible adapter shows.
            this.setIsForegroundJob(true);
        }

        @Override
        public final void execute() {
            if (mIsDestroying || mMobilePlatformFactory == null) {
                return;
            }

            // An arrived message carries an MQTT payload that is converted first; sent and
            // delivered jobs already hold the MessageDTO.
            if (mqttMessageDTO != null) {
                this.messageDTO = toMessageDTO(this.mqttMessageDTO);
            }

            if (this.messageDTO == null) {
                return;
            }

            // No rows exist before the first load completes, so there is nowhere to insert.
            if (mediaModels == null) {
                return;
            }

            MemberDTO userMemberDTO = ActiveSessionManager.getInstance().getCurrentContext().user;
            // The acknowledgement counts as the user's own when ack_from_uuid matches the member
            // in the current session context.
            boolean isUserAck = MediaListController.this.mStringUtils.areXAndYEqual(userMemberDTO.member_uuid, messageDTO.ack_from_uuid);

            boolean isOtherMemberUpdate = messageDTO.ack_from_uuid != null && messageDTO.update_from_uuid != null &&
                    !isUserAck && messageDTO.message_state > 1 && messageDTO.message_state != 4;

            // Skip state updates acknowledged by another member.
            if (isOtherMemberUpdate) {
                return;
            }

            if (messageDTO.typedDTO == null) {
                MessageTypeEnricher.enrichMessageDTO(messageDTO);
            }

            if (messageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class)) {
                return;
            }

            IGenericList<AttachmentDTO> attachments = messageDTO.typedDTO.attachment_list;
            if (attachments == null || attachments.isEmpty()) {
                return;
            }

            // The first attachment's time sets the month for every attachment of the message.
            ICalendar calendar = MediaListController.this.mMobilePlatformFactory.newCalendar(null, null);
            calendar.setDateTimeMillis(attachments.get(0).effective_from_time);
            String monthTag = calendar.getDateTimeLabel("MMMM");

            MediaModel monthTagMediaModel = new MediaModel(monthTag, null, MediaModel.MEDIA_ITEM_TYPE_HEADER);

            boolean monthTagAdded = false;
            // The all-types header for that month is reused when present, otherwise appended at
            // the end; monthTagAdded makes the reported range include the new header.
            int monthTagIndex = mediaModels.indexOf(monthTagMediaModel);
            if (monthTagIndex == -1) {
                mediaModels.add(monthTagMediaModel);
                monthTagIndex = mediaModels.size() - 1;
                monthTagAdded = true;
            }

            // Per-type caches for this message: the header's index in that type's list and the
            // number of rows inserted so far, so several attachments of one type stack below the
            // same header in order.
            IGenericMap<String, Integer> mimeIndexMap = MediaListController.this.mMobilePlatformFactory.newMap();
            IGenericMap<String, Integer> mimeCountMap = MediaListController.this.mMobilePlatformFactory.newMap();

            boolean filterMonthTagAdded = false;
            int count = 0;
            for (AttachmentDTO attachmentDTO : attachments) {
                String mimeType = normalizeMimeType(attachmentDTO.mime_type);

                IGenericList<MediaModel> mediaModels = getOrCreateList(mediaModelsByMime, mimeType);

                int monthTagIndexPertainingToMime = getIndex(mimeIndexMap, mimeType);
                if (monthTagIndexPertainingToMime == -1) {
                    // Filter-range reporting must include a header added to the list the current
                    // chip shows, hence filterMonthTagAdded.
                    int monthTagIndexPertainingToMimeBySearch = mediaModels.indexOf(monthTagMediaModel);
                    if (monthTagIndexPertainingToMimeBySearch == -1) {
                        mediaModels.add(monthTagMediaModel);
                        monthTagIndexPertainingToMimeBySearch = mediaModels.size() - 1;
                        if (MediaListController.this.mStringUtils.areXAndYEqual(mimeType, filterMimeType)) {
                            filterMonthTagAdded = true;
                        }
                    }

                    monthTagIndexPertainingToMime = monthTagIndexPertainingToMimeBySearch;

                    mimeIndexMap.put(mimeType, monthTagIndexPertainingToMime);
                }

                int mimeInsertedCount = getIndex(mimeCountMap, mimeType);
                if (mimeInsertedCount == -1) {
                    mimeInsertedCount = 0;
                }

                MediaModel mediaModel = new MediaModel(monthTag, attachmentDTO, MediaModel.MEDIA_ITEM_TYPE_DATA);
                // Duplicates are checked against the all-types list; an attachment already present
                // there is skipped in both lists.
                int mediaModelIndex = MediaListController.this.mediaModels.indexOf(mediaModel);
                if (mediaModelIndex == -1) {
                    // The row goes below the type's header after rows this job already inserted,
                    // e.g. header at 4 with one earlier row puts the second at 6.
                    mediaModels.add(monthTagIndexPertainingToMime + mimeInsertedCount + 1, mediaModel);
                    mimeCountMap.put(mimeType, mimeInsertedCount + 1);

                    // The local variable is switched to the all-types list so the same row is also
                    // placed below that month's header there.
                    mediaModels = MediaListController.this.mediaModels;

                    mediaModels.add(monthTagIndex + count + 1, mediaModel);

                    count++;
                }
            }

            if (filterType == 0) {
                // For the All view, e.g. an existing header at 5 with 2 new rows reports (6, 2),
                // and a header newly appended at 10 with 2 rows reports (10, 3).
                this.insertRange = monthTagAdded ? new InsertRange(monthTagIndex, count + 1) : new InsertRange(monthTagIndex + 1, count);

                return;
            }

            // -1 means nothing was inserted for the shown type, so no range is reported and finish
            // notifies nothing.
            Integer insertCount = getIndex(mimeCountMap, filterMimeType);
            if (insertCount < 0) {
                return;
            }

            Integer insertIndex = getIndex(mimeIndexMap, filterMimeType);
            this.insertRange = filterMonthTagAdded ? new InsertRange(insertIndex, insertCount + 1) : new InsertRange(insertIndex + 1, insertCount);
        }

        @Override
        public final void finish() {
            if (mIsDestroying || mMobilePlatformFactory == null) {
                return;
            }

            // Leaving pendingJobs here keeps a finished job from being replayed on the next
            // resolution.
            MediaListController.this.pendingJobs.remove(this);

            if (this.insertRange != null) {
                MediaListController.this.getView().notifyItemRangeInserted(this.insertRange.start, this.insertRange.count);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    private final class AttachmentRefreshJob extends AsyncJob {

        private AttachmentDTO attachmentDTO;
        private RefreshPair refreshPair;

        AttachmentRefreshJob(AttachmentDTO attachmentDTO) {
            super();

            this.attachmentDTO = attachmentDTO;

            this.setJobFamily("MediaListController");

            MediaListController.this.pendingJobs.add(this);
            // The constructor queues itself like the insert job, so refreshes that arrive while
            // hidden are replayed later.
            this.setIsBgFgJob(true);
        }

        @Override
        public final void execute() {
            if (mIsDestroying || mMobilePlatformFactory == null) {
                return;
            }

            ICalendar calendar = MediaListController.this.mMobilePlatformFactory.newCalendar(null, null);
            calendar.setDateTimeMillis(attachmentDTO.effective_from_time);
            String monthTag = calendar.getDateTimeLabel("MMMM");
            // Search row built from the incoming attachment; updateAttachment finds the stored row
            // equal to it in each list.
            MediaModel searchMediaModel = new MediaModel(monthTag, attachmentDTO, MediaModel.MEDIA_ITEM_TYPE_DATA);

            IGenericList<MediaModel> filteredMediaModels = mediaModelsByMime.get(normalizeMimeType(attachmentDTO.mime_type));
            MediaModel mainMediaModel = updateAttachment(this.attachmentDTO, searchMediaModel, mediaModels);
            MediaModel filteredMediaModel = updateAttachment(this.attachmentDTO, searchMediaModel, filteredMediaModels);

            this.refreshPair = new RefreshPair(mainMediaModel, filteredMediaModel);
        }

        @Override
        public final void finish() {
            if (mIsDestroying || mMobilePlatformFactory == null) {
                return;
            }

            MediaListController.this.pendingJobs.remove(this);

            if (this.refreshPair != null) {
                // In the All view only the all-types row is rebound, and only if it was found.
                if (MediaListController.this.filterType == 0) {
                    if (this.refreshPair.mainModel != null) {
                        BinderUtil.refreshItemViews(this.refreshPair.mainModel);
                    }
                } else {
                    // Resolves to 1, 2 or 3 for jpg, mp4 or pdf and to -1 otherwise. The filtered row is
                    // rebound only when this equals the controller's filterType.
                    String filterMimeType = normalizeMimeType(attachmentDTO.mime_type);

                    int filterType = MediaListController.this.mStringUtils.areXAndYEqual(filterMimeType, "jpg") ? 1
                            : MediaListController.this.mStringUtils.areXAndYEqual(filterMimeType, "mp4") ? 2
                            : MediaListController.this.mStringUtils.areXAndYEqual(filterMimeType, "pdf") ? 3
                            : -1;

                    if (MediaListController.this.filterType == filterType) {
                        if (this.refreshPair.filterModel != null) {
                            BinderUtil.refreshItemViews(this.refreshPair.filterModel);
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
}
