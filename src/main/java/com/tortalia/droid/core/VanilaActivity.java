/*
 * Android Activity that hands its lifecycle to a Presenter. onCreate asks VanilaFragmentActivity
 * for the controller named in the manifest and builds it, falling back to a NullController when
 * there is none or building fails. Controllers queued by fragments before that point are then
 * attached. Each later lifecycle call goes to the controller, and checkPermission with
 * onRequestPermissionsResult holds one operation until the user answers a single permission
 * request.
 */
package com.tortalia.droid.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.NullController;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.rx.Operation;

import java.util.ArrayList;

/**
 * Plain Activity with VanilaFragmentActivity's Presenter from the manifest meta-data entry
 * "controller", the controllers of fragments added before it, lifecycle forwarding and the
 * single permission check, through VanilaFragmentActivity's static helpers.
 */
public class VanilaActivity extends Activity implements IView {

    protected Presenter<? extends IView> mController;

    /**
     * Holds one request at a time: a second checkPermission before the answer replaces this code
     * and the operation, so only the later operation can run.
     */
    private int permissionRequestCode;
    protected Operation<?, ?> mPendingOperation;

    // controllers of fragments added before this activity's controller exists
    private ArrayList<Presenter<? extends IView>> pendingControllers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure while reading the name or building the controller is printed and ends in the
        // NullController below, so the activity still starts.
        try {
            String controller = VanilaFragmentActivity.controllerName(this);
            if (controller != null) {
                mController = VanilaFragmentActivity.newController(this, controller);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mController == null) {
            mController = new NullController<>(this);
        }
        // Attached in the order they were queued and before mController.onCreate, so the
        // controller starts out knowing every fragment controller added so far.
        if (pendingControllers != null) {
            for (Presenter<? extends IView> controller : pendingControllers) {
                mController.addFragmentController(controller);
            }
            // Emptied so the same controllers are not attached twice.
            pendingControllers.clear();
        }
        mController.onCreate();
    }

    /**
     * Called by VanilaFragment when this activity's controller is not set yet.
     */
    final void addPendingController(Presenter<? extends IView> controller) {
        if (pendingControllers == null) {
            pendingControllers = new ArrayList<>();
        }
        pendingControllers.add(controller);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and resume reach the controller after the framework's own work, while pause, stop
        // and destroy reach it before, so the controller's calls fall between the activity coming
        // up and going down.
        mController.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    protected void onPause() {
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mController.onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Only the NullController case keeps the platform's back handling; any other controller
        // replaces it fully, since super is not called.
        if (mController instanceof NullController) {
            super.onBackPressed();
        } else {
            mController.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mController.onDestroy();
        super.onDestroy();
    }

    /**
     * Checks a single permission and requests it when missing; op runs once it is granted.
     *
     * @return true if the permission is already granted, else false
     */
    public boolean checkPermission(final String permission, final int requestCode, Operation<Object, Object> op) {
        final String[] required = new String[]{permission};
        if (VanilaFragmentActivity.hasMissingPermission(this, required)) {
            // Stored so that onRequestPermissionsResult can match the answer and run op then.
            permissionRequestCode = requestCode;
            mPendingOperation = op;
            if (VanilaFragmentActivity.needsRationale(this, required)) {
                VanilaFragmentActivity.showPermissionRationale(this, required, requestCode, "Required to function as expected");
            } else {
                ActivityCompat.requestPermissions(this, required, requestCode);
            }
            // False means op is deferred; it runs later only if the request is granted.
            return false;
        }
        if (op != null) {
            // Already granted: op runs right away on the calling thread, with null arguments,
            // before true is returned.
            op.perform(null, null);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (VanilaFragmentActivity.isGranted(grantResults) && mPendingOperation != null) {
                mPendingOperation.perform(null, null);
            }
            // Cleared whether or not the permission was granted, so a denied operation never runs
            // later.
            mPendingOperation = null;
            permissionRequestCode = -1;
        } else {
            // Codes this activity did not request go to the platform handler.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Presenter<?> getController() {
        return mController;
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
            return clazz.isAssignableFrom(this.getClass());
        }
        return false;
    }

    @Override
    public String getClassName() {
        return VanilaActivity.this.getClass().getName();
    }

    @Override
    public String stringify() {
        return VanilaActivity.this.toString();
    }
}
