/*
 * Declares a list row that binds one MemberDTO and, through IImageStub, carries an image. The name
 * comes as a spannable builder, while email and mobile are plain strings.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IMemberListItemBindView extends IBindableView<MemberDTO>, IImageStub
{
    void setName(ISpannableStringBuilder name);
    void setSelectedIcon(int iconId);
	void hideSelectedIcon();
	void setEmail(String email);
	void setMobile(String mobile);
}
