/*
 * Declares an expandable member row for setting geofence alerts, bound to a MemberGeoInterestModel
 * with an image slot. The row switches between header and content, expands or collapses, and has
 * separate selection flags for in, out, distance, duration and visit-count choices. Distance
 * choices arrive as display strings, integer keys and a map from key to GeoDistanceValue. A custom
 * distance field can be shown, hidden or filled.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.domain.location.geofence.GeoDistanceValue;
import com.velrodor.falcontrack.viewmodel.MemberGeoInterestModel;
import com.velrodor.messenger.util.IImageStub;

public interface IViewGeoMemberListItemBindView extends IBindableView<MemberGeoInterestModel>, IImageStub
{
	void setMemberName(String text);

	void setMemberStatus(String text);

	void setAlertLabelText(String text);

	void setHeaderLabelText(String text);

	void setChoicesText(String choices);

	void hideStatusLayout();

	void showHeaderHideContent();

	void collapseListItem();

	void showStatusLayout();

	void expandListItem();

	void hideHeaderShowContent();

	void setGeoInSelected(boolean selected);

	void setGeoOutSelected(boolean selected);

	void setGeoDistanceSelected(boolean selected);

	void setGeoDurationSelected(boolean selected);

	void setGeoNoOfVisitsSelected(boolean selected);

	void clearPastDistanceSelection();

	void setDistanceValues(IGenericList<String> choices,IGenericList<Integer> keyList ,IGenericMap<Integer, GeoDistanceValue> values);

	void hideCustomDistanceValueField();

	void setDistanceEditText(String distanceValue);

	void clearPastCustomDistanceSelection();

	void showCustomDistanceValueField();
}
