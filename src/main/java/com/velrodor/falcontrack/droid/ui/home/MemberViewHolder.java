/*
 * Row view for one member in the strip. onCreate finds and tints the row's icons, and the
 * IFollowListItemBindView methods set the name, the state icons, the anchor arrow and the avatar.
 * The avatar takes two steps: loadPlaceHolderImage builds and caches a placeholder drawable, and
 * setImageView starts a Glide load that shows it until the image arrives. addTag decides whether
 * that cache and the member's colour survive a rebind. The colour is stored on the MemberDTO, so
 * the same member keeps the same letter tile.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.content.Context;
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
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.droid.widget.CircularImageView;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.FollowListItemDataBinder;
import com.velrodor.falcontrack.views.IFollowListItemBindView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.MemberDTO;

final class MemberViewHolder extends VanilaRecyclerBindableViewHolder<MemberDTO>
        implements IFollowListItemBindView {

    ImageView arrowView;
    private ImageView followerStateIcon;
    private ImageView followingStateIcon;
    private TextView nameView;
    private CircularImageView avatarView;
    /**
     * Cached placeholder; it is cleared when a different member is bound or the placeholder text
     * changes.
     */
    private Drawable placeHolderDrawable;
    private String imageName;
    // A rebound member keeps its colour and selection state; a different member drops the cached placeholder
    public final void addTag(MemberDTO object) {
        MemberDTO memberDTO = object;
        if(mTag != null && !this.mTag.isEqualsTo(memberDTO)) {
            placeHolderDrawable = null;
        } else if(mTag != null && this.mTag.isEqualsTo(memberDTO)) {
            memberDTO.currentColor = mTag.currentColor;
            memberDTO.isSelected = mTag.isSelected;
            memberDTO.isExpanded = mTag.isExpanded;
        }
        super.addTag(memberDTO);
    }
    MemberViewHolder(View v) {
        super(v , FollowListItemDataBinder.class.getName());
    }



    /**
     * The view fields are set here, not in the constructor, so every other method needs onCreate
     * to have run first. The arrow starts hidden until showAnchor is called.
     */
    protected final void onCreate() {
        super.onCreate();
        arrowView = (ImageView)mView.findViewById(R.id.home_member_list_item_arrow);
        avatarView = (CircularImageView)mView.findViewById(R.id.home_member_list_item_image_view);
        followerStateIcon = (ImageView)mView.findViewById(R.id.home_member_list_item_follower_state_icon);
        followingStateIcon = (ImageView)mView.findViewById(R.id.home_member_list_item_following_state_icon);
        nameView = (TextView)mView.findViewById(R.id.home_member_list_item_text_view);


        Drawable drawable = ((ImageView)mView.findViewById(R.id.home_member_list_item_follower_watermark)).getDrawable();
        Context context = getView().getContext();
        int resId = R.color.color_dfdfdf;
        ViewCompatUtil.setDrawableTintByFix(drawable, context, resId);

        drawable = ((ImageView)mView.findViewById(R.id.home_member_list_item_follower_state_icon)).getDrawable();
        context = getView().getContext();
        resId = R.color.listitem_selected;
        ViewCompatUtil.setDrawableTintByFix(drawable, context, resId);

        drawable = ((ImageView)mView.findViewById(R.id.home_member_list_item_following_watermark)).getDrawable();
        context = getView().getContext();
        resId = R.color.color_cccccc;
        ViewCompatUtil.setDrawableTintByFix(drawable, context, resId);

        drawable = ((ImageView)mView.findViewById(R.id.home_member_list_item_following_state_icon)).getDrawable();
        context = getView().getContext();
        resId = R.color.color_757575;
        ViewCompatUtil.setDrawableTintByFix(drawable, context, resId);
        arrowView.setVisibility(View.INVISIBLE);
    }

    public String getImagePlaceHolderText() {
        // TextUtils.isEmpty treats null and "" alike, so a member with no display name falls back
        // to the mobile number.
        return TextUtils.isEmpty(mTag.member_display_name) ? mTag.member_mobile : mTag.member_display_name;
    }

    /**
     * Only fills placeHolderDrawable; setImageView shows it. thumbnail, mimeType and
     * attachmentSize are not read here.
     */
    public void loadPlaceHolderImage(String thumbnail , String placeholderText , String mimeType , long attachmentSize) {
        if(imageName != null &&  !imageName.equals(placeholderText)) {
            placeHolderDrawable = null;
        }
        imageName = placeholderText;
        Drawable drawable = placeHolderDrawable;
        // With no bound member nothing is built and the cache stays null, so setImageView passes a
        // null placeholder.
        if(mTag != null && drawable == null) {

            if(mTag.member_image_attachment == null) {
                LetterTileProvider letterTileProvider = new LetterTileProvider(
                        getView().getContext());
                int bgColor = mTag.currentColor;
                // Colour 0 means none has been chosen yet. The random pick is written back to
                // mTag, and addTag copies it onto a rebound equal member, so the tile keeps its
                // colour across rebinds.
                bgColor = bgColor == 0 ? letterTileProvider.getRandomColor() : bgColor;
                mTag.currentColor = bgColor;
                float density = avatarView
                        .getResources().getDisplayMetrics().density;
                // 48 density-independent pixels converted to real pixels: at a density of 2.0 the
                // tile is 96 by 96.
                int tileSize = (int) (48 * density);
                Bitmap bitmap = letterTileProvider.getLetterTile(placeholderText,tileSize , tileSize , bgColor);
                drawable = new BitmapDrawable(avatarView.getResources(), bitmap);
                placeHolderDrawable = drawable;
            } else {
                // A member with an image attachment gets the default drawable instead of a letter
                // tile.
                placeHolderDrawable = ContextCompat.getDrawable(avatarView
                        .getContext(), R.drawable.ic_guardian_default);
            }
        }

    }

    public void setImageView(String imageUrl , String mimeType) {
        try {
            // A thumbnail at a tenth of full size is loaded first, and the cached placeholder
            // shows until either image arrives. loadPlaceHolderImage must therefore run first for
            // this member's placeholder to be used.
            Glide.with(avatarView.getContext()).load(imageUrl).thumbnail(0.1f)
                    .placeholder(placeHolderDrawable).into(avatarView);
        } catch(Exception e) {
            // Any exception from the load is printed and dropped, which leaves the avatar as it
            // was.
            e.printStackTrace();
        }

    }

    public void setMemberName(String desiredName) {
        nameView.setText(desiredName);
    }

    public void showAnchor(boolean show) {
        // INVISIBLE, not GONE, keeps the arrow's space so the row does not shift when it toggles.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        arrowView.setVisibility(visibility);
    }

    public void setFollowerStateIcon(int stateIcon, int angle, String color) {
        followerStateIcon.setImageResource(stateIcon);
        // color must be a string that Color.parseColor accepts, such as "#RRGGBB", or it throws
        // IllegalArgumentException; angle is a rotation in degrees.
        ViewCompatUtil.setDrawableTintByFix(followerStateIcon.getDrawable(), Color.parseColor(color));
        followerStateIcon.setRotation(angle);
    }

    public void setFollowingStateIcon(int stateIcon , int angle , String color) {
        followingStateIcon.setImageResource(stateIcon);
        ViewCompatUtil.setDrawableTintByFix(followingStateIcon.getDrawable(), Color.parseColor(color));
        followingStateIcon.setRotation(angle);
    }
}
