/*
 * Runs the VR video player screen. It builds an ExoPlayer, loads the native library and keeps
 * library, playback and subtitle state, which it sends to native code as tab-separated text plus
 * scalar settings. Native callbacks and background work are posted to the main handler, and the
 * field updates there happen in posting order. Library listings come from the PC API client, a
 * local scanner on a single-thread pool and network sources. Each directory load carries a
 * sequence number so that stale replies are dropped. Two self-rescheduling runnables handle
 * progress saving, subtitle polling and per-frame cue refresh while a video is open.
 */
package dev.beldeza.prismvr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    static { System.loadLibrary("prismvr"); }
    private static final String TAG = "PrismMain";

    /**
     * Created in onCreate, then released and set to null in onDestroy. Many methods check it for
     * null because posted tasks can still run after it is released.
     */
    private ExoPlayer player;
    /**
     * The two loops, the native callbacks and the replies from background clients are all posted
     * here. The main looper therefore runs them one at a time in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaApiClient api = new MediaApiClient();
    /**
     * Receives buffering, dropped-frame, compositor-overrun, seek and rate events. Its evaluate()
     * method turns them into the short badge and pill text that go to the UI.
     */
    private final StutterDetector stutter = new StutterDetector();
    /**
     * Has one thread, so local scans run one after another in submission order. onDestroy stops it
     * with shutdownNow, which interrupts a scan that is still running.
     */
    private final ExecutorService localPool = Executors.newSingleThreadExecutor();
    private SharedPreferences uiPrefs;
    /**
     * Kept as a field so startPlayback can set per-root auth headers as default request properties
     * before each playlist is built. Every HTTP load the player makes goes through this one
     * factory.
     */
    private DefaultHttpDataSource.Factory httpDataSourceFactory;
    private SubtitleManager subManager;
    private SubtitleRenderer subRenderer;
    private NetworkSourceManager netSources;

    // Backend state
    private boolean pcServerOnline = false;
    /**
     * Starts as SEARCHING. connectServer sets it back to 2 on every attempt, then to 0 or 1 when
     * the ping reply comes in.
     */
    private int pcConnState = 2; // 0=ERROR, 1=CONNECTED, 2=SEARCHING
    private String pcServerName = "";
    private String pcServerUrl = "";
    /**
     * The default "udp" is shown by localizedConnMethod as the auto-discovery label.
     */
    private String pcConnMethod = "udp";
    private int pcPingMs = 0;
    private String pcConnError = "";

    // Library state
    private static final String ALL_ROOT_ID = "all";
    private static final String RECENT_ROOT_ID = "recent";
    private static final String SETTINGS_ROOT_ID = "settings";
    /**
     * Each loadDirectory call increments this. Async listing callbacks compare their captured
     * value with it and drop the reply if a newer load has started since.
     */
    private long loadSeq = 0;
    private String statusMsg = "";
    /**
     * The tab list shown in the UI. rebuildRoots replaces it as a whole rather than changing it in
     * place.
     */
    private java.util.List<MediaApiClient.RootInfo> roots = new ArrayList<>();
    /**
     * The roots exactly as the server reports them. This includes a "local" fallback root, which
     * rebuildRoots and the All count both skip.
     */
    private java.util.List<MediaApiClient.RootInfo> pcRoots = new ArrayList<>();
    private String curRoot = ALL_ROOT_ID;
    private String curPath = "";
    /**
     * 0 means a flat listing of a whole root and 1 means folder navigation. loadDirectory asks the
     * server for a flat list only when this is 0 and the path is empty.
     */
    private int curViewMode = 0;
    /**
     * Holds what the grid shows. It can point to the same list object as localEntries or
     * allRecentEntries, so these lists are replaced with new lists rather than changed in place.
     */
    private java.util.List<MediaApiClient.MediaEntry> curEntries = new ArrayList<>();
    private java.util.List<MediaApiClient.MediaEntry> pcAllEntries = new ArrayList<>();
    private java.util.List<MediaApiClient.MediaEntry> localEntries = new ArrayList<>();
    /**
     * The first three items of allRecentEntries, sent to the UI as a separate short list.
     */
    private java.util.List<MediaApiClient.MediaEntry> recentEntries = new ArrayList<>();
    /**
     * Local recent items first, then PC recent items, up to 24 in total; mergeRecentEntries
     * rebuilds it.
     */
    private java.util.List<MediaApiClient.MediaEntry> allRecentEntries = new ArrayList<>();
    private java.util.List<MediaApiClient.MediaEntry> pcRecentEntries = new ArrayList<>();
    /**
     * Maps "rootId/relPath" to the last entry seen with that key. This lets startPlayback recover
     * size, duration, parts and progress from a UI command that carries only root and path. Every
     * listing path adds entries and nothing removes them, so a later listing overwrites an earlier
     * entry with the same key.
     */
    private final java.util.Map<String, MediaApiClient.MediaEntry> entryIndex = new java.util.HashMap<>();
    /**
     * Serialized lists that pushAllUiState reuses until listCacheDirty is set. The no-argument
     * pushAllUiState sets the flag, while pushRuntimeSnapshot's frequent pushes reuse the cached
     * text.
     */
    private String cachedRootsText = "";
    private String cachedEntriesText = "";
    private String cachedRecentText = "";
    private boolean listCacheDirty = true;

    /**
     * A debounced rescan scheduled 350 ms after the scanner reports thumbnail progress. Its
     * showInGrid flag is true only while the local or All root is open.
     */
    private final Runnable localThumbRefresh = () -> refreshLocalVideos("local".equals(curRoot) || ALL_ROOT_ID.equals(curRoot));

    // Player state
    private MediaApiClient.MediaEntry activeEntry = null;
    /**
     * Kept so that a surface created before playback starts can be attached when startPlayback
     * sets up a new playlist.
     */
    private Surface videoSurface;
    private boolean inPlayer = false;
    private boolean wasPlayingBeforePause = false;
    /**
     * Projection 0 is flat, 1 is 180° and 2 is 360°. Stereo 0 is mono, 1 is side-by-side and 2 is
     * top-bottom. These match parseProjectionCode.
     */
    private int curProj = 1, curStereo = 1;
    /**
     * While curProjAuto is true, each video size change re-derives the projection from the entry's
     * code and the decoded size. A manual choice turns it off, and saveCurrentProgress then stores
     * that choice.
     */
    private boolean curProjAuto = true, curSwapEyes = false, curForceMono = false;
    private float curPitch = 0.0f, curDistance = 2.4f;
    private int curHzMode = 0;
    /**
     * onActualHzChanged writes this directly without posting, so the field is volatile.
     * buildDiagLine and the status log read it.
     */
    private volatile int actualHz = 90;
    private int curLangMode = 0; // 0=auto, 1=zh, 2=en
    private boolean curSubEnabled = true;
    /**
     * UI commands clamp these on change. Subtitle distance is kept to 1.2–4.5, height to −30–10°,
     * scale to 0.7–1.5 and offset to −5–5 s. Values read from prefs in onCreate are used as
     * stored.
     */
    private float curSubDist = 2.2f;
    private float curSubHeightDeg = -16f;
    private float curSubScale = 1.0f;
    private float curSubOffsetSec = 0.0f;
    /**
     * Clamped to 0–2 both when loaded and when set, and included in the render key so that a style
     * change redraws the current cue.
     */
    private int curSubStyle = 0;
    private int curSubFollow = 1;
    /**
     * The style and cue text of the bitmap now on screen. An empty value means nothing is shown,
     * so clearing is skipped, and setting it back to empty forces the next frame to re-render.
     */
    private String lastRenderedSubKey = "";
    /**
     * The playlist index whose subtitles are loaded. It is set to −1 when playback stops.
     */
    private int lastSubPartIdx = -1;
    private long lastSubPollMs = 0;
    /**
     * An elapsed-realtime deadline for the restart hint after a resumed start. The value 0 hides
     * the hint.
     */
    private long restartHintUntilMs = 0;
    private long lastProgressSaveMs = 0;
    /**
     * Stays at 60 until the decoder reports a frame rate above 1 for the current format.
     */
    private float videoFps = 60f;
    /**
     * Estimated first from file size and duration in startPlayback, then replaced by the bitrate
     * in the format when the decoder reports one.
     */
    private int videoBitrateMbps = 0;
    private int netBandwidthMbps = 0;
    private long totalDroppedFrames = 0;

    // Sync/poll loop — fast path while playing
    private final Runnable syncLoop = new Runnable() {
        // Reschedules itself until onDestroy removes it: every 500 ms in the player and every 1000
        // ms outside it. While playing, each tick refreshes native runtime state, saves progress
        // at most every 5 s and lets the subtitle manager poll at most every 2.5 s.
        @Override public void run() {
            if (inPlayer && player != null) {
                pushRuntimeSnapshot();
                long now = SystemClock.elapsedRealtime();
                // lastProgressSaveMs starts at 0 and is not reset per video, so the first tick
                // after launch saves at once.
                if (now - lastProgressSaveMs > 5000 && activeEntry != null) {
                    saveCurrentProgress();
                    lastProgressSaveMs = now;
                }
                if (now - lastSubPollMs > 2500 && subManager != null) {
                    lastSubPollMs = now;
                    subManager.pollIfNeeded();
                }
            }
            // Rescheduled even outside the player, so the loop keeps running for the life of the
            // activity.
            mainHandler.postDelayed(this, inPlayer ? 500 : 1000);
        }
    };

    // Subtitle tick loop — polls the active cue frequently while in the player.
    private final Runnable subTickLoop = new Runnable() {
        // Runs about every 60 ms (roughly 16 times a second) while in the player, so cue changes
        // appear quickly, and every 300 ms otherwise. updateActiveSubtitleFrame returns early when
        // the cue has not changed, which keeps the fast rate cheap.
        @Override public void run() {
            if (inPlayer && player != null && subManager != null) {
                updateActiveSubtitleFrame();
                mainHandler.postDelayed(this, 60);
            } else {
                mainHandler.postDelayed(this, 300);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the activity is in front, including during long playback
        // with no input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Load persisted UI state
        uiPrefs = getSharedPreferences("prism_ui_prefs", MODE_PRIVATE);
        curHzMode = uiPrefs.getInt("hz_mode", 0);
        curForceMono = uiPrefs.getBoolean("force_mono", false);
        curPitch = uiPrefs.getFloat("pitch_deg", 0.0f);
        curDistance = uiPrefs.getFloat("distance_m", 2.4f);
        curLangMode = uiPrefs.getInt("ui_lang", 0);
        curSubEnabled = uiPrefs.getBoolean("sub_enabled", true);
        curSubDist = uiPrefs.getFloat("sub_dist_v2", 2.2f);
        curSubHeightDeg = uiPrefs.getFloat("sub_height_deg", -16f);
        curSubScale = uiPrefs.getFloat("sub_scale", 1.0f);
        curSubOffsetSec = uiPrefs.getFloat("sub_offset_sec", 0f);
        curSubStyle = Math.max(0, Math.min(2, uiPrefs.getInt("sub_style", 0)));
        // Any stored non-zero value becomes 1, so the follow flag sent to native code is only ever
        // 0 or 1.
        curSubFollow = uiPrefs.getInt("sub_follow", 1) != 0 ? 1 : 0;

        subRenderer = new SubtitleRenderer();
        // The manager's change callback is posted to the main handler before it re-sends subtitle
        // config, refreshes the UI and redraws the current cue.
        subManager = new SubtitleManager(api, () -> mainHandler.post(() -> {
            pushSubtitleConfig();
            pushAllUiState();
            updateActiveSubtitleFrame();
        }));
        // Network sources are created before rebuildRoots so their tabs are included in the first
        // root list.
        netSources = new NetworkSourceManager(this);
        api.init(this);
        localScanner = new LocalMediaScanner(this);
        rebuildRoots();

        ensureVideoPermission();

        // Tuned LoadControl
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(8000, 20000, 1500, 3000)
            .setTargetBufferBytes(160 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build();

        // Follows redirects between http and https, and gives up after 10 s of connecting or 20 s
        // without read progress.
        httpDataSourceFactory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(20000);
        // DefaultDataSource serves file and content URIs for local entries itself and passes
        // http(s) URIs to the HTTP factory above.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);

        player = new ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
            .build();

        // Seeks snap to the nearest keyframe, which is faster on large files but not frame-exact.
        player.setSeekParameters(androidx.media3.exoplayer.SeekParameters.CLOSEST_SYNC);

        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                Log.i(TAG, "videoSize=" + videoSize.width + "x" + videoSize.height
                    + " proj=" + curProj + " stereo=" + curStereo);
                // Zero sizes, reported while no video size is known, are ignored so native code
                // keeps the last real size.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    nativeSetVideoSize(videoSize.width, videoSize.height);
                    // Re-runs auto detection with the decoded size, since entry metadata may have
                    // no width or height and the 2:1 heuristic needs them.
                    if (curProjAuto && activeEntry != null) {
                        applyAutoProjection(activeEntry, videoSize.width, videoSize.height);
                    }
                }
            }
            @Override public void onPlaybackStateChanged(int playbackState) {
                Log.i(TAG, "playbackState=" + playbackState
                    + " playing=" + player.getPlayWhenReady()
                    + " pos=" + Math.round(getTotalPositionSec()) + "s");
                long now = SystemClock.elapsedRealtime();
                // Tells the detector when buffering starts and stops, with a timestamp so it can
                // measure how long stalls last.
                stutter.onBufferingChanged(playbackState == Player.STATE_BUFFERING, now);
                pushRuntimeSnapshot();
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                Log.i(TAG, "isPlaying=" + isPlaying
                    + " pos=" + Math.round(getTotalPositionSec()) + "s");
                pushRuntimeSnapshot();
            }
            // Fires when a multi-part entry moves to another part, either by itself or because a
            // seek crossed parts. Subtitles are loaded per part, so a changed index clears the cue
            // on screen and loads the new part's tracks.
            @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                if (!inPlayer || activeEntry == null || player == null) return;
                int idx = player.getCurrentMediaItemIndex();
                // startPlayback and loadSubtitlesForCurrentPart record the index, so a transition
                // to the part already loaded does not trigger a second load.
                if (idx != lastSubPartIdx) {
                    lastSubPartIdx = idx;
                    clearSubtitleDisplay();
                    loadSubtitlesForCurrentPart();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "ExoPlayer error: " + error.getMessage(), error);
                // Only the status line changes here. The player is left as it is, and inPlayer
                // stays true.
                statusMsg = (isEnglishUi() ? "Playback failed: " : "播放失败: ") + error.getMessage();
                pushAllUiState();
            }
        });

        player.addAnalyticsListener(new androidx.media3.exoplayer.analytics.AnalyticsListener() {
            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                // Adds to a running total that startPlayback resets to 0 for each new video.
                totalDroppedFrames += droppedFrames;
                Log.i(TAG, "droppedFrames+=" + droppedFrames + " total=" + totalDroppedFrames
                    + " in " + elapsedMs + "ms");
                stutter.onDroppedFrames(droppedFrames, SystemClock.elapsedRealtime());
            }
            @Override
            public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
                if (bitrateEstimate > 0) {
                    // Converts bits per second to rounded Mbps, so an estimate of 45,600,000
                    // becomes 46. Non-positive estimates are ignored so the last good figure
                    // stays.
                    netBandwidthMbps = (int) Math.round(bitrateEstimate / 1_000_000.0);
                    stutter.updateRates(videoBitrateMbps, netBandwidthMbps);
                }
            }
            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, androidx.media3.common.Format format,
                                                   androidx.media3.exoplayer.DecoderReuseEvaluation eval) {
                Log.i(TAG, "videoFormat mime=" + format.sampleMimeType
                    + " " + format.width + "x" + format.height
                    + " fps=" + format.frameRate + " br=" + format.bitrate);
                // A frame rate of 1 or less (unset formats report a negative value) leaves the
                // previous figure in place.
                if (format.frameRate > 1f) {
                    videoFps = format.frameRate;
                    nativeSetVideoFps(videoFps);
                }
                if (format.bitrate > 0) {
                    videoBitrateMbps = (int) Math.round(format.bitrate / 1_000_000.0);
                    boolean isLocal = activeEntry != null && "local".equals(activeEntry.rootId);
                    // For local files the network rate is given as 9999 Mbps, so that to the
                    // detector bandwidth always looks ample compared with the file bitrate.
                    stutter.updateRates(videoBitrateMbps, isLocal ? 9999 : netBandwidthMbps);
                }
            }
        });

        // Native code starts first, then receives the saved hz mode and the initial playback and
        // subtitle configs.
        nativeStart(this);
        nativeSetHzMode(curHzMode);
        pushPlaybackConfig();
        pushSubtitleConfig();

        // Scan local videos + PC server in background
        refreshLocalVideos(false);
        connectServer(false);
        // LAN DLNA discovery in background
        netSources.discoverDlna(() -> mainHandler.post(() -> { rebuildRoots(); pushAllUiState(); }));

        // Starts both loops. They reschedule themselves until onDestroy removes them.
        mainHandler.post(syncLoop);
        mainHandler.post(subTickLoop);
        // A malformed number in a debug extra throws NumberFormatException. It is logged here
        // instead of ending onCreate.
        try { handleShotIntent(getIntent()); } catch (NumberFormatException e) { Log.w(TAG, "debug intent: " + e.getMessage()); }
    }

    private void ensureVideoPermission() {
        // Android 13 (API 33) and later use the video-specific media permission. Older versions
        // need general external storage read access.
        String perm = Build.VERSION.SDK_INT >= 33
            ? android.Manifest.permission.READ_MEDIA_VIDEO
            : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ perm }, 1001);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code used in ensureVideoPermission. It rescans after any answer,
        // granted or not, because a fresh grant makes the earlier scan out of date.
        if (requestCode == 1001) {
            refreshLocalVideos("local".equals(curRoot));
        }
    }

    // Debug tooling
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Debug intents sent to the running activity go through the same handler as the launch
        // intent.
        try { handleShotIntent(intent); } catch (NumberFormatException e) { Log.w(TAG, "debug intent: " + e.getMessage()); }
    }

    /**
     * Reads the "sim" extra as "op:arg:arg" text, for example "tap:0.5:0.3" becomes
     * nativeSimInput(1, 1, 0.5, 0.3, 0.12). It can also request a UI screenshot through "shot".
     * Ops that need arguments check the split length and do nothing when arguments are missing.
     */
    private void handleShotIntent(Intent intent) {
        // The activity is exported, so debug extras act only in a debuggable build.
        if (intent == null || (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        String sim = intent.getStringExtra("sim");
        if (sim != null && !sim.isEmpty()) {
            String[] p = sim.split(":");
            String op = p[0];
            if ("tap".equals(op) && p.length >= 3) {
                nativeSimInput(1, 1, Float.parseFloat(p[1]), Float.parseFloat(p[2]), 0.12f);
            } else if ("grip".equals(op) && p.length >= 3) {
                nativeSimInput(2, 1, Float.parseFloat(p[1]), Float.parseFloat(p[2]), 0.35f);
            } else if ("primary".equals(op)) {
                // Defaults to hand 1 when no hand is given. sec_long below defaults to hand 0
                // instead.
                int hand = p.length >= 2 ? Integer.parseInt(p[1]) : 1;
                nativeSimInput(3, hand, 0f, 0f, 0.10f);
            } else if ("sec_short".equals(op)) {
                int hand = p.length >= 2 ? Integer.parseInt(p[1]) : 1;
                nativeSimInput(4, hand, 0f, 0f, 0.12f);
            } else if ("sec_long".equals(op)) {
                int hand = p.length >= 2 ? Integer.parseInt(p[1]) : 0;
                nativeSimInput(4, hand, 0f, 0f, 0.95f);
            } else if ("menu".equals(op)) {
                nativeSimInput(5, 0, 0f, 0f, 0.12f);
            } else if ("stick_tap".equals(op) && p.length >= 2) {
                nativeSimInput(6, 1, Float.parseFloat(p[1]), 0f, 0.12f);
            } else if ("stick_hold".equals(op) && p.length >= 2) {
                nativeSimInput(6, 0, Float.parseFloat(p[1]), 0f, 0.85f);
            } else if ("stick_y".equals(op) && p.length >= 2) {
                nativeSimInput(6, 1, 0f, Float.parseFloat(p[1]), 0.35f);
            } else if ("recenter".equals(op)) {
                nativeSimInput(7, 1, 0f, 0f, 0.75f);
            } else if ("trig_off".equals(op)) {
                nativeSimInput(8, 1, 0f, 0f, 0.12f);
            } else if ("open_local".equals(op)) {
                curRoot = "local";
                curPath = "";
                loadDirectory(curRoot, curPath);
            } else if ("open_root".equals(op) && p.length >= 2) {
                curRoot = p[1];
                curPath = "";
                loadDirectory(curRoot, curPath);
            } else if ("set_view_mode".equals(op) && p.length >= 2) {
                // Any non-zero value selects folder mode, and switching to flat also clears the
                // path, the same as UI command 17.
                curViewMode = Integer.parseInt(p[1]) == 0 ? 0 : 1;
                if (curViewMode == 0) curPath = "";
                loadDirectory(curRoot, curPath);
            } else if ("open_dir".equals(op) && p.length >= 2) {
                int idx = Integer.parseInt(p[1]);
                // Indexes into the grid now on screen. Out-of-range indices and file entries are
                // ignored here, and play_idx below likewise ignores folders.
                if (idx >= 0 && idx < curEntries.size() && curEntries.get(idx).isDir) {
                    curPath = curEntries.get(idx).relPath;
                    loadDirectory(curRoot, curPath);
                }
            } else if ("play_idx".equals(op) && p.length >= 2) {
                int idx = Integer.parseInt(p[1]);
                if (idx >= 0 && idx < curEntries.size() && !curEntries.get(idx).isDir) {
                    MediaApiClient.MediaEntry e = curEntries.get(idx);
                    // Derives projection and stereo from the entry's code and size, the same way
                    // the grid badges are computed.
                    int[] ps = parseProjectionCode(e.projection, e.width, e.height);
                    startPlayback(e.rootId, e.relPath, e.name, ps[0], ps[1], 0);
                }
            } else if ("seek_abs".equals(op) && p.length >= 2) {
                seekAbsolute(Double.parseDouble(p[1]));
            } else if ("play_local".equals(op) && p.length >= 2) {
                int idx = Integer.parseInt(p[1]);
                if (idx >= 0 && idx < localEntries.size()) {
                    MediaApiClient.MediaEntry e = localEntries.get(idx);
                    int[] ps = parseProjectionCode(e.projection, e.width, e.height);
                    startPlayback(e.rootId, e.relPath, e.name, ps[0], ps[1], 0);
                }
            } else if ("set_mode".equals(op) && p.length >= 3) {
                curProjAuto = false;
                curProj = Integer.parseInt(p[1]);
                curStereo = Integer.parseInt(p[2]);
                pushPlaybackConfig();
                pushAllUiState();
            } else if ("set_swap".equals(op) && p.length >= 2) {
                curSwapEyes = Integer.parseInt(p[1]) != 0;
                pushPlaybackConfig();
                pushAllUiState();
            } else if ("set_mono".equals(op) && p.length >= 2) {
                curForceMono = Integer.parseInt(p[1]) != 0;
                pushPlaybackConfig();
                pushAllUiState();
            } else if ("set_dist".equals(op) && p.length >= 2) {
                // Clamped to the same 1.0–4.5 range the controller distance action uses, then
                // saved and pushed.
                curDistance = Math.max(1.0f, Math.min(4.5f, Float.parseFloat(p[1])));
                saveUiPrefs();
                pushPlaybackConfig();
                pushAllUiState();
            } else if ("set_lang".equals(op) && p.length >= 2) {
                curLangMode = Integer.parseInt(p[1]);
                saveUiPrefs();
                rebuildRoots();
                pushSubtitleConfig();
                pushAllUiState();
            } else if ("sub_gen".equals(op)) {
                if (inPlayer && player != null && subManager != null) {
                    subManager.triggerGenerate(Math.max(0, player.getCurrentPosition()));
                }
            } else if ("scan_dlna".equals(op)) {
                if (netSources != null) netSources.discoverDlna(() -> mainHandler.post(() -> { rebuildRoots(); pushAllUiState(); }));
            } else if ("add_net".equals(op) && p.length >= 2) {
                // Splits the text after the "add_net:" prefix on "|". The limit −1 keeps trailing
                // empty fields, so "a|b|c|" gives four fields with an empty share. Kind, label and
                // host are required; share, user, password and key are optional in that order.
                String[] f = sim.substring("add_net:".length()).split("\\|", -1);
                if (f.length >= 3 && netSources != null) {
                    NetworkSource ns = new NetworkSource();
                    // Lower-cased with Locale.US so the kind string does not depend on the device
                    // locale.
                    ns.kind = f[0].toLowerCase(java.util.Locale.US);
                    ns.label = f[1]; ns.host = f[2];
                    if (f.length >= 4) ns.share = f[3];
                    if (f.length >= 5) ns.username = f[4];
                    if (f.length >= 6) ns.password = f[5];
                    if (f.length >= 7) ns.apiKey = f[6];
                    netSources.addOrReplace(ns);
                    rebuildRoots(); pushAllUiState();
                }
            } else if ("status".equals(op)) {
                // Writes one log line of current player, library and diagnostic state.
                Log.i(TAG, "STATUS inPlayer=" + inPlayer
                    + " playing=" + (player != null && player.getPlayWhenReady())
                    + " pos=" + Math.round(getTotalPositionSec()) + "/" + Math.round(getTotalDurationSec())
                    + " part=" + (player != null ? player.getCurrentMediaItemIndex()+1 : 0) + "/" + (activeEntry != null ? activeEntry.parts : 0)
                    + " proj=" + curProj + "/" + curStereo
                    + " swap=" + curSwapEyes + " hz=" + actualHz
                    + " fps=" + videoFps + " drops=" + totalDroppedFrames
                    + " diag=" + buildDiagLine()
                    + " curRoot=" + curRoot + " localCount=" + localEntries.size()
                    + " recentCount=" + recentEntries.size()
                    + " entriesCount=" + curEntries.size());
            }
        }
        // The output path must resolve to a location inside the app's external files directory. A
        // shot_name whose canonical path falls outside it, for example through "..", is dropped,
        // as is any path that fails to resolve.
        if (intent.getBooleanExtra("shot", false)) {
            File dir = getExternalFilesDir(null);
            if (dir != null) {
                String name = intent.getStringExtra("shot_name");
                if (name == null || name.isEmpty()) name = "ui_shot.png";
                File out = new File(dir, name);
                try {
                    String base = dir.getCanonicalPath() + File.separator;
                    if (!out.getCanonicalPath().startsWith(base)) return;
                } catch (java.io.IOException e) {
                    return;
                }
                // The screenshot is requested from native code on the main handler 400 ms later.
                mainHandler.postDelayed(() -> nativeRequestUiShot(out.getAbsolutePath()), 400);
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (inPlayer && player != null) {
            // Records whether playback was running, so onResume restarts only a video that was
            // playing before the pause.
            wasPlayingBeforePause = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
            // Saves the position now because the process may be stopped while paused.
            saveCurrentProgress();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag is cleared before resuming, so a later resume without a new pause does nothing.
        if (inPlayer && player != null && wasPlayingBeforePause) {
            wasPlayingBeforePause = false;
            player.setPlayWhenReady(true);
            pushRuntimeSnapshot();
        }
    }

    @Override protected void onDestroy() {
        // The loops are removed first so no tick runs against the player released below. Progress
        // is saved while the player still exists, because saveCurrentProgress needs it. Native
        // code stops before the player is released.
        mainHandler.removeCallbacks(syncLoop);
        mainHandler.removeCallbacks(subTickLoop);
        mainHandler.removeCallbacks(localThumbRefresh);
        saveCurrentProgress();
        if (netSources != null) netSources.shutdown();
        nativeStop();
        if (player != null) { player.release(); player = null; }
        api.shutdown();
        if (localScanner != null) localScanner.shutdown();
        localPool.shutdownNow();
        super.onDestroy();
    }

    // Surface callbacks
    public void onVideoSurfaceCreated(Surface surface) {
        // ExoPlayer must be used on the thread that owns it (the main looper here), so surface
        // changes from native code are posted there.
        mainHandler.post(() -> {
            videoSurface = surface;
            if (player != null) player.setVideoSurface(surface);
        });
    }
    public void onVideoSurfaceDestroyed() {
        mainHandler.post(() -> {
            videoSurface = null;
            if (player != null) player.setVideoSurface(null);
        });
    }
    /**
     * Written directly rather than posted; the field is volatile for that reason.
     */
    public void onActualHzChanged(int hz) { actualHz = hz; }
    public void onCompositorOverrun(int count) {
        stutter.onCompositorOverruns(count, SystemClock.elapsedRealtime());
    }

    // UI command handling

    public void onUiCommand(final int kind, final int a, final double b, final String root, final String path, final String title) {
        // Native UI events are posted onto the main thread so handleUiCommand runs in order with
        // the library and player state it changes.
        mainHandler.post(() -> handleUiCommand(kind, a, b, root, path, title));
    }

    // Controller actions, handled on the main thread
    public void onControllerAction(final int kind, final double arg) {
        // Controller actions map to the same helpers as the UI commands. Kind 21 stores pitch
        // without saving it. Kind 22 clamps distance to 1–4.5 and saves it.
        mainHandler.post(() -> {
            if      (kind == 1) togglePlay();
            else if (kind == 2) seekAbsolute(arg);
            else if (kind == 3) seekRelative(arg);
            else if (kind == 4) stopPlaybackToLibrary();
            else if (kind == 20) navigateUpInLibrary();
            else if (kind == 21) { curPitch = (float) arg; }
            else if (kind == 22) { curDistance = Math.max(1f, Math.min(4.5f, (float) arg)); saveUiPrefs(); }
        });
    }

    private void handleUiCommand(final int kind, final int a, final double b, final String root, final String path, final String title) {
        // The argument a packs projection × 16 + stereo. For example, a = 33 gives projection 2
        // (360°) and stereo 1 (side-by-side). The argument b is the resume position in seconds.
        if      (kind == 100) startPlayback(root, path, title, a / 16, a % 16,  b);
        else if (kind == 101) {
            // An empty root keeps the current root. A non-empty path switches to folder mode. An
            // empty path on any pseudo-root switches to flat mode. A PC root with an empty path
            // keeps the current mode.
            String nextRoot = (root == null || root.isEmpty()) ? curRoot : root;
            String nextPath = path == null ? "" : path;
            if (!nextPath.isEmpty()) {
                curViewMode = 1;
            } else if (ALL_ROOT_ID.equals(nextRoot) || RECENT_ROOT_ID.equals(nextRoot)
                    || "local".equals(nextRoot) || SETTINGS_ROOT_ID.equals(nextRoot)) {
                curViewMode = 0;
            }
            curRoot = nextRoot;
            curPath = nextPath;
            loadDirectory(curRoot, curPath);
        }
        else if (kind == 1)   togglePlay();
        else if (kind == 2)   seekAbsolute(b);
        else if (kind == 3)   seekRelative(b);
        else if (kind == 4)   stopPlaybackToLibrary();
        else if (kind == 5)   {
            // A negative a switches back to auto detection using the entry's metadata size.
            // Otherwise the packed code is unpacked as for kind 100 and saved with progress, so
            // the manual choice is remembered.
            if (a < 0) { curProjAuto = true; if (activeEntry != null) applyAutoProjection(activeEntry, activeEntry.width, activeEntry.height); }
            else { curProjAuto = false; curProj = a / 16; curStereo = a % 16; pushPlaybackConfig(); saveCurrentProgress(); }
        }
        else if (kind == 6)   {
            // Distance and pitch are saved and re-sent, then the UI state is pushed so it shows
            // the new value.
            curDistance = (float) b; saveUiPrefs(); pushPlaybackConfig();
            pushAllUiState();
        }
        else if (kind == 7)   {
            curPitch = (float) b; saveUiPrefs(); pushPlaybackConfig();
            pushAllUiState();
        }
        else if (kind == 8)   { curSwapEyes = a != 0; pushPlaybackConfig(); }
        else if (kind == 9)   nativeRecenter();
        // kind == 10 sets the hz mode.
        else if (kind == 10)  { curHzMode = (int) Math.round(b); saveUiPrefs(); nativeSetHzMode(curHzMode); pushAllUiState(); }
        else if (kind == 11)  nativeHideHud();
        else if (kind == 12)  connectServer(true);
        else if (kind == 13)  { restartHintUntilMs = 0; seekAbsolute(0); }
        else if (kind == 14)  { if (player != null && player.hasNextMediaItem()) player.seekToNextMediaItem(); }
        else if (kind == 15)  nativeSetPopover(a != 0);
        else if (kind == 16)  { curForceMono = a != 0; saveUiPrefs(); pushPlaybackConfig(); pushAllUiState(); }
        else if (kind == 17)  {
            // Any non-zero a selects folder mode. Flat mode clears the path so the whole root is
            // listed.
            curViewMode = (a != 0) ? 1 : 0;
            if (curViewMode == 0) curPath = "";
            loadDirectory(curRoot, curPath);
        }
        else if (kind == 18)  {
            // A full refresh: a local rescan plus a reconnect that does not force discovery.
            refreshLocalVideos(false);
            connectServer(false);
        }
        else if (kind == 19)  { refreshLocalVideos("local".equals(curRoot)); }
        else if (kind == 20) {
            // The mode is clamped to 0–2. Root labels are localized, so the roots are rebuilt
            // before the UI is pushed.
            curLangMode = Math.max(0, Math.min(2, a));
            saveUiPrefs();
            rebuildRoots();
            pushSubtitleConfig();
            pushAllUiState();
        }
        else if (kind == 21) {
            // When disabled, the cue on screen is cleared at once. updateActiveSubtitleFrame then
            // finds the flag off and leaves the display empty.
            curSubEnabled = a != 0;
            saveUiPrefs();
            if (!curSubEnabled) clearSubtitleDisplay();
            pushSubtitleConfig();
            pushAllUiState();
            updateActiveSubtitleFrame();
        }
        else if (kind == 22) {
            if (subManager != null) {
                // The cue on screen is cleared before switching tracks, so a cue from the old
                // track is not left showing.
                clearSubtitleDisplay();
                subManager.selectTrack(a);
            }
        }
        else if (kind == 23) {
            // Requesting generation also turns subtitles on, so the generated cues are shown
            // without a separate toggle. The current position is passed, floored at 0.
            if (inPlayer && player != null && subManager != null) {
                curSubEnabled = true;
                saveUiPrefs();
                pushSubtitleConfig();
                subManager.triggerGenerate(Math.max(0, player.getCurrentPosition()));
            }
        }
        else if (kind == 24) {
            // Stops a generation job if one is running; nothing else changes.
            if (subManager != null) subManager.cancelGenerate();
        }
        else if (kind == 25) {
            curSubDist = (float) Math.max(1.2, Math.min(4.5, b));
            saveUiPrefs();
            pushSubtitleConfig();
        }
        else if (kind == 26) {
            curSubHeightDeg = (float) Math.max(-30, Math.min(10, b));
            saveUiPrefs();
            pushSubtitleConfig();
        }
        else if (kind == 27) {
            curSubScale = (float) Math.max(0.7, Math.min(1.5, b));
            saveUiPrefs();
            pushSubtitleConfig();
        }
        else if (kind == 28) {
            curSubOffsetSec = (float) Math.max(-5.0, Math.min(5.0, b));
            saveUiPrefs();
            pushSubtitleConfig();
            updateActiveSubtitleFrame();
        }
        else if (kind == 29) {
            if (netSources != null) netSources.discoverDlna(() -> mainHandler.post(() -> { rebuildRoots(); pushAllUiState(); }));
        }
        else if (kind == 30) {
            curSubStyle = Math.max(0, Math.min(2, a));
            saveUiPrefs();
            pushSubtitleConfig();
            // Resetting the key forces the current cue to be drawn again in the new style even
            // though its text has not changed.
            lastRenderedSubKey = "";
            updateActiveSubtitleFrame();
        }
        else if (kind == 31) {
            curSubFollow = a != 0 ? 1 : 0;
            saveUiPrefs();
            pushSubtitleConfig();
        }
    }

    private boolean isEnglishUi() {
        // Mode 1 forces Chinese and mode 2 forces English. Auto (0) uses English unless the device
        // language starts with "zh", so zh-TW gives Chinese and fr gives English.
        if (curLangMode == 1) return false;
        if (curLangMode == 2) return true;
        String lang = java.util.Locale.getDefault().getLanguage();
        return lang == null || !lang.toLowerCase(java.util.Locale.US).startsWith("zh");
    }

    private void pushSubtitleConfig() {
        // Without a subtitle manager, −1 is sent for both the track and the job progress.
        int trackIdx = subManager != null ? subManager.getSelectedTrackIdx() : -1;
        int jobProg = subManager != null ? subManager.getJobProgress() : -1;
        boolean aiReady = subManager != null && subManager.isAiReady();
        nativeSetSubtitleConfig(curSubEnabled, trackIdx, curSubDist, curSubHeightDeg, curSubScale, curSubOffsetSec, jobProg, aiReady, curLangMode, isEnglishUi(), curSubStyle, curSubFollow);
    }

    private void clearSubtitleDisplay() {
        lastRenderedSubKey = "";
        // Passes a null bitmap with visible set to false to hide the subtitle layer.
        nativeUpdateSubtitleBitmap(null, 0, 0, false);
    }

    private String getCurrentPartRelPath() {
        // Returns an empty string with no active entry. It falls back to the entry's own relPath
        // when there are no part paths or the player index lies outside them.
        if (activeEntry == null) return "";
        int idx = player != null ? player.getCurrentMediaItemIndex() : 0;
        if (activeEntry.partPaths != null && idx >= 0 && idx < activeEntry.partPaths.size()) return activeEntry.partPaths.get(idx);
        return activeEntry.relPath != null ? activeEntry.relPath : "";
    }

    private void loadSubtitlesForCurrentPart() {
        if (subManager == null || activeEntry == null || !inPlayer) return;
        int idx = player != null ? player.getCurrentMediaItemIndex() : 0;
        // Records the index so that onMediaItemTransition does not reload the same part.
        lastSubPartIdx = idx;
        subManager.loadForPart(activeEntry.rootId, getCurrentPartRelPath(), idx);
    }

    private void updateActiveSubtitleFrame() {
        // Every early return clears any cue still on screen, so leaving the player or turning
        // subtitles off hides it.
        if (!inPlayer || player == null || subManager == null || subRenderer == null || !curSubEnabled) {
            if (!lastRenderedSubKey.isEmpty()) clearSubtitleDisplay();
            return;
        }
        // The offset shifts the lookup time. At 10,000 ms with an offset of −1.5 s, the cue at
        // 8,500 ms is shown, so the text appears later than in the file.
        long posMs = Math.max(0, player.getCurrentPosition()) + Math.round(curSubOffsetSec * 1000.0);
        SubtitleManager.SubCue cue = subManager.findCueAt(posMs);
        if (cue == null) {
            if (!lastRenderedSubKey.isEmpty()) clearSubtitleDisplay();
            return;
        }
        String key = curSubStyle + "\n" + cue.text + "\n" + cue.subText;
        // The key includes the style and both text lines, so a repeat of the same cue at the same
        // style skips the render and native upload.
        if (key.equals(lastRenderedSubKey)) return;
        lastRenderedSubKey = key;
        byte[] rgba = subRenderer.render(cue.text, cue.subText, curSubStyle);
        // If rendering returns null, the layer is hidden instead of showing a stale bitmap.
        if (rgba != null) nativeUpdateSubtitleBitmap(rgba, SubtitleRenderer.WIDTH, SubtitleRenderer.HEIGHT, true);
        else nativeUpdateSubtitleBitmap(null, 0, 0, false);
    }

    private void saveUiPrefs() {
        if (uiPrefs == null) return;
        // apply() writes asynchronously. Every persisted setting is written each time, whichever
        // one changed.
        uiPrefs.edit()
            .putInt("hz_mode", curHzMode)
            .putBoolean("force_mono", curForceMono)
            .putFloat("pitch_deg", curPitch)
            .putFloat("distance_m", curDistance)
            .putInt("ui_lang", curLangMode)
            .putBoolean("sub_enabled", curSubEnabled)
            .putFloat("sub_dist_v2", curSubDist)
            .putFloat("sub_height_deg", curSubHeightDeg)
            .putFloat("sub_scale", curSubScale)
            .putFloat("sub_offset_sec", curSubOffsetSec)
            .putInt("sub_style", curSubStyle)
            .putInt("sub_follow", curSubFollow)
            .apply();
    }

    // Library roots

    private void rebuildRoots() {
        // Builds the tabs in this order: All, Recent, the PC roots, the local root, then network
        // sources. The All count is local videos plus PC root counts, leaving out the server's
        // "local" root. PC roots of 120 and 30, a server local root of 5 and 4 local files give
        // 154.
        java.util.List<MediaApiClient.RootInfo> next = new ArrayList<>();
        int allCount = 0;
        // Sum videos from PC folder roots (skip the local fallback root).
        for (MediaApiClient.RootInfo r : pcRoots) {
            if ("local".equals(r.id)) continue;
            allCount += Math.max(0, r.videoCount);
        }
        boolean en = isEnglishUi();
        MediaApiClient.RootInfo allRoot = new MediaApiClient.RootInfo();
        allRoot.id = ALL_ROOT_ID;
        allRoot.label = en ? "All Videos" : "全部视频";
        allRoot.videoCount = localEntries.size() + allCount;
        next.add(allRoot);
        MediaApiClient.RootInfo recRoot = new MediaApiClient.RootInfo();
        recRoot.id = RECENT_ROOT_ID;
        recRoot.label = en ? "Recent" : "最近观看";
        recRoot.videoCount = allRecentEntries.size();
        next.add(recRoot);
        // PC roots, excluding the server's local fallback root
        for (MediaApiClient.RootInfo r : pcRoots) {
            if ("local".equals(r.id)) continue;
            next.add(r);
        }
        MediaApiClient.RootInfo localRoot = new MediaApiClient.RootInfo();
        localRoot.id = "local";
        localRoot.label = en ? "On Quest" : "本机";
        localRoot.videoCount = localEntries.size();
        next.add(localRoot);
        // Append configured network source roots.
        if (netSources != null) next.addAll(netSources.buildRootTabs());
        roots = next;
    }

    private void rebuildAllEntries() {
        // Merges the PC flat list and local entries, newest first by mtime. List.sort is stable,
        // so entries with equal mtimes keep PC before local.
        java.util.List<MediaApiClient.MediaEntry> merged = new ArrayList<>(pcAllEntries.size() + localEntries.size());
        merged.addAll(pcAllEntries);
        merged.addAll(localEntries);
        merged.sort((a, b) -> Long.compare(b.mtime, a.mtime));
        curEntries = merged;
        // Re-indexes every merged entry, so playing from the All grid finds full metadata.
        for (MediaApiClient.MediaEntry e : curEntries) {
            entryIndex.put(e.rootId + "/" + e.relPath, e);
        }
    }

    private LocalMediaScanner localScanner;

    private void refreshLocalVideos(boolean showInGrid) {
        // Scans on localPool and applies the results on the main thread. While scanning, each
        // thumbnail callback cancels any pending refresh and schedules a new one 350 ms later, so
        // a burst of thumbnails causes one rescan.
        if (localScanner == null) return;
        localPool.execute(() -> {
            java.util.List<MediaApiClient.MediaEntry> scanned = localScanner.scanVideos(() -> {
                    mainHandler.removeCallbacks(localThumbRefresh);
                    mainHandler.postDelayed(localThumbRefresh, 350);
                });
            mainHandler.post(() -> {
                localEntries = scanned;
                // Indexing local entries here lets startPlayback find their local URIs and
                // metadata from a bare root and path.
                for (MediaApiClient.MediaEntry e : localEntries) entryIndex.put(e.rootId + "/" + e.relPath, e);
                // Local files always count toward "最近观看" even without PC.
                mergeRecentEntries();
                rebuildRoots();
                if ("local".equals(curRoot)) {
                    curEntries = localEntries;
                    statusMsg = localEntries.isEmpty()
                        ? (isEnglishUi() ? "No local videos found on Quest" : "本机未找到视频文件")
                        : "";
                } else if (ALL_ROOT_ID.equals(curRoot) && (showInGrid || !pcServerOnline || !pcAllEntries.isEmpty())) {
                    rebuildAllEntries();
                } else if (RECENT_ROOT_ID.equals(curRoot)) {
                    curEntries = allRecentEntries;
                }
                pushAllUiState();
            });
        });
    }

    // Quest local files + PC server (if online) form "最近观看".
    private void mergeRecentEntries() {
        java.util.List<MediaApiClient.MediaEntry> merged = new ArrayList<>();
        // Local recent items come first, up to 24, and PC recent items fill the rest up to 24.
        // With 20 local and 10 PC items, the list holds all 20 local and the first 4 PC.
        // recentEntries then keeps the first 3.
        if (localScanner != null) merged.addAll(localScanner.recentLocal(localEntries, 24));
        for (MediaApiClient.MediaEntry e : pcRecentEntries) {
            if (merged.size() >= 24) break;
            merged.add(e);
        }
        allRecentEntries = merged;
        recentEntries = merged.size() > 3 ? new ArrayList<>(merged.subList(0, 3)) : new ArrayList<>(merged);
        for (MediaApiClient.MediaEntry e : allRecentEntries) entryIndex.put(e.rootId + "/" + e.relPath, e);
        // Rebuilds the roots so the Recent tab count matches the new list.
        rebuildRoots();
    }

    // Backend connection

    private void connectServer(boolean forceDiscover) {
        // Each attempt starts in the SEARCHING state. The status line changes only on views that
        // depend on the server.
        pcConnState = 2;
        pcConnError = "";
        if (!"local".equals(curRoot) && !SETTINGS_ROOT_ID.equals(curRoot)) {
            statusMsg = isEnglishUi()
                ? "Searching LAN for PrismVR PC Server..."
                : "正在搜索局域网 PC 媒体服务...";
        }
        pushAllUiState();
        // The reply is posted to the main thread. A null result means failure, and
        // ERR_SERVER_NOT_FOUND gets a localized explanation instead of the raw error.
        api.connectAndPing(forceDiscover, (res, err) -> mainHandler.post(() -> {
            if (res == null) {
                pcServerOnline = false;
                pcConnState = 0;
                if ("ERR_SERVER_NOT_FOUND".equals(err)) {
                    pcConnError = isEnglishUi()
                        ? "PrismVR PC Server not found on LAN. Run prism-server on your PC."
                        : "局域网内未发现 PrismVR PC 服务，请先在电脑运行 prism-server";
                } else {
                    pcConnError = err != null ? err : (isEnglishUi() ? "Connection failed" : "连接失败");
                }
                rebuildRoots();
                // The All grid can still show local videos while the server is offline, so the
                // error goes only to other server-backed views.
                if (ALL_ROOT_ID.equals(curRoot) && !localEntries.isEmpty()) {
                    rebuildAllEntries();
                    statusMsg = "";
                } else if (!"local".equals(curRoot) && !SETTINGS_ROOT_ID.equals(curRoot)) {
                    statusMsg = pcConnError;
                }
                pushAllUiState();
                return;
            }
            pcServerOnline = true;
            pcConnState = 1;
            pcServerName = res.serverName != null ? res.serverName : "PC";
            pcServerUrl = res.serverUrl != null ? res.serverUrl : api.getBaseUrl();
            pcConnMethod = res.connMethod != null ? res.connMethod : "udp";
            pcPingMs = res.pingMs;
            pcConnError = "";
            // The server's root list replaces the old one entirely, so roots removed on the server
            // disappear from the tabs.
            pcRoots = res.roots;
            rebuildRoots();
            // Sync remembered network sources from the PC server.
            if (netSources != null) netSources.syncFromPcServer(api.getBaseUrl(), () -> mainHandler.post(() -> { rebuildRoots(); pushAllUiState(); }));
            // On success, the current view is reloaded from the server unless it is local,
            // settings or a network root. A root that no longer exists falls back to All.
            if (!"local".equals(curRoot) && !SETTINGS_ROOT_ID.equals(curRoot)
                    && (netSources == null || !netSources.isNetworkRoot(curRoot))) {
                boolean hasCur = false;
                for (MediaApiClient.RootInfo r : roots) if (r.id.equals(curRoot)) hasCur = true;
                if (!hasCur) curRoot = ALL_ROOT_ID;
                statusMsg = "";
                loadDirectory(curRoot, curPath);
            } else {
                pushAllUiState();
            }
            // Recent items are fetched after every successful connect, whichever view is open.
            loadRecent();
        }));
    }

    // Library loading

    private void loadDirectory(String rootId, String relPath) {
        // Each branch updates the root, path and status and pushes the UI at once; the
        // server-backed branches then fill in entries when their replies arrive. Only the newest
        // load's reply is applied.
        final long seq = ++loadSeq;
        if (SETTINGS_ROOT_ID.equals(rootId)) {
            curRoot   = SETTINGS_ROOT_ID;
            curPath   = "";
            statusMsg = "";
            pushAllUiState();
            return;
        }
        // Network root — listed through NetworkSourceManager, no PC round-trip.
        if (netSources != null && netSources.isNetworkRoot(rootId)) {
            curRoot = rootId;
            curPath = relPath == null ? "" : relPath;
            statusMsg = isEnglishUi() ? "Loading network share..." : "正在加载网络媒体源...";
            pushAllUiState();
            netSources.listDirectory(rootId, curPath, (list, err) -> mainHandler.post(() -> {
                // Besides the sequence number, the reply is dropped if the user has switched to
                // another root since it was sent.
                if (seq != loadSeq || !rootId.equals(curRoot)) return;
                if (err != null) { curEntries = new ArrayList<>(); statusMsg = err; }
                else {
                    curEntries = (list != null) ? list : new ArrayList<>();
                    for (MediaApiClient.MediaEntry e : curEntries) entryIndex.put(e.rootId + "/" + e.relPath, e);
                    statusMsg = curEntries.isEmpty() ? (isEnglishUi() ? "Empty folder" : "当前目录没有视频") : "";
                }
                pushAllUiState();
            }));
            return;
        }
        if ("local".equals(rootId)) {
            curRoot  = "local";
            curPath  = "";
            // The local grid shows the last scan immediately and then rescans; the rescan's result
            // replaces it.
            curEntries = localEntries;
            statusMsg = localEntries.isEmpty()
                ? (isEnglishUi() ? "No local videos found on Quest" : "本机未找到视频文件")
                : "";
            pushAllUiState();
            refreshLocalVideos(true);
            return;
        }
        if (RECENT_ROOT_ID.equals(rootId)) {
            curRoot = RECENT_ROOT_ID;
            curPath = "";
            curEntries = allRecentEntries;
            statusMsg = "";
            pushAllUiState();
            // Shows the cached recent list immediately, then refreshes it from the server.
            loadRecent();
            return;
        }
        if (ALL_ROOT_ID.equals(rootId)) {
            curRoot = ALL_ROOT_ID;
            curPath = "";
            // Shows a merged grid at once when a PC list is already cached or the server is
            // offline, so the grid never waits on a server that cannot answer.
            if (!pcAllEntries.isEmpty() || !pcServerOnline) rebuildAllEntries();
            statusMsg = "";
            pushAllUiState();
            if (!pcServerOnline) {
                return;
            } else {
                api.listFolder(ALL_ROOT_ID, "", true, (lr, err) -> mainHandler.post(() -> {
                    if (seq != loadSeq) return;
                    if (lr == null) { statusMsg = err != null ? err : "加载全部视频失败"; pushAllUiState(); return; }
                    pcAllEntries = lr.entries;
                    if (ALL_ROOT_ID.equals(curRoot)) {
                        rebuildAllEntries();
                        statusMsg = "";
                    }
                    pushAllUiState();
                }));
                return;
            }
        }
        // A flat listing is requested only in flat mode at the root. In folder mode, or with a
        // path, the folder itself is listed.
        boolean wantFlat = curViewMode == 0 && (relPath == null || relPath.isEmpty());
        curRoot = rootId;
        curPath = (!wantFlat && relPath != null) ? relPath : "";
        pushAllUiState();
        api.listFolder(rootId, curPath, wantFlat, (lr, err) -> mainHandler.post(() -> {
            if (seq != loadSeq) return;
            if (lr == null) { statusMsg = err != null ? err : "加载目录失败"; pushAllUiState(); return; }
            // Uses the root and path returned by the server rather than the ones requested.
            curRoot    = lr.root;
            curPath    = lr.path;
            curEntries = lr.entries;
            for (MediaApiClient.MediaEntry e : curEntries) entryIndex.put(e.rootId + "/" + e.relPath, e);
            statusMsg  = "";
            pushAllUiState();
        }));
    }

    private void loadRecent() {
        // Not tied to loadSeq. A failed fetch keeps the previous PC recent list.
        api.fetchRecent(24, (list, err) -> mainHandler.post(() -> {
            if (list != null) {
                pcRecentEntries = list;
                mergeRecentEntries();
                if (RECENT_ROOT_ID.equals(curRoot)) curEntries = allRecentEntries;
                pushAllUiState();
            }
        }));
    }

    private void navigateUpInLibrary() {
        if (inPlayer) return;
        if (curPath == null || curPath.isEmpty()) return;
        // "a/b/c" becomes "a/b", and "a" or "/a" becomes the empty root path.
        int slash = curPath.lastIndexOf('/');
        curPath = slash > 0 ? curPath.substring(0, slash) : "";
        loadDirectory(curRoot, curPath);
    }

    // Playback

    private void startPlayback(String rootId, String relPath, String title, int proj, int stereo, double resumeSec) {
        // Builds and starts a playlist for one entry. A key missing from the index gets a minimal
        // single-part entry pointing at the API media URL. Per-video state is reset before the
        // player is touched.
        if (player == null) return;
        final String key = rootId + "/" + relPath;
        MediaApiClient.MediaEntry e = entryIndex.get(key);
        if (e == null) {
            e = new MediaApiClient.MediaEntry();
            e.rootId = rootId; e.relPath = relPath; e.name = title;
            e.mediaUrl = "/api/media?root=" + android.net.Uri.encode(rootId) + "&path=" + android.net.Uri.encode(relPath);
            e.parts = 1;
        }
        activeEntry = e;
        inPlayer = true;
        curProjAuto = true;
        curProj = proj;
        curStereo = stereo;
        curSwapEyes = false;
        totalDroppedFrames = 0;
        videoFps = 60f;
        final boolean isLocal = "local".equals(e.rootId);
        // Estimates the bitrate from file size over duration. 3,000,000,000 bytes over 1,200 s
        // gives 20 Mbps, with a floor of 1. The estimate is 0 when size or duration is unknown.
        videoBitrateMbps = (e.size > 0 && e.durationSec > 1.0)
            ? (int) Math.max(1, Math.round(e.size * 8.0 / e.durationSec / 1_000_000.0))
            : 0;
        // Local = ~unlimited bandwidth; LAN = previous estimate is fine as a baseline.
        stutter.updateRates(videoBitrateMbps, isLocal ? 9999 : netBandwidthMbps);
        nativeSetVideoSize(e.width, e.height);
        long now = SystemClock.elapsedRealtime();
        stutter.resetForPlayback(now);
        if (httpDataSourceFactory != null && netSources != null) {
            // Headers for the entry's root are set on the shared factory before the playlist is
            // built, so every request for this video carries them.
            httpDataSourceFactory.setDefaultRequestProperties(netSources.authHeadersForRoot(e.rootId));
        }
        java.util.List<MediaItem> playlist = new ArrayList<>();
        // Local and absolute http(s) URLs are played as given. Multi-part entries with more than
        // one part URL become a playlist. Anything else is resolved against the server's base URL.
        if (isLocal) {
            playlist.add(MediaItem.fromUri(android.net.Uri.parse(e.mediaUrl)));
        } else if (e.mediaUrl != null && (e.mediaUrl.startsWith("http://") || e.mediaUrl.startsWith("https://"))) {
            playlist.add(MediaItem.fromUri(android.net.Uri.parse(e.mediaUrl)));
        } else if (e.partMediaUrls != null && e.partMediaUrls.size() > 1) {
            for (String u : e.partMediaUrls) playlist.add(MediaItem.fromUri(api.resolveUrl(u)));
        } else {
            playlist.add(MediaItem.fromUri(api.resolveUrl(e.mediaUrl)));
        }

        // Stops and clears the old items before setting the new ones, so the previous video cannot
        // keep playing into the new session.
        player.stop();
        player.clearMediaItems();
        player.setMediaItems(playlist);
        if (videoSurface != null) player.setVideoSurface(videoSurface);

        // An explicit resume over 10 s wins, then saved progress over 10 s. A start point within
        // the last 15 s of a video longer than 30 s restarts from 0, so 590 s saved on a 600 s
        // video starts at 0.
        double startSec = resumeSec > 10 ? resumeSec : (e.progressMs > 10000 ? e.progressMs / 1000.0 : 0.0);
        if (e.durationSec > 30 && startSec >= e.durationSec - 15) startSec = 0.0;
        if (startSec > 10) {
            seekPlaylistTarget(startSec);
            // The restart hint shows for 5 s only when playback resumes mid-video.
            restartHintUntilMs = now + 5000;
        } else {
            restartHintUntilMs = 0;
        }

        // Prepared after the seek so loading begins at the resume point.
        player.prepare();
        player.setPlayWhenReady(true);
        clearSubtitleDisplay();
        // Subtitles for the starting part load after the display is cleared, so no cue from the
        // previous video remains.
        loadSubtitlesForCurrentPart();
        pushPlaybackConfig();
        pushSubtitleConfig();
        pushRuntimeSnapshot();
        pushAllUiState();
    }

    private void seekPlaylistTarget(double targetSec) {
        if (player == null || activeEntry == null) return;
        // Maps a whole-video time onto a part and an offset within it. Parts of 600, 900 and 300 s
        // with a target of 1,000 s seek to part 1 at 400 s. A time beyond the end lands in the
        // last part. Parts with a duration of 0 or less are skipped.
        if (activeEntry.parts > 1 && activeEntry.partDurations != null && activeEntry.partDurations.size() == activeEntry.parts) {
            double acc = 0.0;
            for (int i = 0; i < activeEntry.parts; i++) {
                double d = activeEntry.partDurations.get(i);
                if (d > 0 && (acc + d > targetSec || i == activeEntry.parts - 1)) {
                    player.seekTo(i, Math.max(0, (long)((targetSec - acc) * 1000.0)));
                    return;
                }
                acc += Math.max(0.0, d);
            }
            // Reached only when no part has a positive duration, in which case it seeks within
            // part 0.
            player.seekTo(0, Math.max(0, (long)(targetSec * 1000.0)));
            return;
        }
        // Single-part entries, or entries whose part durations do not match the part count, seek
        // by plain position.
        player.seekTo(Math.max(0, (long)(targetSec * 1000.0)));
    }

    private void togglePlay() {
        if (player == null || !inPlayer) return;
        player.setPlayWhenReady(!player.getPlayWhenReady());
        pushRuntimeSnapshot();
    }

    private void seekAbsolute(double sec) {
        if (player == null || !inPlayer) return;
        // Tells the detector about the seek so the rebuffer that follows can be told apart from a
        // stall.
        stutter.onSeek(SystemClock.elapsedRealtime());
        double dur = getTotalDurationSec();
        double target = Math.max(0.0, sec);
        // Keeps the target 1 s short of the end so a seek does not land on ENDED. The clamp
        // applies only when the duration is over 2 s.
        if (dur > 2 && target > dur - 1.0) target = dur - 1.0;
        seekPlaylistTarget(target);
        pushRuntimeSnapshot();
    }

    private void seekRelative(double deltaSec) {
        if (player == null || !inPlayer) return;
        double cur = getTotalPositionSec(), dur = getTotalDurationSec();
        double next = Math.max(0.0, cur + deltaSec);
        // Clamps here too, then seekAbsolute applies its own clamps.
        if (dur > 1.0 && next > dur - 1.0) next = dur - 1.0;
        seekAbsolute(next);
    }

    private void stopPlaybackToLibrary() {
        // Progress is saved before inPlayer is cleared, because saveCurrentProgress does nothing
        // outside the player.
        saveCurrentProgress();
        wasPlayingBeforePause = false;
        if (player != null) { player.setPlayWhenReady(false); player.stop(); player.clearMediaItems(); }
        inPlayer = false;
        activeEntry = null;
        restartHintUntilMs = 0;
        lastSubPartIdx = -1;
        if (subManager != null) subManager.reset();
        clearSubtitleDisplay();
        pushSubtitleConfig();
        // Tells native code playback is inactive, with position and duration zeroed.
        nativeSetPlayerActive(false, false, 0.0, 0.0, false, false, false);
        loadRecent();
        // Reloads the library view the user left, and refreshes Recent so the just-watched item
        // moves up.
        loadDirectory(curRoot, curPath);
        pushAllUiState();
    }

    private double getTotalPositionSec() {
        if (player == null) return 0.0;
        double curMs = Math.max(0, player.getCurrentPosition());
        // For multi-part entries, adds the durations of all earlier parts. In part 2 (index 1) at
        // 100 s after a 600 s first part, the total is 700 s.
        if (activeEntry != null && activeEntry.parts > 1 && activeEntry.partDurations != null) {
            int idx = player.getCurrentMediaItemIndex();
            double before = 0.0;
            for (int i = 0; i < idx && i < activeEntry.partDurations.size(); i++) before += Math.max(0.0, activeEntry.partDurations.get(i));
            return (curMs / 1000.0) + before;
        }
        return curMs / 1000.0;
    }

    private double getTotalDurationSec() {
        // Prefers the whole-entry duration from metadata. The player's duration covers only the
        // current part.
        if (activeEntry != null && activeEntry.durationSec > 1.0) return activeEntry.durationSec;
        return player != null && player.getDuration() > 0 ? player.getDuration() / 1000.0 : 0.0;
    }

    private void applyAutoProjection(MediaApiClient.MediaEntry e, int w, int h) {
        // Uses the given size rather than the entry's, so decoded dimensions can drive the 2:1
        // fallback.
        int[] ps = parseProjectionCode(e.projection, w, h);
        curProj = ps[0]; curStereo = ps[1];
        pushPlaybackConfig();
    }

    private void pushPlaybackConfig() {
        nativeSetPlaybackConfig(curProj, curStereo, curDistance, curPitch, curSwapEyes, curForceMono);
    }

    private void saveCurrentProgress() {
        if (!inPlayer || activeEntry == null || player == null) return;
        long posMs = (long)(getTotalPositionSec() * 1000.0), durMs = (long)(getTotalDurationSec() * 1000.0);
        // An empty projection string is saved while auto-detect is on, so a later session detects
        // again instead of fixing the format.
        String projStr = curProjAuto ? "" : encodeProjectionCode(curProj, curStereo);
        // Local progress is kept by the scanner on the device. Other roots report to the server
        // with both position and duration.
        if ("local".equals(activeEntry.rootId)) {
            if (localScanner != null) localScanner.saveState(activeEntry.relPath, posMs, projStr);
        } else {
            api.saveProgress(activeEntry.rootId, activeEntry.relPath, posMs, durMs, projStr);
        }
    }

    // State push to the native UI

    private void pushRuntimeSnapshot() {
        if (!inPlayer || player == null) return;
        long now = SystemClock.elapsedRealtime();
        StutterDetector.Status st = stutter.evaluate(now, videoFps, isEnglishUi());
        double pos = getTotalPositionSec(), dur = getTotalDurationSec();
        // Counts as playing only while play is requested and the player has not ended, so the UI
        // shows paused at the end.
        boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        boolean showRestart = restartHintUntilMs > now;
        // The detector is evaluated on every snapshot, so its badge goes out together with
        // position and duration.
        boolean stutterActive = st.active();
        boolean hasPill = !st.pillText.isEmpty();
        nativeSetPlayerActive(true, playing, pos, dur, showRestart, stutterActive, hasPill);
        pushAllUiState(st);
    }

    private void pushAllUiState() {
        // Marks the list text stale so the next push re-serializes roots and entries. Outside the
        // player, a neutral status is sent.
        listCacheDirty = true;
        StutterDetector.Status st = inPlayer
            ? stutter.evaluate(SystemClock.elapsedRealtime(), videoFps, isEnglishUi())
            : new StutterDetector.Status(StutterDetector.Cause.NONE, "", "");
        pushAllUiState(st);
    }

    private String localizedConnMethod() {
        boolean en = isEnglishUi();
        // Known methods get localized labels; an empty or null method reads as UDP. Anything else
        // is shown raw.
        if ("cached".equals(pcConnMethod)) return en ? "Cached Direct" : "缓存直连";
        if ("udp".equals(pcConnMethod) || pcConnMethod == null || pcConnMethod.isEmpty()) {
            return en ? "UDP Auto-Discovery" : "UDP 局域网自动发现";
        }
        return pcConnMethod;
    }

    private void pushAllUiState(StutterDetector.Status st) {
        // Serializes the lists only when marked dirty, which spares large grids from being rebuilt
        // on each runtime tick.
        if (listCacheDirty) {
            cachedRootsText = serializeRoots();
            cachedEntriesText = serializeEntries(curEntries);
            cachedRecentText = serializeEntries(recentEntries);
            listCacheDirty = false;
        }

        String partLabel = "";
        if (inPlayer && activeEntry != null && activeEntry.parts > 1 && player != null) {
            partLabel = (isEnglishUi() ? "Part " : "段 ") + (player.getCurrentMediaItemIndex()+1) + "/" + activeEntry.parts;
        }
        String diagLine = buildDiagLine();
        String nowTitle = activeEntry != null ? activeEntry.name : "";

        boolean isNet = netSources != null && netSources.isNetworkRoot(curRoot);
        // Treated as online when the server answers, for network, local and settings views, and
        // for All or Recent when local data exists. Only PC-only views show as offline.
        boolean viewOnline = pcServerOnline || isNet || "local".equals(curRoot) || SETTINGS_ROOT_ID.equals(curRoot)
            || (ALL_ROOT_ID.equals(curRoot) && !localEntries.isEmpty())
            || (RECENT_ROOT_ID.equals(curRoot) && !allRecentEntries.isEmpty());

        int pcTotal = 0;
        // Sums every PC root, including the server's "local" root that the All tab count leaves
        // out.
        for (MediaApiClient.RootInfo r : pcRoots) pcTotal += Math.max(0, r.videoCount);
        int netTotal = (netSources != null ? netSources.getTotalCount() : 0);
        int dlnaTotal = (netSources != null ? netSources.getDlnaCount() : 0);
        // Nine tab-separated fields in a fixed order: name, URL, method, ping, PC total, local
        // total, error, network total and DLNA total. Text fields go through cleanField so they
        // cannot add columns.
        String connInfo =
            cleanField(pcServerName) + "\t" +
            cleanField(pcServerUrl) + "\t" +
            cleanField(localizedConnMethod()) + "\t" +
            pcPingMs + "\t" +
            pcTotal + "\t" +
            localEntries.size() + "\t" +
            cleanField(pcConnError) + "\t" +
            netTotal + "\t" +
            dlnaTotal;

        String subTracksRaw = subManager != null ? subManager.serializeTracks() : "";
        String subJobMsg = subManager != null ? subManager.getJobMessage() : "";
        nativePushUiState(viewOnline, pcConnState, curViewMode, curHzMode, statusMsg,
            cachedRootsText, curRoot, curPath, nowTitle,
            cachedEntriesText, cachedRecentText, partLabel, diagLine,
            st.shortBadge, st.pillText, connInfo, subTracksRaw, subJobMsg);
    }

    private String buildDiagLine() {
        if (!inPlayer || player == null) return "";
        // Buffered-ahead time in whole seconds. The division rounds toward zero, so 2,900 ms shows
        // as 2 s.
        long bufSec = Math.max(0, (player.getBufferedPosition() - player.getCurrentPosition()) / 1000);
        String br = videoBitrateMbps > 0 ? (videoBitrateMbps + " Mbps") : "--";
        boolean en = isEnglishUi();
        // Local files show storage in place of a network rate, since they are not loaded over the
        // network.
        if (activeEntry != null && "local".equals(activeEntry.rootId)) {
            return String.format(java.util.Locale.US,
                en ? "Bitrate %s  ·  On Quest  ·  Buffer %d s  ·  Drops %d  ·  %d Hz"
                   : "码率 %s  ·  本机存储  ·  缓冲 %d s  ·  掉帧 %d  ·  %d Hz",
                br, bufSec, totalDroppedFrames, actualHz);
        }
        String bw = netBandwidthMbps > 0 ? (netBandwidthMbps + " Mbps") : "--";
        return String.format(java.util.Locale.US,
            en ? "Bitrate %s  ·  Net %s  ·  Buffer %d s  ·  Drops %d  ·  %d Hz"
               : "码率 %s  ·  网速 %s  ·  缓冲 %d s  ·  掉帧 %d  ·  %d Hz",
            br, bw, bufSec, totalDroppedFrames, actualHz);
    }

    private String serializeRoots() {
        // One line per root: id, label and a count floored at 0, separated by tabs and ended with
        // a newline.
        StringBuilder sb = new StringBuilder();
        for (MediaApiClient.RootInfo r : roots) {
            sb.append(cleanField(r.id)).append('\t')
                .append(cleanField(r.label)).append('\t')
                .append(Math.max(0, r.videoCount)).append('\n');
        }
        return sb.toString();
    }

    private String serializeEntries(java.util.List<MediaApiClient.MediaEntry> list) {
        // One line per entry with 15 tab-separated fields. The thirteenth field is the child video
        // count for folders and the part count for files.
        StringBuilder sb = new StringBuilder();
        for (MediaApiClient.MediaEntry e : list) {
            int[] ps = parseProjectionCode(e.projection, e.width, e.height);
            sb.append(e.isDir ? 'D' : 'F').append('\t')
                .append(cleanField(e.name)).append('\t')
                .append(cleanField(e.relPath)).append('\t')
                .append(cleanField(api.resolveUrl(e.thumbUrl))).append('\t')
                .append(formatSize(e.size)).append('\t')
                .append(String.format(java.util.Locale.US, "%.1f", e.durationSec)).append('\t')
                .append(String.format(java.util.Locale.US, "%.1f", e.progressMs / 1000.0)).append('\t')
                .append(e.width).append('\t').append(e.height).append('\t')
                .append(ps[0]).append('\t').append(ps[1]).append('\t')
                .append(badgeFor(e.isDir, ps[0], ps[1])).append('\t')
                .append(e.isDir ? e.videoCount : e.parts).append('\t')
                .append(cleanField(e.rootId)).append('\t')
                .append(e.hasSub ? "1" : "0").append('\n');
        }
        return sb.toString();
    }

    // Helpers

    private static String cleanField(String s) {
        // Tabs and line breaks become spaces so that a name containing them cannot split a record
        // or shift its columns. Null becomes empty.
        if (s == null) return "";
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    private static String formatSize(long bytes) {
        // Sizes of 0 or less are shown as blank. 1,610,612,736 bytes shows as "1.5 GB" and
        // 524,288,000 bytes as "500 MB".
        if (bytes <= 0) return "";
        double gb = bytes / 1_073_741_824.0;
        if (gb >= 1.0) return String.format(java.util.Locale.US, "%.1f GB", gb);
        return String.format(java.util.Locale.US, "%.0f MB", bytes / 1_048_576.0);
    }

    private String badgeFor(boolean isDir, int proj, int stereo) {
        boolean en = isEnglishUi();
        // Labels 360° videos by projection only and 180° videos by their stereo layout.
        if (isDir) return en ? "Folder" : "文件夹";
        if (proj == 1 && stereo == 1) return "VR180 SBS";
        if (proj == 1 && stereo == 2) return "VR180 TB";
        if (proj == 1)                return "VR180";
        if (proj == 2)                return "360°";
        if (stereo == 1)              return "3D SBS";
        if (stereo == 2)              return "3D TB";
        return en ? "2D" : "2D 巨幕";
    }

    private static int[] parseProjectionCode(String code, int w, int h) {
        // Known codes map directly. Any other code, including null, empty and the "flat_2d"
        // written by encodeProjectionCode, falls to a size check. At least 3,840 wide with an
        // aspect ratio of 1.92–2.08 counts as 180° side-by-side, so 5760×2880 (2.0) matches but
        // 3840×2160 (1.78) is flat 2D.
        if (code == null) code = "";
        switch (code) {
            case "vr180_sbs":  return new int[]{1,1};
            case "vr180_ou":   return new int[]{1,2};
            case "vr360_sbs":  return new int[]{2,1};
            case "vr360_ou":   return new int[]{2,2};
            case "vr360_mono": return new int[]{2,0};
            case "flat_sbs":   return new int[]{0,1};
            case "flat_ou":    return new int[]{0,2};
            default:
                if (w >= 3840 && h > 0) {
                    double ar = (double) w / h;
                    if (ar >= 1.92 && ar <= 2.08) return new int[]{1,1};
                }
                return new int[]{0,0};
        }
    }

    private static String encodeProjectionCode(int proj, int stereo) {
        // Inverse of parseProjectionCode for the listed pairs. A 180° projection with any stereo
        // other than top-bottom encodes as "vr180_sbs".
        if (proj == 1 && stereo == 2) return "vr180_ou";
        if (proj == 1)                return "vr180_sbs";
        if (proj == 2 && stereo == 1) return "vr360_sbs";
        if (proj == 2 && stereo == 2) return "vr360_ou";
        if (proj == 2)                return "vr360_mono";
        if (stereo == 1)              return "flat_sbs";
        if (stereo == 2)              return "flat_ou";
        return "flat_2d";
    }

    // JNI
    private native void  nativeStart(MainActivity activity);
    /**
     * Provided by the library loaded in the static initializer. onDestroy calls nativeStop after
     * removing the loops and before releasing the player.
     */
    private native void  nativeStop();
    private native void  nativeSetVideoSize(int w, int h);
    private native void  nativeSetVideoFps(float fps);
    private native void  nativeSetHzMode(int mode);
    private native void  nativeSetPlaybackConfig(int projection, int stereo, float distance, float pitchDeg, boolean swapEyes, boolean forceMono);
    private native void  nativeRecenter();
    private native void  nativeUpdateSubtitleBitmap(byte[] rgba, int width, int height, boolean visible);
    private native void  nativeSimInput(int kind, int hand, float x, float y, float holdSec);
    private native void  nativeSetPopover(boolean show);
    private native void  nativeHideHud();
    private native void  nativeRequestUiShot(String path);
    /**
     * Called with active set to false when playback stops. While playing it carries whole-video
     * position and duration.
     */
    private native void  nativeSetPlayerActive(boolean active, boolean isPlaying, double posSec, double durSec,
                                               boolean showRestart, boolean showStutter, boolean stutterHasText);
    private native void nativeSetSubtitleConfig(boolean enabled, int selectedTrack, float distance, float heightOffsetDeg,
        float scale, float timeOffsetSec, int jobProgress, boolean aiReady,
        int langMode, boolean effectiveEnglish, int style, int follow);
    /**
     * Receives the whole UI model in one call. Roots and entries use the tab and newline layouts
     * from serializeRoots and serializeEntries, and connInfo uses the nine-field layout built in
     * pushAllUiState.
     */
    private native void  nativePushUiState(boolean connected, int pcState, int mediaViewMode, int hzMode,
                                           String statusMsg, String rootsText, String root, String path,
                                           String nowTitle, String entriesText, String recentText,
                                           String partLabel, String diagLine,
                                           String shortBadge, String pillText, String connInfo,
                                           String subTracksText, String subJobMsg);
}
