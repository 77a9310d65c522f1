/*
 * Shows one bound card with a masked number, a background chosen by card type and a balance
 * fetched from the server, and lets the user unbind it through a dialog. Requests go through the
 * inherited request, doInBackground, onSuccess and onFailure cycle, keyed by the request codes
 * below, using the token from comGetTokenData. When the balance or unbind call answers 1003 or
 * 1004, with either sign, that code is queued in retry_requests and a token request is sent. A
 * token success stores the new token and re-sends every queued code. Any token answer or failure
 * empties the queue.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuCardBalanceResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.response.XinFuUnBindResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.widget.XinfuCardUnbindDialog;
import com.valnotor.machat.utils.RecordSQLiteOpenHelper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyWalletMeXinfuCardDetailActivity extends BaseActivity implements XinfuCardUnbindDialog.ItemClickListener {

    private String mCardNum, mCardOwner;

    private ImageView card_detail_bg, show_unbind_card, click_back;
    private TextView card_no_desc, xinfu_card_money;

    private String user_id;
    private SharedPreferences sp;

    private int mCardType;

    private int xinfu_extime,xinfu_stamp;
    private String xinfu_toke;
    // Requests answered 1003/1004, re-sent once a new token has come.
    private final List<Integer> retry_requests = new ArrayList<>();
    private RecordSQLiteOpenHelper helper;
    private SQLiteDatabase db;

    /**
     * Request codes are local to this activity; they pick the action in doInBackground and the
     * branch in onSuccess.
     */
    private static final int UNBIND_CARD = 277;
    private static final int GET_XINFU_TOKEN = 289;
    private static final int GET_CARD_BALANCE = 290;

    public MyWalletMeXinfuCardDetailActivity() {
        helper = new RecordSQLiteOpenHelper(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_xinfucard_detail);
        setHeadVisibility(View.GONE);

        Intent i = getIntent();

        mCardOwner =i.getStringExtra("cardOwner");
        mCardNum = i.getStringExtra("cardNum");
        mCardType = i.getIntExtra("cardType",0);

        sp = getSharedPreferences("config", MODE_PRIVATE);
        // user_id is empty when no login id is stored, and it is then passed as is to the token
        // lookup and the token request.
        user_id = sp.getString("loginid", "");

        card_no_desc = (TextView) findViewById(R.id.card_no_desc);

        // The "cardNum" extra must be present and at least three characters long or this throws;
        // for example "6225001234567890" shows as "*** *** 890".
        String hide_card_no = "*** *** " + mCardNum.substring(mCardNum.length() - 3, mCardNum.length());

        card_no_desc.setText(hide_card_no);

        xinfu_card_money = (TextView) findViewById(R.id.xinfu_card_money);

        card_detail_bg = (ImageView) findViewById(R.id.card_detail_bg);

        // Card types other than 1, 2 or 3, including the default 0, keep the layout's own
        // background.
        if(mCardType == 1) {
            card_detail_bg.setImageResource(R.drawable.happy_card_bg_b);
        }else if(mCardType == 2) {
            card_detail_bg.setImageResource(R.drawable.happy_card_bg_p);
        }else if(mCardType == 3) {
            card_detail_bg.setImageResource(R.drawable.happy_card_bg_g);
        }

        click_back = (ImageView) findViewById(R.id.click_back);
        click_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        show_unbind_card = (ImageView) findViewById(R.id.show_unbind_card);
        show_unbind_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                XinfuCardUnbindDialog xinfuDialog = new XinfuCardUnbindDialog(mContext);

                xinfuDialog.setItemClickListener(MyWalletMeXinfuCardDetailActivity.this);

                xinfuDialog.show();

            }
        });

        // The balance request below uses this token, so it must be read before the request is
        // sent.
        xinfu_toke = comGetTokenData(user_id);

        request(GET_CARD_BALANCE, true);
    }


    @Override
    public void OnItemClick(int number) {

        request(UNBIND_CARD, true);

    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {

        // An unknown request code returns null, and onSuccess ignores a null result.
        switch (requestCode) {

            case GET_CARD_BALANCE:

                return action.getCardBalance(xinfu_toke, mCardNum);

            case UNBIND_CARD:

                return action.unBindCard(xinfu_toke, mCardNum);

            case GET_XINFU_TOKEN:

                return action.getXinFuToken(user_id);

        }

        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {

        // A null result is dropped without a toast and without touching retry_requests.
        if (result != null) {

            switch (requestCode){
                case GET_CARD_BALANCE:
                    try {
                        XinFuCardBalanceResponse xinCardResponse = ((XinFuCardBalanceResponse) result);

                        if(xinCardResponse.getCode() == 0) {

                            // The balance is divided by 100 with half-up rounding to two places; a
                            // balance of 12345 gives 123.45, which getMoneyType shows with the
                            // yuan sign as 123.45.
                            double show_money = div_double(xinCardResponse.data.balance,100.0,2);

                            String real_money = MyWalletMeXinfuCardDetailActivity.getMoneyType(String.valueOf(show_money));

                            xinfu_card_money.setText(real_money);

                        }else if((Math.abs(xinCardResponse.getCode()) == 1003) || (Math.abs(xinCardResponse.getCode()) == 1004)) {
                            // The balance code is queued before the token request, so the token
                            // branch can re-send it.
                            retry_requests.add(GET_CARD_BALANCE);
                            request(GET_XINFU_TOKEN, true);
                        }else{
                            NToast.shortToast(mContext, xinCardResponse.getMsg());
                        }

                    }catch (Exception e){
                        NLog.d("", "MyWalletMeXinfuCardDetail onSuccess" + e.toString());
                    }

                    break;
                case UNBIND_CARD:
                    try {
                        XinFuUnBindResponse xinResponse = ((XinFuUnBindResponse) result);

                        if(xinResponse.getCode() == 0) {

                            // After a successful unbind the add-card screen opens and this one
                            // finishes.
                            Intent intent = new Intent(this, MyWalletMeAddCardActivity.class);

                            startActivity(intent);

                            finish();

                        }else if((Math.abs(xinResponse.getCode()) == 1003) || (Math.abs(xinResponse.getCode()) == 1004)) {
                            retry_requests.add(UNBIND_CARD);
                            request(GET_XINFU_TOKEN, true);
                        }else{
                            NToast.shortToast(mContext, xinResponse.getMsg());
                        }

                    }catch (Exception e){
                        NLog.d("", "MyWalletMeXinfuCardDetail onSuccess" + e.toString());
                    }

                    break;
                case GET_XINFU_TOKEN:

                    try {

                        XinFuTokenResponse xinToeknResponse = ((XinFuTokenResponse) result);

                        if(xinToeknResponse.getCode() == 0) {

                            // The field is replaced before the retries run, so the re-sent
                            // requests use the new token.
                            xinfu_toke = xinToeknResponse.data.token;

                            // comDeleteData runs before comInsertData, which receives the new
                            // token, its expires_in value and the user id.
                            this.comDeleteData();

                            this.comInsertData(xinToeknResponse.data.token,xinToeknResponse.data.expires_in,user_id);

                            // Every queued code is re-sent once, for example both balance and
                            // unbind if both had been queued.
                            for (int code : retry_requests) {
                                request(code, true);
                            }

                        }

                    }catch (Exception e){
                        NLog.d("", "MyWalletMeXinfuCardDetail onSuccess" + e.toString());
                    }

                    // The queue is cleared after the try block, so it empties on success, on a
                    // non-zero token code and after a caught exception alike.
                    retry_requests.clear();

                    break;

            }

        }

    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Every failure shows a toast, either the network message when there is no result or the
        // result's string.
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }

        switch (requestCode) {
            case GET_XINFU_TOKEN:
                // A failed token request drops the queued retries, so those calls are not re-sent.
                retry_requests.clear();
                break;
        }
    }

    /** 转化金额格式 */
    public static String getMoneyType(String string){
        // Same formatting as the pay screen: parse as double, then format as a China-locale
        // currency string.
        Double numDouble=Double.parseDouble(string);
        NumberFormat usFormat=NumberFormat.getCurrencyInstance(Locale.CHINA);
        return usFormat.format(numDouble);
    }

    /** 精确除法，四舍五入保留 scale 位小数 */
    public static double div_double(double v1, double v2, int scale){
        if(scale < 0){
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // Going through Double.toString makes the BigDecimal hold the short decimal form, so 0.1
        // is treated as exactly 0.1 and not its binary expansion.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
