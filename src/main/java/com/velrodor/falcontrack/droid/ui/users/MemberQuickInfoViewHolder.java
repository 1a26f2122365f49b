/*
 * Binds one member row of a recycler list and forwards its taps to a MemberListController. The
 * constructor looks up each child view once, tints icons with fixed colors and registers this
 * holder as click listener. After that, showMe hands the member to the binder held in mBinder, and
 * the bind-view methods below set the row's texts, icons and visibility. Taps are mapped by view
 * id to controller calls. An action area holding several location share actions opens a popup, and
 * the chosen item comes back through onMenuItemClick. The row's state is the member tag, the
 * cached placeholder drawable and the two action lists, all shared between binding and click
 * handling.
 */
package com.velrodor.falcontrack.droid.ui.users;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.controllers.MemberListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.viewmodel.LocationShareActionModel;
import com.velrodor.falcontrack.viewmodel.MemberQuickInfoListItemDataBinder;
import com.velrodor.falcontrack.viewmodel.MemberQuickInfoViewDataBinder;
import com.velrodor.falcontrack.views.IMoreMemberListItemBindView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

/**
 * Row holder typed on MemberDTO; it is the click listener for its own views and for its popup
 * menus, and it is the bind view the data binder writes into.
 */
final class MemberQuickInfoViewHolder extends VanilaRecyclerBindableViewHolder<MemberDTO>
        implements PopupMenu.OnMenuItemClickListener,
        View.OnClickListener, IMoreMemberListItemBindView {

    private TextView mActionRequiredLabel;
    private TextView mViewOnMapLabel;
    private ImageView mNavigateToIcon;
    private ImageButton mBlockButton;


    /**
     * Supplied by the adapter side; it is attached to an action layout only when that layout is
     * long-pressed.
     */
    private View.OnCreateContextMenuListener mContextMenuListener;

    private MemberListController mController;
    /**
     * Actions for the first (my location) share area, set by setFollowerButtonList and read again
     * on click to choose between a direct action and a popup.
     */
    private IGenericList<LocationShareActionModel> myLocationActions;
    /**
     * Actions for the second (member location) share area, set by setFollowingButtonList and read
     * the same way in onClick.
     */
    private IGenericList<LocationShareActionModel> memberLocationActions;

    private MemberQuickInfoViewDataBinder binder;


    /**
     * Expanded-only section, hidden in the constructor and toggled by expandListItem and
     * collapseListItem.
     */
    private RelativeLayout followTypeView;
    private RelativeLayout followingStateIconLayout;
    private RelativeLayout followerStateIconLayout;

    private ImageView followerStateIcon;
    private ImageView followingStateIcon;

    private RelativeLayout followerImageLayout;

    private RelativeLayout nameAndStatusLayout;

    private ImageView followerWatermark;
    private ImageView followingWatermark;


    private ImageView iconView;
    private TextView nameText;
    private TextView statusText;
    private LinearLayout iconsLayout;

    private TextView myLocationLabel;
    private TextView memberLocationLabel;

    private ImageView myLocationIcon;
    private ImageView memberLocationIcon;

    private ImageView myLocationActionIcon;
    private ImageView memberLocationActionIcon;


    private TextView followerUpdateTime;


    private TextView memberLocationShareStatus;
    private TextView myLocationShareStatus;
    private LinearLayout myLocationActionLayout;
    private LinearLayout memberLocationActionLayout;


    private TextView myLocationActionLabel;
    private ImageView myLocationActionMoreIcon;

    private TextView memberLocationActionLabel;
    private ImageView memberLocationActionMoreIcon;



    private ImageView checkIcon;
    private ImageView chatIcon;
    private ImageButton detailInfoIcon;



    /**
     * Runs when a member is attached to this recycled row, before the base class stores it as
     * mTag.
     */
    @Override
    public void addTag(MemberDTO tagObj) {

        MemberDTO newTag = tagObj;
        // A different member invalidates the cached placeholder, so the next loadPlaceHolderImage
        // builds a fresh tile for the new member.
        if(mTag != null && !mTag.isEqualsTo(newTag)) {
            placeholderDrawable = null;
        } else if(mTag != null && mTag.isEqualsTo(newTag)) {
            // The same member re-delivered as a new object keeps the tile color, selection and
            // expansion already held on the old tag, so a refresh does not change the row's color
            // or collapse it. If mTag is still null, neither branch runs and nothing is carried
            // over.
            newTag.currentColor = mTag.currentColor;
            newTag.isSelected = mTag.isSelected;
            newTag.isExpanded = mTag.isExpanded;
        }

        super.addTag(tagObj);
    }


    /**
     * The parent view must contain every id looked up below, because each found view is used right
     * away with no null check.
     */
    MemberQuickInfoViewHolder(View view, View.OnCreateContextMenuListener contextMenuListener,
                              MemberListController controller) {
        super(view, MemberQuickInfoListItemDataBinder.class.getName());
        this.mContextMenuListener = contextMenuListener;
        mController = controller;
        binder = (MemberQuickInfoViewDataBinder) mBinder;


        nameAndStatusLayout = (RelativeLayout) findChildView(R.id.member_info_name_and_status_layout);


        nameText = (TextView) findChildView(R.id.member_info_name);


        iconView = (ImageView) findChildView(R.id.member_info_icon);


        statusText = (TextView) findChildView(R.id.member_info_status);
        iconsLayout = (LinearLayout) findChildView(R.id.member_info_layout_for_member_icons);
        mActionRequiredLabel = (TextView) findChildView(R.id.member_info_status_action_required);
        mViewOnMapLabel = (TextView) findChildView(R.id.member_info_view_on_map_label);


        followTypeView = (RelativeLayout) findChildView(R.id.member_info_follow_type_view);
        // Rows start collapsed; expandListItem is the only place that shows this section again.
        followTypeView.setVisibility(View.GONE);

        followerImageLayout = (RelativeLayout) findChildView(R.id.follower_image_layout);

        followingStateIconLayout = (RelativeLayout) findChildView(R.id.home_member_list_item_following_state_icon_layout);
        followerStateIconLayout = (RelativeLayout) findChildView(R.id.home_member_list_item_follower_state_icon_layout);

        // Tapping the follower image area asks the controller to expand or collapse this member's
        // row.
        followerImageLayout.setOnClickListener(this);

        checkIcon = (ImageView) findChildView(R.id.home_member_check_icon);
        // Each icon's drawable gets a fixed color resource here. Later calls such as
        // setFollowerStateIcon retint some of them with data-driven colors.
        ViewCompatUtil.setDrawableTintByFix(
                checkIcon.getDrawable(), getView().getContext(),
                R.color.color_757575);

        chatIcon = (ImageView) findChildView(R.id.home_member_chat_icon);
        ViewCompatUtil.setDrawableTintByFix(
                chatIcon.getDrawable(), getView().getContext(),
                R.color.color_757575);


        mBlockButton = (ImageButton) findChildView(R.id.home_member_block_icon);
        ViewCompatUtil.setDrawableTintByFix(
                mBlockButton.getDrawable(), getView().getContext(),
                R.color.color_757575);


        detailInfoIcon = (ImageButton) findChildView(R.id.home_member_detail_info_icon);
        ViewCompatUtil.setDrawableTintByFix(
                detailInfoIcon.getDrawable(), getView().getContext(),
                R.color.color_757575);


        myLocationLabel = (TextView) findChildView(R.id.member_info_my_location_label);
        myLocationIcon = (ImageView) findChildView(R.id.member_info_my_location_icon);
        ViewCompatUtil.setDrawableTintByFix(
                myLocationIcon.getDrawable(), getView().getContext(),
                R.color.color_dfdfdf);
        myLocationActionIcon = (ImageView) findChildView(R.id.member_info_my_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(
                myLocationActionIcon.getDrawable(), getView().getContext(),
                R.color.listitem_selected);
        myLocationShareStatus = (TextView) findChildView(R.id.member_info_my_location_share_status);
        myLocationActionLayout = (LinearLayout) findChildView(R.id.member_info_my_location_action_layout);
        myLocationActionLabel = (TextView) findChildView(R.id.member_info_my_location_action_label);
        myLocationActionMoreIcon = (ImageView) findChildView(R.id.member_info_my_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(
                myLocationActionMoreIcon.getDrawable(), getView().getContext(),
                R.color.color_757575);


        memberLocationLabel = (TextView) findChildView(R.id.member_info_member_location_label);
        memberLocationIcon = (ImageView) findChildView(R.id.member_info_member_location_icon);
        ViewCompatUtil.setDrawableTintByFix(
                memberLocationIcon.getDrawable(), getView().getContext(),
                R.color.color_cccccc);
        memberLocationActionIcon = (ImageView) findChildView(R.id.member_info_member_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(
                memberLocationActionIcon.getDrawable(), getView().getContext(),
                R.color.listitem_selected);
        memberLocationActionLayout = (LinearLayout) findChildView(R.id.member_info_member_location_action_layout);
        memberLocationActionLabel = (TextView) findChildView(R.id.member_info_member_location_action_label);
        memberLocationActionMoreIcon = (ImageView) findChildView(R.id.member_info_member_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(
                memberLocationActionMoreIcon.getDrawable(), getView().getContext(),
                R.color.color_757575);


        memberLocationShareStatus = (TextView) findChildView(R.id.member_info_member_location_share_status);


        followerUpdateTime = (TextView) findChildView(R.id.follower_update_time);

        mNavigateToIcon = (ImageView) findChildView(R.id.follower_navigate_to_icon);
        ViewCompatUtil.setDrawableTintByFix(
                mNavigateToIcon.getDrawable(), getView().getContext(),
                R.color.color_757575);


        // All taps go to the single onClick below, which tells them apart by view id.
        memberLocationShareStatus.setOnClickListener(this);
        mNavigateToIcon.setOnClickListener(this);
        iconView.setOnClickListener(this);
        nameAndStatusLayout.setOnClickListener(this);
        checkIcon.setOnClickListener(this);
        chatIcon.setOnClickListener(this);
        mBlockButton.setOnClickListener(this);
        mViewOnMapLabel.setOnClickListener(this);
        detailInfoIcon.setOnClickListener(this);


        myLocationActionLayout.setOnClickListener(this);
        memberLocationActionLayout.setOnClickListener(this);

        // Attaching the context menu listener only at long-press time and returning false leaves
        // the long click unconsumed. Android then opens the context menu using the listener that
        // was just attached.
        myLocationActionLayout.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.setOnCreateContextMenuListener(mContextMenuListener);
                        return false;
                    }
                }
        );

        memberLocationActionLayout.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.setOnCreateContextMenuListener(mContextMenuListener);
                        return false;
                    }
                }
        );

        // These lookups go straight to mView; this does the same as findChildView.
        followerWatermark = (ImageView) mView.findViewById(R.id.home_member_list_item_follower_watermark);
        ViewCompatUtil.setDrawableTintByFix(
                followerWatermark.getDrawable(), getView().getContext(),
                R.color.color_dfdfdf);


        followerStateIcon = (ImageView) mView.findViewById(R.id.home_member_list_item_follower_state_icon);
        ViewCompatUtil.setDrawableTintByFix(
                followerStateIcon.getDrawable(), getView().getContext(),
                R.color.listitem_selected);

        followingWatermark = (ImageView) mView.findViewById(R.id.home_member_list_item_following_watermark);
        ViewCompatUtil.setDrawableTintByFix(
                followingWatermark.getDrawable(), getView().getContext(),
                R.color.color_cccccc);


        followingStateIcon = (ImageView) mView.findViewById(R.id.home_member_list_item_following_state_icon);
        ViewCompatUtil.setDrawableTintByFix(
                followingStateIcon.getDrawable(), getView().getContext(),
                R.color.color_757575);


    }

    private View findChildView(int viewId) {

        return mView.findViewById(viewId);
    }

    @Override
    public void setMemberName(String nameText) {
        this.nameText.setText(nameText);
    }

    @Override
    public void setMemberStatus(String status) {
        this.statusText.setText(status);
    }


    /**
     * Text for the letter tile: the display name, or the mobile number when the name is null or
     * empty.
     */
    @Override
    public String getImagePlaceHolderText() {

        String holderText = mTag.member_display_name;
        if(TextUtils.isEmpty(holderText)) {
            holderText = mTag.member_mobile;
        }

        return holderText;
    }

    /**
     * Cached placeholder for the current member. Null means it must be rebuilt; addTag and showMe
     * reset it when the member changes.
     */
    private Drawable placeholderDrawable;

    /**
     * Builds the placeholder once per member. Only phText is read here; the URL, cache key and
     * size are not used.
     */
    @Override
    public void loadPlaceHolderImage(String imgUrl, String phText, String cacheKey, long size) {

        // Returns without work when no member is bound or a placeholder is already cached, so
        // repeated binds of the same member reuse one drawable.
        if(mTag == null || placeholderDrawable != null) return;

        // A member without an image attachment gets a letter tile. A member with one gets a
        // default drawable that Glide shows until the real image loads.
        if(mTag.member_image_attachment == null) {
            LetterTileProvider letterTileProvider = new LetterTileProvider(getView().getContext());
            // A currentColor of 0 means no color has been chosen yet. A random color is picked and
            // written back to the tag, and addTag carries it to later copies of the same member.
            int bgColor = mTag.currentColor;
            if(bgColor == 0) {
                bgColor = letterTileProvider.getRandomColor();
            }
            mTag.currentColor = bgColor;
            // 80 dp converted to pixels. For example, a density of 2.0 gives 160, so the tile is
            // 160 by 160 pixels.
            int tileSize = (int) (80F * iconView.getResources().getDisplayMetrics().density);
            Bitmap placeHolder = letterTileProvider.getLetterTile(phText, tileSize, tileSize,
                    bgColor == 0?letterTileProvider.getRandomColor():bgColor);
            placeholderDrawable = new BitmapDrawable(iconView.getResources(), placeHolder);

        } else {

            placeholderDrawable = ContextCompat.getDrawable(                 //  v4
                    iconView.getContext(), R.drawable.ic_guardian_default);

        }

    }


    /**
     * Call loadPlaceHolderImage first; otherwise placeholderDrawable may be null or belong to the
     * previous member. Glide shows a 10% thumbnail while the full image at imgUrl loads into
     * iconView.
     */
    @Override
    public void setImageView(String imgUrl, String cacheKey) {

        Glide.with(mView.getContext().getApplicationContext())
                .load(imgUrl)
                .thumbnail(0.1f)
                .placeholder(placeholderDrawable)
                .into(iconView);

    }

    @Override
    public boolean isShown() {
        return mView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideMe() {
        mView.setVisibility(View.GONE);
    }

    /**
     * Makes the row visible and rebinds it directly, bypassing addTag, so the placeholder is
     * cleared here by hand.
     */
    @Override
    public void showMe(MemberDTO member) {
        mView.setVisibility(View.VISIBLE);

        this.mTag = member;
        this.placeholderDrawable = null;
        try {


            // If binding fails, the exception is only printed. The row stays visible with whatever
            // views were set before the failure.
            mBinder.onBind(member);
        } catch (VanilaException e) {

            e.printStackTrace();
        }

    }

    /**
     * hexColor must be in a form Color.parseColor accepts, such as #RRGGBB; otherwise it throws
     * IllegalArgumentException. Setting the color also shows the button.
     */
    @Override
    public void setBlockButtonColor(String hexColor) {
            ViewCompatUtil.setDrawableTintByFix(
                    mBlockButton.getDrawable(), Color.parseColor(hexColor));
        mBlockButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockButton() {
        mBlockButton.setVisibility(View.GONE);
    }

    @Override
    public void showBlockButton() {
        mBlockButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideChatButton() {
        chatIcon.setVisibility(View.GONE);
    }

    @Override
    public void showChatButton() {
        chatIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideStatusIcons() {
        iconsLayout.setVisibility(View.GONE);
    }

    @Override
    public void showStatusIcons() {
        iconsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCheckinIcon() {
        checkIcon.setVisibility(View.GONE);
    }

    @Override
    public void showCheckinIcon() {
        checkIcon.setVisibility(View.VISIBLE);
    }


    @Override
    public void setFollowerHeaderLabel(String msg) {
        myLocationLabel.setText(msg);
    }

    @Override
    public void setFollowingHeaderLabel(String msg) {
        memberLocationLabel.setText(msg);
    }

    /**
     * When followToFollowingHeader is true, the state is shown by tinting and rotating the header
     * icon itself and the separate action icon is hidden. Otherwise the header icon is reset to a
     * fixed tint and the action icon carries the resource, color and rotation.
     */
    @Override
    public void setFollowerStateIcon(int resourceId, int rotation, String hexColor,
                                     boolean followToFollowingHeader) {

        if(followToFollowingHeader) {

            myLocationActionIcon.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(
                    myLocationIcon.getDrawable(), Color.parseColor(hexColor));
            myLocationIcon.setRotation(rotation);
        } else {

            ViewCompatUtil.setDrawableTintByFix(
                    myLocationIcon.getDrawable(), Color.parseColor("#dddddd"));
            myLocationActionIcon.setVisibility(View.VISIBLE);
            // setImageResource replaces the drawable, so the tint must be applied after it or it
            // would be lost.
            myLocationActionIcon.setImageResource(resourceId);
            ViewCompatUtil.setDrawableTintByFix(
                    myLocationActionIcon.getDrawable(), Color.parseColor(hexColor));
            myLocationActionIcon.setRotation(rotation);
        }
    }

    /**
     * Same scheme as setFollowerStateIcon, applied to the member location icons, with its own
     * fixed reset tint.
     */
    @Override
    public void setFollowingStateIcon(int resourceId, int rotation, String hexColor,
                                      boolean followToFollowingHeader) {


        if(followToFollowingHeader) {

            memberLocationActionIcon.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(
                    memberLocationIcon.getDrawable(), Color.parseColor(hexColor));
            memberLocationIcon.setRotation(rotation);
        } else {

            ViewCompatUtil.setDrawableTintByFix(
                    memberLocationIcon.getDrawable(), Color.parseColor("#cccccc"));
            memberLocationActionIcon.setVisibility(View.VISIBLE);
            memberLocationActionIcon.setImageResource(resourceId);
            ViewCompatUtil.setDrawableTintByFix(
                    memberLocationActionIcon.getDrawable(), Color.parseColor(hexColor));
            memberLocationActionIcon.setRotation(rotation);
        }
    }


    /**
     * The list must hold at least one action, because element 0 supplies the label. The more icon
     * appears only when there are two or more actions, matching the popup path in onClick.
     */
    @Override
    public void setFollowerButtonList(IGenericList<LocationShareActionModel> buttonList) {

        myLocationActions = buttonList;

        LocationShareActionModel actionModel = myLocationActions.get(0);

        myLocationActionLabel.setText(actionModel.label);
        if(myLocationActions.size() == 1) {
            myLocationActionMoreIcon.setVisibility(View.GONE);
        } else {
            myLocationActionMoreIcon.setVisibility(View.VISIBLE);
        }

    }



    /**
     * Same rule as setFollowerButtonList for the member location area: not empty, and the more
     * icon shows only for two or more actions.
     */
    @Override
    public void setFollowingButtonList(IGenericList<LocationShareActionModel> buttonList) {

        memberLocationActions = buttonList;

        LocationShareActionModel actionModel = memberLocationActions.get(0);

        memberLocationActionLabel.setText(actionModel.label);
        if(memberLocationActions.size() == 1) {
            memberLocationActionMoreIcon.setVisibility(View.GONE);
        } else {
            memberLocationActionMoreIcon.setVisibility(View.VISIBLE);
        }

    }


    /**
     * statusMessage must be a SpannableStringBuilderWrapper, because the cast unwraps its builder
     * to keep the spans. followMemberState is not read.
     */
    @Override
    public void setFollowerStatusMessage(ISpannableStringBuilder statusMessage, int followMemberState) {
        myLocationShareStatus.setText(((SpannableStringBuilderWrapper)statusMessage).mBuilder);
    }

    /**
     * An empty or null status hides the status text. In that case the update time is hidden only
     * if it is also empty; a non-empty time keeps its previous visibility and text. A non-empty
     * status shows itself and shows the time only when a time is given.
     */
    @Override
    public void setFollowingStatusMessage(ISpannableStringBuilder statusMessage,
                                          String lastUpdateTime,
                                          int followingMemberState) {
        if(statusMessage == null || statusMessage.length() == 0) {
            memberLocationShareStatus.setVisibility(View.GONE);

            if(lastUpdateTime == null || lastUpdateTime.length() == 0) {
                followerUpdateTime.setVisibility(View.GONE);
            }


        }else{

            memberLocationShareStatus.setVisibility(View.VISIBLE);

            if(lastUpdateTime != null && lastUpdateTime.length() > 0) {

                followerUpdateTime.setVisibility(View.VISIBLE);
                followerUpdateTime.setText(lastUpdateTime);

            } else {
                followerUpdateTime.setVisibility(View.GONE);
            }

            memberLocationShareStatus.setText(((SpannableStringBuilderWrapper)statusMessage).mBuilder);
        }

    }

    /**
     * Writes the address looked up for the coordinates into the passed DTO, changing the caller's
     * object rather than returning a value.
     */
    @Override
    public void loadGeoAddress(LocationDTO destinationLocation) {
        destinationLocation.geoAddress =
                MapUtils.getGeoAddress(mView.getContext(), destinationLocation.latitude,
                        destinationLocation.longitude);
    }


    @Override
    public void showNavigateToIcon() {
        mNavigateToIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNavigateToIcon() {
        mNavigateToIcon.setVisibility(View.GONE);
    }

    /**
     * Each case forwards the currently bound member (mTag) to the matching controller handler; ids
     * not listed are ignored.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.member_info_icon:
                mController.onMemberQuickInfoImageClick(mTag);

                break;

            case R.id.member_info_name_and_status_layout:

                mController.onMemberQuickInfoInfoIconClick(mTag);
                break;

            case R.id.member_info_view_on_map_label:

                mController.onMemberQuickInfoViewOnMapClick(mTag);
                break;

            case R.id.follower_navigate_to_icon:

                mController.onMemberQuickInfoNavigateToIconClick(mTag);

                break;

            // Needs setFollowerButtonList to have run. With exactly one action the controller
            // resolves it directly; with more, a popup anchored at the more icon lets the user
            // choose.
            case R.id.member_info_my_location_action_layout:

                if(myLocationActions.size() == 1) {
                    mController.onResolveMyLocationSingleActionClick(mTag);
                } else {

                    showActionsMenu(myLocationActions, myLocationActionMoreIcon);
                }

                break;

            case R.id.member_info_member_location_action_layout:


                if(memberLocationActions.size() == 1) {
                    mController.onResolveMemberLocationSingleActionClick(mTag);
                } else {

                    showActionsMenu(memberLocationActions, memberLocationActionMoreIcon);
                }

                break;

            case R.id.follower_image_layout:

                mController.onMemberExpandOrCollapseClick(mTag);

                break;

            case R.id.home_member_check_icon:

                mController.onMemberQuickInfoCheckInIconClick(mTag);
                break;

            case R.id.home_member_chat_icon:

                mController.onMemberQuickInfoChatIconClick(mTag);
                break;

            case R.id.home_member_block_icon:

                mController.onMemberQuickInfoBlockButtonClick(mTag);
                break;

            case R.id.home_member_resend_icon:
                mController.onMemberQuickInfoResendButtonClick(0);
                break;
            case R.id.home_member_detail_info_icon:

                mController.onMemberQuickInfoDetailIconClick(mTag);
                break;
        }
    }

    /**
     * Each action becomes a menu item with group id set to its action id and item id set to its
     * position. For example, two actions give items 0 and 1, each in the group of its own action
     * id. onMenuItemClick relies on that group id.
     */
    private void showActionsMenu(IGenericList<LocationShareActionModel> locationActions,
                                 View anchor) {
        PopupMenu popup = new PopupMenu(mView.getContext(), anchor);
        Menu menu = popup.getMenu();

        int index = 0;

        LocationShareActionModel actionModel;
        for(int offset = 0; offset < locationActions.size(); offset++) {
            actionModel = locationActions.get(offset);
            menu.add(actionModel.actionId, index++, Menu.NONE, actionModel.label);
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Each my-location and member-location pair goes to the same controller handler, and the group
     * id is passed along so the controller can tell which side was chosen. Group ids not listed do
     * nothing.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // The menu group id carries the action id of the chosen location share action
        switch (menuItem.getGroupId()) {

            case LocationShareActionModel.ACTION_MY_LOCATION_CANCEL:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_CANCEL:
                mController.onMemberQuickInfoCancelButtonClick(mTag, menuItem.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_ACCEPT:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_ACCEPT:
                mController.onMemberQuickInfoAcceptButtonClick(mTag, menuItem.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_REJECT:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REJECT:
                mController.onMemberQuickInfoRejectButtonClick(mTag, menuItem.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_REMOVE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REMOVE:
                mController.onMemberQuickInfoDeleteIconClick(mTag, menuItem.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_UNSUBSCRIBE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_UNSUBSCRIBE:
                mController.onMemberQuickInfoUnsubscribeClick(mTag, menuItem.getGroupId());
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_SUBSCRIBE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_SUBSCRIBE:
                // Subscribe is the only case that also passes this holder to the controller.
                mController.onMemberQuickInfoSubscribeClick(this, mTag, menuItem.getGroupId());
                break;
        }

        // Returning false does not mark the item click as consumed.
        return false;
    }

    /**
     * Expanding shows the follow type section, hides both small state icon layouts and sets a
     * fixed background; collapseListItem reverses each of these steps.
     */
    @Override
    public void expandListItem() {

        followTypeView.setVisibility(View.VISIBLE);
        followingStateIconLayout.setVisibility(View.GONE);
        followerStateIconLayout.setVisibility(View.GONE);
        mView.setBackgroundColor(Color.parseColor("#f0f0f0"));
    }

    @Override
    public void collapseListItem() {

        followTypeView.setVisibility(View.GONE);
        followingStateIconLayout.setVisibility(View.VISIBLE);
        followerStateIconLayout.setVisibility(View.VISIBLE);
        mView.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    /**
     * Sets the small follower state icon's image, tint and rotation, then reapplies the
     * watermark's fixed resource color.
     */
    @Override
    public void setFollowerStateMoreIcon(int followerStateResourceId, int rotation, String hexColor) {

        followerStateIcon.setImageResource(followerStateResourceId);
        ViewCompatUtil.setDrawableTintByFix(
                followerStateIcon.getDrawable(), Color.parseColor(hexColor));
        followerStateIcon.setRotation(rotation);

        ViewCompatUtil.setDrawableTintByFix(
                followerWatermark.getDrawable(), getView().getContext(),
                R.color.color_dfdfdf);
    }

    /**
     * Same steps as setFollowerStateMoreIcon for the following side, with its own watermark color.
     */
    @Override
    public void setFollowingStateMoreIcon(int followingStateResourceId, int rotation, String hexColor) {

        followingStateIcon.setImageResource(followingStateResourceId);
        ViewCompatUtil.setDrawableTintByFix(
                followingStateIcon.getDrawable(), Color.parseColor(hexColor));
        followingStateIcon.setRotation(rotation);

        ViewCompatUtil.setDrawableTintByFix(
                followingWatermark.getDrawable(), getView().getContext(),
                R.color.color_cccccc);
    }

    /**
     * typeFace 1 selects bold; any other value selects normal.
     */
    @Override
    public void setAndShowActionRequiredLabel(String label, String hexColor, int typeFace) {

        mActionRequiredLabel.setVisibility(View.VISIBLE);
        mActionRequiredLabel.setText(label);
        mActionRequiredLabel.setTextColor(Color.parseColor(hexColor));
        if(typeFace == 1) {
            mActionRequiredLabel.setTypeface(null, Typeface.BOLD);
        } else {
            mActionRequiredLabel.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void hideActionRequiredLabel() {
        mActionRequiredLabel.setVisibility(View.GONE);
    }

    @Override
    public void hideViewOnMapLabel() {
        mViewOnMapLabel.setVisibility(View.GONE);
    }

    @Override
    public void showViewOnMapLabel() {
        mViewOnMapLabel.setVisibility(View.VISIBLE);
    }
}
