/*
 * Keeps one spinner dialog per Context in a static weak map. show creates or reuses that dialog,
 * and dismiss removes and closes it.
 */
package com.valnotor.machat.server.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 与页面绑定的加载对话框
 */
public class LoadDialog {
    /**
     * Weak keys let a page's entry go once nothing else references the page.
     */
    private static final Map<Context, ProgressDialog> DIALOGS = new WeakHashMap<>();

    public static void show(Context context) {
        // Skips a finishing activity, since showing a dialog on it can fail.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        ProgressDialog dialog = DIALOGS.get(context);
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            DIALOGS.put(context, dialog);
        }
        dialog.show();
    }

    public static void dismiss(Context context) {
        // The entry is removed even if the dialog is not showing, so the next show builds a fresh
        // dialog.
        ProgressDialog dialog = DIALOGS.remove(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
