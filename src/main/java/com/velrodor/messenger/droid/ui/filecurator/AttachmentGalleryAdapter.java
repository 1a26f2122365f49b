/*
 * Feeds a RecyclerView with attachment rows. setItems swaps in the list and redraws everything.
 * onCreateViewHolder picks one of two item layouts from the layout mode fixed at construction and
 * puts the shared click and long-click listeners on every row. onBindViewHolder hands each
 * AttachmentDTO to an AttachmentGalleryViewHolder. Each row's activated state is read from a
 * per-position selection map that starts empty and defaults to false.
 */
package com.velrodor.messenger.droid.ui.filecurator;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.controllers.FileListController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

final class AttachmentGalleryAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private IGenericList<AttachmentDTO> items;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Keyed by adapter position, not by item identity, so a missing key reads as not selected.
     */
    private SparseBooleanArray selectedItems;
    private FileListController controller;
    private int layoutMode;

    AttachmentGalleryAdapter(LayoutInflater inflater,
                             View.OnClickListener onClickListener,
                             View.OnLongClickListener onLongClickListener,
                             FileListController controller, int layoutMode) {
        this.inflater = inflater;
        this.clickListener = onClickListener;
        this.longClickListener = onLongClickListener;
        this.controller = controller;
        this.selectedItems = new SparseBooleanArray();
        this.layoutMode = layoutMode;
    }

    @Override
    public int getItemCount() {
        // items stays null until setItems is first called, so the adapter reports zero rows
        // instead of throwing.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void setItems(IGenericList<AttachmentDTO> items) {
        this.items = items;
        // Rebinds every visible row with no diffing, so replacing the list redraws all of it.
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // layout mode 4 lists documents instead of photos
        if (layoutMode == 4) {
            view = inflater.inflate(R.layout.messenger_file_curator_photo_gallery_document_item_view, parent, false);
        } else {
            view = inflater.inflate(R.layout.messenger_file_curator_photo_gallery_item_view, parent, false);
        }
        // The listeners sit on the row's root view, so they receive that view and must work out
        // the tapped item from it.
        view.setOnClickListener(this.clickListener);
        view.setOnLongClickListener(this.longClickListener);
        // The holder also gets the long-click listener, so long presses reported through
        // GalleryItemViewHolder's listener interface reach the same handler.
        return new AttachmentGalleryViewHolder(view, (layoutMode == 4), this.longClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachmentGalleryViewHolder mediaViewHolder = (AttachmentGalleryViewHolder) holder;
        // RecyclerView only binds positions below getItemCount, which is zero until setItems
        // supplies a list, so items is non-null here.
        AttachmentDTO dto = this.items.get(position);
        // Activated state is restored on every bind because a recycled view keeps whatever state
        // the previous item left on it.
        mediaViewHolder.itemView.setActivated(selectedItems.get(position, false));
        mediaViewHolder.onBind(dto);
    }
}
