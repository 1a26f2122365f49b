/*
 * Binds one row of a member geo-interest list, either a header or a member content row depending
 * on itemType. A content row gets an alert label and the member's image. It also gets five
 * observation toggles read from the interest's observations value, a text summary of the chosen
 * options, the member name and status, its expanded state and the distance choices. The distance
 * pop-up state and the last entry of sortedGeoDistanceList decide whether the custom distance
 * field is shown.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.IViewGeoMemberListItemBindView;
import com.velrodor.messenger.util.ImageBinder;

public class ViewGeoMemberListDataBinder extends DataBinder<IViewGeoMemberListItemBindView> {


    public ViewGeoMemberListDataBinder(IViewGeoMemberListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) {
        MemberGeoInterestModel model = (MemberGeoInterestModel) args[0];
        getView().addTag(model);
        // itemType 1 is a content row; any other value binds a header with headerName.
        if(model.itemType == 1) {
            getView().hideHeaderShowContent();
            if(model.itemDomainType == 2) {
                // itemDomainType 2 and 3 pick the label text; for other values no label is set.
                getView().setAlertLabelText(new StringBuilder("Share my place's").toString());
            }else if (model.itemDomainType == 3) {
                getView().setAlertLabelText(new StringBuilder("View ")
                        .append(mStringUtils.isNullOrEmpty(model.member.member_display_name)?model.member.member_mobile:model.member.member_display_name)
                        .append("'s").toString());
            }
            ImageBinder.bind(model.member.member_image_attachment, getView());


            boolean isInSelected = false;
            boolean isOutSelected = false;
            boolean isDistanceSelected = false;
            boolean isDurationSelected = false;
            boolean isVisitsSelected = false;

            // Each of the five flags is checked independently against observations, so several
            // toggles can be selected at once.
            if(BitUtil.containsIn(model.geoInterest.observations, 1)) {
                isInSelected = true;
            }
            if(BitUtil.containsIn(model.geoInterest.observations, 2)) {
                isOutSelected = true;
            }
            if(BitUtil.containsIn(model.geoInterest.observations, 4)) {
                isDistanceSelected = true;
            }
            if(BitUtil.containsIn(model.geoInterest.observations, 32)) {
                isDurationSelected = true;
            }
            if(BitUtil.containsIn(model.geoInterest.observations, 64)) {
                isVisitsSelected = true;
            }
            getView().setGeoInSelected(isInSelected);
            getView().setGeoOutSelected(isOutSelected);
            getView().setGeoDistanceSelected(isDistanceSelected);
            getView().setGeoDurationSelected(isDurationSelected);
            getView().setGeoNoOfVisitsSelected(isVisitsSelected);

            // The summary lists IN, OUT, DURATION and VISITS in that order, each with a trailing
            // separator; the DISTANCE part comes from selectDistancesCsv rather than from the
            // distance flag.
            IStringBuilder sb = mMobilePlatformFactory.newStringBuilder();
            sb.appendString(isInSelected?"IN, ":"")
                    .appendString(isOutSelected?"OUT, ":"")
                    .appendString(isDurationSelected?"DURATION, ":"")
                    .appendString(isVisitsSelected?"VISITS, ":"");
            // Each distance gets an m suffix: "100, 200" becomes "100m, 200" after the replace and
            // "100m, 200m" after the append.
            if(!mStringUtils.isNullOrEmpty(model.selectDistancesCsv)) {
                String s = model.selectDistancesCsv;
                if(mStringUtils.indexOfYInX(",", s) >= 0) {
                    s = mStringUtils.replaceAllOccuarencesOfYWithZInX(", ", "m, ", s);
                }
                s = s +"m";
                sb.appendString("DISTANCE - ").appendString(s).appendString(", ");
            }
            String s = sb.stringify();
            if(!mStringUtils.isNullOrEmpty(s)) {
                // The last comma left by the appended pieces is stripped before display; an empty
                // summary shows as empty text.
                s = mStringUtils.removeLastOccurenceOfYInX(",", s);
                getView().setChoicesText(s);
            }else {
                getView().setChoicesText("");
            }



            // Without a display name, the mobile number is shown and the status row is hidden;
            // with one, only its first space-separated word is used.
            if(mStringUtils.isNullOrEmpty(model.member.member_display_name)){
                getView().setMemberName(model.member.member_mobile);
                getView().hideStatusLayout();
            }else {
                IGenericList<String> parts = mStringUtils.splitXWithY(model.member.member_display_name, " ");
                getView().setMemberName(parts.get(0));

                if(!mStringUtils.isNullOrEmpty(model.member.member_status_message)) {
                    getView().showStatusLayout();
                    getView().setMemberStatus(model.member.member_status_message);
                }else{
                    getView().hideStatusLayout();
                }
            }

            if(!model.member.isExpanded) {
                getView().collapseListItem();
            }else {
                getView().expandListItem();
            }

            //check the previously selected last configured distance and show/hide the custom distance text field accordingly
            IGenericList<Integer> sortedList = model.sortedGeoDistanceList;

            // While the distance pop-up is showing, past choices are cleared and the full distance
            // list is reloaded before the custom field check below.
            if(model.isDistancePopUpShowing) {
                getView().hideCustomDistanceValueField();
                getView().clearPastDistanceSelection();

                getView().setDistanceValues(model.distanceList, sortedList, model.geoDistanceMap);
            }

            // Requires a non-empty sortedGeoDistanceList whose last key is in geoDistanceMap; that
            // entry's selection alone decides the custom distance field.
            Integer key = sortedList.get(sortedList.size()-1);
            if(model.geoDistanceMap.get(key).isSelected) {
                getView().showCustomDistanceValueField();
            }else {
                getView().clearPastCustomDistanceSelection();
                getView().hideCustomDistanceValueField();
            }
            // The edit text receives the raw CSV, without the m suffixes added for the summary.
            getView().setDistanceEditText(model.selectDistancesCsv);

        }else{
            getView().showHeaderHideContent();
            getView().setHeaderLabelText(model.headerName);
        }

        return false;
    }
}
