/*
 * Declares a topic list row bound from a TopicDTO. It takes a topic title and a members title as
 * strings, and gets image binding through IImageStub.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.util.IImageStub;

public interface ICommonTopicListItemBindView extends IBindableView<TopicDTO>, IImageStub {
	void setTopicTitle(String topicTitle);

	void setMembersTitle(String membersTitle);
}
