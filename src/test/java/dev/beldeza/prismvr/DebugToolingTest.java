/*
 * Runs the debug hooks of MainActivity under Robolectric. The test launches the app through
 * AppHost and sends "sim" intents, then checks the input records collected by the headset shadow.
 * It also checks the STATUS log line and the screenshot files written for "shot" intents. It ends
 * by clearing the debuggable flag and checking that a further input is ignored.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.AppHost;

/** Job 11: sim controller inputs, the status line and UI shots. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolingTest {
    @Test
    public void simInputsStatusLineAndShots() throws Exception {
        AppHost.settings(null, null);
        ActivityController<MainActivity> app = AppHost.launch();
        ShadowHeadset h = AppHost.headset(app.get());
        String[] ops = {"tap:0.5:0.25", "grip:0.1:0.2", "primary", "primary:0", "sec_short", "sec_long", "menu",
            "stick_tap:-1", "stick_hold:1", "stick_y:0.7", "recenter", "trig_off", "tap:1"};
        // Each op arrives as a new intent carrying the "sim" extra.
        for (String op : ops) app.newIntent(new Intent().putExtra("sim", op));
        float[][] want = {{1, 1, 0.5f, 0.25f, 0.12f}, {2, 1, 0.1f, 0.2f, 0.35f}, {3, 1, 0, 0, 0.10f}, {3, 0, 0, 0, 0.10f},
            {4, 1, 0, 0, 0.12f}, {4, 0, 0, 0, 0.95f}, {5, 0, 0, 0, 0.12f}, {6, 1, -1, 0, 0.12f}, {6, 0, 1, 0, 0.85f},
            {6, 1, 0, 0.7f, 0.35f}, {7, 1, 0, 0, 0.75f}, {8, 1, 0, 0, 0.12f}};
        // There are thirteen ops but twelve expected records, so one op records nothing.
        assertEquals(want.length, h.simInputs.size());
        // A tolerance of 0 means every float must match exactly.
        for (int i = 0; i < want.length; i++) assertArrayEquals(want[i], h.simInputs.get(i), 0);

        app.newIntent(new Intent().putExtra("sim", "status"));
        assertTrue(ShadowLog.getLogsForTag("PrismMain").stream()
            .anyMatch(l -> l.msg.startsWith("STATUS inPlayer=false playing=false pos=0/0 part=1/0 proj=1/1")));

        File dir = app.get().getExternalFilesDir(null);
        app.newIntent(new Intent().putExtra("shot", true));
        app.newIntent(new Intent().putExtra("shot", true).putExtra("shot_name", "menu.png"));
        app.newIntent(new Intent().putExtra("shot", true).putExtra("shot_name", "../escape.png"));
        // No shot is taken while the intents are handled; shots appear only after
        // AppHost.pass(500).
        assertEquals(0, h.shots.size());
        AppHost.pass(500);
        // Three requests yield two shots, and the "../escape.png" name writes nothing in the
        // parent folder.
        assertEquals(2, h.shots.size());
        // A request without shot_name is saved as ui_shot.png.
        byte[] png = Files.readAllBytes(new File(dir, "ui_shot.png").toPath());
        // Bytes 1 to 3 of a PNG signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        assertTrue(new File(dir, "menu.png").isFile());
        assertTrue(!new File(dir.getParentFile(), "escape.png").exists());

        app.newIntent(new Intent().putExtra("sim", "set_dist:far"));   // a bad number is ignored
        // The flag is cleared on the live ApplicationInfo, so the next intent sees a
        // non-debuggable app.
        app.get().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app.newIntent(new Intent().putExtra("sim", "tap:0.5:0.5"));
        assertEquals(want.length, h.simInputs.size());                  // only a debuggable build acts
        app.pause().stop().destroy();
    }
}
