/*
 * Drives a file list for one folder where the user picks attachments. loadWith sets the inputs,
 * and onDependenciesResolved shows the folder's files and marks any preselected ones. Click
 * handlers toggle selection up to ten items. Send either shows a preview or publishes the picked
 * files as an event and returns to the caller. Selection lives both on each AttachmentDTO's
 * isSelected flag and in selectedAttachments, and the handlers keep the two in step.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.util.BinderUtil;
import com.velrodor.messenger.domain.events.AttachmentListResultEvent;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.FolderDTO;
import com.velrodor.messenger.views.IFileListView;

public class FileListController extends Presenter<IFileListView> {

    //input
    private FolderDTO folder;
    /**
     * Not read here except to be copied into the published AttachmentListResultEvent.
     */
    private int filterType;
    private boolean previewOnSend;
    private boolean selectable;
    private IGenericList<AttachmentDTO> preselectedAttachments;
    private String headerText;

    //internal
    private boolean multiSelectActive;
    private IGenericList<AttachmentDTO> attachments;
    private IGenericList<AttachmentDTO> selectedAttachments;
    private INumberUtils numberUtils;

    public FileListController(IFileListView iView) {
        super(iView);
    }

    /**
     * Must run before onDependenciesResolved, which reads folder without a null check.
     */
    public void loadWith(FolderDTO folder, int filterType, boolean previewOnSend, boolean selectable, IGenericList<AttachmentDTO> preselectedAttachments, String headerText) {
        this.folder = folder;
        this.filterType = filterType;
        this.previewOnSend = previewOnSend;
        this.selectable = selectable;
        this.preselectedAttachments = preselectedAttachments;
        this.headerText = headerText;
    }


    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // The folder's list is taken only once, so a repeated resolution keeps the same list and
        // its isSelected flags.
        if (this.attachments == null) {
            this.attachments = folder.attachmentList;
        }
        // The selection is rebuilt from scratch on each resolution.
        this.selectedAttachments = mMobilePlatformFactory.newList();
        this.numberUtils = mMobilePlatformFactory.getNumberUtils();

        getView().setTitleWith(folder.name);

        if (attachments == null || attachments.isEmpty()) {
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("No Files to display..");
            return;
        }

        // Matching entries in the folder list are found through contains and indexOf, so equality
        // decides the match. Every preselected item is then added to the selection whether or not
        // it matched.
        if (preselectedAttachments != null) {
            for (AttachmentDTO attachment : preselectedAttachments) {
                if (attachments.contains(attachment)) {
                    int index = attachments.indexOf(attachment);
                    AttachmentDTO attachmentDTO = this.attachments.get(index);
                    attachmentDTO.isSelected = true;
                }
            }

            selectedAttachments.addAll(preselectedAttachments);
            getView().showContextualOptionsView();
            getView().setSelectedCount(numberUtils.stringifyInt(selectedAttachments.size()));
        }

        getView().hideNoDataLabelAndShowList();
        getView().setDataModel(this.attachments);
    }

    public void onSendButtonClick() {
        multiSelectActive = false;
        // Tag lists are emptied on every selected file before it leaves this screen.
        for (AttachmentDTO attachmentDTO : selectedAttachments) {
            attachmentDTO.tagList.clear();
        }

        if (previewOnSend) {
            getView().showAttachedFileListPreview(selectedAttachments);
        } else {
            AttachmentListResultEvent event = new AttachmentListResultEvent();
            event.filterType = filterType;
            event.attachmentList = selectedAttachments;
            mEventBus.publish(event);

            getView().showCallerView();
        }
    }

    public void onFileItemClick(AttachmentDTO attachmentDTO) {
        // A short click behaves exactly like a long click, and both toggle selection.
        onFileItemLongClick(attachmentDTO);
    }

    public void onFileItemLongClick(AttachmentDTO attachmentDTO) {
        if (mStringUtils.isNullOrEmpty(attachmentDTO.mime_type) || attachmentDTO.attachment_size == 0) {
            //no mime type found, or attachment size is empty
            getView().showMessage("Failed to select, corrupted file.");
            return;
        }

        // The cap only blocks new selections. With ten selected, tapping an unselected eleventh
        // file is refused, but tapping a selected one still deselects it and brings the count to
        // nine.
        if (selectedAttachments.size() >= 10 && !attachmentDTO.isSelected) {
            getView().showMessage("Can't share more than 10 media items.");
            return;
        }

        if (!multiSelectActive) {
            multiSelectActive = true;
        }

        attachmentDTO.isSelected = !attachmentDTO.isSelected;
        // The flag is flipped before the list is updated, so the branch below reads the new state.
        BinderUtil.refreshItemViews(attachmentDTO);

        if (attachmentDTO.isSelected) {
            selectedAttachments.add(attachmentDTO);
        } else {
            selectedAttachments.remove(attachmentDTO);
        }

        // The contextual options open when the count rises to one and close at zero, which also
        // ends multi-select; counts above one only update the label.
        if (selectedAttachments.size() == 0) {
            getView().hideContextualOptionsView();
            multiSelectActive = false;
        } else if (selectedAttachments.size() == 1) {
            getView().showContextualOptionsView();
        }

        if (selectedAttachments.size() != 0) {
            getView().setSelectedCount(numberUtils.stringifyInt(selectedAttachments.size()));
        }

        getView().invalidateContextualOptionsView();
    }

    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }

        // Back first cancels an active multi-select, clearing every flag and the list. Only a back
        // press outside multi-select mode leaves the screen, even if preselected items remain.
        if (multiSelectActive) {
            for (AttachmentDTO attachmentDTO : selectedAttachments) {
                attachmentDTO.isSelected = false;
                BinderUtil.refreshItemViews(attachmentDTO);
            }
            selectedAttachments.clear();
            multiSelectActive = false;
            getView().hideContextualOptionsView();
        } else {
            super.onBackPressed();
            getView().showCallerView();
        }
    }

    @Override
    public void onDestroy() {
        folder = null;
        selectedAttachments = null;
        attachments = null;
        numberUtils = null;
        super.onDestroy();
    }
}
