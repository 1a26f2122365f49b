/*
 * Connects the topic info screen's views, found in the activity's layout, to TopicInfoController.
 * The screen has a horizontal media strip, mute and encryption settings, a delete-group card, a
 * member status card and a vertical groups-in-common list. User actions reach the controller
 * through onClick and the mute switch's own listener, and the package-level show, hide and set
 * methods update what is displayed. The last list given to setMediaAttachments is kept so that a
 * tap on the media count can hand it to the controller, and unbindViews releases the held views.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.droid.widget.NpaLinearLayoutManager;
import com.velrodor.messenger.controllers.TopicInfoController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.ui.messagetypes.MediaAttachmentListAdapter;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

import java.io.File;

final class TopicInfoView implements View.OnClickListener {

    private LayoutInflater inflater = null;
    private CloseableRecyclerView mediaRecyclerView = null;
    private TextView mediaCountLabel = null;
    private View settingsLayout = null;
    private Switch muteSwitch = null;
    private TextView muteElapsedTimeLabel = null;
    private RelativeLayout encryptionContainer = null;
    private ImageView encryptionIcon = null;
    private TextView encryptionTextLabel = null;
    private CardView deleteInfoCard = null;
    private CardView deleteGroupCard = null;
    private FragmentManager fragmentManager = null;
    private CardView statusCard = null;
    private CardView groupsInCommonCard = null;
    private TextView groupsInCommonCountLabel = null;
    private TextView statusMessageLabel = null;
    private TextView statusPhoneLabel = null;
    private TextView statusEmailLabel = null;
    private GroupsInCommonAdapter groupsInCommonAdapter = null;
    public MediaAttachmentListAdapter mediaAdapter = null;

    public CardView mediaListContainer = null;
    private CardView membersListContainer = null;

    /**
     * Null until setMediaAttachments runs; it is passed as is to onMediaCountClick.
     */
    private IGenericList<AttachmentDTO> attachments = null;
    private TopicInfoController controller = null;

    TopicInfoView(VanilaAppCompatActivity activity, TopicInfoController controller, LayoutInflater inflater) {
        this.controller = controller;
        this.inflater = inflater;

        mediaListContainer = (CardView) activity.findViewById(R.id.messenger_compose_cardview_as_medialist_container);
        mediaRecyclerView = (CloseableRecyclerView)activity.findViewById(R.id.messenger_topic_info_media_recycler_view);
        mediaCountLabel = (TextView)activity.findViewById(R.id.messenger_topic_info_media_count);
        // This object is the click listener for the media count, the encryption row and the
        // delete-group card, and onClick tells them apart by view id.
        mediaCountLabel.setOnClickListener(this);

        // Media scrolls horizontally and groups in common scroll vertically; both layout managers
        // are built from the application context.
        NpaLinearLayoutManager linearLayoutManagerForMedia = new NpaLinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        mediaAdapter = new MediaAttachmentListAdapter(this.inflater, this, this.controller, true);
        mediaRecyclerView.setLayoutManager(linearLayoutManagerForMedia);
        mediaRecyclerView.setAdapter(mediaAdapter);

        settingsLayout = activity.findViewById(R.id.messenger_topic_info_settings_layout);

        muteSwitch = (Switch) activity.findViewById(R.id.messenger_manage_group_for_mute_switch);
        // The switch calls the controller on every click without passing the new checked state.
        muteSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicInfoView.this.controller.onMuteItemClick();
            }
        });

        muteElapsedTimeLabel = (TextView) activity.findViewById(R.id.messenger_manage_group_for_mute_eleapsed_time);
        // The elapsed-time label starts out hidden.
        muteElapsedTimeLabel.setVisibility(View.GONE);

        encryptionContainer = (RelativeLayout) activity.findViewById(R.id.messenger_manage_group_for_encryption_container);
        encryptionContainer.setOnClickListener(this);
        encryptionIcon = (ImageView) activity.findViewById(R.id.messenger_manage_group_for_encryption_icon);
        encryptionTextLabel = (TextView) activity.findViewById(R.id.messenger_manage_group_for_encryption_text);

        deleteInfoCard = (CardView) activity.findViewById(R.id.messenger_topic_info_delete_info_group);

        deleteGroupCard = (CardView) activity.findViewById(R.id.messenger_topic_info_delete_group);
        TextView deleteGrpLabel = (TextView)activity.findViewById(R.id.messenger_topic_info_delete_group_label);
        // Tints the delete label's compound drawable with a fixed colour before the card's click
        // is wired.
        ViewCompatUtil.setCompoundDrawablesWithIntrinsicBounds(deleteGrpLabel, Color.parseColor("#ff4444"), -1, -1, -1);
        deleteGroupCard.setOnClickListener(this);

        membersListContainer = (CardView) activity.findViewById(R.id.messenger_topic_info_members_list_container);
        // Kept for showMembersList, which is the only method that uses it.
        fragmentManager = activity.getSupportFragmentManager();

        statusCard = (CardView) activity.findViewById(R.id.messenger_topic_info_status);
        statusMessageLabel = (TextView) activity.findViewById(R.id.messenger_topic_info_status_message);
        statusPhoneLabel = (TextView) activity.findViewById(R.id.messenger_topic_info_status_phone_number);
        statusEmailLabel = (TextView) activity.findViewById(R.id.messenger_topic_info_status_email_id);

        groupsInCommonCard = (CardView) activity.findViewById(R.id.messenger_topic_info_groups_in_common_layout);
        groupsInCommonCountLabel = (TextView) activity.findViewById(R.id.messenger_topic_info_groups_in_common_count);
        CloseableRecyclerView groupsInCommonRecyclerView = (CloseableRecyclerView) activity.findViewById(R.id.messenger_topic_info_groups_in_common_recycler_view);
        LinearLayoutManager layoutManager = new NpaLinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        groupsInCommonRecyclerView.setLayoutManager(layoutManager);
        groupsInCommonAdapter = new GroupsInCommonAdapter(this.inflater, this, this.controller);
        groupsInCommonRecyclerView.setAdapter(groupsInCommonAdapter);
    }

    final void updateMuteAndEncryption(boolean isMuted, boolean isEncrypted) {
        // Using setChecked here does not fire the switch's OnClickListener, so syncing the state
        // from outside does not call onMuteItemClick.
        if (isMuted)
            muteSwitch.setChecked(true);
        else
            muteSwitch.setChecked(false);

        // The encryption flag only swaps the icon and label text; the row stays clickable in both
        // states.
        if (isEncrypted) {
            encryptionIcon.setImageResource(R.drawable.ic_https_black_18dp);
            encryptionTextLabel.setText(encryptionTextLabel.getResources().getString(R.string.encryption_enable));
        } else {
            encryptionIcon.setImageResource(R.drawable.ic_lock_open_black_18dp);
            encryptionTextLabel.setText(encryptionTextLabel.getResources().getString(R.string.encryption_disable));
        }
    }

    final void showMembersList() {
        membersListContainer.setVisibility(View.VISIBLE);

        if (fragmentManager == null)
            return;

        // The transaction removes any fragment tagged topic_popup_dialog and adds nothing.
        // addToBackStack lets Back undo that removal.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment previousDialog = fragmentManager.findFragmentByTag("topic_popup_dialog");
        if (previousDialog != null)
            fragmentTransaction.remove(previousDialog);

        fragmentTransaction.addToBackStack(null);
        try {
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // at the cost that the change may not survive a restore; any other exception is only
            // logged.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void showMemberStatus(MemberDTO memberDTO) {
        statusCard.setVisibility(View.VISIBLE);

        // The status message label is filled with the member's display name.
        statusMessageLabel.setText(memberDTO.member_display_name);
        statusEmailLabel.setText(memberDTO.member_email);
        statusPhoneLabel.setText(memberDTO.member_mobile);
    }

    final void showGroupsInCommon() {
        groupsInCommonCard.setVisibility(View.VISIBLE);
    }

    final void hideGroupsInCommon() {
        groupsInCommonCard.setVisibility(View.GONE);
    }

    final void setGroupsInCommon(IGenericList<TopicDTO> groups) {
        // A null list shows a count of 0, and the adapter treats null as an empty list too.
        int count = (groups == null)? 0 : groups.size();
        groupsInCommonCountLabel.setText(String.valueOf(count));
        groupsInCommonAdapter.setGroups(groups);
    }

    public void setMediaAttachments(IGenericList<AttachmentDTO> attachments) {
        // Durations are read from the local files, for mp4 items only (matched without regard to
        // case), and stored on each DTO before the adapter receives the list. A failed read leaves
        // video_duration_time unchanged, and the loop requires a non-null list.
        for(AttachmentDTO dto: attachments){
            if(!"mp4".equalsIgnoreCase(dto.mime_type))
                continue;

            // A new retriever is made for each file and released in finally, so one bad file does
            // not stop the rest of the loop.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try{
                metaRetriever.setDataSource(mediaRecyclerView.getContext(), Uri.fromFile(new File(dto.attachment_path)));
                dto.video_duration_time = Long.parseLong(metaRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                try {
                    metaRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.attachments = attachments;
        mediaAdapter.onDataSetChanged(attachments);
        // The label is the count followed by ">", so 12 attachments show "12>".
        String text = attachments.size() + ">";
        mediaCountLabel.setText(text);
    }

    final void hideSettingsLayout() {
        settingsLayout.setVisibility(View.GONE);
    }

    final void showSettingsLayout() {
        settingsLayout.setVisibility(View.VISIBLE);

    }

    final void hideDeleteInfo(){
        deleteInfoCard.setVisibility(View.GONE);
    }

    final void showDeleteInfo(){
        deleteInfoCard.setVisibility(View.VISIBLE);
    }

    final void hideDeleteGroup(){
        deleteGroupCard.setVisibility(View.GONE);
    }

    final void showDeleteGroup(){
        deleteGroupCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // A click from any view whose id is not one of these three is ignored.
        if (view.getId() == R.id.messenger_topic_info_media_count)
            controller.onMediaCountClick(attachments);
        else if (view.getId() == R.id.messenger_topic_info_delete_group)
            controller.onDeleteTopicButtonClick();
        else if (view.getId() == R.id.messenger_manage_group_for_encryption_container)
            controller.onEncryptionItemClick();
    }

    /**
     * Each held widget is handed to ViewUtils.unbindReferences, one call per field.
     */
    public void unbindViews() {
        ViewUtils.unbindReferences(mediaRecyclerView);
        ViewUtils.unbindReferences(mediaCountLabel);
        ViewUtils.unbindReferences(muteSwitch);
        ViewUtils.unbindReferences(muteElapsedTimeLabel);
        ViewUtils.unbindReferences(encryptionIcon);
        ViewUtils.unbindReferences(encryptionTextLabel);
        ViewUtils.unbindReferences(deleteInfoCard);
        ViewUtils.unbindReferences(deleteGroupCard);
        ViewUtils.unbindReferences(membersListContainer);
        ViewUtils.unbindReferences(statusCard);
        ViewUtils.unbindReferences(statusMessageLabel);
        ViewUtils.unbindReferences(statusPhoneLabel);
        ViewUtils.unbindReferences(statusEmailLabel);
        ViewUtils.unbindReferences(groupsInCommonCountLabel);
        ViewUtils.unbindReferences(groupsInCommonCard);
    }
}
