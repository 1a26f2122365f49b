/*
 * Fills a member detail panel from a MemberDTO and sends the panel's taps to a MemberController.
 * The toolbar name, subtitle and image come from the hosting activity; the block button, battery
 * area and two location-share sections come from this holder's view. Each share section has a
 * state icon, an action icon, a label, a "more" icon and a status message. showMe stores the
 * member and runs the binder, which was handed the controller in the constructor; the setters fill
 * the views. Each section's action list must be set before its action area is tapped. With one
 * action a tap calls the controller directly; with more, it opens a popup menu whose choice
 * onMenuItemClick dispatches.
 */
package com.velrodor.falcontrack.droid.ui.users;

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
import com.velrodor.falcontrack.controllers.MemberController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.LocationShareActionModel;
import com.velrodor.falcontrack.viewmodel.MemberQuickInfoInlineViewDataBinder;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberQuickInfoInlineView extends VanilaBindableViewHolder<MemberDTO> implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, IMemberQuickInfoView {
    /**
     * Text the cached placeholder was drawn from. A different text on the next
     * loadPlaceHolderImage call clears placeholderDrawable.
     */
    private String placeholderName;
    private Drawable placeholderDrawable;
    private TextView toolbarHeaderText;
    private TextView toolbarSubText;
    private ImageView    toolbarImage;
    private RelativeLayout batteryOptionsLayout;
    private ImageButton  blockIcon;
    /**
     * Used for the toolbar view lookups and as the context of the popup menus.
     */
    private MemberActivity  activity;
    /**
     * Action lists for the two sections, set by the binder through the two setters below. onClick
     * reads their sizes, so a tap before they are set fails.
     */
    private IGenericList<LocationShareActionModel> followerButtons;
    private IGenericList<LocationShareActionModel> followingButtons;

    private TextView     followingHeaderLabel;
    private ImageView    followingStateIcon;
    private ImageView    followingActionIcon;
    private LinearLayout followingActionLayout;
    private TextView     followingActionLabel;
    private ImageView    followingActionMoreIcon;
    private TextView     followingStatusMessage;

    private TextView     followerHeaderLabel;
    private ImageView    followerStateIcon;
    private ImageView    followerActionIcon;
    private LinearLayout followerActionLayout;
    private TextView     followerActionLabel;
    private ImageView    followerActionMoreIcon;
    private TextView     followerStatusMessage;
    private MemberController controller;

    /**
     * Searches only inside this holder's view, unlike the toolbar lookups that go through the
     * activity.
     */
    private View findChildView(int res) {
        return this.mView.findViewById(res);
    }

    public MemberQuickInfoInlineView(View view, MemberActivity activity, MemberController memberController) {
        super(view, MemberQuickInfoInlineViewDataBinder.class.getName());
        this.activity = activity;
        this.controller = memberController;
        ((MemberQuickInfoInlineViewDataBinder)mBinder).setMemberController(memberController);

        // The toolbar views belong to the activity layout, not this holder, so they are found
        // through the activity.
        this.toolbarHeaderText = (TextView) this.activity.findViewById(R.id.toolbar_header_text);
        this.toolbarSubText = (TextView) this.activity.findViewById(R.id.toolbar_sub_text);
        toolbarImage = (ImageView) this.activity.findViewById(R.id.toolbar_image);
        this.batteryOptionsLayout = (RelativeLayout) findChildView(R.id.member_info_battery_options);
        this.blockIcon = (ImageButton) findChildView(R.id.home_member_info_block_icon);
        // These first tints set each icon's resting look. The state-icon setters below override
        // them at bind time.
        ViewCompatUtil.setDrawableTintByFix(this.blockIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        this.blockIcon.setOnClickListener(this);

        this.followingHeaderLabel = (TextView) findChildView(R.id.member_info_detail_location_label);
        this.followingStateIcon = (ImageView) findChildView(R.id.member_info_detail_location_icon);
        ViewCompatUtil.setDrawableTintByFix(this.followingStateIcon.getDrawable(), getView().getContext(), R.color.color_cccccc);

        this.followingActionIcon = (ImageView) findChildView(R.id.member_info_detail_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(this.followingActionIcon.getDrawable(), getView().getContext(), R.color.listitem_selected);

        this.followingActionLayout = (LinearLayout) findChildView(R.id.member_info_detail_location_action_layout);
        this.followingActionLabel = (TextView) findChildView(R.id.member_info_detail_location_action_label);
        this.followingActionMoreIcon = (ImageView) findChildView(R.id.member_info_detail_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(this.followingActionMoreIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        this.followingStatusMessage = (TextView) findChildView(R.id.member_info_detail_location_share_status);

        this.followerHeaderLabel = (TextView) findChildView(R.id.member_my_info_detail_location_label);
        this.followerStateIcon = (ImageView) findChildView(R.id.member_my_info_detail_location_icon);
        ViewCompatUtil.setDrawableTintByFix(this.followerStateIcon.getDrawable(), getView().getContext(), R.color.color_dfdfdf);
        this.followerActionIcon = (ImageView) findChildView(R.id.member_my_info_detail_location_action_icon);
        ViewCompatUtil.setDrawableTintByFix(this.followerActionIcon.getDrawable(), getView().getContext(), R.color.listitem_selected);
        this.followerStatusMessage = (TextView) findChildView(R.id.member_my_info_detail_location_share_status);
        this.followerActionLayout = (LinearLayout) findChildView(R.id.member_my_info_detail_location_action_layout);
        this.followerActionLabel = (TextView) findChildView(R.id.member_my_info_detail_location_action_label);
        this.followerActionMoreIcon = (ImageView) findChildView(R.id.member_my_info_detail_location_action_more_icon);
        ViewCompatUtil.setDrawableTintByFix(this.followerActionMoreIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        
        
        // This class is the listener for the block icon and both action areas, and onClick tells
        // them apart by view id.
        this.followerActionLayout.setOnClickListener(this);
        this.followingActionLayout.setOnClickListener(this);

    }

    @Override
    public void setFollowerButtonList(IGenericList<LocationShareActionModel> actions) {
        this.followerButtons = actions;
        // The first action's label is always shown, so the list needs at least one entry; an empty
        // list throws here.
        this.followerActionLabel.setText(this.followerButtons.get(0).label);
        // With one action a tap runs it directly, so the "more" hint is hidden. For example, three
        // actions show the icon and a tap opens a three-item menu.
        if(this.followerButtons.size() == 1){
            followerActionMoreIcon.setVisibility(View.GONE);
        } else {
            followerActionMoreIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setFollowingButtonList(IGenericList<LocationShareActionModel> actions) {
        this.followingButtons = actions;
        // Same rule as the follower list: the first action's label is shown, and the "more" icon
        // appears only for two or more actions.
        this.followingActionLabel.setText(this.followingButtons.get(0).label);
        if(this.followingButtons.size() == 1){
            followingActionMoreIcon.setVisibility(View.GONE);
        } else {
            followingActionMoreIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideMe() {
    }


    @Override
    public void loadGeoAddress(LocationDTO locationDTO) {

    }

    @Override
    public void showMe(MemberDTO memberListItemDTO) {
        // mTag is set directly, so addTag's placeholder reset and colour carry-over do not run on
        // this path. A VanilaException from binding is printed and swallowed.
        this.mTag = memberListItemDTO;
        try {
            this.mBinder.onBind(memberListItemDTO);
        } catch (VanilaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideViewOnMapLabel() {
    }

    @Override
    public void showViewOnMapLabel() {
    }

    @Override
    public void setFollowingHeaderLabel(String label) {
        this.followingHeaderLabel.setText(label);
    }

    @Override
    public void setFollowingStateIcon(int iconResId, int rotateBy ,String colorCode, boolean hideActionIcon) {
        // When hideActionIcon is true, the state icon takes the colour and rotation in degrees and
        // the action icon disappears. Otherwise the state icon goes back to a fixed neutral tint
        // and the action icon carries the given image, colour and rotation. Color.parseColor
        // throws IllegalArgumentException for a malformed code such as "red!".
        if(hideActionIcon){
            followingActionIcon.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(this.followingStateIcon.getDrawable(), Color.parseColor(colorCode));
            followingStateIcon.setRotation(rotateBy);
        } else {
            ViewCompatUtil.setDrawableTintByFix(this.followingStateIcon.getDrawable(), Color.parseColor("#cccccc"));
            followingActionIcon.setVisibility(View.VISIBLE);
            followingActionIcon.setImageResource(iconResId);
            ViewCompatUtil.setDrawableTintByFix(this.followingActionIcon.getDrawable(), Color.parseColor(colorCode));
            followingActionIcon.setRotation(rotateBy);
        }
    }

    @Override
    public void setFollowerStatusMessage(ISpannableStringBuilder spannableStringBuilder, int visibility) {
        // The cast needs the SpannableStringBuilderWrapper implementation, and its inner builder
        // becomes the text.
        this.followerStatusMessage.setText(((SpannableStringBuilderWrapper) spannableStringBuilder).mBuilder);
    }

    @Override
    public void hideChatButton() {
    }

    @Override
    public void showChatButton() {
    }

    @Override
    public void showNavigateToIcon() {
    }

    @Override
    public void setFollowerStateIcon(int iconResId, int rotateBy, String colorCode, boolean hideActionIcon) {
        // Follows the same two-way split as setFollowingStateIcon, with its own neutral tint for
        // the follower state icon.
        if(hideActionIcon){
            followerActionIcon.setVisibility(View.GONE);
            ViewCompatUtil.setDrawableTintByFix(this.followerStateIcon.getDrawable(), Color.parseColor(colorCode));
            this.followerStateIcon.setRotation(rotateBy);
        } else {
            ViewCompatUtil.setDrawableTintByFix(this.followerStateIcon.getDrawable(), Color.parseColor("#dddddd"));
            followerActionIcon.setVisibility(View.VISIBLE);
            followerActionIcon.setImageResource(iconResId);
            ViewCompatUtil.setDrawableTintByFix(this.followerActionIcon.getDrawable(), Color.parseColor(colorCode));
            this.followerActionIcon.setRotation(rotateBy);

        }
    }

    @Override
    public void setFollowingStatusMessage(ISpannableStringBuilder spannableStringBuilder, String statusMessage, int visibility) {
        // A null or zero-length message hides the view entirely instead of leaving an empty line.
        if(spannableStringBuilder == null || spannableStringBuilder.length() == 0) {
            this.followingStatusMessage.setVisibility(View.GONE);
        } else {
            this.followingStatusMessage.setVisibility(View.VISIBLE);
            this.followingStatusMessage.setText(((SpannableStringBuilderWrapper) spannableStringBuilder).mBuilder);
        }
    }

    @Override
    public void hideNavigateToIcon() {
    }

    @Override
    public void showCheckinIcon() {
    }

    @Override
    public void hideCheckinIcon() {
    }


    @Override
    public void setFollowerHeaderLabel(String label) {
        this.followerHeaderLabel.setText(label);
    }

    @Override
    public void hideStatusIcons() {
        batteryOptionsLayout.setVisibility(View.GONE);
    }

    @Override
    public void showStatusIcons() {
        batteryOptionsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setBlockButtonColor(String colorCode) {
        // Besides the tint, this also makes the button visible, so a later hideBlockButton is
        // needed to hide it.
        ViewCompatUtil.setDrawableTintByFix(this.blockIcon.getDrawable(), Color.parseColor(colorCode));
        blockIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockButton() {
        blockIcon.setVisibility(View.GONE);
    }

    @Override
    public void showBlockButton() {
        blockIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Only the three views registered in the constructor reach this switch; other ids do
        // nothing.
        switch (view.getId()){
            case R.id.home_member_info_block_icon: {
                controller.onMemberQuickInfoBlockButtonClick(mTag);
                break;
            }
            case R.id.member_info_detail_location_action_layout: {
                // With a single action, the code does not read that action's id. A member with a
                // blocked record gets the unblock call; any other member gets a location request
                // sent.
                if(this.followingButtons.size() == 1) {
                    if(MessengerFactory.getInstance().getMemberModel().getMemberBlockedRecord(mTag) != null) {
                        controller.onBlockMemberRemoveClick(mTag);
                    } else {
                        controller.onMemberQuickInfoSendRequestClick(mTag);
                    }
                } else {
                    // The menu is anchored at the "more" icon of the tapped section.
                    showActionMenu(this.followingButtons, this.followingActionMoreIcon);
                }
                break;
            }
            case R.id.member_my_info_detail_location_action_layout: {
                // The follower section follows the same rule, but an unblocked member gets an
                // invitation instead of a request.
                if(this.followerButtons.size() == 1) {
                    if(MessengerFactory.getInstance().getMemberModel().getMemberBlockedRecord(mTag) != null) {
                        controller.onBlockMemberRemoveClick(mTag);
                    } else {
                        controller.onMemberQuickInfoSendInvitationClick(mTag);
                    }
                } else {
                    showActionMenu(this.followerButtons, this.followerActionMoreIcon);
                }
                break;
            }
        }
    }

    private void showActionMenu(IGenericList<LocationShareActionModel> actions, View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        final Menu m = popupMenu.getMenu();
        // Each item's id is its position in the list; dispatch does not use it.
        int index = 0;
        for(LocationShareActionModel action: actions){
            // the action id is stored as the group id of the menu item
            m.add(action.actionId,index, 0, action.label);
            index++;
        }
        // This view handles the chosen item in onMenuItemClick.
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The dispatch key is the group id that showActionMenu filled with actionId. Group ids
        // that match no case do nothing.
        switch (menuItem.getGroupId()) {
            case LocationShareActionModel.ACTION_MY_LOCATION_CANCEL: {
                // The MY_ and MEMBER_ variants call the same controller method. The group id is
                // passed through so the controller can tell which side the action belongs to.
                controller.onMemberQuickInfoCancelButtonClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_CANCEL: {
                controller.onMemberQuickInfoCancelButtonClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_ACCEPT: {
                controller.onMemberQuickInfoAcceptButtonClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_ACCEPT: {
                controller.onMemberQuickInfoAcceptButtonClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_REJECT: {
                controller.onMemberQuickInfoRejectButtonClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REJECT: {
                controller.onMemberQuickInfoRejectButtonClick(mTag, menuItem.getGroupId());
                break;
            }
            // Both remove variants share one case because they go to the same call.
            case LocationShareActionModel.ACTION_MY_LOCATION_REMOVE:
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REMOVE: {
                controller.onMemberQuickInfoDeleteIconClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_UNSUBSCRIBE: {
                controller.onMemberQuickInfoUnsubscribeClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_UNSUBSCRIBE: {
                controller.onMemberQuickInfoUnsubscribeClick(mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MY_LOCATION_SUBSCRIBE: {
                // Subscribe also passes this view to the controller, unlike the other actions.
                controller.onMemberQuickInfoSubscribeClick(this, mTag, menuItem.getGroupId());
                break;
            }
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_SUBSCRIBE: {
                controller.onMemberQuickInfoSubscribeClick(this, mTag, menuItem.getGroupId());
                break;
            }
        }
        // The click is always reported as not handled.
        return false;
    }

    @Override
    public void setMemberName(String memberName) {
        // The name and status go into the activity's toolbar, not into this holder's view.
        this.toolbarHeaderText.setText(memberName);
    }

    @Override
    public void setMemberStatus(String memberStatus) {
        this.toolbarSubText.setText(memberStatus);
    }

    @Override
    public void addTag(MemberDTO memberDTO) {
        // When no member was attached before, neither branch runs and the DTO is stored as it is.
        if(mTag != null && !mTag.isEqualsTo(memberDTO)) {
            placeholderDrawable = null;
        } else if(mTag != null && mTag.isEqualsTo(memberDTO)) {
            // A new object for the same member keeps the tile colour and the selected and expanded
            // flags of the old one.
            memberDTO.currentColor = mTag.currentColor;
            memberDTO.isSelected = mTag.isSelected;
            memberDTO.isExpanded = mTag.isExpanded;
        }
        super.addTag(memberDTO);
    }

    @Override
    public String getImagePlaceHolderText() {
        // TextUtils.isEmpty is true for null and "", so an unnamed member's tile is drawn from the
        // mobile number.
        if(TextUtils.isEmpty(mTag.member_display_name)) {
            return mTag.member_mobile;
        } else {
            return mTag.member_display_name;
        }
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderText, String mimeType, long attachmentSize) {
        // Any change in placeholder text, such as "Ann" becoming "Bob", clears the cached tile so
        // the right letter is drawn.
        if(placeholderName != null && !placeholderName.equals(placeholderText)) {
            placeholderDrawable = null;
        }
        placeholderName = placeholderText;

        // Returns early when no member is attached or a placeholder is already cached.
        if(mTag == null || placeholderDrawable != null) {
            return;
        }

        if(mTag.member_image_attachment == null) {
            LetterTileProvider letterTileProvider =
                    new LetterTileProvider(toolbarImage.getContext());
            // A colour of 0 gets a random one. Writing it back to mTag keeps the same colour on
            // later rebuilds and, through addTag, on refreshed objects for the same member.
            int currentTileColor = mTag.currentColor;
            if (currentTileColor == 0) {
                currentTileColor = letterTileProvider.getRandomColor();
            }
            mTag.currentColor = currentTileColor;
            float logicalDensity = toolbarImage.getResources().getDisplayMetrics().density;
            // Converts 80dp to pixels, so a density of 3.0 gives a 240 by 240 tile, larger than
            // the 48dp list tile.
            int tileSize = (int) (80 * logicalDensity);
            if (currentTileColor == 0) {
                currentTileColor = letterTileProvider.getRandomColor();
            }
            Bitmap bm = letterTileProvider.getLetterTile(placeholderText, tileSize, tileSize, currentTileColor);
            placeholderDrawable = new BitmapDrawable(toolbarImage.getResources(), bm);
        } else {
            // A member with an image attachment shows the default drawable while the image loads.
            placeholderDrawable = ContextCompat.getDrawable(toolbarImage.getContext(), R.drawable.ic_guardian_default);
        }
    }

    @Override
    public void setImageView(String imageUrl, String placeholderString) {
        // Loads the picture into the toolbar image, first at a tenth of full size, over
        // placeholderDrawable. loadPlaceHolderImage must run first for the placeholder to appear.
        // Unlike the list row, this call does not catch exceptions.
        Glide
                .with(toolbarImage.getContext())
                .load(imageUrl)
                .thumbnail(0.1f)
                .placeholder(placeholderDrawable)
                .into(toolbarImage);
    }

    @Override
    public boolean isShown() {
        // Always reports the panel as shown, whatever the actual visibility of its views.
        return true;
    }

}
