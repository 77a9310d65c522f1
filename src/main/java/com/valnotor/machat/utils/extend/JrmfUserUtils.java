/*
 * Builds the logged-in user's identity from the private "config" preferences and sends it to
 * JrmfRpClient. An empty portrait is replaced by a generated default avatar. The token is the MD5
 * of the user id followed by a decrypted constant. upDateJrmfData passes the four values on and
 * ignores both the success and the failure callbacks.
 */
package com.valnotor.machat.utils.extend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.utils.MD5Util;
import com.velnetor.rplib.JrmfRpClient;
import com.velnetor.rplib.http.model.BaseModel;
import com.velnetor.tools.http.OkHttpModelCallBack;

import io.rong.imlib.model.UserInfo;

import java.util.Arrays;

public class JrmfUserUtils {
    /**
     * Stored encrypted; decryptByTea turns it into the suffix appended to the user id before
     * hashing.
     */
    private final static String Secret_Token = "8F8F858F4DD835B4BA5773444479823CBF7C753308B91AD10418A0B8BA08BEA6EFE431AAF492C0B8";
    /**
     * 获取当前用户信息
     * @return userInfo[] 0为用户ID，1为用户昵称，2为用户头像，3为token
     */
    public static String[] getUserData(Context context) {
        // Slots 0 and 1 hold "" when the keys are missing, while slots 2 and 3 stay null unless a
        // login id exists.
        String[] userInfo = new String[4];
        try {
            SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            userInfo[0] = sp.getString("loginid", "");
            userInfo[1] = sp.getString("loginnickname", "");
            String userHead = sp.getString("loginPortrait", "");

            if (!TextUtils.isEmpty(userInfo[0])) {
                NLog.e("MCTEST","--SEALTALK_LOGING_PORTRAIT--"+userHead);
                try {
                    // Only an empty stored portrait is replaced; if generation throws, userHead
                    // stays "" and is parsed as an empty Uri.
                    if(TextUtils.isEmpty(userHead))
                        userHead = RongGenerate.generateDefaultAvatar(userInfo[1],userInfo[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                userInfo[2] = SealUserInfoManager.getInstance().getPortraitUri(new UserInfo(userInfo[0], userInfo[1], Uri.parse(userHead)));
                // For id "42" the token is the MD5 of "42" immediately followed by the decrypted
                // constant, so it changes with each user id.
                userInfo[3] = MD5Util.getMD5String(userInfo[0] + DataSecretUtils.TEA.decryptByTea(Secret_Token));
            }
            // token不写入日志
            NLog.e("MCTEST",Arrays.toString(Arrays.copyOf(userInfo, 3)));
        } catch (Exception e) {
        }
        // Returned even after an exception, so callers may get a partly filled array.
        return userInfo;
    }

    /**
     * 更新用户信息
     */
    public static void upDateJrmfData(Context context) {
        try {
            String[] userInfo = getUserData(context);
            // Argument order is id, token, nickname, portrait, which differs from the array order;
            // with no login the token and portrait go out as null.
            JrmfRpClient.updateUserInfo(userInfo[0], userInfo[3], userInfo[1], userInfo[2],new OkHttpModelCallBack<BaseModel>() {
                @Override
                public void onSuccess(BaseModel baseModel) {

                }

                @Override
                public void onFail(String s) {

                }
            });
        } catch (Exception e) {
        }
    }
}
