/*
 * Renders one attachment cell in the file curator grid. A data binder named at construction fills
 * it in through the IFileListItemBindView callbacks for image path, file name, background and
 * selection. In document mode the icon from the layout is tinted once and then kept, because
 * setImageView skips loading. In photo mode Glide loads the file at the given path behind a
 * placeholder. Selection is shown by toggling the mask together with the pressed, selected and
 * activated flags of the row view.
 */
package com.velrodor.messenger.droid.ui.filecurator;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.ui.messagetypes.GalleryItemViewHolder;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.FileListItemDataBinder;
import com.velrodor.messenger.views.IFileListItemBindView;

import java.io.File;

final class AttachmentGalleryViewHolder extends VanilaRecyclerBindableViewHolder<AttachmentDTO>
    implements GalleryItemViewHolder.IGalleryItemListener, IFileListItemBindView {

    private ImageView imageView;
    private TextView nameView;
    private FrameLayout selectedMask;
    private boolean isDocument;
    private View.OnLongClickListener longClickListener;

    AttachmentGalleryViewHolder(View view, boolean isDocument, View.OnLongClickListener longClickListener) {
        // The binder class name ties this holder to FileListItemDataBinder, which drives the
        // setter callbacks below.
        super(view, FileListItemDataBinder.class.getName());
        this.isDocument = isDocument;
        this.longClickListener = longClickListener;
        this.imageView = (ImageView) mView.findViewById(R.id.messenger_file_curator_photo_gallery_item_image_view);
        this.nameView = (TextView) mView.findViewById(R.id.messenger_file_curator_photo_gallery_item_text_view);
        this.selectedMask = (FrameLayout) mView.findViewById(R.id.messenger_file_curator_photo_gallery_item_selected);
        if(this.isDocument) {
            // This tints the drawable that comes from the layout, and setImageView never replaces
            // it in document mode, so the tint stays.
            ViewCompatUtil.setDrawableTintByFix(this.imageView.getDrawable(), android.graphics.Color.parseColor("#F44336"));
        }
    }

    @Override
    public void onGalleryItemClick(View view) {
    }

    @Override
    public boolean onGalleryItemLongClick(View view) {
        // With no listener, the long press is reported as not handled.
        if(this.longClickListener == null) {
            return false;
        }
        // The row is marked selected and pressed before the call. The row view, not the argument,
        // is passed on, so the listener sees the same view it gets from the adapter's own
        // long-click wiring.
        mView.setSelected(true);
        mView.setPressed(true);
        return this.longClickListener.onLongClick(mView);
    }

    @Override
    public void setViewBackground(String color) {
        // parseColor throws IllegalArgumentException on a string it cannot parse, so the binder
        // must pass a valid color string.
        mView.setBackgroundColor(android.graphics.Color.parseColor(color));
    }

    @Override
    public void setImageView(String path) {
        if(!this.isDocument) {
            // The path is treated as a local file, and Uri.fromFile turns it into a file URI for
            // Glide.
            com.bumptech.glide.Glide.with(mView.getContext())
                    .load(android.net.Uri.fromFile(new File(path))).placeholder(R.drawable.ic_image_placeholder).into(imageView);
        }
    }

    @Override
    public void showMaskImageView() {
        selectedMask.setVisibility(View.VISIBLE);
        mView.setPressed(true);
        mView.setSelected(true);
        mView.setActivated(true);
    }

    @Override
    public void hideMaskImageView() {
        // This mirrors showMaskImageView flag for flag. Change both together, or a recycled row
        // can keep part of a selected look.
        selectedMask.setVisibility(View.GONE);
        mView.setPressed(false);
        mView.setSelected(false);
        mView.setActivated(false);
    }

    @Override
    public void setFileName(String fileName) {
        nameView.setText(fileName);
    }
}
