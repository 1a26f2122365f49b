/*
 * Holds one attachment row: a thumbnail, a duration label and a close button. It implements the
 * bind view that the data binder, named in the constructor, drives. setImageView passes Glide
 * whatever drawable loadPlaceHolderImage last stored. addTag clears that drawable when the holder
 * is rebound to a different attachment, so one attachment's icon does not carry over to the next.
 * The close button reports the currently bound attachment to the action listener and is hidden in
 * read-only mode.
 */
package com.velrodor.messenger.droid.ui.messagetypes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.MediaAttachmentListItemDataBinder;
import com.velrodor.messenger.views.IMediaActionListener;
import com.velrodor.messenger.views.IMediaAttachmentListItemBindView;

final class MediaAttachmentViewHolder extends VanilaRecyclerBindableViewHolder<AttachmentDTO> implements IMediaAttachmentListItemBindView {

    private ImageView thumbnailView;
    private TextView durationView;
    private ImageView closeButton;
    private IMediaActionListener actionListener;
    private boolean readOnly;
    /**
     * Passed to Glide as the placeholder. It is null until loadPlaceHolderImage runs, and addTag
     * resets it to null when the bound attachment changes.
     */
    private Drawable placeholder;


    MediaAttachmentViewHolder(View itemView, IMediaActionListener actionListener, boolean isReadOnly) {
        // The base class receives the data binder's class name together with the row view.
        super(itemView, MediaAttachmentListItemDataBinder.class.getName());
        this.actionListener = actionListener;
        this.readOnly = isReadOnly;
        thumbnailView = (ImageView) mView.findViewById(R.id.messenger_compose_images_list_item);
        durationView = (TextView) mView.findViewById(R.id.messenger_compose_images_list_item_duration);
        closeButton = (ImageView) mView.findViewById(R.id.messenger_compose_images_list_item_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTag is read when the click happens, so the callback gets the attachment bound
                // at that moment, not the one bound at construction.
                MediaAttachmentViewHolder.this.actionListener.onCloseAttachmentClick(mTag);
            }
        });
        // readOnly is fixed for the holder's lifetime, so the close button's visibility is set
        // once here and never changes on rebind.
        if(readOnly) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void addTag(AttachmentDTO obj) {
        AttachmentDTO item = obj;
        // The previous tag is compared before super.addTag replaces it. Rebinding the same
        // attachment (per isEqualsTo) keeps its placeholder. On the first bind mTag is null, so
        // there is nothing to clear.
        if(mTag != null
                && !mTag.isEqualsTo(item)) {
            placeholder = null;
        }
        super.addTag(item);
    }

    @Override
    public void setImageView(final String attachmentUrl, final String mimeType) {
        // Any exception while setting up the Glide request is printed and swallowed, so binding
        // goes on without the image.
        try {
            // thumbnail(0.1f) shows a copy at a tenth of the size while the full image loads.
            Glide.with(thumbnailView.getContext())
                    .load(attachmentUrl)
                    .thumbnail(0.1f)
                    .placeholder(placeholder)
                    .into(this.thumbnailView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setVideoDuration(final String duration) {
        durationView.setText(duration);
    }

    @Override
    public void showDurationView() {
        durationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDurationView() {
        durationView.setVisibility(View.GONE);
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // mimeType must be non-null. "pdf" gets a document icon tinted red (#F44336); any other
        // type gets the default icon.
        if(mimeType.equals("pdf")) {
            placeholder = ContextCompat.getDrawable(thumbnailView.getContext(), R.drawable.ic_description_white_48dp);
            ViewCompatUtil.setDrawableTintByFix(placeholder, Color.parseColor("#F44336"));
        }
        else
            placeholder = ContextCompat.getDrawable(thumbnailView.getContext(), R.drawable.ic_guardian_default);
    }

    @Override
    public String getImagePlaceHolderText() {
        // Returns an empty string before any attachment has been bound.
        if(mTag != null)
            return mTag.attachment_name;
        return "";
    }

}
