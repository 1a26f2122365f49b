/*
 * Screen contract for adding or editing a geo shape on a map, joining the map abilities of
 * IVanilaMap with IView. A controller reads map state through the getters (center, selected point,
 * visible bounds and radar radius in pixels) and pushes circle or polygon values, address text,
 * radius labels and client lists back in. The same contract drives the delete confirmation, place
 * search and static map capture written to a file path. It also hands off to the properties view
 * with an AddGeoController.AddGeoSession.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.IVanilaMap;
import com.tortalia.mobile.location.VanilaLocation;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.controllers.AddGeoController;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

public interface IAddGeoView extends IVanilaMap, IView{

    public void setTitleWith(String title);

    public VanilaLocation getMapCenter();

    public VanilaLocation getLatLng();

    public ILatLngBounds getLatLngBounds();

    /**
     * The circle takes a radius, and both shape setters take a zoom level.
     */
    public void setGeoCircleValues(VanilaLocation center, float zoomLevel, float radius);

    public void setGeoPolygonValues(VanilaLocation center, float zoomLevel);

    public void setGeoAddress(ISpannableStringBuilder label);

    public void setGeoCircleRadius(float radius);

    public void showDeleteMenuItem();

    public void hideDeleteMenuItem();

    public void showGeoDeleteConfirmationDialog();

    public void setGeoDeleteDialogInfoLabel(ISpannableStringBuilder label);

    public void dispatchShowViewGeoView(GeoDTO geo);

    public void dispatchGroupChange();

    public void hideSoftKeyBoard();

    /**
     * The value comes back in pixels, so a caller that needs the circle radius must convert it
     * before passing it to the radius setters.
     */
    public float getRadarViewRadiusInPx();

    public void setUpdateRadiusUnitValue(String label);

    public void showPlaceSearchView();

    public void setPlaceSearchResultLabel(String label);

    /**
     * Returns void, so the static map result has to reach the controller through another call
     * rather than a return value.
     */
    public void getStaticMapAsync();

    public void handleZoomChangeToRadarView();

    public void showCanvasView();

    public void hideCanvasView();

    public String getFilesOutputPath(String name);

    /**
     * The bitmap is typed as Object, which keeps platform image types out of this contract; the
     * path can come from getFilesOutputPath.
     */
    public void writeBitmapToPath(Object bitmap, String path);

    public void loadGeoAddress(VanilaLocation location);

    /**
     * The client list and the showClientSelection flag are always handed over together in one call.
     */
    public void setAndShowClientList(IGenericList<MultiTenantClientDTO>list, boolean showClientSelection);

    public void showGeoPropertiesView(AddGeoController.AddGeoSession addGeoSession);

    public void showCallerView();

    public void showProgress(String label, boolean cancellable);

    public void showToast(String label);

    public void loadMapWith(double latitude, double longitude, float zoom);

    public void showErrorMessage(String msg);
}
