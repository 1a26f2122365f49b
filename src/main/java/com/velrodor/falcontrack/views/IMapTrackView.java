/*
 * Declares the map screen that shows tracked members as markers, taking map operations from
 * IVanilaMap and fragment behaviour from IFragmentView. Members come in as TrackMemberModel
 * objects and become IImageMarker instances. The user's own position gets a separate IUserMarker,
 * which can be repositioned. Camera moves, info windows, traffic and the no-data state make up the
 * rest of the contract.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.IVanilaMap;
import com.tortalia.mobile.location.VanilaLocation;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public interface IMapTrackView extends IVanilaMap, IFragmentView
{
	IImageMarker addNewOrCachedMemberMarker(TrackMemberModel model);

	void setDataModel(TrackMemberModel dataModel);

	void notifyTrackModelRefreshComplete();

	void dispatchModelChange();

	void dispatchMemberClick(MemberDTO model);

	void dispatchNavigateToIconClick(MemberDTO model);

	void dispatchMemberAttachmentChange(MemberDTO memberDTO);

	void setNoDataLabel(String text);
	void showNoDataLabelAndHideList();
	void hideNoDataLabelAndShowMap();

	void showProgress(boolean showProgress);

	void showMessage(String message);

	void showTraffic(boolean show);

	void showGoogleNavigationView(VanilaLocation location);

	void showInfoWindowFor(IImageMarker marker);
	boolean isLocationInProjection(VanilaLocation location);
	/**
	 * The padding percent is an int, and whether padding is used at all is chosen separately by
	 * considerPadding.
	 */
	void animateCameraBoundsToSingleMarker(VanilaLocation location, boolean considerPadding, int paddingPercent);

	void moveCamera(VanilaLocation location);

	IUserMarker addUserMarker(IMarkerOptions markerOptions);
	void removeMarker(IImageMarker marker);

	void dispatchHideInfoWindowIfOpen();

	void dispatchUserStartedTracking();

	void dispatchUserStoppedTracking();
}
