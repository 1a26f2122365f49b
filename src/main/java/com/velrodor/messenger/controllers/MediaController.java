/*
 * Groups attachments by mime type into rows for a media view, adding a month header row whenever
 * the month changes within a type. loadWith builds the map that onDependenciesResolved passes to
 * the view, so loadWith has to run first. Clicking an item opens the attachment view.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.MediaModel;
import com.velrodor.messenger.views.IMediaView;

public class MediaController extends Presenter<IMediaView> {

    private IGenericList<AttachmentDTO> attachments;
    private IGenericMap<String, IGenericList<MediaModel>> mediaByMimeType;

    public MediaController(IMediaView view) {
        super(view);
    }

    public void loadWith(IGenericList<AttachmentDTO> attachments) {
        this.attachments = attachments;
        // Null input becomes an empty list; the list is then sorted in place before grouping.
        if (this.attachments == null) this.attachments = mMobilePlatformFactory.newList();
        this.attachments.sortByNaturalOrder(false);
        IGenericMap<String, IGenericList<MediaModel>> modelsByMimeType = mMobilePlatformFactory.newMap();
        // Tracks the last month seen for each type, so every type gets its own run of headers.
        IGenericMap<String, String> lastMonthByMimeType = mMobilePlatformFactory.newMap();
        String mimeType;
        String previousMonth;
        IGenericList<MediaModel> models;
        ICalendar calendar;
        for (AttachmentDTO attachment: this.attachments){
            mimeType = normalizeMimeType(attachment.mime_type);
            models = modelsByMimeType.get(mimeType);
            if (models == null){
                models = mMobilePlatformFactory.newList();
                modelsByMimeType.put(mimeType, models);
            }
            previousMonth = lastMonthByMimeType.get(normalizeMimeType(attachment.mime_type));
            calendar =
                    mMobilePlatformFactory.newCalendar(null, null);
            calendar.setDateTimeMillis(attachment.effective_from_time);
            String month = calendar.getDateTimeLabel("MMMM");
            // Example: January jpg, January png, February jpg give the jpg list [January header,
            // data, data, February header, data]. The label holds only the month name, so the same
            // month from different years in a row shares one header.
            if (!mStringUtils.areXAndYEqual(month, previousMonth)){
                models.add(new MediaModel(month, null, MediaModel.MEDIA_ITEM_TYPE_HEADER));
            }
            models.add(new MediaModel(month, attachment, MediaModel.MEDIA_ITEM_TYPE_DATA));
            lastMonthByMimeType.put(normalizeMimeType(attachment.mime_type), month);
        }
        mediaByMimeType = modelsByMimeType;
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        getView().setMimeTypeMediaListModel(mediaByMimeType);
    }

    private String normalizeMimeType(String mimeType){
        // "png", in any letter case, is grouped under "jpg"; every other type keeps its own key.
        if (mStringUtils.compareToIgnoreCaseOfYWithX(mimeType, "png") == 0){
            return "jpg";
        }
        return mimeType;
    }

    public void onAttachmentClick(AttachmentDTO attachment) {
        getView().showAttachmentView(attachment);
    }

    @Override
    public void onBackPressed() {
        if (getView() == null) return;
        // The base handling runs before the view returns to its caller.
        super.onBackPressed();
        getView().showCallerView();
    }
}
