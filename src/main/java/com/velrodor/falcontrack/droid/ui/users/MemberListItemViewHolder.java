/*
 * Shows one member as a list row with a round icon, name, email, mobile and an optional selection
 * mark. When a new MemberDTO arrives, addTag keeps the earlier object's colour, selection and
 * expansion flags if isEqualsTo matches it; if not, it drops the cached placeholder.
 * loadPlaceHolderImage builds and caches that placeholder, either a letter tile or a default
 * drawable. setImageView then loads the picture through Glide over the placeholder, so the
 * placeholder must be loaded first to appear. The text and selection setters write into views
 * found once in the constructor.
 */
package com.velrodor.falcontrack.droid.ui.users;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.droid.widget.CircularImageView;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.MemberListItemDataBinder;
import com.velrodor.falcontrack.views.IMemberListItemBindView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.MemberDTO;

/**
 * Row in a member list. mTag always holds a MemberDTO.
 */
final class MemberListItemViewHolder extends VanilaRecyclerBindableViewHolder<MemberDTO> implements IMemberListItemBindView {
    private CircularImageView iconView;
    /**
     * Cached icon placeholder; null means the next loadPlaceHolderImage call rebuilds it. It is
     * cleared when the member or the placeholder text changes.
     */
    private Drawable placeholderDrawable;
    private ImageView selectionIconView;
    /**
     * Text the cached placeholder was built from, checked on each loadPlaceHolderImage call to see
     * whether the cache is stale.
     */
    private String placeholderName;
    private TextView nameView;
    private TextView emailView;
    private TextView mobileView;

    @Override
    public void addTag(MemberDTO memberObject) {
        MemberDTO memberDTO = memberObject;
        // When no member is attached yet, neither branch runs and the DTO is stored as it is.
        if(mTag != null && !mTag.isEqualsTo(memberDTO)) {
            placeholderDrawable = null;
        } else if(mTag != null && mTag.isEqualsTo(memberDTO)) {
            // The same member arriving as a new object gets the old view state copied over, so a
            // refresh keeps the tile colour, selection and expanded state.
            memberDTO.currentColor = mTag.currentColor;
            memberDTO.isSelected = mTag.isSelected;
            memberDTO.isExpanded = mTag.isExpanded;
        }
        super.addTag(memberDTO);
    }

    MemberListItemViewHolder(View view) {
        super(view, MemberListItemDataBinder.class.getName());
        // Views are looked up once here, and every later bind reuses them.
        this.iconView =  (CircularImageView) this.mView.findViewById(R.id.messenger_member_imageview_for_icon);
        this.nameView =  (TextView) this.mView.findViewById(R.id.messenger_member_textview_for_name);
        this.emailView =  (TextView) this.mView.findViewById(R.id.messenger_member_textview_for_email);
        this.mobileView =  (TextView) this.mView.findViewById(R.id.messenger_member_textview_for_mobile);
        this.selectionIconView =  (ImageView) this.mView.findViewById(R.id.messenger_member_imageview_for_selection);

    }

    @Override
    public String getImagePlaceHolderText() {
        // TextUtils.isEmpty is true for both null and "", so a member without a display name gets
        // a tile built from the mobile number.
        if(TextUtils.isEmpty(mTag.member_display_name)) {
            return mTag.member_mobile;
        } else {
            return mTag.member_display_name;
        }
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderText, String mimeType, long attachmentSize) {
        // For example, switching the text from "Ann" to "Bob" drops the cached tile so the new
        // letter gets drawn.
        if(placeholderName != null && !placeholderName.equals(placeholderText)) {
            placeholderDrawable = null;
        }
        placeholderName = placeholderText;

        // Nothing is rebuilt when no member is attached or a placeholder is already cached.
        if(mTag == null || placeholderDrawable != null) {
            return;
        }

        if(mTag.member_image_attachment == null) {
            LetterTileProvider letterTileProvider =
                    new LetterTileProvider(getView().getContext());
            // Colour 0 means "not assigned". The random colour is written back to mTag,
            // so a rebuild for the same member keeps the same colour.
            int currentTileColor = mTag.currentColor;
            float logicalDensity = iconView.getResources().getDisplayMetrics().density;
            // Converts 48dp to pixels; a density of 2.0 gives a 96 by 96 tile.
            int tileSize = (int) (48 * logicalDensity);
            if (currentTileColor == 0) {
                currentTileColor = letterTileProvider.getRandomColor();
                mTag.currentColor = currentTileColor;
            }
            Bitmap bm = letterTileProvider.getLetterTile(placeholderText, tileSize, tileSize, currentTileColor);
            placeholderDrawable = new BitmapDrawable(iconView.getResources(), bm);
        } else {
            // A member with an image attachment shows the default drawable while the real image
            // loads.
            placeholderDrawable = ContextCompat.getDrawable(iconView.getContext(), R.drawable.ic_guardian_default);
        }
    }

    @Override
    public void setImageView(String imageUrl, String s2) {
        try {
            // Glide first shows a copy at a tenth of full size and shows placeholderDrawable until
            // anything arrives. Any exception is printed and swallowed, so a failed load leaves
            // the row in place.
            Glide
                    .with(iconView.getContext())
                    .load(imageUrl)
                    .thumbnail(0.1f)
                    .placeholder(placeholderDrawable)
                    .into(iconView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setName(ISpannableStringBuilder name) {
        // The cast needs the SpannableStringBuilderWrapper implementation. Its inner builder is
        // set as SPANNABLE so the spans stay active.
        this.nameView.setText(((SpannableStringBuilderWrapper) name).mBuilder, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setEmail(String email) {
        this.emailView.setText(email);
    }

    @Override
    public void setMobile(String mobile) {
        this.mobileView.setText(mobile);
    }

    @Override
    public void setSelectedIcon(int iconResId) {
        this.selectionIconView.setVisibility(View.VISIBLE);
        this.selectionIconView.setImageResource(iconResId);
        // The tint comes after setImageResource because it targets the drawable that call just
        // installed.
        ViewCompatUtil.setDrawableTintByFix(this.selectionIconView.getDrawable(), Color.parseColor("#07B693"));
    }

    @Override
    public void hideSelectedIcon() {
        // GONE also gives the icon's space back to the row.
        this.selectionIconView.setVisibility(View.GONE);
    }
}
