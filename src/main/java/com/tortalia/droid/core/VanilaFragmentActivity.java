package com.tortalia.droid.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.droid.util.ViewServer;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.NullController;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.rx.Operation;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * FragmentActivity that creates a Presenter from the manifest meta-data entry "controller". It
 * forwards lifecycle and back presses to the Presenter and runs a runtime permission flow that
 * tracks one request at a time.
 */
public class VanilaFragmentActivity extends FragmentActivity implements IView {

    protected static final String EXTRA_FORCE_CLOSE_BY_OS = "EXTRA_FORCE_CLOSE_BY_OS";

    protected Presenter<? extends IView> mController;
    protected VanilaApplication mApplication;

    // permissions related variables

    public static final int PERMISSIONS_GRANTED = 2;
    /**
     * Values of mPermissionState. NEED_PERMISSION_CHECK is the initial value 0.
     */
    public static final int PERMISSIONS_DENIED = 1;
    public static final int NEED_PERMISSION_CHECK = 0;
    protected int mPermissionState;
    private int permissionRequestCode;
    protected Operation<?, ?> mPendingOperation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        /*
         * required for lock screen: dismiss the keyguard, turn the screen on and keep it on.
        */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Must run before loadController, which registers mApplication with the platform factory.
        loadEnvironment();

        getClassName();
        new StringBuilder("launching vanila activity : ").append(getClassName());

        loadController(savedInstanceState);

        // The controller already exists here. On relaunch the activity finishes without building
        // its view.
        if (mApplication.isRelaunchRequired()) {
            finish();
            mApplication.relaunch(false);
        } else {
            onCreateView(savedInstanceState);
        }
    }

    protected void onCreateView(Bundle savedInstanceState) {
        ViewServer.get(this).addWindow(this);
    }

    protected void loadEnvironment() {
        // set the application object
        mApplication = (VanilaApplication) getApplication();
        mApplication.setCurrentActivity(this);
    }

    protected void loadController(Bundle savedInstanceState) {
        try {

            // NameNotFoundException is the only exception caught here, so others propagate to the
            // caller.
            String controllerName = controllerName(this);
            if (controllerName != null) {
                onCreateController(controllerName, savedInstanceState);
            }

            if (mController == null) {
                //if there is absolutely no controller provided, then set a null controller
                mController = new NullController<>(this);
            }

            // register the application with the platform factory
            ((MobilePlatformFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory()).setApplication(mApplication);

            // handle the case if any fragments were already added and controller wasn't present at that time
            if (pendingControllers != null && pendingControllers.size() > 0) {
                // Fragments restored during super.onCreate can create their controllers before
                // this activity has one. Those were queued by addPendingController and are
                // attached now, before mController.onCreate.
                for (Presenter<? extends IView> controller : pendingControllers) {
                    mController.addFragmentController(controller);
                }
                // Cleared so the same controllers are not added twice.
                pendingControllers.clear();
            }

            mController.onCreate();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
    }


    /**
     * Reads the activity's manifest meta-data entry "controller"; null when there is none.
     */
    static String controllerName(Activity activity) throws PackageManager.NameNotFoundException {
        ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        Bundle meta = activityInfo.metaData;
        if (meta != null) {
            return meta.getString("controller");
        }
        return null;
    }

    /**
     * On failure mController stays null and loadController falls back to a NullController.
     */
    protected void onCreateController(String controller, Bundle savedInstanceState) {
        mController = newController(this, controller);
    }

    /**
     * A leading "." is resolved against the app package. The first declared constructor with at
     * most one parameter is invoked with the activity. On failure null is returned.
     */
    static Presenter<? extends IView> newController(Activity activity, String controller) {
        try {
            String clazz = controller;
            //allow passing just class name as well, with prepending the application package to the class name
            //if the user specifies class name staring with a period
            if (clazz.startsWith(".")) {
                clazz = activity.getPackageName() + clazz;
            }
            Class bindingClazz = Class.forName(clazz);
            Constructor[] listOfConstructs = bindingClazz.getDeclaredConstructors();
            Object obj;
            for (Constructor constructor : listOfConstructs) {
                if (constructor.getParameterTypes().length <= 1) {
                    obj = constructor.getParameterTypes().length == 0 ? constructor.newInstance() : constructor.newInstance(activity);
                    Presenter<? extends IView> presenter = (Presenter<? extends IView>) bindingClazz.cast(obj);
                    if (presenter != null) {
                        return presenter;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // fragments has been added before the controller was got instantiated in the activity.
    // we will just hold the reference of view controllers till they get injected into controller upon its
    // instantiation

    private ArrayList<Presenter<? extends IView>> pendingControllers;

    /**
     * Called by VanilaFragment when this activity's controller is not set yet.
     */
    final void addPendingController(Presenter<? extends IView> controller) {

        if (pendingControllers == null) {
            pendingControllers = new ArrayList<>();
        }

        pendingControllers.add(controller);
    }

    /**
     * Whenever your activity is already running and a new intent is dispatched to it, the {@link #onNewIntent(Intent)}
     * callback method will be invoked.
     * Subclasses should override this method (calling super.onNewIntent(intent)) to respond to the Intent newIntent
     * that has been received.
     * The instance in {@link #getIntent()} will now return intent of this calling.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
        // for hierarachy view server
        ViewServer.get(this).setFocusedWindow(this);
        // Marks this activity as foreground and current, since another activity may have taken
        // that role while this one was paused.
        mApplication.setApplicationRunningInForeground(true);
        mApplication.setCurrentActivity(this);

        mController.onResume();

    }

    @Override
    protected void onPause() {
        mApplication.setApplicationRunningInForeground(false);
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getClassName();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        mController.onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Only a NullController gets the default behaviour. Otherwise super is not called, and the
        // controller decides whether to finish.
        if (mController instanceof NullController) {
            super.onBackPressed(); // this call should not be forwarded to its fragments.
        } else {
            mController.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // for hierarchy view server
        ViewServer.get(this).removeWindow(this);

        mController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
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
		return VanilaFragmentActivity.this.getClass().getName();
	}

	@Override
	public String stringify() {
		return VanilaFragmentActivity.this.toString();
	}

    // permission handler functions

    /**
     * Checks a single permission and requests it when missing.
     *
     * @return true if the permission is already granted, else false
     */
    public boolean checkPermission(final String permission, final int requestCode, Operation<Object, Object> op) {

        // Stored before any request so onRequestPermissionsResult can match the code and run op on
        // grant.
        permissionRequestCode = requestCode;
        mPendingOperation = op;

        boolean noNeedPermission = false;
        final String[] required = new String[1];
        required[0] = permission;

        // Returns true only when the permission is already granted. In that case op runs right
        // away, or onPermissionsGranted runs if op is null.
        if (hasMissingPermission(this, required)) {
            requestPermissionsWithRationale(required, requestCode);
        } else {
            if (op == null) {
                onPermissionsGranted(required);
            } else {
                mPendingOperation = null;
                op.perform(null, null);
            }
            noNeedPermission = true;
        }
        return noNeedPermission;
    }

    public void checkPermissions(final String[] permissions, final int requestCode){

        permissionRequestCode = requestCode;

        // When everything is already granted, onPermissionsGranted runs before this method
        // returns.
        if (hasMissingPermission(this, permissions)) {
            requestPermissionsWithRationale(permissions, requestCode);
        } else {
            onPermissionsGranted(permissions); // directly call back our callback
        }
    }

    // helper methods

    static boolean hasMissingPermission(Activity activity, String[] permissions) {

        // A null or empty array counts as nothing missing. The loop stops at the first permission
        // not granted.
        boolean hasMissingPermission = false;

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {

                int permissionState = ActivityCompat.checkSelfPermission(activity, permissions[i]);
                hasMissingPermission = permissionState != PackageManager.PERMISSION_GRANTED;
                if (hasMissingPermission) {
                    break;
                }
            }
        }
        return hasMissingPermission;
    }

    private void requestPermissionsWithRationale(final String[] permissions, int requestCode) {

        if (needsRationale(this, permissions)) {
            // display a message explaining why the user needs to grant us permissions to work properly.

            showPermissionRationale(permissions, requestCode, getPermissionRationaleMessage(permissions));

        } else {
            // request permissions now
            ActivityCompat.requestPermissions(this, permissions, requestCode);

        }
    }

    /**
     * If any permission needs a rationale, the rationale covers the whole set and the request
     * waits for the user.
     */
    static boolean needsRationale(Activity activity, String[] permissions) {

        int firstNeededPermission = -1;
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    firstNeededPermission = i;
                    break;
                }
            }
        }
        return firstNeededPermission >= 0;
    }

    protected void showPermissionRationale(final String[] permissions, final int requestCode, String text) {
        showPermissionRationale(this, permissions, requestCode, text);
    }

    static void showPermissionRationale(final Activity activity, final String[] permissions, final int requestCode, String text) {

        // The snackbar stays until dismissed, and the request is made only when the user taps OK.
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the most recent request code is handled. onPermissionsDenied resets it to -1, as
        // does onPermissionsGranted after running an operation.
        if (requestCode == permissionRequestCode) {

            if (isGranted(grantResults)) {
                onPermissionsGranted(permissions);
            } else {
                onPermissionsDenied(permissions);
            }

        } else {
            // Other request codes are passed to super only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * An empty result, as for an interrupted request, counts as denied. A single refusal denies
     * the whole set.
     */
    static boolean isGranted(int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    protected void onPermissionsGranted(String[] permissions){

        getClass().getSimpleName();
        mPermissionState = PERMISSIONS_GRANTED;

        // The operation runs once and is cleared. The request code resets only when there was an
        // operation.
        if (mPendingOperation != null) {

            mPendingOperation.perform(null, null);
            mPendingOperation = null;
            permissionRequestCode = -1;
        }
    }

    protected void onPermissionsDenied(String[] permissions){

        // Drops the pending operation so a later grant cannot run it.
        mPermissionState = PERMISSIONS_DENIED;
        mPendingOperation = null;
        permissionRequestCode = -1;
    }

    /**
     * Override to give a message specific to the permissions requested.
     */
    @NonNull protected String getPermissionRationaleMessage(String[] permissions) {
        return "Required to function as expected";
    }
}
