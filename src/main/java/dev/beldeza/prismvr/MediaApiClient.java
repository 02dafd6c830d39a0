/*
 * Talks to a media server over HTTP and JSON, and finds that server on the local network by a UDP
 * broadcast. init restores the last server URL and the discovery target from SharedPreferences.
 * connectAndPing then either confirms the cached URL or discovers a new one, and stores it in
 * baseUrl. listFolder, fetchRecent and saveProgress all build their requests from baseUrl, so they
 * need a server URL from init or from a successful discovery first; until then the URL has no
 * scheme and the request fails. All network work runs on a shared four-thread pool, and callbacks
 * arrive on those pool threads.
 */
package dev.beldeza.prismvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MediaApiClient
 * ─────────────────────────────────────────────────────────────────────────────
 * Pure HttpURLConnection implementation of the PrismVR server protocol.
 * All parsing uses org.json directly.
 *
 *   GET  /api/ping        → {name, roots[]}
 *   GET  /api/list        → {root, path, entries[]}
 *   GET  /api/recent      → {entries[]}
 *   POST /api/progress
 *
 * LAN auto-discovery: UDP broadcast to port 13399 with "PRISMVR_DISCOVER"
 * ─────────────────────────────────────────────────────────────────────────────
 */
public class MediaApiClient {

    private static final String TAG       = "PrismApi";
    /**
     * Preference file and keys: init reads both the URL and the discovery host, while saveBaseUrl
     * writes only the URL key.
     */
    private static final String PREFS_NAME = "prism_server_prefs";
    private static final String KEY_LAST_URL = "last_server_url";
    private static final String KEY_DISCOVERY_HOST = "discovery_host";

    // ── Data classes ─────────────────────────────────────────────────────────

    public static class MediaEntry {
        /**
         * These defaults match the fallbacks in parseEntries, so a key missing from the server's
         * JSON and a freshly built entry look the same.
         */
        public String rootId    = "";
        public String name      = "";
        public String relPath   = "";
        public boolean isDir    = false;
        public long    size      = 0;
        public long    mtime     = 0;
        public int     width     = 0;
        public int     height    = 0;
        public double  durationSec = 0;
        public String  projection = "flat_2d";  // projection type for VR format detection
        public long    progressMs = 0;
        public String  thumbUrl   = "";
        public String  mediaUrl   = "";
        /**
         * parseEntries clamps this to at least 1, so a server value of 0 or -3 becomes 1.
         */
        public int     parts      = 1;          // total parts
        public int     videoCount = 0;
        public boolean hasSub     = false;
        // Multi-part support: list of individual part file paths
        public List<String> partPaths = new ArrayList<>();
        // Corresponding media URLs for each part
        public List<String> partMediaUrls = new ArrayList<>();
        // Per-part durations in seconds
        public List<Double> partDurations = new ArrayList<>();
    }

    /**
     * Built only by doPing; serverUrl is the base URL that answered, which may differ from baseUrl
     * when discovery is forced.
     */
    public static class PingResult {
        public String          serverName;
        public String          serverUrl;
        public int             pingMs;
        public String          connMethod;   // "cached" | "udp"
        public List<RootInfo>  roots      = new ArrayList<>();
    }

    /**
     * label falls back to id when the server sends none.
     */
    public static class RootInfo {
        public String id;
        public String label;
        public int    videoCount;
    }

    /**
     * root falls back to the rootId that was requested when the reply omits it.
     */
    public static class ListResult {
        public String           root;
        public String           path;
        public List<MediaEntry> entries = new ArrayList<>();
    }

    // ── State ────────────────────────────────────────────────────────────────

    private volatile String baseUrl = "";
    /**
     * Destination of the discovery probe; it defaults to the limited broadcast address, and init
     * may replace it with a stored host.
     */
    private volatile String discoveryHost = "255.255.255.255";
    /**
     * Stays null until init gets a non-null Context; until then saveBaseUrl only updates memory.
     */
    private       SharedPreferences prefs;
    /**
     * Four workers shared by every request, so a slow listing can delay a ping or a progress post;
     * after shutdown, new submissions are rejected by the executor.
     */
    private final ExecutorService   ioPool = Executors.newFixedThreadPool(4);

    // ── Init ─────────────────────────────────────────────────────────────────

    public void init(Context ctx) {
        // A null Context leaves prefs null and baseUrl empty, so only UDP discovery can supply a
        // server.
        if (ctx == null) return;
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The current default is the fallback, so a missing key keeps the broadcast address.
        discoveryHost = prefs.getString(KEY_DISCOVERY_HOST, discoveryHost);
        String saved = prefs.getString(KEY_LAST_URL, "");
        // An empty or missing stored URL keeps baseUrl as it was instead of clearing it.
        if (saved != null && !saved.isEmpty()) {
            baseUrl = saved;
        }
    }

    public String getBaseUrl() { return baseUrl; }

    /**
     * Memory is always updated, even to null or an empty string, but the value is persisted only
     * when prefs exist and the URL is non-empty.
     */
    private void saveBaseUrl(String url) {
        baseUrl = url;
        if (prefs != null && url != null && !url.isEmpty()) {
            prefs.edit().putString(KEY_LAST_URL, url).apply();
        }
    }

    // ── URL helpers ──────────────────────────────────────────────────────────

    public String resolveUrl(String path) {
        if (path == null || path.isEmpty()) return "";
        // Already absolute URL
        if (path.startsWith("http://") || path.startsWith("https://")
            || path.startsWith("content://") || path.startsWith("file://")) return path;
        // Root-relative API path → prepend server only
        if (path.startsWith("/api/")) return baseUrl + path;
        // Anything else is returned unchanged
        return path;
    }

    // ── Connection + Ping ─────────────────────────────────────────────────

    public interface Callback<T> {
        /**
         * Invoked on a pool thread; result is null on failure, and error is null on success.
         */
        void onResult(T result, String error);
    }

    /**
     * Discover or connect to server via cached URL, then ping and return info.
     * Runs on background thread; callback delivered on background thread too.
     */
    public void connectAndPing(Callback<PingResult> cb) {
        connectAndPing(false, cb);
    }

    /**
     * Connect with optional force-UDP-first mode.
     * @param forceDiscover if true, try UDP discovery first even if cached URL exists
     */
    public void connectAndPing(boolean forceDiscover, Callback<PingResult> cb) {
        // baseUrl is read once, so the whole attempt uses one value even if another thread changes
        // it.
        ioPool.execute(() -> {
            String cached = baseUrl;

            // If not forcing discover and we have a cached URL, try it first
            if (!forceDiscover && cached != null && !cached.isEmpty()) {
                // A cached URL that answers is not saved again, since it already came from
                // baseUrl.
                try { PingResult pr = doPing(cached, "cached"); cb.onResult(pr, null); return; }
                catch (Exception e) { Log.w(TAG, "Cached host ping failed, trying UDP discovery: " + e.getMessage()); }
            }

            // Try UDP LAN discovery
            String discovered = discoverLanServer();
            // When the discovered server fails its ping, the attempt ends with that error at once,
            // without falling back to the cached URL even in forced mode.
            if (discovered != null) {
                try { PingResult pr = doPing(discovered, "udp"); saveBaseUrl(discovered); cb.onResult(pr, null); return; }
                catch (Exception e) { cb.onResult(null, "Connection failed: " + e.getMessage()); return; }
            }

            // If forcing discover failed, fall back to cached URL as last resort
            if (forceDiscover && cached != null && !cached.isEmpty()) {
                // Last resort in forced mode only; its failure falls through to the generic
                // not-found error.
                try { PingResult pr = doPing(cached, "cached"); cb.onResult(pr, null); return; }
                catch (Exception ignored) { }
            }

            // Everything failed
            cb.onResult(null, "ERR_SERVER_NOT_FOUND");
        });
    }

    // ── Folder listing ────────────────────────────────────────────────────

    public void listFolder(String rootId, String relPath, boolean flatMode,
                           Callback<ListResult> cb) {
        ioPool.execute(() -> {
            try {
                // Query values are form-encoded, so "a b" is sent as "a+b"; a null relPath is sent
                // as an empty path.
                String q = "/api/list?root=" + URLEncoder.encode(rootId, "UTF-8")
                         + "&path=" + URLEncoder.encode(relPath != null ? relPath : "", "UTF-8")
                         + "&mode=" + (flatMode ? "flat" : "folder");
                // The 8 s limit applies separately to connecting and to reading.
                byte[] data = httpGetBytes(baseUrl + q, 8000);
                JSONObject obj = new JSONObject(new String(data, StandardCharsets.UTF_8));
                ListResult lr = new ListResult();
                // The resolved root is also each entry's fallback rootId, so entries without their
                // own rootId inherit it.
                lr.root = obj.optString("root", rootId);
                lr.path = obj.optString("path", "");
                parseEntries(obj.optJSONArray("entries"), lr.root, lr.entries);
                cb.onResult(lr, null);
            } catch (Exception e) { cb.onResult(null, "读取目录失败: " + e.getMessage()); }
        });
    }

    // ── Recent ────────────────────────────────────────────────────────────

    public void fetchRecent(int limit, Callback<List<MediaEntry>> cb) {
        ioPool.execute(() -> {
            try {
                // Recent entries get an empty fallback root, so each one relies on its own rootId
                // key.
                byte[] data = httpGetBytes(baseUrl + "/api/recent?limit=" + limit, 4000);
                JSONObject obj = new JSONObject(new String(data, StandardCharsets.UTF_8));
                List<MediaEntry> out = new ArrayList<>();
                parseEntries(obj.optJSONArray("entries"), "", out);
                cb.onResult(out, null);
            } catch (Exception e) { cb.onResult(null, e.getMessage()); }
        });
    }

    // ── Save progress ────────────────────────────────────────────────────

    public void saveProgress(String rootId, String relPath,
                             long progressMs, long durationMs, String projection) {
        // No callback is taken: any failure, including a missing server, is silently dropped.
        ioPool.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("root",       rootId);
                body.put("path",       relPath);
                body.put("progressMs", progressMs);
                body.put("durationMs", durationMs);
                // The projection key is left out entirely when empty, not sent as "".
                if (projection != null && !projection.isEmpty()) body.put("projection", projection);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/api/progress").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(3000); conn.setReadTimeout(3000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) { os.write(payload); }
                // Reading the status makes the request complete and waits for the reply; the code
                // itself is not checked.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) { }
        });
    }

    // ── JSON parsing ──────────────────────────────────────────────────────

    private void parseEntries(JSONArray arr, String fallbackRoot, List<MediaEntry> out) {
        // A null array leaves out untouched; elements that are not objects are skipped rather than
        // failing the whole list.
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e == null) continue;
            MediaEntry me   = new MediaEntry();
            me.rootId       = e.optString("rootId", fallbackRoot);
            me.name         = e.optString("name", "");
            me.relPath      = e.optString("relPath", "");
            me.isDir        = e.optBoolean("isDir", false);
            me.size         = e.optLong("size", 0);
            me.mtime        = e.optLong("mtime", 0);
            me.width        = e.optInt("width", 0);
            me.height       = e.optInt("height", 0);
            me.durationSec  = e.optDouble("durationSec", 0);
            me.projection   = e.optString("projection", "flat_2d");
            me.progressMs   = e.optLong("progressMs", 0);
            me.thumbUrl     = e.optString("thumbUrl", "");
            me.mediaUrl     = e.optString("mediaUrl", "");
            me.parts        = Math.max(1, e.optInt("parts", 1));
            me.videoCount   = e.optInt("videoCount", 0);
            me.hasSub       = e.optBoolean("hasSub", false);

            // Part lists are copied as sent; their lengths are not checked against parts or
            // against each other.
            JSONArray pPaths = e.optJSONArray("partPaths");
            if (pPaths != null) {
                for (int k = 0; k < pPaths.length(); k++) me.partPaths.add(pPaths.optString(k, ""));
            }
            JSONArray pUrls = e.optJSONArray("partMediaUrls");
            if (pUrls != null) {
                for (int k = 0; k < pUrls.length(); k++) me.partMediaUrls.add(pUrls.optString(k, ""));
            }
            JSONArray pDurs = e.optJSONArray("partDurations");
            if (pDurs != null) {
                for (int k = 0; k < pDurs.length(); k++) me.partDurations.add(pDurs.optDouble(k, 0));
            }

            out.add(me);
        }
    }

    // ── Internal: ping ────────────────────────────────────────────────────

    private PingResult doPing(String hostUrl, String method) throws Exception {
        // The timing spans connect plus the full body read, but not JSON parsing; a 0.4 ms round
        // trip truncates to 0 and is clamped to 1.
        long t0 = System.nanoTime();
        byte[] data = httpGetBytes(hostUrl + "/api/ping", 3000);
        int rttMs = (int) Math.max(1, (System.nanoTime() - t0) / 1_000_000);
        JSONObject obj = new JSONObject(new String(data, StandardCharsets.UTF_8));
        PingResult pr   = new PingResult();
        pr.serverName   = obj.optString("name", "PC");
        pr.serverUrl    = hostUrl;
        pr.connMethod   = method;
        pr.pingMs       = rttMs;
        JSONArray arr   = obj.optJSONArray("roots");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Unlike parseEntries, a root that is not an object throws here, so connectAndPing
                // treats the whole ping as failed.
                JSONObject r = arr.getJSONObject(i);
                RootInfo ri = new RootInfo();
                // A missing id yields an empty string, which then also becomes the label.
                ri.id = r.optString("id");
                ri.label = r.optString("label", ri.id);
                ri.videoCount = r.optInt("videoCount", 0);
                pr.roots.add(ri);
            }
        }
        return pr;
    }

    // ── Internal: UDP LAN discovery ───────────────────────────────────────

    private String discoverLanServer() {
        // Any failure (timeout, bad JSON, unresolvable host) yields null so the caller can fall
        // back.
        try {
            try (DatagramSocket sock = new DatagramSocket()) {
                sock.setBroadcast(true);
                // One probe is sent, and only the first reply within 1.5 s is examined.
                sock.setSoTimeout(1500);
                byte[] probe = "PRISMVR_DISCOVER".getBytes(StandardCharsets.UTF_8);
                DatagramPacket pkt = new DatagramPacket(probe, probe.length,
                    InetAddress.getByName(discoveryHost), 13399);
                sock.send(pkt);
                // Replies longer than 512 bytes are truncated; the cut-off JSON then fails to
                // parse and discovery returns null.
                byte[] buf = new byte[512];
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                sock.receive(resp);
                JSONObject obj = new JSONObject(new String(resp.getData(), 0, resp.getLength(),
                    StandardCharsets.UTF_8));
                if ("prismvr".equals(obj.optString("app"))) {
                    int port = obj.optInt("port", 1339);
                    return "http://" + resp.getAddress().getHostAddress() + ":" + port;
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    // ── Internal: raw HTTP GET ─────────────────────────────────────────────

    byte[] httpGetBytes(String urlStr, int timeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod("GET");
        int code = conn.getResponseCode();
        // Any status outside 200–299 throws, e.g. "HTTP 404", and callers pass that message on as
        // the error.
        if (code < 200 || code >= 300) { conn.disconnect(); throw new Exception("HTTP " + code); }
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The whole body is buffered in memory until end of stream before it is returned.
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Interrupts running tasks; later calls to the asynchronous methods are rejected by the pool.
     */
    public void shutdown() { ioPool.shutdownNow(); }
}
