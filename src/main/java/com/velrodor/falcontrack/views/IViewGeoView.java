/*
 * Declares the commands a presenter issues to a screen that shows a geo entry. These cover the
 * edit and delete menu items, a title, a static map attachment, a member list with a no-data
 * fallback, a group filter list, a done button and a delete confirmation dialog. Every method
 * returns void, so the presenter only pushes state into the view.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.viewmodel.MemberGeoInterestModel;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public interface IViewGeoView extends IView {
    void showMenuWithItemVisibilities(boolean showEdit, boolean showDelete);

    void showAddGeoView(GeoDTO geoDTO, GroupDTO groupDTO);

    void hideStaticMapImageView();

    void setTitleWith(String title);

    void setStaticMapDataModelAndShow(AttachmentDTO file);

    void hideSoftKeyBoard();

    void showGeoDeleteConfirmationDialog();

    void showMessage(String message);

    void setDataModel(IGenericList<MemberGeoInterestModel> list);

    void setGeoDeleteDialogInfoLabel(ISpannableStringBuilder builder);

    void showDoneButton();

    void showCallerView();

    void setAndShowGroupFilterList(IGenericList<GroupDTO> groupDTOIGenericList);

    void setAndShowNoDataLabel(String message);

    void hideDoneButton();

    void hideNoDataLabelAndShowList();

    void hideGroupFilterList();
}
