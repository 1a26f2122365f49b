/*
 * Binds a geofence list row from three arguments: a GeoDTO, its list of groups, and an optional
 * static map attachment. It sets the place label and, when more than one group is given, a joined
 * group label. It uses GroupModel and the tagged group to decide the more-options icon. Last, it
 * shows either the static map image or a fallback layout with the address and, in some cases, a
 * draw-geofence button.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.ImageBinder;
import com.velrodor.falcontrack.views.IGeoListItemBindView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

public class GeoListItemDataBinder extends DataBinder<IGeoListItemBindView>
{
    public static final String TAG = GeoListItemDataBinder.class.getName();
    public static final String CLASS_NAME = "com.velrodor.falcontrack.viewmodel.GeoListItemDataBinder";

    public GeoListItemDataBinder(IGeoListItemBindView view)
    {
        super(view);
    }

    @Override
    public boolean onBind(Object... args)
    {
        GeoDTO item = (GeoDTO) args[0];
        // The cast is unchecked, so a list holding other element types only fails when an element
        // is read as a GroupDTO in the loop.
        IGenericList<GroupDTO> groupList = (IGenericList<GroupDTO>) args[1];
        AttachmentDTO staticMapAttachment = (AttachmentDTO) args[2];

        getView().addTag(item);

        // A null or empty label clears the text, so the view does not keep a previous item's label.
        if(!mStringUtils.isNullOrEmpty(item.geo_label))
        {
            getView().setGeoListPlace(item.geo_label);
        }
        else
        {
            getView().setGeoListPlace("");
        }

        GroupModel groupModel = GroupModel.getInstance();

        // The groups are joined only when there are two or more; one group, none, or a null list
        // hides the label. For example, "Home" and "Work" give "in Home, Work".
        if (groupList != null && groupList.size() > 1)
        {
            IStringBuilder boxBuilder = mMobilePlatformFactory.newStringBuilder();
            int totalSize = groupList.size();
            int it = 0;
            for (GroupDTO geoGroup : groupList)
            {
                boxBuilder.appendString(geoGroup.group_label);
                // The separator goes only between entries: three groups get a comma after the
                // first and the second, but not after the last.
                if (it < totalSize - 1)
                {
                    boxBuilder.appendString(", ");
                }
                it++;
            }
            String groupFeedLabel = boxBuilder.toString();

            ISpannableStringBuilder builder = SpannableStringUtil.getNewSpannableStringBuilder("in ").appendString(groupFeedLabel);

            SpannableStringUtil.spanText("#999999", 0, builder, "in");
            SpannableStringUtil.spanText("#3F3B40", 0, builder, groupFeedLabel);

            getView().showGeoGroupListLabel();
            getView().setGeoListGroupsLabel(builder);
        }
        else
        {
            getView().hideGeoGroupListLabel();
        }


        // more options menu visibility
        GroupDTO group = item.taggedGeoGroup;
        // More options show when the user is interested in or created the tagged group, and always
        // when there is no tagged group.
        if (group != null)
        {
            boolean showMoreOptions = groupModel.isUserInInterestedByGroup(group)
                    || groupModel.isUserCreatedGroup(group);
            if (showMoreOptions) {
                getView().showMoreOptionsIcon(true);
            } else {
                getView().showMoreOptionsIcon(false);
            }
        }
        else
        {
            getView().showMoreOptionsIcon(true);
        }


        // All four optional parts are hidden first, so each branch below only has to show what
        // applies.
        getView().hideFallbackLayout();
        getView().hideAddressLabel();
        getView().hideDrawGeofenceButton();
        getView().hideStaticMapImageView();

        // The map is used only when the item has a shape (a polygon or a positive radius) and an
        // attachment exists. A radius of 0 with no polygon, or a null attachment, takes the
        // fallback path.
        if((item.geo_polygon == null && !(item.geo_radius > 0)) || staticMapAttachment == null)
        {
            // The fallback layout appears for the address alone, even when no draw button follows.
            if (item.geo_address != null)
            {
                getView().showFallbackLayout();
                getView().setAndShowAddressLabel(item.geo_address);
            }

            if (group != null)
            {
                // The draw button needs either the group's creator, or an interested user when the
                // group is not the default member group, and the member must also be active in the
                // group's topic.
                boolean isDefaultMemberGroup = groupModel.isDefaultMemberGroup(group);
                if (groupModel.isUserCreatedGroup(group)
                        || (groupModel.isUserInInterestedByGroup(group) && !isDefaultMemberGroup))
                {
                    if (groupModel.isMemberActiveInTopic(group))
                    {
                        getView().showFallbackLayout();
                        getView().showDrawGeofenceButton();
                    }
                    else
                    {
                        getView().hideStaticMapImageView();
                    }
                }
                else
                {
                    getView().hideStaticMapImageView();
                }
            }
            else
            {
                getView().hideStaticMapImageView();
            }
        }
        else
        {
            // The image is bound before the view is shown.
            ImageBinder.bind(staticMapAttachment, getView());
            getView().showStaticMapImageView();
        }

        return false;
    }
}
