/*
 * Drives the collapsing app bar of a topic info screen. The constructor installs the toolbar as
 * the action bar, looks up the header views and icons, and registers this object as the offset and
 * click listener. bindTopic and the setters push the title, subtitle and editability into both the
 * collapsed and the floating header view. The thumbnail goes to ImageBinder with this object as
 * the image stub; loadPlaceHolderImage prepares the drawable that setImageView later passes to
 * Glide. onOffsetChanged shows the collapsed header only at full collapse, and onClick routes taps
 * to the controller.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.messenger.controllers.TopicInfoController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.util.IImageStub;
import com.velrodor.messenger.util.ImageBinder;

final class TopicInfoHeader extends VanilaObject implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, IImageStub {

    private final TopicInfoController     controller;
    /**
     * Null until loadPlaceHolderImage runs; setImageView passes whatever this holds at that
     * moment, so a load before the placeholder is prepared goes without one.
     */
    private       Drawable                placeholder;
    private       AppBarLayout            appBar;
    private       ImageView               toolbarBgImage;
    private       ImageView               cameraIcon;
    private       ImageView               deleteIcon;
    private       ExpandableHeaderView    collapsedHeader;
    private       ExpandableHeaderView    floatingHeader;

    /**
     * Starts false and flips only on a transition. True means the collapsed header was last set
     * GONE, that is, the bar is not fully collapsed.
     */
    private       boolean                 headerShown;

    TopicInfoHeader(VanilaAppCompatActivity activity, TopicInfoController controller) {
        super();

        this.controller = controller;

        // Toolbar
        Toolbar topicInfoToolbar = activity.findViewById(R.id.messenger_topicinfo_toolbar);
        // setSupportActionBar must come first, since getSupportActionBar below reads the bar it
        // installs; the null check covers an activity that still has none.
        activity.setSupportActionBar(topicInfoToolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        appBar = activity.findViewById(R.id.messenger_topicinfo_appbar_layout);
        toolbarBgImage = activity.findViewById(R.id.messenger_topicinfo_toolbar_bg_image);
        toolbarBgImage.setOnClickListener(this);

        cameraIcon = activity.findViewById(R.id.messenger_topicinfo_camera_icon);
        // Tints the camera icon's drawable white.
        ViewCompatUtil.setDrawableTintByFix(cameraIcon.getDrawable(), activity.getApplicationContext(), R.color.white);

        deleteIcon = activity.findViewById(R.id.messenger_topicinfo_delete_icon);

        collapsedHeader = activity.findViewById(R.id.messenger_topicinfo_toolbar_collapsed_header_view);
        floatingHeader = activity.findViewById(R.id.messenger_topicinfo_floating_header_view);

        // This registration is what feeds onOffsetChanged while the user scrolls.
        appBar.addOnOffsetChangedListener(this);
        collapsedHeader.setOnClickListener(this);
        floatingHeader.setOnClickListener(this);
        // bringToFront raises the icon in its parent's drawing order so it stays visible and
        // tappable above the background image.
        cameraIcon.bringToFront();
        cameraIcon.setOnClickListener(this);
        deleteIcon.bringToFront();
        deleteIcon.setOnClickListener(this);
    }

    /**
     * The collapsed header gets both camera and edit icons, while the floating header gets only
     * the edit icon and the standalone camera icon mirrors editability. The delete icon is GONE in
     * both branches.
     */
    public void bindTopic(String title, String subtitle, boolean editable, AttachmentDTO thumb) {
        collapsedHeader.addHeader(title);
        collapsedHeader.addSubHeader(subtitle);
        if (editable) {
            collapsedHeader.showCameraIcon();
            collapsedHeader.showEditIcon();
        } else {
            collapsedHeader.hideCameraIcon();
            collapsedHeader.hideEditIcon();
        }

        floatingHeader.addHeader(title);
        floatingHeader.addSubHeader(subtitle);
        if (editable) {
            floatingHeader.showEditIcon();
            cameraIcon.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.GONE);
        } else {
            floatingHeader.hideEditIcon();
            cameraIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
        }

        ImageBinder.bind(thumb, this);
    }

    /**
     * Writes the same text to both headers so they stay in sync whichever one is visible.
     */
    public void setHeader(String header) {
        collapsedHeader.addHeader(header);
        floatingHeader.addHeader(header);
    }

    public void setSubHeader(String subHeader) {
        collapsedHeader.addSubHeader(subHeader);
        floatingHeader.addSubHeader(subHeader);
    }

    /**
     * Same visibility rules as bindTopic, without touching the texts or the image.
     */
    public void setEditable(boolean editable) {
        if (editable) {
            collapsedHeader.showCameraIcon();
            collapsedHeader.showEditIcon();
        } else {
            collapsedHeader.hideCameraIcon();
            collapsedHeader.hideEditIcon();
        }

        if (editable) {
            floatingHeader.showEditIcon();
            cameraIcon.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.GONE);
        } else {
            floatingHeader.hideEditIcon();
            cameraIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Fraction of the bar scrolled away. With a total range of 300, an offset of -300 gives
        // 1.0 (fully collapsed) and -150 gives 0.5. A range of 0 at offset 0 gives NaN, which
        // matches neither branch.
        float percentage = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        // Acts only on a change of state, so repeated callbacks at the same position do not reset
        // the visibility each time.
        if (percentage == 1f && headerShown) {
            collapsedHeader.setVisibility(View.VISIBLE);
            headerShown = !headerShown;
        } else if (percentage < 1f && !headerShown) {
            collapsedHeader.setVisibility(View.GONE);
            headerShown = !headerShown;
        }
    }

    @Override
    public String getImagePlaceHolderText() {
        return null;
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // Ignores all its arguments and always loads the same placeholder drawable, using the
        // background image's context.
        placeholder = ContextCompat.getDrawable(toolbarBgImage.getContext(), R.drawable.ic_image_placeholder);
    }

    @Override
    public void setImageView(String attachmentUrl, String mimeType) {
        // thumbnail(0.1f) first shows a copy at one tenth of the size while the full image loads
        // into the toolbar background.
        Glide.with(toolbarBgImage.getContext())
                .load(attachmentUrl)
                .thumbnail(0.1f)
                .placeholder(placeholder)
                .into(toolbarBgImage);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids matching none of these branches, such as the delete icon's,
        // do nothing.
        if (v.getId() == R.id.messenger_topicinfo_add_icon || v.getId() == R.id.messenger_topicinfo_camera_icon) {
            controller.onPictureClick();
        } else if (v.getId() == R.id.messenger_topicinfo_toolbar_bg_image) {
            controller.onMediaItemClick();
        } else if (v.getId() == R.id.messenger_topicinfo_edit_icon) {
            controller.onTopicSubjectEditClick();
        }
    }

    /**
     * Gives package code access to the background image view.
     */
    ImageView getToolbarBgImage() {
        return toolbarBgImage;
    }
}
