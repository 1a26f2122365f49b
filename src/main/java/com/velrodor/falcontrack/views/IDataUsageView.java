/*
 * Data usage screen contract: it takes a title and can return to its caller.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;

public interface IDataUsageView extends IView {

    public void setTitleWith(String title);

    public void showCallerView();
}
