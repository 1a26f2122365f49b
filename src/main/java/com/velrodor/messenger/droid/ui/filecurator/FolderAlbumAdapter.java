/*
 * Turns a list of FolderDTO into album tiles in a RecyclerView, with one item layout for every
 * row. setFolders replaces the list and redraws all rows, and a FolderAlbumViewHolder binds each
 * tile. The viewType given at construction, not the per-row viewType argument RecyclerView passes,
 * decides whether tiles show a document icon.
 */
package com.velrodor.messenger.droid.ui.filecurator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.controllers.FolderListController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.FolderDTO;

final class FolderAlbumAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private IGenericList<FolderDTO> folders;
    private View.OnClickListener clickListener;
    private FolderListController controller;
    private int viewType;

    FolderAlbumAdapter(LayoutInflater inflater,
                       View.OnClickListener onClickListener,
                       FolderListController controller, int viewType) {
        this.inflater = inflater;
        this.clickListener = onClickListener;
        this.controller = controller;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        // Zero rows until setFolders supplies a list.
        if (folders != null) {
            return folders.size();
        }
        return 0;
    }

    public void setFolders(IGenericList<FolderDTO> folders) {
        this.folders = folders;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.messenger_file_curator_photo_album_item_view, parent, false);
        // Every tile shares one listener, which receives the tile's root view.
        view.setOnClickListener(this.clickListener);
        // view type 4 shows document folders
        return new FolderAlbumViewHolder(view, (this.viewType == 4));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderAlbumViewHolder folderAlbumViewHolder = (FolderAlbumViewHolder) holder;
        // This is reached only when getItemCount is above zero, so folders is non-null here.
        FolderDTO dto = this.folders.get(position);
        folderAlbumViewHolder.onBind(dto);
    }
}
