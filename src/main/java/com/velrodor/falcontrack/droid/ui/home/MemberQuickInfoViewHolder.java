/*
 * Binds one member's quick-info row. A binder named after MemberQuickInfoDialogViewDataBinder
 * drives it through the IMemberRequestDialogView setters, which fill in the name, status, avatar,
 * status icons and two location-sharing sections: one for the user's own location and one for the
 * member's. Clicks on the row's views and on the popup menu of sharing actions become calls on the
 * AbstractMemberEventController, which receives the bound MemberDTO held in mTag.
 * setFollowerButtonList and setFollowingButtonList must run before their layouts are clicked,
 * because onClick reads those lists' sizes to choose between one direct action and a popup menu.
 * The avatar placeholder is built once per bound member and cached until a different member is
 * bound or showMe clears it.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.controllers.AbstractMemberEventController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.LocationShareActionModel;
import com.velrodor.falcontrack.viewmodel.MemberQuickInfoDialogViewDataBinder;
import com.velrodor.falcontrack.views.IMemberRequestDialogView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

final class MemberQuickInfoViewHolder extends VanilaBindableViewHolder<MemberDTO>
        implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, IMemberRequestDialogView {

    private Activity activity;
    private AbstractMemberEventController eventController;
    private TextView nameText;
    private TextView statusText;
    private ImageView iconView;
    private RelativeLayout nameAndStatusLayout;
    private LinearLayout iconsLayout;
    private ImageView checkIcon;
    private ImageView chatIcon;
    private ImageButton blockIcon;
    /**
     * Cached avatar placeholder for the bound member. Null means the next loadPlaceHolderImage
     * call rebuilds it, which is how addTag and showMe force a new one.
     */
    private Drawable placeholderDrawable;
    private TextView myLocationLabel;
    private ImageView myLocationIcon;
    private ImageView myLocationActionIcon;
    private TextView myLocationShareStatus;
    private LinearLayout myLocationActionLayout;
    private TextView myLocationActionLabel;
    private ImageView myLocationMoreIcon;
    private TextView memberLocationLabel;
    private ImageView memberLocationIcon;
    private ImageView memberLocationActionIcon;
    private TextView memberLocationShareStatus;
    private LinearLayout memberLocationActionLayout;
    private TextView memberLocationActionLabel;
    private ImageView memberLocationMoreIcon;
    /**
     * Sharing actions for the user's own location. The first entry's label is shown on the action
     * layout, and the whole list feeds the popup menu when it has more than one entry.
     */
    private IGenericList<LocationShareActionModel> myLocationActions;
    /**
     * Sharing actions for the member's location, used the same way as myLocationActions for the
     * member-location section.
     */
    private IGenericList<LocationShareActionModel> memberLocationActions;

    /**
     * When the incoming member differs from the bound one by isEqualsTo, the cached placeholder is
     * dropped so a tile is built for the new member. When it matches, the UI-only fields are
     * copied onto the incoming object, so rebinding a refreshed copy keeps its state. With no
     * member bound yet, neither branch runs.
     */
    @Override
    public void addTag(MemberDTO obj) {
        MemberDTO newMember = obj;
        if (mTag != null && !mTag.isEqualsTo(newMember)) {
            this.placeholderDrawable = null;
        } else if (mTag != null && mTag.isEqualsTo(newMember)) {
            // Copying currentColor keeps the avatar stable, because loadPlaceHolderImage picks a
            // random colour only when the colour is 0. For example, a member first drawn in colour
            // X still gets X after a data refresh rather than a new random colour.
            newMember.currentColor = mTag.currentColor;
            newMember.isSelected = mTag.isSelected;
            newMember.isExpanded = mTag.isExpanded;
        }
        super.addTag(newMember);
    }

    /**
     * Looks up every child view once and tints the fixed icons with set colours. Registers this
     * holder as the click listener for the avatar, the name area, the status icons, both action
     * layouts and the member share-status text.
     */
    MemberQuickInfoViewHolder(View view, Activity activity, AbstractMemberEventController eventListener) {
        super(view, MemberQuickInfoDialogViewDataBinder.class.getName());
        this.activity = activity;
        this.eventController = eventListener;
        this.nameAndStatusLayout = (RelativeLayout)findViewFromId(R.id.member_info_name_and_status_layout);
        this.nameText = (TextView)findViewFromId(R.id.member_info_name);
        this.iconView = (ImageView)findViewFromId(R.id.member_info_icon);
        this.statusText = (TextView)findViewFromId(R.id.member_info_status);
        this.iconsLayout = (LinearLayout)findViewFromId(R.id.member_info_layout_for_member_icons);
        this.checkIcon = (ImageView)findViewFromId(R.id.home_member_check_icon);
        ViewCompatUtil.setDrawableTintByFix(this.checkIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        this.chatIcon = (ImageView)findViewFromId(R.id.home_member_chat_icon);
        ViewCompatUtil.setDrawableTintByFix(this.chatIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        this.blockIcon = (ImageButton)findViewFromId(R.id.home_member_block_icon);
        ViewCompatUtil.setDrawableTintByFix(this.blockIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        this.myLocationLabel = (TextView)findViewFromId(R.id.member_info_my_location_label);
        this.myLocationIcon = (ImageView) findViewFromId(R.id.member_info_my_location_icon);
        ViewCompatUtil.setDrawableTintByFix(this.myLocationIcon.getDrawable(), getView().getContext(), R.color.color_dfdfdf);
        this.myLocationActionIcon = (ImageView)findViewFromId(R.id.member_info_my_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(this.myLocationActionIcon.getDrawable(), getView().getContext(), R.color.listitem_selected);
        this.myLocationShareStatus = (TextView)findViewFromId(R.id.member_info_my_location_share_status);
        this.myLocationActionLayout = (LinearLayout) findViewFromId(R.id.member_info_my_location_action_layout);
        this.myLocationActionLabel = (TextView)findViewFromId(R.id.member_info_my_location_action_label);
        this.myLocationMoreIcon = (ImageView)findViewFromId(R.id.member_info_my_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(this.myLocationMoreIcon.getDrawable(), getView().getContext(), R.color.color_757575);

        this.memberLocationLabel = (TextView)findViewFromId(R.id.member_info_member_location_label);
        this.memberLocationIcon = (ImageView) findViewFromId(R.id.member_info_member_location_icon);
        ViewCompatUtil.setDrawableTintByFix(this.memberLocationIcon.getDrawable(), getView().getContext(), R.color.color_cccccc);
        this.memberLocationActionIcon = (ImageView)findViewFromId(R.id.member_info_member_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(this.memberLocationActionIcon.getDrawable(), getView().getContext(), R.color.listitem_selected);
        this.memberLocationActionLayout = (LinearLayout) findViewFromId(R.id.member_info_member_location_action_layout);
        this.memberLocationActionLabel = (TextView)findViewFromId(R.id.member_info_member_location_action_label);
        this.memberLocationMoreIcon = (ImageView)findViewFromId(R.id.member_info_member_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(this.memberLocationMoreIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        this.memberLocationShareStatus = (TextView)findViewFromId(R.id.member_info_member_location_share_status);

        this.memberLocationShareStatus.setOnClickListener(this);

        this.iconView.setOnClickListener(this);
        this.nameAndStatusLayout.setOnClickListener(this);
        this.checkIcon.setOnClickListener(this);
        this.chatIcon.setOnClickListener(this);
        this.blockIcon.setOnClickListener(this);
        this.myLocationActionLayout.setOnClickListener(this);
        this.memberLocationActionLayout.setOnClickListener(this);
        // The activity is made the view's context-menu creator, and false is returned so the long
        // click is not consumed. The framework then goes on to show the context menu, which the
        // activity builds.
        this.myLocationActionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                v.setOnCreateContextMenuListener(MemberQuickInfoViewHolder.this.activity);
                return false;
            }
        });
        this.memberLocationActionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                v.setOnCreateContextMenuListener(MemberQuickInfoViewHolder.this.activity);
                return false;
            }
        });
    }

    /**
     * Searches only inside this row's root view, so the same ids in other rows are never picked
     * up.
     */
    private View findViewFromId(int refId) {
        return this.mView.findViewById(refId);
    }

    @Override
    public void setMemberName(String memberName) {
        this.nameText.setText(memberName);
    }

    @Override
    public void setMemberStatus(String status) {
        this.statusText.setText(status);
    }

    /**
     * Falls back to the mobile number when the display name is null or empty. mTag is read without
     * a null check, so a member must be bound first.
     */
    @Override
    public String getImagePlaceHolderText() {
        if (TextUtils.isEmpty(this.mTag.member_display_name)) {
            return mTag.member_mobile;
        }
        return this.mTag.member_display_name;
    }
    /**
     * Of the arguments, only placeholderText is used, and a drawable is built only when a member
     * is bound and none is cached. A member without an image attachment gets a letter tile of
     * placeholderText in the member's colour. A member with an attachment gets the default
     * drawable, shown while Glide loads the real image.
     */
    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderText, String mimeType, long attachmentSize) {
        if (this.mTag != null && this.placeholderDrawable == null) {
            if (this.mTag.member_image_attachment == null) {
                LetterTileProvider tileProvider = new LetterTileProvider(getView().getContext());
                // A colour of 0 means none has been chosen yet. The random pick is written back
                // into the member so that later rebuilds and addTag reuse it.
                int color = this.mTag.currentColor;
                if (color == 0) {
                    color = tileProvider.getRandomColor();
                }
                this.mTag.currentColor = color;
                // The tile side is 80 dp converted to pixels. For example, density 2.0 gives a 160
                // x 160 px tile; fractions are cut off by the int cast.
                int sizePx = (int)(80.0f*this.iconView.getResources().getDisplayMetrics().density);
                Bitmap letterTile = tileProvider.getLetterTile(placeholderText, sizePx, sizePx,
                        color != 0 ? color : tileProvider.getRandomColor());

                this.placeholderDrawable = new BitmapDrawable(this.iconView.getResources(), letterTile);
            } else {
                this.placeholderDrawable =
                        ContextCompat.getDrawable(this.iconView.getContext(), R.drawable.ic_guardian_default);
            }
        }
    }

    /**
     * Glide first shows a thumbnail at 10% of the target size and the cached placeholder until the
     * full image arrives. The application context ties the load to the application's lifetime
     * rather than the activity's. loadPlaceHolderImage should run before this, or no placeholder
     * is shown.
     */
    @Override
    public void setImageView(String imageUrl, String mimeType) {
        Glide.with(this.activity.getApplicationContext()).load(imageUrl).thumbnail(0.1f).placeholder(this.placeholderDrawable).into(this.iconView);
    }

    @Override
    public boolean isShown() {
        return this.mView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideMe() {
        this.mView.setVisibility(View.GONE);
    }

    /**
     * Rebinds directly: sets mTag, clears the cached placeholder so the avatar is rebuilt, and
     * lets the binder refill every view through this holder's setters. A binder failure is printed
     * and otherwise ignored.
     */
    @Override
    public void showMe(MemberDTO member) {
        this.mTag = member;
        this.placeholderDrawable = null;
        try {
            this.mBinder.onBind(member);
        } catch (VanilaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for anything it cannot parse. Setting a colour also makes the
     * button visible.
     */
    @Override
    public void setBlockButtonColor(String colorString) {
        ViewCompatUtil.setDrawableTintByFix(this.blockIcon.getDrawable(), Color.parseColor(colorString));
        this.blockIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockButton() {
        this.blockIcon.setVisibility(View.GONE);
    }

    @Override
    public void showBlockButton() {
        this.blockIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideChatButton() {
        this.chatIcon.setVisibility(View.GONE);
    }

    @Override
    public void showChatButton() {
        this.chatIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideStatusIcons() {
        this.iconsLayout.setVisibility(View.GONE);
    }

    @Override
    public void showStatusIcons() {
        this.iconsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCheckinIcon() {
        this.checkIcon.setVisibility(View.GONE);
    }

    @Override
    public void showCheckinIcon() {
        this.checkIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideViewOnMapLabel() {
    }

    @Override
    public void showViewOnMapLabel() {
    }

    @Override
    public void hideNavigateToIcon() {
    }

    @Override
    public void showNavigateToIcon() {
    }

    @Override
    public void setFollowerHeaderLabel(String label) {
        this.myLocationLabel.setText(label);
    }

    @Override
    public void setFollowingHeaderLabel(String label) {
        this.memberLocationLabel.setText(label);
    }

    /**
     * When hideActionIcon is true, the state is shown on the main location icon itself, tinted
     * with colorStr and rotated by rotateValue degrees, and iconResId is not used. Otherwise the
     * main icon is greyed and the separate action icon shows iconResId with that tint and
     * rotation.
     */
    @Override
    public void setFollowerStateIcon(int iconResId, int rotateValue, String colorStr, boolean hideActionIcon) {
        if (hideActionIcon) {
            this.myLocationActionIcon.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(this.myLocationIcon.getDrawable(), Color.parseColor(colorStr));
            this.myLocationIcon.setRotation(rotateValue);
        } else {
            // Greying the main icon undoes any tint left by an earlier call that had
            // hideActionIcon set.
            ViewCompatUtil.setDrawableTintByFix(this.myLocationIcon.getDrawable(), Color.parseColor("#dddddd"));
            this.myLocationActionIcon.setVisibility(View.VISIBLE);
            // The tint is applied after setImageResource because the new resource replaces the
            // drawable that was tinted in the constructor.
            this.myLocationActionIcon.setImageResource(iconResId);
            ViewCompatUtil.setDrawableTintByFix(this.myLocationActionIcon.getDrawable(), Color.parseColor(colorStr));
            this.myLocationActionIcon.setRotation(rotateValue);
        }
    }

    /**
     * Mirrors setFollowerStateIcon for the member-location section, with its own grey.
     */
    @Override
    public void setFollowingStateIcon(int iconResId, int rotateValue, String colorStr, boolean hideActionIcon) {
        if (hideActionIcon) {
            this.memberLocationActionIcon.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(this.memberLocationIcon.getDrawable(), Color.parseColor(colorStr));
            this.memberLocationIcon.setRotation(rotateValue);
        } else {
            ViewCompatUtil.setDrawableTintByFix(this.memberLocationIcon.getDrawable(), Color.parseColor("#cccccc"));
            this.memberLocationActionIcon.setVisibility(View.VISIBLE);
            this.memberLocationActionIcon.setImageResource(iconResId);
            ViewCompatUtil.setDrawableTintByFix(this.memberLocationActionIcon.getDrawable(), Color.parseColor(colorStr));
            this.memberLocationActionIcon.setRotation(rotateValue);
        }
    }

    /**
     * Stores the list for onClick and the popup menu and shows the first action's label. The more
     * icon appears only for two or more actions, signalling that a click opens a menu. The list
     * needs at least one entry because get(0) is read.
     */
    @Override
    public void setFollowerButtonList(IGenericList<LocationShareActionModel> locationActions) {
        this.myLocationActions = locationActions;
        this.myLocationActionLabel.setText(this.myLocationActions.get(0).label);
        if (this.myLocationActions.size() == 1) {
            this.myLocationMoreIcon.setVisibility(View.GONE);
        } else {
            this.myLocationMoreIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as setFollowerButtonList, for the member-location section.
     */
    @Override
    public void setFollowingButtonList(IGenericList<LocationShareActionModel> locationActions) {
        this.memberLocationActions = locationActions;
        this.memberLocationActionLabel.setText(this.memberLocationActions.get(0).label);
        if (this.memberLocationActions.size() == 1) {
            this.memberLocationMoreIcon.setVisibility(View.GONE);
        } else {
            this.memberLocationMoreIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadGeoAddress(LocationDTO locationDTO) {

    }

    /**
     * The cast hands the underlying Android builder to the TextView so that its spans keep their
     * styling. Any other ISpannableStringBuilder implementation throws ClassCastException, and
     * addressRequestViewId is not used.
     */
    @Override
    public void setFollowerStatusMessage(ISpannableStringBuilder followerStatusMessage, int addressRequestViewId) {
        this.myLocationShareStatus.setText(((SpannableStringBuilderWrapper)followerStatusMessage).mBuilder);
    }

    /**
     * A null or empty message hides the member's share-status line; otherwise the line is shown
     * with its spans. label and addressRequestViewId are not used.
     */
    @Override
    public void setFollowingStatusMessage(ISpannableStringBuilder followingStatusMessage, String label, int addressRequestViewId) {
        if (followingStatusMessage == null || followingStatusMessage.length() == 0) {
            this.memberLocationShareStatus.setVisibility(View.GONE);
        } else {
            this.memberLocationShareStatus.setVisibility(View.VISIBLE);
            this.memberLocationShareStatus.setText(((SpannableStringBuilderWrapper) followingStatusMessage).mBuilder);
        }
    }

    /**
     * Hides the whole member-location section, which is looked up by id on each call rather than
     * kept in a field.
     */
    @Override
    public void hideFollowingViews() {
        findViewFromId(R.id.member_info_member_location_layout).setVisibility(View.GONE);
    }

    @Override
    public void hideMyLocationViews() {
        findViewFromId(R.id.member_info_my_location_layout).setVisibility(View.GONE);
    }

    /**
     * Dispatches by view id to the controller, passing the bound member. In the two action-layout
     * cases, a one-entry list triggers the direct single-action callback. A longer list opens a
     * popup anchored on that section's more icon; for example, three actions give a three-item
     * menu.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_member_block_icon:
                this.eventController.onMemberQuickInfoBlockButtonClick(this.mTag);
                break;
            case R.id.home_member_check_icon:
                this.eventController.onMemberQuickInfoCheckInIconClick(this.mTag);
                break;
            case R.id.follower_navigate_to_icon:
                this.eventController.onMemberQuickInfoNavigateToIconClick(this.mTag);
                break;
            case R.id.home_member_chat_icon:
                this.eventController.onMemberQuickInfoChatIconClick(this.mTag);
                break;
            case R.id.home_member_resend_icon:
                this.eventController.onMemberQuickInfoResendButtonClick(0);
                break;
            case R.id.member_info_icon:
                this.eventController.onMemberQuickInfoImageClick(this.mTag);
                break;
            case R.id.member_info_name_and_status_layout:
                this.eventController.onMemberQuickInfoInfoIconClick(this.mTag);
                break;
            case R.id.member_info_member_location_action_layout:
                if (this.memberLocationActions.size() == 1) {
                    this.eventController.onResolveMemberLocationSingleActionClick(this.mTag);
                } else {
                    showActionMenu(this.memberLocationActions, this.memberLocationMoreIcon);
                }
                break;
            case R.id.member_info_my_location_action_layout:
                if (this.myLocationActions.size() == 1) {
                    this.eventController.onResolveMyLocationSingleActionClick(this.mTag);
                } else {
                    showActionMenu(this.myLocationActions, this.myLocationMoreIcon);
                }
                break;
        }
    }

    @SuppressWarnings("ResourceType")
    private void showActionMenu(IGenericList<LocationShareActionModel> actions, View anchor) {
        PopupMenu actionMenu = new PopupMenu(this.activity, anchor);
        Menu menuObj = actionMenu.getMenu();
        int menuCounter = 0;
        for (LocationShareActionModel action : actions) {
            // the action id is used as the menu group id
            menuObj.add(action.actionId, menuCounter++, 0, action.label);
        }
        // The choice comes back to this holder's onMenuItemClick.
        actionMenu.setOnMenuItemClickListener(this);
        actionMenu.show();
    }

    /**
     * Each pair of my-location and member-location action ids shares one callback, which receives
     * the group id so it can tell which side was chosen. Subscribe also passes this holder as the
     * view. Unlisted ids are ignored, and false reports the click as not consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getGroupId()) {
            case LocationShareActionModel.ACTION_MY_LOCATION_REMOVE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REMOVE:
                this.eventController.onMemberQuickInfoDeleteIconClick(this.mTag, item.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_CANCEL:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_CANCEL:
                this.eventController.onMemberQuickInfoCancelButtonClick(this.mTag, item.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_ACCEPT:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_ACCEPT:
                this.eventController.onMemberQuickInfoAcceptButtonClick(this.mTag, item.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_REJECT:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REJECT:
                this.eventController.onMemberQuickInfoRejectButtonClick(this.mTag, item.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_UNSUBSCRIBE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_UNSUBSCRIBE:
                this.eventController.onMemberQuickInfoUnsubscribeClick(this.mTag, item.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_SUBSCRIBE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_SUBSCRIBE:
                this.eventController.onMemberQuickInfoSubscribeClick(this, this.mTag, item.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_SHARE_ACCEPT_AND_REQUEST:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_ACCEPT_AND_SHARE:
                this.eventController.onMemberQuickInfoAcceptAndImplicitSendButtonClick(this.mTag, item.getGroupId());
                break;
        }
        return false;
    }

}
