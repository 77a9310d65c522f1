/*
 * Tests how the app starts and logs in, with `MaChatServer` running and fine location granted.
 * `startFromLauncher` launches `SplashActivity` with the package's launch intent. `saveLogin`
 * writes the phone and token into the "config" preferences the way an earlier login would. The
 * tests then wait through `Screens` for `MainActivity` or `LoginActivity`, and check the values
 * the app stored there (loginid, loginnickname, loginphone). Other tests drive `LoginPassActivity`
 * and `ForgetPasswordActivity` through their views. They use server hooks such as `replyNext` and
 * `lastSmsCode` to shape answers and read the sent SMS code.
 */
package com.valnotor.machat;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.response.LoginResponse;
import com.valnotor.machat.ui.activity.ForgetPasswordActivity;
import com.valnotor.machat.ui.activity.LoginActivity;
import com.valnotor.machat.ui.activity.LoginPassActivity;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** J01 start, J02 log in with phone and password, J03 forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Not final: `startWithoutAcceptedLoginShowsLogin` swaps in a new `Screens` before each
     * relaunch.
     */
    private Screens screens = new Screens();
    private Application app;
    private MaChatServer server;

    @Before
    public void setUp() {
        server = MaChatServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void startFromLauncher() {
        screens.launch(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void saveLogin(String phone, String mcToken) {
        app.getSharedPreferences("config", 0).edit().putString("loginphone", phone).putString("mctoken", mcToken).apply();
    }

    @Test
    public void savedLoginStartsOnMainScreen() throws Exception {
        // Gets a real token from the server for the seeded user 13800000001, as a previous login
        // would have saved it.
        LoginResponse login = new SealAction(app).login2("1", "13800000001", "123456", "", "");
        saveLogin("13800000001", login.data.userInfo.machat_token);
        startFromLauncher();
        screens.until(MainActivity.class);
        SharedPreferences sp = app.getSharedPreferences("config", 0);
        // On start from a saved login, the app stores the server's user id and the nickname
        // ("Alice" for this seeded user).
        assertEquals(server.userIdByPhone("13800000001"), sp.getString("loginid", ""));
        assertEquals("Alice", sp.getString("loginnickname", ""));
    }

    @Test
    public void startWithoutAcceptedLoginShowsLogin() throws Exception {
        // With nothing saved, the splash leads to the login screen.
        startFromLauncher();
        screens.until(LoginActivity.class);
        screens = new Screens();
        // A token the server does not accept must also lead to the login screen.
        saveLogin("13800000001", "not-a-token");
        startFromLauncher();
        screens.until(LoginActivity.class);
        // accepted, but with no IM token to connect with
        screens = new Screens();
        // `replyNext` makes the next user/login call answer code 0 with an empty `ry_token`.
        server.replyNext("user/login", "{\"code\":0,\"data\":{\"userInfo\":{\"ry_token\":\"\"}}}");
        startFromLauncher();
        screens.until(LoginActivity.class);
    }

    private LoginPassActivity openLoginPass() throws Exception {
        // Opens the login screen directly rather than through the splash, then switches to
        // phone-and-password login.
        screens.launch(LoginActivity.class, new Intent()).findViewById(R.id.login_pass_btn).performClick();
        return screens.until(LoginPassActivity.class);
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        LoginPassActivity loginPass = openLoginPass();
        type(loginPass, R.id.phoneET, "13800000002");
        type(loginPass, R.id.passwordET, "123456");
        loginPass.findViewById(R.id.loginIV).performClick();
        screens.until(MainActivity.class);
        SharedPreferences sp = app.getSharedPreferences("config", 0);
        assertEquals(server.userIdByPhone("13800000002"), sp.getString("loginid", ""));
        assertEquals("13800000002", sp.getString("loginphone", ""));
        // The password must not be stored as any preference value.
        assertFalse(sp.getAll().containsValue("123456"));
    }

    @Test
    public void wrongPasswordAndEmptyPhoneAreRefused() throws Exception {
        LoginPassActivity loginPass = openLoginPass();
        type(loginPass, R.id.phoneET, "13800000002");
        type(loginPass, R.id.passwordET, "000000");
        loginPass.findViewById(R.id.loginIV).performClick();
        // A wrong password for an existing phone only shows the failure toast.
        screens.untilToast(app.getString(R.string.login_fail));
        type(loginPass, R.id.phoneET, "");
        loginPass.findViewById(R.id.loginIV).performClick();
        // An empty phone is refused before any request, and the test stays on the password screen.
        screens.untilToast(app.getString(R.string.phone_number_is_null));
        assertEquals(LoginPassActivity.class, screens.top().getClass());
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        // A fresh user whose old password 111111 must stop working once the new one is set.
        server.addUser("13900000031", "111111", "Eve", "");
        LoginPassActivity loginPass = openLoginPass();
        type(loginPass, R.id.phoneET, "13900000031");
        loginPass.findViewById(R.id.forgetTV).performClick();
        ForgetPasswordActivity forget = screens.until(ForgetPasswordActivity.class);
        // The verification code is read from what the server sent by SMS to that phone.
        type(forget, R.id.forget_code, server.lastSmsCode("13900000031"));
        type(forget, R.id.forget_password, "222222");
        forget.findViewById(R.id.forget_confirm).performClick();
        screens.until(MainActivity.class);
        SealAction action = new SealAction(app);
        // Afterwards the new password logs in (code 0) and the old one is refused.
        assertEquals(0, action.login2("1", "13900000031", "222222", "", "").getCode());
        assertNotEquals(0, action.login2("1", "13900000031", "111111", "", "").getCode());
    }
}
