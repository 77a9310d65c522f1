/*
 * Centered prompt asking the user to set a wallet payment password: close just dismisses, set
 * opens MyWalletPassSetActivity and then dismisses.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.ui.activity.MyWalletPassSetActivity;

/**
 * 我的钱包设置支付密码
 */

public class MyWalletSetPassDialog extends Dialog {

    private Context mContext;

    private TextView tv_close;
    private TextView tv_set;
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public MyWalletSetPassDialog(Context context) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_mywallet_setpass);
        Window menuWindow = getWindow();
        // Full screen width, centred, with BottomDialogAnimStyle as its enter and exit animation.
        menuWindow.setWindowAnimations(R.style.BottomDialogAnimStyle);
        menuWindow.getAttributes().width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.CENTER);

        tv_close = (TextView) findViewById(R.id.tv_close);
        tv_set = (TextView) findViewById(R.id.tv_set);

        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing starts nothing and reports nothing.
                MyWalletSetPassDialog.this.dismiss();
            }
        });

        tv_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The intent has no FLAG_ACTIVITY_NEW_TASK, so the context given to the
                // constructor is expected to be an Activity; the dialog is dismissed only after
                // the launch call returns.
                Intent intent = new Intent(mContext, MyWalletPassSetActivity.class);
                mContext.startActivity(intent);

                MyWalletSetPassDialog.this.dismiss();
            }
        });
    }


    public interface ItemClickListener {
        void OnItemClick(int position);
    }
}
