/*
 * Screen for the details of a topic: the header toolbar with title, subtitle and image, sections
 * for settings, members, media and topics in common, plus dialogs for renaming and leaving a
 * topic. The activity implements ITopicInfoView. TopicInfoController, taken from the base class in
 * onCreateController, calls the view methods here, and most of them pass straight on to
 * TopicInfoHeader or TopicInfoView. User actions from the dialogs, menu, image picker and
 * permission results go back to the controller. The image picker uses the toolbar's background
 * image view and receives this activity's results through onActivityResult.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.imagecapture.droid.CroppableImagePickerDelegate;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.controllers.TopicInfoController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.permission.PermissionInfoUtil;
import com.velrodor.messenger.droid.util.MimeUtils;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.views.ITopicInfoView;

import java.io.File;

public class TopicInfoActivity extends VanilaAppCompatActivity implements ITopicInfoView {

    private TopicInfoController controller;
    private CroppableImagePickerDelegate imagePicker;
    private TopicInfoHeader toolbar;
    private TopicInfoView sections;
    private AlertDialog dialog;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_topicinfo_view);
        // Both helpers get the controller field as it is at this moment, so its value depends on
        // onCreateController having run before this point.
        toolbar = new TopicInfoHeader(this, controller);
        sections = new TopicInfoView(this, controller, getLayoutInflater());
        imagePicker = new CroppableImagePickerDelegate(
                this, toolbar.getToolbarBgImage(),
                R.layout.user_image_select_dialog_item,
                R.id.user_image_selector_camera_icon,
                R.id.user_image_selector_gallery_icon);
    }

    @Override
    protected void onCreateController( String key,  Bundle savedInstanceState) {
        super.onCreateController(key, savedInstanceState);
        controller = (TopicInfoController)mController;
    }

    @Override
    public void showTopicInfoView() {

    }

    @Override
    public void updateToolbar( String title,  String subtitle,  boolean editable, AttachmentDTO attachmentDTO) {
        // Every toolbar update blanks the activity title first, and the header text goes through
        // the toolbar helper instead.
        setTitle("");
        toolbar.bindTopic(title, subtitle, editable, attachmentDTO);
    }

    @Override
    public void updateToolbarHeader( String text) {
        setTitle("");
        toolbar.setHeader(text);
    }

    @Override
    public void updateToolbarSubHeader( String text) {
        setTitle("");
        toolbar.setSubHeader(text);
    }

    @Override
    public void updateEditOptionsInToolbar(boolean value) {
        setTitle("");
        toolbar.setEditable(value);
    }

    @Override
    public void updateTopicIconInToolbar( AttachmentDTO attachmentDTO) {
        setTitle("");
        ImageBinder.bind(attachmentDTO, toolbar);
    }

    @Override
    public void showTopicSubjectChangeDialog(String subject) {
        createAndShowDialogTopicSubjectChange(subject);
    }

    public void createAndShowDialogTopicSubjectChange(  final String subject) {
        // Only one rename dialog is tracked. An open one is dismissed before its replacement is
        // created, and the field then points at the new one.
        if(dialog != null) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(loadTopicSubjectChangeDialogView(subject));
        // Touching outside does not close the dialog, so it closes only through the save or cancel
        // button, or when the activity is destroyed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public View loadTopicSubjectChangeDialogView(  final String subject) {
        View view = getLayoutInflater().inflate(R.layout.messenger_topicinfo_subject_edit, null);
        final EditText subjectEdit = view.findViewById(R.id.messenger_topic_subject_edittext);
        subjectEdit.setText(subject);
        TextView save = view.findViewById(R.id.messenger_topic_info_save);
        TextView cancel = view.findViewById(R.id.messenger_topic_info_cancel);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edited text is passed to the controller unchanged, including an empty
                // string, before the dialog is dismissed.
                controller.onTopicSubjectSaveClick(subjectEdit.getText().toString());
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the original subject so the field no longer shows the discarded edit.
                subjectEdit.setText(subject);
                dialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public void updateForCommon(boolean isMuted, String captionLabel, boolean isEncrypted) {
        // The caption label is not used; only the mute and encryption flags reach the sections.
        sections.updateMuteAndEncryption(isMuted, isEncrypted);
    }

    @Override
    public void updateForGroup(boolean canEdit, String clientUuid) {
        sections.showMembersList();
    }

    @Override
    public void hideMemberListView() {

    }

    @Override
    public void setTheOnlyMemberInfo(MemberDTO memberDTO) {
        sections.showMemberStatus(memberDTO);
    }

    @Override
    public void setMediaDataModel(IGenericList<AttachmentDTO> dataModel) {
        sections.setMediaAttachments(dataModel);
    }

    @Override
    public void hideSettings() {
        sections.hideSettingsLayout();
    }

    @Override
    public void showSettings() {
        sections.showSettingsLayout();
    }

    @Override
    public void showInfoMessage( String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessengerHomeView() {
        finish();
    }

    @Override
    public void showDeleteTopicInfoLabel() {
        sections.showDeleteInfo();
    }

    @Override
    public void hideDeleteTopicInfoLabel() {
        sections.hideDeleteInfo();
    }

    @Override
    public void hideDeleteTopicButton() {
        sections.hideDeleteGroup();
    }

    @Override
    public void showDeleteTopicButton() {
        sections.showDeleteGroup();
    }


    @Override
    public void showCommonTopicListView() {
        sections.showGroupsInCommon();
    }

    @Override
    public void setCommonTopicDataModel(IGenericList<TopicDTO> dataModel) {
        sections.setGroupsInCommon(dataModel);
    }

    @Override
    public void hideCommonTopicListView() {
        sections.hideGroupsInCommon();
    }

    @Override
    public void showMediaListContainer() {
        sections.mediaListContainer.setVisibility(View.VISIBLE);
    }


    @Override
    public void hideMediaListContainer() {
        sections.mediaListContainer.setVisibility(View.GONE);
    }

    @Override
    public void showExitGroupAlertView( final String groupName) {
        // The dialog cannot be dismissed with the back button or by an outside touch, so the
        // controller always receives either the exit or the cancel call.
        new AlertDialog.Builder(this)
                .setMessage("Exit from " + groupName  + " Topic?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        controller.onTopicExitOptionSelected();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        controller.onTopicCancelOptionSelected();
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show().setCanceledOnTouchOutside(false);
    }

    @Override
    public void showEncryptionMessageView( String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("LEARN MORE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void showAttachmentPreviewView(AttachmentDTO attachment) {
        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        File file = new File(attachment.attachment_path);
        if (Build.VERSION.SDK_INT >= 24) {
            final String packageName = getApplicationContext().getPackageName();
            if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) System.out.println("FileProvider : " + packageName);
            final Uri contentUri = FileProvider.getUriForFile(
                    getApplicationContext(),
                    packageName + ".provider", file);
            intent.setDataAndType(contentUri, MimeUtils.getType(attachment.mime_type));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), MimeUtils.getType(attachment.mime_type));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to open this file", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void showMediaView(IGenericList<AttachmentDTO> attachmentDTOList) {
        final Intent intent = new Intent(getApplicationContext(), MediaActivity.class);
        // The list goes to MediaActivity through a static field rather than the intent, so it must
        // be set before startActivity, and the last caller's list wins.
        MediaActivity.attachmentList = attachmentDTOList;
        startActivity(intent);
    }


    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public boolean isStoragePermissionGranted() {
        // Both write and read external storage must be granted for this to return true.
        return checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void checkForStoragePermission() {
        // The request code is the one handled in onRequestPermissionsResult.
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_4_STORAGE_PERMISSION);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // Only the home/up item is routed to the controller. Every other item is still reported as
        // handled, by returning true.
        if (item.getItemId() == android.R.id.home) {
            controller.onBackPressed();
        }
        return true;
    }

    @Override
    public ICroppableImagePickerDelegate newOrGetCroppableImagePickerDelegate() {
        return imagePicker;
    }

    @Override
    public void setIcon( String icon) {
        Glide.with(toolbar.getToolbarBgImage().getContext())
                .load(icon)
                .thumbnail(0.1f)
                .placeholder(R.drawable.ic_guardian_default)
                .into(toolbar.getToolbarBgImage());
    }

    @Override
    public String getFilesOutputPath(  String fileName) {
        String path = "file://" + Environment.getExternalStorageDirectory().toString() + "/" +
                Environment.DIRECTORY_PICTURES + "/falcontrack/";
        return path + fileName + ".jpg";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each activity result is passed to the image picker, which handles the camera, gallery
        // and crop results it started.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_4_STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    // The first two results are treated as read and write, in that order. Both
                    // must be granted before the controller is told.
                    boolean readPermissionStatus=grantResults[0]== PackageManager.PERMISSION_GRANTED;
                    boolean writePermissionStatus=grantResults[1]== PackageManager.PERMISSION_GRANTED;

                    if (readPermissionStatus && writePermissionStatus) {
                        controller.onStoragePermissionGranted();

                    } else {
                        boolean showRationale;

                        // When exactly one permission is denied, the rationale check uses the
                        // denied one. When both are denied, it checks the first.
                        if(readPermissionStatus)
                        {
                            // user has denied this permission, do you want to show
                            // educate user and re-prompt for grant
                             showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, permissions[1]);
                        }
                        else
                        {
                            // user has denied this permission, do you want to show
                            // educate user and re-prompt for grant
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, permissions[0]);
                        }
                    if (showRationale) {
                            // Explain here why the app needs permissions
                            // and allow retry.
                            Toast.makeText(this,
                                    "App needs permission to store and read your profile pic", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(toolbar != null) {
            toolbar = null;
        }
        if(sections != null) {
            // The sections are unbound and the rename dialog is dismissed before the base class
            // tears down, so no dialog window stays attached to the destroyed activity.
            sections.unbindViews();
            sections = null;
        }
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Used when requesting and when matching the permission result.
     */
    public static final int REQUEST_CODE_4_STORAGE_PERMISSION=2;
}
