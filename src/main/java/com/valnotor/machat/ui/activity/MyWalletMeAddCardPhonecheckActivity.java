/*
 * Second step of binding a card: it shows the phone the SMS code went to, takes the code, and
 * binds the card with phone, card number and code. Because the previous screen opens this one only
 * after its SMS request succeeded, a 60-second resend cooldown starts on entry without a new
 * request. Each resend disables the link, restarts the countdown and requests a new SMS. A bind
 * with response code 0 shows two overlay layouts and hides the keyboard. The confirm view then
 * opens MyWalletMeAddCardActivity and finishes this screen.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuBindCheckResponse;
import com.valnotor.machat.server.response.XinFuBindSmsResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;

public class MyWalletMeAddCardPhonecheckActivity extends BaseActivity{

    private ImageView backImage;
    private TextView navtitle;
    private TextView mCheckPhone,mGetPhoneCode;
    private TextView mPhoneCheck;

    private EditText mCardPhonecheck;
    private Button btnPhonecheck;

    /**
     * These two layouts are made visible together, only after a successful bind.
     */
    private LinearLayout zhezhao,surephonecheck;

    private String mCardOwner,mCardPhone,mCardNum;
    /**
     * This is set by the submit handler and read by doInBackground for BIND_CARD, so it must be
     * filled before request(BIND_CARD, ...) runs.
     */
    private String mPhoneCode;

    private static final int BIND_SMS_CODE = 274;//手机验证服务
    private static final int BIND_CARD = 275;//绑定

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_addcard_phonecheck);

        setHeadVisibility(View.GONE);
        backImage = (ImageView) this.findViewById(R.id.titleBar_tv_left);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        navtitle = (TextView) this.findViewById(R.id.titleBar_title);
        navtitle.setText("验证手机号");

        Intent intent = getIntent();
        mCardOwner = intent.getStringExtra("cardOwner");
        mCardNum = intent.getStringExtra("cardNum");
        // The phone is not editable here; both resend and bind use the number passed from the
        // previous screen.
        mCardPhone = intent.getStringExtra("cardPhone");

        mCardPhonecheck = (EditText) findViewById(R.id.set_cardPhonecheck);
        zhezhao = findViewById(R.id.phonecheck_zhezhao);
        surephonecheck = findViewById(R.id.xinfu_phonecheck);

        btnPhonecheck = (Button) findViewById(R.id.btn_phonecheck);
        btnPhonecheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("phone_check","验证手机号");

                mPhoneCode = mCardPhonecheck.getText().toString().trim();
                // Only emptiness is checked; any non-blank code is sent as typed, after trimming.
                if (TextUtils.isEmpty(mPhoneCode)) {
                    NToast.shortToast(mContext, "验证码不能为空");
                } else {
                    request(BIND_CARD, true);
                }
            }
        });

        mCheckPhone = (TextView) findViewById(R.id.check_phone);
        // The text says a code was already sent, which matches the cooldown started below without
        // a request.
        mCheckPhone.setText("绑定幸福卡需要短信确认，验证码已发送至手机："
                + mCardPhone +"，请按提示操作。");
        mGetPhoneCode = (TextView) findViewById(R.id.getPhonecode);
        mGetPhoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("phone_code_get","获取手机验证码");

                // Disabling the link before starting the timer blocks a second tap during the
                // cooldown; only onFinish enables it again.
                mGetPhoneCode.setClickable(false);
                mGetPhoneCode.setTextColor(mContext.getResources().getColor(R.color.gray));
                timer.start();

                // The countdown runs whether or not this request succeeds; onFailure does not
                // enable the link again.
                request(BIND_SMS_CODE, true);
            }
        });

        // The screen opens in cooldown, with no SMS request made from onCreate.
        mGetPhoneCode.setClickable(false);
        mGetPhoneCode.setTextColor(mContext.getResources().getColor(R.color.gray));
        timer.start();

        mPhoneCheck = (TextView) findViewById(R.id.phonecheck_sure);
        mPhoneCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("phone_check_sure","绑定确定");

                Intent intent = new Intent(MyWalletMeAddCardPhonecheckActivity.this,MyWalletMeAddCardActivity.class);
                startActivity(intent);
                // finish removes this code-entry screen from the back stack once the add-card
                // screen is opened.
                finish();
            }
        });
    }

    /**
     * 60000 ms in total, with a tick every 1000 ms. As a field initializer, the timer exists
     * before onCreate calls start.
     */
    CountDownTimer timer = new CountDownTimer(60000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down: with 59400 ms left the link shows 59.
            mGetPhoneCode.setText("获取验证码("+millisUntilFinished / 1000+")");
        }

        @Override
        public void onFinish() {
            mGetPhoneCode.setText("获取验证码");
            mGetPhoneCode.setClickable(true);
            mGetPhoneCode.setTextColor(mContext.getResources().getColor(R.color.blue));
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick or onFinish calls from updating mGetPhoneCode after the
        // activity is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Each call sets at most one of these two, depending on the request code.
        XinFuBindSmsResponse xinSmsResponse = null;
        XinFuBindCheckResponse xinCheckResponse = null;
        switch (requestCode) {

            case BIND_SMS_CODE:
                xinSmsResponse = action.bindSmsCode(mCardPhone ,mCardNum);
                break;
            case BIND_CARD:
                xinCheckResponse = action.bindCard(mCardPhone,mCardNum,mPhoneCode);
                break;
        }

        // For BIND_SMS_CODE the SMS response is returned. For BIND_CARD the SMS variable stays
        // null, so the check response is returned.
        return (xinSmsResponse != null ? xinSmsResponse : xinCheckResponse);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null) {
            switch (requestCode) {
                case BIND_SMS_CODE:
                    try{
                        XinFuBindSmsResponse xinResponse = (XinFuBindSmsResponse) result;
                        // The resend result is only logged, so a non-zero code here shows nothing
                        // to the user.
                        Log.e("get_code_msg","getMsg=" + xinResponse.getMsg());
                    }catch (Exception e){
                        NLog.d("","MyWalletMeAddCardPhonecheckActivity onSuccess" + e.toString());
                    }

                    break;
                case BIND_CARD:
                    try{
                        XinFuBindCheckResponse xinCheckResponse = (XinFuBindCheckResponse) result;
                        // Code 0 means the card is bound. Any other code toasts the server message
                        // and leaves the code entry usable.
                        if (xinCheckResponse.getCode() == 0){
                            zhezhao.setVisibility(View.VISIBLE);
                            surephonecheck.setVisibility(View.VISIBLE);

                            // Hiding the keyboard keeps it from covering the overlay just shown.
                            hideInput();
                        }else {
                            NToast.shortToast(mContext,xinCheckResponse.getMsg());
                        }

                    }catch (Exception e){
                        NLog.d("","MyWalletMeAddCardPhonecheckActivity onSuccess" + e.toString());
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
        // After the toast, neither request code gets any further handling.
        switch (requestCode){
            case BIND_SMS_CODE:
                break;
            case BIND_CARD:

                break;
        }
    }

    /**
     * 隐藏软键盘
     */
    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null if the window's decor view has not been created yet, and then
        // there is no keyboard to hide.
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
