/*
 * Renders a message with a subject, body text, an attachment ViewPager, left and right arrows, a
 * "current of total" counter and an optional quoted parent message. The data binder named in the
 * constructor drives the bind-view methods. setDataModel creates the GalleryPagerAdapter on the
 * first non-empty list and only rebinds it afterwards. Swipes (onPageSelected) and arrow clicks
 * (goToPage) both keep the arrows and the counter in step. The gallery listeners are captured when
 * the adapter is created, so they must be set before that first setDataModel. viewListener must be
 * set before any click or notifyBindingComplete. setAndShowParentMessageLayout fills an invisible
 * label with filler characters whose count is worked out from text lengths, and the helpers at the
 * end compute that count.
 */
package com.velrodor.messenger.droid.ui.messagetypes;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformInfo;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.viewmodel.MessageTypeGalleryDataBinder;
import com.velrodor.messenger.views.IGalleryItemActionListener;
import com.velrodor.messenger.views.IMessageTypeGalleryBindView;

public class MessageTypeGalleryViewHolder extends VanilaBindableViewHolder<MessageDTO>
        implements ViewPager.OnPageChangeListener, View.OnClickListener, IMessageTypeGalleryBindView {

    private TextView subjectView;
    private TextView bodyView;
    private FrameLayout viewPagerContainer;
    private ViewPager viewPager;
    private GalleryPagerAdapter pagerAdapter;
    private ImageView leftNav;
    private ImageView rightNav;
    private TextView currentItemView;
    private TextView itemsCountView;
    private LinearLayout itemsInfoLayout;
    private RelativeLayout enclosedLayout;
    private TextView parentUserNameView;
    private TextView parentUserNameFakeView;
    private TextView parentContentView;
    private ImageView parentAttachmentView;
    private IGalleryItemActionListener galleryListener;
    private GalleryItemViewHolder.IGalleryItemListener galleryItemListener;
    /**
     * The current message, stored by setDataModel and setMessageDTO. The quoted-message layout,
     * the padding helpers and the listener callbacks all read it.
     */
    private MessageDTO messageDTO;
    /**
     * Placeholder for the quoted message's attachment preview. Only loadPlaceHolderImage assigns
     * it and nothing here clears it.
     */
    private Drawable placeholder;
    private IMessageTypeGalleryViewListener viewListener;
    /**
     * True by default: the body width is capped and filler spaces are appended.
     * setSubjectAndBodyMaxLengthToDefault switches it off for the holder's lifetime.
     */
    private boolean lengthLimited = true;

    public interface IMessageTypeGalleryViewListener {
        void onReplyItemClick(MessageDTO messageDTO);
        void onLongBodyTextDisplayed(TextView view);
    }

    public void setMessageTypeGalleryViewListener(IMessageTypeGalleryViewListener listener){
        this.viewListener = listener;
    }

    public MessageTypeGalleryViewHolder(ViewStub rootViewStub) {
        super(rootViewStub,  R.layout.messenger_messagetype_gallery_view,
                MessageTypeGalleryDataBinder.class.getName());
        // Called from the constructor, so all view fields are set before any bind method runs. An
        // override in a subclass would run before that subclass's own field initialisers.
        loadView();
    }

    protected void loadView() {
        subjectView = (TextView) mView.findViewById(R.id.messenger_messagetype_gallery_body_header);
        bodyView = (TextView) mView.findViewById(R.id.messenger_messagetype_gallery_body_message);
        viewPagerContainer = (FrameLayout) mView.findViewById(R.id.messenger_messagetype_gallery_viewpager_container);
        viewPager = (ViewPager) mView.findViewById(R.id.messenger_messagetype_gallery_viewpager);
        leftNav = (ImageView) mView.findViewById(R.id.messenger_messagetype_gallery_left_nav);
        rightNav = (ImageView) mView.findViewById(R.id.messenger_messagetype_gallery_right_nav);
        currentItemView = (TextView) mView.findViewById(R.id.messenger_messagetype_gallery_current_item);
        itemsCountView = (TextView) mView.findViewById(R.id.messenger_messagetype_gallery_items_count);
        itemsInfoLayout = (LinearLayout) mView.findViewById(R.id.messenger_messagetype_gallery_items_info);
        // The holder handles page changes and both arrow clicks itself, so onClick must tell the
        // two arrows apart by view id.
        viewPager.addOnPageChangeListener(this);
        leftNav.setOnClickListener(this);
        rightNav.setOnClickListener(this);
        enclosedLayout = (RelativeLayout) mView.findViewById(R.id.messenger_messagetype_gallery_enclosed_layout);
        enclosedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback sends whichever message was last stored by setDataModel or
                // setMessageDTO.
                viewListener.onReplyItemClick(messageDTO);
            }
        });
        parentUserNameView = (TextView) mView.findViewById(R.id.messenger_parent_message_user_name);
        parentUserNameFakeView = (TextView) mView.findViewById(R.id.messenger_parent_message_user_name_fake_view);
        parentContentView = (TextView) mView.findViewById(R.id.messenger_parent_message_actual_content);
        parentAttachmentView = (ImageView) mView.findViewById(R.id.messenger_parent_message_attachment);
    }

    public void setSubjectAndBodyMaxLengthToDefault() {
        // Integer.MAX_VALUE lifts the width caps that setDataModel would otherwise apply, and
        // lengthLimited=false stops setDataModel from applying them again.
        subjectView.setMaxWidth(Integer.MAX_VALUE);

        bodyView.setMaxWidth(Integer.MAX_VALUE);
        lengthLimited = false;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPagerContainer.getLayoutParams();
        // After this the pager container takes the full width of its parent.
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewPagerContainer.setLayoutParams(params);
    }

    public void setGalleryListener(IGalleryItemActionListener listener) {
        galleryListener = listener;
    }

    public void setGalleryItemListener(GalleryItemViewHolder.IGalleryItemListener listener) {
        galleryItemListener = listener;
    }

    @Override
    public void setMessageSubject(String subject) {
        subjectView.setText(subject);
    }

    @Override
    public void hideSubject() {
        subjectView.setVisibility(View.GONE);
    }

    @Override
    public void setMessageBody(ISpannableStringBuilder spannableString, boolean comesFromInboxItemViewHolder) {

        // Appends 18 non-breaking spaces in total (two runs of 9), or 24 when
        // comesFromInboxItemViewHolder adds 6 more. Nothing is appended once the length limit is
        // off. Note that the caller's builder itself is modified.
        if(lengthLimited) {
            // 9 non-breaking spaces
            spannableString.appendString("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0");
            spannableString.appendString("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0");
            if(comesFromInboxItemViewHolder) {
                spannableString.appendString("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0");
            }
        }

        // The cast requires the argument to be a SpannableStringBuilderWrapper. Its inner builder
        // is set with BufferType.SPANNABLE so the spans are kept.
        bodyView.setText(((SpannableStringBuilderWrapper)spannableString).mBuilder, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setDataModel(IGenericList<AttachmentDTO> items, int initialPosition, MessageDTO message) {
        messageDTO = message;
        // A null or empty list hides the pager. While lengths are limited, the body may then use
        // 272dp of width instead of the 200dp it gets beside the pager.
        if(items == null || items.isEmpty()) {
            viewPager.setVisibility(View.GONE);
            if(lengthLimited)
                bodyView.setMaxWidth((int) mView.getResources().getDimension((R.dimen.dimen_272dp)));
        } else {
            if(lengthLimited)
                bodyView.setMaxWidth((int) mView.getResources().getDimension(R.dimen.dimen_200dp));
            viewPager.setVisibility(View.VISIBLE);
        }
        // An empty list goes further only if an adapter already exists, so that old pages are
        // cleared. For example, a first bind with 0 items creates nothing. A later bind with 0
        // items after 3 hides both arrows and binds the empty list. A null list leaves the adapter
        // untouched.
        if (items != null && (items.size() != 0 || viewPager.getAdapter() != null)) {
            if (items.size() == 0) {
                hideLeftArrow();
                hideRightArrow();
            }
            // Created once per holder. The listeners in effect at this moment are passed to it,
            // and later setters do not reach it.
            if(pagerAdapter == null) {
                pagerAdapter = new GalleryPagerAdapter(LayoutInflater.from(mView.getContext()), viewPager, galleryListener, galleryItemListener);
                viewPager.setAdapter(pagerAdapter);
            }
            pagerAdapter.bindItems(items, message);
            // setCurrentItem does not fire onPageSelected when the page does not change, so the
            // arrows are refreshed explicitly right after it.
            viewPager.setCurrentItem(initialPosition);
            updateArrows(initialPosition);
        }
    }

    @Override
    public void showLeftArrow() {
        leftNav.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLeftArrow() {
        leftNav.setVisibility(View.GONE);
    }

    @Override
    public void showRightArrow() {
        rightNav.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRightArrow() {
        rightNav.setVisibility(View.GONE);
    }

    @Override
    public void showTotalGalleryItems() {
        itemsCountView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGalleryItemsInfo() {
        itemsInfoLayout.setVisibility(View.GONE);
    }

    @Override
    public void showGalleryItemsInfo() {
        itemsInfoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTotalItems(String number) {
        itemsCountView.setText(number);
        // Refreshes the arrows and the 1-based counter from the pager's current page. For example,
        // page index 2 shows "3".
        updateArrows(viewPager.getCurrentItem());
        currentItemView.setText(String.valueOf(viewPager.getCurrentItem() + 1));
    }

    @Override
    public void hideTotalGalleryItems() {
        itemsCountView.setVisibility(View.GONE);
    }

    @Override
    public void hideParentMessageLayout() {
        enclosedLayout.setVisibility(View.GONE);
    }

    @Override
    public void setAndShowParentMessageLayout(int messageBackground,
                                              String parentAuthorName,
                                              String parentAuthorGroupName,
                                              String parentMessage,
                                              final boolean isFromCurrentUser) {
        enclosedLayout.setVisibility(View.VISIBLE);
        enclosedLayout.setBackgroundResource(messageBackground);
        parentUserNameView.setText(parentAuthorName);
        parentUserNameFakeView.setText(parentAuthorGroupName);

        // When the quoted message has no attachments, the ALIGN_BOTTOM rule is cleared (anchor 0).
        // Otherwise the content text is aligned to the bottom of the attachment preview's parent
        // view.
        if(messageDTO.enclosed_message.typedDTO.isEmpty(messageDTO.enclosed_message.typedDTO.attachment_list)) {
            RelativeLayout.LayoutParams relativityParams = (RelativeLayout.LayoutParams) parentContentView.getLayoutParams();
            relativityParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        } else {
            RelativeLayout.LayoutParams relativityParams = (RelativeLayout.LayoutParams) parentContentView.getLayoutParams();
            relativityParams.addRule(RelativeLayout.ALIGN_BOTTOM, ((View) parentAttachmentView.getParent()).getId());
        }

        System.out.println("CellDebug : body = " + parentMessage);

        String fakeLabel;
        // The filler label always starts from the group name. A parent body longer than the group
        // name is padded by padBodyText, otherwise by padFakeLabel.
        if(parentMessage.length() > parentAuthorGroupName.length()) {
            fakeLabel = padBodyText(parentAuthorGroupName, parentMessage, parentAuthorGroupName, isFromCurrentUser);
        } else {
            fakeLabel = padFakeLabel(parentAuthorGroupName, parentAuthorGroupName, isFromCurrentUser);
        }

        System.out.println("CellDebug : fakeLabel " + fakeLabel);

        // Lengths up to 14 are kept. From 15 to 57 the length drops by 5 without quoted
        // attachments, or by 24 (floored at 0) with them. From 58 up it is capped at 75 or set to
        // 44. For example, 40 becomes 35 or 16.
        int labelLength = fakeLabel.length();
        if(labelLength > 14) {
            if(labelLength < 58) {
                if(messageDTO.enclosed_message.typedDTO.isEmpty(messageDTO.enclosed_message.typedDTO.attachment_list))
                    labelLength = labelLength - 5;
                else {
                    labelLength = labelLength - 14;
                    labelLength = Math.max(0, labelLength - 10);
                }
            } else {
                if(messageDTO.enclosed_message.typedDTO.isEmpty(messageDTO.enclosed_message.typedDTO.attachment_list)) {
                    labelLength = labelLength < 75 ? labelLength : 75;
                } else {
                    labelLength = 44;
                }
            }
        }
        // Every branch keeps labelLength between 0 and the label's length, so substring cannot go
        // out of range.
        String label = fakeLabel.substring(0, labelLength);
        parentUserNameFakeView.setText(label);
        parentContentView.setText(parentMessage);
    }

    /**
     * Own body length plus 24 when isFromCurrentUser, else plus 18. For example, a 40-character
     * body gives 64 or 58. Requires typedDTO to be a MessageTypeImDTO.
     */
    private int getBodyLengthEstimate(final boolean isFromCurrentUser) {
        // The cast requires the message's own typedDTO to be a MessageTypeImDTO with a non-null
        // body.
        int bodyEstimate = ((MessageTypeImDTO)messageDTO.typedDTO).body.length();
        if(isFromCurrentUser) {
            bodyEstimate = bodyEstimate + 24;
        } else {
            bodyEstimate = bodyEstimate + 18;
        }
        return bodyEstimate;
    }

    @Override
    public void showActualMessageAttachmentPreview() {
        parentAttachmentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideActualMessageAttachmentPreview() {
        parentAttachmentView.setVisibility(View.GONE);
    }

    @Override
    public void notifyBindingComplete() {
        // calculate number of lines in body,
        // if it is greater than screen maximum, fire onLongBodyTextDisplayed()
        mView.post(new Runnable() {
            public void run() {
                int height = bodyView.getLineCount() * bodyView.getLineHeight();
                if(height > ((MobilePlatformInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory()
                        .getPlatformInfo()).deviceHeightInPx) {
                    viewListener.onLongBodyTextDisplayed(bodyView);
                }
            }
        });
    }

    @Override
    public void setMessageDTO(MessageDTO message) {
        // Must be called before setAndShowParentMessageLayout, which reads enclosed_message from
        // this message.
        messageDTO = message;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == leftNav.getId()) {
            goToPage(viewPager.getCurrentItem() - 1);
        } else if (v.getId() == rightNav.getId()) {
            goToPage(viewPager.getCurrentItem() + 1);
        }
    }

    private void goToPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
        // Only arrow clicks notify galleryListener. Swipes update the arrows and the counter
        // through onPageSelected without notifying it.
        galleryListener.onGalleryPageChange(messageDTO, pageIndex);
    }

    private void updateArrows(int pageIndex) {
        // Requires the adapter created by setDataModel. With 1 page, index 0 hides both arrows.
        // With 3 pages, index 0 shows only the right arrow, index 2 only the left, and index 1
        // both. With 0 pages, index 0 hides the left arrow and leaves the right one unchanged.
        int totalPages = pagerAdapter.getCount();
        if(pageIndex == 0) {
            hideLeftArrow();
            if(pageIndex == totalPages-1) {
                hideRightArrow();
            } else if(totalPages > 0) {
                showRightArrow();
            }
        } else if(pageIndex == totalPages-1) {
            showLeftArrow();
            hideRightArrow();
        } else {
            showLeftArrow();
            showRightArrow();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateArrows(position);
        // The counter is shown 1-based.
        currentItemView.setText(String.valueOf(position + 1));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // The thumbnail is Base64-decoded into a bitmap and used as the placeholder when it
        // decodes. Otherwise any placeholder from an earlier call is kept, and the generic image
        // icon is used only if none was ever set.
        if (thumbnail != null) {
            Bitmap placeHolderBitmap = BitmapUtils.toBitmap(PlatformFactoryLocator.getPlatformFactory().getStringUtils().fromBase64(thumbnail));
            if(placeHolderBitmap != null)
                placeholder = new BitmapDrawable(mView.getResources(), placeHolderBitmap);
        }
        if(placeholder == null)
            placeholder = ContextCompat.getDrawable(mView.getContext(), R.drawable.ic_image_placeholder);
    }

    @Override
    public String getImagePlaceHolderText() {
        return "Attachment Icon";
    }

    @Override
    public void setImageView(String attachmentUrl, String mimeType) {
        try {
            // Loads into the quoted message's attachment preview, not into the pager.
            Glide.with(parentAttachmentView.getContext())
                    .load(attachmentUrl)
                    .thumbnail(0.1f)
                    .placeholder(placeholder)
                    .into(this.parentAttachmentView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns fakeLabel followed by filler "a" characters, or a body longer than 58 characters
     * unchanged when the message has no attachments. A long body with attachments gives a result
     * of length 42, or 52 when the quoted message has attachments. A shorter body adds the
     * body-minus-original length difference plus 14 (quoted attachments), plus 1 (own
     * attachments), or plus 5. If the estimate from getBodyLengthEstimate is 55 or more, the sum
     * is instead 55 minus the original's length. For example, with "Team" and a 30-character body
     * and no attachments, the estimate is 48, giving 4+26+5, a result of 35 characters.
     */
    @NonNull
    private String padBodyText(final String bodyOriginal,
                               String bodyCopy, final String fakeLabel, final boolean flagLong) {
        int length = bodyCopy.length();
        if(length > 58) {
            if(messageDTO.typedDTO.attachment_list != null
                    && messageDTO.typedDTO.attachment_list.size() != 0) {
                StringBuilder bodyStr = new StringBuilder(fakeLabel);
                int deficiency;
                if(messageDTO.enclosed_message.typedDTO.isEmpty(messageDTO.enclosed_message.typedDTO.attachment_list)) {
                    if(messageDTO.typedDTO.attachment_list != null
                            && messageDTO.typedDTO.attachment_list.size() != 0) {
                        deficiency = 52 - fakeLabel.length() - 10;
                    } else {
                        deficiency = 49 - fakeLabel.length();
                    }
                } else {
                    deficiency = 52 - fakeLabel.length();
                }
                int j = 0;
                while (j < deficiency) {
                    bodyStr.append("a");
                    j++;
                }
                bodyCopy = bodyStr.toString();
            }
        } else {
            int deficiency = bodyCopy.length() - bodyOriginal.length();
            if (!messageDTO.enclosed_message.typedDTO.isEmpty(messageDTO.enclosed_message.typedDTO.attachment_list)) {
                deficiency = deficiency + 14;
            } else {
                if (messageDTO.typedDTO.attachment_list != null
                        && messageDTO.typedDTO.attachment_list.size() != 0) {
                    deficiency = deficiency + 1;
                } else {
                    int bodyEstimate = getBodyLengthEstimate(flagLong);
                    if (bodyEstimate >= 55) {
                        deficiency = 55 - bodyOriginal.length();
                    } else {
                        deficiency = deficiency + 5;
                    }
                }
            }
            StringBuilder bodyStr = new StringBuilder(fakeLabel);
            int i = 0;
            while (i < deficiency) {
                bodyStr.append("a");
                i++;
            }
            bodyCopy = bodyStr.toString();
        }
        return bodyCopy;
    }

    /**
     * Returns label followed by filler "a" characters. With attachments on the message, the total
     * comes to 42 characters, or 52 when the quoted message also has attachments. Without
     * attachments, 14 are added when the quoted message has attachments. Otherwise 5 are added, or
     * enough to reach 55 (measured from body) when getBodyLengthEstimate is 55 or more. A negative
     * count appends nothing. For example, "Team" with an estimate of 48 becomes a 9-character
     * label.
     */
    @NonNull
    private String padFakeLabel(final String body,
                                String label,
                                final boolean flagLong) {
        StringBuilder bodyStr = new StringBuilder(label);
        int deficiency;
        if(messageDTO.typedDTO.attachment_list != null
                && messageDTO.typedDTO.attachment_list.size() != 0) {
            if(messageDTO.enclosed_message.typedDTO.isEmpty(messageDTO.enclosed_message.typedDTO.attachment_list)) {
                deficiency = 50 - label.length() - 8;
            } else {
                deficiency = 52 - label.length();
            }
        } else {
            if (messageDTO.enclosed_message.typedDTO.isEmpty(messageDTO.enclosed_message.typedDTO.attachment_list)) {
                int bodyEstimate = getBodyLengthEstimate(flagLong);
                if (bodyEstimate >= 55) {
                    deficiency = 55 - body.length();
                } else {
                    deficiency = 5;
                }
            } else {
                deficiency = 14;
            }
        }
        int j = 0;
        while (j < deficiency) {
            bodyStr.append("a");
            j++;
        }
        label = bodyStr.toString();
        return label;
    }
}
