/*
 * Requests a set of runtime permissions for an activity, and shows a prominent-disclosure dialog
 * first when the platform says a rationale is due. promptForPermission decides from the first
 * permission alone. If no rationale is needed, it goes straight to the system request. Otherwise
 * it checks its fields and builds an AlertDialog whose Agree button fires the request and whose
 * Skip button does not. The optional callback hears only about Agree or Skip choices made in that
 * dialog; the direct-request path never calls it.
 */
package com.jalretia;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.hsfcu.banking.R;

public class PermissionsPrompt {
    Activity activity;
    String[] permissions;
    String title, message;
    int requestCode;
    String logTag = "ProminentDisclosureDlg";
    /**
     * Stays null when the five-argument constructor is used, so both dialog buttons test it before
     * calling.
     */
    PermissionPromptCallbackInterface callback;

    public PermissionsPrompt(Activity activity, String title, String message, String[] permissions, int requestCode) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Delegates to the five-argument constructor, so every field is set the same way and only the
     * callback is added.
     */
    public PermissionsPrompt(Activity activity, String title, String message, String[] permissions, int requestCode, PermissionPromptCallbackInterface callback) {
        this(activity, title, message, permissions, requestCode);
        this.callback = callback;
    }

    public void promptForPermission() throws Exception {
        // Only the first entry decides the path. With two permissions where only the second needs
        // a rationale, the request is still sent directly with no dialog.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permissions[0]);
        Log.verbose(logTag, "shouldShowRequestPermissionRationale: "+showRationale);

        // With no rationale due, the system request goes out at once and no field checks run.
        if (showRationale == false) {
            // prompt
            Log.info(logTag,"calling requestPermissions()");
            ActivityCompat.requestPermissions(this.activity, this.permissions, this.requestCode);

            return;

        }
        // These checks guard only the dialog path, because the dialog needs a title, a message and
        // something to request.
        if (activity == null) {
            throw new Exception("activity cannot be null");
        }
        if (title == null || title.length() == 0) {
            throw new Exception("title cannot be empty");

        }

        if (message == null || message.length() == 0) {
            throw new Exception("msg cannot be empty");
        }

        if (permissions == null || permissions.length == 0) {
            throw new Exception("permissions cannot be empty");
        }



        // Theme id 0 lets the builder take its dialog theme from the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);


        builder.setTitle(this.title);
        builder.setMessage(this.message);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.info(logTag, String.format("promptForPermission() user clicked Agree"));
                // Uses the same requestCode as the direct path, so the activity's
                // permission-result handler sees one code either way. onPermissionGranted runs
                // right after the request is issued, before the user answers the system prompt.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                if (callback != null) {
                    callback.onPermissionGranted(permissions);
                }
            }
        });
        // Skip reports onPermissionDenied with the whole array and closes the dialog without
        // requesting anything.
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onPermissionDenied(permissions);
                }

                dialog.dismiss();
            }
        });

        // A failure while creating or showing the dialog is logged and not rethrown, so the caller
        // gets no exception for it.
        try {
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception ex) {
            Log.error(logTag, ex.getLocalizedMessage());
        }
    }

}
