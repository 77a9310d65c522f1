package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valnotor.machat.R;

/**
 * 登录入口：手机号密码登录成功（结果 1001）后进入主界面
 */
public class LoginActivity extends BaseActivity {
    private static final int LOGIN_PASS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setHeadVisibility(View.GONE);
        findViewById(R.id.login_pass_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext, LoginPassActivity.class), LOGIN_PASS);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_PASS && resultCode == 1001) {
            startActivity(new Intent(mContext, MainActivity.class));
            finish();
        }
    }
}
