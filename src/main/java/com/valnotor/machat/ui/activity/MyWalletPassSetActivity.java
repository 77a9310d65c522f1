/*
 * Lets the user set a payment password by typing it twice, checking it and sending its MD5 hex
 * string to the server with the token from comGetTokenData. The checks run in order: either field
 * empty, first entry under six characters, then the two entries differ. If the server answers 1003
 * or 1004, with either sign, a token request is sent. A successful token answer stores the token
 * and re-sends the password request, which still uses the hash in md5_pass.
 */
package com.valnotor.machat.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuPassSetResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyWalletPassSetActivity extends BaseActivity {

    private ImageView backImage;
    private TextView navtitle;
    private EditText mPass,mPassSure;
    private Button btnNext;

    private String user_id,xinfu_toke,md5_pass;
    private SharedPreferences sp;

    /**
     * Request codes local to this screen; they select the action in doInBackground and the branch
     * in onSuccess.
     */
    private static final int GET_XINFU_TOKEN = 289;
    private static final int SET_PAY_PASSWORD = 290;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywallet_passset);
        setHeadVisibility(View.GONE);
        backImage = (ImageView) findViewById(R.id.titleBar_tv_left);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navtitle = (TextView) findViewById(R.id.titleBar_title);
        navtitle.setText("设置支付密码");

        mPass = (EditText) findViewById(R.id.set_pass);

        mPassSure = (EditText) findViewById(R.id.set_passSure);

        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");

        xinfu_toke = comGetTokenData(user_id);

        // md5_pass holds the hash between the click and the background request, and again for the
        // re-send after a token refresh.
        md5_pass = "";
//        第二次输入密码确认
        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both entries are trimmed, so leading or trailing spaces do not count toward
                // length or the match.
                String m_pass = mPass.getText().toString().trim();
                String m_pass_sure = mPassSure.getText().toString().trim();

                if(TextUtils.isEmpty(m_pass) ||TextUtils.isEmpty(m_pass_sure)){

                    NToast.shortToast(mContext, "请输入密码");

                }else{
                    // Only a minimum is enforced here: five characters are rejected, while seven
                    // or more pass this check.
                    if(m_pass.length()<6){
                        NToast.shortToast(mContext,"请输入6位密码");
                    }else{
                        if(!m_pass.equals(m_pass_sure)){
                            NToast.shortToast(mContext,"两次密码不一致");
                        }else{
                            // Only the hex hash leaves this method; the typed password is not
                            // stored in a field.
                            md5_pass = md5Decode32(m_pass);

                            request(SET_PAY_PASSWORD, true);
                        }

                    }

                }

            }
        });
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {

        switch (requestCode) {

            case SET_PAY_PASSWORD:

                return action.setPayPassword(xinfu_toke, md5_pass);

            case GET_XINFU_TOKEN:

                return action.getXinFuToken(user_id);

        }

        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {

        if (result != null) {

            switch (requestCode){
                case SET_PAY_PASSWORD:
                    try {
                        XinFuPassSetResponse xinPassSetResponse = ((XinFuPassSetResponse) result);
                        // Code 0 shows a toast and closes the screen; codes other than 0, 1003 and
                        // 1004 show a generic failure toast.
                        if(xinPassSetResponse.getCode() == 0) {

                            NToast.shortToast(mContext,"设置成功");

                            finish();

                        }else if((Math.abs(xinPassSetResponse.getCode()) == 1003) || (Math.abs(xinPassSetResponse.getCode()) == 1004)) {
                            // No retry list is kept here; the token branch below always re-sends
                            // SET_PAY_PASSWORD.
                            request(GET_XINFU_TOKEN, true);
                        }else{

                            NToast.shortToast(mContext,"设置失败");

                        }

                    }catch (Exception e){
                        NLog.d("", "MyWalletPassSetActivity onSuccess" + e.toString());
                    }
                    break;
                case GET_XINFU_TOKEN:

                    try {

                        XinFuTokenResponse xinToeknResponse = ((XinFuTokenResponse) result);

                        // A non-zero token code ends the flow silently, with no toast and no
                        // re-send.
                        if(xinToeknResponse.getCode() == 0) {

                            xinfu_toke = xinToeknResponse.data.token;

                            this.comDeleteData();

                            this.comInsertData(xinToeknResponse.data.token,xinToeknResponse.data.expires_in,user_id);

                            // Each successful token answer triggers one more password request.
                            request(SET_PAY_PASSWORD, true);

                        }

                    }catch (Exception e){
                        NLog.d("", "MyWalletPassSetActivity onSuccess" + e.toString());
                    }

                    break;
            }

        }

    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // The same toast runs for both request codes, either the network message or the result's
        // string.
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }

        switch (requestCode) {

        }
    }

//    md5加密
    public String md5Decode32 (String content) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Integer.toHexString drops a leading zero, so a byte of 0x0a would give "a"; the
            // padding makes it "0a" and keeps every byte at two characters.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }
}
