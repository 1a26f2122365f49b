/*
 * Drives an attachment panel: a ScrollView holding a horizontal media list and a vertical document
 * list, each inside a container shown only while its list has items. Both adapters get this panel
 * as their click listener, so a tapped row comes back to onClick, which hands the row's
 * AttachmentDTO to the ChatController. The update methods replace a list wholesale. The remove
 * methods edit the adapter's own list in place and notify it per row. Both paths hide the matching
 * container once its list is empty.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.droid.widget.NpaLinearLayoutManager;
import com.velrodor.messenger.controllers.ChatController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.ui.messagetypes.DocumentAttachmentListAdapter;
import com.velrodor.messenger.droid.ui.messagetypes.MediaAttachmentListAdapter;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

final class ChatAttachmentsPanel implements View.OnClickListener {

    private ChatController chatController;
    private LayoutInflater layoutInflater;
    private CardView mediaContainer;
    private FrameLayout documentContainer;
    private ScrollView attachmentsPanel;
    private MediaAttachmentListAdapter mediaAdapter;
    private DocumentAttachmentListAdapter documentAdapter;

    ChatAttachmentsPanel(View view, ChatController chatController,
                         LayoutInflater layoutInflater) {
        // The root view passed in must itself be the ScrollView and must contain every id looked
        // up below, or the casts and later calls fail.
        this.attachmentsPanel = (ScrollView) view;
        this.chatController = chatController;
        this.layoutInflater = layoutInflater;
        this.mediaContainer = (CardView) view.findViewById(R.id.messenger_chat_cardview_as_medialist_container);
        // Media
        CloseableRecyclerView mediaRecyclerView = (CloseableRecyclerView)
                view.findViewById(R.id.messenger_chat_recyclerview_for_media);
        mediaRecyclerView.setLayoutManager(new NpaLinearLayoutManager(view.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // Passing this panel as the listener routes media taps to onClick; the final false is
        // handed to the adapter unchanged.
        this.mediaAdapter = new MediaAttachmentListAdapter(this.layoutInflater,
                this, chatController, false);
        mediaRecyclerView.setAdapter(this.mediaAdapter);
        // Document
        this.documentContainer = (FrameLayout) view.findViewById(R.id.messenger_chat_framelayout_as_documentlist_container);
        CloseableRecyclerView documentRecyclerView = (CloseableRecyclerView)
                view.findViewById(R.id.messenger_chat_recyclerview_for_documents);
        documentRecyclerView.setLayoutManager(new NpaLinearLayoutManager(view.getContext(),
                LinearLayoutManager.VERTICAL, false));
        this.documentAdapter = new DocumentAttachmentListAdapter(this.layoutInflater,
                this, chatController);
        documentRecyclerView.setAdapter(this.documentAdapter);
    }

    final void show() {
        // bringToFront runs before the panel is made visible so it is drawn above its sibling
        // views.
        this.attachmentsPanel.bringToFront();
        this.attachmentsPanel.setVisibility(View.VISIBLE);
    }

    final void hide() {
        this.attachmentsPanel.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(View view) {
        // Each row view must carry its AttachmentDTO as its plain tag; a row without one sends
        // null to the controller.
        AttachmentDTO attachmentDTO = (AttachmentDTO) view.getTag();
        this.chatController.onAttachmentClick(attachmentDTO);
    }

    public final void updateMedia(IGenericList<AttachmentDTO> attachments) {
        this.mediaAdapter.onDataSetChanged(attachments);
        // Null and empty lists both hide the container; the adapter still receives the null
        // itself.
        if (attachments != null && attachments.size() > 0) {
            mediaContainer.setVisibility(View.VISIBLE);
        } else {
            mediaContainer.setVisibility(View.GONE);
        }
    }

    final void updateDocuments(IGenericList<AttachmentDTO> attachments) {
        this.documentAdapter.onDataSetChanged(attachments);
        if (attachments != null && attachments.size() > 0) {
            documentContainer.setVisibility(View.VISIBLE);
        } else {
            documentContainer.setVisibility(View.GONE);
        }
    }

    public final void unbindViews() {
        ViewUtils.unbindReferences(this.documentContainer);
        ViewUtils.unbindReferences(this.mediaContainer);
        ViewUtils.unbindReferences(this.attachmentsPanel);
    }

    public final void removeDocument(int position, AttachmentDTO object) {
        // The position must be the index the object held before removal, otherwise the notified
        // row and the removed item differ.
        documentAdapter.mAttachmentsList.remove(object);
        documentAdapter.notifyItemRemoved(position);
        // Rebinds rows from the removed position on, with the list's new size as the count, so
        // rows that moved up show their new positions; for example, removing index 1 from three
        // items notifies (1, 2).
        documentAdapter.notifyItemRangeChanged(position, documentAdapter.mAttachmentsList.size());
        if (documentAdapter.mAttachmentsList.size() == 0) {
            documentContainer.setVisibility(View.GONE);
        }
    }

    public final void removeMedia(int position, AttachmentDTO object) {
        // Same sequence as removeDocument, applied to the media adapter's list and container.
        mediaAdapter.mAttachmentList.remove(object);
        mediaAdapter.notifyItemRemoved(position);
        mediaAdapter.notifyItemRangeChanged(position, mediaAdapter.mAttachmentList.size());
        if (mediaAdapter.mAttachmentList.size() == 0) {
            mediaContainer.setVisibility(View.GONE);
        }
    }
}
