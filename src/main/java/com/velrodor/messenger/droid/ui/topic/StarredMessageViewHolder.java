/*
 * Renders one starred message: the sender's avatar, name and role, the topic name, the time, and a
 * type-specific message body inflated into a ViewStub. MessageTypeViewFactory picks the body
 * holder from the message type. When that holder is a gallery holder, this class registers itself
 * as its item and gallery-view listener and puts its data binder into starred launch mode.
 * Gallery-item and reply clicks are passed to the reply click listener with the row view
 * temporarily tagged, so that a single listener can tell which kind of click it received. The
 * avatar placeholder set in loadPlaceHolderImage is handed to the Glide load in setImageView.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.droid.widget.CircularImageView;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.ui.messagetypes.GalleryItemViewHolder;
import com.velrodor.messenger.droid.ui.messagetypes.MessageTypeGalleryViewHolder;
import com.velrodor.messenger.droid.ui.messagetypes.MessageTypeViewFactory;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.viewmodel.MessageTypeGalleryDataBinder;
import com.velrodor.messenger.viewmodel.StarredMessageDataBinder;
import com.velrodor.messenger.views.IGalleryItemActionListener;
import com.velrodor.messenger.views.IStarredMessageBindView;

final class StarredMessageViewHolder extends VanilaRecyclerBindableViewHolder<MessageDTO>
        implements GalleryItemViewHolder.IGalleryItemListener,
        MessageTypeGalleryViewHolder.IMessageTypeGalleryViewListener, IStarredMessageBindView{

    private CircularImageView fromUserIcon = null;
    private TextView fromUserNameLabel = null;
    private TextView fromUserRoleLabel = null;
    private TextView topicNameLabel = null;
    private TextView postTimeLabel = null;
    private IGalleryItemActionListener galleryListener = null;
    /**
     * Gets the whole row view for gallery-item and reply clicks; StarredMessagesAdapter passes its
     * row click listener here.
     */
    private View.OnClickListener replyClickListener = null;
    private LinearLayout messageLayout = null;
    private IBindableView<MessageDTO> typedMessageView = null;
    /**
     * The adapter passes its view type here, which is the message's message_type.
     */
    private int messageType = 0;
    private Drawable placeholderDrawable = null;

    StarredMessageViewHolder(View itemView, int messageType, IGalleryItemActionListener galleryListener,
        View.OnClickListener replyListener) {
        super(itemView, StarredMessageDataBinder.class.getName());
        this.messageType = messageType;
        this.galleryListener = galleryListener;
        this.replyClickListener = replyListener;

        ViewStub messageTypeStub = (ViewStub) mView.findViewById(R.id.messenger_starred_message_messagetype_stub);
        // The stub is inflated only once, here, so a holder can only ever show the body type it
        // was created with; the adapter keeps this matched by using message_type as the view type.
        this.typedMessageView = MessageTypeViewFactory.getViewHolderType(messageTypeStub, this.messageType);
        if(this.typedMessageView instanceof MessageTypeGalleryViewHolder){
            MessageTypeGalleryViewHolder galleryViewHolder = (MessageTypeGalleryViewHolder) this.typedMessageView;
            galleryViewHolder.setSubjectAndBodyMaxLengthToDefault();
            galleryViewHolder.setGalleryListener(this.galleryListener);
            galleryViewHolder.setGalleryItemListener(this);
            galleryViewHolder.setMessageTypeGalleryViewListener(this);
            ((MessageTypeGalleryDataBinder)galleryViewHolder.getDataBinder()).setLaunchMode(MessageTypeGalleryDataBinder.LAUNCH_MODE_STARRED);
        }

        messageLayout = (LinearLayout) mView.findViewById(R.id.messenger_starred_message_layout);
        fromUserIcon = (CircularImageView) mView.findViewById(R.id.messenger_starred_message_imageview_for_from_user_icon);
        fromUserNameLabel = (TextView) mView.findViewById(R.id.messenger_starred_message_textview_for_from_user_name);
        fromUserRoleLabel = (TextView) mView.findViewById(R.id.messenger_starred_message_textview_for_from_user_role);
        postTimeLabel = (TextView) mView.findViewById(R.id.messenger_starred_message_textview_for_post_time);
        topicNameLabel = (TextView) mView.findViewById(R.id.messenger_starred_message_topic_name_textview);
        ImageButton favoriteIcon = (ImageButton)mView.findViewById(R.id.messenger_starred_message_imageview_for_favicon);
        // The favourite button is tinted and marked selected once here, and nothing on bind
        // changes it.
        ViewCompatUtil.setDrawableTintByFix(favoriteIcon.getDrawable(), getView().getContext(), R.color.normal);
        favoriteIcon.setSelected(true);
    }

    @Override
    public void addTag(MessageDTO object)
    {
        MessageDTO messageDTO = object;

        // The placeholder is dropped only when a message was already bound and isEqualsTo reports
        // that the new one differs.
        if (mTag != null)
        {
            MessageDTO dto = mTag;
            if (!dto.isEqualsTo(messageDTO))
                placeholderDrawable = null;
        }

        super.addTag(messageDTO);
    }

    @Override
    public IBindableView<MessageDTO> getTypedMessageView(){
        return typedMessageView;
    }

    @Override
    public void setStarredMessageTopicName(String topicName) {
        topicNameLabel.setText(topicName);
    }

    @Override
    public void setFromUserName(String fromUserName) {
        fromUserNameLabel.setText(fromUserName);
    }

    @Override
    public void setFromUserRole(String fromUserRole){
        fromUserRoleLabel.setText(fromUserRole);
    }

    @Override
    public void setUpdatedTime(String postTime) {
        postTimeLabel.setText(postTime);
    }

    @Override
    public void setViewBackground(String color) {
        mView.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public String getImagePlaceHolderText() {
        // The sender name currently in the label is the avatar's text placeholder, so it reflects
        // whatever setFromUserName last set.
        return fromUserNameLabel.getText().toString();
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // All arguments are ignored; the placeholder is always the default avatar drawable.
        placeholderDrawable = ContextCompat.getDrawable(fromUserIcon.getContext(), R.drawable.ic_guardian_default);
    }

    @Override
    public void setImageView(String attachmentUrl, String mimeType){
        // Any exception thrown while starting the Glide request is logged instead of ending the
        // bind.
        try{
            Glide.with(fromUserIcon.getContext())
                .load(attachmentUrl)
                .thumbnail(0.1f)
                .placeholder(placeholderDrawable)
                .into(fromUserIcon);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onGalleryItemClick(View galleryView) {
        if(replyClickListener == null)
            return;

        // The clicked attachment is read from the gallery view's tag and set on the row view under
        // key -999 only for the listener call, which runs synchronously. It is removed afterwards
        // so later row clicks do not see a stale attachment.
        final AttachmentDTO objectDto = (AttachmentDTO) galleryView.getTag(R.integer.view_tag_at_index_1);
        mView.setTag(-999, objectDto);
        replyClickListener.onClick(mView);
        mView.setTag(-999, null);
    }

    @Override
    public boolean onGalleryItemLongClick(View galleryLongClickView) {
        // Long clicks on gallery items are not consumed.
        return false;
    }

    @Override
    public void onLongBodyTextDisplayed(TextView typedView)
    {
        // The body holder calls this when it shows a long body text, and the message layout's
        // background is swapped to a different bubble drawable.
        messageLayout.setBackgroundResource(R.drawable.messenger_threaded_post_left_bubble_fix);
    }

    @Override
    public void onReplyItemClick(MessageDTO reply) {
        // Works like the gallery click, but key -998 is set to true on the row view for the
        // duration of the listener call.
        int viewTag = -998;
        mView.setTag(viewTag, true);
        replyClickListener.onClick(mView);
        mView.setTag(viewTag, null);
    }
}
