/*
 * Checks PrismText, the text shaper and glyph atlas, first through a launched MainActivity whose
 * simulated headset counts laid-out and placed glyphs, then through direct calls to its static
 * methods and fields. The tests share PrismText's static state, so the scale is reset to 1.5
 * before each one, and widths from shape times 1.5 give device pixels. shape fills the out buffer
 * with four values per cluster: slot 2 is the advance and slot 3 the glyph key, which is -1 for a
 * cluster with nothing to draw and -2 for a zero-width one after a drawn cluster. Keys then feed
 * glyph, glyphPut and flush.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AppHost;

/** Job 12: the UI's text through PrismText, as the headset lays it out; PrismText's rules. */
@RunWith(RobolectricTestRunner.class)
public class PrismTextTest {
    /**
     * Relative to the working directory, so these paths resolve only when the tests run from the
     * module root.
     */
    private static final String MONO = new File("src/test/resources/testfonts/DejaVuSansMono.ttf").getAbsolutePath();
    private static final String SERIF = new File("src/test/resources/testfonts/DejaVuSerif.ttf").getAbsolutePath();
    /**
     * Room for 16 clusters; shape stops at what fits, as the eight-slot buffer returning 2 shows.
     */
    private final double[] out = new double[64];

    @Before
    public void scale() { PrismText.setScale(1.5f); }

    private int shape(String s, double size, int style) { return PrismText.shape(s, size, 400, style, out); }

    private static int flags(String s) { return PrismText.scanChars(s.toCharArray(), s.length()); }

    @Test
    public void headsetLaysOutTheAppsTextThroughPrismText() {
        AppHost.settings(null, null);
        ActivityController<MainActivity> app = AppHost.launch();
        ShadowHeadset h = AppHost.headset(app.get());
        // Switching to language 1 lays the UI out again in Chinese; sending the same switch a
        // second time must leave glyphsPlaced unchanged.
        app.newIntent(new Intent().putExtra("sim", "set_lang:1"));
        AppHost.pass(300);
        assertTrue(h.roots.contains("本机"));
        int placed = h.glyphsPlaced;
        assertTrue(placed > 10 && h.glyphsLaidOut > placed);
        assertTrue(PrismText.placed.isEmpty());                      // flushed to the atlases
        app.newIntent(new Intent().putExtra("sim", "set_lang:1"));
        AppHost.pass(300);
        assertEquals(placed, h.glyphsPlaced);                        // same texts, same slots
        app.pause().stop().destroy();
    }

    @Test
    public void keyPhasesAndShapingFlags() {
        // Bits from 26 up carry the phase: phase 3 reads back as 3, while phase 5 and the negative
        // key -2 read as 0; subDx gives phase 3 an x offset of -0.25.
        assertEquals(3, PrismText.glyphSub(3 << 26 | 5));
        assertEquals(0, PrismText.glyphSub(5 << 26 | 5));
        assertEquals(0, PrismText.glyphSub(-2));
        assertEquals(-0.25f, PrismText.subDx(3), 0);
        // Latin-1 letters and signs and Hangul set only SCAN_UNITS, a tab adds SCAN_TAB and Han
        // adds SCAN_HAN; a combining accent, Hebrew or a surrogate pair gives 0.
        assertEquals(PrismText.SCAN_UNITS, flags("café «x» 100%"));
        assertEquals(PrismText.SCAN_UNITS | PrismText.SCAN_TAB, flags("a\tb"));
        assertEquals(PrismText.SCAN_UNITS | PrismText.SCAN_HAN, flags("中文 ok"));
        assertEquals(PrismText.SCAN_UNITS, flags("한국어"));
        assertEquals(0, flags("e\u0301"));
        assertEquals(0, flags("שלום"));
        assertEquals(0, flags("\uD83D\uDE00"));
    }

    @Test
    public void shapesClustersTabStopsMarksAndRightToLeft() {
        assertEquals(5, shape("ab a\n", 14, 0));
        assertEquals(out[3], out[15], 0);                            // same char, same key
        // The space (cluster 2) and the newline (cluster 4) both get key -1.
        assertEquals(-1, out[11], 0);
        assertEquals(-1, out[19], 0);
        assertEquals(0, out[18], 0);                                 // a newline takes no width
        shape("a\tb", 14, 0);
        // The a plus the tab end exactly on the first stop: their advances summed and times 1.5
        // make 20.
        assertEquals(20, (out[2] + out[6]) * 1.5, 1e-4);            // tab stop every 20 device px
        // The accent joins the e into one cluster whose slot 1 is 2 and whose key differs from the
        // x's.
        assertEquals(2, shape("e\u0301x", 14, 0));
        assertEquals(2, out[1], 0);
        assertTrue(out[3] >= 0 && out[3] != out[7]);
        // The zero-width space forms its own middle cluster.
        assertEquals(3, shape("a\u200Bb", 14, 0));
        assertEquals(-2, out[7], 0);                                 // zero-width after a drawn cluster
        // Mixed Latin and Hebrew still give one cluster per char, each with a positive advance,
        // the space included.
        assertEquals(5, shape("ab אב", 14, 0));
        for (int i = 0; i < 5; i++) assertTrue(out[i * 4 + 2] > 0);
        assertEquals(2, PrismText.shape("abcdef", 14, 400, 0, new double[8]));
    }

    @Test
    public void hanMetricsAndCachedAdvances() {
        double[] m = new double[6];
        PrismText.fontMetrics(14, 400, 0, m);
        assertEquals(20, m[2], 0);
        assertTrue(m[0] > 0 && m[3] > 0 && m[4] > 0);
        assertEquals(1, m[5], 0);
        shape("国中文字", 15.5, 0x10);
        // Advances are cached in pages picked by the char's high byte and indexed by its low byte,
        // already scaled: the entry for 国 equals out[2] × 1.5.
        float[] page = PrismText.clusters(15.5f, 400, 0x10).unitAdv['国' >>> 8];
        assertEquals(out[2] * 1.5, page['国' & 0xFF], 1e-4);
        double first = out[6];
        // Shaping the same string again must give bit-identical advances.
        shape("国中文字", 15.5, 0x10);
        assertEquals(first, out[6], 0);
        // A Han char counts as isolated when the ideographic space U+3000 follows it, not when a
        // Latin letter does.
        assertFalse(PrismText.isolatedHan("中a".toCharArray(), 0, 2));
        assertTrue(PrismText.isolatedHan("中\u3000".toCharArray(), 0, 2));
    }

    @Test
    public void glyphsArePlacedOnlyAsHeldAndUploadedPerRow() {
        shape("AB", 21.5, 0);
        int a = (int) out[3], b = (int) out[7];
        double[] g = new double[7];
        // glyph(a) makes a the held key; glyphPut then accepts only that key, in its own atlas,
        // and only once.
        PrismText.glyph(a, g);
        assertTrue(g[2] > 0 && g[3] > 0 && g[6] == 0);
        PrismText.glyphPut(b, 0, 0);                                 // not the held key
        PrismText.glyphPut(a, PrismText.COLOUR_U, 0);                // not its atlas
        assertEquals(0, PrismText.placed.size());
        PrismText.glyphPut(a, 0, 0);
        PrismText.glyphPut(a, 40, 0);                                // nothing held any more
        assertEquals(1, PrismText.placed.size());
        PrismText.glyph(b, g);
        // B goes one pixel right of A's width in the same row, and flush empties placed.
        PrismText.glyphPut(b, PrismText.placed.get(0).w + 1, 0);
        PrismText.flush();
        assertEquals(0, PrismText.placed.size());
        // Key -1 comes back with zero size, and key 1 << 25 with zero width.
        PrismText.glyph(-1, g);
        assertEquals(0, g[2] + g[3], 0);
        PrismText.glyph(1 << 25, g);
        assertEquals(0, g[2], 0);
    }

    @Test
    public void colourGlyphsAreToldFromMonochrome() {
        Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, 0xFFFFFFFF);
        bmp.setPixel(1, 0, 0x30000000);                               // faint pixels are ignored
        assertFalse(PrismText.isColor(bmp, new PrismText.Scratch()));
        // An opaque pixel with unequal channels (red 0xC8 against green and blue 0xFF) makes the
        // bitmap count as colour.
        bmp.setPixel(1, 0, 0xFFC8FFFF);
        assertTrue(PrismText.isColor(bmp, new PrismText.Scratch()));
        // mayBeColour rules out Latin, Han and ± text but not the star U+2605.
        assertFalse(PrismText.mayBeColour("Ab 中 ±"));
        assertTrue(PrismText.mayBeColour("\u2605"));
    }

    @Test
    public void drawsAheadWithinTheCountAndEvictsOldest() {
        int n = shape("pqrs", 19.5, 0);
        int[] keys = new int[n];
        for (int i = 0; i < n; i++) keys[i] = (int) out[i * 4 + 3];
        int before = PrismText.aheadCount;
        // aheadCount rises by 4 for the four keys and falls as a drawn key is taken or dropped.
        PrismText.ahead(keys, n);
        PrismText.ahead(keys, n);                                    // asked already: not counted twice
        assertEquals(before + 4, PrismText.aheadCount);
        // Drawing ahead happens off this thread, so the test polls under PrismText.lock for up to
        // 3 s until every entry has a nonzero have.
        assertTrue(AppHost.until(() -> { synchronized (PrismText.lock) {
            for (int k : keys) if (PrismText.entries.get(k).have == 0) return false;
            return true; } }, 3000));
        double[] g = new double[7];
        PrismText.glyph(keys[1], g);                                 // takes the glyph drawn ahead
        assertEquals(before + 3, PrismText.aheadCount);
        // Called holding the lock, dropOldestDrawn evicts keys[0], the first drawn, and returns
        // true.
        synchronized (PrismText.lock) { assertTrue(PrismText.dropOldestDrawn()); }
        assertEquals(before + 2, PrismText.aheadCount);
        assertEquals(0, PrismText.entries.get(keys[0]).have);
        PrismText.glyph(keys[2] | 2 << 26, g);                      // a second phase: the rest are queued
        assertEquals(PrismText.SUB_ALL, PrismText.entries.get(keys[2]).subsQueued);
    }

    @Test
    public void facesPickTheNearestWeightAndReKey() throws Exception {
        int gen = PrismText.atlasGeneration();
        // Slot 0 and a missing file are refused; faces 1 and 2 are added inside try so finally
        // clears them for later tests.
        assertFalse(PrismText.faceAdd(0, MONO, 400));
        assertFalse(PrismText.faceAdd(1, "/nonexistent.ttf", 400));
        try {
            assertTrue(PrismText.faceAdd(1, MONO, 300));
            assertTrue(PrismText.faceAddBytes(1, Files.readAllBytes(new File(SERIF).toPath()), 700));
            // Adding a face raises the atlas generation and empties the cached entries.
            assertTrue(PrismText.atlasGeneration() > gen);
            assertTrue(PrismText.entries.isEmpty());
            // Weight 350 is nearest 300 (50 away against 350), so the monospace face gives i and W
            // equal advances; 600 is nearest 700 (100 against 300), so the serif face makes i much
            // narrower.
            PrismText.shape("iW", 14, 350, 0, out);
            assertEquals(out[2], out[6], 1e-6);                      // 300: monospace
            PrismText.shape("iW", 14, 600, 0, out);
            assertTrue(out[2] < out[6] * 0.6);                       // 700: serif
            assertTrue(PrismText.faceAdd(2, MONO, 400));
            // 0x10 and 2 << 8 both pick face 2, while 0x04 and 5 << 8, which names no added face,
            // give 0.
            assertEquals(2, PrismText.faceId(0x10));
            assertEquals(0, PrismText.faceId(0x04));
            assertEquals(0, PrismText.faceId(5 << 8));
            assertEquals(2, PrismText.faceId(2 << 8));
        } finally {
            PrismText.faceClear(1);
            PrismText.faceClear(2);
        }
        assertFalse(PrismText.given(1) || PrismText.given(2));
        gen = PrismText.atlasGeneration();
        // KEYS_MOST + 1 distinct text keys push the generation up by exactly one and empty the
        // entries.
        for (int i = 0; i <= PrismText.KEYS_MOST; i++) PrismText.textKey("k" + i, 9.5, 400, 0);
        assertEquals(gen + 1, PrismText.atlasGeneration());
        assertTrue(PrismText.entries.isEmpty());
    }
}
