/*
 * Declares a view that adds no methods and extends IBindableView without a type argument.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;

public interface INewTripView extends IBindableView
{
}
