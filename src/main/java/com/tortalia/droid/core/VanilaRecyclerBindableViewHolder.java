package com.tortalia.droid.core;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tortalia.core.io.DataObject;
import com.tortalia.droid.wrappers.WeakReferenceWrapper;
import com.tortalia.mobile.mvp.DataBinder;
import com.tortalia.mobile.mvp.IBindableView;
import com.tortalia.mobile.mvp.NullBinder;

/**
 * VanilaBindableViewHolder as a RecyclerView.ViewHolder: wraps the item view and a DataBinder
 * resolved by class name, through VanilaBindableViewHolder's static helpers. After setTag or
 * addTag, the row view's tag is the bound model, which the rows' click listeners read.
 */
public class VanilaRecyclerBindableViewHolder<T> extends RecyclerView.ViewHolder implements IBindableView<T> {

    protected final View mView;
    protected T mTag;
    protected String mBinderClass;
    protected DataBinder<?> mBinder;
    protected Object[] mAdditionalBindingArgs;

    public VanilaRecyclerBindableViewHolder(View view) {
        super(view);
        this.mView = view;
        // The binder class name is read from the view's tag under key 999.
        mBinderClass = (String) view.getTag(999);
        onCreate();
    }

    public VanilaRecyclerBindableViewHolder(View view, String binderClass) {
        super(view);
        this.mView = view;
        this.mBinderClass = binderClass;
        onCreate();
    }

    /**
     * Lifecycle method to load the binder
     */
    protected void onCreate() {
        loadBinder();
    }

    /**
     * A name starting with "." is resolved against the app package. Without a name the binder is
     * a NullBinder. Any exception is printed and swallowed.
     */
    protected void loadBinder() {
        try {
            if (mBinderClass != null) {
                String clazz = mBinderClass;
                if (clazz.startsWith(".")) {
                    clazz = mView.getContext().getPackageName() + clazz;
                }
                onCreateBinder(clazz);
                if (mBinder == null) {
                    mBinder = new NullBinder(this);
                }
            } else {
                mBinder = new NullBinder(this);
            }
            mBinder.onCreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreateBinder(String clazz) {
        mBinder = VanilaBindableViewHolder.newBinder(clazz, this);
    }

    public View getView() {
        return mView;
    }

    public void onBind(T data, Object... additionalBindingArgs) {
        mAdditionalBindingArgs = additionalBindingArgs;
        VanilaBindableViewHolder.bind(mBinder, data, additionalBindingArgs);
    }

    public void onRebind() {
        onBind(mTag, mAdditionalBindingArgs);
    }

    public void onDestroy() {
        VanilaBindableViewHolder.untag(this, mTag);
        // the recycler view reuses the item view
        mView.setTag(null);
    }

    @Override
    public void showView() {
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideView() {
        mView.setVisibility(View.GONE);
    }

    @Override
    @Deprecated
    public void setTag(T object) {
        this.mTag = object;
        mView.setTag(object);
        if (object != null && object instanceof DataObject) {
            ((DataObject) object).tag = new WeakReferenceWrapper<>(this);
        }
    }

    @Override
    public void addTag(T object) {
        this.mTag = object;
        mView.setTag(object);
        VanilaBindableViewHolder.addTag(this, object, false);
    }

    @Override
    public T getTag() {
        return mTag;
    }

    @Override
    public DataBinder<? extends IBindableView> getDataBinder() {
        return mBinder;
    }

    /**
     * rebinds the current tag
     */
    @Override
    public void refresh() {
        onRebind();
    }

    @Override
    public String getClassName() {
        return VanilaRecyclerBindableViewHolder.this.getClass().getName();
    }

    @Override
    public String stringify() {
        return VanilaRecyclerBindableViewHolder.this.toString();
    }
}
