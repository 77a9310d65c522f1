/*
 * Boots the app in Robolectric the way the home launcher would and reports where it settles.
 * `main` runs `Start` through `JUnitCore` and exits with 0 on success or 1 on failure. `start()`
 * brings up `MaChatServer` and grants both location permissions. When a phone is given, it logs in
 * through `SealAction` and saves the phone and token in the "config" preferences. It then launches
 * `SplashActivity` with the package's launch intent and polls the top activity until it has gone
 * three seconds without changing, for at most 60 s. Finally it prints the resting activity's class
 * and `screens.texts()`, and draws its decor view into target/screen.png.
 */
package com.valnotor.machat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.response.LoginResponse;
import com.valnotor.machat.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import machat.standin.MaChatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher would, against the server stand-in, and shows
 * where it comes to rest: the screen's class and texts, and a picture in target/screen.png.
 * -Dlogin.phone and -Dlogin.password preset a saved login, as a person who logged in before has.
 */
public class Launcher {

    public static void main(String[] args) {
        // Running the nested class through `JUnitCore` lets the `RobolectricTestRunner` named on
        // it build the simulated Android environment before any app code is touched.
        Result result = JUnitCore.runClasses(Start.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures());
        }
        // The exit status mirrors the test result, so a calling script can tell a run that reached
        // rest from one that threw.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes `decor.draw` render real pixels into the bitmap, so the saved PNG
     * shows the screen rather than a blank image.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void start() throws Exception {
            MaChatServer.start();
            // Both location permissions are granted before launch, so the app's permission checks
            // find them already held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // An empty default means no saved login, and the app starts as a first install would.
            String phone = System.getProperty("login.phone", "");
            if (!TextUtils.isEmpty(phone)) {
                // Logs in against the server directly instead of through the UI. A refused login
                // (code other than 0) still saves the phone, but with an empty token.
                LoginResponse login = new SealAction(RuntimeEnvironment.getApplication()).login2("1", phone, System.getProperty("login.password", ""), "", "");
                RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                        .putString("loginphone", phone)
                        .putString("mctoken", login.getCode() == 0 ? login.data.userInfo.machat_token : "")
                        .apply();
            }
            // Uses the package's own launch intent, so `SplashActivity` receives the same intent a
            // tap on the app icon would give it.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Screens screens = new Screens();
            screens.launch(SplashActivity.class, launch);
            System.out.println("started: SplashActivity");
            // One-element arrays let the lambda below update these values. `still` holds the time
            // the top activity last changed.
            final long[] still = {System.currentTimeMillis()};
            final Activity[] seen = {screens.top()};
            screens.until(() -> {
                if (screens.top() != seen[0]) {
                    seen[0] = screens.top();
                    still[0] = System.currentTimeMillis();
                    System.out.println("showing: " + seen[0].getClass().getSimpleName());
                }
                // The app counts as at rest once no new activity has come to the top for more than
                // 3000 ms. The whole wait is capped at 60000 ms.
                return System.currentTimeMillis() - still[0] > 3000;
            }, 60000);
            Activity top = screens.top();
            System.out.println("at rest on: " + top.getClass().getName());
            System.out.println("texts: " + screens.texts());
            View decor = top.getWindow().getDecorView();
            // A decor view that was never laid out has width or height 0, and `createBitmap`
            // rejects a size of 0. `Math.max(…, 1)` keeps the picture at least 1x1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory. The target folder must
            // already exist, or `FileOutputStream` throws.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getAbsolutePath());
        }
    }
}
