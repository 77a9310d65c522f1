/*
 * Stand-in for the red-packet SDK's client (its service can't be had here): it lets the app's
 * code run and answers each call from what it is given.
 */
package com.velnetor.rplib;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.velnetor.rplib.bean.GrabRpBean;
import com.velnetor.rplib.http.model.BaseModel;
import com.velnetor.rplib.utils.callback.GrabRpCallBack;
import com.velnetor.tools.http.OkHttpModelCallBack;

public class JrmfRpClient {
    /** What the last sendSingleEnvelopeForResult was handed: targetId, userId, token, userName, userHeadUrl. */
    public static String[] lastSend;

    /** Updates the user's name and avatar on the red-packet service; a call without a token fails. */
    public static void updateUserInfo(String userId, String token, String nickName, String headUrl,
                                      OkHttpModelCallBack<BaseModel> callBack) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
            callBack.onFail("no user token");
        } else {
            // No request is sent: any non-empty user and token succeed at once, unlike the SDK,
            // which asks its service.
            callBack.onSuccess(new BaseModel());
        }
    }

    /**
     * Grabs a chatroom red packet. The red-packet service is not available here, so the callback is
     * answered at once with a result saying nothing was grabbed.
     */
    public static void openGroupRp(Activity activity, String userId, String token, String userName,
                                   String userHeadUrl, String envelopeId, GrabRpCallBack callBack) {
        callBack.grabRpResult(new GrabRpBean(false, 0));
    }

    /**
     * Opens the SDK's send-a-red-packet screen. The red-packet service is not available here, so
     * it keeps what it was handed (lastSend) and only says so; no result comes back.
     */
    public static void sendSingleEnvelopeForResult(Activity activity, String targetId, String userId, String token,
                                                   String userName, String userHeadUrl, int requestCode) {
        lastSend = new String[]{targetId, userId, token, userName, userHeadUrl};
        Toast.makeText(activity, "红包服务在此不可用", Toast.LENGTH_SHORT).show();
    }
}
