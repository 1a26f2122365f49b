/*
 * Binds one entry of a media list, which is either a day header or an attachment tile showing an
 * image, a PDF icon with file name and size, or a video with its duration label. The holder is
 * registered under MediaListItemDataBinder's class name and implements IMediaListItemBindView,
 * whose calls set its labels, visibility and image. loadPlaceHolderImage builds
 * placeholderDrawable, and setImageView later gives it to Glide as the placeholder, falling back
 * to the stock placeholder image when it is null. placeholderDrawable and loadedKey are kept
 * across rebinds of the same holder, and are reset by addTag when the model changes or by
 * loadPlaceHolderImage when the placeholder label changes.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.util.BitmapUtils;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.MediaListItemDataBinder;
import com.velrodor.messenger.viewmodel.MediaModel;
import com.velrodor.messenger.views.IMediaListItemBindView;

import java.io.File;

final class MediaListItemViewHolder extends VanilaRecyclerBindableViewHolder<MediaModel>
        implements RequestListener, IMediaListItemBindView
{
    private TextView dayHeaderLabel = null;
    private ImageView attachmentImageView = null;
    private LinearLayout pdfDescLayout = null;
    private TextView fileNameLabel = null;
    private TextView fileSizeLabel = null;
    private TextView videoDurationLabel = null;

    /**
     * Placeholder label from the previous loadPlaceHolderImage call; a different label on the next
     * call discards the cached drawable.
     */
    private String loadedKey = null;
    private String pendingUrl = null;
    /**
     * Built by loadPlaceHolderImage and used by setImageView; set back to null when addTag sees a
     * new model or when the placeholder label changes.
     */
    private Drawable placeholderDrawable = null;
    private int imageViewWidth;
    private int imageViewHeight;

    MediaListItemViewHolder(View itemView)
    {
        super(itemView, MediaListItemDataBinder.class.getName());
        dayHeaderLabel = (TextView) mView.findViewById(R.id.messenger_message_list_item_day_header_label);
        attachmentImageView = (ImageView) mView.findViewById(R.id.messenger_media_attachment_item_image_view);
        // The layout's original image size is saved because the PDF case shrinks the view to 48dp,
        // and setImageView restores these values for every other type.
        imageViewWidth = attachmentImageView.getLayoutParams().width;
        imageViewHeight = attachmentImageView.getLayoutParams().height;
        pdfDescLayout = (LinearLayout)mView.findViewById(R.id.messenger_post_gallery_item_pdf_desc);
        fileNameLabel = (TextView) mView.findViewById(R.id.messenger_post_gallery_item_imageview_desc_name);
        fileSizeLabel = (TextView) mView.findViewById(R.id.messenger_post_gallery_item_imageview_desc_size);
        videoDurationLabel = (TextView) mView.findViewById(R.id.messenger_post_gallery_item_video_desc_label);
    }

    /**
     * The model check is by reference, so an equal but distinct model object also drops the cached
     * placeholder.
     */
    @Override
    public void addTag(MediaModel model) {
        // A different item drops the cached placeholder, so loadPlaceHolderImage builds its own.
        if (mTag != model)
            placeholderDrawable = null;
        super.addTag(model);
    }

    @Override
    public long getVideoDurationTime(AttachmentDTO attachment) {
        // Reads the duration of the local file at attachment_path and stores it on the attachment
        // before returning it. On any failure, such as a missing file or an absent duration key
        // (parseLong rejects the null), the value already on the attachment is returned unchanged.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(mView.getContext(), Uri.fromFile(new File(attachment.attachment_path)));
            attachment.video_duration_time = Long.parseLong(metaRetriever.
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The release call sits in finally so the retriever is freed even when reading fails;
            // an error from release itself is only logged.
            try {
                metaRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return attachment.video_duration_time;
    }

    @Override
    public void setAndShowDurationLabel(String timeString) {
        videoDurationLabel.setText(timeString);
        videoDurationLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideVideoDurationLabel() {
        videoDurationLabel.setVisibility(View.GONE);
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // The first call (loadedKey null) keeps whatever addTag left, and only a change of label
        // clears the drawable.
        if(loadedKey != null && !loadedKey.equals(placeholderLabel))
            placeholderDrawable = null;
        loadedKey = placeholderLabel;

        // Without a bound model nothing is built, but loadedKey has already been updated.
        if(mTag == null)
            return;

        // A cached drawable means this placeholder label was already set up, so the layout and decode steps are
        // skipped.
        if(placeholderDrawable == null){
            // mimeType is matched case-sensitively against "pdf" and "mp4"; null matches neither.
            if("pdf".equals(mimeType)){
                RelativeLayout.LayoutParams imageViewParam = (RelativeLayout.LayoutParams)attachmentImageView.getLayoutParams();
                // For PDF files the tile becomes a fixed 48dp square with a tinted document icon
                // and the name and size row; setImageView's non-PDF branch restores the saved
                // size.
                imageViewParam.width = imageViewParam.height = (int) attachmentImageView.getResources().getDimension(R.dimen.dimen_48dp);
                attachmentImageView.setImageResource(R.drawable.ic_description_white_48dp);
                ViewCompatUtil.setDrawableTintByFix(attachmentImageView.getDrawable(), Color.parseColor("#F44336"));
                pdfDescLayout.setVisibility(View.VISIBLE);
            } else
                pdfDescLayout.setVisibility(View.GONE);

            // The duration label is shown only for an exact "mp4" mime type.
            if("mp4".equals(mimeType))
                videoDurationLabel.setVisibility(View.VISIBLE);
            else
                videoDurationLabel.setVisibility(View.GONE);

            // The thumbnail is Base64 image data decoded to a Bitmap; if the decode gives null,
            // the stock placeholder below is used instead.
            if(thumbnail != null){
                byte[] byteArray = PlatformFactoryLocator.getPlatformFactory().getStringUtils()
                        .fromBase64(thumbnail);
                Bitmap placeHolderBitmap = BitmapUtils.toBitmap(byteArray);
                if(placeHolderBitmap != null)
                    placeholderDrawable = new BitmapDrawable(mView.getResources(), placeHolderBitmap);
            }

            if(placeholderDrawable == null)
                placeholderDrawable = ContextCompat.getDrawable(mView.getContext(), R.drawable.ic_image_placeholder);
        }
    }

    @Override
    public void setImageView(String attachmentUrl, String mimeType){
        // PDFs get the same 48dp icon as in loadPlaceHolderImage. The Glide request still pending
        // on the view is cancelled first, so a late image cannot replace the icon.
        if ("pdf".equals(mimeType)){
            Glide.clear(attachmentImageView);
            RelativeLayout.LayoutParams imageViewParam = (RelativeLayout.LayoutParams)attachmentImageView.getLayoutParams();
            imageViewParam.width = imageViewParam.height = (int) attachmentImageView.getResources().getDimension(R.dimen.dimen_48dp);
            attachmentImageView.setImageResource(R.drawable.ic_description_white_48dp);
            ViewCompatUtil.setDrawableTintByFix(attachmentImageView.getDrawable(), Color.parseColor("#F44336"));
        } else {
            // Other types restore the constructor's saved size first, because a recycled holder
            // may still carry the PDF's 48dp size.
            RelativeLayout.LayoutParams imageViewParam = (RelativeLayout.LayoutParams)attachmentImageView.getLayoutParams();
            imageViewParam.width = imageViewWidth;
            imageViewParam.height = imageViewHeight;
            attachmentImageView.setLayoutParams(imageViewParam);
            // Glide first shows a thumbnail at 10% of the target size and then the full image. The
            // placeholder shown until then is placeholderDrawable, or the stock placeholder when
            // it is null.
            Glide.with(attachmentImageView.getContext())
                    .load(attachmentUrl)
                    .thumbnail(0.1f)
                    .placeholder(placeholderDrawable != null ? placeholderDrawable
                            : ContextCompat.getDrawable(attachmentImageView.getContext(), R.drawable.ic_image_placeholder))
                    .into(attachmentImageView);
        }
    }

    @Override
    public void setDayHeader(String dayHeaderText) {
        dayHeaderLabel.setText(dayHeaderText);
    }

    /**
     * Day-header rows and attachment rows share this layout, and these two methods keep exactly
     * one of the header label and image view visible.
     */
    @Override
    public void hideDayHeaderAndShowImage() {
        dayHeaderLabel.setVisibility(View.GONE);
        attachmentImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDayHeaderAndHideImage() {
        dayHeaderLabel.setVisibility(View.VISIBLE);
        attachmentImageView.setVisibility(View.GONE);
    }

    @Override
    public void setAndShowFileNameAndSize(String fileName, long fileSize){
        fileNameLabel.setText(fileName);
        // formatFileSize turns the byte count into a short localized string in units such as kB or
        // MB.
        fileSizeLabel.setText(Formatter.formatFileSize(mView.getContext(), fileSize));
    }

    @Override
    public void hideFileNameAndSizeRow(){
        pdfDescLayout.setVisibility(View.GONE);
    }

    @Override
    public void showFileNameAndSizeRow(){
        pdfDescLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public String getImagePlaceHolderText() {
        // This holder supplies no text for an image placeholder.
        return null;
    }

    @Override
    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource)
    {
        // After clearing the target, returning false leaves the failure handling to Glide.
        pendingUrl = null;
        Glide.clear(target);
        return false; // return false to let Glide call target.onLoadFailed
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache,
                                   boolean isFirstResource)
    {
        // The load model is cast to String, which matches the URL strings that setImageView passes
        // to load; any other model type would throw ClassCastException.
        String url = (String) model;
        pendingUrl = null;
        if (mTag != null && mTag.attachmentDTO != null)
            mTag.attachmentDTO.attachment_path.equals(url);
        return false; // return false if you want Glide to handle everything else.
    }
}
