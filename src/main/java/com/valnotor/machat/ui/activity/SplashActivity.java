/*
 * Decides at launch whether a saved session can skip the login screen. onCreate drops a duplicate
 * launcher start, sets up the "config" preferences and request helpers, and asks for fine location
 * permission; either way begin() then runs tryLogin after a delay. A LOGIN request goes through
 * AsyncTaskManager, which calls doInBackground and then onSuccess or onFailure on this listener. A
 * successful login stores tokens, connects RongIM with the returned ry_token, saves the profile
 * and requests SYNC_USER_INFO, whose success opens MainActivity. The fields phoneString,
 * mcTokenString, connectResultId and editor carry state from one callback to the next.
 */
package com.valnotor.machat.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;

import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.network.async.AsyncTaskManager;
import com.valnotor.machat.server.network.async.OnDataListener;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.GetUserInfoByIdResponse;
import com.valnotor.machat.server.response.LoginResponse;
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
 * APP闪屏界面Activity
 */
public class SplashActivity extends Activity implements OnDataListener {
    /**
     * Request codes handed to AsyncTaskManager; doInBackground, onSuccess and onFailure each
     * switch on them to tell the login call from the profile sync.
     */
    private static final int LOGIN = 5;
    private static final int SYNC_USER_INFO = 9;
    protected SealAction action;
    private Context context;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    public AsyncTaskManager mAsyncTaskManager;
    private Handler handler = new Handler();
    /**
     * Starts as the token read from preferences in tryLogin, is replaced by the login response's
     * machat_token, and is written back to "mctoken" once RongIM connects.
     */
    private String mcTokenString;
    private String phoneString;//用户名
    /**
     * Only set inside the RongIM connect success callback, so SYNC_USER_INFO and both
     * refreshUserInfoCache calls depend on that callback having run first.
     */
    private String connectResultId;//融云id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent arriving while this activity is not the task root means the app
        // is already running; finishing here returns the user to that task instead of starting the
        // login flow a second time.
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_splash);

            context = this;

            // 获取SharedPreferences对象
            sp = getSharedPreferences("config", MODE_PRIVATE);
            editor = sp.edit();
            mAsyncTaskManager = AsyncTaskManager.getInstance(getApplicationContext());

            action = new SealAction(context);
            sp.getString("loginToken", "");

            //Android 6.0的App动态权限需要检查
            int locationPermission_check = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            // Both paths end in begin(): directly when the permission is already held, or through
            // onRequestPermissionsResult once the system dialog closes.
            if (locationPermission_check != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        200);
            } else {
                begin();
            }
    }

    /**
     * 根据图片与屏幕的宽高比选择缩放方式
     * @param iw 图片宽
     * @param ih 图片高
     * @return 缩放方式
     */
    private ImageView.ScaleType checkFillTypeThumb(int iw,int ih) {
        // Compares height-to-width ratios. For a 1080x2400 image (2.22) on a 1080x1920 screen
        // (1.78), the image is relatively taller, so FIT_XY stretches it to fill. A 1080x1080
        // image (1.0) gets FIT_CENTER and keeps its aspect ratio.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int W = dm.widthPixels;
        final int H = dm.heightPixels;
        float iwh = ((float) ih)/((float) iw);
        float whReal = ((float) H)/((float) W);
        if (iwh > whReal) {
            return ImageView.ScaleType.FIT_XY;
        }else{
            return ImageView.ScaleType.FIT_CENTER;
        }
    }

    private void begin() {
        // The 800 ms pause keeps the splash layout on screen before tryLogin runs, and the
        // Runnable runs on the thread that created this handler.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                tryLogin();
            }
        }, 800);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 200 is the request code passed in onCreate. begin() runs without looking at
            // grantResults, so a denied permission does not stop the login flow.
            case 200:
                begin();
                break;
        }

    }


    private void goToMain() {
        NLog.e("onSuccess", "goToMain");
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void tryLogin() {
        String oldPhone = sp.getString("loginphone", "");
        String oldMcToken = sp.getString("mctoken", "");
        // Auto-login needs both the saved phone and the saved token. If either is empty, or the
        // device is offline, the user is sent straight to LoginActivity.
        if (TextUtils.isEmpty(oldMcToken) || TextUtils.isEmpty(oldPhone)) {
            goToLogin();
        } else {
            phoneString = oldPhone;
            mcTokenString = oldMcToken;
            //判断网络情况
            if (isNetworkConnected(context)) {
                request(LOGIN,true);
            } else {
                goToLogin();
            }
        }
    }

    /**
     * 不显示dialog的请求
     *
     * @param what
     * @param isCheckNetwork 是否检查网络
     */
    public void request(int what, boolean isCheckNetwork) {
        // Shows no loading dialog. The manager is obtained in onCreate, so this null check only
        // covers calls made before that point.
        if (mAsyncTaskManager != null) {
            mAsyncTaskManager.request(what, isCheckNetwork, this);
        }
    }

    /**
     * 检查网络连接情况
     *
     * @param context
     * @return
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so the LOGIN request may start
        // before the link is fully up and then end in onFailure.
        return (ni != null && ni.isConnectedOrConnecting());
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Any code other than LOGIN or SYNC_USER_INFO returns null, and onSuccess ignores null
        // results.
        Object object = null;
        switch (requestCode) {
            case LOGIN:
                // Sends the phone and token saved from the last session; the other arguments are
                // passed exactly as shown.
                object = action.login2("3", phoneString, "", "", mcTokenString);
                break;
            case SYNC_USER_INFO:
                NLog.e(SplashActivity.class.getName(),"--getUserInfoById2--"+connectResultId);
                object = action.getUserInfoById2(connectResultId);
                break;
        }
        return object;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {

        // A null result matches no branch, so nothing navigates and the splash screen stays up.
        if (result != null) {
            switch (requestCode) {
                case LOGIN:
                    NLog.e("onSuccess","LOGIN");
                    LoadDialog.dismiss(context);
                    final LoginResponse loginResponse = (LoginResponse) result;
                    // Code 0 is the success case. Any other code sends the user to LoginActivity
                    // without saving anything.
                    if (0 == loginResponse.getCode()) {
                        mcTokenString = loginResponse.data.userInfo.machat_token;
                        String loginToken = loginResponse.data.userInfo.ry_token;
                        /**
                         * 保存用户登录信息
                         */
                        String access_token = loginResponse.data.userInfo.access_token;
                        // Token and user id are only saved when present, so an empty value keeps
                        // whatever was stored before.
                        if (!TextUtils.isEmpty(access_token)) {
                            PreferenceHelper.saveToken(access_token);
                        }
                        String user_id = loginResponse.data.userInfo._id;
                        if (!TextUtils.isEmpty(user_id)) {
                            PreferenceHelper.saveUser_id(user_id);
                        }
                        String post_cover = loginResponse.data.userInfo.post_cover;
                        if (!TextUtils.isEmpty(post_cover)) {
                            PreferenceHelper.savePost_cover(post_cover);
                        }else {
                            // Unlike the other fields, an empty post_cover is written as "", which
                            // clears any cover left from an earlier account.
                            PreferenceHelper.savePost_cover("");
                        }
                        if (!TextUtils.isEmpty(mcTokenString)) {
                            PreferenceHelper.saveMcToken(mcTokenString);
                        }
                        // When ry_token is empty, there is nothing to connect with, and the user
                        // goes to the login screen.
                        if (!TextUtils.isEmpty(loginToken)) {
                            // Each outcome of the connect call navigates. A rejected token or an
                            // error goes to LoginActivity, and success continues with the profile
                            // sync below.
                            RongIM.connect(loginToken, new RongIMClient.ConnectCallback() {
                                @Override
                                public void onTokenIncorrect() {
                                    NLog.e("connect","onTokenIncorrect");
                                    goToLogin();
                                }

                                @Override
                                public void onSuccess(String userid) {
                                    connectResultId=userid;
                                    NLog.e( "connect","onSuccess userid:" + userid);
                                    // Creates a fresh editor, and this same editor is reused by
                                    // the SYNC_USER_INFO branch. That branch can therefore only
                                    // write after this callback has run.
                                    editor = sp.edit();
                                    editor.putString("loginid", userid);
                                    editor.putString("mctoken", mcTokenString);
                                    String nick_name = loginResponse.data.userInfo.nick_name;
                                    if (!TextUtils.isEmpty(nick_name)) {
                                        editor.putString("loginnickname", nick_name);
                                    }
                                    String avatar = loginResponse.data.userInfo.avatar;
                                    // With no avatar from the server, a default avatar is built
                                    // from the nickname and user id. If that throws, avatar keeps
                                    // its empty value.
                                    if (TextUtils.isEmpty(avatar)) {
                                        try {
                                            avatar = RongGenerate.generateDefaultAvatar(nick_name,loginResponse.data.userInfo._id);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    editor.putString("loginPortrait", avatar);
                                    editor.apply();
                                    // 更新Jrmf用户数据
                                    JrmfUserUtils.upDateJrmfData(context);
                                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(connectResultId,nick_name, Uri.parse(avatar)));

                                    // The user-info database is opened before the sync request, so
                                    // the later profile work has it available.
                                    SealUserInfoManager.getInstance().openDB();

                                    NLog.e("SplashActivity", "request SYNC_USER_INFO");
                                    request(SYNC_USER_INFO,true);

                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    NLog.e("connect","onError errorcode:" + errorCode.getValue());
                                    goToLogin();
                                }
                            });
                        } else {
                            goToLogin();
                        }

                    } else {
                        goToLogin();
                    }
                    break;
                case SYNC_USER_INFO:
                    NLog.e("onSuccess","SYNC_USER_INFO");
                    LoadDialog.dismiss(context);
                    GetUserInfoByIdResponse userInfoByIdResponse = (GetUserInfoByIdResponse) result;
                    // A non-zero code skips the profile update but still opens MainActivity,
                    // keeping the nickname and avatar saved during the connect step.
                    if (0 == userInfoByIdResponse.getCode()) {

                        try {
                            String headPicUrl = userInfoByIdResponse.data.user_info.avatar;
                            if (TextUtils.isEmpty(headPicUrl)) {
                                // The generated avatar is written back into the response, so the
                                // portraitUri read below picks it up.
                                headPicUrl = RongGenerate.generateDefaultAvatar(userInfoByIdResponse.data.user_info.nick_name, userInfoByIdResponse.data.user_info._id);
                                userInfoByIdResponse.data.user_info.avatar = headPicUrl;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String nickName =userInfoByIdResponse.data.user_info.nick_name;
                        String portraitUri =userInfoByIdResponse.data.user_info.avatar;

                        // Overwrites the values the connect callback stored with the server's
                        // current profile, then applies them on that same editor.
                        editor.putString("loginnickname", nickName);
                        editor.putString("loginPortrait", portraitUri);
                        editor.apply();

                        // 更新Jrmf用户数据
                        JrmfUserUtils.upDateJrmfData(SplashActivity.this);

                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(connectResultId,nickName, Uri.parse(portraitUri)));

                    }
                    goToMain();
                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // When the device is offline the failure only shows a toast. No screen is opened, so the
        // user stays on the splash.
        if(!CommonUtils.isNetworkConnected(context)){
            LoadDialog.dismiss(context);
            NToast.shortToast(context, context.getString(R.string.network_not_available));
        }else {
            // With a network present, a failed login or a failed profile sync both drop the user
            // back to LoginActivity.
            switch (requestCode) {
                case LOGIN:
                    LoadDialog.dismiss(context);
                    goToLogin();
                    break;
                case SYNC_USER_INFO:
                    LoadDialog.dismiss(context);
                    goToLogin();
                    break;
            }
        }
    }
}
