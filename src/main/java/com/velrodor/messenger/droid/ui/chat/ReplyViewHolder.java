/*
 * Shows the message being replied to. setReplyMessageToLayout fills in the author, the content and
 * an optional thumbnail of the first attachment, and showReplyLayout and hideReplyLayout toggle
 * the reply box. loadPlaceHolderImage builds a placeholder drawable that setImageView then hands
 * to Glide, so it must run first for that placeholder to appear. The placeholder is kept across
 * calls and dropped only when the holder is tagged with a different message. The close button
 * hides the box, resets the item background and tells the ChatController.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.controllers.ChatController;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.views.IMessageReplyView;

final class ReplyViewHolder
        extends VanilaRecyclerBindableViewHolder<MessageDTO>
        implements IMessageReplyView {

    private View itemView;
    private RelativeLayout replyLayout;
    private TextView replyAuthorLabel;
    private TextView replyContentLabel;
    private ImageView replyAttachmentImage;
    private ImageView replyCloseButton;
    /**
     * Shared by loadPlaceHolderImage and setImageView; it is null until a placeholder is loaded,
     * and again after addTag sees a different message.
     */
    private Drawable placeHolderDrawable;
    private ChatController chatController;

    @Override
    public final void addTag(MessageDTO tag) {
        MessageDTO message = tag;
        // A first tag (mTag null) or the same message keeps the current placeholder; only a change
        // of message drops it, so one message's thumbnail is not shown for another.
        if (mTag != null && !mTag.isEqualsTo(message)) {
            placeHolderDrawable = null;
        }
        super.addTag(tag);
    }

    @Override
    public final void showReplyLayout() {
        replyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideReplyLayout() {
        replyLayout.setVisibility(View.GONE);
    }

    @Override
    public final void setReplyMessageToLayout(MessageDTO message) {
        String currentUserUuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
        // Messages sent by the signed-in member are labelled You instead of the sender's display
        // name.
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().areXAndYEqual(message.from_uuid, currentUserUuid)) {
            replyAuthorLabel.setText("You");
        } else {
            replyAuthorLabel.setText(message.from_display_name);
        }
        if (message.typedDTO != null
                && message.typedDTO.attachment_list != null && message.typedDTO.attachment_list.size() > 0) {
            // Only the first attachment is shown, however many the message has.
            ImageBinder.bind(message.typedDTO.attachment_list.get(0), this);
            replyAttachmentImage.setVisibility(View.VISIBLE);
        } else {
            replyAttachmentImage.setVisibility(View.GONE);
        }

        // Only IM and post messages set the content text. Other types clear the label.
        if (message.typedDTO instanceof MessageTypeImDTO) {
            replyContentLabel.setText(((MessageTypeImDTO) message.typedDTO).body);
        } else if (message.typedDTO instanceof MessageTypePostDTO) {
            replyContentLabel.setText(((MessageTypePostDTO) message.typedDTO).body);
        } else {
            replyContentLabel.setText("");
        }
    }

    ReplyViewHolder(View view, ChatController chatController) {
        super(view);
        this.itemView = view;
        this.chatController = chatController;
        this.replyLayout = (RelativeLayout) this.itemView.findViewById(R.id.messenger_compose_reply_layout);
        this.replyAuthorLabel = (TextView) this.itemView.findViewById(R.id.messenger_compose_actual);
        this.replyContentLabel = (TextView) this.itemView.findViewById(R.id.messenger_compose_actual_content);
        this.replyAttachmentImage = (ImageView) this.itemView.findViewById(R.id.messenger_compose_reply_attachment);
        this.replyCloseButton = (ImageView) this.itemView.findViewById(R.id.messenger_compose_reply_layout_close);
        this.replyCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyLayout.setVisibility(View.GONE);
                // Closing only resets the view and informs the controller; the stored placeholder
                // and tag stay as they were.
                itemView.setBackgroundResource(R.drawable.ic_messenger_comment_bg_footer);
                chatController.onReplyCloseButtonClick();
            }
        });
        // Raised so the close button draws over its sibling views inside the reply box.
        this.replyCloseButton.bringToFront();
        // The reply box starts hidden until showReplyLayout is called.
        replyLayout.setVisibility(View.GONE);
    }

    @Override
    public final void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // A base64 thumbnail replaces the placeholder only if it decodes to a bitmap. If no thumbnail
        // is given, an earlier placeholder is kept. If there is none, the generic drawable is
        // used.
        if (thumbnail != null) {
            Bitmap bitmap = BitmapUtils.toBitmap(PlatformFactoryLocator.getPlatformFactory().getStringUtils().fromBase64(thumbnail));
            if (bitmap != null) {
                placeHolderDrawable = new BitmapDrawable(itemView.getResources(), bitmap);
            }
        }
        if (placeHolderDrawable == null) {
            placeHolderDrawable = ContextCompat.getDrawable(replyAttachmentImage.getContext(), R.drawable.ic_image_placeholder);
        }
    }

    @Override
    public final void setImageView(String attachmentUrl, String mimeType) {
        try {
            // Glide is asked to show a tenth-size version first, with the stored placeholder until
            // an image arrives.
            Glide.with(this.replyAttachmentImage.getContext())
                    .load(attachmentUrl)
                    .thumbnail(0.1f)
                    .placeholder(placeHolderDrawable)
                    .into(this.replyAttachmentImage);
        } catch (Exception e) {
            // Failures are only printed, leaving the image view as it was.
            e.printStackTrace();
        }
    }

    @Override
    public final String getImagePlaceHolderText() {
        // A fixed label, independent of the attachment.
        return "Attachment Icon";
    }

}
