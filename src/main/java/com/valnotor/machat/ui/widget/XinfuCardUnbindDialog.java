/*
 * Shows a bottom-anchored, screen-wide sheet with an unbind row and a cancel row, sliding in with
 * its own window animation. Tapping unbind reports flag 0 to the ItemClickListener and closes the
 * dialog; cancel only closes it.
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

public class XinfuCardUnbindDialog extends Dialog {
    private Context mContext;
    private TextView xinfu_card_unbind;
    private TextView mCancelTv;
    private ItemClickListener itemClickListener;

    /**
     * Must be called before the unbind row can be tapped, because its click handler calls the
     * listener with no null check.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public XinfuCardUnbindDialog(Context context) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_xinfucard_unbind);
        Window menuWindow = getWindow();
        menuWindow.setWindowAnimations(R.style.BottomDialogAnimStyle);//添加动画
        WindowManager.LayoutParams lp = menuWindow.getAttributes();
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);
        xinfu_card_unbind = (TextView) findViewById(R.id.xinfu_card_unbind);
        mCancelTv = (TextView) findViewById(R.id.cancel);
        xinfu_card_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is the only flag this dialog ever sends, so the listener need not branch on it
                // here.
                itemClickListener.OnItemClick(0);
                dismiss();
            }
        });
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface ItemClickListener {
        void OnItemClick(int flag);
    }

}
