package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.ResetPasswordResponse;
import com.valnotor.machat.server.utils.AMUtils;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;

/**
 * 忘记密码：输入短信验证码和新密码；只有重置成功才带数据返回
 */
public class ForgetPasswordActivity extends BaseActivity {
    private static final int RESET_PASSWORD = 17;
    private String mPhone;
    private String mSessionId;
    private EditText mCodeET;
    private EditText mPasswordET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setHeadVisibility(View.GONE);
        mPhone = getIntent().getStringExtra("PHONE");
        mSessionId = getIntent().getStringExtra("SESSION_ID");
        ((TextView) findViewById(R.id.forget_phone)).setText(AMUtils.formatMobile2(mPhone));
        mCodeET = (EditText) findViewById(R.id.forget_code);
        mPasswordET = (EditText) findViewById(R.id.forget_password);
        findViewById(R.id.forget_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mCodeET.getText().toString().trim())) {
                    NToast.shortToast(mContext, R.string.code_is_null);
                } else if (mPasswordET.getText().toString().trim().length() < 6) {
                    NToast.shortToast(mContext, R.string.password_too_short);
                } else {
                    LoadDialog.show(mContext);
                    request(RESET_PASSWORD);
                }
            }
        });
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        return action.resetPassword(mPhone, mCodeET.getText().toString().trim(), mSessionId,
                mPasswordET.getText().toString().trim());
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        LoadDialog.dismiss(mContext);
        if (result != null && ((ResetPasswordResponse) result).getCode() == 0) {
            NToast.shortToast(mContext, R.string.reset_password_success);
            setResult(RESULT_OK, new Intent().putExtra("PHONE", mPhone));
            finish();
        } else {
            NToast.shortToast(mContext, R.string.reset_password_fail);
        }
    }
}
