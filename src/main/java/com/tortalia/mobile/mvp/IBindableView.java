package com.tortalia.mobile.mvp;

import com.tortalia.core.objectflavor.IVanilaObject;

/**
 * IBindableView Interface intended to mark a View as a target for Binding operation. That is, View that requires
 * binding of Data which comes as type 'T', with tagging support.
 */
public interface IBindableView<T> extends IVanilaObject {
    public void refresh();

    void showView();

    void hideView();

    /**
     * Sets a data object.
     */
    @Deprecated
    public void setTag(T anyObject);

    public T getTag();

    void addTag(T anyObject);

    /**
     * The returned binder is tied to this view. It may be a NullBinder that never binds.
     */
    DataBinder<? extends IBindableView> getDataBinder();
}
