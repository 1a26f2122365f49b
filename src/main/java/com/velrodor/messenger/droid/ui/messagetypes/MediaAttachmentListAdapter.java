/*
 * Shows a list of attachments as thumbnail rows in a RecyclerView. onDataSetChanged swaps in a new
 * list and refreshes the whole view. onCreateViewHolder inflates a row, attaches the shared click
 * listener and builds a MediaAttachmentViewHolder carrying the read-only flag. onBindViewHolder
 * hands the attachment at each position to its holder. A null list counts as zero rows.
 */
package com.velrodor.messenger.droid.ui.messagetypes;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.views.IMediaActionListener;

public class MediaAttachmentListAdapter extends RecyclerView.Adapter<MediaAttachmentViewHolder> {

    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private IMediaActionListener mediaActionListener;
    private boolean readOnly;
    /**
     * Public and stored by reference: onDataSetChanged replaces it, and the adapter keeps no copy
     * of its own.
     */
    public IGenericList<AttachmentDTO> mAttachmentList;

    public MediaAttachmentListAdapter(LayoutInflater inflater, View.OnClickListener clickListener,
                                      IMediaActionListener mediaActionListener, boolean isReadOnly) {
        this.inflater = inflater;
        this.clickListener = clickListener;
        this.mediaActionListener = mediaActionListener;
        this.readOnly = isReadOnly;
    }

    public void onDataSetChanged(final IGenericList<AttachmentDTO> attachmentList) {
        mAttachmentList = attachmentList;
        notifyDataSetChanged();
    }

    @Override
    public MediaAttachmentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.messenger_compose_images_list_item_view, parent, false);
        // The same listener instance is set on every row, so it receives the clicked row view
        // rather than a position.
        rootView.setOnClickListener(clickListener);
        return new MediaAttachmentViewHolder(rootView, mediaActionListener, readOnly);
    }

    @Override
    public void onBindViewHolder(MediaAttachmentViewHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, so the list is non-null whenever
        // this runs.
        holder.onBind(mAttachmentList.get(position));
    }

    @Override
    public int getItemCount() {
        if(mAttachmentList != null) {
            return mAttachmentList.size();
        }
        return 0;
    }

    public AttachmentDTO getItem(final int pos) {
        // Unlike getItemCount, this does no null or range check. A list must already be set and
        // pos must lie in 0 to size-1.
        return mAttachmentList.get(pos);
    }

}
