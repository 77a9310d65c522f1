/*
 * Centered dialog that shows a red packet's sender and lets the user open or close it. Opening
 * first hands the message id and UIMessage to the registered ItemClickListener, then starts
 * MyWalletRedPackageActivity with the packet's identifiers as extras and closes the dialog. The
 * constructor stores every value the open path needs, so setItemClickListener is the only call
 * required between construction and show.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.ui.activity.MyWalletRedPackageActivity;

import io.rong.imkit.model.UIMessage;

public class MyWalletRedOpenDialog extends Dialog {

    private Context mContext;
    private ImageView iv_open_rp;
    private ImageView iv_close;
    private TextView tv_name;
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private String bribery_id;
    private String targetId;
    //    0：单聊，1：群聊
    private int send_type;
    private String sender_user_id;
    private String sendName;
    private String userID;
    private String UserName;
    private int message_id;
    //    0不需要领取，1：需要领取
    private int pack_type;

    /**
     * uiMessage is not stored in a field; the open handler captures it, as it is final, and passes
     * it to the listener unchanged.
     */
    public MyWalletRedOpenDialog(Context context, String bribery_id, String targetId, int send_type, String senderUserId, String sendName, String userID, String UserName, int pack_type, int message_id, final UIMessage uiMessage ) {
        super(context, R.style.WinDialog);
        mContext = context;
        this.bribery_id = bribery_id;
        this.targetId = targetId;
        this.send_type = send_type;
        this.sender_user_id = senderUserId;
        this.sendName = sendName;
        this.userID = userID;
        this.UserName = UserName;
        this.pack_type = pack_type;
        this.message_id = message_id;
        setContentView(R.layout.dialog_mywallet_redopen);
        Window menuWindow = getWindow();
        // Full screen width and centred, entering and leaving with BottomDialogAnimStyle.
        menuWindow.setWindowAnimations(R.style.BottomDialogAnimStyle);
        menuWindow.getAttributes().width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.CENTER);

        iv_open_rp = (ImageView) findViewById(R.id.iv_open_rp);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(this.sendName);

        // With pack_type 0 the name's compound drawables are removed; any other value keeps
        // whatever the layout gives it.
        if (pack_type == 0) {
            tv_name.setCompoundDrawables(null,null,null,null);
        }

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyWalletRedOpenDialog.this.dismiss();
            }
        });

        iv_open_rp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is called with no null check and before the activity starts, so it
                // must be set before the user can tap open.
                itemClickListener.OnItemClick(message_id, uiMessage);
                // Extras use fixed keys; is_open is always 1 on this path, and pack_type and
                // message_id are not forwarded.
                Intent intent = new Intent(mContext, MyWalletRedPackageActivity.class);
                intent.putExtra("bribery_id", bribery_id);
                intent.putExtra("targetId", targetId);
                intent.putExtra("send_type", send_type);
                intent.putExtra("sender_user_id", senderUserId);
                intent.putExtra("send_name", sendName);
                intent.putExtra("UserID", userID);
                intent.putExtra("UserName", UserName);
                intent.putExtra("is_open", 1);
                mContext.startActivity(intent);
                MyWalletRedOpenDialog.this.dismiss();
            }
        });
    }

    public interface ItemClickListener {
        void OnItemClick(int messageId, UIMessage uiMessage);
    }
}
