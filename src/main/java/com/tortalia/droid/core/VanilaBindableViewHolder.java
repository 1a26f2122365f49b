package com.tortalia.droid.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.droid.wrappers.WeakReferenceWrapper;
import com.tortalia.mobile.mvp.DataBinder;
import com.tortalia.mobile.mvp.IBindableView;
import com.tortalia.mobile.mvp.NullBinder;

import java.lang.reflect.Constructor;

/**
 * Wraps a view and a DataBinder resolved by class name. After setTag or addTag, the view's tag is
 * this holder, so getView().getTag() returns it.
 */
public class VanilaBindableViewHolder<T> implements IBindableView<T> {

    protected final View mView;
    protected T mTag;
    protected String mBinderClass;
    protected DataBinder<?> mBinder;
    protected Object[] mAdditionalBindingArgs;
    protected boolean mDoNotRemoveSameClassTags;

    public VanilaBindableViewHolder(View view) {
        this.mView = view;
        // The binder class name is read from the view's tag under key 999. If nothing is stored
        // there, loadBinder falls back to a NullBinder.
        mBinderClass = (String) view.getTag(999);
        onCreate();
    }

    /**
     * creates a IBindableView holder by wrapping the specified view.
     * Tag of this view represents this object to help in retrievals when needed by following :
     * View view = viewHolder.getView();
     * VanilaBindableViewHolder holder = (VanilaBindableViewHolder) view.getTag();
     *
     * @param view        view that you need to wrap
     * @param binderClass name of the binder class that performs various operations
     */
    public VanilaBindableViewHolder(View view, String binderClass) {
        this.mView = view;
        this.mBinderClass = binderClass;
        onCreate();
    }

    public VanilaBindableViewHolder(Context context, int layoutId, ViewGroup parent, boolean attachToRoot, String binderClass) {
        mView = LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
        this.mBinderClass = binderClass;
        onCreate();
    }

    /**
     * This constructor works for cases where you have supplied a layout resource for the view stub through its xml attributes
     */
    public VanilaBindableViewHolder(ViewStub viewStub, String binderClass) {
        this.mView = viewStub.inflate();
        this.mBinderClass = binderClass;
        onCreate();
    }

    /**
     * This constructor works even if you haven't set a layout resource through xml
     */
    public VanilaBindableViewHolder(ViewStub viewStub, int layout, String binderClass) {
        viewStub.setLayoutResource(layout);
        this.mView = viewStub.inflate();
        this.mBinderClass = binderClass;
        onCreate();
    }

    /**
     * Lifecycle method to load the binder
     */
    protected void onCreate() {
        // Reset here inside every constructor, so setDoNotRemoveSameClassTags only takes effect
        // when called after construction.
        mDoNotRemoveSameClassTags = false;
        loadBinder();
    }

    /**
     * A name starting with "." is resolved against the app package, e.g. ".ui.RowBinder" in
     * package "com.app" becomes "com.app.ui.RowBinder". Any exception, including one from the
     * binder's onCreate, is printed and swallowed, so construction always completes.
     */
    protected void loadBinder() {
        try {
            if (mBinderClass != null) {
                String clazz = mBinderClass;

                //allow passing just class name as well, with prepending the application package to the class name
                //if the user specifies class name staring with a period
                if (clazz.startsWith(".")) {
                    clazz = mView.getContext().getPackageName() + clazz;
                }

                onCreateBinder(clazz);
                if (mBinder == null) {
                    mBinder = new NullBinder(this);
                }

            } else {
                //if there is absolutely no binder provided, then set a null binder
                mBinder = new NullBinder(this);
            }
            mBinder.onCreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreateBinder(String clazz) {
        mBinder = newBinder(clazz, this);
    }

    /**
     * Invokes the first declared constructor with at most one parameter, passing the holder.
     * Failures are printed, not thrown, and give null.
     */
    static DataBinder<?> newBinder(String clazz, IBindableView<?> holder) {
        try {
            Class bindingClazz = Class.forName(clazz);
            Constructor[] listOfConstructs = bindingClazz.getDeclaredConstructors();
            Object obj;
            for (Constructor constructor : listOfConstructs) {
                if (constructor.getParameterTypes().length <= 1) {
                    obj = constructor.getParameterTypes().length == 0 ? constructor.newInstance() : constructor.newInstance(holder);
                    DataBinder<?> binder = (DataBinder<?>) bindingClazz.cast(obj);
                    if (binder != null) {
                        return binder;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public View getView() {
        return mView;
    }

    /**
     * Builds the array the binder receives. Data d with extras [a, b] gives [d, a, b], and d with
     * no extras gives [d]. Null data keeps non-empty extras as they are, and null data with no
     * extras gives null. Calling with no extras passes an empty array, not null.
     */
    public void onBind(T data, Object... additionalBindingArgs) {

        // Kept so onRebind can repeat the same extras.
        mAdditionalBindingArgs = additionalBindingArgs;
        bind(mBinder, data, additionalBindingArgs);
    }

    static void bind(DataBinder<?> binder, Object data, Object[] additionalBindingArgs) {

        Object[] bindingArgs = additionalBindingArgs;
        // primary data
        if (bindingArgs != null) {

            if (data != null) {
                // merge the primary data and the supplementary data
                bindingArgs = new Object[bindingArgs.length + 1];
                bindingArgs[0] = data; // assign the primary data here.!
                System.arraycopy(additionalBindingArgs, 0, bindingArgs, 1, additionalBindingArgs.length);
            } else {

                if (bindingArgs.length > 0) {
                    // no primary data but supplementary data is present
                    // keep the bindingArgs as it is.
                } else {
                    bindingArgs = null; // nullify it, as both primary and supplementary data are lacking
                }
            }
        } else {

            if (data != null) {
                // only primary data is present
                bindingArgs = new Object[1];
                bindingArgs[0] = data;
            } else {
                bindingArgs = null; // both primary and supplementary data are lacking
            }
        }
        try {
            binder.onBind(bindingArgs);
        } catch (VanilaException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebinds the tag set by setTag or addTag, not the data last passed to onBind.
     */
    public void onRebind() {
        onBind(mTag, mAdditionalBindingArgs);
    }

    /**
     * Undoes the links the data object holds to this holder. It releases the single tag if it
     * points at this holder and removes only this holder's entry from tagList.
     */
    public void onDestroy() {

        untag(this, mTag);

        mView.setTag(null);//clearing the view's tag here is important, as you may reuse the views from the
        // recycled view holders of a recycler view, in which case, this needs to be reset.
    }

    static void untag(IBindableView<?> holder, Object tag) {

        if (tag != null && tag instanceof DataObject) {
            DataObject dataObject = (DataObject) tag;
            if (dataObject.tag != null && dataObject.tag.get() == holder) {
                // Releasing the single tag associated with this data object
                dataObject.tag.release();
            }

            IGenericList<IWeakReference<?>> tagList = dataObject.tagList;
            if (tagList != null) {

                // find this view
                for (IWeakReference<?> reference : tagList) {
                    if (reference != null) {
                        Object view = reference.get();
                        if (view == holder) {
                            tagList.remove(reference);
                            reference.release();
                            // Leaving at once avoids iterating further over a list that was just
                            // changed.
                            break;
                        }
                    }
                }

            }
        }
    }

    @Override
    public void showView() {
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideView() {
        mView.setVisibility(View.GONE);
    }

    /*
     * This method does not accurately reflect/maintain state of the binding possible scenarios if this tag is not removed or recreated : 1. Used in static/non-static views like
     * text view, image view, notifications etc 2. Used in layout containers like recycler views, fragment containers etc 3. Used to populate a dialog, popup etc as a data view
     */
    @Override
    @Deprecated
    public void setTag(T object) {
        // The view's tag becomes this holder. A DataObject model also gets its single tag pointed
        // at this holder, replacing any earlier one.
        this.mTag = object;
        mView.setTag(this);

        /*
         * if the model is a data object, then set the view to it, this is useful when, you want a model to have access to its views by itself.
         */

        if (object != null && object instanceof DataObject) {
            ((DataObject) object).tag = new WeakReferenceWrapper<>(this);
        }
    }

    /**
     * Variant of setTag for a model that keeps a list of holders. Nothing is added if this holder
     * is already listed. Otherwise, unless mDoNotRemoveSameClassTags is set, one entry of the same
     * holder class (compared by class name) is dropped first, then this holder is appended.
     */
    @Override public void addTag(T object) {

        this.mTag = object;
        mView.setTag(this);
        addTag(this, object, mDoNotRemoveSameClassTags);
    }

    static void addTag(IBindableView<?> holder, Object object, boolean doNotRemoveSameClassTags) {

        if (object != null && object instanceof DataObject) {
            IGenericList<IWeakReference<?>> tagList = ((DataObject) object).tagList;

            if (tagList != null) {

                int correctSize = tagList.size();
                int start = 0;
                boolean alreadyTagged = false;

                loop: for (int i=start;i<tagList.size();i++) {

                    IWeakReference<?> reference = tagList.get(i);
                    Object obj = reference.get();

                    if (obj == holder) {
                        alreadyTagged = true;
                        break loop;
                    } else if (!doNotRemoveSameClassTags &&
                            obj != null && obj.getClass().getName().equals(holder.getClass().getName())) {

                        // here, get rid of this binder and replace it by a new one.
                        tagList.remove(reference);
                        break loop;
                    }

                    int newSize = tagList.size();
                    if (correctSize>newSize) {
                        i = i -(correctSize - newSize); // adjust the index, as tags got removed meanwhile
                    }
                }

                if (!alreadyTagged) {
                    tagList.add(new WeakReferenceWrapper<>(holder));
                }
            } else {
                // Without a tagList the model cannot track this holder, and only this log line
                // records it.
                System.out.println("BindingDebug : failed to tag " + object + " for " + holder);
            }
        }
    }

    public void setDoNotRemoveSameClassTags(boolean doNotRemoveSameClassTags) {
        this.mDoNotRemoveSameClassTags = doNotRemoveSameClassTags;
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
        // Name of the runtime subclass, not of this base class.
        return VanilaBindableViewHolder.this.getClass().getName();
    }

    @Override
    public String stringify() {
        return VanilaBindableViewHolder.this.toString();
    }

}
