/*
 * Turns text into measured clusters and rasterized glyphs for two GL texture atlases, one
 * single-channel coverage atlas and one RGBA colour atlas. shape() splits a line into clusters,
 * measures their advances in logical px and gives each drawable cluster an int key: the low 26
 * bits index the shared entries list, and bits 26-28 carry a subpixel phase. The caller then runs
 * glyph(key) to rasterize or take a glyph drawn earlier, glyphPut(key, x, y) to give it an atlas
 * position, and flush() on the GL thread to upload everything placed. Up to two daemon threads
 * draw other phases ahead from two queues; the queues, aheadCount and the entries' phase bit
 * fields they touch are guarded by lock. Registering or clearing faces bumps the faces counter and
 * empties the caches, and the next keysSweep drops every key and bumps generation.
 */
package dev.beldeza.prismvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.icu.text.Bidi;
import android.icu.text.BreakIterator;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

/** Measures and rasterizes text with android.graphics for the GL glyph atlases. Text is
 *  shaped into clusters, each cluster gets an int key, and glyphs are drawn by key
 *  (on the caller's thread or ahead of time on background threads) and uploaded into
 *  an alpha atlas or a colour atlas. */
final class PrismText
{
    /**
     * typefaceKey masks style with this value, so feature bits such as 0x08 or 0x20, which only
     * change a Paint's feature settings, do not split the typeface cache.
     */
    static final int TYPEFACE_STYLE = 0x0F17;   // style bits that pick a typeface: italic, mono, serif, Han, face id
    /**
     * glyphPut subtracts this offset again before storing the position, so a colour glyph's real x
     * stays below it.
     */
    static final int COLOUR_U = 0x4000;   // x offset marking a glyph placed in the colour atlas
    static final int KEYS_MOST = 1 << 16; // entries past this trigger a re-key in keysSweep()
    /**
     * Sizes the face tables; take() accepts ids 1 to 15, which is also the range of the four-bit
     * face id in style bits 8-11.
     */
    static final int FACES = 16;
    /**
     * Phases 0 to 3 map to bits 1, 2, 4 and 8 in the entry bit fields; SUB_ALL is all four set.
     */
    static final int SUB_COUNT = 4;
    static final int SUB_ALL = 0xF;
    /**
     * Flag bits returned by scanChars and tested in shape.
     */
    static final int SCAN_UNITS = 1;
    static final int SCAN_HAN = 2;
    static final int SCAN_TAB = 4;
    /**
     * Single sample char whose ascent and descent fontMetrics reports as the Han metrics.
     */
    private static final String HAN = "\u56fd";

    // Horizontal offset applied when rasterizing each subpixel phase.
    static float subDx(int sub)
    {
        // The offset is in device px and draw adds it both to the glyph bounds and to the pen x;
        // for example phase 2 draws the glyph half a pixel to the left.
        return sub == 1 ? 0.25f : sub == 2 ? -0.5f : sub == 3 ? -0.25f : 0.0f;
    }

    // The subpixel phase carried in bits 26-28 of a non-negative key; 0 when out of range.
    static int glyphSub(int fullKey)
    {
        // Negative keys are the -1 and -2 markers from shape and carry no phase; bits reading 4 to
        // 7 also fall back to phase 0. Example: (2 << 26) | 5 is phase 2 of entry 5.
        int s = fullKey >= 0 ? (fullKey >>> 26) & 7 : 0;
        return s < SUB_COUNT ? s : 0;
    }
    /**
     * Minimum length of a cached Han run in the middle of the text for measureUnits to take its
     * advances from the cache instead of re-measuring it.
     */
    static final int MIN_CACHED_HAN_RUN = 4;

    /**
     * Read by upload when binding; setAtlases replaces both ids together.
     */
    static volatile int atlasTex = 0;   // alpha atlas
    static volatile int colourAtlasTex = 0;
    /**
     * Bumped by reset and keysSweep; ahead requests recorded under an older value have their
     * queued phases forgotten, and atlasGeneration returns it.
     */
    static int generation;

    static void setAtlases(int alpha, int colour) { atlasTex = alpha; colourAtlasTex = colour; }

    /**
     * Device density set by setScale; while it is 0 or negative, density() uses 1.5.
     */
    static float scale;
    /**
     * One-entry cache in front of paintIn, keyed by fontKey.
     */
    static Paint lastPaint; static long lastPaintKey;
    static Clusters lastClusters; static long lastClustersKey;

    // Runs usually come in at one (size, weight, style), so the last paint is kept at hand.
    static Paint paint(float size, int weight, int style)
    {
        long k = fontKey(size, weight, style);
        Paint p = lastPaint;
        // A key match returns the same Paint object, including its typeface and feature settings.
        if (p != null && lastPaintKey == k) return p;
        p = paintIn(paints, size, weight, style);
        lastPaintKey = k; lastPaint = p;
        return p;
    }

    /**
     * The map is a parameter so each background thread can keep its own Paints while the caller's
     * thread uses the shared paints map.
     */
    static Paint paintIn(HashMap<Long, Paint> paints, float size, int weight, int style)
    {
        long k = fontKey(size, weight, style);
        Paint p = paints.get(k);
        if (p == null)
        {
            p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            p.setTypeface(typeface(style, weight));
            p.setTextSize(size);
            StringBuilder fs = new StringBuilder();
            // Style bit 0x08 turns off standard and contextual ligatures, 0x20 asks for tabular
            // figures, 0x40 for 'pwid' and 0x80 for 'frac'.
            if ((style & 0x08) != 0) fs.append(", 'liga' 0, 'clig' 0");
            if ((style & 0x20) != 0) fs.append(", 'tnum' 1");
            if ((style & 0x40) != 0) fs.append(", 'pwid' 1");
            if ((style & 0x80) != 0) fs.append(", 'frac' 1");
            // Drops the leading ", "; with bits 0x08 and 0x20 the result is "'liga' 0, 'clig' 0,
            // 'tnum' 1".
            String features = fs.length() > 0 ? fs.substring(2) : "";
            if (!features.isEmpty()) p.setFontFeatureSettings(features);
            // Glyphs are drawn white so coverage ends up in alpha, and isColor treats anything
            // much darker than white as real colour.
            p.setColor(0xFFFFFFFF);
            paints.put(k, p);
        }
        return p;
    }

    /**
     * Per-font tables for one (size, weight, style): map gives the entry index of a cluster
     * string, units caches the keys of single chars and unitAdv caches advances of isolated Han
     * chars.
     */
    static final class Clusters
    {
        final HashMap<String, Integer> map = new HashMap<>();
        /**
         * Page is c >>> 8 and slot is c & 0xFF; a page is allocated on first use and filled with
         * -1 for unknown.
         */
        final int[][] units = new int[256][];   // single-char keys, paged by high byte
        // Measured advances of isolated Han characters, valid for advScale and advFaces.
        final float[][] unitAdv = new float[256][];
        int advFaces; float advScale;
    }

    /**
     * Besides the typeface key, Drawn and GlyphBounds record this value, and a change makes their
     * cached results stale.
     */
    static volatile int faces;      // bumped whenever the registered faces change
    /**
     * Index i of faceFiles and faceWeights describes the same registered file; a slot stays null
     * until its first file is taken.
     */
    static final ArrayList<Object>[] faceFiles = new ArrayList[FACES];         // Files and ByteBuffers
    static final ArrayList<Integer>[] faceWeights = new ArrayList[FACES];      // 0 = variable
    static final ConcurrentHashMap<Long, Typeface> typefaces = new ConcurrentHashMap<>(); // cleared when faces change
    /**
     * Scratch for upload when it reads ARGB pixels; grown to twice the needed size when too small.
     */
    static int[] px = new int[64 * 64];

    /**
     * Also recycles the held glyph and any placed glyphs that have not been uploaded, since their
     * atlas positions belong to the old generation.
     */
    static void reset() { generation++; dropHeld(); dropPlaced(); }

    static long fontKey(float size, int weight, int style)
    {
        // Float bits of the size fill the upper 32 bits, weight bits 16-31 and style bits 0-15.
        // Example: size 24f, weight 400, style 0x10 gives (0x41C00000L << 32) | (400 << 16) |
        // 0x10.
        return ((long) Float.floatToIntBits(size) << 32)
             | ((long)(weight & 0xFFFF) << 16) | (style & 0xFFFF);
    }

    // Style bits: 1 italic, 2 mono, 4 serif, 0x10 Han, bits 8-11 an explicit face id.
    static Typeface face(int style)
    {
        // Mono wins over serif; italic is applied by the caller through Typeface.create's italic
        // flag.
        return (style & 0x02) != 0 ? Typeface.MONOSPACE
             : (style & 0x04) != 0 ? Typeface.SERIF
             : Typeface.DEFAULT;
    }

    static int faceId(int style)
    {
        // An explicit id in bits 8-11 decides alone: when that face is not registered the system
        // face is used, without trying the mono or Han rules. Example: style 0x0302 asks for face
        // 3 explicitly.
        int explicit = (style >> 8) & 0xF;
        if (explicit > 0) return given(explicit) ? explicit : 0;
        if ((style & 0x02) != 0) return given(3) ? 3 : 0;
        if ((style & 0x10) != 0 && given(2)) return 2;
        if ((style & 0x04) != 0) return 0;   // serif always uses the system face
        return given(1) ? 1 : 0;
    }

    /**
     * Registered but cleared faces count as not given, as do unused slots.
     */
    static boolean given(int face) { return faceFiles[face] != null && !faceFiles[face].isEmpty(); }

    static Font font(Object source, int weight, int fileWeight, boolean italic) throws IOException
    {
        // duplicate() gives each builder its own position and limit, so the registered buffer can
        // be read again for every weight.
        Font.Builder builder = source instanceof File ? new Font.Builder((File) source)
                                                      : new Font.Builder(((ByteBuffer) source).duplicate());
        if (fileWeight == 0)
            builder.setFontVariationSettings("'wght' " + weight);  // variable font: set the weight axis
        return builder.setWeight(fileWeight == 0 ? weight : fileWeight)
                      .setSlant(italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT).build();
    }

    // Picks the registered file closest in weight; a variable file (weight 0) matches any weight.
    static Typeface faceTypeface(int face, int weight, boolean italic)
    {
        // Ties keep the earlier file because the test is strict. Example: files at 400 and 700
        // with 600 requested give distances 200 and 100, so the 700 file is chosen; a variable
        // file scores 0.
        ArrayList<Object> files = faceFiles[face]; ArrayList<Integer> wgts = faceWeights[face];
        int best = 0, bestd = Integer.MAX_VALUE;
        for (int i = 0; i < wgts.size(); i++)
        {
            int wi = wgts.get(i);
            int d = wi == 0 ? 0 : Math.abs(wi - weight);
            if (d < bestd) { bestd = d; best = i; }
        }
        try
        {
            Font f = font(files.get(best), weight, wgts.get(best), italic);
            FontFamily fam = new FontFamily.Builder(f).build();
            // Chars the file lacks fall back to the system monospace family for face 3 and
            // sans-serif for every other face; if building fails, null makes typefaceMade use the
            // system face.
            return new Typeface.CustomFallbackBuilder(fam)
                .setStyle(new FontStyle(weight, italic ? FontStyle.FONT_SLANT_ITALIC
                                                       : FontStyle.FONT_SLANT_UPRIGHT))
                .setSystemFallback(face == 3 ? "monospace" : "sans-serif").build();
        }
        catch (Exception e) { return null; }
    }

    static long typefaceKey(int facesGeneration, int style, int requestedWeight)
    {
        // Faces count in bits 32 and up, masked style in bits 16-31 and requested weight in bits
        // 0-15, so a key built before a face change can never match afterwards.
        return ((long) facesGeneration << 32) | ((long)(style & TYPEFACE_STYLE) << 16)
             | (requestedWeight & 0xFFFFL);
    }

    static Typeface typeface(final int style, final int requestedWeight)
    {
        // Lock-free fast path through the concurrent map; only a miss takes the class monitor in
        // typefaceMade.
        final long cacheKey = typefaceKey(faces, style, requestedWeight);
        Typeface cached = typefaces.get(cacheKey);
        return cached != null ? cached : typefaceMade(style, requestedWeight);
    }

    // Builds a missing typeface once; synchronized so concurrent callers don't build it twice.
    static synchronized Typeface typefaceMade(int style, int requestedWeight)
    {
        // Looked up again under the monitor because another thread may have built it between the
        // fast check and here.
        long cacheKey = typefaceKey(faces, style, requestedWeight);
        Typeface cached = typefaces.get(cacheKey);
        if (cached != null) return cached;
        int id = faceId(style);
        // Style bit 0x01 is the italic flag for both the registered and the system path.
        Typeface made = id > 0 ? faceTypeface(id, requestedWeight, (style & 0x01) != 0) : null;
        Typeface created = made != null ? made
            : Typeface.create(face(style), requestedWeight, (style & 0x01) != 0);
        typefaces.put(cacheKey, created); return created;
    }

    // Registers a font file for face f after checking that it loads.
    static synchronized boolean take(int f, Object src, int weight)
    {
        // Face 0 is the system face and cannot be registered. The trial load maps weight 0
        // (variable) to 400 for the weight axis, and a file that fails to load is not registered.
        if (f <= 0 || f >= FACES) return false;
        try { font(src, weight == 0 ? 400 : weight, weight, false); }
        catch (Exception e) { return false; }
        if (faceFiles[f] == null)
        {
            faceFiles[f] = new ArrayList<>();
            faceWeights[f] = new ArrayList<>();
        }
        faceFiles[f].add(src);
        faceWeights[f].add(weight);
        facesChanged();
        return true;
    }

    static boolean faceAdd(int f, String path, int weight) { return take(f, new File(path), weight); }

    static boolean faceAddBytes(int f, byte[] data, int weight)
    {
        // Copied into a direct buffer for Font.Builder; flip sets the limit to data.length and the
        // position to 0.
        ByteBuffer b = ByteBuffer.allocateDirect(data.length);
        b.put(data); b.flip();
        return take(f, b, weight);
    }

    static synchronized void faceClear(int f)
    {
        // Clearing an unset or empty face does nothing, so the caches are kept.
        if (f <= 0 || f >= FACES || !given(f)) return;
        faceFiles[f].clear();
        faceWeights[f].clear();
        facesChanged();
    }

    static void facesChanged()
    {
        // Paints are dropped because they hold typefaces built from the old face set; faces++
        // makes every old typeface key unreachable, reset bumps generation and drops pending
        // glyphs, and keysStale makes the next keysSweep drop every key.
        paints.clear();
        lastPaint = null;
        typefaces.clear();
        faces++;
        reset();
        keysStale = true;
    }

    /**
     * Guards the two queues, drawnAhead, aheadCount and the want, first, drawing, have, skip,
     * inFirst, inRest and listed fields of entries.
     */
    static final Object lock = new Object();
    /**
     * Entries with phases asked for directly; drawAhead empties this queue before touching
     * askedRest.
     */
    static final ArrayDeque<Entry> askedFirst = new ArrayDeque<>();
    /**
     * Entries with other phases of a moved glyph; drawAhead serves them round robin.
     */
    static final ArrayDeque<Entry> askedRest = new ArrayDeque<>();
    /**
     * Entries holding at least one glyph drawn ahead; dropOldestDrawn evicts from the front.
     */
    static final LinkedHashSet<Entry> drawnAhead = new LinkedHashSet<>();  // insertion order, oldest first
    /**
     * Only one glyph is held at a time: glyph() fills these and glyphPut hands them to the placed
     * list; -1 means nothing is held.
     */
    static int heldKey = -1;
    static Bitmap held;
    static byte[] heldBytes;   // coverage glyphs: one copy, no bitmap
    static int heldW, heldH;
    static boolean heldColour;

    /**
     * True as soon as one char falls outside the listed plain set; such entries are drawn into
     * ARGB bitmaps and checked with isColor, others into alpha only. An empty string gives false.
     */
    static boolean mayBeColour(String text)
    {
        for (int i = 0, n = text.length(); i < n; i++)
        {
            char c = text.charAt(i);
            boolean plain = (c >= 0x20 && c <= 0x7E) || (c >= 0xA0 && c <= 0x24F && c != 0xA9 && c != 0xAE)
                         || (c >= 0x300 && c <= 0x4FF) || (c >= 0x2010 && c <= 0x2027) || (c >= 0x2030 && c <= 0x2033)
                         || c == 0x20AC || c == 0x2103 || (c >= 0x2190 && c <= 0x2193) || c == 0x2212
                         || c == 0x221E || c == 0x2248 || c == 0x2260 || c == 0x2264 || c == 0x2265
                         || (c >= 0x2500 && c <= 0x257F) || c == 0x2713 || c == 0x2717
                         || (c >= 0x3000 && c <= 0x30FF && c != 0x3030 && c != 0x303D)
                         || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF)
                         || (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xFF01 && c <= 0xFF5E);
            if (!plain) return true;
        }
        return false;
    }

    static boolean keysStale;
    /**
     * Maps fontKey to that font's Clusters; cleared by keysSweep.
     */
    static final HashMap<Long, Clusters> keys = new HashMap<>();
    /**
     * An entry's index here is its key, the low 26 bits of a full key; KEYS_MOST stays well inside
     * that range.
     */
    static final ArrayList<Entry> entries = new ArrayList<>();
    static final HashMap<Long, Paint> paints = new HashMap<>();
    /**
     * Scratch for shape, indexed like chars; both grow to twice the text length when too small.
     */
    static float[] adv = new float[1024];
    static char[] chars = new char[1024];
    /**
     * Shared iterator; shape calls setText before each use.
     */
    static final BreakIterator graphemes = BreakIterator.getCharacterInstance();
    /**
     * Scratch used by glyph() on the caller's thread; each background thread makes its own.
     */
    static final Scratch mine = new Scratch();

    static int atlasGeneration()
    {
        // Sweeps first so a pending re-key is reflected in the returned generation.
        keysSweep();
        return generation;
    }

    // Drops all keys once faces changed or too many entries piled up; bumps the generation.
    static void keysSweep()
    {
        // Runs only after a face change or once entries exceed KEYS_MOST; for example 65537
        // entries trigger it.
        if (!keysStale && entries.size() <= KEYS_MOST) return;
        keysStale = false;
        synchronized (lock)
        {
            int drawing = 0;
            for (Entry e : entries)
            {
                // An entry mid-draw gets its drawing bits in skip so drawAhead releases the
                // result, and it stays counted until that thread decrements aheadCount, which is
                // why aheadCount restarts at the number drawing.
                if (e.drawing != 0) { e.skip |= e.drawing; drawing++; }   // in-flight draws are discarded
                dropDrawn(e);
                e.want = 0; e.first = 0;
                e.inFirst = false; e.inRest = false; e.listed = false;
            }
            askedFirst.clear();
            askedRest.clear();
            drawnAhead.clear();
            aheadCount = drawing;
        }
        // Keys are dropped after the queues are emptied, so no background thread can take an entry
        // from a queue once it has left the list.
        keys.clear();
        lastClusters = null;
        entries.clear();
        // Releases the list's backing array, which could have grown past 65536 slots.
        entries.trimToSize();
        dropHeld();
        generation++;
    }

    static float density() { return scale > 0 ? scale : 1.5f; }

    static void setScale(float s) { scale = s; reset(); }

    // out: ascent, descent, line height, Han ascent, Han descent, 1; all in logical px.
    static void fontMetrics(double size, int weight, int style, double[] out)
    {
        // The Paint works at device size and each metric is divided by density back to logical px;
        // ascent comes back negative and is negated.
        float d = density();
        Paint p = paint((float) size * d, weight, style);
        Paint.FontMetricsInt m = p.getFontMetricsInt();
        out[0] = -m.ascent / d;
        out[1] = m.descent / d;
        // Line height is 1.42 times the size, rounded; size 16 gives 22.72, stored as 23.
        out[2] = Math.round(1.42 * size);
        // On API 34 and up the text-range metrics are read directly; older versions lay the char
        // out with a StaticLayout that takes line spacing from fallback fonts, with a 1 << 20 px
        // width so it never wraps.
        if (Build.VERSION.SDK_INT >= 34)
        {
            Paint.FontMetricsInt c = new Paint.FontMetricsInt();
            p.getFontMetricsInt(HAN, 0, HAN.length(), 0, HAN.length(), false, c);
            out[3] = -c.ascent / d;
            out[4] = c.descent / d;
        }
        else
        {
            StaticLayout l = StaticLayout.Builder.obtain(HAN, 0, HAN.length(), new TextPaint(p), 1 << 20)
                .setIncludePad(false).setUseLineSpacingFromFallbacks(true).build();
            out[3] = -l.getLineAscent(0) / d;
            out[4] = l.getLineDescent(0) / d;
        }
        out[5] = 1.0;
    }

    /** Shapes one line and packs 4 doubles per cluster into out: start, length in chars,
     *  advance in logical px, key (-1 for whitespace and newlines, -2 for a zero-width
     *  mark following a drawn cluster). Returns the number of clusters. */
    static int shape(String text, double size, int weight, int style, double[] out)
    {
        int n = text.length();
        // Empty text returns 0 clusters and leaves out untouched.
        if (n == 0) return 0;
        float d = density();
        float fsize = (float) size;
        // Advances are measured in device px and divided by density further down, after tabs are
        // laid out.
        Paint p = paint(fsize * d, weight, style);
        if (adv.length < n) adv = new float[n * 2];
        if (PrismText.chars.length < n) PrismText.chars = new char[n * 2];
        char[] chars = PrismText.chars;
        text.getChars(0, n, chars, 0);
        Clusters font = clusters(fsize, weight, style);
        // The scan decides both the cluster split (one char per cluster or graphemes) and the
        // measuring path.
        int flags = scanChars(chars, n);
        boolean units = (flags & SCAN_UNITS) != 0;
        // Only text that is not per-char is checked for bidi; mixed-direction text is measured run
        // by run with each run's direction, and advances land at the run's own char indices.
        if (!units && Bidi.requiresBidi(chars, 0, n))
        {
            Bidi b = new Bidi(chars, 0, null, 0, n, Bidi.LEVEL_DEFAULT_LTR);
            for (int r = 0; r < b.getRunCount(); r++)
            {
                int rs = b.getRunStart(r), rl = b.getRunLimit(r) - rs;
                p.getTextRunAdvances(chars, rs, rl, rs, rl, (b.getRunLevel(r) & 1) != 0, adv, rs);
            }
        }
        else if ((flags & SCAN_HAN) != 0) measureUnits(p, font, chars, n, d);
        else p.getTextRunAdvances(chars, 0, n, 0, n, false, adv, 0);
        if ((flags & SCAN_TAB) != 0)
        {
            // Tabs advance to the next multiple of 20 device px.
            float x = 0;
            for (int i = 0; i < n; i++)
            {
                // Tab stops are every 20 device px, computed before the division by density.
                // Example: with x at 35 the tab advances to 40, so its advance is 5; at exactly 40
                // it advances a full 20 to 60.
                if (chars[i] == '\t') adv[i] = (float) Math.floor((x + 20) / 20) * 20 - x;
                x += adv[i];
            }
        }
        for (int i = 0; i < n; i++) adv[i] /= d;
        // Clusters beyond out.length / 4 are dropped; the returned count says how many were
        // written.
        int cap = out.length / 4;
        if (units)
        {
            // Every char is its own cluster.
            int limit = Math.min(n, cap);
            // A zero-advance char right after a drawn cluster is marked -2; at the start or after
            // whitespace it gets its own key.
            int prevKey = -1;
            for (int i = 0; i < limit; i++)
            {
                double a = adv[i];
                char c = chars[i];
                int key;
                // Newlines take no width and are never drawn.
                if (c == '\n') { a = 0; key = -1; }
                else if (c == ' ' || c == '\t') key = -1;
                else if (a == 0 && i > 0 && prevKey != -1) key = -2;
                else key = unitKey(font, c, fsize, weight, style);
                int base = i * 4;
                out[base] = i;
                out[base + 1] = 1;
                out[base + 2] = a;
                out[base + 3] = key;
                prevKey = key;
            }
            return limit;
        }
        // Non-unit text is split into grapheme clusters and each cluster's advance is the sum of
        // its chars' advances.
        graphemes.setText(text);
        int k = 0;
        int start = graphemes.first();
        for (int end = graphemes.next(); end != BreakIterator.DONE && k < cap; end = graphemes.next())
        {
            double a = 0;
            for (int i = start; i < end; i++) a += adv[i];
            char c = chars[start];
            int key;
            if (c == '\n') { a = 0; key = -1; }
            else if (c == ' ' || c == '\t') key = -1;
            else if (a == 0 && k > 0 && out[(k - 1) * 4 + 3] != -1) key = -2;
            else if (end - start == 1) key = unitKey(font, c, fsize, weight, style);
            else key = intern(font.map, text.substring(start, end), fsize, weight, style);
            out[k * 4] = start;
            out[k * 4 + 1] = end - start;
            out[k * 4 + 2] = a;
            out[k * 4 + 3] = key;
            k++;
            start = end;
        }
        return k;
    }

    static boolean isHan(char c) { return c >= 0x3400 && c <= 0x9FFF; }

    // A Han char at the end of the text or followed by Han or a space.
    static boolean isolatedHan(char[] text, int i, int n)
    {
        if (!isHan(text[i])) return false;
        if (i + 1 == n) return true;
        char next = text[i + 1];
        // Only chars in these positions have their advances cached in unitAdv and taken back from
        // it.
        return isHan(next) || next == ' ' || next == 0x3000;
    }

    static boolean isCachedIsolatedHan(Clusters font, char[] text, int i, int n)
    {
        if (!isolatedHan(text, i, n)) return false;
        char c = text[i];
        // NaN marks a char that has not been measured at this density and face set.
        float[] page = font.unitAdv[c >>> 8];
        return page != null && !Float.isNaN(page[c & 0xFF]);
    }

    // Measures Han-heavy text, taking runs of already-measured Han chars from the cache and
    // measuring only the rest.
    static void measureUnits(Paint p, Clusters font, char[] text, int n, float scale)
    {
        // The cache is thrown away whenever the density or the registered faces differ from those
        // it was filled with.
        if (font.advScale != scale || font.advFaces != faces)
        {
            Arrays.fill(font.unitAdv, null);
            font.advScale = scale;
            font.advFaces = faces;
        }
        // start is the first index whose advance has not been written yet.
        int start = 0, i = 0;
        while (i < n)
        {
            if (!isCachedIsolatedHan(font, text, i, n)) { i++; continue; }
            int runStart = i;
            while (++i < n && isCachedIsolatedHan(font, text, i, n)) { }
            // Short cached runs in the middle are measured along with their neighbours.
            if (runStart == start || i == n || i - runStart >= MIN_CACHED_HAN_RUN)
            {
                // The uncached part before the run is measured first, so adv is filled left to
                // right without gaps.
                if (runStart > start) measureAndRemember(p, font, text, start, runStart, n);
                for (int j = runStart; j < i; j++)
                {
                    char c = text[j];
                    adv[j] = font.unitAdv[c >>> 8][c & 0xFF];
                }
                start = i;
            }
        }
        // Measures the remaining tail, if any.
        if (start < n) measureAndRemember(p, font, text, start, n, n);
    }

    static void measureAndRemember(Paint p, Clusters font, char[] text, int start, int end, int n)
    {
        int count = end - start;
        if (count == 0) return;
        // The span is measured as one run, so shaping context stops at the span's edges.
        p.getTextRunAdvances(text, start, count, start, count, false, adv, start);
        for (int i = start; i < end; i++)
        {
            // n is the full length, so isolatedHan can see the char just past the span. Only
            // isolated Han advances are remembered.
            if (!isolatedHan(text, i, n)) continue;
            char c = text[i];
            int index = c >>> 8;
            float[] page = font.unitAdv[index];
            if (page == null)
            {
                page = new float[256];
                Arrays.fill(page, Float.NaN);
                font.unitAdv[index] = page;
            }
            page[c & 0xFF] = adv[i];
        }
    }

    // SCAN_UNITS: every char is its own grapheme; SCAN_HAN: contains Han; SCAN_TAB: contains tabs.
    static int scanChars(char[] chars, int n)
    {
        // Starts as per-char and drops that flag on the first char outside the listed sets;
        // printable ASCII is skipped at once.
        int flags = SCAN_UNITS;
        for (int i = 0; i < n; i++)
        {
            char c = chars[i];
            if (c >= 0x20 && c <= 0x7E) continue;
            if (c < 0x3000)
            {
                // Tabs set SCAN_TAB but keep the text per-char.
                if (c == '\t') flags |= SCAN_TAB;
                else if (c != '\n' && c != 0xA5 && c != 0xA7 && c != 0xAB
                      && (c < 0xB0 || c > 0xB3) && c != 0xB7 && c != 0xB9
                      && (c < 0xBB || c > 0xFF) && c != 0x2013 && c != 0x2014
                      && (c < 0x2018 || c > 0x201D) && c != 0x2022 && c != 0x2026 && c != 0x2030
                      && c != 0x2032 && c != 0x2033 && c != 0x20AC && c != 0x2103
                      && (c < 0x2190 || c > 0x2193) && c != 0x2212 && c != 0x221E && c != 0x2248
                      && c != 0x2260 && c != 0x2264 && c != 0x2265 && (c < 0x2500 || c > 0x257F)
                      && c != 0x2713 && c != 0x2717)
                    flags &= ~SCAN_UNITS;
            }
            else if (isHan(c)) flags |= SCAN_HAN;
            else if (c > 0x3029 && (c < 0x3041 || c > 0x3096) && (c < 0x30A1 || c > 0x30FF)
                  && (c < 0xAC00 || c > 0xD7A3) && (c < 0xFF01 || c > 0xFF60))
                flags &= ~SCAN_UNITS;
        }
        return flags;
    }

    static boolean unitClusters(char[] chars, int n) { return (scanChars(chars, n) & SCAN_UNITS) != 0; }

    /**
     * Checks the last-used Clusters first and creates a Clusters the first time a font key is
     * seen.
     */
    static Clusters clusters(float size, int weight, int style)
    {
        long k = fontKey(size, weight, style);
        Clusters m = lastClusters;
        if (m != null && lastClustersKey == k) return m;
        m = keys.get(k);
        if (m == null) { m = new Clusters(); keys.put(k, m); }
        lastClustersKey = k; lastClusters = m;
        return m;
    }

    static int unitKey(Clusters font, char c, float size, int weight, int style)
    {
        // A slot of -1 means no key yet; keys are never negative.
        int[] page = font.units[c >>> 8];
        if (page == null)
        {
            page = new int[256];
            Arrays.fill(page, -1);
            font.units[c >>> 8] = page;
        }
        int key = page[c & 0xFF];
        if (key < 0)
        {
            // Goes through map too, so a char already interned as a string (for example through
            // textKey) reuses that entry.
            key = intern(font.map, String.valueOf(c), size, weight, style);
            page[c & 0xFF] = key;
        }
        return key;
    }

    /**
     * A new cluster gets the next index in entries as its key; repeated strings return the same
     * index. The key carries no phase bits.
     */
    static int intern(HashMap<String, Integer> font, String cluster, float size, int weight, int style)
    {
        Integer id = font.get(cluster);
        if (id != null) return id;
        entries.add(new Entry(cluster, size, weight, style));
        font.put(cluster, entries.size() - 1);
        return entries.size() - 1;
    }

    /**
     * Interns the whole string as one entry, with no shaping or cluster split.
     */
    static int textKey(String text, double size, int weight, int style)
    {
        return intern(clusters((float) size, weight, style).map, text, (float) size, weight, style);
    }

    static final int AHEAD_MOST = 1 << 10;   // bound on entries queued, drawing or drawn ahead

    // out: 0, 0, width, height, x origin, y origin (logical px), colour flag. The bitmap is
    // held until glyphPut places it.
    static void glyph(int fullKey, double[] out)
    {
        // Zeroed first so every early return reports an empty glyph.
        for (int i = 0; i < 7; i++) out[i] = 0;
        // A glyph fetched earlier and never placed is discarded here.
        dropHeld();
        // Strips the phase bits; negative markers pass through and fail the range check.
        int key = fullKey >= 0 ? fullKey & 0x3FFFFFF : fullKey;
        int sub = glyphSub(fullKey);
        if (key >= 0 && key < entries.size())
        {
            Entry e = entries.get(key);
            float sc = density();
            Drawn d = drawnAhead(e, sub, sc);
            // Nothing usable drawn ahead, so it is drawn now with the shared paint and this
            // thread's scratch.
            if (d == null) d = draw(e, sc, subDx(sub), paint(e.size * sc, e.weight, e.style), faces, mine);
            // Queued phases recorded at another density, face set or generation are forgotten.
            if (e.queuedScale != sc || e.queuedFaces != faces || e.queuedGen != generation)
            { e.subsQueued = 0; e.queuedScale = sc; e.queuedFaces = faces; e.queuedGen = generation; }
            int bit = 1 << sub;
            // Example: phase 0 came first (subsQueued 1), then phase 2 is asked for: bit 4 is new,
            // so subsQueued becomes 5 and rest = 0xF & ~5 = 0xA queues phases 1 and 3 ahead.
            boolean migrate = e.subsQueued != 0 && (e.subsQueued & bit) == 0;
            e.subsQueued |= bit;
            if (migrate)
            {
                // A second phase was asked for: draw the remaining phases ahead.
                int rest = SUB_ALL & ~e.subsQueued;
                if (rest != 0) aheadOne(e, rest, sc);
            }
            // Glyphs with empty bounds or larger than 512 px come back with neither bytes nor
            // bitmap, so nothing is held and out stays zero.
            if (d.bytes == null && d.bmp == null) return;
            heldKey = fullKey;
            held = d.bmp;
            heldBytes = d.bytes;
            heldW = d.w;
            heldH = d.h;
            // Only ARGB results that passed isColor set the colour flag, which decides the atlas
            // glyphPut expects.
            heldColour = d.color != 0;
            // Sizes and origin are stored in device px and reported in logical px.
            out[2] = d.w / sc;
            out[3] = d.h / sc;
            out[4] = d.x0 / sc;   // device px to logical px
            out[5] = d.y0 / sc;
            out[6] = d.color;
        }
    }

    // Places the held glyph at an atlas position; x >= COLOUR_U means the colour atlas.
    static void glyphPut(int key, int x, int y)
    {
        boolean colour = x >= COLOUR_U;
        // A call for another key, with nothing held, or aimed at the wrong atlas does nothing, and
        // the held glyph stays until the next glyph() or reset drops it.
        if (key != heldKey || (heldBytes == null && held == null) || colour != heldColour) return;
        placed.add(new Placed(heldBytes, held, heldW, heldH, colour ? x - COLOUR_U : x, y, colour));
        // Ownership moves to the Placed, so dropHeld no longer recycles this bitmap.
        held = null;
        heldBytes = null;
        heldKey = -1;
    }

    static void dropHeld()
    {
        // Only a bitmap needs recycling; a byte copy is simply dropped.
        if (held != null) held.recycle();
        held = null;
        heldBytes = null;
        heldKey = -1;
    }

    // Rasterizes one entry at one subpixel phase. Small non-colour glyphs go through a
    // reused alpha bitmap and come back as bytes; the rest come back as a bitmap.
    static Drawn draw(Entry e, float sc, float subDx, Paint p, int faces, Scratch scratch)
    {
        // Scale and faces are recorded so drawnAhead can reject a result drawn for an older
        // setting.
        Drawn d = new Drawn();
        d.scale = sc;
        d.faces = faces;
        GlyphBounds bounds = e.bounds;
        // Bounds are cached per entry and measured again only when the density or face set
        // changed.
        if (bounds == null || bounds.scale != sc || bounds.faces != faces)
        {
            bounds = new GlyphBounds(e, sc, faces, p);
            e.bounds = bounds;
        }
        Rect b = bounds.rect;
        int pad = 1;
        // Empty bounds give an empty Drawn with no pixels.
        if (b.width() <= 0 || b.height() <= 0) return d;
        // Example: bounds left 2, right 10 and subDx -0.5 give x0 = floor(1.5) - 1 = 0 and x1 =
        // ceil(9.5) + 1 = 11, so pw = 11; ph is the bounds height plus 2.
        int x0 = (int) Math.floor(b.left + subDx) - pad;
        int x1 = (int) Math.ceil(b.right + subDx) + pad;
        int pw = x1 - x0, ph = b.height() + pad * 2;
        if (pw > 512 || ph > 512) return d;
        // Glyphs that may be coloured need ARGB; small plain glyphs up to 96 px square reuse one
        // alpha bitmap per scratch.
        boolean reuseAlpha = !e.mayColour && pw <= Scratch.ALPHA_SIZE && ph <= Scratch.ALPHA_SIZE;
        Bitmap bmp;
        if (reuseAlpha)
        {
            if (scratch.alphaBmp == null) scratch.initAlpha();
            bmp = scratch.alphaBmp;
        }
        else bmp = Bitmap.createBitmap(pw, ph, e.mayColour ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8);
        Canvas c = scratch.canvas;
        c.setBitmap(bmp);
        try
        {
            // The reused bitmap still holds the previous glyph, so the area to be read is cleared
            // first.
            if (reuseAlpha) c.drawRect(0, 0, pw, ph, scratch.clearPaint);
            // Pen x of -x0 + subDx places the bounds' left edge at pad, and y of pad - top puts
            // the bounds' top at row pad, top being negative above the baseline.
            c.drawText(e.text, -x0 + subDx, pad - b.top, p);
        }
        finally { c.setBitmap(null); }
        if (reuseAlpha)
        {
            ByteBuffer pixels = scratch.alphaBuf;
            pixels.clear();
            // The whole 96-px-wide bitmap is copied with its row stride, then each row is cropped
            // to pw bytes for a tight w * h array.
            bmp.copyPixelsToBuffer(pixels);
            byte[] src = pixels.array();
            d.bytes = new byte[pw * ph];
            for (int y = 0; y < ph; y++) System.arraycopy(src, scratch.alphaStride * y, d.bytes, y * pw, pw);
        }
        else
        {
            // Larger plain glyphs keep their ALPHA_8 bitmap with colour 0; only ARGB results are
            // tested for colour.
            d.color = e.mayColour && isColor(bmp, scratch) ? 1 : 0;
            d.bmp = bmp;
        }
        d.w = pw;
        d.h = ph;
        d.x0 = x0;
        // y0 is the top of the box relative to the baseline, so it is negative for glyphs rising
        // above it.
        d.y0 = b.top - pad;
        return d;
    }

    /**
     * Glyphs with atlas positions waiting for flush; each one owns its pixels until it is uploaded
     * or dropped.
     */
    static final ArrayList<Placed> placed = new ArrayList<>();
    /**
     * Direct buffer for merged alpha rows; at least 64 KiB and grown when a row needs more.
     */
    static ByteBuffer cover;
    static ByteBuffer glyphBytes;
    /**
     * Zero source used to clear cover in chunks.
     */
    static final byte[] ZEROS = new byte[4096];

    /**
     * Issues GL calls, so it has to run on the thread with the GL context current.
     */
    static void flush() { upload(placed); }

    // Uploads placed glyphs, merging neighbours on one atlas row into a single upload.
    static void upload(ArrayList<Placed> placed)
    {
        int n = placed.size();
        if (n == 0) return;
        int bound = -1;
        // Groups consecutive list items that share an atlas and a y and whose x starts right where
        // the previous one ended. Example: glyphs at x 10 (w 5) and x 15 (w 7) go up as one
        // 12-wide upload at x 10 with the taller height.
        for (int i = 0; i < n;)
        {
            Placed first = placed.get(i);
            // right starts at first.x - 1 so the first glyph passes the adjacency test.
            int j = i, right = first.x - 1, h = 0;
            while (j < n && placed.get(j).colour == first.colour
                 && placed.get(j).y == first.y && placed.get(j).x == right + 1)
            { Placed g = placed.get(j); right = g.x + g.w; h = Math.max(h, g.h); j++; }
            int tex = first.colour ? colourAtlasTex : atlasTex;
            // Binds only when the target atlas changes between groups.
            if (tex != bound) { GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex); bound = tex; }
            int w = right - first.x;
            if (first.colour)
            {
                // A lone colour glyph is uploaded straight from its bitmap.
                if (j - i == 1)
                    GLUtils.texSubImage2D(GLES30.GL_TEXTURE_2D, 0, first.x, first.y, first.bmp);
                else
                {
                    // Several colour glyphs are composed into one temporary bitmap; shorter glyphs
                    // leave transparent rows below them.
                    Bitmap row = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(row);
                    for (int k = i; k < j; k++)
                    {
                        Placed g = placed.get(k);
                        c.drawBitmap(g.bmp, g.x - first.x, 0, null);
                    }
                    GLUtils.texSubImage2D(GLES30.GL_TEXTURE_2D, 0, first.x, first.y, row);
                    row.recycle();
                }
            }
            else
            {
                // Rows are tightly packed with widths that need not be multiples of 4, so unpack
                // alignment is set to 1 and set back to 4 afterwards.
                GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
                if (j - i == 1 && first.bytes != null)
                {
                    // The byte copy goes through the reused direct buffer for the GL call.
                    ByteBuffer one = glyphBuffer(first.bytes.length);
                    one.put(first.bytes); one.flip();
                    GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, first.x, first.y,
                                           first.w, first.h, GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, one);
                }
                else if (j - i == 1 && first.bmp.getConfig() == Bitmap.Config.ALPHA_8
                                    && first.bmp.getRowBytes() == first.w)
                {
                    // An ALPHA_8 bitmap with no row padding can be uploaded exactly as copied.
                    ByteBuffer one = coverOf(first.bmp);
                    GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, first.x, first.y,
                                           first.w, first.h, GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, one);
                }
                else
                {
                // Everything else is composed into cover with a row stride of w; it is zeroed
                // first so gaps and rows below short glyphs upload as empty coverage. Example: w *
                // h = 10000 is cleared in chunks of 4096, 4096 and 1808.
                if (cover == null || cover.capacity() < w * h)
                    cover = ByteBuffer.allocateDirect(Math.max(w * h, 64 * 1024)).order(ByteOrder.nativeOrder());
                cover.clear();
                for (int b = 0; b < w * h; b += ZEROS.length)
                { cover.position(b); cover.put(ZEROS, 0, Math.min(ZEROS.length, w * h - b)); }
                for (int k = i; k < j; k++)
                {
                    Placed g = placed.get(k);
                    int gw = g.w, gh = g.h, ox = g.x - first.x;
                    if (g.bytes != null)
                    {
                        // Byte glyphs are written row by row at offset y * w + ox.
                        for (int y = 0; y < gh; y++)
                        { cover.position(y * w + ox); cover.put(g.bytes, y * gw, gw); }
                    }
                    else if (g.bmp.getConfig() == Bitmap.Config.ALPHA_8)
                    {
                        // Copy ALPHA_8 rows straight from the bitmap's pixel buffer.
                        ByteBuffer src = coverOf(g.bmp); int rb = g.bmp.getRowBytes();
                        // Limit and position select one source row at a time, skipping the
                        // bitmap's row padding.
                        for (int y = 0; y < gh; y++)
                        { src.limit(y * rb + gw); src.position(y * rb); cover.position(y * w + ox); cover.put(src); }
                    }
                    else
                    {
                        // For ARGB bitmaps the top byte of each pixel, alpha, becomes the coverage
                        // value.
                        if (px.length < gw * gh) px = new int[gw * gh * 2];
                        g.bmp.getPixels(px, 0, gw, 0, 0, gw, gh);
                        for (int y = 0; y < gh; y++)
                            for (int x = 0; x < gw; x++)
                                cover.put(y * w + ox + x, (byte)(px[y * gw + x] >>> 24));
                    }
                }
                // Rewound so GL reads from the first byte.
                cover.position(0);
                GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, first.x, first.y, w, h,
                                       GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, cover);
                }
                GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 4);
            }
            // GL has copied the pixels by now, so the bitmaps can be recycled.
            for (int k = i; k < j; k++) placed.get(k).release();
            i = j;
        }
        placed.clear();
    }

    /**
     * Reused direct buffer of at least 64 KiB, shared by single-glyph uploads and coverOf, so only
     * one of them can be in use at a time.
     */
    static ByteBuffer glyphBuffer(int n)
    {
        if (glyphBytes == null || glyphBytes.capacity() < n)
            glyphBytes = ByteBuffer.allocateDirect(Math.max(n, 64 * 1024)).order(ByteOrder.nativeOrder());
        glyphBytes.clear();
        return glyphBytes;
    }

    static ByteBuffer coverOf(Bitmap bmp)
    {
        // Sized to row stride times height; flip makes the copied bytes readable from position 0.
        ByteBuffer bytes = glyphBuffer(bmp.getRowBytes() * bmp.getHeight());
        bmp.copyPixelsToBuffer(bytes);
        bytes.flip();
        return bytes;
    }

    static void dropPlaced()
    {
        // Recycles placed glyphs that never reached the atlas.
        for (Placed g : placed) g.release();
        placed.clear();
    }

    // Entries currently queued, drawing or drawn ahead; bounded by AHEAD_MOST.
    static int aheadCount;
    static Thread[] aheadThreads;

    /**
     * A third of the processors, clamped to 1 or 2: 8 cores give 2 threads, 4 cores give 1.
     */
    static int aheadThreadCount() { return Math.min(2, Math.max(1, Runtime.getRuntime().availableProcessors() / 3)); }

    /**
     * True while any phase of the entry is queued, being drawn or drawn and waiting.
     */
    static boolean asked(Entry e) { return (e.want | e.drawing | e.have) != 0; }

    // Queues glyphs to be drawn ahead on the background threads. Phases asked for directly
    // go to the front queue; the other phases of a moved glyph go to the rest queue.
    static void ahead(int[] keys, int n)
    {
        boolean woke = false;
        float sc = density();
        synchronized (lock)
        {
            for (int i = 0; i < n; i++)
            {
                // Phase bits are stripped; the -1 and -2 markers and keys from before a sweep are
                // skipped.
                int k = keys[i] >= 0 ? keys[i] & 0x3FFFFFF : -1;
                if (k < 0 || k >= entries.size()) continue;
                Entry e = entries.get(k);
                int bit = 1 << glyphSub(keys[i]);
                int want;
                if (e.queuedScale != sc || e.queuedFaces != faces || e.queuedGen != generation)
                { e.subsQueued = 0; e.queuedScale = sc; e.queuedFaces = faces; e.queuedGen = generation; }
                boolean migrate = e.subsQueued != 0 && (e.subsQueued & bit) == 0;
                // A phase that differs from those already queued queues all remaining phases,
                // otherwise only its own. Example: subsQueued 0 and bit 1 give want 1; subsQueued
                // 1 and bit 4 give want 0xE.
                want = migrate ? (SUB_ALL & ~e.subsQueued) : (bit & ~e.subsQueued);
                if (asked(e))
                {
                    // New phases join a pending request only if it was made at the same density
                    // and face set; otherwise a phase that is already queued is just moved to the
                    // front queue.
                    if (want != 0 && e.askScale == sc && e.askFaces == faces)
                    {
                        int add = want & ~(e.want | e.drawing | e.have);
                        if (add != 0) { e.want |= add; e.subsQueued |= add;
                            int addFirst = add & bit;
                            if (addFirst != 0) { e.first |= addFirst; if (!e.inFirst) { e.inFirst = true; askedFirst.add(e); } }
                            if ((add & ~addFirst) != 0 && !e.inRest) { e.inRest = true; askedRest.add(e); }
                            woke = true; }
                    }
                    else if ((e.want & bit) != 0 && (e.first & bit) == 0)
                    { e.first |= bit; if (!e.inFirst) { e.inFirst = true; askedFirst.add(e); } woke = true; }
                    continue;
                }
                if (want == 0) continue;
                // Evicts the oldest drawn glyphs to make room; when nothing can be evicted, the
                // rest of the batch is not queued.
                while (aheadCount >= AHEAD_MOST && dropOldestDrawn()) { }
                if (aheadCount >= AHEAD_MOST) break;
                // Only the phase actually asked for goes into first; the others go to the rest
                // queue.
                e.want = want; e.first = want & bit; e.askScale = sc; e.askFaces = faces;
                e.subsQueued |= want;
                if (e.first != 0 && !e.inFirst) { e.inFirst = true; askedFirst.add(e); }
                if ((want & ~e.first) != 0 && !e.inRest) { e.inRest = true; askedRest.add(e); }
                aheadCount++; woke = true;
            }
            if (woke) lock.notifyAll();   // one wake for the whole batch
        }
        // Threads are started outside the lock; after the first call this returns at once.
        if (woke) startAhead();
    }

    // Called with lock held.
    static void ask(Entry e, int want, int first, float sc)
    {
        e.want = want;
        e.first = first;
        e.askScale = sc;
        e.askFaces = faces;
        e.subsQueued |= want;
        if (first != 0 && !e.inFirst) { e.inFirst = true; askedFirst.add(e); }
        if ((want & ~first) != 0 && !e.inRest) { e.inRest = true; askedRest.add(e); }
        aheadCount++;
    }

    // Evicts the oldest drawn glyphs until there is room; false when nothing can be evicted.
    static boolean roomAhead()
    {
        // Evicts oldest drawn entries while the count is at AHEAD_MOST.
        while (aheadCount >= AHEAD_MOST)
            if (!dropOldestDrawn()) return false;
        return true;
    }

    static void aheadOne(Entry e, int want, float sc)
    {
        boolean woke = false;
        synchronized (lock)
        {
            // Additions here go to the rest queue only, never to the front queue.
            if (asked(e))
            {
                if (e.askScale == sc && e.askFaces == faces)
                {
                    int add = want & ~(e.want | e.drawing | e.have);
                    if (add != 0) { e.want |= add; e.subsQueued |= add;
                        if (!e.inRest) { e.inRest = true; askedRest.add(e); }
                        lock.notify(); woke = true; }
                }
            }
            else if (roomAhead())
            {
                ask(e, want, 0, sc);
                lock.notify();   // one glyph, one drawing thread
                woke = true;
            }
        }
        if (woke) startAhead();
    }

    static void startAhead()
    {
        // The threads are made once and never replaced; they are daemons, so they do not keep the
        // process alive.
        if (aheadThreads != null) return;
        aheadThreads = new Thread[aheadThreadCount()];
        for (int i = 0; i < aheadThreads.length; i++)
        {
            Thread t = new Thread(PrismText::drawAhead, "mbui glyphs " + i);
            t.setDaemon(true); t.start(); aheadThreads[i] = t;
        }
    }

    /**
     * Releases every drawn phase and clears have; the caller keeps drawnAhead and aheadCount in
     * step.
     */
    static void dropDrawn(Entry e) { for (int s = 0; s < SUB_COUNT; s++) { if (e.drawn[s] != null) e.drawn[s].release(); e.drawn[s] = null; } e.have = 0; }
    static boolean dropOldestDrawn()
    {
        Iterator<Entry> it = drawnAhead.iterator();
        if (!it.hasNext()) return false;   // nothing drawn, nothing evictable
        // The LinkedHashSet's first element is the entry that was listed earliest.
        Entry e = it.next(); it.remove(); e.listed = false;
        // Forget the evicted phases so they can be queued again.
        e.subsQueued &= ~(e.have | e.want);
        dropDrawn(e); e.want = 0; e.first = 0;
        // An entry still mid-draw stays counted until drawAhead finishes it.
        if (!asked(e)) aheadCount--;
        return true;
    }

    // Takes a glyph drawn ahead for this phase, or returns null so the caller draws it itself.
    static Drawn drawnAhead(Entry e, int sub, float sc)
    {
        int bit = 1 << sub;
        synchronized (lock)
        {
            if (!asked(e)) return null;   // nothing was ever queued for it
            if ((e.want & bit) != 0)
            {   // still queued: the caller draws it now, so drop the request
                // The request is withdrawn, so no thread will draw this phase.
                e.want &= ~bit; e.first &= ~bit;
                if (!asked(e)) aheadCount--;
                return null;
            }
            // The result of the running draw will be released by drawAhead.
            if ((e.drawing & bit) != 0) { e.skip |= bit; return null; }   // mid-draw: discard its result
            if ((e.have & bit) == 0) return null;
            Drawn d = e.drawn[sub];
            e.drawn[sub] = null;
            e.have &= ~bit;
            // A result drawn at another density or face set is dropped together with everything
            // else held for the entry.
            boolean stale = d.scale != sc || d.faces != faces;
            if (stale) { dropDrawn(e); e.want = 0; e.first = 0; }
            // The entry leaves the eviction list once it holds no drawn phases.
            if (e.have == 0 && e.listed) { drawnAhead.remove(e); e.listed = false; }
            if (!asked(e)) aheadCount--;
            if (stale) { d.release(); return null; }
            return d;
        }
    }

    // Background drawing loop: front-queue phases first, then the rest, one phase at a time.
    static void drawAhead()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        // Each thread keeps its own Paints and scratch bitmaps, and clears its Paints whenever a
        // request comes with another face count.
        HashMap<Long, Paint> paints = new HashMap<>();
        int paintsFaces = -1;
        Scratch scratch = new Scratch();
        for (;;)
        {
            Entry e; int bit; float sc; int f;
            synchronized (lock)
            {
                for (;;)
                {
                    e = askedFirst.poll();
                    if (e != null)
                    {
                        e.inFirst = false;
                        int firsts = e.want & e.first;
                        // Takes the lowest front phase; with firsts 0b0101 it draws phase 0 and
                        // puts the entry back at the head for phase 2.
                        bit = Integer.lowestOneBit(firsts);
                        if ((firsts & ~bit) != 0) { e.inFirst = true; askedFirst.addFirst(e); }   // keeps its place
                    }
                    else
                    {
                        e = askedRest.poll();
                        if (e == null)
                        {
                            // An interrupt ends the thread.
                            try { lock.wait(); } catch (InterruptedException x) { return; }
                            continue;
                        }
                        e.inRest = false;
                        int rest = e.want & ~e.first;
                        bit = Integer.lowestOneBit(rest);
                        // Entries with rest phases left go to the back, so rest work rotates
                        // between entries.
                        if ((rest & ~bit) != 0) { e.inRest = true; askedRest.addLast(e); }
                    }
                    // A bit of 0 means the entry's phases were taken back while it sat in a queue,
                    // so the next entry is polled.
                    if (bit != 0)
                    {
                        e.want &= ~bit; e.first &= ~bit;
                        // drawing marks the phase as in flight, and the density and faces are
                        // copied under the lock because the draw runs outside it.
                        e.drawing |= bit;
                        sc = e.askScale;
                        f = e.askFaces;
                        break;
                    }
                }
            }

            int sub = Integer.numberOfTrailingZeros(bit);
            Drawn d = null;
            try
            {
                if (f != paintsFaces) { paints.clear(); paintsFaces = f; }
                Paint p = paintIn(paints, e.size * sc, e.weight, e.style);
                d = draw(e, sc, subDx(sub), p, f, scratch);
            }
            catch (Throwable t) { Log.w("PrismText", "glyph ahead: " + t); }

            synchronized (lock)
            {
                e.drawing &= ~bit;
                // A phase marked skip while drawing is released instead of kept.
                boolean skipped = (e.skip & bit) != 0; e.skip &= ~bit;
                if (d != null)
                {
                    if (skipped) d.release();
                    else { e.drawn[sub] = d; e.have |= bit;
                           if (!e.listed) { e.listed = true; drawnAhead.add(e); } }
                }
                // Decrements only when the entry no longer has any phase queued, drawing or drawn.
                if (!asked(e)) aheadCount--;
            }
        }
    }

    /**
     * One interned cluster at one font key; want, first, drawing, have, skip, inFirst, inRest and
     * listed change only under lock.
     */
    static final class Entry
    {
        /**
         * Density and face count of the pending request; the drawing thread draws at these values.
         */
        int askFaces;
        float askScale;
        volatile GlyphBounds bounds;
        int drawing;   // phase bits being drawn ahead
        int first;     // phase bits in the front queue
        int have;      // phase bits drawn ahead and waiting
        boolean inFirst;
        boolean inRest;
        boolean listed;
        /**
         * queuedFaces, queuedGen and queuedScale record the setting that subsQueued belongs to.
         */
        int queuedFaces;
        int queuedGen;
        float queuedScale;
        int skip;      // phase bits whose ahead draw is discarded
        /**
         * Phases queued or drawn for the current setting; a different phase turning up makes the
         * remaining phases queued ahead.
         */
        int subsQueued;
        int want;      // phase bits queued
        final Drawn[] drawn = new Drawn[SUB_COUNT];
        final String text;
        final float size;
        final int weight;
        final int style;
        /**
         * Fixed at creation, so it picks the bitmap config for every draw of the entry.
         */
        final boolean mayColour;

        Entry(String text, float size, int weight, int style)
        {
            this.text = text;
            this.size = size;
            this.weight = weight;
            this.style = style;
            mayColour = mayBeColour(text);
        }
    }

    static final class Scratch
    {
        /**
         * Non-colour glyphs whose padded box fits in 96 by 96 device px reuse alphaBmp.
         */
        static final int ALPHA_SIZE = 96;
        Bitmap alphaBmp;
        ByteBuffer alphaBuf; int alphaStride;
        Paint clearPaint;
        final Canvas canvas = new Canvas();
        /**
         * Pixel scratch for isColor, grown as needed.
         */
        int[] px = new int[32 * 32];

        void initAlpha()
        {
            Bitmap bmp = Bitmap.createBitmap(ALPHA_SIZE, ALPHA_SIZE, Bitmap.Config.ALPHA_8);
            // The row stride may exceed ALPHA_SIZE, so it is stored for cropping; the buffer is
            // heap-backed so draw can read it through array().
            alphaStride = bmp.getRowBytes();
            alphaBuf = ByteBuffer.allocate(alphaStride * ALPHA_SIZE);
            // CLEAR mode writes zero to every pixel it covers.
            clearPaint = new Paint(); clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            alphaBmp = bmp;
        }
    }

    /**
     * One rasterized phase: tight bytes or a bitmap in device px, with x0 and y0 the box's
     * top-left relative to the pen origin and baseline.
     */
    static final class Drawn
    {
        Bitmap bmp;
        byte[] bytes;
        int color;
        int faces;
        int h;
        float scale;
        int w;
        int x0;
        int y0;

        void release()
        {
            if (bmp != null) bmp.recycle();
            bmp = null;
            bytes = null;
        }
    }

    /**
     * A glyph with its atlas position, waiting in placed until upload or dropPlaced recycles it.
     */
    static final class Placed
    {
        byte[] bytes;
        final Bitmap bmp;
        final int w, h, x, y;
        final boolean colour;

        Placed(byte[] bytes, Bitmap bmp, int w, int h, int x, int y, boolean colour)
        {
            this.bytes = bytes;
            this.bmp = bmp;
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
            this.colour = colour;
        }

        void release()
        {
            if (bmp != null) bmp.recycle();
            bytes = null;
        }
    }

    /**
     * Bounds of an entry's text in device px, valid only for the recorded density and face set.
     */
    static final class GlyphBounds
    {
        final Rect rect = new Rect();
        final float scale;
        final int faces;

        GlyphBounds(Entry e, float scale, int faces, Paint p)
        {
            this.scale = scale;
            this.faces = faces;
            p.getTextBounds(e.text, 0, e.text.length(), rect);
        }
    }

    // True when any visible pixel is noticeably darker than white, i.e. the glyph has colour.
    static boolean isColor(Bitmap b, Scratch s)
    {
        // Pixels with alpha at most 64 are ignored; one pixel with any channel below 224 counts as
        // colour. Example: 0xFFE0E0E0 does not count, 0xFF3080FF does.
        int w = b.getWidth(), h = b.getHeight();
        int n = w * h;
        int[] px = s.px;
        // Grows to whichever is larger, the pixel count or twice the current size.
        if (px.length < n) s.px = px = new int[Math.max(n, px.length * 2)];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < n; i++)
        {
            int v = px[i];
            int a = v >>> 24; if (a <= 64) continue;
            int r = v >> 16 & 0xFF, g = v >> 8 & 0xFF, bl = v & 0xFF;
            if (Math.min(r, Math.min(g, bl)) < 224) return true;
        }
        return false;
    }

}
