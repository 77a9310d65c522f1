/*
 * Centered, full-width dialog with a message row and a second, optional row, both wired to one
 * caller-supplied click listener.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valnotor.machat.R;

/**
 * 保存图片dialog
 */

public class PhotoSaveDialog extends Dialog {
    private TextView tv, qrtv;

    public PhotoSaveDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.WinDialog);
        setContentView(R.layout.dialog_photo_save);
        tv = (TextView) findViewById(R.id.tv);
        // Both rows share the same listener, so it has to tell them apart by the clicked view, for
        // example by its id.
        tv.setOnClickListener(listener);
        qrtv = (TextView) findViewById(R.id.qrtv);
        qrtv.setOnClickListener(listener);
        Window menuWindow = getWindow();
        menuWindow.getAttributes().width = context.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setMessage(String message) {
        // Null or empty text is ignored, keeping the layout's own text.
        if (!TextUtils.isEmpty(message) && tv != null)
            tv.setText(message);
    }

    public void setMessageColor(int color) {
        if (tv != null)
            tv.setTextColor(color);
    }

    public void setMessageQrcode(boolean isShowqr, String languagestr) {
        if (isShowqr) {
            qrtv.setVisibility(View.VISIBLE);
        } else {
            qrtv.setVisibility(View.GONE);
        }
        // The text is set even when the row is hidden, so showing it later needs no second call.
        qrtv.setText(languagestr);
    }
}
