/*
 * A shared singleton shows an OK/Cancel alert and reports OK through DialogCallBack. Only
 * executeEvent is called here, yet every caller must still implement the other two callback
 * methods.
 */
package com.valnotor.machat.server.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确定 / 取消 对话框
 */
public class DialogWithYesOrNoUtils {
    /**
     * Created eagerly and holds no other state, so all callers share it.
     */
    private static final DialogWithYesOrNoUtils INSTANCE = new DialogWithYesOrNoUtils();

    public static DialogWithYesOrNoUtils getInstance() {
        return INSTANCE;
    }

    /** 点“确定”时调用 callBack.executeEvent()，点“取消”只关闭 */
    public void showDialog(Context context, String message, final DialogCallBack callBack) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // callBack must be non-null; it is only touched when OK is pressed.
                        callBack.executeEvent();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface DialogCallBack {
        /** 点了确定 */
        void executeEvent();

        /** 带输入框的对话框确定时的输入内容 */
        void executeEditEvent(String editText);

        /** 修改密码对话框确定时的旧密码和新密码 */
        void updatePassword(String oldPassword, String newPassword);
    }
}
