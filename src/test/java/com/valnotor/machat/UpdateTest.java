/*
 * Logs a fresh user in through Screens, then changes the version the MaChatServer reports and
 * relaunches MainActivity to see how it reacts. With the server at version 1 no update dialog may
 * show; at version 2 without force the dialog shows name, description and the later button, and
 * its install button must hand an ACTION_VIEW intent for the downloaded APK to Screens.external;
 * at version 3 with force the later button is hidden.
 */
package com.valnotor.machat;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.valnotor.machat.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import machat.standin.MaChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** App update: MainActivity offers the server's newer version and hands its APK to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A new Screens per test instance, so its activity stack and external intents start empty.
     */
    private final Screens screens = new Screens();
    private final MaChatServer server = MaChatServer.start();

    @After
    public void tearDown() {
        // Resets version 1 with an empty APK so a later test sees no update offered, even if this
        // one failed midway.
        server.setVersion(1, "1.0", "", false, new byte[0]);
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // nanoTime modulo 10^8, padded to eight digits, e.g. 123456789012 gives "56789012" and the
        // phone "13756789012".
        String n = String.format("%08d", System.nanoTime() % 100000000L);
        server.addUser("137" + n, "123456", "Amy", "");
        // the stand-in holds the app's own version: nothing shows
        screens.startLoggedIn("137" + n, "123456");
        long end = System.currentTimeMillis() + 1000;
        // The condition turns true only once a second has passed, giving MainActivity time to ask
        // the server; the 5000 ms timeout stays above that wait.
        screens.until(() -> System.currentTimeMillis() > end, 5000);
        assertNull(updateDialog());

        byte[] apk = "machat 1.1".getBytes("UTF-8");
        // Version code 2 is above the app's 1 and the fourth argument leaves the update optional;
        // the APK is a few known bytes to compare after download.
        server.setVersion(2, "1.1", "修复了一些问题", false, apk);
        // A new MainActivity goes on top of the old one, which Screens pauses and stops, and asks
        // for the version again.
        screens.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        screens.until(() -> updateDialog() != null, 20000);
        Dialog dialog = updateDialog();
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.mVersionName)).getText().toString());
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.mDescribe)).getText().toString());
        assertTrue(dialog.findViewById(R.id.mUpdateNextTime).isShown());
        dialog.findViewById(R.id.mUpdateRightNow).performClick();
        // The install intent names no component, so Screens.follow puts it in external rather than
        // starting an activity.
        screens.until(() -> !screens.external.isEmpty(), 20000);
        Intent install = screens.external.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's file must hold exactly the bytes the server served.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // must upgrade: no "下次再说"
        server.setVersion(3, "2.0", "", true, apk);
        screens.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        screens.until(() -> updateDialog() != null, 20000);
        assertEquals("2.0", ((TextView) updateDialog().findViewById(R.id.mVersionName)).getText().toString());
        assertFalse(updateDialog().findViewById(R.id.mUpdateNextTime).isShown());
    }

    /** The update dialog when it is the one showing, else null. */
    private static Dialog updateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be another one, so only a showing dialog holding the install
        // button counts.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.mUpdateRightNow) != null ? dialog : null;
    }
}
