/*
 * Binds one chat message row. The constructor looks up the row's fixed views and asks
 * MessageTypeViewFactory for a typed body view built from a ViewStub. The IChatItemBindView
 * setters then let a data binder set the bubble side, time label, state icon, sender and date
 * rows, favourite icon and progress. The alignment recorded by the left and right methods is read
 * later by onLongBodyTextDisplayed to pick a matching bubble background. Gallery and reply clicks
 * from the body are re-sent to the row's click listener with the row view as source, marked by
 * view tags that exist only during that call.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.core.locale.Resource;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.ui.messagetypes.GalleryItemViewHolder;
import com.velrodor.messenger.droid.ui.messagetypes.MessageTypeGalleryViewHolder;
import com.velrodor.messenger.droid.ui.messagetypes.MessageTypeViewFactory;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.viewmodel.ChatItemDataBinder;
import com.velrodor.messenger.viewmodel.MessageTypeGalleryDataBinder;
import com.velrodor.messenger.views.IChatItemBindView;
import com.velrodor.messenger.views.IGalleryItemActionListener;

final class ChatItemViewHolder

        extends     VanilaRecyclerBindableViewHolder<MessageDTO>

        implements  GalleryItemViewHolder.IGalleryItemListener,
        MessageTypeGalleryViewHolder.IMessageTypeGalleryViewListener,
        IChatItemBindView {


    private View messageTypeStubContainer;
    private RelativeLayout listItemLayout;
    private RelativeLayout timeLabelLayout;
    private TextView timeLabel;
    private TextView fromContactLabel;
    /**
     * Received from the adapter and used only to choose the typed body view from the factory.
     */
    private int viewType;
    /**
     * This is 0 until an alignment method runs, then 1 for left and 2 for right. Compact mode
     * leaves it at 0, so onLongBodyTextDisplayed changes nothing there.
     */
    private int alignment;
    private boolean compactMode;
    private ImageView stateIcon;
    private FrameLayout dateHeaderLayout;
    private TextView dateHeaderLabel;

    private IGalleryItemActionListener galleryActionListener;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private IBindableView<MessageDTO> typedMessageView;
    private ViewStub messageTypeStub;
    private ImageButton favouriteIcon;
    private ProgressBar progressBar;

    ChatItemViewHolder(View view,
                       int viewType,
                       boolean compactMode,
                       IGalleryItemActionListener gActionListener,
                       View.OnClickListener clickListener,
                       View.OnLongClickListener longClickListener) {

        super(view, ChatItemDataBinder.class.getName());
        this.viewType = viewType;
        this.compactMode = compactMode;
        this.galleryActionListener = gActionListener;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;

        this.messageTypeStub = (ViewStub) this.mView.findViewById(R.id.messenger_chat_messagetype_stub);
        this.messageTypeStubContainer = this.mView.findViewById(R.id.messenger_chat_messagetype_stub_container);
        this.listItemLayout = (RelativeLayout) this.mView.findViewById(R.id.messenger_chat_list_item_layout);
        // The factory picks the body view from viewType and the stub it is given; the gallery
        // check below depends on the concrete class it returns.
        this.typedMessageView = MessageTypeViewFactory.getViewHolderType(this.messageTypeStub, this.viewType);
        this.fromContactLabel = (TextView) this.mView.findViewById(R.id.messenger_messagetype_post_body_header);
        
        // Only a gallery body is wired with the gallery listener and with this holder as its item
        // and view listener, so taps inside it come back to this holder's callbacks.
        if (this.typedMessageView instanceof MessageTypeGalleryViewHolder) {
            MessageTypeGalleryViewHolder galleryViewHolder = (MessageTypeGalleryViewHolder) this.typedMessageView;
            galleryViewHolder.setGalleryListener(this.galleryActionListener);
            galleryViewHolder.setGalleryItemListener(this);
            galleryViewHolder.setMessageTypeGalleryViewListener(this);
            ((MessageTypeGalleryDataBinder) galleryViewHolder.getDataBinder()).setLaunchMode(MessageTypeGalleryDataBinder.LAUNCH_MODE_DEFAULT);
        }
        this.timeLabelLayout = (RelativeLayout) this.mView.findViewById(R.id.messenger_chat_time_label_layout);
        this.timeLabel = (TextView) this.mView.findViewById(R.id.messenger_chat_item_time);
        this.stateIcon = (ImageView) listItemLayout.findViewById(R.id.messenger_chat_item_icon);
        this.dateHeaderLayout = (FrameLayout) this.mView.findViewById(R.id.messenger_message_list_item_day_header_layout);
        this.dateHeaderLabel = (TextView) this.mView.findViewById(R.id.messenger_message_list_item_day_header_label);
        this.favouriteIcon = (ImageButton) this.mView.findViewById(R.id.messenger_chatlistitem_imageview_for_favicon);
        // The favourite icon is tinted once here; the show and hide methods only change its
        // visibility and selected state.
        ViewCompatUtil.setDrawableTintByFix(favouriteIcon.getDrawable(), getView().getContext(), R.color.normal);
        progressBar = (ProgressBar) this.mView.findViewById(R.id.messenger_chat_item_progress_bar);
    }

    @Override
    public final void setListItemLeftAlignmentAndBackground() {
        if(!this.compactMode) {
            this.alignment = 1;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listItemLayout.getLayoutParams();
            // Passing 0 removes the right-parent rule, which a recycled row may still carry from
            // an earlier right-aligned bind.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            // The END rule constant exists only from API 17, so older devices rely on the RIGHT
            // rule alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            }
            listItemLayout.setLayoutParams(layoutParams);
            listItemLayout.setBackgroundResource(R.drawable.messenger_threaded_post_left_bubble_selector);
            // Change the Gravity
            FrameLayout.LayoutParams stubContainerParams = (FrameLayout.LayoutParams) messageTypeStubContainer.getLayoutParams();
            // The stub container's gravity follows the bubble side, so the body sits in the top
            // corner on the start side.
            stubContainerParams.gravity = (Gravity.START | Gravity.TOP);
            messageTypeStubContainer.setLayoutParams(stubContainerParams);
        }
    }

    @Override
    public final void setListItemRightAlignmentAndBackground() {
        if(!this.compactMode) {
            this.alignment = 2;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listItemLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            listItemLayout.setLayoutParams(layoutParams);
            listItemLayout.setBackgroundResource(R.drawable.messenger_chat_right_bubble_selector);
            // Change the Gravity
            FrameLayout.LayoutParams stubContainerParams = (FrameLayout.LayoutParams) messageTypeStubContainer.getLayoutParams();
            stubContainerParams.gravity = (Gravity.END | Gravity.TOP);
            messageTypeStubContainer.setLayoutParams(stubContainerParams);
        }
    }

    @Override
    public final IBindableView<MessageDTO> getTypedMessageView() {
        return this.typedMessageView;
    }

    @Override
    public final void setViewBackground(String color) {
        // The colour must be a string Color.parseColor accepts, since it throws on any other form.
        this.mView.setBackgroundColor(Color.parseColor(color));
        // A fully transparent background also clears the selected and pressed state that
        // onGalleryItemLongClick sets on the row.
        if (color.equals("#00000000")) {
            this.mView.setSelected(false);
            this.mView.setPressed(false);
        }
    }

    @Override
    public final void setFromContactLabel(String label) {
        fromContactLabel.setText(label);
    }

    @Override
    public final void setTimeLabel(String label) {
        if(!this.compactMode) {
            // Reads the message currently held in mTag, so the row must be tagged before this
            // runs. Any attachment gets a semi-transparent background with white text; otherwise
            // the text is gray on a clear background.
            if (this.mTag.typedDTO.attachment_list!=null
                    && this.mTag.typedDTO.attachment_list.size() > 0){
                timeLabelLayout.setBackgroundResource(R.drawable.messenger_semi_transparent_shape);
                timeLabel.setTextColor(Color.WHITE);
            }
            else {
                timeLabel.setTextColor(Color.parseColor("#4e4e4e"));
                timeLabelLayout.setBackgroundColor(0);
            }
        }
        timeLabel.setText(label);
    }

    @Override
    public final void setAndShowMessageStateIconWithResId(Resource resId, String color) {
        // A null resource hides the icon; otherwise color must be a string Color.parseColor
        // accepts.
        if (resId == null) {
            stateIcon.setVisibility(View.GONE);
        } else {
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageResource(resId.resId);
            ViewCompatUtil.setDrawableTintByFix(stateIcon.getDrawable(), Color.parseColor(color));
        }
    }

    @Override
    public final void hideMessageStateIcon() {
        this.stateIcon.setVisibility(View.GONE);
    }

    @Override
    public final void showProgress(boolean show) {
        // The layout may lack a progress bar, in which case this does nothing.
        if (progressBar!=null)
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void hideFromRow() {
        fromContactLabel.setVisibility(View.GONE);
        // Without the sender label, the body moves up to a 4dp top margin; showFromRow restores
        // 20dp to leave room for the label. getDimension returns pixels as a float, which is
        // truncated here.
        FrameLayout.LayoutParams layoutParams =  (FrameLayout.LayoutParams)messageTypeStub.getLayoutParams();
        layoutParams.topMargin = (int) mView.getContext().getResources().getDimension(R.dimen.dimen_4dp);
        messageTypeStub.setLayoutParams(layoutParams);
    }

    @Override
    public final void showFromRow() {
        fromContactLabel.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams =  (FrameLayout.LayoutParams)messageTypeStub.getLayoutParams();
        layoutParams.topMargin = (int) mView.getContext().getResources().getDimension(R.dimen.dimen_20dp);
        messageTypeStub.setLayoutParams(layoutParams);
    }

    @Override
    public final void hideDateRow() {
        // Compact rows never show or hide the date header.
        if(!this.compactMode) {
            dateHeaderLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void showDateRow(String text) {
        if(!this.compactMode) {
            dateHeaderLayout.setVisibility(View.VISIBLE);
            dateHeaderLabel.setText(text);
        }
    }

    @Override
    public final void showFavouriteIcon() {
        favouriteIcon.setVisibility(View.VISIBLE);
        // The selected state set here is not undone by hideFavouriteIcon.
        favouriteIcon.setSelected(true);
    }

    @Override
    public final void hideFavouriteIcon() {
        favouriteIcon.setVisibility(View.GONE);
    }

    public final void bindMessage(MessageDTO messageDto, Object... object) {
        // Forwards the extra arguments in the order the adapter gives them: previous message,
        // last-message flag, sender-label flag.
        super.onBind(messageDto,object);
    }

    @Override
    public final void onGalleryItemClick(View view) {
        if (this.clickListener == null) {
            return;
        }
        // The attachment is read from the gallery item's tag under R.integer.view_tag_at_index_1.
        // It sits on the row view under key -999 only while the listener runs, then is cleared so
        // later plain row clicks do not see it.
        AttachmentDTO attachmentDTO = (AttachmentDTO) view.getTag(R.integer.view_tag_at_index_1);
        this.mView.setTag(-999, attachmentDTO);
        this.clickListener.onClick(mView);
        this.mView.setTag(-999, null);
    }

    @Override
    public final boolean onGalleryItemLongClick(View view) {
        if (this.longClickListener == null) {
            return false;
        }
        // Marks the row selected and pressed before forwarding; setViewBackground with a
        // transparent colour undoes this.
        this.mView.setSelected(true);
        this.mView.setPressed(true);
        return this.longClickListener.onLongClick(this.mView);
    }

    @Override
    public final void onLongBodyTextDisplayed(TextView bodyView) {
        // Swaps to the fixed bubble variant for the current side; with alignment 0 the background
        // stays as it was.
        if(this.alignment == 1){
            listItemLayout.setBackgroundResource(R.drawable.messenger_threaded_post_left_bubble_fix);
        }
        else if (this.alignment == 2){
            listItemLayout.setBackgroundResource(R.drawable.messenger_chat_right_bubble_fix);
        }
    }

    @Override
    public final void onReplyItemClick(MessageDTO pinnedMessage) {
        // As in onGalleryItemClick, the row carries true under key -998 only while the click
        // listener runs.
        this.mView.setTag(-998, true);
        this.clickListener.onClick(this.mView);
        this.mView.setTag(-998, null);
    }
}
