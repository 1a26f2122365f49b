/*
 * Feeds a list of MediaModel items to a grid RecyclerView. All rows use the same item layout and
 * MediaListItemViewHolder, and every row view shares the one click listener passed in. The
 * constructor installs a span-size lookup on the layout manager that uses getItemViewType: PDF
 * attachments, and any item whose mediaType is 0, take a full row of three columns, and every
 * other item takes one cell. setItems replaces the whole list and redraws everything. The image
 * load mode set through setImageLoadMode is passed to each holder when it binds.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.droid.widget.NpaGridLayoutManager;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.viewmodel.MediaModel;

final class MediaListAdapter extends RecyclerView.Adapter {



    MediaListAdapter( LayoutInflater inflater, NpaGridLayoutManager layoutManager, final View.OnClickListener clickListener) {
        this.inflater = inflater;
        this.clickListener = clickListener;
        // The lookup is only consulted during layout, after the constructor has finished, so the
        // spanCount assignment made after it is already in effect. With 3 columns, the items
        // [image, pdf, image] lay out as one image cell, then the pdf on its own full row, then
        // the next image on a new row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(getItemViewType(position) == 0) {
                    return spanCount;
                }
                return 1;
            }
        });
        spanCount = 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Assumes items is set. RecyclerView only asks for positions below getItemCount, which is
        // 0 while items is null.
        MediaModel model = items.get(position);
        //TODO : change the following check to appropriate isPdf method check
        if(model.attachmentDTO != null && "pdf".equals(model.attachmentDTO.mime_type)) {
            return 0;
        }
        return model.mediaType;
    }


    public void setItems(IGenericList<MediaModel> datamodel) {
        items = datamodel;
        notifyDataSetChanged();
    }

    final void setImageLoadMode( int imageLoadMode) {
        this.imageLoadMode = imageLoadMode;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflater.inflate(R.layout.messenger_media_list_item, viewGroup, false);
        itemView.setOnClickListener(clickListener);
        return new MediaListItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder viewHolder,
                                 final int position) {
        MediaListItemViewHolder holder = (MediaListItemViewHolder) viewHolder;
        final MediaModel model = items.get(position);
        // Writes the adapter position into the model on every bind, so after a list change the
        // model holds its latest bound position.
        model.atIndex = position;
        holder.onBind(model, imageLoadMode);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever it moves in the list.
        return position;
    }

    private LayoutInflater inflater;
    private int imageLoadMode;
    private View.OnClickListener clickListener;
    private IGenericList<MediaModel> items;

    private static int spanCount = 3;
}
