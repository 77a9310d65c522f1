/*
 * Collects an order amount, formats it as a currency string and walks the user through choosing
 * between two payment methods and confirming. The amount comes from the launching intent's
 * "payMoney" extra, or from the "payMoney" query of a VIEW URI when there is one. The pay-now
 * button calls show_pay. show_pay raises an overlay and the panel for the current choice. A row in
 * that panel swaps it for the method chooser, and picking a method sets now_chose and calls
 * show_pay again. Neither confirm button sends a request.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotor.machat.R;

import java.text.NumberFormat;
import java.util.Locale;

public class MyWalletMePayActivity extends BaseActivity {

    /**
     * payzhezhao is the overlay behind both payment panels, payling and paymachat are the panels,
     * and paylingway and paymachatway are the rows inside them that open the chooser
     * chosemoneyway.
     */
    private LinearLayout chosemoneyway,chose_machat,chose_ling,payzhezhao,payling,paylingway,paymachat,paymachatway;
    private TextView tvpaymoney,tvcanael,tvpaynow,tv_lingmoney,tv_machatmoney;
    private ImageView lingimg,machatimg,chosecancel,lingcancel,machatcancel;
    /**
     * p_money is the formatted amount shown in the header and in both panels, and now_chose is
     * only ever assigned the literal "ling" or "machat".
     */
    private String p_money, now_chose, payMoney;
    private Button btn_machatsure,btn_lingsure;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mywalletme_pay);
        setHeadVisibility(View.GONE);

        /** 默认选择零钱支付 */
        now_chose = "ling";
        /** web支付 */
        String action = getIntent().getAction();
        Uri uri = null;
        String web_payMoney = "";
        // Only a VIEW intent is read for a URI, so a plain in-app launch leaves uri null and the
        // extra is used.
        if(Intent.ACTION_VIEW.equals(action)) {
            uri = getIntent().getData();
            if(uri != null) {
                web_payMoney = uri.getQueryParameter("payMoney");
            }
        }

        tvpaymoney = (TextView) findViewById(R.id.tv_pay_money);
        tvcanael = (TextView) findViewById(R.id.tv_cancel);
        tvpaynow = (TextView) findViewById(R.id.tv_pay_now);
        tvcanael.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvpaynow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_pay();
            }
        });

        /** 接收订单金额 */
        payMoney = MyWalletMePayActivity.this.getIntent().getStringExtra("payMoney");
        /** web支付，优先级比较高 */
        if(uri != null) {
            // Whenever a VIEW URI was present its query value wins, even when the query has no
            // payMoney and the value is therefore null.
            payMoney = web_payMoney;
        }

        // getMoneyType throws on a null or non-numeric string, so one of the two sources must
        // supply a number before this line.
        p_money = getMoneyType(payMoney);
        tvpaymoney.setText(p_money);

        machatimg = (ImageView) findViewById(R.id.chose_money_machat_img);
        lingimg = (ImageView) findViewById(R.id.chose_money_ling_img);
        lingcancel = (ImageView) findViewById(R.id.pay_money_ling_cancel);
        machatcancel = (ImageView) findViewById(R.id.pay_money_machat_cancel);
        chosecancel = (ImageView) findViewById(R.id.chose_money_way_cancel);

        // These cancel listeners use payzhezhao and the panels, which are only looked up further
        // down; this works because no click can arrive before onCreate returns.
        lingcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payzhezhao.setVisibility(View.GONE);
                payling.setVisibility(View.GONE);
            }
        });
        machatcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payzhezhao.setVisibility(View.GONE);
                paymachat.setVisibility(View.GONE);
            }
        });
        chosecancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                // Closing the chooser without picking leaves now_chose as it was and reopens that
                // method's panel.
                show_pay();
            }
        });
        chose_machat = (LinearLayout) findViewById(R.id.chose_money_machat);
        chose_ling = (LinearLayout) findViewById(R.id.chose_money_ling);
        chosemoneyway = (LinearLayout) findViewById(R.id.chose_money_way);
        payling = (LinearLayout) findViewById(R.id.pay_money_ling);
        paylingway = (LinearLayout) findViewById(R.id.pay_money_ling_way);
        paymachat = (LinearLayout) findViewById(R.id.pay_money_machat);
        paymachatway = (LinearLayout) findViewById(R.id.pay_money_machat_way);
        payzhezhao = (LinearLayout) findViewById(R.id.pay_zhezhao);
        //芯付，马帐户选择切换
        chose_ling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                now_chose = "ling";
                show_pay();
            }
        });
        chose_machat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                now_chose = "machat";
                show_pay();
            }
        });
        //隐藏零钱支付，和芯付银行卡支付
        paylingway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payling.setVisibility(View.GONE);
                chosemoneyway.setVisibility(View.VISIBLE);
                // The tick in the chooser marks the method whose panel was open, here the
                // small-change one, which matches now_chose at that moment.
                lingimg.setVisibility(View.VISIBLE);
                machatimg.setVisibility(View.GONE);
            }
        });
        paymachatway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymachat.setVisibility(View.GONE);
                chosemoneyway.setVisibility(View.VISIBLE);
                lingimg.setVisibility(View.GONE);
                machatimg.setVisibility(View.VISIBLE);
            }
        });
        //显示支付金额
        tv_lingmoney = (TextView) findViewById(R.id.pay_money_ling_money);
        tv_machatmoney= (TextView) findViewById(R.id.pay_money_machat_money);
        //支付密码确认
        btn_machatsure = (Button) findViewById(R.id.pay_money_machat_sure);
        btn_lingsure = (Button) findViewById(R.id.pay_money_ling_sure);
        // Both confirm buttons only show a toast; no payment call is made.
        btn_machatsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),"支付通道暂未开通",Toast.LENGTH_SHORT).show();
            }
        });
        btn_lingsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),"支付通道暂未开通",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 转化金额格式 */
    public static String getMoneyType(String string){
        Double numDouble=Double.parseDouble(string);
        NumberFormat usFormat=NumberFormat.getCurrencyInstance(Locale.CHINA);
        return usFormat.format(numDouble);
    }

    /**
     * Both panels get the amount text each time, and then exactly one of them is made visible
     * while the overlay stays shown until a cancel button hides it.
     */
    public void show_pay(){
        payzhezhao.setVisibility(View.VISIBLE);
        tv_machatmoney.setText(p_money);
        tv_lingmoney.setText(p_money);
        // The reference comparison works because now_chose only holds string literals, which are
        // interned, so "ling" matches itself and anything else selects the other panel.
        if(now_chose == "ling"){
            paymachat.setVisibility(View.GONE);
            payling.setVisibility(View.VISIBLE);
        }else{
            paymachat.setVisibility(View.VISIBLE);
            payling.setVisibility(View.GONE);
        }
    }
}
