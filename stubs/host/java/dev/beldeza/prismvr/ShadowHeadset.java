// Headset stand-in: stands in for the native library "prismvr" (the OpenXR/GL renderer, the
// headset device and the in-headset UI), which this repository does not hold. A plain Robolectric
// shadow of MainActivity: it keeps the arguments of every native call, lays out the texts of each
// pushed UI state through PrismText as the native UI does, keeps the subtitle bitmap and writes a
// placeholder PNG for a UI shot. It renders nothing else.
package dev.beldeza.prismvr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MainActivity.class)
@DoNotInstrument
public class ShadowHeadset extends ShadowActivity {
    static final float SCALE = 1.5f;
    static final int ATLAS = 2048;
    static final double TEXT_SIZE = 14;

    public final List<String> calls = new ArrayList<>();
    public boolean started, stopped;
    public int hzMode = -1, videoW, videoH, recenters, hudHides;
    public float videoFps;
    public boolean popover;
    public Object[] playbackConfig, playerActive, subtitleConfig;
    public byte[] subtitleRgba;
    public int subtitleW, subtitleH;
    public boolean subtitleVisible;
    public final List<float[]> simInputs = new ArrayList<>();
    public final List<String> shots = new ArrayList<>();
    // The 18 arguments of the last nativePushUiState.
    public boolean connected;
    public int pcState = -1, viewMode, uiHzMode, pushes;
    public String status = "", roots = "", root = "", path = "", nowTitle = "", entries = "", recent = "",
        partLabel = "", diagLine = "", shortBadge = "", pillText = "", connInfo = "", subTracks = "", subJobMsg = "";
    // Text layout through PrismText.
    public int glyphsLaidOut, glyphsPlaced;
    private final Map<Integer, int[]> slots = new HashMap<>();
    private int slotGeneration = -1, shelfX, shelfY, shelfH;

    @Implementation
    protected static void __staticInitializer__() { }   // no native library to load

    private void log(String call) { synchronized (calls) { calls.add(call); } }

    /**
     * Unlike the native library's start of the OpenXR/GL renderer, this brings up no renderer or
     * headset: it only runs one 1x1 bitmap copy on the main thread and gives PrismText its atlases
     * and the fixed SCALE.
     */
    @Implementation protected void nativeStart(MainActivity activity) {
        started = true;
        // The device's graphics come up on the main thread before any glyph thread draws.
        android.graphics.Bitmap warm = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ALPHA_8);
        warm.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(warm.getByteCount()));
        warm.recycle();
        PrismText.setAtlases(1, 2);
        PrismText.setScale(SCALE);
        log("start");
    }
    @Implementation protected void nativeStop() { stopped = true; log("stop"); }
    @Implementation protected void nativeSetVideoSize(int w, int h) { videoW = w; videoH = h; log("videoSize " + w + "x" + h); }
    @Implementation protected void nativeSetVideoFps(float fps) { videoFps = fps; log("fps " + fps); }
    @Implementation protected void nativeSetHzMode(int mode) { hzMode = mode; log("hz " + mode); }
    @Implementation protected void nativeSetPlaybackConfig(int projection, int stereo, float distance, float pitchDeg,
                                                          boolean swapEyes, boolean forceMono) {
        playbackConfig = new Object[]{projection, stereo, distance, pitchDeg, swapEyes, forceMono};
        log("playbackConfig " + java.util.Arrays.toString(playbackConfig));
    }
    @Implementation protected void nativeRecenter() { recenters++; log("recenter"); }
    @Implementation protected void nativeUpdateSubtitleBitmap(byte[] rgba, int width, int height, boolean visible) {
        subtitleRgba = rgba != null ? rgba.clone() : null;
        subtitleW = width; subtitleH = height; subtitleVisible = visible;
        log("subtitleBitmap " + width + "x" + height + " " + visible);
    }
    @Implementation protected void nativeSimInput(int kind, int hand, float x, float y, float holdSec) {
        simInputs.add(new float[]{kind, hand, x, y, holdSec});
        log("simInput " + kind + " " + hand + " " + x + " " + y + " " + holdSec);
    }
    @Implementation protected void nativeSetPopover(boolean show) { popover = show; log("popover " + show); }
    @Implementation protected void nativeHideHud() { hudHides++; log("hideHud"); }
    /**
     * Where the native renderer captures its UI, this writes one flat dark 640x360 PNG whatever
     * was pushed; the path joins shots only when the write succeeds, while "shot" is logged either
     * way.
     */
    @Implementation protected void nativeRequestUiShot(String path) {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0x20, 0x24, 0x30));
        g.fillRect(0, 0, 640, 360);
        g.dispose();
        try {
            File out = new File(path);
            out.getParentFile().mkdirs();
            javax.imageio.ImageIO.write(img, "png", out);
            shots.add(path);
        } catch (Exception e) {
            log("shot failed " + e.getMessage());
        }
        log("shot " + path);
    }
    @Implementation protected void nativeSetPlayerActive(boolean active, boolean isPlaying, double posSec, double durSec,
                                                         boolean showRestart, boolean showStutter, boolean stutterHasText) {
        playerActive = new Object[]{active, isPlaying, posSec, durSec, showRestart, showStutter, stutterHasText};
    }
    @Implementation protected void nativeSetSubtitleConfig(boolean enabled, int selectedTrack, float distance, float heightOffsetDeg,
                                                          float scale, float timeOffsetSec, int jobProgress, boolean aiReady,
                                                          int langMode, boolean effectiveEnglish, int style, int follow) {
        subtitleConfig = new Object[]{enabled, selectedTrack, distance, heightOffsetDeg, scale, timeOffsetSec,
            jobProgress, aiReady, langMode, effectiveEnglish, style, follow};
    }
    @Implementation protected void nativePushUiState(boolean connected, int pcState, int mediaViewMode, int hzMode,
                                                    String statusMsg, String rootsText, String root, String path,
                                                    String nowTitle, String entriesText, String recentText,
                                                    String partLabel, String diagLine,
                                                    String shortBadge, String pillText, String connInfo,
                                                    String subTracksText, String subJobMsg) {
        this.connected = connected; this.pcState = pcState; this.viewMode = mediaViewMode; this.uiHzMode = hzMode;
        this.status = statusMsg; this.roots = rootsText; this.root = root; this.path = path; this.nowTitle = nowTitle;
        this.entries = entriesText; this.recent = recentText; this.partLabel = partLabel; this.diagLine = diagLine;
        this.shortBadge = shortBadge; this.pillText = pillText; this.connInfo = connInfo;
        this.subTracks = subTracksText; this.subJobMsg = subJobMsg;
        pushes++;
        List<String> texts = new ArrayList<>();
        texts.add(statusMsg);
        texts.add(nowTitle);
        for (String line : rootsText.split("\n")) texts.add(field(line, 1));
        for (String line : entriesText.split("\n")) texts.add(field(line, 1));
        layOut(texts);
    }

    private static String field(String line, int i) {
        String[] f = line.split("\t", -1);
        return f.length > i ? f[i] : "";
    }

    /** Shapes each text, asks for its glyphs ahead, then draws and places them into atlas slots. */
    private void layOut(List<String> texts) {
        if (PrismText.atlasGeneration() != slotGeneration) {
            slots.clear();
            slotGeneration = PrismText.atlasGeneration();
            shelfX = shelfY = shelfH = 0;
        }
        double[] metrics = new double[6];
        List<int[]> shaped = new ArrayList<>();
        for (String t : texts) {
            if (t == null || t.isEmpty()) continue;
            PrismText.fontMetrics(TEXT_SIZE, 400, 0, metrics);
            double[] out = new double[t.length() * 4];
            int n = PrismText.shape(t, TEXT_SIZE, 400, 0, out);
            int[] keys = new int[n];
            int k = 0;
            for (int i = 0; i < n; i++) if (out[i * 4 + 3] >= 0) keys[k++] = (int) out[i * 4 + 3];
            shaped.add(java.util.Arrays.copyOf(keys, k));
        }
        // The next texts are drawn ahead on PrismText's threads while the first ones are placed.
        for (int i = 1; i < shaped.size(); i++) PrismText.ahead(shaped.get(i), shaped.get(i).length);
        double[] g = new double[7];
        for (int[] keys : shaped) {
            for (int key : keys) {
                glyphsLaidOut++;
                if (slots.containsKey(key)) continue;
                PrismText.glyph(key, g);
                int w = (int) Math.ceil(g[2] * SCALE), h = (int) Math.ceil(g[3] * SCALE);
                if (w <= 0 || h <= 0) { slots.put(key, new int[]{-1, -1}); continue; }
                if (shelfX + w > ATLAS) { shelfX = 0; shelfY += shelfH + 1; shelfH = 0; }
                if (shelfY + h > ATLAS) { shelfX = shelfY = shelfH = 0; slots.clear(); }
                int x = shelfX + (g[6] != 0 ? PrismText.COLOUR_U : 0);
                PrismText.glyphPut(key, x, shelfY);
                slots.put(key, new int[]{x, shelfY});
                shelfX += w + 1;
                shelfH = Math.max(shelfH, h);
                glyphsPlaced++;
            }
        }
        PrismText.flush();
    }
}
