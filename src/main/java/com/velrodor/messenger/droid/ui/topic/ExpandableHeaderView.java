/*
 * A header layout that shows a title, a status subtitle, and edit and camera icons. Each child
 * view is found by id the first time a method needs it and is then kept in a field. The click
 * listener given to the header is passed on to whichever icons are already cached, and icons
 * looked up later receive it when they are shown, so it does not matter whether the listener or
 * the icons come first. Only the one-argument constructor inflates the floating header layout. The
 * other constructors rely on children that are already present, for example from XML.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

public class ExpandableHeaderView extends RelativeLayout {

    /**
     * These stay null until the matching add, show, hide or setTextSize method looks them up.
     */
    TextView      titleView;
    TextView      subtitleView;
    ImageView     editIcon;
    ImageView     cameraIcon;

    /**
     * This is kept apart from the layout's own listener, because the override below never calls
     * super and so never makes the header itself clickable.
     */
    private View.OnClickListener clickListener;

    View inflatedView;

    public ExpandableHeaderView(Context context) {
        super(context);
        // Passing this as the root attaches the inflated children to this layout, which is what
        // lets the later findViewById calls find them.
        inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.messenger_topicinfo_floating_header_view,this);
    }

    public ExpandableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public ExpandableHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ExpandableHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void addHeader(String title) {
        // The title is made visible only on its first lookup. Later calls only replace the text.
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.expandable_header_view_title);
            titleView.setVisibility(View.VISIBLE);
        }
        if(titleView != null)
            titleView.setText(title);
    }

    public void addSubHeader(String subHeader) {
        // As with the title, visibility is set once, when the subtitle is first cached.
        if(subtitleView == null) {
            subtitleView = (TextView) findViewById(R.id.expandable_header_view_status);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subHeader);
        }
        if(subtitleView != null)
            subtitleView.setText(subHeader);
    }

    /**
     * The icon is looked up on first use; each call shows it again, also after hideEditIcon.
     */
    public void showEditIcon() {
        if(editIcon == null)
            editIcon = (ImageView) findViewById(R.id.messenger_topicinfo_edit_icon);
        editIcon.setVisibility(View.VISIBLE);
        if(clickListener != null)
            editIcon.setOnClickListener(clickListener);
    }

    /**
     * Same as showEditIcon; the white tint is applied once, when the icon is cached.
     */
    public void showCameraIcon() {
        if(cameraIcon == null) {
            cameraIcon = (ImageView) findViewById(R.id.messenger_topicinfo_add_icon);
            ViewCompatUtil.setDrawableTintByFix(cameraIcon.getDrawable(),getContext(),R.color.white);
        }
        cameraIcon.setVisibility(View.VISIBLE);
        if(clickListener != null)
            cameraIcon.setOnClickListener(clickListener);
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        if(this.clickListener != null) {
            if (editIcon != null)
                editIcon.setOnClickListener(this.clickListener);
            if(cameraIcon != null)
                cameraIcon.setOnClickListener(this.clickListener);
        }
    }

    /**
     * The size is in raw pixels, so 48f means 48 px whatever the screen density. If the title is
     * not cached yet, it is looked up here without being made visible.
     */
    public void setTextSize(float size) {
        if(titleView == null)
            titleView = (TextView) findViewById(R.id.expandable_header_view_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void hideCameraIcon() {
        // Caching and tinting here means a later showCameraIcon skips the tint, so the tint is
        // applied once whichever of the two methods runs first.
        if(cameraIcon == null) {
            cameraIcon = (ImageView) findViewById(R.id.messenger_topicinfo_add_icon);
            ViewCompatUtil.setDrawableTintByFix(cameraIcon.getDrawable(),getContext(),R.color.white);
        }
        cameraIcon.setVisibility(GONE);
    }

    public void hideEditIcon() {
        if (editIcon == null)
            editIcon = (ImageView) findViewById(R.id.messenger_topicinfo_edit_icon);
        editIcon.setVisibility(GONE);
    }
}
