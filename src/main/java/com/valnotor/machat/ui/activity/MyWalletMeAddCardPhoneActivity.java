/*
 * Collects the phone number for a card whose owner and number arrive as intent extras, checks it
 * locally, then asks the server to send a bind SMS code. The button handler stores the trimmed
 * number in cardPhone, and doInBackground reads that field for BIND_SMS_CODE, so the field must be
 * set before request is called. When the response code is 0, the owner, number and phone are
 * forwarded to MyWalletMeAddCardPhonecheckActivity. Other response codes toast the server message.
 * Failures toast either the network-unavailable text or the result's string.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuBindSmsResponse;
import com.valnotor.machat.server.utils.AMUtils;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;

public class MyWalletMeAddCardPhoneActivity extends BaseActivity {

    private ImageView backImage;
    private TextView navtitle;

    private EditText mCardPhone;
    private Button btnPhone;

    /**
     * mCardOwner and mCardNum are only copied from the launching intent and passed onward;
     * cardPhone is written by the button handler and read later by doInBackground.
     */
    private String mCardOwner,cardPhone,mCardNum;

    /**
     * The same request code selects the server call in doInBackground and the handling in
     * onSuccess; the check screen uses the same value for its resend.
     */
    private static final int BIND_SMS_CODE = 274;//手机验证服务

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_addcard_phone);

        setHeadVisibility(View.GONE);
        backImage = (ImageView) this.findViewById(R.id.titleBar_tv_left);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        navtitle = (TextView) this.findViewById(R.id.titleBar_title);
        navtitle.setText("填写幸福卡信息");

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and such a null is passed unchanged to
        // the server call and to the next screen.
        mCardOwner = intent.getStringExtra("cardOwner");
        mCardNum = intent.getStringExtra("cardNum");

        mCardPhone = (EditText) findViewById(R.id.set_cardPhone);
        btnPhone = (Button) findViewById(R.id.btn_phone);
        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimming makes input of only spaces count as empty, so it fails the first check.
                cardPhone = mCardPhone.getText().toString().trim();
                if (TextUtils.isEmpty(cardPhone)) {
                    NToast.shortToast(mContext, R.string.phone_number_is_null);
                } else if (!AMUtils.isMobile(cardPhone)){
                    NToast.shortToast(mContext, R.string.Illegal_phone_number);
                }else {

                    // Only a non-empty number that passes AMUtils.isMobile reaches the server
                    // request.
                    request(BIND_SMS_CODE, true);
                }
            }
        });
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // This stays null for any request code other than BIND_SMS_CODE, so such a call returns
        // null.
        XinFuBindSmsResponse xinSmsResponse = null;
        switch (requestCode) {

            case BIND_SMS_CODE:
                xinSmsResponse = action.bindSmsCode(cardPhone ,mCardNum);
                break;
        }

        return xinSmsResponse;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result is ignored without any message.
        if (result != null) {
            switch (requestCode) {
                case BIND_SMS_CODE:
                    try{
                        XinFuBindSmsResponse xinSmsResponse = (XinFuBindSmsResponse) result;
                        // Code 0 means the SMS was sent. Any other code shows the server message
                        // and keeps this screen open so the number can be edited.
                        if (xinSmsResponse.getCode() == 0){

                            Intent intent = new Intent(MyWalletMeAddCardPhoneActivity.this
                                    ,MyWalletMeAddCardPhonecheckActivity.class);
                            intent.putExtra("cardOwner",mCardOwner);
                            intent.putExtra("cardNum",mCardNum);
                            intent.putExtra("cardPhone",cardPhone);
                            // This activity is not finished, so going back from the check screen
                            // returns here.
                            startActivity(intent);
                        }else {
                            NToast.shortToast(mContext,xinSmsResponse.getMsg());
                        }

                    }catch (Exception e){
                        // A failed cast or an exception from the response getters is logged
                        // instead of crashing the callback.
                        NLog.d("","MyWalletMeAddCardPhoneActivity onSuccess" + e.toString());
                    }

                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }
    }
}
