/*
 * Deprecated fragment contract for a geo group form with a title, a group label, member labels and
 * per-row detection settings.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IFragmentView;

@Deprecated
public interface IGeoGroupView extends IFragmentView {

    public void setTitleWith(String title);

    public void setGeoGroupLabel(String label);

    public void setAddMembersLabel(String label);

    public void setSelectedMembersCsvLabel(String label);

    public void setDetectByRow(String resNameCsv, IGenericList<String> typeList, IGenericList<String> detectionCsv, int pos);

    /**
     * Takes the same arguments as setDetectByRow plus an isProcessed flag.
     */
    public void setProcessingAtRow(String resNameCsv, IGenericList<String> typeList, IGenericList<String> detectionCsv, int pos, boolean isProcessed);

    public void hide();

    public void showCallerView();
}
