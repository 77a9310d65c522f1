/*
 * Stand-in for the red-packet SDK's loading-dialog helper: one modal ProgressDialog per Activity.
 */
package com.velnetor.tools.fragment;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Map;
import java.util.WeakHashMap;

public class DialogDisplay {
    private static final DialogDisplay INSTANCE = new DialogDisplay();

    private final Map<Activity, ProgressDialog> mDialogs = new WeakHashMap<>();

    public static DialogDisplay getInstance() {
        return INSTANCE;
    }

    /** Shows the activity's loading dialog with the message (none when null). */
    public void dialogLoading(Activity activity, String message) {
        ProgressDialog dialog = mDialogs.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            mDialogs.put(activity, dialog);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    /** Closes the activity's loading dialog, if shown. */
    public void dialogCloseLoading(Activity activity) {
        ProgressDialog dialog = mDialogs.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
