/*
 * Media data usage contract that marks one choice, given as an int, as selected.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;

public interface IDataUsageMediaView extends IView {

    public void setSelectedChoice(int choice);
}
