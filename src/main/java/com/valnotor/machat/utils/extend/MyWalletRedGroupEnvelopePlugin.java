/*
 * Adds a red-envelope button to the chat extension bar that checks the user's wallet before
 * opening the group envelope screen. onClick posts the stored token to getWalletInfo. A code of 0
 * then either shows the set-password dialog or passes the balance to send_group_red, which starts
 * MyWalletRedGroupActivity for the current target. A code of 1003 or 1004, in either sign,
 * triggers one token renewal through getToken; the new token is stored and the wallet request is
 * repeated once with it.
 */
package com.valnotor.machat.utils.extend;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valnotor.machat.R;
import com.valnotor.machat.server.response.XinFuGetWalletInfoResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.activity.MyWalletRedGroupActivity;
import com.valnotor.machat.ui.widget.MyWalletSetPassDialog;
import com.valnotor.machat.utils.HttpTestDataUtils;
import com.valnotor.machat.utils.HttpTestUtils;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.Map;

/**
 * 发送群红包扩展栏按钮的实现
 */
public class MyWalletRedGroupEnvelopePlugin implements IPluginModule {
    private static final String TAG = MyWalletRedGroupEnvelopePlugin.class.getSimpleName();
    private Conversation.ConversationType conversationType;
    private String targetId;

    public MyWalletRedGroupEnvelopePlugin() {


    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.selector_hongbao);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string._s_bribery);
    }

    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension) {

        // The token is read from local storage, keyed by the current IM user id; a token the
        // server rejects is handled by the 1003/1004 branch below.
        String xinfu_token = HttpTestDataUtils.comHttpGetTokenData(currentFragment.getContext(), RongIM.getInstance().getCurrentUserId());
        Map<String, String> params = HttpTestDataUtils.comHttpData();
        params.put("token", xinfu_token);
        String h_url = HttpTestDataUtils.get_app_url("getWalletInfo");
        HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
            @Override
            public void onSuccess(String result) {
                // An empty body ends the tap with nothing shown, and data is read only after the
                // code is 0.
                if(!TextUtils.isEmpty(result)){
                    XinFuGetWalletInfoResponse xinFuWalletResponse = new Gson().fromJson(result, XinFuGetWalletInfoResponse.class);
                    if(xinFuWalletResponse.getCode()==0){
                        // A value of 0 shows MyWalletSetPassDialog instead of the send screen; any
                        // other value goes on to send_group_red with data.balance as the int
                        // yue_money.
                        if(xinFuWalletResponse.data.is_paypassword==0){
                            MyWalletSetPassDialog cDialog = new MyWalletSetPassDialog(currentFragment.getContext());
                            cDialog.show();
                        }else{
                           send_group_red(currentFragment,extension,xinFuWalletResponse.data.balance);
                        }
                    }else{
                        // Math.abs makes 1003 and -1003 (likewise 1004 and -1004) take the same
                        // path. For example, -1004 renews the token, while 1005 or -1 falls to the
                        // toast with the server's msg.
                        if(Math.abs(xinFuWalletResponse.getCode())==1003||Math.abs(xinFuWalletResponse.getCode())==1004){
                            // Renewal identifies the user by machat_id rather than by the rejected
                            // token.
                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                            params.put("machat_id", RongIM.getInstance().getCurrentUserId());
                            String h_url = HttpTestDataUtils.get_app_url("getToken");
                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    if(!TextUtils.isEmpty(result)){
                                        XinFuTokenResponse xinToeknResponse = new Gson().fromJson(result, XinFuTokenResponse.class);
                                        if(xinToeknResponse.getCode()==0){
                                            // The stored token data is cleared first, then the new
                                            // token, its expires_in and the user id are saved, so
                                            // the next tap reads the fresh token.
                                            HttpTestDataUtils.comHttpDeleteData(currentFragment.getContext());
                                            HttpTestDataUtils.comHttpInsertData(currentFragment.getContext(), xinToeknResponse.data.token, xinToeknResponse.data.expires_in, RongIM.getInstance().getCurrentUserId());
                                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                                            // The retry takes the token straight from the renewal
                                            // response instead of reading it back from storage.
                                            params.put("token", xinToeknResponse.data.token);
                                            String h_url = HttpTestDataUtils.get_app_url("getWalletInfo");
                                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    if(!TextUtils.isEmpty(result)){
                                                        XinFuGetWalletInfoResponse xinGetWalletResponse = new Gson().fromJson(result, XinFuGetWalletInfoResponse.class);
                                                        // This second reply is not checked for 1003/1004
                                                        // again, so renewal happens at most once per tap.
                                                        // Any non-zero code here shows a fixed text instead
                                                        // of the server's msg.
                                                        if(xinGetWalletResponse.getCode()==0){
                                                            if(xinGetWalletResponse.data.is_paypassword==0){
                                                                MyWalletSetPassDialog cDialog = new MyWalletSetPassDialog(currentFragment.getContext());
                                                                cDialog.show();
                                                            }else{
                                                                send_group_red(currentFragment,extension,xinGetWalletResponse.data.balance);
                                                            }
                                                        }else{
                                                            NToast.shortToast(currentFragment.getContext(),"网络错误");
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
            // A transport failure in any of the three requests reaches an empty handler, so
            // nothing is shown and nothing is retried.
            @Override
            public void onFaileure(int code, Exception e) {

            }
        });

    }

    /**
     * Stores the extension's conversation type and target id in fields, then opens
     * MyWalletRedGroupActivity with that target, send_type 0 and the balance as yue_money. The
     * single-chat plugin puts 1 in the same send_type extra.
     */
    public void send_group_red(final Fragment currentFragment, final RongExtension extension,int yue_money) {
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();

        Intent intent=new Intent(currentFragment.getActivity(), MyWalletRedGroupActivity.class);
        intent.putExtra("targetId",targetId);
        intent.putExtra("send_type",0);
        intent.putExtra("yue_money",yue_money);
        currentFragment.startActivity(intent);
    }

    /**
     * The group screen is started with startActivity, not for a result, and this callback does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
