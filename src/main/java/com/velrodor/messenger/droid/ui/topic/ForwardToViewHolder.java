/*
 * Binds one row of a forward-to list, where a row is either a selectable item (name, topic icon,
 * selection mark) or a group header with a label and an expand/collapse button. A data binder,
 * identified by the ForwardToListItemDataBinder class name, drives the row through the show/hide
 * and setter methods. The binder switches the row between header and content mode by toggling the
 * two layouts so that exactly one is visible. Clicks on the select button, the content area, the
 * header and the expand button each go to a separate IForwardToListener method with the bound
 * ForwardToListItemModel. The topic icon is loaded in two steps: a default placeholder drawable
 * first, then the image with Glide.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.droid.widget.CircularImageView;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.viewmodel.ForwardToListItemDataBinder;
import com.velrodor.messenger.viewmodel.ForwardToListItemModel;
import com.velrodor.messenger.views.IForwardToListItemBindView;
import com.velrodor.messenger.views.IForwardToListener;

final class ForwardToViewHolder extends VanilaRecyclerBindableViewHolder<ForwardToListItemModel> implements View.OnClickListener, IForwardToListItemBindView {

    ForwardToViewHolder(View view, IForwardToListener listener) {
        super(view, ForwardToListItemDataBinder.class.getName());
        this.listener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        nameView = (TextView) mView.findViewById(R.id.messenger_forward_to_textview_for_name);
        selectButton = (ImageButton) mView.findViewById(R.id.messenger_forward_to_imageview_for_selection);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The select button passes mTag, while the other three handlers read the model
                // back from the row view's tag. Both are read at click time, so they follow
                // rebinding.
                listener.onDataItemClick(mTag);
            }
        });
        contentLayout = (RelativeLayout) mView.findViewById(R.id.messenger_forward_to_list_item_content);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDataItemClick((ForwardToListItemModel) mView.getTag());
            }
        });


        selectedIconLayout = mView.findViewById(R.id.messenger_forward_item_relativelayout_for_selected_icon);

        headerLabelView =  (TextView) mView.findViewById(R.id.messenger_forward_to_list_item_header_label);
        headerLayout =  (RelativeLayout) mView.findViewById(R.id.messenger_forward_to_list_header_content);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHeaderItemClick((ForwardToListItemModel) mView.getTag());
            }
        });

        expandButton =  (ImageButton) mView.findViewById(R.id.messenger_forward_to_expand_collapse_icon);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHeaderExpandCollapseClick((ForwardToListItemModel) mView.getTag());
            }
        });

        // Gives the expand button a grey-tinted copy of the selector drawable once, at creation.
        // setExpandCollapseButtonResId later replaces it for each bind.
        tintImageView(Color.parseColor("#757575"), R.drawable.ic_expand_collapse_selector, expandButton);

        topicIconView = (CircularImageView) mView.findViewById(R.id.messenger_forward_imageview_for_topic_icon);
    }


    @Override
    public void setItemLabel( ISpannableStringBuilder nameBuilder) {
        // Requires the SpannableStringBuilderWrapper implementation of ISpannableStringBuilder;
        // any other implementation fails the cast with a ClassCastException. The text is set as
        // SPANNABLE so the builder's spans are kept.
        nameView.setText(((SpannableStringBuilderWrapper)nameBuilder).mBuilder, TextView.BufferType.SPANNABLE);
    }


    @Override
    public void showContentAndHideHeaderLayout() {
        contentLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
    }

    @Override
    public void setContentSelectedIconColor( String color) {
        // Color.parseColor accepts forms such as "#FF0000" or "#80FF0000" and throws
        // IllegalArgumentException for a string it cannot parse.
        ViewCompatUtil.setDrawableTintByFix(selectButton.getDrawable(), Color.parseColor(color));
    }

    @Override
    public void showSelectionMark() {
        // Setting the pressed, selected and activated states together lets state-based backgrounds
        // on the row show the selection.
        selectedIconLayout.setVisibility(View.VISIBLE);
        mView.setPressed(true);
        mView.setSelected(true);
        mView.setActivated(true);
    }


    @Override
    public void hideSelectionMark() {
        // INVISIBLE, unlike GONE, keeps the mark's space in the layout, so row content does not
        // shift when selection changes.
        selectedIconLayout.setVisibility(View.INVISIBLE);
        mView.setPressed(false);
        mView.setSelected(false);
        mView.setActivated(false);
    }

    @Override
    public void setExpandIconSelected(boolean expand) {
        expandButton.setSelected(expand);
    }

    @Override
    public void setHeaderLabel(ISpannableStringBuilder labelBuilder) {
        headerLabelView.setText(((SpannableStringBuilderWrapper)labelBuilder).mBuilder, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void hideContentAndShowHeaderLayout() {
        contentLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void setExpandCollapseButtonResId(int resId) {
        // The button is made visible again because hideExpandCollapseButton may have hidden it in
        // an earlier bind of this recycled row.
        expandButton.setVisibility(View.VISIBLE);
        expandButton.setImageResource(resId);
        // Replaces the plain image set just above with a tinted copy of the same resource, so the
        // visible icon is always the grey one.
        tintImageView(Color.parseColor("#757575"), resId, expandButton);
    }


    @Override
    public void hideExpandCollapseButton() {
        expandButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Loads a drawable from resources, applies colorValue over its opaque pixels with SRC_ATOP so
     * transparent areas stay transparent, and sets it on the view. For example, with 0xFF757575
     * every visible pixel becomes that grey.
     */
    private static void tintImageView(final int colorValue, final int drawableResId, final ImageView imageView) {
        Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), drawableResId);
        drawable.setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP));
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void addTag( ForwardToListItemModel tag) {
        ForwardToListItemModel model = tag;
        // Stores this holder on the row view under the view_tag_at_index_1 key, separately from
        // the plain view tag that the click handlers read.
        mView.setTag(R.integer.view_tag_at_index_1, this);
        super.addTag(model);
    }

    @Override
    public void onClick(View view) {

    }

    IForwardToListener listener;

    private RelativeLayout selectedIconLayout;
    private TextView nameView;
    private ImageButton selectButton;
    private RelativeLayout contentLayout;
    private TextView headerLabelView;
    private RelativeLayout headerLayout;
    private ImageButton expandButton;

    //groups
    private Drawable placeholderDrawable;
    private CircularImageView topicIconView;

    @Override
    public String getImagePlaceHolderText() {
        // Requires a bound model with a non-null topicDTO; otherwise this throws a
        // NullPointerException.
        return mTag.topicDTO.topic_display_name;
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        placeholderDrawable = ContextCompat.getDrawable(topicIconView.getContext(), R.drawable.ic_group_default);
    }

    /**
     * If no placeholder was prepared, one is created on demand. loadPlaceHolderImage ignores its
     * arguments, so the nulls and -1 are only filler. Glide then shows a 10% thumbnail before the
     * full image, and load errors are only logged.
     */
    @Override
    public void setImageView( final String attachmentUrl, final String mimeType) {
        try {
            if(placeholderDrawable == null) {
                loadPlaceHolderImage(
                        null,
                        null,
                        null,
                        -1);
            }
            Glide.with(topicIconView.getContext())
                    .load(attachmentUrl)
                    .thumbnail(0.1f)
                    .placeholder(placeholderDrawable)
                    .into(topicIconView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
