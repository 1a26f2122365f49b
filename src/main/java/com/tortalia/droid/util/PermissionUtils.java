/*
 * Drives Android runtime permission requests: requestPermission either asks the system directly or
 * first shows RationaleDialog, whose OK button sends the same system request with the caller's
 * request code. Both dialog fragments keep their settings in the fragment arguments bundle. When
 * dismissed with their finish flag still set, each one shows a toast and closes the host activity.
 * isPermissionGranted reads arrays of the kind passed to onRequestPermissionsResult, and
 * checkPermission hands a check to the project's base activity types.
 */
package com.tortalia.droid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.tortalia.droid.core.VanilaActivity;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.core.VanilaFragmentActivity;
import com.tortalia.mobile.rx.Operation;

public abstract class PermissionUtils {

    /**
     * Permission Request Dialog
     */
    public static class RationaleDialog extends DialogFragment {

        /**
         * Whether dismissing should show the toast and finish the host activity; re-read from the
         * arguments in onCreateDialog and cleared once OK sends the request.
         */
        private boolean finishActivity = false;

        private int rationaleResId;
        private int toastResId;

        /**
         * Every setting goes into the arguments bundle rather than fields, because the framework
         * rebuilds fragments through the no-argument constructor and restores only the arguments.
         * The permission is not set here; requestPermission adds it under "permission" before
         * show.
         */
        public static RationaleDialog newInstance(final int requestCode, final boolean finishActivity, final int rattionaleResId, final int toastResId) {
            final Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            args.putBoolean("finish", finishActivity);
            args.putInt("rationaleResId", rattionaleResId);
            args.putInt("toastResId", toastResId);
            final RationaleDialog dialog = new RationaleDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Bundle args = getArguments();
            final int requestCode = args.getInt("requestCode");
            // Falls back to ACCESS_FINE_LOCATION when no permission was added to the arguments, as
            // happens if newInstance is used without requestPermission.
            final String permission = args.getString("permission",
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            finishActivity = args.getBoolean("finish");
            rationaleResId = args.getInt("rationaleResId");
            toastResId = args.getInt("toastResId");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(rationaleResId)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[]{permission},
                                requestCode);
                        // Cleared so the dismissal that follows OK does not close the activity;
                        // the outcome then arrives through the activity's permission result
                        // callback.
                        finishActivity = false;
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            // Still true only when the dialog closed some way other than OK, such as Cancel or the
            // back button.
            if (finishActivity) {
                Toast.makeText(getActivity(), toastResId, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Permission Error Dialog
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        /**
         * Unlike RationaleDialog, nothing clears this flag, so when it is set, any dismissal
         * closes the activity, including pressing OK.
         */
        private boolean finishActivity = false;

        private int deniedMessageResId;
        private int toastResId;

        public static PermissionDeniedDialog newInstance(final boolean finishActivity,
                                                         final int deniedMessageResId, final int toastResId) {
            final Bundle args = new Bundle();
            args.putBoolean("finish", finishActivity);
            args.putInt("deniedMesResId", deniedMessageResId);
            args.putInt("toastResId", toastResId);
            final PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Bundle args = getArguments();
            finishActivity = args.getBoolean("finish");
            deniedMessageResId = args.getInt("deniedMesResId");
            toastResId = args.getInt("toastResId");
            // The only button is OK with no listener, so every way out of the dialog passes
            // through onDismiss.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(deniedMessageResId)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            if (finishActivity) {
                Toast.makeText(getActivity(), toastResId, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Routes the check to whichever of the three base activity classes the activity extends,
     * always with request code 999. For an activity of any other type this method does nothing,
     * and the operation is not run.
     */
    public static void checkPermission(String permission, Activity activity, Operation<Object, Object> operation) {
        if (activity instanceof VanilaActivity) {
            ((VanilaActivity) activity).checkPermission(permission, 999, operation);
        } else if (activity instanceof VanilaFragmentActivity) {
            ((VanilaFragmentActivity) activity).checkPermission(permission, 999, operation);
        } else if (activity instanceof VanilaAppCompatActivity) {
            ((VanilaAppCompatActivity) activity).checkPermission(permission, 999, operation);
        }
    }

    /**
     * requestCode must be the one the activity's result callback checks, since the direct request
     * and the dialog's OK button both send it. finishActivity, messageResId and toastResId take
     * effect only when the rationale dialog is shown.
     */
    public static void requestPermission(final AppCompatActivity activity, final int requestCode,
                                         final String permission, final boolean finishActivity,
                                         final int messageResId, final int toastResId) {


        // True when the user has denied before without blocking further prompts, so an explanation
        // is shown before the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            final RationaleDialog rationaleDialog =
                    RationaleDialog.newInstance(requestCode, finishActivity, messageResId, toastResId);
            // Added after newInstance but before show, so the bundle already holds the permission
            // when onCreateDialog runs.
            rationaleDialog.getArguments().putString("permission", permission);
            rationaleDialog.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(activity, new String[]{permission},
                    requestCode);
        }
    }

    /**
     * Scans the parallel arrays for the first entry naming permission and reports whether the
     * result at the same index is PERMISSION_GRANTED; a permission that is absent yields false.
     * Example: permissions {CAMERA, FINE_LOCATION} with results {GRANTED, DENIED} give true for
     * CAMERA, false for FINE_LOCATION and false for RECORD_AUDIO. grantResults must be at least as
     * long as grantPermissions.
     */
    public static boolean isPermissionGranted(final String[] grantPermissions,
                                              final int[] grantResults, final String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
