/*
 * Ties an AppCompat screen to a Presenter. onCreate registers the activity with the application,
 * builds the controller (or a NullController fallback) and hands it any fragment controllers
 * queued earlier. It then either finishes and relaunches, or builds the view. Lifecycle callbacks
 * forward to mController after the platform call for start and resume, and before it for pause,
 * stop and destroy. The permission helpers keep one request code and one pending Operation at a
 * time, and onRequestPermissionsResult consumes them when the code matches.
 */
package com.tortalia.droid.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.droid.util.ViewServer;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.NullController;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.rx.Operation;

import java.util.ArrayList;

/**
 * VanilaFragmentActivity on an AppCompatActivity base: creates a Presenter from the manifest
 * meta-data entry "controller", forwards lifecycle and back presses to it and runs the same
 * runtime permission flow, through VanilaFragmentActivity's static helpers.
 */
public class VanilaAppCompatActivity extends AppCompatActivity implements IView {

    /**
     * A NullController stands in once loadController has run normally, when no controller is
     * configured or onCreateController built none.
     */
    protected Presenter<? extends IView> mController;
    /**
     * Set in loadEnvironment from getApplication(), so the app's Application class has to extend
     * VanilaApplication or the cast fails.
     */
    protected VanilaApplication mApplication;

    /**
     * Request code of the outstanding checkPermission call; onRequestPermissionsResult handles
     * only results with this code and passes others to super. It is reset to -1 once a result has
     * been consumed.
     */
    private int permissionRequestCode;
    /**
     * Run once the permission is granted and cleared on grant or denial, so at most one is
     * pending; a new checkPermission call replaces it.
     */
    protected Operation<?, ?> mPendingOperation;

    // controllers of fragments added before this activity's controller exists
    private ArrayList<Presenter<? extends IView>> pendingControllers;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the screen on, dismisses a non-secure keyguard and turns the screen on when this
        // window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Must run before loadController, which registers mApplication with the platform factory.
        loadEnvironment();

        // Runs before the relaunch check, so mController is set even when the activity finishes at
        // once and its later lifecycle callbacks still forward to it.
        loadController(savedInstanceState);

        // Once the factory has been released, this screen is finished and relaunch(false) rebuilds
        // the platform and starts a fresh task; onCreateView is skipped, so no view is set up.
        if (mApplication.isRelaunchRequired()) {
            finish();
            mApplication.relaunch(false);
        } else {
            onCreateView(savedInstanceState);
        }
    }

    protected void onCreateView(Bundle savedInstanceState) {
        // Registers the window with ViewServer; onResume marks it focused and onDestroy removes
        // it, so overrides should call super to keep that pairing.
        ViewServer.get(this).addWindow(this);
    }

    protected void loadEnvironment() {
        mApplication = (VanilaApplication) getApplication();
        mApplication.setCurrentActivity(this);
    }

    protected void loadController(Bundle savedInstanceState) {
        try {
            // The name comes from the activity's manifest meta-data; null means no controller is
            // configured.
            String controllerName = VanilaFragmentActivity.controllerName(this);
            if (controllerName != null) {
                onCreateController(controllerName, savedInstanceState);
            }

            if (mController == null) {
                mController = new NullController<>(this);
            }

            ((MobilePlatformFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory()).setApplication(mApplication);

            // Fragments whose onCreate ran before this controller existed queued their controllers
            // through addPendingController. They are attached here, before mController.onCreate,
            // and the queue is emptied so each is added once.
            if (pendingControllers != null && pendingControllers.size() > 0) {
                for (Presenter<? extends IView> controller : pendingControllers) {
                    mController.addFragmentController(controller);
                }
                pendingControllers.clear();
            }

            mController.onCreate();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void onCreateController(String controller, Bundle savedInstanceState) {
        mController = VanilaFragmentActivity.newController(this, controller);
    }

    /**
     * Called by VanilaFragment when this activity's controller is not set yet.
     */
    final void addPendingController(Presenter<? extends IView> controller) {

        // Created lazily, since most activities never queue a controller.
        if (pendingControllers == null) {
            pendingControllers = new ArrayList<>();
        }

        pendingControllers.add(controller);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the newest launch intent
        // instead of the one that created the activity.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mController.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);
        // Marks the app as in the foreground and this activity as current before the controller
        // resumes, so the controller reads up-to-date application state.
        mApplication.setApplicationRunningInForeground(true);
        mApplication.setCurrentActivity(this);

        mController.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared before the controller pauses; when one screen replaces another, the next
        // screen's onResume sets it back to true.
        mApplication.setApplicationRunningInForeground(false);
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
        // With no real controller the platform default runs; otherwise the controller alone
        // handles back and super is not called.
        if (mController instanceof NullController) {
            super.onBackPressed();
        } else {
            mController.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ViewServer.get(this).removeWindow(this);

        mController.onDestroy();
        super.onDestroy();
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
            // True when this activity's runtime class is clazz or a subclass or implementation of
            // it; a null clazz gives false.
            return clazz.isAssignableFrom(this.getClass());
        }
        return false;
    }

    @Override
    public String getClassName() {
        return VanilaAppCompatActivity.this.getClass().getName();
    }

    @Override
    public String stringify() {
        return VanilaAppCompatActivity.this.toString();
    }

    // permission handler functions

    /**
     * Checks a single permission and requests it when missing.
     *
     * @return true if the permission is already granted, else false
     */
    public boolean checkPermission(final String permission, final int requestCode, Operation<Object, Object> op) {

        // Stored before the check so that a request started below can be matched in
        // onRequestPermissionsResult; a second call before the first result overwrites both
        // values.
        permissionRequestCode = requestCode;
        mPendingOperation = op;

        boolean noNeedPermission = false;
        final String[] required = new String[1];
        required[0] = permission;

        // Example: for a permission already granted, the else path runs op at once with null
        // arguments and returns true. For a missing one, the request starts, false is returned,
        // and op runs later only if the permission is granted.
        if (VanilaFragmentActivity.hasMissingPermission(this, required)) {
            requestPermissionsWithRationale(required, requestCode);
        } else {
            if (op == null) {
                onPermissionsGranted(required);
            } else {
                // Cleared before op runs so the operation is not left pending after running.
                mPendingOperation = null;
                op.perform(null, null);
            }
            noNeedPermission = true;
        }
        return noNeedPermission;
    }

    private void requestPermissionsWithRationale(final String[] permissions, int requestCode) {

        // When needsRationale reports that the user should be told why, the message is shown
        // through showPermissionRationale instead of requesting at once.
        if (VanilaFragmentActivity.needsRationale(this, permissions)) {
            showPermissionRationale(permissions, requestCode, getPermissionRationaleMessage(permissions));
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    protected void showPermissionRationale(final String[] permissions, final int requestCode, String text) {
        VanilaFragmentActivity.showPermissionRationale(this, permissions, requestCode, text);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the code saved by checkPermission is handled here; other codes go to super on API
        // 23 and above, where the platform callback exists.
        if (requestCode == permissionRequestCode) {
            // isGranted judges the whole grantResults array, and the hook that follows receives
            // all the requested permissions.
            if (VanilaFragmentActivity.isGranted(grantResults)) {
                onPermissionsGranted(permissions);
            } else {
                onPermissionsDenied(permissions);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    protected void onPermissionsGranted(String[] permissions) {

        // Runs the pending op once and resets the state; when nothing is pending, as after an
        // op-less checkPermission, the request code is left as it was.
        if (mPendingOperation != null) {

            mPendingOperation.perform(null, null);
            mPendingOperation = null;
            permissionRequestCode = -1;
        }
    }

    protected void onPermissionsDenied(String[] permissions) {

        // Drops the pending op without running it and sets the request code to -1, so a late
        // result with the old code goes to super.
        mPendingOperation = null;
        permissionRequestCode = -1;
    }

    /**
     * Override to give a message specific to the permissions requested.
     */
    @NonNull protected String getPermissionRationaleMessage(String[] permissions) {
        // Generic text used in the rationale when a subclass supplies no specific message.
        return "Required to function as expected";
    }
}
