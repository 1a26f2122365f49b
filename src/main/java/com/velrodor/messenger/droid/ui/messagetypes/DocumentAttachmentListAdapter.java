/*
 * Lists document attachments in a RecyclerView, each row bound by a
 * DocumentAttachmentListItemViewHolder that gets the media action listener for its close button.
 * onDataSetChanged swaps in a new list and redraws every row. getItem lets callers map a position
 * back to its AttachmentDTO.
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

public class DocumentAttachmentListAdapter extends RecyclerView.Adapter<DocumentAttachmentListItemViewHolder>
{
    /**
     * This field is public and can be reassigned from outside. A write that bypasses
     * onDataSetChanged leaves RecyclerView unaware of the change.
     */
    public IGenericList<AttachmentDTO> mAttachmentsList;

    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private IMediaActionListener mediaActionListener;

    public DocumentAttachmentListAdapter(LayoutInflater inflater, View.OnClickListener onClickListener, IMediaActionListener mediaActionListener)
    {
        this.inflater = inflater;
        this.clickListener = onClickListener;
        this.mediaActionListener = mediaActionListener;
    }

    public void onDataSetChanged(IGenericList<AttachmentDTO> dataList)
    {
        this.mAttachmentsList = dataList;
        this.notifyDataSetChanged();
    }

    @Override
    public DocumentAttachmentListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A tap on the whole row goes to the shared listener; the close button is handled
        // separately inside the holder.
        View view = inflater.inflate(R.layout.messenger_compose_documents_list_item_view, parent, false);
        view.setOnClickListener(this.clickListener);
        return new DocumentAttachmentListItemViewHolder(view, mediaActionListener);
    }

    @Override
    public void onBindViewHolder(DocumentAttachmentListItemViewHolder holder, int position)
    {
        final AttachmentDTO dto = this.mAttachmentsList.get(position);
        holder.onBind(dto);
    }

    @Override
    public int getItemCount()
    {
        // Null before the first onDataSetChanged call, which gives an empty list.
        if (this.mAttachmentsList != null)
        {
            return this.mAttachmentsList.size();
        }

        return 0;
    }

    public AttachmentDTO getItem(int pos) {
        // There is no bounds or null check, so callers must pass a position below getItemCount
        // after data has been set.
        return this.mAttachmentsList.get(pos);
    }
}
