/*
 * Exercises the on-headset video path under Robolectric. Video files in a temporary folder are
 * registered with MediaStoreStandIn, and MainActivity is launched through AppHost. The test drives
 * the app with "sim" intents and UI commands and reads results from ShadowHeadset fields. The
 * first test covers scanning, thumbnails, playback, and a relaunch that must bring back the saved
 * position and view mode. The second calls LocalMediaScanner's private static helpers by
 * reflection and checks what its recent-list filter returns.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.AppHost;
import stubs.MediaStoreStandIn;

/** Job 9: the headset's own videos through the MediaStore stand-in; the scanner's rules. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> app;

    /**
     * A test can fail before launch, so app may still be null here. The main test destroys its
     * first activity itself and then relaunches, which leaves app holding the second one.
     */
    @After
    public void stop() { if (app != null) app.pause().stop().destroy(); }

    /**
     * Passes two nulls to AppHost.settings before every launch. Returns the ShadowHeadset whose
     * fields the assertions read.
     */
    private ShadowHeadset start() {
        AppHost.settings(null, null);
        app = AppHost.launch();
        return AppHost.headset(app.get());
    }

    /**
     * Delivers an operation as the "sim" extra of a new intent, then lets 300 ms pass so the
     * activity acts on it before the next check.
     */
    private void sim(String op) { app.newIntent(new Intent().putExtra("sim", op)); AppHost.pass(300); }

    @Test
    public void scansThumbnailsPlaysAndRemembersLocalVideos() throws Exception {
        File dir = tmp.getRoot();
        Fixture.mp4(new File(dir, "my_trip_360_tb.mp4"), 1920, 1080, 60_000, 1_700_000_200L);
        Fixture.mp4(new File(dir, "Beach.mp4"), 3840, 1920, 90_000, 1_700_000_100L);
        MediaStoreStandIn.register(dir);
        ShadowHeadset h = start();
        // AppHost grants whatever permission the activity asked for and returns its name, which
        // must be the video-media read permission before any scan can list files.
        assertEquals(android.Manifest.permission.READ_MEDIA_VIDEO, AppHost.allowRequestedPermission(app.get()));
        assertTrue(AppHost.until(() -> h.roots.contains("local\tOn Quest\t2"), 4000));
        // The display name has underscores turned into spaces and the extension dropped. The trip
        // file is listed first and carries media id 2.
        assertTrue(h.entries, h.entries.startsWith("F\tmy trip 360 tb\tcontent://media/external/video/media/2\t"));
        sim("open_local");
        assertTrue(AppHost.until(() -> !h.entries.contains("\t\t"), 5000));   // thumbnails made
        String beach = Fixture.line(h.entries, "Beach");
        // Beach's 3840x1920 size, with no tag in its name, is classified as VR180 side-by-side.
        assertTrue(beach, beach.contains("\t1\t1\tVR180 SBS\t"));
        // Field 3 of an entry line is the thumbnail file path. The image there is 480x480,
        // although both sources are wider than tall.
        java.awt.image.BufferedImage thumb = javax.imageio.ImageIO.read(new File(beach.split("\t")[3]));
        assertEquals(480, thumb.getWidth());
        assertEquals(480, thumb.getHeight());
        sim("play_local:1");
        ExoPlayer p = Fixture.player(app.get());
        // Index 1 of the local list is Beach, whose content URI ends in media id 1.
        assertEquals("content://media/external/video/media/1", p.getMediaItems().get(0).uri.toString());
        assertTrue(AppHost.until(() -> p.getPlaybackState() == Player.STATE_READY && p.bytesRead > 0, 3000));
        assertTrue(h.diagLine.contains("On Quest"));
        sim("seek_abs:40");
        app.get().onUiCommand(5, 1, 0, "", "", "");        // manual flat SBS
        app.get().onControllerAction(4, 0);
        AppHost.pass(300);
        // Destroying and relaunching checks that progress and the hand-picked view mode outlive
        // the activity.
        app.pause().stop().destroy();
        ShadowHeadset h2 = start();
        assertTrue(AppHost.until(() -> h2.recent.startsWith("F\tBeach\t"), 4000));
        // The 40 s seek is stored as a position starting "40.", and the flat SBS mode chosen by
        // hand replaces the detected VR180 one.
        assertTrue(h2.recent, h2.recent.contains("\t40.") && h2.recent.contains("\t0\t1\t3D SBS\t"));
        // After the relaunch, the root list begins with All Videos counting both files, followed
        // by Recent holding only Beach.
        assertTrue(h2.roots.startsWith("all\tAll Videos\t2\nrecent\tRecent\t1\n"));
    }

    /**
     * Builds a bare MediaEntry filled only with the path, progress and duration the recent filter
     * is given.
     */
    private static MediaApiClient.MediaEntry entry(String rel, long progressMs, double durSec) {
        MediaApiClient.MediaEntry e = new MediaApiClient.MediaEntry();
        e.relPath = rel; e.progressMs = progressMs; e.durationSec = durSec;
        return e;
    }

    /**
     * detectProjection is private, so it is reached through Robolectric's reflection helper with
     * explicit parameter types.
     */
    private static String detect(String name, int w, int h) {
        return ReflectionHelpers.callStaticMethod(LocalMediaScanner.class, "detectProjection",
            ClassParameter.from(String.class, name), ClassParameter.from(int.class, w), ClassParameter.from(int.class, h));
    }

    @Test
    public void projectionRecentsAndNames() throws Exception {
        assertEquals("vr360_ou", detect("a_180_360_TB.mp4", 0, 0));   // 360 before 180, TB before LR
        assertEquals("vr180_sbs", detect("fisheye.mp4", 0, 0));
        // 3840x1920 and 3000x1500 share a 2:1 ratio yet classify differently, so the ratio alone
        // does not decide. A name tag such as _lr overrides a plain 16:9 size.
        assertEquals("vr180_sbs", detect("x.mp4", 3840, 1920));
        assertEquals("flat_sbs", detect("x.mp4", 7680, 2160));
        assertEquals("flat_2d", detect("x.mp4", 3000, 1500));
        assertEquals("flat_sbs", detect("x_lr.mp4", 1920, 1080));
        // The leading space is trimmed, underscores become spaces and the extension is cut. A name
        // that starts with a dot comes back whole.
        assertEquals("my trip", ReflectionHelpers.callStaticMethod(LocalMediaScanner.class, "cleanLocalName",
            ClassParameter.from(String.class, " my_trip.mp4")));
        assertEquals(".hidden", ReflectionHelpers.callStaticMethod(LocalMediaScanner.class, "cleanLocalName",
            ClassParameter.from(String.class, ".hidden")));
        LocalMediaScanner s = new LocalMediaScanner(RuntimeEnvironment.getApplication());
        List<MediaApiClient.MediaEntry> all = new ArrayList<>();
        all.add(entry("a", 20_000, 100));
        all.add(entry("b", 96_000, 100));    // past 95 %
        all.add(entry("c", 9_999, 100));     // under 10 s
        all.add(entry("d", 50_000, 0.5));    // no duration
        // The 20 ms pass between the two saves makes d's save the later one.
        s.saveState("a", 1, null);
        AppHost.pass(20);
        s.saveState("d", -1, "vr180_ou");
        // Four entries go in and two are expected back, with d, saved after a, ahead of it. The
        // second call shows the limit argument capping the result at one.
        List<MediaApiClient.MediaEntry> recent = s.recentLocal(all, 5);
        assertEquals(2, recent.size());
        assertEquals("d", recent.get(0).relPath);
        assertEquals(1, s.recentLocal(all, 1).size());
    }
}
