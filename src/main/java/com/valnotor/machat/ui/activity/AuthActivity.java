/*
 * Shows a confirmation screen for another app's login request, opened from a URI whose query holds
 * type, package and app_name. The confirm button starts disabled and is enabled only when type is
 * "1". Confirming broadcasts the auth action to the requesting package with code 0 and a token,
 * while the back key or the left title button broadcasts code -1001. Both paths then finish the
 * activity.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnotor.machat.R;

public class AuthActivity extends BaseActivity implements View.OnClickListener{

    private Button mBt;
    private TextView mAppNameTV;
    private String mPackageName;
    private String mAppName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        setTitle("小马微聊登录");

        Intent i = getIntent();
        Uri uri = i.getData();
        // getData() is used without a check, so the activity must be started with a data URI.
        String type = uri.getQueryParameter("type");
        mPackageName = uri.getQueryParameter("package");
        mAppName = uri.getQueryParameter("app_name");
        initView();
        initData();
        // TextUtils.equals accepts null, so a missing type leaves the button disabled.
        if(TextUtils.equals(type, "1")) {
            allowConfirmLogin();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // cancelAuth already finishes the activity, and super then handles the same key as well.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAuth();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        mBt = (Button) findViewById(R.id.bt_confirm_login);
        mBt.setOnClickListener(this);
        mBt.setEnabled(false);

        mAppNameTV = (TextView) findViewById(R.id.tv_app_name);
        mBtnLeft.setOnClickListener(this);
    }

    private void initData() {
        mAppNameTV.setText(mAppName);
    }

    // 允许确认登录
    private void allowConfirmLogin() {
        mBt.setEnabled(true);
    }

    /**
     * Unlike auth, no package is set, so any receiver registered for this action gets the cancel
     * code.
     */
    private void cancelAuth() {
        Intent intent = new Intent();
        intent.setAction("machat.com.hlwy.machat.auth");
        intent.putExtra("code", -1001);
        sendBroadcast(intent);
        finish();
    }

    private void auth() {

        Intent intent = new Intent();
        intent.setAction("machat.com.hlwy.machat.auth");
        // Restricts delivery to the package named in the URI. A null package leaves the broadcast
        // unrestricted.
        intent.setPackage(mPackageName);
        intent.putExtra("code", 0);
        intent.putExtra("token", "xxxx-xxxx-xxxxx");
        intent.putExtra("app_pkg", "com.zwq.view");
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm_login:
                auth();
                break;
            case R.id.btn_left:
                cancelAuth();
                break;
        }

    }
}
