/*
 * Bottom sheet built from the user-detail 'more' layout, reused here for a single save-to-photo
 * action plus cancel. Saving reports type 1 to an optional listener and closes; cancel only
 * closes.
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
 * 更多弹出框
 */

public class MoreDialog extends Dialog {
    private Context mContext;
    private TextView mSaveImage;
    private TextView mCancelTv;
    private DetailDialogClickListener detailDialogClickListener;

    public void setDetailDialogClickListener(DetailDialogClickListener detailDialogClickListener) {
        this.detailDialogClickListener = detailDialogClickListener;
    }

    public MoreDialog(Context context) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_user_detail_more);
        Window menuWindow = getWindow();
        menuWindow.getAttributes().width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);

        // The layout's type_black row is not wanted here, so it is hidden and kept only as a
        // local.
        TextView mBlackTv = (TextView) findViewById(R.id.type_black);
        mBlackTv.setVisibility(View.GONE);
        // The row with id type_delete is relabelled with save_to_photo and forced visible, so its
        // id no longer matches what it shows.
        mSaveImage = (TextView) findViewById(R.id.type_delete);
        mSaveImage.setText(R.string.save_to_photo);
        mSaveImage.setVisibility(View.VISIBLE);
        mSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional: without one the tap still dismisses the dialog and
                // simply reports nothing.
                if (detailDialogClickListener != null) {
                    detailDialogClickListener.ClickListener(1);
                }
                MoreDialog.this.dismiss();
            }
        });
        mCancelTv = (TextView) findViewById(R.id.cancel);
        // Cancel closes without any callback.
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreDialog.this.dismiss();
            }
        });

    }

    public interface DetailDialogClickListener{
        void ClickListener(int type);
    }
}
