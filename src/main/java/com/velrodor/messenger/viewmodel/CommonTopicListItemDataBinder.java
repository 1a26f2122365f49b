/*
 * Binds a topic to a list row: sets the tag, loads the topic image through ImageBinder with the
 * view as the image stub, sets the title, and fills in a joined list of subscribed member names.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.views.ICommonTopicListItemBindView;

public class CommonTopicListItemDataBinder extends DataBinder<ICommonTopicListItemBindView> {


    public CommonTopicListItemDataBinder(ICommonTopicListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) {
        TopicDTO topicDTO = (TopicDTO)params[0];

        getView().addTag(topicDTO);

        // The view itself serves as the IImageStub; a null image attachment makes ImageBinder load
        // the placeholder.
        ImageBinder.bind(topicDTO.topic_image_attachment, getView());

        getView().setTopicTitle(topicDTO.topic_display_name);

        IStringBuilder membersList = mMobilePlatformFactory.newStringBuilder();

        String membersTitle = "";
        // Each name is followed by " , ", so members A, B and C give "A , B , C , "; with no
        // member list the title is empty.
        if (topicDTO != null && topicDTO.subscribed_member_list != null) {
            for(MemberDTO member : topicDTO.subscribed_member_list){
                membersList.appendString(member.member_display_name).appendString(" , ");
            }
            membersTitle = membersList.stringify();
        }
        getView().setMembersTitle(membersTitle);
        return false;
    }
}
