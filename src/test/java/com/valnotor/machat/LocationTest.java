/*
 * Tests choosing a place for a new post. Each test makes a fresh user in `newPost`, logs in
 * through `Screens`, long-presses the moments title button to reach `CreatePostActivity`, and
 * opens `ActivityLocation`. `gpsAt` feeds the shadow `LocationManager` a location every second on
 * the main looper; the app's nearby and keyword place lists are answered by `MaChatServer`. `rows`
 * and `tap` read and click the location RecyclerView by each row's first text. The tests check the
 * name shown on the post form, the location the server stored with the post, and the prompt that
 * leads to the location settings when GPS is off.
 */
package com.valnotor.machat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valnotor.machat.ui.activity.ActivityLocation;
import com.valnotor.machat.ui.activity.ActivityLocationSearch;
import com.valnotor.machat.ui.activity.CreatePostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location for a post: the GPS fix, AMap's place searches answered by the stand-in's place list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough to show the whole place list
public class LocationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own `Screens`, server
     * handle and phone.
     */
    private final Screens screens = new Screens();
    private final MaChatServer server = MaChatServer.start();
    /**
     * Its shadow is used both to push simulated locations and to switch the GPS provider off.
     */
    private final LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    /**
     * Set by `newPost`; used afterwards to look up the posting user on the server.
     */
    private String phone;

    @Test
    public void placeNearTheFixIsSentWithThePost() throws Exception {
        CreatePostActivity post = newPost();
        ((EditText) post.findViewById(R.id.post_content_et)).setText("午后散步");
        post.findViewById(R.id.location_layout).performClick();
        screens.until(ActivityLocation.class);
        // The WGS-84 point the GPS reports. The places listed are those within 10 km of it.
        gpsAt(39.9075, 116.3913);
        // Waits for the farthest expected place, so the whole nearby list has arrived before it is
        // compared. The wait is capped at 20 s.
        screens.until(() -> screens.texts().contains("天坛公园"), 20000);
        // "不显示位置", the fix's city (AMap gives a GPS fix no city name), the places within 10 km, nearest first
        assertEquals(Arrays.asList("不显示位置", "", "天安门", "故宫博物院", "王府井步行街", "北京站", "天坛公园"), rows());
        tap("故宫博物院");
        screens.until(CreatePostActivity.class);
        assertEquals("故宫博物院", ((TextView) post.findViewById(R.id.address_textview)).getText().toString());
        post.findViewById(R.id.tv_title_right).performClick();
        screens.untilToast(post.getString(R.string.post_success));
        // The stored location is the chosen place's own coordinates, not the GPS reading: latitude
        // 39.918058 against the reported 39.9075.
        String sent = server.newestPostLocation(server.userIdByPhone(phone));
        // On failure, the sent string itself is printed as the assertion message.
        assertTrue(sent, sent.contains("\"name\":\"故宫博物院\"") && sent.contains("\"latitude\":39.918058"));
    }

    @Test
    public void keywordSearchPicksThePlace() throws Exception {
        CreatePostActivity post = newPost();
        post.findViewById(R.id.location_layout).performClick();
        screens.until(ActivityLocation.class);
        gpsAt(39.9075, 116.3913);
        // The search entry appears on the location screen only once the first location has been
        // handled.
        screens.until(() -> screens.texts().contains("搜索"), 20000);
        screens.click("搜索");
        ActivityLocationSearch search = screens.until(ActivityLocationSearch.class);
        ((EditText) search.findViewById(R.id.search_edit_text)).setText("天");
        // Results come back asynchronously, so the test waits for the first row before comparing.
        screens.until(() -> rows().size() > 0, 20000);
        assertEquals(Arrays.asList("天安门", "天坛公园"), rows());
        tap("天坛公园");
        screens.until(CreatePostActivity.class);
        assertEquals("天坛公园", ((TextView) post.findViewById(R.id.address_textview)).getText().toString());

        // "不显示位置" clears it
        post.findViewById(R.id.location_layout).performClick();
        screens.until(ActivityLocation.class);
        tap("不显示位置");
        screens.until(CreatePostActivity.class);
        assertEquals("", ((TextView) post.findViewById(R.id.address_textview)).getText().toString());
    }

    @Test
    public void gpsOffAsksToTurnItOn() throws Exception {
        // Switched off before the location screen opens, so the screen finds GPS off when it
        // starts.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        newPost().findViewById(R.id.location_layout).performClick();
        ActivityLocation location = screens.until(ActivityLocation.class);
        // The GPS prompt is expected to be the latest dialog shown.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("定位需要开启GPS"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is not an app activity; the test waits until `screens.external` has
        // recorded the intent the app started.
        screens.until(() -> !screens.external.isEmpty(), 20000);
        Intent settings = screens.external.get(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // back from the settings with GPS still off
        shadowOf(location).receiveResult(settings, 0, null);
        screens.untilToast("GPS开启失败");
    }

    /** A new user's text post, opened from the feed's camera button (long press). */
    private CreatePostActivity newPost() throws Exception {
        // A per-run phone: "136" plus the last eight digits of `nanoTime`. For example,
        // 1234567890123 gives 13667890123.
        phone = "136" + System.nanoTime() % 100000000L;
        server.addUser(phone, "123456", "Amy", "");
        screens.startLoggedIn(phone, "123456");
        screens.click("朋友圈");
        // Waits until the moments screen has put up its title button before pressing it.
        screens.until(() -> screens.top().findViewById(R.id.tv_title_right) != null, 20000);
        // A long press opens a text-only post; a short press shows the post-type dialog instead.
        screens.top().findViewById(R.id.tv_title_right).performLongClick();
        return screens.until(CreatePostActivity.class);
    }

    /** The device's GPS receiver: a fix at this WGS-84 point every second. */
    private void gpsAt(final double latitude, final double longitude) {
        // The Handler posts to the main looper, so locations reach the app on the thread
        // Robolectric runs it on.
        final Handler device = new Handler(Looper.getMainLooper());
        device.post(new Runnable() {
            @Override
            public void run() {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setAltitude(50);
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                Bundle extras = new Bundle();
                extras.putInt("satellites", 8);
                fix.setExtras(extras);
                shadowOf(gps).simulateLocation(fix);
                // Reposts itself every second for as long as the looper runs, so the app keeps
                // receiving locations after any re-registration.
                device.postDelayed(this, 1000);
            }
        });
    }

    /** The names the location list on top shows, row by row. */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) screens.top().findViewById(R.id.location_recycler);
        List<String> names = new ArrayList<>();
        // Only rows that are laid out are children, which is why the class asks for an 800dp-tall
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Relies on the row layout: a row's first child is a ViewGroup whose first child is
            // the name TextView.
            ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            names.add(((TextView) texts.getChildAt(0)).getText().toString());
        }
        return names;
    }

    private void tap(String name) {
        RecyclerView list = (RecyclerView) screens.top().findViewById(R.id.location_recycler);
        // A name not on screen gives index -1. `getChildAt(-1)` then returns null, and the click
        // throws.
        list.getChildAt(rows().indexOf(name)).performClick();
    }
}
