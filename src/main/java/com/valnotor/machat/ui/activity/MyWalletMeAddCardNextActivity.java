/*
 * First step of adding a card. It collects the holder name and card number and, when both are
 * non-empty after trimming, opens MyWalletMeAddCardPhoneActivity with them as the "cardOwner" and
 * "cardNum" extras; otherwise it shows a toast. No request is made here.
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
import com.valnotor.machat.server.utils.NToast;

public class MyWalletMeAddCardNextActivity extends BaseActivity {

    private ImageView backImage;
    private TextView navtitle;
    private EditText mCardOwner,mCardNum;
    private Button btnNext;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_addcard_next);
        setHeadVisibility(View.GONE);

        // 返回
        backImage = (ImageView) findViewById(R.id.titleBar_tv_left);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyWalletMeAddCardNextActivity.this.finish();
            }
        });

        // 标题
        navtitle =  (TextView) findViewById(R.id.titleBar_title);
        navtitle.setText("添加幸福卡");

        // 填写 信息
        mCardOwner = (EditText) findViewById(R.id.set_cardOwner);
        mCardNum = (EditText) findViewById(R.id.set_cardNum);
        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cardOwner = mCardOwner.getText().toString().trim();
                String cardNum = mCardNum.getText().toString().trim();

                // The trimmed values are both checked and sent, so surrounding spaces never reach
                // the next screen and input of only spaces is rejected.
                if(!TextUtils.isEmpty(cardOwner) && !TextUtils.isEmpty(cardNum) ){
                    Intent intent = new Intent(MyWalletMeAddCardNextActivity.this,MyWalletMeAddCardPhoneActivity.class);
                    intent.putExtra("cardOwner",cardOwner);
                    intent.putExtra("cardNum",cardNum);
                    // This screen is not finished, so going back from the next step returns to
                    // this form.
                    startActivity(intent);
                }else{
                    NToast.shortToast(mContext,"持卡人、幸福卡号不能为空");
                }
            }
        });

    }

}
