/*
 * Binds one topic from a list of topics the user shares with someone to a row showing an image, a
 * title and a members line, and sends row clicks to the TopicInfoController together with the
 * bound TopicDTO. A data binder, identified by the CommonTopicListItemDataBinder class name given
 * to the base holder, drives the row through the setter methods. The image path runs in two steps:
 * loadPlaceHolderImage prepares the default drawable, then setImageView loads the real image with
 * that drawable as its placeholder. When a different topic is bound, addTag drops the cached
 * placeholder.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.messenger.controllers.TopicInfoController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.viewmodel.CommonTopicListItemDataBinder;
import com.velrodor.messenger.views.ICommonTopicListItemBindView;

final class CommonTopicViewHolder extends VanilaRecyclerBindableViewHolder<TopicDTO> implements ICommonTopicListItemBindView {

    CommonTopicViewHolder(View view, TopicInfoController controller) {
        super(view, CommonTopicListItemDataBinder.class.getName());
        this.controller = controller;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The click handler reads mTag when the click happens, not when it is registered, so a
        // recycled row always reports the topic it currently shows.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCommonTopicItemClick(mTag);
            }
        });
        imageView = (ImageView) mView.findViewById(R.id.groups_in_common_image);
        topicNameView = (TextView) mView.findViewById(R.id.groups_in_common_group_name);
        membersView = (TextView) mView.findViewById(R.id.groups_in_common_members_name);
    }



    @Override
    public void setTopicTitle( String groupName) {
        topicNameView.setText(groupName);
    }

    @Override
    public void setMembersTitle( String members) {
        membersView.setText(members);
    }


    @Override
    public String getImagePlaceHolderText() {
        return mTag.topic_display_name;
    }

    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize) {
        // The thumbnail, label, MIME type and size arguments are ignored. Every topic gets the
        // same default drawable, which setImageView then uses as its placeholder.
        placeholderDrawable = ContextCompat.getDrawable(imageView.getContext(),
                R.drawable.ic_guardian_default);
    }

    @Override
    public void setImageView( final String attachmentUrl, final String mimeType) {
        try {
            // Glide first shows a thumbnail at 10% of the full size, then the full image.
            // placeholderDrawable is shown until a load completes.
            Glide.with(imageView.getContext())
                    .load(attachmentUrl)
                    .thumbnail(0.1f)
                    .placeholder(placeholderDrawable)
                    .into(imageView);
        } catch (Exception e) {
            // A failed load request is only logged, so the row keeps whatever image it already
            // had.
            e.printStackTrace();
        }
    }

    @Override
    public final void addTag( TopicDTO tag) {
        TopicDTO newTag = tag;
        // The placeholder is kept while the same topic is rebound. It is cleared only when a topic
        // that isEqualsTo reports as different replaces a bound one. The first bind, with mTag
        // still null, keeps it.
        if(mTag != null && !mTag.isEqualsTo(newTag)) {
            placeholderDrawable = null;
        }
        super.addTag(newTag);
    }

    private Drawable placeholderDrawable;
    private ImageView imageView;
    private TextView membersView;
    private TextView topicNameView;
    TopicInfoController controller;
}
