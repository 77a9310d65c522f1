/*
 * Drives password sign-in with a phone number and the chat connection that follows it. Tapping the
 * login button validates the fields and starts the LOGIN request. On success the returned tokens
 * are stored and RongIM is connected with the ry_token; a successful connection triggers
 * SYNC_USER_INFO, whose completion persists the session and finishes the screen with result code
 * 1001. A rejected token detours through GET_TOKEN and a second connect before the same sync. The
 * forget-password link runs SEND_CODE and opens ForgetPasswordActivity. Requests go through the
 * request, doInBackground, onSuccess and onFailure cycle, keyed by the integer constants below,
 * and the steps share state through the fields and the "config" preferences.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotor.machat.Config;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.GetTokenResponse;
import com.valnotor.machat.server.response.GetUserInfoByIdResponse;
import com.valnotor.machat.server.response.LoginResponse;
import com.valnotor.machat.server.response.SendCodeResponse;
import com.valnotor.machat.server.utils.AMUtils;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.utils.PreferenceHelper;
import com.valnotor.machat.utils.extend.JrmfUserUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

/**
 * 登录
 */
public class LoginPassActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 登录的按钮
     */
    private ImageView mLoginIV;

    /**
     * 电话号码输入框
     */
    private EditText mPhoneET;

    /**
     * 密码输入框
     */
    private EditText mPasswordET;

    /**
     * 忘记密码textview
     */
    private TextView mForgetTV;

    /**
     * Private "config" preferences; the single editor is reused by every write below, each
     * committed with apply().
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * Request codes passed to request() and switched on in doInBackground, onSuccess and
     * onFailure; they only need to be distinct from each other.
     */
    private final static int GET_TOKEN = 6;

    private final static int SYNC_USER_INFO = 9;
    private final static int SEND_CODE = 16;
    private final static int LOGIN = 5;
    private final String TAG = LoginPassActivity.class.getName();
    private TextView mAgreeTV;
    /**
     * RongIM user id returned by a successful connect; SYNC_USER_INFO asks for this id and the
     * refreshed cache entries use it, so it must be set before that request is issued.
     */
    private String connectResultId;
    /**
     * ry_token from the login response; goToMain stores it under "loginToken".
     */
    private String loginToken;
    /**
     * Token from the login response's machat_token; saved to PreferenceHelper on login and stored
     * under "mctoken" by goToMain.
     */
    private String mc_token;
    /**
     * Phone number with spaces removed, set by login(), the forget link and doInBackground; read
     * by SEND_CODE and the forget-password intent, and stored as "loginphone".
     */
    private String phoneString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is set, which is why this
        // comes ahead of super.onCreate and setContentView; requesting it later throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_pass);
        setHeadVisibility(View.GONE);
        setStatusBarTranslucent();
        sp = getSharedPreferences("config", MODE_PRIVATE);
        editor = sp.edit();
        initView();
    }

    private void initView() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.backIV);
        mForgetTV = (TextView) findViewById(R.id.forgetTV);
        mAgreeTV = (TextView) findViewById(R.id.agreeTV);
        mPhoneET = (EditText) findViewById(R.id.phoneET);
        mPasswordET = (EditText) findViewById(R.id.passwordET);
        mLoginIV = (ImageView) findViewById(R.id.loginIV);
        back.setOnClickListener(this);
        mForgetTV.setOnClickListener(this);
        mAgreeTV.setOnClickListener(this);
        mLoginIV.setOnClickListener(this);

        // The login button starts disabled; the password watcher enables it once six or more
        // characters are typed.
        mLoginIV.setClickable(false);

        // Prefills the phone field with the number goToMain saved on the last successful login,
        // formatted by AMUtils.formatMobile2.
        String oldPhone = sp.getString("loginphone", "");
        if (!TextUtils.isEmpty(oldPhone)) {
            mPhoneET.setText(AMUtils.formatMobile2(oldPhone));
        }
        addEditTextListener();
    }

    private void addEditTextListener() {
        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Thirteen characters is a full number in the 3-4-4 layout (eleven digits plus two
                // spaces), so at that length the digits are validated instead of reformatted.
                if (s.length() == 13) {
                    boolean flag = AMUtils.isMobile(s.toString().replace(" ", ""));
                    if (flag) {
                        AMUtils.onInactive(mContext, mPhoneET);
                    } else {
                        Toast.makeText(mContext, R.string.Illegal_phone_number, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Rebuilds the text so spaces sit only at index 3 and 8. Stray spaces
                    // elsewhere are dropped, and when the builder reaches length 4 or 9 ending in
                    // a non-space, a space is inserted before that last character. Example: "1381"
                    // becomes "138 1", and "1381234" becomes "138 1234".
                    if (s != null && s.length() != 0) {
                        // 按 3-4-4 的格式在手机号中插入空格
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < s.length(); i++) {
                            if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                                continue;
                            } else {
                                sb.append(s.charAt(i));
                                if ((sb.length() == 4 || sb.length() == 9)) {
                                    char c = sb.charAt(sb.length() - 1);
                                    if (c != ' ') {
                                        sb.insert(sb.length() - 1, ' ');
                                    }
                                }
                            }
                        }
                        // setText re-enters this watcher; on that second pass the rebuilt text
                        // already equals s, so this check stops the recursion.
                        if (!sb.toString().equals(s.toString())) {
                            // start+1 is the position after the edited character, adjusted when
                            // the rebuilt text has a space at start. Typing the fourth digit into
                            // "138" (start 3, before 0) gives "138 1" and index 5, past the new
                            // space. Deleting the space in "138 1234" (start 3, before 1) restores
                            // it and gives index 3, just before it. A one-character deletion
                            // anywhere else moves the cursor back one.
                            int index = start + 1;
                            if (sb.charAt(start) == ' ') {
                                if (before == 0) {
                                    index++;
                                } else {
                                    index--;
                                }
                            } else {
                                if (before == 1) {
                                    index--;
                                }
                            }

                            mPhoneET.setText(sb.toString());
                            mPhoneET.setSelection(index);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mPasswordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Six characters is the threshold; the selected state is toggled together with
                // clickability.
                if (s.length() >= 6) {
                    mLoginIV.setClickable(true);
                    mLoginIV.setSelected(true);
                } else {
                    mLoginIV.setClickable(false);
                    mLoginIV.setSelected(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen, and the agreement link opens SealWebActivity on
        // Config.kAgreementURL. The forget link needs a non-empty phone before a code is
        // requested.
        switch (v.getId()) {
            case R.id.backIV:
                finish();
                break;
            case R.id.loginIV:
                login();
                break;
            case R.id.agreeTV:
                Intent aggreeIntent = new Intent(this, SealWebActivity.class);
                aggreeIntent.putExtra("url", Config.kAgreementURL);
                startActivity(aggreeIntent);
                break;
            case R.id.forgetTV:
                // The stripped number goes into phoneString because SEND_CODE and the later intent
                // read it from there.
                phoneString = mPhoneET.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(phoneString)) {
                    NToast.shortToast(mContext, R.string.phone_number_is_null);
                    return;
                }
                request(SEND_CODE);
                break;
            default:
                break;
        }
    }


    /**
     * Checks run in this order: both fields are non-empty, the phone passes AMUtils.isMobile, and
     * the password has no inner space (trim already removed the outer ones). Only after all three
     * pass is the loading dialog shown, "exit" reset to false and LOGIN requested.
     */
    private void login() {
        phoneString = mPhoneET.getText().toString().replace(" ", "");
        String passString = mPasswordET.getText().toString().trim();
        if (TextUtils.isEmpty(phoneString) || TextUtils.isEmpty(passString)) {
            NToast.shortToast(mContext, R.string.phone_number_is_null);
            return;
        }
        if (!AMUtils.isMobile(phoneString)) {
            NToast.shortToast(mContext, R.string.Illegal_phone_number);
            return;
        }
        if (passString.contains(" ")) {
            NToast.shortToast(mContext, R.string.password_cannot_contain_spaces);
            return;
        }
        LoadDialog.show(mContext);
        editor.putBoolean("exit", false);
        editor.apply();
        request(LOGIN, true);
    }

    /**
     * Maps each request code to its server call; any other code returns null, which onSuccess
     * ignores.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case SEND_CODE:
                return action.sendCode("86", phoneString, "2");
            case LOGIN:
                // The fields are read again here rather than passed from login(), so the request
                // sends whatever they hold when it runs.
                phoneString = mPhoneET.getText().toString().replace(" ", "");
                String passString = mPasswordET.getText().toString().trim();
                // A stored user type of zero or less falls back to 1.
                int type = PreferenceHelper.getUser_type();
                if (type <= 0) {
                    type = 1;
                }
                return action.login2("" + type, phoneString, passString, "", "");
            case GET_TOKEN:
                return action.getToken2();
            case SYNC_USER_INFO:
                // Depends on connectResultId, so it is only requested from a connect callback
                // after that field is set.
                return action.getUserInfoById2(connectResultId);
        }

        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result is dropped without dismissing the dialog or leaving the screen.
        if (result != null) {
            switch (requestCode) {
                case SEND_CODE:
                    SendCodeResponse sendCodeResponse = (SendCodeResponse) result;
                    // Code 0 shows a toast and, when a session id came back, opens
                    // ForgetPasswordActivity as request 1 with the phone and session id. Code 5000
                    // and any other code only show their own toast.
                    if (sendCodeResponse.code == 0) {
                        NToast.shortToast(mContext, R.string.messge_send);
                        if (!TextUtils.isEmpty(sendCodeResponse.data.sessionId)) {
                            String session_id = sendCodeResponse.data.sessionId;
                            Intent intent = new Intent(this, ForgetPasswordActivity.class);
                            intent.putExtra("PHONE", phoneString);
                            intent.putExtra("SESSION_ID", session_id);
                            startActivityForResult(intent, 1);
                        }
                        break;
                    } else if (sendCodeResponse.code == 5000) {
                        NToast.shortToast(mContext, R.string.message_frequency);
                        break;
                    } else {
                        NToast.shortToast(mContext, R.string.message_fail);
                    }
                    break;
                case LOGIN:
                    LoadDialog.dismiss(mContext);
                    LoginResponse loginResponse = (LoginResponse) result;
                    // On code 0, each non-empty token and id is saved to PreferenceHelper.
                    // post_cover is always saved, as an empty string when missing, so an earlier
                    // value does not remain. If ry_token is empty, no connection is attempted and
                    // the screen stays open.
                    if (loginResponse.getCode() == 0) {
                        loginToken = loginResponse.data.userInfo.ry_token;
                        String access_token = loginResponse.data.userInfo.access_token;
                        String user_id = loginResponse.data.userInfo._id;
                        String post_cover = loginResponse.data.userInfo.post_cover;

                        mc_token = loginResponse.data.userInfo.machat_token;

                        NLog.d(TAG, "ry_token received: " + !TextUtils.isEmpty(loginToken));
                        NLog.d(TAG, "access_token received: " + !TextUtils.isEmpty(access_token));
                        if (!TextUtils.isEmpty(access_token)) {
                            PreferenceHelper.saveToken(access_token);
                        }
                        if (!TextUtils.isEmpty(user_id)) {
                            PreferenceHelper.saveUser_id(user_id);
                        }
                        if (!TextUtils.isEmpty(post_cover)) {
                            PreferenceHelper.savePost_cover(post_cover);
                        } else {
                            PreferenceHelper.savePost_cover("");
                        }

                        if (!TextUtils.isEmpty(mc_token)) {
                            PreferenceHelper.saveMcToken(mc_token);
                        }

                        if (!TextUtils.isEmpty(loginToken)) {
                            // A rejected token leads to reGetToken. A successful connect stores
                            // the profile and starts SYNC_USER_INFO. Any other error is only
                            // logged.
                            RongIM.connect(loginToken, new RongIMClient.ConnectCallback() {
                                @Override
                                public void onTokenIncorrect() {
                                    NLog.e(TAG, "onTokenIncorrect");
                                    NToast.shortToast(mContext, R.string.ry_login_fail);
                                    reGetToken();
                                }

                                @Override
                                public void onSuccess(String s) {
                                    // Nickname and avatar are read from the captured loginResponse
                                    // when the connect callback fires.
                                    String nick_name = loginResponse.data.userInfo.nick_name;
                                    String avatar = loginResponse.data.userInfo.avatar;
                                    connectResultId = s;
                                    editor.putString("loginid", s);
                                    if (!TextUtils.isEmpty(nick_name)) {
                                        editor.putString("loginnickname", nick_name);
                                    }
                                    //如果融云头像为空，就根据昵称和id生成融云头像
                                    if (TextUtils.isEmpty(avatar)) {
                                        try {
                                            avatar = RongGenerate.generateDefaultAvatar(nick_name, loginResponse.data.userInfo._id);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    editor.putString("loginPortrait", avatar);
                                    editor.apply();

                                    // 更新吉日米服用户信息
                                    JrmfUserUtils.upDateJrmfData(mContext);

                                    // Caches the user in RongIM, opens SealUserInfoManager's
                                    // database, then syncs the profile; the SYNC_USER_INFO handler
                                    // completes the login.
                                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(connectResultId, nick_name, Uri.parse(avatar)));
                                    SealUserInfoManager.getInstance().openDB();
                                    request(SYNC_USER_INFO, true);
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    NLog.e(TAG, "onError errorcode:" + errorCode.getValue());
                                }
                            });
                        }

                    } else {
                        NToast.shortToast(mContext, R.string.login_fail);
                    }
                    break;
                // Reached only through reGetToken after a rejected token. A successful reconnect
                // stores the new user id and rejoins the normal path at SYNC_USER_INFO, while a
                // non-zero code or an empty token ends here with no message.
                case GET_TOKEN:
                    GetTokenResponse tokenResponse = (GetTokenResponse) result;
                    if (tokenResponse.getCode() == 0) {

                        String token = tokenResponse.data.user_info.ry_token;
                        if (!TextUtils.isEmpty(token)) {
                            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                                @Override
                                public void onTokenIncorrect() {
                                    Log.e(TAG, "reToken Incorrect");
                                }

                                @Override
                                public void onSuccess(String s) {
                                    connectResultId = s;
                                    NLog.e(TAG, "onSuccess userid:" + s);
                                    editor.putString("loginid", s);
                                    editor.apply();
                                    SealUserInfoManager.getInstance().openDB();
                                    request(SYNC_USER_INFO, true);
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode e) {
                                    NLog.e(TAG, "onError " + e.getMessage());
                                    NLog.e(TAG, "onError " + e.getValue());
                                }
                            });
                        }
                    }
                    break;
                case SYNC_USER_INFO:
                    // goToMain runs whether or not the code is 0. Only on code 0 are the nickname
                    // and portrait refreshed in preferences, in JrmfUserUtils and in the RongIM
                    // cache.
                    LoadDialog.dismiss(mContext);
                    GetUserInfoByIdResponse userInfoByIdResponse = (GetUserInfoByIdResponse) result;
                    if (userInfoByIdResponse.getCode() == 0) {

                        //如果融云头像为空，就根据昵称和id生成融云头像
                        try {
                            if (TextUtils.isEmpty(userInfoByIdResponse.data.user_info.avatar)) {
                                userInfoByIdResponse.data.user_info.avatar = RongGenerate.generateDefaultAvatar(userInfoByIdResponse.data.user_info.nick_name, userInfoByIdResponse.data.user_info._id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String nickName = userInfoByIdResponse.data.user_info.nick_name;
                        String portraitUri = userInfoByIdResponse.data.user_info.avatar;
                        editor.putString("loginnickname", nickName);
                        editor.putString("loginPortrait", portraitUri);
                        editor.apply();

                        // 更新吉日米服用户信息
                        JrmfUserUtils.upDateJrmfData(this);

                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(connectResultId, nickName, Uri.parse(portraitUri)));
                    }

                    goToMain();
                    break;
            }
        }
    }

    /**
     * Asks the server for a new ry_token after RongIM rejects the one from login.
     */
    private void reGetToken() {
        request(GET_TOKEN);
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Dismisses the dialog for every failed request. With no network, one message covers all
        // codes; otherwise LOGIN, GET_TOKEN and SYNC_USER_INFO each get their own message, and
        // SEND_CODE gets none.
        LoadDialog.dismiss(mContext);
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            switch (requestCode) {
                case LOGIN:
                    NToast.shortToast(mContext, getString(R.string.network_not_available));
                    break;
                case GET_TOKEN:
                    NToast.shortToast(mContext, R.string.get_token_api_fail);
                    break;
                case SYNC_USER_INFO:
                    NToast.shortToast(mContext, R.string.sync_userinfo_api_fail);
                    break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is ForgetPasswordActivity. Any returned data intent, whatever its result code,
        // ends this screen with the same 1001 result as a completed login.
        if (requestCode == 1 && data != null) {
            setResult();
            finish();
        }
    }

    /**
     * Persists the ry_token, phone and mc_token, removes any stored "loginpassword", then hands
     * off to setResult, which closes the screen.
     */
    private void goToMain() {
        editor.putString("loginToken", loginToken);
        editor.putString("loginphone", phoneString);
        editor.putString("mctoken", mc_token);
        editor.remove("loginpassword");
        editor.apply();
        LoadDialog.dismiss(mContext);
        NToast.shortToast(mContext, R.string.login_success);
        setResult();
    }

    /**
     * The caller receives result code 1001 with "back" set to true; this also calls finish(), so
     * goToMain and onActivityResult close the screen through it.
     */
    private void setResult() {
        Intent data = new Intent();
        data.putExtra("back", true);
        setResult(1001, data);
        finish();
    }
}
