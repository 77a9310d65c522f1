/*
 * Turns a scanned QR string into an Intent for the screen that should handle it. getIntent checks
 * the app's own prefix first. It reads a one-character type right after that prefix and the
 * payload two characters later. It then checks the shop payment prefix. Any other string falls
 * through to getDefaultIntent, and so does an app-prefixed string with an unknown type: web links
 * open in a web view and other text is shown as plain content. Both fields must be set through the
 * two-argument constructor before getIntent runs, because the checks call methods on the string.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valnotor.machat.Config;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.ui.activity.ContentActivity;
import com.valnotor.machat.ui.activity.GroupInfoActivity;
import com.valnotor.machat.ui.activity.MyWalletMePayActivity;
import com.valnotor.machat.ui.activity.MyWalletMeShopPayActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;

import io.rong.imkit.tools.RongWebviewActivity;

public class QrcodeUtils {

    private Context mContext = null;
    private String mQrStr;

    public QrcodeUtils() {
    }

    /**
     * Keeps the context used to build each Intent and the raw scanned text; neither value is
     * checked here.
     */
    public QrcodeUtils(Context context, String qr_str) {
        mContext = context;
        mQrStr = qr_str;
    }

    public Intent getIntent() {
        Intent mIntent = null;
        if(isMachat()) {
            String prefix = Config.QRCODEPREFIX;
            // The character at the prefix length is the type, and the next one is a separator that
            // the +2 offsets below skip, so a string of prefix + "u/abc" gives type u and id abc.
            String type = mQrStr.substring(prefix.length(), prefix.length() + 1);
            switch (type) {
                case "u":
                {
                    String userID = mQrStr.substring(prefix.length() + 2, mQrStr.length());
                    mIntent = new Intent(mContext, UserDetailActivity.class);
                    Friend friend = new Friend(userID, "", null);
                    mIntent.putExtra("type", 2);
                    mIntent.putExtra("friend", friend);
                }
                    break;

                case "g":
                {
                    // Group codes carry a fixed 24-character group id right after the separator,
                    // and the inviter id is everything after the first "/iu/"; a string shorter
                    // than that makes substring throw.
                    String groupId = mQrStr.substring(prefix.length() + 2, prefix.length() + 2 + 24);
                    String invite_uid = mQrStr.substring(
                            mQrStr.indexOf("/iu/") + 4, mQrStr.length());
                    // 跳转群信息界面
                    mIntent = new Intent(mContext, GroupInfoActivity.class);
                    mIntent.putExtra("groupId", groupId);
                    mIntent.putExtra("inviteUid", invite_uid);
                }
                    break;

                case "p": // open payMeActivity, receive payMoney
                {
                    // The amount is passed on as the raw string, without being parsed into a
                    // number.
                    String pay_money = mQrStr.substring(prefix.length() + 2, mQrStr.length());
                    mIntent = new Intent(mContext, MyWalletMePayActivity.class);
                    mIntent.putExtra("payMoney", pay_money);
                }
                    break;
            }
        } else if (isShoppay()) {   //  商户的支付二维码
            // Everything after the shop prefix is taken as the merchant id, even when it is empty.
            String prefix = Config.SHOPGET_QRCODEPREFIX;
            String mchid = mQrStr.substring(prefix.length(), mQrStr.length());
            mIntent = new Intent(mContext, MyWalletMeShopPayActivity.class);
            mIntent.putExtra("mchid", mchid);
        } else {
            mIntent = getDefaultIntent();
        }

        // Reached when the type character is not u, g or p, because the switch then leaves the
        // Intent null.
        if(mIntent == null) {
            mIntent = getDefaultIntent();
        }

        return mIntent;
    }

    private Intent getDefaultIntent() {

        Intent mIntent = null;
        // Any string starting with "http", https included, goes to the web view; empty text goes
        // to the content screen.
        if (!TextUtils.isEmpty(mQrStr) && mQrStr.startsWith("http")) {
            mIntent = new Intent(mContext, RongWebviewActivity.class);
            mIntent.putExtra("url", mQrStr);
        } else {
            mIntent = new Intent(mContext, ContentActivity.class);
            mIntent.putExtra("qr_text", mQrStr);
        }

        return mIntent;
    }


    private boolean isMachat() {
        // The substrings above need the prefix at index 0, then the type, separator and an id.
        return  mQrStr.startsWith(Config.QRCODEPREFIX) && mQrStr.length() > Config.QRCODEPREFIX.length() + 2;
    }

    /**
     * Checked only after isMachat fails, so a string that matches both prefixes is handled as an
     * app code.
     */
    private boolean isShoppay() {
        return mQrStr.startsWith(Config.SHOPGET_QRCODEPREFIX);
    }
}
