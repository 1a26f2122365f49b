/*
 * Check-in screen contract: a presenter sets the title, a GeoDTO list and an empty-state label,
 * and switches between that list and a place search section with a header, a results list, a
 * no-result label and a clear-text icon. A search runs by dispatching a query, and the response
 * comes back untyped through setGooglePlaceSearchResults. Checking in goes through a confirmation
 * dialog for a GeoDTO, and its info label is set separately.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;

public interface ICheckInView extends IView {

    public void setTitleWith(String label);

    public ICheckInItemBindView getUserLocationView();

    public void showProgress(String label, boolean cancellable);

    public void hideGooglePlacesHeaderView();

    public void showGooglePlacesHeaderView();

    public void hideGooglePlacesRecyclerView();

    public void showGooglePlacesRecyclerView();

    public void hideNoSearchResultLabel();

    public void showNoSearchResultLabel();

    public void dispatchSearchGooglePlacesQuery(String query);

    public void setGooglePlaceSearchResults(Object response);

    public void showSearchTextDeleteIcon();

    public void hideSearchTextDeleteIcon();

    public void setSearchFieldEmpty();

    public void hideSoftKeyboard();

    public void hideNoDataLabelAndShowList();

    public void showNoDataLabelAndHideList();

    public void setNoDataLabel(String label);

    public void setDataModel(IGenericList<GeoDTO> dataModel);

    void setCheckinDialogInfoLabel(ISpannableStringBuilder label);

    void showCheckinConfirmationDialog(GeoDTO geo);

    void showInfoMessage(String message);

    public void showCallerView();
}
