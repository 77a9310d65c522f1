/*
 * Shows a bottom-anchored, screen-wide sheet with a report row and a cancel row. The report row
 * notifies the optional DialogClickListener and then closes the dialog, while cancel only closes
 * it. The listener is read at click time, so it can be attached any time before the user taps.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnotor.machat.R;

public class ReportDialog extends Dialog {
    private Context mContext;
    /**
     * Optional; when null, tapping the report row only dismisses the dialog.
     */
    private DialogClickListener detailDialogClickListener;

    private TextView mTextTv;
    private TextView mCancelTv;

    public void setDialogClickListener(DialogClickListener detailDialogClickListener) {
        this.detailDialogClickListener = detailDialogClickListener;
    }

    public ReportDialog(Context context) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_report_more);
        Window menuWindow = getWindow();
        WindowManager.LayoutParams lp = menuWindow.getAttributes();
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);
        mTextTv = (TextView) findViewById(R.id.type_text);
        mTextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailDialogClickListener != null) {
                    detailDialogClickListener.ReportClick();
                }
                dismiss();
            }
        });

        mCancelTv = (TextView) findViewById(R.id.cancel);
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public interface DialogClickListener {
        /**
         * Called once per tap on the report row, just before the dialog dismisses itself.
         */
        void ReportClick();
    }
}
