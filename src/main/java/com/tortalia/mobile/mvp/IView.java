/*
 * A comparable, permission-checking view that exposes the presenter driving it.
 */
package com.tortalia.mobile.mvp;

import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.core.IPermissionChecker;

public interface IView extends IComparableObject, IPermissionChecker{

	public Presenter<?> getController();
}
