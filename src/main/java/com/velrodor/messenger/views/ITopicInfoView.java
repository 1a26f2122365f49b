/*
 * Declares the display contract of a topic information screen: an IView whose methods let a caller
 * fill in the icon, lists and toolbar, toggle sections with paired show and hide calls, open
 * dialogs and other screens, and query storage permission and file paths.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public interface ITopicInfoView extends IView
{
    /**
     * Takes the icon as a path string, whereas the toolbar methods below take it as an
     * AttachmentDTO.
     */
    void setIcon(String iconPath);

    void setCommonTopicDataModel(IGenericList<TopicDTO> topics);

    void setMediaDataModel(IGenericList<AttachmentDTO> attachments);

    void updateToolbarSubHeader(String text);

    void updateToolbarHeader(String text);

    void showEncryptionMessageView(String roomEncryptionText);

    void showCallerView();

    void showDeleteTopicButton();

    void hideDeleteTopicButton();

    void showDeleteTopicInfoLabel();

    void hideDeleteTopicInfoLabel();

    void showCommonTopicListView();

    void hideCommonTopicListView();

    void hideMemberListView();

    void showMediaListContainer();

    void hideMediaListContainer();

    void showTopicInfoView();

    void updateForCommon(boolean isMuted, String captionLabel, boolean isEncrypted);

    void updateForGroup(boolean canEdit, String clientUuid);

    void updateToolbar(String title, String subTitle, boolean canEditProfile, AttachmentDTO icon);

    /**
     * One boolean drives both directions, so the same call turns the edit options on or off.
     */
    void updateEditOptionsInToolbar(boolean isOn);

    void updateTopicIconInToolbar(AttachmentDTO icon);

    void showSettings();

    void hideSettings();

    void showExitGroupAlertView(String name);

    void setTheOnlyMemberInfo(MemberDTO member);

    void showTopicSubjectChangeDialog(String msg);

    void showMessengerHomeView();

    /**
     * Receives a whole list of attachments, while showAttachmentPreviewView receives a single one.
     */
    void showMediaView(IGenericList<AttachmentDTO> images);

    void showAttachmentPreviewView(AttachmentDTO image);

    ICroppableImagePickerDelegate newOrGetCroppableImagePickerDelegate();

    /**
     * Returns nothing; a caller that needs the outcome reads it through
     * isStoragePermissionGranted.
     */
    void checkForStoragePermission();

    boolean isStoragePermissionGranted();

    String getFilesOutputPath(String filename);

    void showInfoMessage(String s);
}
