/*
 * A ProgressDialog whose message is set at creation and can be replaced later through setTipMsg;
 * the caller chooses whether it can be cancelled.
 */
package com.valnotor.machat.server.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 带提示文字的加载对话框，上传、压缩时更新进度文字
 */
public class LoadPercentDialog extends ProgressDialog {

    public LoadPercentDialog(Context context, boolean cancelable, String tipMsg) {
        super(context);
        setCancelable(cancelable);
        setMessage(tipMsg);
    }

    public void setTipMsg(String tipMsg) {
        setMessage(tipMsg);
    }
}
