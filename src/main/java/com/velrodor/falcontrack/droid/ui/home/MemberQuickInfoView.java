/*
 * Shows one member's details in an expandable quick-info panel and passes the panel's taps to an
 * AbstractMemberEventController. showMe stores the MemberDTO in mTag and hands it to the base
 * class binder. The setters declared by IMemberQuickInfoView fill in the name, icons, status texts
 * and location action lists. showMe and hideMe open and close the detail layout with a circular
 * reveal on Lollipop and later, and with plain visibility changes on older devices and in compact
 * mode. The navigateIconShown flag and defaultAvatarHeight keep three layout heights in step while
 * the navigate icon adds 32dp.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.controllers.AbstractMemberEventController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.viewmodel.LocationShareActionModel;
import com.velrodor.falcontrack.viewmodel.MemberQuickInfoViewDataBinder;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

/**
 * View holder for one member's quick-info card. It is the click listener for every tappable child
 * and the item listener for its own popup menus, so each callback branches on a view id or a menu
 * group id.
 */
public class MemberQuickInfoView extends VanilaBindableViewHolder<MemberDTO> implements PopupMenu.OnMenuItemClickListener ,View.OnClickListener, IMemberQuickInfoView {


    /**
     * Looks up and caches every child view once, tints the static icons and registers click
     * listeners. compactType chooses the simple show and hide paths that skip the animation and
     * the arrow on the list row.
     */
    public MemberQuickInfoView(View view, Activity activity, AbstractMemberEventController eventController, boolean compactType) {
        super(view, MemberQuickInfoViewDataBinder.class.getName());
        this.activity = activity;
        this.eventController = eventController;
        // mBinder is built by the base class from the class name given in the super call, so this
        // cast expects that binder type.
        dataBinder = (MemberQuickInfoViewDataBinder)mBinder;
        compactMode = compactType;
        outerLayout  = mView;
        detailLayout = findView(R.id.follower_detail_inner_layout);
        // Screen density converts dp offsets such as the 42dp reveal centre into pixels.
        density = activity.getResources().getDisplayMetrics().density;
        avatarView = findView(R.id.imageView);

        // The show listener has no target views, so at the end of the reveal it changes no
        // visibility. The hide listener sets detailLayout to GONE once the reverse reveal ends.
        showListener = new AnimationVisibilityListener(new View[0], View.VISIBLE, this);
        hideListener = new AnimationVisibilityListener(new View[]{detailLayout}, View.GONE,this);

        nameAndStatusLayout = (RelativeLayout)findView(R.id.member_info_name_and_status_layout);
        memberNameView = (TextView)findView(R.id.member_info_name);
        memberIconView =  (ImageView) findView(R.id.member_info_icon);
        memberStatusView = (TextView)findView(R.id.member_info_status);

        statusIconsLayout = (LinearLayout)findView(R.id.member_info_layout_for_member_icons);
        checkinIconView = (ImageView)findView(R.id.home_member_check_icon);
        ViewCompatUtil.setDrawableTintByFix(checkinIconView.getDrawable(), getView().getContext(), R.color.color_757575);
        chatIconView = (ImageView)findView(R.id.home_member_chat_icon);
        ViewCompatUtil.setDrawableTintByFix(chatIconView.getDrawable(), getView().getContext(), R.color.color_757575);
        blockIconView =  (ImageButton)findView(R.id.home_member_block_icon);
        ViewCompatUtil.setDrawableTintByFix(blockIconView.getDrawable(), getView().getContext(), R.color.color_757575);

        followerHeaderView = (TextView)findView(R.id.member_info_my_location_label);
        myLocationIconView = (ImageView)findView(R.id.member_info_my_location_icon);
        ViewCompatUtil.setDrawableTintByFix(myLocationIconView.getDrawable(), getView().getContext(), R.color.color_dfdfdf);
        myLocationActionIconView = (ImageView)findView(R.id.member_info_my_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(myLocationActionIconView.getDrawable(), getView().getContext(), R.color.listitem_selected);

        myLocationStatusView = (TextView)findView(R.id.member_info_my_location_share_status);
        myLocationActionLayout = (LinearLayout)findView(R.id.member_info_my_location_action_layout);
        myLocationActionLabel = (TextView)findView(R.id.member_info_my_location_action_label);
        myLocationMoreIconView = (ImageView)findView(R.id.member_info_my_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(myLocationMoreIconView.getDrawable(), getView().getContext(), R.color.color_757575);

        followingHeaderView = (TextView)findView(R.id.member_info_member_location_label);
        memberLocationIconView = (ImageView)findView(R.id.member_info_member_location_icon);
        ViewCompatUtil.setDrawableTintByFix(memberLocationIconView.getDrawable(), getView().getContext(), R.color.color_cccccc);
        memberLocationActionIconView =  (ImageView)findView(R.id.member_info_member_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(memberLocationActionIconView.getDrawable(), getView().getContext(), R.color.listitem_selected);
        memberLocationActionLayout = (LinearLayout)findView(R.id. member_info_member_location_action_layout);
        memberLocationActionLabel = (TextView)findView(R.id.member_info_member_location_action_label);
        memberLocationMoreIconView = (ImageView)findView(R.id.member_info_member_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(memberLocationMoreIconView.getDrawable(), getView().getContext(), R.color.color_757575);

        memberLocationStatusView =(TextView)findView(R.id.member_info_member_location_share_status);
        updateTimeView = (TextView)findView(R.id.follower_update_time);
        navigateIconView= (ImageView) findView(R.id.follower_navigate_to_icon);
        ViewCompatUtil.setDrawableTintByFix(navigateIconView.getDrawable(), getView().getContext(), R.color.color_757575);

        memberLocationStatusView.setOnClickListener(this);
        navigateIconView.setOnClickListener(this);
        memberIconView.setOnClickListener(this);
        nameAndStatusLayout.setOnClickListener(this);
        checkinIconView.setOnClickListener(this);
        chatIconView.setOnClickListener(this);
        blockIconView.setOnClickListener(this);
        myLocationActionLayout.setOnClickListener(this);
        memberLocationActionLayout.setOnClickListener(this);
        // Returning false leaves the long click unconsumed, so Android goes on to show the context
        // menu, which the activity (registered just above) now builds.
        myLocationActionLayout.setOnLongClickListener(view1 -> {
            view1.setOnCreateContextMenuListener(MemberQuickInfoView.this.activity);
            return false;
        });

        memberLocationActionLayout.setOnLongClickListener(view1 -> {
            view1.setOnCreateContextMenuListener(MemberQuickInfoView.this.activity);
            return false;
        });
 // The avatar height from the inflated layout is the baseline that restoreLayoutHeights goes back
 // to after the navigate icon has grown the card.
 defaultAvatarHeight = ((FrameLayout.LayoutParams)avatarView.getLayoutParams()).height;
    }

    private View findView(int viewId ) {
        return mView.findViewById(viewId);
    }

    @Override
    public void setMemberName(String memberName) {
        memberNameView.setText(memberName);

    }

    @Override
    public void setMemberStatus(String memberStatus) {
        memberStatusView.setText(memberStatus);
    }

    @Override
    public void addTag(MemberDTO model) {

        if(super.mTag != null && !super.mTag.isEqualsTo(model)) {

            placeholderDrawable = null;
        }
        else if(super.mTag != null && super.mTag.isEqualsTo(model)) {

            model.currentColor = super.mTag.currentColor;
            model.isSelected = super.mTag.isSelected;
            model.isExpanded = super.mTag.isExpanded;
        }

        super.addTag(model);
    }

    /**
     * Falls back to the mobile number when the display name is null or empty. Expects a bound
     * mTag.
     */
    @Override
    public String getImagePlaceHolderText() {
        return TextUtils.isEmpty(super.mTag.member_display_name) ?  super.mTag.member_mobile: super.mTag.member_display_name;
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderText, String mimeType, long attachmentSize) {

        if(this.mTag == null || placeholderDrawable != null) {

            return;
        }

        Drawable drawable = null;

        if(this.mTag.member_image_attachment==null) {

            LetterTileProvider tileProvider = new LetterTileProvider(getView().getContext());
            // A colour of 0 means none has been chosen yet. A random one is picked and stored back
            // on the model, so later rebinds of this member draw the same tile colour.
            int tileColor = this.mTag.currentColor;
            if (tileColor == 0) {

                tileColor = tileProvider.getRandomColor();
            }

            this.mTag.currentColor = tileColor;
            // The tile is 80dp square in pixels. At density 2.0 that is 160 by 160.
            int tileSize = (int) (memberIconView.getResources().getDisplayMetrics().density * 80);
            Bitmap tile = tileProvider.getLetterTile(placeholderText, tileSize, tileSize, tileColor==0 ? tileProvider.getRandomColor() :tileColor);

            drawable = new BitmapDrawable(memberIconView.getResources(), tile);
            placeholderDrawable = drawable;
        }
        else  {

             placeholderDrawable = ContextCompat.getDrawable(memberIconView.getContext(), R.drawable.ic_guardian_default);
        }
    }

    @Override
    public void setImageView(String imageUrl, String mimeType) {

        Glide.with(this.activity.getApplicationContext())
                .load(imageUrl)
                .thumbnail(0.1f)
                .placeholder(placeholderDrawable)
                .into(memberIconView);
    }

    @Override
    public boolean isShown() {
        return detailLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * True while the avatar, detail and outer heights include the extra 32dp for the navigate
     * icon. It keeps that adjustment from being applied or removed twice.
     */
    private boolean navigateIconShown;

    @Override
    public void hideMe() {

        detailLayout.setOnClickListener(null);

        if(navigateIconShown) {

            restoreLayoutHeights();
        }
        navigateIconShown = false;

        if(compactMode) {

            detailLayout.setVisibility(View.GONE);
            return;
        }

        if(mTag == null) {

            return;
        }

        if(mTag.tagList != null) {

            // tagList holds weak references to views tied to this member. Only the first
            // MemberViewHolder found gets its arrow hidden.
            for (Object item : mTag.tagList) {

                IWeakReference next = (IWeakReference) item;
                if (next.get() instanceof MemberViewHolder) {

                    ((MemberViewHolder) next.get()).arrowView.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }

        // The reverse reveal runs only while the card is visible on Lollipop or later. In every
        // other case the whole outer card is hidden at once.
        if (outerLayout.getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // get the center for the clipping circle
            int cx = (int) (avatarView.getLeft() + (26 * density + 16 * density));
            int cy = avatarView.getBottom();

            // get the final radius for the clipping circle
            int finalRadius = (int) Math.hypot(avatarView.getWidth(), avatarView.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(
                    detailLayout, cx, cy,(float)finalRadius, 0f);

            anim.setDuration(200);
            // The listener sets detailLayout to GONE when the 200 ms shrink ends. If
            // navigateIconShown was set again during the animation, the listener also removes the
            // extra 32dp.
            anim.addListener(hideListener);

            // start the animation
            anim.start();
        }
        else {

            outerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMe(MemberDTO model) {

        if(navigateIconShown) {

            restoreLayoutHeights();
        }
        navigateIconShown = false;

        if(!compactMode) {

            // consume clicks on the detail layout
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                }
            });

            if(model.tagList != null) {

                for (Object item : model.tagList) {

                    IWeakReference next = (IWeakReference) item;
                    if(next.get() instanceof MemberViewHolder) {

                        ((MemberViewHolder)next.get()).arrowView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            // Raising the card above its siblings keeps the growing reveal from being drawn under
            // neighbouring views.
            this.outerLayout.bringToFront();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)detailLayout.getLayoutParams();
                // The detail layout takes the avatar's current height, so the reveal covers the
                // same area as the avatar.
                lp.height = avatarView.getHeight();
                detailLayout.setLayoutParams(lp);

                detailLayout.setVisibility(View.VISIBLE);
                detailLayout.requestFocus();

                int cx, cy;

                cx = (int) (avatarView.getLeft() + (26 * density + 16 * density));
                cy = avatarView.getBottom();

                // get the final radius for the clipping circle
                int finalRadius = (int) Math.hypot(avatarView.getWidth(), avatarView.getHeight());

                // create the animator for this view (the start radius is zero)
                Animator anim = ViewAnimationUtils.createCircularReveal(detailLayout, cx, cy, 0f ,(float)finalRadius);

                anim.setDuration(300);
                anim.addListener(showListener);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.start();

            } else {

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)detailLayout.getLayoutParams();
                lp.height = avatarView.getHeight();
                detailLayout.setLayoutParams(lp);

                this.outerLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                detailLayout.requestFocus();
            }
        }
        else {

            detailLayout.setVisibility(View.VISIBLE);
        }

        // mTag is assigned directly, without the state carry-over that addTag does. Clearing the
        // placeholder makes the next loadPlaceHolderImage build one for this model.
        this.mTag = model;
        placeholderDrawable = null;
        try {

            // Errors from the binder are printed and otherwise ignored, so the panel stays open
            // with whatever fields were set before the failure.
            super.mBinder.onBind(model);

        } catch (VanilaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBlockButtonColor(String colorHex) {
        // Color.parseColor expects a colour string such as "#RRGGBB" and throws
        // IllegalArgumentException otherwise. The button is made visible as well as tinted.
        ViewCompatUtil.setDrawableTintByFix(blockIconView.getDrawable(), Color.parseColor(colorHex));
        blockIconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockButton() {
        blockIconView.setVisibility(View.GONE);
    }

    @Override
    public void showBlockButton() {
        blockIconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideChatButton() {
        chatIconView.setVisibility(View.GONE);
    }

    @Override
    public void showChatButton() {
        chatIconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideStatusIcons() {
        statusIconsLayout.setVisibility(View.GONE);
    }

    @Override
    public void showStatusIcons() {
        statusIconsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCheckinIcon() {
        checkinIconView.setVisibility(View.GONE);
    }

    @Override
    public void showCheckinIcon() {
        checkinIconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setFollowerHeaderLabel(String title) {
        followerHeaderView.setText(title);
    }

    @Override
    public void setFollowingHeaderLabel(String title) {
        followingHeaderView.setText(title);
    }

    @Override
    public void setFollowerStateIcon(int iconResId, int rotation, String iconColorHex, boolean iconHasColor) {

        if(iconHasColor) {

            myLocationActionIconView.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(myLocationIconView.getDrawable(),Color.parseColor(iconColorHex));
            myLocationIconView.setRotation(rotation);

        }
        else {

            ViewCompatUtil.setDrawableTintByFix(myLocationIconView.getDrawable(),Color.parseColor("#dddddd"));
            myLocationActionIconView.setVisibility(View.VISIBLE);
            myLocationActionIconView.setImageResource(iconResId);
            ViewCompatUtil.setDrawableTintByFix(myLocationActionIconView.getDrawable(),Color.parseColor(iconColorHex));
            myLocationActionIconView.setRotation(rotation);
        }
    }

    @Override
    public void setFollowingStateIcon(int iconResId, int rotation, String iconColorHex, boolean iconHasColor) {


        if(iconHasColor) {

            memberLocationActionIconView.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(memberLocationIconView.getDrawable(),Color.parseColor(iconColorHex));
            memberLocationIconView.setRotation(rotation);
        }
        else {

            ViewCompatUtil.setDrawableTintByFix(memberLocationIconView.getDrawable(),Color.parseColor("#cccccc"));
            memberLocationActionIconView.setVisibility(View.VISIBLE);
            memberLocationActionIconView.setImageResource(iconResId);
            ViewCompatUtil.setDrawableTintByFix(memberLocationActionIconView.getDrawable(),Color.parseColor(iconColorHex));
            memberLocationActionIconView.setRotation(rotation);
        }
    }

    /**
     * Kept so a tap on the my-location action row can open a menu of these actions.
     */
    private IGenericList<LocationShareActionModel> followerActions;

    @Override
    public void setFollowerButtonList(IGenericList<LocationShareActionModel> buttonList) {

        this.followerActions = buttonList;
        this.myLocationActionLabel.setText(buttonList.get(0).label);

        if(followerActions.size() == 1) {

            myLocationMoreIconView.setVisibility(View.GONE);
        }
        else {

            myLocationMoreIconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Kept so a tap on the member-location action row can open a menu of these actions.
     */
    private IGenericList<LocationShareActionModel> followingActions;

    @Override
    public void setFollowingButtonList(IGenericList<LocationShareActionModel> buttonList) {

        this.followingActions = buttonList;
        this.memberLocationActionLabel.setText(buttonList.get(0).label);

        if(followingActions.size() == 1) {

            memberLocationMoreIconView.setVisibility(View.GONE);
        }
        else {

            memberLocationMoreIconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setFollowerStatusMessage(ISpannableStringBuilder ssb, int fsStatus) {
        myLocationStatusView.setText(((SpannableStringBuilderWrapper)ssb).mBuilder);
    }

    @Override
    public void setFollowingStatusMessage(ISpannableStringBuilder ssb, String updateTime, int fgStatus) {

        if(ssb ==null || ssb.length() ==0) {

            memberLocationStatusView.setVisibility(View.GONE);
            if(updateTime==null || updateTime.length() ==0) {

                updateTimeView.setVisibility(View.GONE);
                return;
            }
        }
        else {

            memberLocationStatusView.setVisibility(View.VISIBLE);
            if(updateTime!=null && updateTime.length() >0) {

                updateTimeView.setVisibility(View.VISIBLE);
                updateTimeView.setText(updateTime);

            }
            else {

                updateTimeView.setVisibility(View.GONE);
            }

            memberLocationStatusView.setText(((SpannableStringBuilderWrapper)ssb).mBuilder);
        }
    }

    @Override
    public void loadGeoAddress(LocationDTO locationModel) {

        locationModel.geoAddress = MapUtils.getGeoAddress(mView.getContext(), locationModel.latitude, locationModel.longitude);
    }

    /**
     * Adds the signed delta to the current avatar, detail and outer heights. Because each change
     * is relative, every increase must be matched by an equal decrease or a restore, which the
     * navigateIconShown checks enforce.
     */
    private void adjustLayoutHeights(int heightToAdust) {
        FrameLayout.LayoutParams lp   = (FrameLayout.LayoutParams)avatarView.getLayoutParams();
        lp.height = lp.height + heightToAdust;
        avatarView.setLayoutParams(lp);
        lp   = (FrameLayout.LayoutParams)detailLayout.getLayoutParams();
        lp.height = lp.height + heightToAdust;
        detailLayout.setLayoutParams(lp);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)outerLayout.getLayoutParams();
        rlp.height = rlp.height + heightToAdust;
        outerLayout.setLayoutParams(rlp);
    }

    /**
     * Sets all three heights back to the avatar height captured in the constructor, whatever
     * adjustments were made before.
     */
    private void restoreLayoutHeights() {
        FrameLayout.LayoutParams lp   = (FrameLayout.LayoutParams)avatarView.getLayoutParams();
        lp.height = defaultAvatarHeight;
        avatarView.setLayoutParams(lp);
        lp   = (FrameLayout.LayoutParams)detailLayout.getLayoutParams();
        lp.height = defaultAvatarHeight;
        detailLayout.setLayoutParams(lp);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)outerLayout.getLayoutParams();
        rlp.height = defaultAvatarHeight;
        outerLayout.setLayoutParams(rlp);
    }

    /**
     * Makes the detail layout as tall as the avatar and flattens the card with no elevation and a
     * transparent background over a white root. Expects follower_detail_inner_layout to be a
     * CardView.
     */
    public void fixCardViewLayoutParams() {

        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams)avatarView.getLayoutParams();
        FrameLayout.LayoutParams detailParams   = (FrameLayout.LayoutParams)detailLayout.getLayoutParams();
        detailParams.height = avatarParams.height;
        detailLayout.setLayoutParams(detailParams);
        mView.setBackgroundColor(Color.WHITE);
        ((CardView)findView(R.id.follower_detail_inner_layout)).setCardElevation(0f);
        ((CardView)findView(R.id.follower_detail_inner_layout)).setCardBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void hideViewOnMapLabel() {

    }

    @Override
    public void showViewOnMapLabel() {

    }

    @Override
    public void showNavigateToIcon() {

        navigateIconView.setVisibility(View.VISIBLE);

        if(!navigateIconShown) {

            int heightToAdust = (int) (32 * memberIconView.getResources().getDisplayMetrics().density);

            adjustLayoutHeights(heightToAdust);
        }

        navigateIconShown = true;
    }

    @Override
    public void hideNavigateToIcon() {

        navigateIconView.setVisibility(View.GONE);

        if(navigateIconShown) {

            int heightToAdust = (int) (32 * navigateIconView.getResources().getDisplayMetrics().density);

            adjustLayoutHeights(-heightToAdust);
        }

        navigateIconShown = false;
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.member_info_my_location_action_layout: {

                // followerActions must have been set through setFollowerButtonList before the row
                // can be tapped.
                if(followerActions .size() == 1) {

                    eventController.onResolveMyLocationSingleActionClick(mTag);
                    break;
                }

                // The popup is anchored at the more icon, so it opens next to the arrow the user
                // sees.
                showActionMenu(followerActions, myLocationMoreIconView);
                break;
            }
            case R.id.member_info_member_location_action_layout: {

                if(followingActions .size() == 1) {

                    eventController.onResolveMemberLocationSingleActionClick(mTag);
                    break;
                }

                showActionMenu(followingActions, memberLocationMoreIconView);
                break;
            }
            case R.id.member_info_name_and_status_layout: {

                this.eventController.onMemberQuickInfoInfoIconClick(mTag);
                break;
            }
            case R.id.member_info_icon: {
                eventController.onMemberQuickInfoImageClick(mTag);
                break;
            }
            case R.id.home_member_block_icon: {
                eventController.onMemberQuickInfoBlockButtonClick(mTag);
                break;
            }
            case R.id.home_member_check_icon: {
                eventController.onMemberQuickInfoCheckInIconClick(mTag);
                break;
            }
            case R.id.home_member_chat_icon: {
                eventController.onMemberQuickInfoChatIconClick(mTag);
                break;
            }
            case R.id.home_member_resend_icon: {
                eventController.onMemberQuickInfoResendButtonClick(0);
                break;
            }
            case R.id.follower_navigate_to_icon: {
                eventController.onMemberQuickInfoNavigateToIconClick(mTag);
                break;
            }
        }
    }

    /**
     * Each menu item takes the action's actionId as its group id and its list position as its item
     * id. onMenuItemClick then dispatches on the group id alone.
     */
    private void showActionMenu(IGenericList<LocationShareActionModel> buttonList,View view) {
        PopupMenu  popupMenu = new PopupMenu(this.activity, view);
        Menu menu = popupMenu.getMenu();
        int itemCount = 0;
        for(LocationShareActionModel model : buttonList) {
            menu.add(model.actionId, itemCount, 0, model.label);
            itemCount++;
        }
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getGroupId()) {
            case LocationShareActionModel.ACTION_MY_LOCATION_CANCEL:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_CANCEL: {
                this.eventController.onMemberQuickInfoCancelButtonClick(mTag, item.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_ACCEPT:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_ACCEPT: {
                this.eventController.onMemberQuickInfoAcceptButtonClick(mTag, item.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_REJECT:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REJECT: {
                this.eventController.onMemberQuickInfoRejectButtonClick(mTag, item.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_REMOVE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REMOVE: {
                this.eventController.onMemberQuickInfoDeleteIconClick(mTag, item.getGroupId());
                break;
            }

            case LocationShareActionModel.ACTION_MY_LOCATION_UNSUBSCRIBE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_UNSUBSCRIBE: {
                this.eventController.onMemberQuickInfoUnsubscribeClick(mTag, item.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_SUBSCRIBE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_SUBSCRIBE: {
                // Subscribe is the only callback that also receives this view.
                this.eventController.onMemberQuickInfoSubscribeClick(this, mTag, item.getGroupId());
                break;
            }
        }

        // Returning false reports the click as not consumed.
        return false;
    }


    private final Activity activity;
    private final boolean compactMode;
    /**
     * Cached placeholder for the bound member; null means loadPlaceHolderImage should build one.
     */
    private Drawable placeholderDrawable;

    /**
     * The holder's root view, whose height and visibility frame the whole card.
     */
    private View outerLayout;
    private View detailLayout;
    private View avatarView;
    private float density;
    private AnimationVisibilityListener showListener;
    private AnimationVisibilityListener hideListener;

    private RelativeLayout nameAndStatusLayout;
    private TextView memberNameView;
    private ImageView memberIconView;
    private TextView memberStatusView;
    private LinearLayout statusIconsLayout;
    private ImageView checkinIconView;
    private ImageView chatIconView;
    private ImageButton blockIconView;
    private TextView followerHeaderView;
    private ImageView myLocationIconView;
    private ImageView myLocationActionIconView;
    private TextView myLocationStatusView;
    private LinearLayout myLocationActionLayout;
    private TextView myLocationActionLabel;
    private ImageView myLocationMoreIconView;
    private TextView followingHeaderView;
    private ImageView memberLocationIconView;
    private ImageView memberLocationActionIconView;
    private LinearLayout memberLocationActionLayout;
    private TextView memberLocationActionLabel;
    private ImageView memberLocationMoreIconView;
    private TextView memberLocationStatusView;
    private TextView updateTimeView;
    private ImageView navigateIconView;


    private final AbstractMemberEventController eventController;
    private MemberQuickInfoViewDataBinder dataBinder;

    /**
     * Avatar height as first inflated; the value restoreLayoutHeights returns the three layouts
     * to.
     */
    private int defaultAvatarHeight;

    /**
     * Runs the end-of-animation work for a reveal. It can set a visibility on its target views and
     * undo the navigate-icon height when a panel is closed.
     */
    private static final class AnimationVisibilityListener implements Animator.AnimatorListener {

        private View[] targetViews;
        private int targetVisibility;
        private MemberQuickInfoView owner;

        AnimationVisibilityListener(View targetViews[], int visibility, MemberQuickInfoView owner) {

            this.targetViews = targetViews;
            this.targetVisibility = visibility;
            this.owner = owner;
        }
        /**
         * Applies the target visibility to each non-null view. When hiding, it also removes the
         * extra 32dp if the navigate icon had grown the card, and clears the flag first so the
         * height is reduced only once.
         */
        public final void onAnimationEnd(Animator trackingAnimation) {

            if(targetViews!=null && targetViews.length !=0) {

                for (View next : targetViews) {
                    if(next !=null) {

                        next.setVisibility(targetVisibility);
                        if(targetVisibility == View.GONE && owner.navigateIconShown) {

                            owner.navigateIconShown = false;
                            int heightToAdust = (int) (32 * next.getResources().getDisplayMetrics().density);

                            owner.adjustLayoutHeights(-heightToAdust);
                        }
                    }
                }
            }
        }
        public void onAnimationStart(Animator animator) {

        }
        /**
         * A cancelled animation leaves visibility as it is. When hiding, it still removes any
         * extra navigate-icon height, so the card heights stay consistent.
         */
        public void onAnimationCancel(Animator animator) {

            if(targetViews!=null && targetViews.length !=0) {

                for (View next : targetViews) {

                    if(next !=null) {

                        if(targetVisibility == View.GONE) {

                            if(owner.navigateIconShown) {

                                owner.navigateIconShown = false;
                                int heightToAdust = (int) (32 * next.getResources().getDisplayMetrics().density);

                                owner.adjustLayoutHeights(-heightToAdust);
                            }
                        }
                    }
                }
            }
        }

        public void onAnimationRepeat(Animator animator) {

        }
    }


}
