/*
 * Adds a red-envelope button for one-to-one chats that checks the wallet and then decides whether
 * the user may send to this target. onClick runs the same token and getWalletInfo sequence as the
 * group plugin. Code 0 leads to the set-password dialog or to send_single_red with the balance,
 * and 1003 or 1004 in either sign triggers one token renewal and one retried wallet request.
 * send_single_red opens MyWalletRedSingleActivity when the target is the user or a friend; for
 * anyone else it inserts a local not-a-friend notice into the private conversation.
 */
package com.valnotor.machat.utils.extend;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.response.XinFuGetWalletInfoResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.activity.MyWalletRedSingleActivity;
import com.valnotor.machat.ui.widget.MyWalletSetPassDialog;
import com.valnotor.machat.utils.HttpTestDataUtils;
import com.valnotor.machat.utils.HttpTestUtils;
import com.valnotor.machat.utils.PreferenceHelper;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.InformationNotificationMessage;

import java.util.Map;

/**
 * 发送单聊红包扩展栏按钮的实现
 */
public class MyWalletRedSingleEnvelopePlugin implements IPluginModule {
    private static final String TAG = MyWalletRedSingleEnvelopePlugin.class.getSimpleName();
    private String targetId;
    public MyWalletRedSingleEnvelopePlugin() {
    }
    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.selector_hongbao);
    }
    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string._s_bribery);
    }
    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension) {
        // The wallet token is looked up by the current IM user id; a token the server rejects with
        // 1003 or 1004 is replaced below.
        String xinfu_token = HttpTestDataUtils.comHttpGetTokenData(currentFragment.getContext(), RongIM.getInstance().getCurrentUserId());
        Map<String, String> params = HttpTestDataUtils.comHttpData();
        params.put("token", xinfu_token);
        String h_url = HttpTestDataUtils.get_app_url("getWalletInfo");
        HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
            @Override
            public void onSuccess(String result) {
                // An empty body ends the tap with nothing shown, and the parsed data part is used
                // only when the code is 0.
                if(!TextUtils.isEmpty(result)){
                    XinFuGetWalletInfoResponse xinFuWalletResponse = new Gson().fromJson(result, XinFuGetWalletInfoResponse.class);
                    if(xinFuWalletResponse.getCode()==0){
                        // A value of 0 shows MyWalletSetPassDialog and stops there; any other
                        // value continues to send_single_red with data.balance as yue_money.
                        if(xinFuWalletResponse.data.is_paypassword==0){
                            MyWalletSetPassDialog cDialog = new MyWalletSetPassDialog(currentFragment.getContext());
                            cDialog.show();
                        }else{
                            send_single_red(currentFragment,extension,xinFuWalletResponse.data.balance);
                        }
                    }else{
                        // The absolute value is compared, so -1003 and 1003 both renew the token,
                        // while a code such as 1005 shows the server's msg as a toast.
                        if(Math.abs(xinFuWalletResponse.getCode())==1003||Math.abs(xinFuWalletResponse.getCode())==1004){
                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                            params.put("machat_id", RongIM.getInstance().getCurrentUserId());
                            // Renewal identifies the user by machat_id, not by the rejected token.
                            String h_url = HttpTestDataUtils.get_app_url("getToken");
                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    if(!TextUtils.isEmpty(result)){
                                        XinFuTokenResponse xinToeknResponse = new Gson().fromJson(result, XinFuTokenResponse.class);
                                        if(xinToeknResponse.getCode()==0){
                                            // The old token data is cleared before the new token,
                                            // its expires_in and the user id are saved. The retry
                                            // below then uses the new token directly from this
                                            // response.
                                            HttpTestDataUtils.comHttpDeleteData(currentFragment.getContext());
                                            HttpTestDataUtils.comHttpInsertData(currentFragment.getContext(), xinToeknResponse.data.token, xinToeknResponse.data.expires_in, RongIM.getInstance().getCurrentUserId());
                                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                                            params.put("token", xinToeknResponse.data.token);
                                            String h_url = HttpTestDataUtils.get_app_url("getWalletInfo");
                                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    if(!TextUtils.isEmpty(result)){
                                                        XinFuGetWalletInfoResponse xinGetWalletResponse = new Gson().fromJson(result, XinFuGetWalletInfoResponse.class);
                                                        // The retried reply is not renewed again, so each
                                                        // tap makes at most three requests. Unlike the group
                                                        // plugin, a non-zero code here shows the server's
                                                        // msg.
                                                        if(xinGetWalletResponse.getCode()==0){
                                                            if(xinGetWalletResponse.data.is_paypassword==0){
                                                                MyWalletSetPassDialog cDialog = new MyWalletSetPassDialog(currentFragment.getContext());
                                                                cDialog.show();
                                                            }else{
                                                                send_single_red(currentFragment,extension,xinGetWalletResponse.data.balance);
                                                            }
                                                        }else{
                                                            NToast.shortToast(currentFragment.getContext(),xinGetWalletResponse.getMsg());
                                                        }
                                                    }
                                                }
                                                @Override
                                                public void onFaileure(int code, Exception e) {
                                                }
                                            });
                                        }
                                    }
                                }
                                @Override
                                public void onFaileure(int code, Exception e) {
                                }
                            });
                        }else{
                            NToast.shortToast(currentFragment.getContext(),xinFuWalletResponse.getMsg());
                        }
                    }
                }
            }
            // A transport failure in any request reaches an empty handler, so the tap shows
            // nothing.
            @Override
            public void onFaileure(int code, Exception e) {
            }
        });
    }

    /**
     * Chooses between opening the send screen and posting a notice, using the friend flag cached
     * in PreferenceHelper rather than asking the server. yue_money is only forwarded to the
     * activity.
     */
    public void send_single_red(final Fragment currentFragment, final RongExtension extension,int yue_money) {

        targetId = extension.getTargetId();

        // The flag is read before the self check but only decides the outcome when the target is
        // someone else.
        boolean isFriend=PreferenceHelper.getIsFriend(targetId);
        NLog.e("App", "--isFriend--" + isFriend+"---otherside_id-"+targetId);

        boolean isMyself = false;
        String userId = RongIM.getInstance().getCurrentUserId();
        // If the IM client reports no current user, the id saved in preferences is used. If both
        // are empty, isMyself stays false and the friend flag decides.
        if(TextUtils.isEmpty(userId)){
            userId = PreferenceHelper.getUser_id();
        }
        if (!TextUtils.isEmpty(userId)) {
            // Sending to oneself skips the friend check: userId "a1" with targetId "a1" goes
            // straight to the activity.
            isMyself = userId.equals(targetId);
        }
        if(!isMyself){
            if(!isFriend){
                String friendName = null;
                try {
                    // The name comes from getName, falling back to the display name when that is
                    // empty; any exception during the lookup leaves friendName null.
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(targetId);
                    if (friend != null) {
                        friendName = friend.getName();
                        if (TextUtils.isEmpty(friendName)) {
                            friendName = friend.getDisplayName();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String contenttext;
                // With a name, the notice reads the name followed by the is_not_friend text;
                // without one, it is that text alone.
                if (!TextUtils.isEmpty(friendName)) {
                    contenttext = friendName + RongContext.getInstance().getString(R.string.is_not_friend);
                } else {
                    contenttext = RongContext.getInstance().getString(R.string.is_not_friend);
                }
                InformationNotificationMessage informationMessage = InformationNotificationMessage.obtain(contenttext);
                // The target id is appended with no separator: target "u42" gives the extra
                // "click_this_message_to_add_friendu42".
                informationMessage.setExtra("click_this_message_to_add_friend" + targetId);
                // The notice is inserted locally into the PRIVATE conversation with sender id
                // "rong", and neither callback acts on the outcome.
                RongIM.getInstance().insertMessage(Conversation.ConversationType.PRIVATE, targetId, "rong", informationMessage, new RongIMClient.ResultCallback<Message>() {

                    @Override
                    public void onSuccess(Message message) {

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {

                    }
                });
            }else{
                Intent intent=new Intent(currentFragment.getActivity(), MyWalletRedSingleActivity.class);
                intent.putExtra("targetId",targetId);
                // send_type is 1 here, against 0 in the group plugin, and the balance travels as
                // yue_money.
                intent.putExtra("send_type",1);
                intent.putExtra("yue_money",yue_money);
                currentFragment.startActivity(intent);
            }
        }else{
            // This Intent matches the friend branch, so both must change together if the extras
            // change.
            Intent intent=new Intent(currentFragment.getActivity(), MyWalletRedSingleActivity.class);
            intent.putExtra("targetId",targetId);
            intent.putExtra("send_type",1);
            intent.putExtra("yue_money",yue_money);
            currentFragment.startActivity(intent);
        }


    }

    /**
     * The send screen is started without a request code, and this callback does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
