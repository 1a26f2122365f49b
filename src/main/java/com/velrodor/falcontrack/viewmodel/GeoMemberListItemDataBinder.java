/*
 * Binds a member row from the MemberDTO in args[0]. The DTO becomes the row's tag, its isSelected
 * flag drives the anchor, and its image attachment is bound through ImageBinder.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.IGeoMemberListItemBindView;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.ImageBinder;

public class GeoMemberListItemDataBinder extends DataBinder<IGeoMemberListItemBindView>
{
    public GeoMemberListItemDataBinder(IGeoMemberListItemBindView view)
    {
        super(view);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public boolean onBind(Object... args)
    {
        MemberDTO item = (MemberDTO) args[0];

        getView().addTag(item);

        getView().showAnchor(item.isSelected);

        ImageBinder.bind(item.member_image_attachment, getView());

        // A null or empty display name falls back to member_mobile.
        if (mStringUtils.isNullOrEmpty(item.member_display_name))
        {
            getView().setMemberName(item.member_mobile);
        }
        else
        {
            // Only the first space-separated word is shown, so "Sam Lee" shows "Sam".
            IGenericList<String> strings = mStringUtils.splitXWithY(item.member_display_name, " ");
            getView().setMemberName(strings.get(0));
        }

        return false;
    }
}
