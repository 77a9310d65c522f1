/*
 * Shows the amount of a finished recharge, taken from the "pay_money" extra, and returns to the
 * wallet screen MyWalletMeActivity when finish is tapped.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnotor.machat.R;

public class MyWalletMeRechargeEndActivity extends BaseActivity {

    private TextView payFinish,payUseMoney;
    private String pay_money, p_money_origin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_recharge_end);
        setHeadVisibility(View.GONE);

        Intent i = getIntent();
        pay_money = i.getStringExtra("pay_money");
        p_money_origin = i.getStringExtra("p_money_origin");

        payFinish = (TextView) findViewById(R.id.pay_finish);
        payFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is finished after the wallet activity starts, so pressing back
                // afterwards does not bring this result screen back.
                Intent intent = new Intent(MyWalletMeRechargeEndActivity.this, MyWalletMeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        payUseMoney = (TextView) findViewById(R.id.pay_use_money);
        // The extra is shown as passed, with no currency formatting; a missing extra shows empty
        // text.
        payUseMoney.setText(pay_money);
    }
}
