package com.tortalia.droid.core;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.droid.R;
import com.tortalia.mobile.mvp.IFragmentView;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.NullController;
import com.tortalia.mobile.mvp.Presenter;

import java.lang.reflect.Constructor;

/**
 * Fragment whose Presenter is created by class name and receives this fragment's lifecycle. The
 * name comes from the XML attribute "controller", saved state, or the ARG_CONTROLLER argument.
 */
public class VanilaFragment extends Fragment implements IFragmentView {

    public static final String ARG_CONTROLLER = "ARG_CONTROLLER";

    private String controllerName;
    private boolean viewDestroyed;
    protected Presenter<? extends IView> mController;


    public VanilaFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getClass().getSimpleName();

        // get the arguments here

        if (getArguments() != null) {
            // When arguments exist they decide the name. If ARG_CONTROLLER is absent, the name
            // becomes null and a NullController is used.
            controllerName = getArguments().getString(ARG_CONTROLLER);
        }

        // For fragments declared in XML, onInflate has already run by now, so both name sources
        // have been read.
        loadController();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getClass().getSimpleName();
        if (viewDestroyed) {
            viewDestroyed = false;
            attachController(getParentView(), mController);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * A leading "." is resolved against the app package name, e.g. ".ui.Home" in "com.app" becomes
     * "com.app.ui.Home".
     */
    protected void loadController() {
        try {
            if (controllerName != null) {

                String mClazz = controllerName;
                //allow passing just class name as well, with prepending the application package to the class name
                //if the user specifies class name staring with a period
                if (mClazz.startsWith(".")) {
                    mClazz = getActivity().getPackageName() + mClazz;
                }
                onCreateController(mClazz);
            } else {
                //if there is absolutely no controller provided, then set a null controller
                mController = new NullController<>(this);
            }
            // The controller's onCreate runs before it is attached. If the activity has no
            // controller yet, the activity queues this one and adds it once its own controller
            // exists.
            mController.onCreate();


            attachController(getParentView(), mController);

        } catch (Exception e) {
            e.printStackTrace();
            if (mController == null) {
                mController = new NullController<>(this);
                mController.onCreate();
            }
        }
    }

    static void attachController(IView parentView, Presenter<? extends IView> controller) {

        // attach the fragment controller to its parent,it can be a either a vanila activity or a fragment.

        if (parentView == null) {
            return;
        }

        if (parentView.getController() != null) {

            // this will happen when a fragment is embedded into another fragment

            parentView.getController().addFragmentController(controller);

        } else {

            // this case will happen when a fragment was added directly to the activity, then the parent view should be an acitivity class

            if (parentView instanceof VanilaAppCompatActivity) {
                ((VanilaAppCompatActivity) parentView).addPendingController(controller);
            } else if (parentView instanceof VanilaFragmentActivity) {
                ((VanilaFragmentActivity) parentView).addPendingController(controller);
            } else if (parentView instanceof VanilaActivity) {
                ((VanilaActivity) parentView).addPendingController(controller);
            }
        }
    }

    /**
     * Errors are printed and mController stays null.
     */
    protected void onCreateController(String controllerClassName) {
        mController = newController(controllerClassName, this);
    }

    /**
     * Invokes the first declared constructor with exactly one parameter, passing the fragment.
     * Errors are printed and null is returned.
     */
    static Presenter<? extends IView> newController(String controllerClassName, IFragmentView fragment) {
        try {
            Class controllerClazz = Class.forName(controllerClassName);
            Constructor[] listOfConstructs = controllerClazz.getDeclaredConstructors();
            Object obj;
            for (Constructor constructor : listOfConstructs) {
                if (constructor.getParameterTypes().length == 1) {
                    obj = constructor.newInstance(fragment);
                    Presenter<? extends IView> controller = (Presenter<? extends IView>) controllerClazz.cast(obj);
                    if (controller != null) {
                        return controller;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {

        super.onInflate(context, attrs, savedInstanceState);

        getClass().getSimpleName();

        controllerName = controllerName(context, attrs, savedInstanceState);
    }

    static String controllerName(Context context, AttributeSet attrs, Bundle savedInstanceState) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VanilaFragment);
        String controllerName = (String) typedArray.getText(R.styleable.VanilaFragment_controller);


        // Saved state is consulted only when the XML gives no controller name.
        if (controllerName == null) {
            if (savedInstanceState != null) {
                controllerName = savedInstanceState.getString(ARG_CONTROLLER);
            }
        }

        typedArray.recycle();
        return controllerName;
    }

    /**
     * This method help you remove a fragment component by itself when it is used as layout in certain view.This is useful where
     * you don't want to put conditionals in xmls...you just want to add this fragment
     * when certain condition is satisfied, if not, then just remove the fragment and yet it is part of the layout.
     */
    protected void onInflateRemoveSelf() {

        try {

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // The removal is committed, not run at once, so the fragment is still attached
                // when this returns.
                fragmentManager.beginTransaction().remove(VanilaFragment.this).commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // save the controller name now
        outState.putString(ARG_CONTROLLER, controllerName);

        // Saving the name lets onInflate restore it when the fragment is recreated from XML.
        super.onSaveInstanceState(outState);
    }

    @Override
    public IView getParentView() {
        // Null when the hosting activity is not an IView.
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
        getClass().getSimpleName();
        super.onStart();
        // Start and resume reach the controller after super, while pause and stop reach it before
        // super, so the controller sees mirrored order.
        mController.onStart();
    }

    @Override
    public void onResume() {
        getClass().getSimpleName();
        super.onResume();
        mController.onResume();
    }

    @Override
    public void onPause() {
        getClass().getSimpleName();
        mController.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        getClass().getSimpleName();
        mController.onStop();
        super.onStop();
    }

    @Override
    public void onDetach() {
        getClass().getSimpleName();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        getClass().getSimpleName();
        // onDestroy detaches again before destroying the controller.
        detachController(getParentView(), mController);
        viewDestroyed = true;
        super.onDestroyView();
    }

    static void detachController(IView parentView, Presenter<? extends IView> controller) {
        if (parentView != null && parentView.getController() != null) {
            parentView.getController().removeFragmentController(controller);
        }
    }

    @Override
    public void onDestroy() {
        getClass().getSimpleName();
        if (mController != null) {
            detachController(getParentView(), mController);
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
            // True for this class and any of its superclasses or interfaces. A null class gives
            // false.
            return clazz.isAssignableFrom(getClass());
        }
        return false;
    }

    @Override
    public String getClassName() {
        return VanilaFragment.this.getClass().getName();
    }

    @Override
    public String stringify() {
        return VanilaFragment.this.toString();
    }
}
