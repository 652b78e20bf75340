/*
 * Collects the permissions the app's package info says it requests and, for those in
 * missingPermissions, shows a non-cancelable dialog naming them. Both the dialog text and the
 * permission request read missingPermissions, so its contents at that moment decide what is shown
 * and asked for. The dialog's OK button either asks for the missing permissions again on API 23
 * and later or, when built as permanently denied, opens the app's system settings page. The helper
 * and its fragment share dialogShowing so that only one dialog shows at a time.
 */
package com.mellanex.radiogomer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Helper class to handle permissions and ask the user for permissions if necessary
 */
public final class PermissionHelper {


    public PermissionHelper(Activity activity) {
        this.activity = activity;
        String[] requestedPermissions = loadRequestedPermissions();
        Collections.addAll(this.allPermissions, requestedPermissions);
    }

    /**
     * Any failure, such as an unknown package name, yields an empty array, so the constructor adds
     * nothing.
     */
    private String[] loadRequestedPermissions() {
        try {
            PackageInfo info = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * An inner class, so it reads activity, missingPermissions and dialogShowing from the owning
     * helper.
     */
    final class PermissionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {


        public PermissionDialogFragment(boolean permanentlyDenied) {
            this.permanentlyDenied = permanentlyDenied;
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < missingPermissions.size(); i++) {
                String permissionName = missingPermissions.get(i);

                // For example, "android.permission.RECORD_AUDIO" becomes "record_audio", which is
                // then looked up as a string resource of that name. If the resource is missing,
                // the raw lowercase name is shown instead. Two permissions give text such as
                // "record_audio, camera".
                String permName = permissionName.substring(permissionName.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
                int resId = activity.getResources().getIdentifier(permName, "string", activity.getPackageName());
                if (i > 0) {
                    stringBuilder.append(", ");
                }
                // getIdentifier returns 0 when no such string resource exists
                if (resId != 0) {
                    permName = activity.getString(resId);
                }

                stringBuilder.append(permName);
            }

            this.message = stringBuilder.toString();
        }


        private boolean permanentlyDenied;
        private AlertDialog dialog;
        private String message;

        public final void showDialog() {
            // Prevents a second fragment from being added while one is already up; onCancel and
            // onDismiss clear the flag again.
            if (!dialogShowing) {
                dialogShowing = true;
                show(activity.getFragmentManager(), this.getClass().getName());
            }
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            dialogShowing = false;
            super.onCancel(dialog);
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // check if it was positive button that was pressed
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (this.permanentlyDenied) {
                    // open app settings for your app
                    final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(settingsIntent);

                } else {
                    requestMissingPermissions();
                }
            }
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            this.dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_dialog_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(activity.getString(R.string.permission_dialog_message, message))
                    .setPositiveButton(this.getString(android.R.string.ok), this)
                    .setNegativeButton(this.getString(android.R.string.cancel), this)
                    .create();

            return this.dialog;
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
            super.onDismiss(dialog);
        }
    }

    Activity activity = null;

    boolean dialogShowing = false;
    /**
     * Passed to requestPermissions; the activity's result callback gets it back to tell this
     * request apart.
     */
    int requestCode = 123;


    ArrayList<String> allPermissions = new ArrayList<>();
    ArrayList<String> missingPermissions = new ArrayList<>();


    /**
     * forSettings picks the dialog whose OK button opens app settings instead of asking again.
     */
    void showPermissionDialog(boolean forSettings) {
        PermissionDialogFragment dialogFragment = new PermissionDialogFragment(forSettings);
        dialogFragment.setCancelable(false);
        dialogFragment.showDialog();
    }

    @TargetApi(Build.VERSION_CODES.M)
    final boolean shouldShowRequestPermissionRationale() {

        // An empty missingPermissions list gives false.
        for(String permission : this.missingPermissions) {
            if (this.activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    final void requestMissingPermissions() {
        // Below API 23, permissions are granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.activity.requestPermissions(this.missingPermissions.toArray(new String[this.missingPermissions.size()]), this.requestCode);
        }
        else{
            return;
        }
    }



}
