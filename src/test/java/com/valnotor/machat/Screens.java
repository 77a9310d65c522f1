package com.valnotor.machat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.response.LoginResponse;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android would on a device: runs the main looper while the app's worker
 * threads answer, starts the activities the app starts and hands results back to their callers.
 */
public class Screens {
    private final List<Activity> stack = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Intent> startedBy = new ArrayList<>();
    private final List<Boolean> forResults = new ArrayList<>();
    private Activity first;
    /** Intents the app sent to other apps (dialer, browser, ...). */
    public final List<Intent> external = new ArrayList<>();

    /** Starts an activity as the launcher or another app would. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Frames come at their vsync time as the clock moves on, so screens that lay out again in
        // their global-layout listeners still let the looper rest.
        ShadowChoreographer.setPaused(true);
        T activity = push(type, intent, false);
        if (first == null) {
            first = activity;
        }
        return activity;
    }

    /** Starts the activity over the top one, which pauses and stops as it would on a device. */
    private <T extends Activity> T push(Class<T> type, Intent intent, boolean forResult) {
        ActivityController<? extends Activity> below = stack.isEmpty() || top().isFinishing() ? null : controllers.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // its first frames: the screen is laid out as it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (below != null) {
            below.stop();
        }
        stack.add(controller.get());
        controllers.add(controller);
        startedBy.add(intent);
        forResults.add(forResult);
        return controller.get();
    }

    /** The activity on top of the task. */
    public Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs the app until the condition holds, following started and finished activities. */
    public void until(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there; on top: " + (stack.isEmpty() ? null : top().getClass().getSimpleName()) + " " + texts());
            }
            Thread.sleep(20);
        }
    }

    /** Runs the app until the given activity is on top. */
    public <T extends Activity> T until(final Class<T> type) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !stack.isEmpty() && type.isInstance(top());
            }
        }, 20000);
        return type.cast(top());
    }

    /** Runs the app until the toast with this text shows. */
    public void untilToast(final String text) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        }, 20000);
    }

    private void follow() throws ClassNotFoundException {
        // Robolectric keeps one queue of started activities for the whole app.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(first).getNextStartedActivityForResult()) != null) {
            start(started.intent, started.requestCode >= 0);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i);
            if (activity.isFinishing()) {
                // The screen below comes back (unless it goes too), as on a device.
                boolean back = i == stack.size() - 1 && i > 0 && !stack.get(i - 1).isFinishing();
                stack.remove(i);
                controllers.remove(i);
                Intent intent = startedBy.remove(i);
                boolean forResult = forResults.remove(i);
                ShadowActivity shadow = shadowOf(activity);
                if (back) {
                    controllers.get(i - 1).restart();
                }
                if (forResult && i > 0) {
                    shadowOf(stack.get(i - 1)).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (back) {
                    controllers.get(i - 1).resume();
                }
            }
        }
    }

    private void start(Intent intent, boolean forResult) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            external.add(intent);
            return;
        }
        push(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent, forResult);
    }

    /** Logs in through the server stand-in and starts the app from the launcher as that saved user. */
    public MainActivity startLoggedIn(String phone, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginResponse login = new SealAction(app).login2("1", phone, password, "", "");
        app.getSharedPreferences("config", 0).edit().putString("loginphone", phone)
                .putString("mctoken", login.data.userInfo.machat_token).apply();
        launch(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return until(MainActivity.class);
    }

    /** Taps the visible view on top that shows this text. */
    public void click(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + top().getClass().getSimpleName() + " " + texts());
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a person sees on the top activity. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (!stack.isEmpty()) {
            collect(top().getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
