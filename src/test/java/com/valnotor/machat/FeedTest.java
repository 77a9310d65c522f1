package com.valnotor.machat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19-J37: the feeds, posts and their uploads. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final MaChatServer server = MaChatServer.start();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    /** Makes this test's phone numbers its own. */
    private final String n = String.valueOf(System.nanoTime() % 100000000L);

    /** Amy logs in and opens the moments tab. */
    private void openMomentsAsAmy() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        screens.startLoggedIn("137" + n, "123456");
        screens.click("朋友圈");
    }

    /** Runs the app until the top screen shows the view with this id. */
    private View view(final int id) throws Exception {
        screens.until(() -> screens.top().findViewById(id) != null && screens.top().findViewById(id).isShown(), 20000);
        return screens.top().findViewById(id);
    }

    /** A photo as the camera or the album leaves it. */
    private static void photo(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    @Test
    public void changeTheCoverPhoto() throws Exception {
        openMomentsAsAmy();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        view(R.id.top_background_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_camera).performClick();
        screens.until(() -> !screens.external.isEmpty(), 20000);
        Intent capture = screens.external.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        photo(path);
        shadowOf(screens.top()).receiveResult(capture, Activity.RESULT_OK, null);
        screens.until(() -> !PreferenceHelper.getPostCover().isEmpty(), 20000);
        String cover = PreferenceHelper.getPostCover();
        assertTrue(cover, cover.endsWith(".jpg"));
        assertEquals(new File(path).length(), get(cover).length);
        assertEquals(cover, new SealAction(app).login2("1", "137" + n, "123456", "", "").data.userInfo.post_cover);
    }
}
