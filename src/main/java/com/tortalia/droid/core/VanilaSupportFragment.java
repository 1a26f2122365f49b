/*
 * Gives a support fragment a Presenter that follows its lifecycle. The controller name comes from
 * onInflate and is replaced in onCreate whenever arguments are set; loadController then builds the
 * controller, runs its onCreate and attaches it to the host's controller. Start, resume, pause and
 * stop are forwarded in the same before/after order as the activity. The controller is detached
 * when the view is destroyed and reattached on the next onActivityCreated, and onDestroy detaches
 * it again and destroys it.
 */
package com.tortalia.droid.core;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.mvp.IFragmentView;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.NullController;
import com.tortalia.mobile.mvp.Presenter;

/**
 * VanilaFragment on the support Fragment: its Presenter is created by class name (the XML
 * attribute "controller", saved state, or the ARG_CONTROLLER argument), attached to the parent
 * view's Presenter and given this fragment's lifecycle, through VanilaFragment's static helpers.
 */
public class VanilaSupportFragment extends Fragment implements IFragmentView {

    /**
     * Written under ARG_CONTROLLER in onSaveInstanceState, so the name survives recreation.
     */
    private String controllerName;
    protected Presenter<? extends IView> mController;
    /**
     * True between onDestroyView and the next onActivityCreated, marking a controller that is
     * detached and has to be reattached.
     */
    private boolean mViewDestroyed;


    public VanilaSupportFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments win over the inflated name whenever present, even without a controller entry;
        // the name then becomes null and a NullController is used.
        if (getArguments() != null) {
            controllerName = getArguments().getString(VanilaFragment.ARG_CONTROLLER);
        }

        loadController();
    }

    protected void loadController() {
        try {
            if (controllerName != null) {

                String mClazz = controllerName;
                // a leading "." is resolved against the app package
                if (mClazz.startsWith(".")) {
                    // Example: ".ui.HomePresenter" in package p.q becomes p.q.ui.HomePresenter.
                    mClazz = getActivity().getPackageName() + mClazz;
                }
                onCreateController(mClazz);
            } else {
                mController = new NullController<>(this);
            }
            // onCreate runs before attaching, so the parent's controller receives a child that has
            // already been created.
            mController.onCreate();

            VanilaFragment.attachController(getParentView(), mController);

        } catch (Exception e) {
            e.printStackTrace();
            // If construction failed, a created NullController takes its place so lifecycle
            // forwarding does not hit null; if a later step failed, the existing controller is
            // kept and may be left unattached.
            if (mController == null) {
                mController = new NullController<>(this);
                mController.onCreate();
            }
        }
    }

    protected void onCreateController(String controllerClassName) {
        mController = VanilaFragment.newController(controllerClassName, this);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // For fragments declared in XML this runs before onCreate, so onCreate's argument check
        // can still override the value.
        controllerName = VanilaFragment.controllerName(context, attrs, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(VanilaFragment.ARG_CONTROLLER, controllerName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public IView getParentView() {
        // Null when the host does not implement IView or the fragment is not attached; the attach
        // and detach helpers then receive null.
        if (getActivity() instanceof IView) {
            return (IView) getActivity();
        } else {
            return null;
        }
    }

    @Override
    public Presenter<?> getController() {
        return mController;
    }

    @Override
    public void onStart() {
        super.onStart();
        mController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    public void onPause() {
        mController.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mController.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        VanilaFragment.detachController(getParentView(), mController);
        mViewDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only after an earlier onDestroyView; on first creation loadController has already
        // attached the controller, so it is not attached twice.
        if (mViewDestroyed) {
            mViewDestroyed = false;
            VanilaFragment.attachController(getParentView(), mController);
        }
    }

    @Override
    public void onDestroy() {
        // Detaches again even if onDestroyView already did, so the parent drops the controller
        // whether or not a view ever existed.
        if (mController != null) {
            VanilaFragment.detachController(getParentView(), mController);
            mController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean isEqualsTo(IComparableObject obj) {
        return this.equals(obj);
    }

    @Override
    public int hashOfObject() {
        return hashCode();
    }

    @Override
    public boolean isInstanceOf(Class<?> clazz) {
        if (clazz != null) {
            // A subclass-aware type test; a null clazz gives false.
            return clazz.isAssignableFrom(getClass());
        }
        return false;
    }

    @Override
    public String getClassName() {
        return VanilaSupportFragment.this.getClass().getName();
    }

    @Override
    public String stringify() {
        return VanilaSupportFragment.this.toString();
    }
}
