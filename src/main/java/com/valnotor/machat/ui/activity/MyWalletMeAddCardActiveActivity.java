/*
 * Activates an existing card: the user enters a card number and password, and pressing next sends
 * them with the current token. A token is fetched at start only when none is stored for the login
 * id. On code 0 it opens the card list screen and closes itself. A 1003/1004 answer queues the
 * activation and asks for a new token; a successful token answer stores it, re-sends the queue and
 * clears it. Other codes and failed requests appear as toasts.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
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
import com.valnotor.machat.server.response.XinFuActiveCardResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 激活已有卡
 */
public class MyWalletMeAddCardActiveActivity extends BaseActivity {

    private EditText mCardNum;
    private EditText mCardNumPass;
    private ImageView backImage;
    private TextView navtitle;
    private Button btnNext;
    /**
     * These are only refreshed on a click of next. A re-send after a token refresh uses the values
     * from that click, even if the inputs were edited since.
     */
    private String cardNum;
    private String cardPass;

    private final static int GET_XINFU_TOKEN = 289;
    private final static int ACTIVE_CARD = 290;
    private String xinfu_toke;
    // Requests answered 1003/1004, re-sent once a new token has come.
    private final List<Integer> retry_requests = new ArrayList<>();
    private SharedPreferences sp;
    private String user_id ;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_addcard_active);
        setHeadVisibility(View.GONE);

        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");

        // 返回
        backImage = (ImageView) findViewById(R.id.titleBar_tv_left);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyWalletMeAddCardActiveActivity.this.finish();
            }
        });

        // 标题
        navtitle =  (TextView) findViewById(R.id.titleBar_title);
        navtitle.setText("添加幸福卡");

        mCardNumPass = (EditText) findViewById(R.id.set_cardNumPass);
        mCardNum = (EditText) findViewById(R.id.set_cardNum);

        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardNum = mCardNum.getText().toString().trim();
                cardPass = mCardNumPass.getText().toString().trim();

                // cardNum and cardPass are stored in fields because doInBackground reads them when
                // the request runs, including on the retry after a new token.
                if(!TextUtils.isEmpty(cardPass) && !TextUtils.isEmpty(cardNum) ){
                    request(ACTIVE_CARD,true);
                }else{
                    NToast.shortToast(mContext,"幸福卡号、密码不能为空");
                }
            }
        });

        // 初始化token
        xinfu_toke = comGetTokenData(user_id);
        // When a token is stored, nothing is requested here. The first activation uses that token,
        // and only a 1003/1004 answer leads to a refresh.
        if(TextUtils.isEmpty(xinfu_toke)){
            request(GET_XINFU_TOKEN,true);
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        Object result = null;
        switch (requestCode) {
            case GET_XINFU_TOKEN:
                result = action.getXinFuToken(user_id);
                break;
            case ACTIVE_CARD:
                result = action.activeCard(cardNum,cardPass,xinfu_toke);
                break;
        }
        return result;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null) {
            // 结果判断成功
            switch (requestCode) {
                case GET_XINFU_TOKEN:
                    try {
                        XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;
                        // On code 0 the new token is saved to the field before the queue is
                        // re-sent, since doInBackground reads the field. Codes -1 and -1000 get
                        // fixed messages; any other code shows the server's message.
                        if (xinToeknResponse.getCode() == 0) {
                            xinfu_toke = xinToeknResponse.data.token;
                            comDeleteData();
                            comInsertData(xinToeknResponse.data.token, xinToeknResponse.data.expires_in, user_id);
                            for (int code : retry_requests) {
                                request(code, true);
                            }
                        } else if (xinToeknResponse.getCode() == -1) {
                            NToast.shortToast(mContext, "用户非法");
                        } else if (xinToeknResponse.getCode() == -1000) {
                            NToast.shortToast(mContext, "非法调用");
                        } else {
                            NToast.shortToast(mContext, xinToeknResponse.getMsg());
                        }
                    } catch (Exception e) {
                        NLog.d("", "MyWalletMeAddCardActiveActivity onSuccess" + e.toString());
                    }
                    // Runs for every outcome of the token answer. After a non-zero code or an
                    // exception, the queued activation is dropped and the user must press next
                    // again.
                    retry_requests.clear();
                    break;
                case ACTIVE_CARD:
                    try {
                        XinFuActiveCardResponse xinActiveResponse = (XinFuActiveCardResponse) result;
                        // Code 0 opens the card list screen and finishes this one, so going back
                        // from the list does not return to the filled form.
                        if (xinActiveResponse.getCode() == 0) {
                            Intent intent = new Intent(this,MyWalletMeAddCardActivity.class);
                            startActivity(intent);
                            finish();
                        } else
                        if ((Math.abs(xinActiveResponse.getCode()) == 1003) || Math.abs(xinActiveResponse.getCode()) == 1004) {
                            retry_requests.add(ACTIVE_CARD);
                            request(GET_XINFU_TOKEN, true);
                        }else {
                            NToast.shortToast(mContext, xinActiveResponse.getMsg());
                        }
                    }catch(Exception e){
                        NLog.d("","MyWalletMeAddCardActiveActivity onSuccess" + e.toString());
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Every failure is toasted: the network-unavailable string when no result came, otherwise
        // the result's text.
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }
        switch (requestCode) {
            // A failed token request empties the queue, so a later token success does not re-send
            // the activation.
            case GET_XINFU_TOKEN:
                retry_requests.clear();
                break;
            case ACTIVE_CARD:
                break;
        }
    }

}
