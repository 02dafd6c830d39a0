/*
 * Drives MainActivity against PcServer serving four generated videos: Trip and sub/Beach_sbs under
 * movies, and a two-part Long under vr. Before each test the files are written and the server
 * started, and @After tears both down. start() writes the saved URL, launches the activity and
 * waits until the PC state reads 1 with entries listed. Tests act through sim intents, numbered UI
 * commands and controller actions, then read results from ShadowHeadset fields, some across a
 * relaunch.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AppHost;
import stubs.PcServer;

/** Jobs 2-6, 8 and 13 against the PC server stand-in, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PcServerJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PcServer server;
    private ActivityController<MainActivity> app;
    private MainActivity a;
    private ShadowHeadset h;

    @Before
    public void serve() throws Exception {
        File dir = tmp.getRoot();
        Fixture.mp4(new File(dir, "movies/Trip.mp4"), 1920, 1080, 120_000, 1_700_000_300L);
        Fixture.mp4(new File(dir, "movies/sub/Beach_sbs.mp4"), 3840, 1080, 60_000, 1_700_000_100L);
        Fixture.mp4(new File(dir, "vr/Long.part1.mp4"), 3840, 1920, 40_000, 1_700_000_200L);
        Fixture.mp4(new File(dir, "vr/Long.part2.mp4"), 3840, 1920, 50_000, 1_700_000_200L);
        server = new PcServer(dir, 0);
    }

    @After
    public void stop() {
        if (app != null) app.pause().stop().destroy();
        server.close();
    }

    private void start(String savedUrl) {
        AppHost.settings(savedUrl, null);
        app = AppHost.launch();
        a = app.get();
        h = AppHost.headset(a);
        // Every test needs a connected server with a listing, so start blocks for up to 8 s until
        // both are there.
        assertTrue(AppHost.until(() -> h.pcState == 1 && !h.entries.isEmpty(), 8000));
    }

    private void sim(String op) { app.newIntent(new Intent().putExtra("sim", op)); AppHost.pass(300); }
    /**
     * Sends a UI command with a numeric argument and empty strings, then lets 300 ms pass.
     */
    private void ui(int kind, int x, double b) { a.onUiCommand(kind, x, b, "", "", ""); AppHost.pass(300); }

    @Test
    public void connectsByDiscoveryThenCachedUrlAndReportsLoss() {
        // The saved URL points at port 1, so the connection has to come from UDP discovery. The
        // found URL is then stored as last_server_url.
        start("http://127.0.0.1:1");
        String[] info = h.connInfo.split("\t");
        assertEquals(server.url(), info[1]);
        assertEquals("UDP Auto-Discovery", info[2]);
        assertEquals("3", info[4]);
        // The root counts show Long's two part files counted as one video in vr.
        assertTrue(h.roots, h.roots.contains("movies\tmovies\t2\nvr\tvr\t1\n"));
        assertEquals(server.url(), RuntimeEnvironment.getApplication()
            .getSharedPreferences("prism_server_prefs", Context.MODE_PRIVATE).getString("last_server_url", ""));
        // After command 18, the connection is made from the cached URL.
        ui(18, 0, 0);
        assertTrue(AppHost.until(() -> h.connInfo.contains("Cached Direct"), 5000));
        // With the server closed, command 12 ends in PC state 0 with a not-found message.
        server.close();
        ui(12, 0, 0);
        assertTrue(AppHost.until(() -> h.pcState == 0, 8000));
        assertTrue(h.connInfo.contains("not found on LAN"));
    }

    @Test
    public void browsesAllRootsFoldersAndUp() {
        start(server.url());
        // Trip's line carries its 120 s length as 120.0, its 1920x1080 size, the 2D label and its
        // root movies.
        assertEquals("F\tTrip\tTrip.mp4\t\t0 MB\t120.0\t0.0\t1920\t1080\t0\t0\t2D\t1\tmovies\t0",
            h.entries.split("\n")[0]);
        // Long's parts merge into one entry: 40 s + 50 s gives 90.0, with a part count of 2 and
        // the VR180 SBS label for its 3840x1920 size.
        assertTrue(h.entries.split("\n")[1].startsWith("F\tLong\tLong.part1.mp4\t\t0 MB\t90.0\t0.0\t3840\t1920\t1\t1\tVR180 SBS\t2\tvr"));
        assertTrue(h.entries.split("\n")[2].contains("\t3D SBS\t"));
        sim("open_root:movies");
        // Inside movies, both files are listed flat, with Beach_sbs first.
        assertTrue(AppHost.until(() -> h.entries.split("\n").length == 2 && h.entries.startsWith("F\tBeach_sbs"), 3000));
        // After command 17 with 1, the listing shows the sub folder as a D line, and viewMode
        // later reads 1.
        ui(17, 1, 0);
        assertTrue(h.entries, AppHost.until(() -> h.entries.startsWith("D\tsub\tsub\t"), 3000));
        sim("open_dir:0");
        assertTrue(AppHost.until(() -> h.entries.startsWith("F\tBeach_sbs\tsub/Beach_sbs.mp4"), 3000));
        assertEquals("sub", h.path);
        // Controller action 20 goes back up from sub to the top of movies.
        a.onControllerAction(20, 0);
        assertTrue(AppHost.until(() -> h.path.isEmpty() && h.entries.startsWith("D\tsub"), 3000));
        // Command 101 opens the root and folder named in its string arguments.
        a.onUiCommand(101, 0, 0, "movies", "sub", "");
        assertTrue(AppHost.until(() -> "sub".equals(h.path) && h.entries.startsWith("F\tBeach"), 3000));
        assertEquals(1, h.viewMode);
    }

    @Test
    public void playsPartsSeeksSavesProgressAndResumes() throws Exception {
        start(server.url());
        sim("play_idx:1");
        ExoPlayer p = Fixture.player(a);
        // Each part is its own media item, addressed by root and path on the server.
        assertEquals(server.url() + "/api/media?root=vr&path=Long.part2.mp4", p.getMediaItems().get(1).uri.toString());
        assertTrue(AppHost.until(() -> p.getPlaybackState() == Player.STATE_READY, 3000));
        assertEquals("Part 1/2", h.partLabel);
        // An absolute 45 s falls in part 2: 45 - 40 = 5 s into item 1.
        sim("seek_abs:45");
        assertEquals(1, p.getCurrentMediaItemIndex());
        assertEquals(5.0, p.getCurrentPosition() / 1000.0, 0.5);
        ui(2, 0, 500);                                   // clamped to the end less 1 s
        assertEquals(49.0, p.getCurrentPosition() / 1000.0, 0.5);
        // A large backward step crosses back into part 1.
        ui(3, 0, -200);
        assertEquals(0, p.getCurrentMediaItemIndex());
        ui(14, 0, 0);
        assertEquals(1, p.getCurrentMediaItemIndex());
        assertTrue(AppHost.until(() -> "Part 2/2".equals(h.partLabel), 2000));
        // An absolute 70 s lands 30 s into part 2, and the recent list later shows 70.
        sim("seek_abs:70");
        ui(1, 0, 0);
        assertFalse(p.getPlayWhenReady());
        a.onControllerAction(4, 0);
        AppHost.pass(500);
        sim("open_root:recent");
        assertTrue(AppHost.until(() -> h.recent.contains("\tLong\t"), 5000));
        assertTrue(h.recent, Fixture.line(h.recent, "Long").contains("\t70."));
        sim("open_root:vr");
        // Replaying Long resumes in its second part. Command 13 then goes back to the first part
        // at 0 s.
        sim("play_idx:0");
        assertEquals(1, Fixture.player(a).getCurrentMediaItemIndex());
        assertTrue((Boolean) h.playerActive[4]);         // restart hint
        ui(13, 0, 0);
        assertEquals(0, p.getCurrentMediaItemIndex());
        assertEquals(0, p.getCurrentPosition() / 1000);
        // Command 100 plays a named file directly, and a path the server lacks ends in a Playback
        // failed status.
        a.onUiCommand(100, 0, 0, "vr", "Gone.mp4", "Gone");
        assertTrue(AppHost.until(() -> h.status.startsWith("Playback failed: "), 3000));
    }

    @Test
    public void viewSettingsReachRendererAndComeBack() {
        start(server.url());
        sim("play_idx:0");
        assertEquals(0, h.playbackConfig[0]);
        // The argument 34 = 2*16 + 2 carries two values, and config slots 0 and 1 both read 2. An
        // argument of -1 sets slot 0 back to 0.
        ui(5, 2 * 16 + 2, 0);
        assertEquals(2, h.playbackConfig[0]);
        assertEquals(2, h.playbackConfig[1]);
        ui(5, -1, 0);
        assertEquals(0, h.playbackConfig[0]);
        ui(8, 1, 0);
        assertEquals(true, h.playbackConfig[4]);
        ui(16, 1, 0);
        assertEquals(true, h.playbackConfig[5]);
        // A distance of 9 appears as 4.5 in the config.
        sim("set_dist:9");
        assertEquals(4.5f, h.playbackConfig[2]);
        a.onControllerAction(22, 0.2);
        ui(7, 0, 12);
        assertEquals(12f, h.playbackConfig[3]);
        ui(9, 0, 0);
        ui(10, 0, 2);
        ui(11, 0, 0);
        ui(15, 1, 0);
        assertEquals(1, h.recenters);
        assertEquals(2, h.hzMode);
        assertEquals(1, h.hudHides);
        assertTrue(h.popover);
        // The relaunch checks which view settings come back: Hz mode 2 and the six config values
        // listed.
        app.pause().stop().destroy();
        start(server.url());
        assertEquals(2, h.hzMode);
        assertEquals(java.util.Arrays.asList(1, 1, 1.0f, 12f, false, true), java.util.Arrays.asList(h.playbackConfig));
    }

    @Test
    public void stutterBadgeFollowsCompositorAndBuffering() {
        start(server.url());
        sim("play_idx:0");
        AppHost.pass(3200);                              // silence after the start
        // A compositor overrun shows Frame Drop. A buffering state sent to every player listener
        // then shows Slow Net.
        a.onCompositorOverrun(3);
        assertTrue(AppHost.until(() -> "Frame Drop".equals(h.shortBadge), 1500));
        for (Player.Listener l : Fixture.player(a).listeners) l.onPlaybackStateChanged(Player.STATE_BUFFERING);
        assertTrue(AppHost.until(() -> "Slow Net".equals(h.shortBadge), 1500));
        assertTrue((Boolean) h.playerActive[5] && (Boolean) h.playerActive[6]);
    }

    @Test
    public void languageSwitchesLabels() {
        start(server.url());
        // Language 1 switches the root and projection labels to Chinese. Command 20 with 2 returns
        // them to English, and with 0 English stays.
        sim("set_lang:1");
        assertTrue(h.roots.startsWith("all\t全部视频"));
        assertTrue(h.entries.contains("\t2D 巨幕\t"));
        ui(20, 2, 0);
        assertTrue(h.roots.startsWith("all\tAll Videos"));
        ui(20, 0, 0);
        assertTrue(h.roots.startsWith("all\tAll Videos"));
    }

    @Test
    public void pauseSavesResumePlaysDestroyReleases() throws Exception {
        start(server.url());
        sim("play_idx:0");
        AppHost.pass(2000);
        // Pausing stops play and writes .prism-progress.json, naming Trip.mp4, into the server's
        // folder.
        app.pause();
        ExoPlayer p = Fixture.player(a);
        assertFalse(p.getPlayWhenReady());
        File saved = new File(tmp.getRoot(), ".prism-progress.json");
        assertTrue(AppHost.until(saved::isFile, 2000));
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("Trip.mp4"));
        // Resume turns playWhenReady back on.
        app.resume();
        assertTrue(p.getPlayWhenReady());
        app.pause().stop().destroy();
        // Cleared so @After does not destroy the activity a second time.
        app = null;
        // Destroy marks the headset stopped, drops the player and removes its listeners.
        assertTrue(h.stopped);
        assertNull(Fixture.player(a));
        assertTrue(p.listeners.isEmpty());
    }
}
