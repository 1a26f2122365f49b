/*
 * A view nested inside another view, which getParentView returns.
 */
package com.tortalia.mobile.mvp;

public interface IFragmentView extends IView{
	IView getParentView();
}
