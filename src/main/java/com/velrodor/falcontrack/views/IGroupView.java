/*
 * Group detail screen contract: a presenter sets the title, the member data from a GroupDTO, and
 * the group's places as a GeoDTO list with each geo's groups and attachments keyed by string. It
 * also toggles the delete menu item and the add button, and shows the delete confirmation. It
 * opens member selection or adding a geo for a member, and builds static map URLs.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public interface IGroupView extends IView {

    public void setTitleWith(String title);

    public void setGroupDeleteDialogInfoLabel(ISpannableStringBuilder label);

    public void setPlaceDataModel(IGenericList<GeoDTO> geoDTOs, IGenericMap<GeoDTO, IGenericList<GroupDTO>> geoGroups, IGenericMap<String, AttachmentDTO> geoAttachments);

    public void setMemberDataModel(GroupDTO dataModel);

    public void showAddGeoView(MemberDTO member, GroupDTO group);

    public void showGroupDeleteConfirmationDialog();

    public void showDeleteMenuItem();

    public void hideDeleteMenuItem();

    /**
     * Takes an enabled flag instead of having a paired hide method.
     */
    public void showAddFabIcon(boolean isEnabled);

    public void showMemberListView(int launchMode, IGenericList<MemberDTO> list, IGenericList<String> selectedMemberUuids);

    public String getEncodedUrl(StaticMapOutDTO staticMapOutDTO);

    public void dispatchTwinTypeDelete(String groupId);

    public void showCallerView();
}
