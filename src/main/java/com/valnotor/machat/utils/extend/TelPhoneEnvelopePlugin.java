/*
 * Adds a phone-call action to the chat extension panel: the panel shows its icon and title, and a
 * click checks the chat target before dialing. onClick stores the target ID in a field and rejects
 * calls to the current user or to non-friends with a toast. Otherwise it fetches the target's user
 * info on a new thread. When the parsed response code is 0, callPhone opens the dialer with the
 * returned phone number; any other code shows a network-error toast. callPhone_call builds the
 * same tel: URI but with the direct-call action.
 */
package com.valnotor.machat.utils.extend;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.valnotor.machat.R;
import com.valnotor.machat.server.response.GetUserInfoByIdResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.utils.HttpNewUtils;
import com.valnotor.machat.utils.PreferenceHelper;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;

/**
 * * 文件描述： 拨打电话
 *
 */
public class TelPhoneEnvelopePlugin implements IPluginModule {

    private static final String TAG = TelPhoneEnvelopePlugin.class.getSimpleName();
    private String targetId;
    private String phoneNum;

    @Override
    public Drawable obtainDrawable(Context context)
    {
        return context.getResources().getDrawable(R.drawable.actionbar_call_icon);
    }

    @Override
    public String obtainTitle(Context context)
    {
        return context.getString(R.string._s_telphone);
    }

    @Override
    public void onClick(final Fragment currentFragment, RongExtension extension)
    {
        // The target ID is kept in a field so the background Runnable can read it when it builds
        // the request URL.
        targetId = extension.getTargetId();
        boolean isFriend = PreferenceHelper.getIsFriend(targetId);
        NLog.e("App", "--isFriend--" + isFriend + "---otherside_id-" + targetId);

        // The current user ID is taken from RongIM first, and from the saved preference only when
        // RongIM gives an empty value.
        String currentUserId = "";
        boolean isCurrentids = false;
        currentUserId = RongIM.getInstance().getCurrentUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            currentUserId = PreferenceHelper.getUser_id();
        }
        // If both sources are empty, isCurrentids stays false, so the call is treated as going to
        // someone else.
        if (!TextUtils.isEmpty(currentUserId)) {
            if (currentUserId.equals(targetId)) {
                isCurrentids = true;
            } else {
                isCurrentids = false;
            }
        }
        if (!isCurrentids) {
            if (isFriend) {
                // The HTTP request runs off the calling thread, and its result is handled inside
                // the same Runnable.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String get_url = HttpNewUtils.api_url + "user/info?query_uid=" + targetId;
                        String result = HttpNewUtils.sendGet(get_url);
                        Log.e("result", "result=" + result);
                        // A null result ends the run with no toast and no dial.
                        if (result != null) {
                            GetUserInfoByIdResponse mUserInfoByIdResponse = new Gson().fromJson(result, GetUserInfoByIdResponse.class);
                            if (mUserInfoByIdResponse.getCode() == 0) {

                                callPhone(currentFragment, mUserInfoByIdResponse.data.user_info.phone_num);
                            } else {
                                NToast.shortToast(currentFragment.getContext(), "网络错误");
                            }
                        }
                    }
                }).start();
            } else {
                NToast.shortToast(currentFragment.getContext(), "只能打给好友");
            }
        } else {
            NToast.shortToast(currentFragment.getContext(), "不能打给自己");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    public void callPhone(Fragment fragment,String phoneNum){
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to press
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);

        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        fragment.startActivity(intent);
    }
    public void callPhone_call(Fragment fragment,String phoneNum){
        // ACTION_CALL places the call at once instead of showing the dialer first.
        Intent intent = new Intent(Intent.ACTION_CALL);

        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        fragment.startActivity(intent);
    }

}
