/*
 * Declares a view whose only call, showCallerView, returns to the calling view.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IView;

public interface IFileCuratorView extends IView {
	void showCallerView();
}
