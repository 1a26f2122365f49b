/*
 * Renders one attachment inside a message gallery. A GalleryItemDataBinder drives it through
 * IGalleryItemView callbacks to show a placeholder, load the real image, and toggle the progress
 * bar, the retry and delete buttons and the pdf and video labels. The holder is also the Glide
 * RequestListener for its own loads. The placeholder is cached per label key and dropped when a
 * different attachment is tagged, and lastImageUrl stops the same URL from loading twice. Row
 * clicks go to the IGalleryItemListener, and the two buttons report the tagged attachment with the
 * message from setMessage.
 */
package com.velrodor.messenger.droid.ui.messagetypes;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.locale.Resource;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.util.BitmapUtils;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.viewmodel.GalleryItemDataBinder;
import com.velrodor.messenger.views.IGalleryItemActionListener;
import com.velrodor.messenger.views.IGalleryItemView;

import java.io.File;

public class GalleryItemViewHolder extends  VanilaBindableViewHolder<AttachmentDTO>
    implements RequestListener<String, android.graphics.Bitmap>, IGalleryItemView {

    /**
     * Row-level click callbacks. AttachmentGalleryViewHolder implements this to forward long
     * presses to its own listener.
     */
    public interface IGalleryItemListener {
        void onGalleryItemClick(View view);
        boolean onGalleryItemLongClick(View view);
    }

    private ImageView imageView;
    private ImageButton retryButton;
    private ImageButton deleteButton;
    private ProgressBar progressBar;
    /**
     * The target of the last Glide request, kept so it can be cleared before a new load goes into
     * the same ImageView.
     */
    private com.bumptech.glide.request.target.Target<android.graphics.Bitmap> glideTarget;
    private IGalleryItemActionListener actionListener;
    private IGalleryItemListener itemListener;
    private MessageDTO message;
    private LinearLayout pdfDescLayout;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView durationView;

    /**
     * Built by loadPlaceHolderImage and reused by setImageView; valid only for the label held in
     * placeholderKey.
     */
    private Drawable placeholderDrawable;
    private String placeholderKey;
    /**
     * The URL of the last request started. Null means the next setImageView call always loads.
     */
    private String lastImageUrl;

    GalleryItemViewHolder(View view, final IGalleryItemActionListener postActionListener, IGalleryItemListener itemListener)
    {
        super(view, GalleryItemDataBinder.class.getName());
        this.actionListener = postActionListener;
        this.itemListener = itemListener;
        this.imageView = (ImageView) mView.findViewById(R.id.messenger_post_gallery_item_imageview);
        this.retryButton = (ImageButton) mView.findViewById(R.id.messenger_post_gallery_item_image_action);
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mTag and message are read at tap time, so this reports whatever was bound last.
                actionListener.onAttachmentActionClick(mTag, message);
            }
        });
        this.deleteButton = (ImageButton) mView.findViewById(R.id.messenger_post_gallery_item_image_delete);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onAttachmentDeleteClick(mTag, message);
            }
        });
        this.pdfDescLayout = (LinearLayout) mView.findViewById(R.id.messenger_post_gallery_item_pdf_desc);
        this.fileNameView = (TextView) mView.findViewById(R.id.messenger_post_gallery_item_imageview_desc_name);
        this.fileSizeView = (TextView) mView.findViewById(R.id.messenger_post_gallery_item_imageview_desc_size);
        this.durationView = (TextView) mView.findViewById(R.id.messenger_post_gallery_item_video_desc_label);
        this.progressBar = (ProgressBar) mView.findViewById(R.id.gallery_item_action_progress_bar);
        this.progressBar.setIndeterminate(true);
        // The long press is always consumed, whatever the listener does, so a click does not fire
        // after it.
        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemListener.onGalleryItemLongClick(view);
                return true;
            }
        });
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onGalleryItemClick(view);
            }
        });
    }

    @Override
    public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<android.graphics.Bitmap> target, boolean isFirstResource) {
        // Clearing the URL lets a later setImageView with the same URL try again instead of
        // returning early.
        lastImageUrl = null;
        com.bumptech.glide.Glide.clear(target);
        // Returning false leaves failure handling to Glide's default path.
        return false;
    }

    @Override
    public boolean onResourceReady(android.graphics.Bitmap resource, String model, com.bumptech.glide.request.target.Target<android.graphics.Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        // The URL is cleared on success too, so a later bind with the same URL reloads instead of
        // being skipped.
        lastImageUrl = null;
        if(mTag != null) {
            if (mTag.attachment_path.equals(model)) {
            }
        }
        // Returning false lets Glide put the bitmap into the target itself.
        return false;
    }

    @Override
    public void onBind(AttachmentDTO attachmentDTO, Object... params) {
        // The attachment is stored on the view before the base onBind so refresh can compare it
        // with mTag.
        mView.setTag(R.integer.view_tag_at_index_1, attachmentDTO);
        super.onBind(attachmentDTO, params);
    }

    @Override
    public void addTag(AttachmentDTO attachmentDTO) {
        // The cached placeholder belongs to the previous attachment, so it is dropped when a
        // different one arrives; re-tagging an equal attachment keeps it.
        if (this.mTag != null && !this.mTag.isEqualsTo(attachmentDTO)) {
            this.placeholderKey = null;
            this.placeholderDrawable = null;
        }
        mView.setTag(R.integer.view_tag_at_index_1, attachmentDTO);
        super.addTag(attachmentDTO);
    }

    @Override
    public void refresh() {
        // The base refresh runs only when the attachment stored on the view equals mTag, meaning
        // the view still shows the item this holder is tagged with.
        AttachmentDTO dto = (AttachmentDTO) mView.getTag(R.integer.view_tag_at_index_1);
        if (dto != null && mTag != null) {
            if (mTag.equals(dto)) {
                super.refresh();
            }
        }
    }

    @Override
    public void showProgress(long progress, long max) {
        // When max is above zero the bar shows a percentage; for example, 250 of 1000 gives 25.
        // When max is zero or negative the bar is shown empty, which avoids a division by zero.
        if(max > 0) {
            this.progressBar.setMax(100);
            this.progressBar.setProgress((int)((float) progress / max * 100.0f));
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            this.progressBar.setMax(100);
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showRetryIcon(boolean visible, Resource iconResource) {
        this.retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A null resource keeps the current icon and changes only the visibility.
        if(iconResource != null) {
            this.retryButton.setImageResource(iconResource.resId);
        }
    }

    @Override
    public void showDeleteIcon(boolean visible) {
        this.deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMessage(MessageDTO message) {
        this.message = message;
    }

    @Override
    public void setAndShowDurationLabel(String durationString) {
        this.durationView.setText(durationString);
        this.durationView.setVisibility(View.VISIBLE);
    }

    @Override
    public long getVideoDurationTime(AttachmentDTO videoDTO) {
        // Reads the duration from the local file and stores it in the DTO. If the read fails, the
        // DTO's earlier value is returned unchanged.
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(mView.getContext(), Uri.fromFile(new File(videoDTO.attachment_path)));
            // extractMetadata returns milliseconds as text, and a null or non-numeric value makes
            // parseLong throw; that is caught below.
            videoDTO.video_duration_time = Long.parseLong(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release runs in finally so the retriever is freed on both paths; a failure here
                // is only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return videoDTO.video_duration_time;
    }

    @Override
    public void hideVideoDurationLabel() {
        this.durationView.setVisibility(View.GONE);
    }

    @Override
    public String getImagePlaceHolderText() {
        if(mTag != null) {
            // The placeholder text is the attachment's uuid, not its file name.
            return mTag.attachment_uuid;
        }
        return null;
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // The cached drawable is kept only while the label key stays the same. A new label
        // forces a rebuild.
        if(this.placeholderKey != null && !this.placeholderKey.equals(placeholderLabel)) {
            this.placeholderDrawable = null;
        }
        // The key is updated before the check below, so the next call compares against this label.
        this.placeholderKey = placeholderLabel;
        // Everything below runs only when nothing is cached, so a rebind under the same label skips
        // the layout changes too.
        if(mTag != null && this.placeholderDrawable == null) {
            // mimeType must be non-null, and only the exact strings "pdf" and "mp4" match.
            if (mimeType.equals("pdf")) {
                imageView.setImageResource(com.velrodor.messenger.droid.R.drawable.ic_description_white_48dp);
                // The tinted drawable returned here becomes the cached placeholder, so later
                // setImageView calls for a pdf show the tinted icon.
                this.placeholderDrawable = ViewCompatUtil.setDrawableTintByFix(imageView.getDrawable(), android.graphics.Color.parseColor("#F44336"));
                pdfDescLayout.setVisibility(View.VISIBLE);
                fileNameView.setText(mTag.human_readable_file_name);
                fileSizeView.setText(Formatter.formatFileSize(mView.getContext(), attachmentSize));
            } else {
                pdfDescLayout.setVisibility(View.GONE);
            }
            if (mimeType.equals("mp4")) {
                durationView.setVisibility(View.VISIBLE);
            } else {
                durationView.setVisibility(View.GONE);
            }

            // A base64 thumbnail that decodes to a bitmap replaces any placeholder set above,
            // including the pdf icon.
            if(thumbnail != null) {
                Bitmap bitmap = BitmapUtils.toBitmap(
                        PlatformFactoryLocator.getPlatformFactory().getStringUtils().fromBase64(thumbnail));
                if (bitmap != null) {
                    this.placeholderDrawable = new BitmapDrawable(mView.getResources(), bitmap);
                }
            }

            // This is the last fallback, so placeholderDrawable is non-null once this block has
            // run.
            if(this.placeholderDrawable == null) {
                this.placeholderDrawable = ContextCompat.getDrawable(mView.getContext(), R.drawable.ic_image_placeholder);
            }
        }
    }

    @Override
    public void setImageView(final String attachmentUrl, String mimeType) {
        // A pdf skips Glide entirely; the page is rendered through PdfLoader instead.
        if(mimeType.equals("pdf")) {
            // Rendering starts only while page_count is 0 and the attachment is either an upload
            // or a download already in the synced state.
            if(mTag.page_count == 0
                    && (mTag.sync_type == AttachmentDTO.SYNC_TYPE_UPLOAD || (mTag.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD
                                    && mTag.sync_state == AttachmentDTO.SYNC_STATE_SYNCED))) {
                com.velrodor.messenger.droid.util.PdfLoader.load(mView.getContext(), Uri.parse(attachmentUrl), mTag, imageView);
            }
            // The cached placeholder is shown whether or not PdfLoader was called.
            if(this.placeholderDrawable != null) {
                imageView.setImageDrawable(this.placeholderDrawable);
            }
            return;
        }
        // A repeat call with the URL already requested returns without reloading, so rebinding the
        // same attachment does not restart the load.
        if(lastImageUrl != null) {
            if (lastImageUrl.equals(attachmentUrl)) {
                return;
            }
        }
        lastImageUrl = attachmentUrl;
        // The previous request is cancelled so an earlier load cannot land in this recycled
        // ImageView after the new one.
        if(this.glideTarget != null) {
            com.bumptech.glide.Glide.clear(glideTarget);
        }
        try {
            // Loads a bitmap over the cached placeholder, first showing a thumbnail at a tenth of
            // full size. Memory and disk caches are both bypassed, so every load reads from the
            // source again, and this holder receives the success and failure callbacks.
            this.glideTarget = com.bumptech.glide.Glide
                    .with(imageView.getContext())
                    .load(attachmentUrl)
                    .asBitmap()
                    .placeholder(this.placeholderDrawable)
                    .thumbnail(0.1f)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(this)
                    .into(new BitmapImageViewTarget(imageView));
        } catch (Exception ex) {
            // Exceptions while building the request are only logged, and glideTarget keeps its
            // previous value.
            ex.printStackTrace();
        }
    }
}
