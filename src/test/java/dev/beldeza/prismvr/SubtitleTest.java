/*
 * Tests subtitles end to end and by direct calls. A temporary folder holds an MP4 from Fixture.mp4
 * and an English SRT, a PcServer serves it, and the launched MainActivity plays the first entry
 * while the simulated headset records the tracks, the subtitle config and the pixels it is pushed.
 * UI commands go through onUiCommand by numeric kind, each followed by a 200 ms pass so the result
 * reaches the headset. The last two tests call SubtitleManager and SubtitleRenderer directly, and
 * @After closes the activity and the server even when a test fails midway.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;
import stubs.PcServer;

/** Job 7: subtitle tracks, cues drawn and pushed, settings, AI generation; parsing and drawing rules. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PcServer server;
    private ActivityController<MainActivity> app;

    @After
    public void stop() {
        if (app != null) app.pause().stop().destroy();
        if (server != null) server.close();
    }

    private ShadowHeadset play() throws Exception {
        File dir = tmp.getRoot();
        // A 1920×1080, 20 s video with a sidecar Trip.en.srt holding one two-line cue from 1 s to
        // 3 s.
        Fixture.mp4(new File(dir, "movies/Trip.mp4"), 1920, 1080, 20_000, 1_700_000_000L);
        Files.write(new File(dir, "movies/Trip.en.srt").toPath(),
            "1\n00:00:01,000 --> 00:00:03,000\nHello there\nsecond line\n".getBytes());
        server = new PcServer(dir, 0);
        AppHost.settings(server.url(), null);
        app = AppHost.launch();
        ShadowHeadset h = AppHost.headset(app.get());
        // Waits up to 8 s for the server's listing; the Trip line then ends in 1 because the SRT
        // sits beside the video.
        assertTrue(AppHost.until(() -> h.entries.contains("\tTrip\t"), 8000));
        assertTrue(h.entries.endsWith("\t1\n"));                 // hasSub
        app.newIntent(new Intent().putExtra("sim", "play_idx:0"));
        return h;
    }

    private void ui(int kind, int a, double b) { app.get().onUiCommand(kind, a, b, "", "", ""); AppHost.pass(200); }

    @Test
    public void cueIsDrawnAtItsTimeClearedAfterAndSettingsAreClamped() throws Exception {
        ShadowHeadset h = play();
        assertTrue(AppHost.until(() -> h.subtitleVisible, 3000));
        assertEquals("en\ten\n", h.subTracks);
        // The cue is pushed as a 1536 × 320 RGBA bitmap, four bytes a pixel.
        assertEquals(1536 * 320 * 4, h.subtitleRgba.length);
        int plain = AppHost.painted(h.subtitleRgba);
        assertTrue(plain > 1000);
        // Kind 30 with 2 gives a style that paints more pixels than the plain one.
        ui(30, 2, 0);
        assertTrue(AppHost.painted(h.subtitleRgba) > plain);     // the pill backdrop
        assertTrue(AppHost.until(() -> !h.subtitleVisible, 3000));
        assertNull(h.subtitleRgba);
        // These commands push values far out of range, such as 9 and -99; the config the headset
        // receives holds the clamped results.
        ui(25, 9, 9);
        ui(26, 0, -99);
        ui(27, 0, 0);
        ui(28, 0, 9);
        ui(31, 0, 0);
        ui(21, 0, 0);
        assertEquals(java.util.Arrays.asList(false, 0, 4.5f, -30f, 0.7f, 5f), java.util.Arrays.asList(h.subtitleConfig).subList(0, 6));
        assertEquals(0, h.subtitleConfig[11]);
        // Slot 1 indexes the track list, as the generation test reads it, so -1 selects no track.
        ui(22, -1, 0);
        assertEquals(-1, h.subtitleConfig[1]);
    }

    @Test
    public void generationShowsProgressSelectsTheNewTrackAndCancels() throws Exception {
        ShadowHeadset h = play();
        assertTrue(AppHost.until(() -> !h.subTracks.isEmpty(), 3000));
        ui(21, 0, 0);
        // Kind 23 starts AI generation; slot 6 is its progress: above 0 while running, -1 when
        // done or cancelled, 0 just after a start.
        ui(23, 0, 0);
        assertEquals(true, h.subtitleConfig[0]);
        assertTrue(AppHost.until(() -> (Integer) h.subtitleConfig[6] > 0, 4000));
        assertTrue(h.subJobMsg.startsWith("Transcribing"));
        // Generation ends by adding the ai track, selecting it, and writing Trip.ai.srt in the
        // served folder.
        assertTrue(AppHost.until(() -> h.subTracks.contains("ai\tai\n"), 12000));
        assertTrue(h.subTracks.split("\n")[(Integer) h.subtitleConfig[1]].startsWith("ai\t"));
        assertEquals(-1, h.subtitleConfig[6]);
        assertTrue(new File(tmp.getRoot(), "movies/Trip.ai.srt").isFile());
        app.newIntent(new Intent().putExtra("sim", "sub_gen"));
        AppHost.pass(200);
        assertEquals(0, h.subtitleConfig[6]);
        ui(24, 0, 0);
        assertTrue(AppHost.until(() -> (Integer) h.subtitleConfig[6] == -1, 2000));
    }

    @Test
    public void parsesSrtAndVttAndFindsCuesAtTheEdges() {
        // The SRT has a byte-order mark, CRLF lines and italics tags; its second cue ends before
        // it starts and its third has no text, so only the first survives, split into its first
        // line and the rest.
        List<SubtitleManager.SubCue> srt = SubtitleManager.parse("\uFEFF1\r\n00:00:02,500 --> 00:00:04,000\r\n<i>Hi</i>\r\nthere\r\nyou\r\n\r\n"
            + "2\n00:01:00,000 --> 00:00:59,000\nbackwards\n\n3\n01:00:00,000 --> 01:00:01,000\n\n");
        assertEquals(1, srt.size());
        assertEquals(2500, srt.get(0).startMs);
        assertEquals("Hi", srt.get(0).text);
        assertEquals("there\nyou", srt.get(0).subText);
        // The VTT has a NOTE block, cue settings and an identifier line; cues come back sorted by
        // start, so A at 1 s is first though written second.
        List<SubtitleManager.SubCue> vtt = SubtitleManager.parse("WEBVTT\n\nNOTE x\n\n00:05.000 --> 00:06.250 align:start\nB\n\n"
            + "cue-a\n00:01.000 --> 00:02.000\nA\n");
        assertEquals("A", vtt.get(0).text);
        assertEquals(6250, vtt.get(1).endMs);
        assertEquals("", vtt.get(1).subText);
        assertEquals(-1, SubtitleManager.parseTime("xx:01"));
        SubtitleManager m = new SubtitleManager(new MediaApiClient(), null);
        // Cues are set by reflection; findCueAt counts the start as inside and the end as outside,
        // so 1000 finds A, 2000 finds nothing and 6249 still finds B.
        ReflectionHelpers.setField(m, "cues", vtt);
        assertNull(m.findCueAt(999));
        assertEquals("A", m.findCueAt(1000).text);
        assertNull(m.findCueAt(2000));
        assertEquals("B", m.findCueAt(6249).text);
    }

    @Test
    public void rendererSkipsEmptyCuesAndDrawsSecondaryAlone() {
        SubtitleRenderer r = new SubtitleRenderer();
        assertNull(r.render(null, "  "));
        // A secondary line alone is drawn; the scrim style changes the painted count, and the same
        // text as primary with style 7 paints exactly as many pixels.
        int clean = AppHost.painted(r.render("", "only secondary").clone());
        assertTrue(clean > 500);
        assertFalse(clean == AppHost.painted(r.render("", "only secondary", SubtitleRenderer.STYLE_SCRIM)));
        assertEquals(clean, AppHost.painted(r.render("only secondary", null, 7)));
    }
}
