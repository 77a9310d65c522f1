/*
 * Full-width bottom sheet with one caller-handled row and a cancel row.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valnotor.machat.R;

/**
 * 详情dialog
 */

public class ProfileDetailDialog extends Dialog {
    private Context mContext;
    private TextView mMessageTv;
    private TextView mCancelTv;

    public ProfileDetailDialog(Context context, View.OnClickListener onClickListener) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_profile_detail);
        Window menuWindow = getWindow();
        menuWindow.getAttributes().width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);

        mMessageTv = (TextView) findViewById(R.id.message_tv);
        mCancelTv = (TextView) findViewById(R.id.cancel);

        // The caller's listener gets the tap on message_tv, and the dialog does not dismiss itself
        // on that tap, so the listener has to close it if that is wanted.
        mMessageTv.setOnClickListener(onClickListener);
        // Cancel closes the dialog without telling the caller.
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileDetailDialog.this.dismiss();
            }
        });
    }
}
