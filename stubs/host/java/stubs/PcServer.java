// PC server stand-in: a small working replacement for prism-server, the PC media server that
// MediaApiClient and SubtitleManager talk to. Java main: DIR [PORT] (default 1339), loopback only.
// Each top-level folder of DIR is a root; progress is kept in DIR/.prism-progress.json and the
// remembered network sources are read from DIR/netsources.json. Speech recognition for subtitle
// generation is a plain stand-in: the job advances on each poll and then writes NAME.ai.srt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PcServer implements AutoCloseable {
    public static final int DISCOVERY_PORT = 13399;
    private static final Pattern PART = Pattern.compile("(?i)(.+)\\.part(\\d+)\\.([a-z0-9]+)");
    private static final String[] VIDEO_EXT = {".mp4", ".mkv", ".mov", ".webm", ".m4v", ".avi", ".ts", ".wmv"};

    private final File dir;
    private final HttpServer http;
    private final DatagramSocket udp;
    private final File progressFile;
    private final Map<String, int[]> jobs = new HashMap<>();   // root/path -> {progress, fromMs}
    public final int port;

    public PcServer(File dir, int port) throws IOException {
        this.dir = dir.getCanonicalFile();
        this.progressFile = new File(this.dir, ".prism-progress.json");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "pc-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
        Thread t = new Thread(this::answerDiscovery, "pc-server-udp");
        t.setDaemon(true);
        t.start();
    }

    public String url() { return "http://127.0.0.1:" + port; }

    @Override public void close() {
        http.stop(0);
        udp.close();
    }

    public static void main(String[] args) throws Exception {
        PcServer s = new PcServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1339);
        System.out.println("prism-server stand-in on " + s.url() + " serving " + s.dir);
    }

    private void answerDiscovery() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!"PRISMVR_DISCOVER".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))) continue;
                byte[] reply = new JSONObject().put("app", "prismvr").put("port", port).toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
            } catch (Exception e) {
                if (udp.isClosed()) return;
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String root = q.getOrDefault("root", ""), rel = q.getOrDefault("path", "");
            switch (path) {
                case "/api/ping": json(ex, ping()); break;
                case "/api/list": json(ex, list(root, rel, "flat".equals(q.get("mode")))); break;
                case "/api/recent": json(ex, recent(Integer.parseInt(q.getOrDefault("limit", "24")))); break;
                case "/api/progress": saveProgress(body(ex)); json(ex, new JSONObject().put("ok", true)); break;
                case "/api/media": serveFile(ex, resolve(root, rel), "video/mp4"); break;
                case "/api/netsources": json(ex, netSources()); break;
                case "/api/subtitles": json(ex, subtitles(root, rel)); break;
                case "/api/subtitles/file": serveFile(ex, resolve(root, rel), "text/plain; charset=utf-8"); break;
                case "/api/subtitles/generate": json(ex, generate(body(ex))); break;
                case "/api/subtitles/job": json(ex, job(root, rel)); break;
                case "/api/subtitles/cancel": {
                    JSONObject b = body(ex);
                    synchronized (jobs) { jobs.remove(b.optString("root") + "/" + b.optString("path")); }
                    json(ex, new JSONObject().put("ok", true));
                    break;
                }
                default: status(ex, 404);
            }
        } catch (IllegalArgumentException e) {
            status(ex, 404);
        } catch (Exception e) {
            status(ex, 500);
        } finally {
            ex.close();
        }
    }

    private JSONObject ping() throws Exception {
        JSONArray roots = new JSONArray();
        for (File r : children(dir)) {
            if (!r.isDirectory()) continue;
            roots.put(new JSONObject().put("id", r.getName()).put("label", r.getName())
                .put("videoCount", entries(r.getName(), r, true).size()));
        }
        return new JSONObject().put("name", "prism-server (" + dir.getName() + ")").put("roots", roots);
    }

    private JSONObject list(String root, String rel, boolean flat) throws Exception {
        JSONArray out = new JSONArray();
        List<JSONObject> found = new ArrayList<>();
        if ("all".equals(root)) {
            for (File r : children(dir)) if (r.isDirectory()) found.addAll(entries(r.getName(), r, true));
            found.sort((a, b) -> Long.compare(b.optLong("mtime"), a.optLong("mtime")));
        } else {
            File folder = resolve(root, flat ? "" : rel);
            if (!folder.isDirectory()) throw new IllegalArgumentException(rel);
            if (!flat) {
                for (File d : children(folder)) {
                    if (!d.isDirectory()) continue;
                    out.put(new JSONObject().put("rootId", root).put("name", d.getName())
                        .put("relPath", relOf(root, d)).put("isDir", true).put("mtime", d.lastModified() / 1000)
                        .put("videoCount", entries(root, d, true).size()));
                }
            }
            found.addAll(entries(root, folder, flat));
        }
        for (JSONObject e : found) out.put(e);
        return new JSONObject().put("root", root).put("path", flat ? "" : rel).put("entries", out);
    }

    private JSONObject recent(int limit) throws Exception {
        JSONObject saved = loadProgress();
        List<JSONObject> list = new ArrayList<>();
        for (String key : saved.keySet()) {
            JSONObject p = saved.getJSONObject(key);
            File f;
            try { f = resolve(p.getString("root"), p.getString("path")); } catch (IllegalArgumentException e) { continue; }
            if (!f.isFile()) continue;
            for (JSONObject e : entries(p.getString("root"), f.getParentFile(), false)) {
                if (e.getString("relPath").equals(p.getString("path"))) list.add(e.put("savedAt", p.optLong("savedAt")));
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("savedAt"), a.optLong("savedAt")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < limit; i++) out.put(list.get(i));
        return new JSONObject().put("entries", out);
    }

    /** The videos of a folder (and below when deep), part files joined into one entry. */
    private List<JSONObject> entries(String root, File folder, boolean deep) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        Map<String, TreeMap<Integer, File>> parted = new TreeMap<>();
        JSONObject saved = loadProgress();
        for (File f : children(folder)) {
            if (f.isDirectory()) { if (deep) out.addAll(entries(root, f, true)); continue; }
            if (!isVideo(f.getName())) continue;
            Matcher m = PART.matcher(f.getName());
            if (m.matches()) { parted.computeIfAbsent(m.group(1), k -> new TreeMap<>()).put(Integer.parseInt(m.group(2)), f); continue; }
            out.add(entry(root, f.getName(), List.of(f), saved));
        }
        for (Map.Entry<String, TreeMap<Integer, File>> p : parted.entrySet()) {
            out.add(entry(root, p.getKey(), new ArrayList<>(p.getValue().values()), saved));
        }
        return out;
    }

    private JSONObject entry(String root, String fileName, List<File> parts, JSONObject saved) throws Exception {
        File first = parts.get(0);
        String rel = relOf(root, first);
        long size = 0, mtime = 0;
        double duration = 0;
        JSONArray paths = new JSONArray(), urls = new JSONArray(), durs = new JSONArray();
        Mp4Info info = Mp4Info.read(first);
        for (File f : parts) {
            Mp4Info pi = Mp4Info.read(f);
            size += f.length();
            mtime = Math.max(mtime, f.lastModified() / 1000);
            duration += pi.durationMs / 1000.0;
            paths.put(relOf(root, f));
            urls.put(mediaUrl(root, relOf(root, f)));
            durs.put(pi.durationMs / 1000.0);
        }
        JSONObject p = saved.optJSONObject(root + "/" + rel);
        String proj = p != null && !p.optString("projection").isEmpty() ? p.optString("projection")
            : dev.beldeza.prismvr.NetworkSource.guessProjectionFromName(first.getName());
        JSONObject e = new JSONObject().put("rootId", root).put("name", stripExt(fileName)).put("relPath", rel)
            .put("isDir", false).put("size", size).put("mtime", mtime).put("width", info.width).put("height", info.height)
            .put("durationSec", duration).put("projection", proj).put("progressMs", p != null ? p.optLong("progressMs") : 0)
            .put("thumbUrl", "").put("mediaUrl", mediaUrl(root, rel)).put("hasSub", !sidecars(first).isEmpty());
        if (parts.size() > 1) e.put("parts", parts.size()).put("partPaths", paths).put("partMediaUrls", urls).put("partDurations", durs);
        return e;
    }

    private synchronized void saveProgress(JSONObject b) throws Exception {
        JSONObject saved = loadProgress();
        String key = b.getString("root") + "/" + b.getString("path");
        JSONObject prev = saved.optJSONObject(key);
        JSONObject p = new JSONObject().put("root", b.getString("root")).put("path", b.getString("path"))
            .put("progressMs", b.optLong("progressMs")).put("durationMs", b.optLong("durationMs"))
            .put("projection", b.optString("projection", prev != null ? prev.optString("projection") : ""))
            .put("savedAt", System.currentTimeMillis());
        saved.put(key, p);
        Files.write(progressFile.toPath(), saved.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject loadProgress() throws Exception {
        if (!progressFile.isFile()) return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(progressFile.toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject netSources() throws Exception {
        File f = new File(dir, "netsources.json");
        if (!f.isFile()) return new JSONObject().put("sources", new JSONArray());
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        return text.startsWith("[") ? new JSONObject().put("sources", new JSONArray(text)) : new JSONObject(text);
    }

    // ---- subtitles ----

    private JSONObject subtitles(String root, String rel) throws Exception {
        File video = resolve(root, rel);
        JSONArray tracks = new JSONArray();
        String stem = stripExt(video.getName());
        for (File s : sidecars(video)) {
            String tag = stripExt(s.getName()).substring(stem.length()).replaceFirst("^[._ -]+", "");
            tracks.put(new JSONObject().put("label", tag.isEmpty() ? "Default" : tag)
                .put("lang", tag.contains(".") ? tag.substring(tag.lastIndexOf('.') + 1) : tag)
                .put("url", "/api/subtitles/file?root=" + enc(root) + "&path=" + enc(relOf(root, s))));
        }
        return new JSONObject().put("aiReady", true).put("tracks", tracks);
    }

    private List<File> sidecars(File video) {
        String stem = stripExt(video.getName());
        List<File> out = new ArrayList<>();
        for (File s : children(video.getParentFile())) {
            String n = s.getName().toLowerCase(Locale.ROOT);
            if (s.getName().startsWith(stem) && (n.endsWith(".srt") || n.endsWith(".vtt"))) out.add(s);
        }
        return out;
    }

    private JSONObject generate(JSONObject b) throws Exception {
        File video = resolve(b.getString("root"), b.getString("path"));
        if (!video.isFile()) throw new IllegalArgumentException("no video");
        synchronized (jobs) { jobs.put(b.getString("root") + "/" + b.getString("path"), new int[]{0, (int) b.optLong("fromMs")}); }
        return new JSONObject().put("state", "running").put("progress", 0);
    }

    /** Each poll advances a running job by a quarter; at the end NAME.ai.srt is written. */
    private JSONObject job(String root, String rel) throws Exception {
        int[] j;
        synchronized (jobs) { j = jobs.get(root + "/" + rel); }
        if (j == null) return new JSONObject().put("state", "none").put("progress", 0).put("message", "");
        File video = resolve(root, rel);
        File out = new File(video.getParentFile(), stripExt(video.getName()) + ".ai.srt");
        if (j[0] < 100) {
            j[0] += 25;
            if (j[0] < 100) return new JSONObject().put("state", "running").put("progress", j[0])
                .put("message", "Transcribing " + j[0] + "%");
            long dur = Math.max(10_000, Mp4Info.read(video).durationMs);
            StringBuilder srt = new StringBuilder();
            int n = 0;
            for (long t = j[1]; t + 1000 <= dur; t += 4000) {
                srt.append(++n).append('\n').append(srtTime(t)).append(" --> ").append(srtTime(Math.min(dur, t + 3000)))
                    .append('\n').append("Speech ").append(n).append('\n').append('\n');
            }
            Files.write(out.toPath(), srt.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject().put("state", "done").put("progress", 100).put("message", "Done: " + out.getName());
    }

    private static String srtTime(long ms) {
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    // ---- files ----

    /** Sends a file, honouring a single "Range: bytes=" request (206, 416). */
    public static void serveFile(HttpExchange ex, File f, String type) throws IOException {
        if (!f.isFile()) { status(ex, 404); return; }
        long total = f.length(), start = 0, end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String spec = range.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) start = Math.max(0, total - Long.parseLong(b));
            else { start = Long.parseLong(a); if (!b.isEmpty()) end = Math.min(end, Long.parseLong(b)); }
            if (start >= total) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                status(ex, 416);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long len = end - start + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : len == 0 ? -1 : len);
        if (head) return;
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (len > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, len));
                if (n <= 0) break;
                out.write(buf, 0, n);
                len -= n;
            }
        } catch (IOException closedByClient) {
            // the player stops reading after the first bytes
        }
    }

    /** A file below a root; paths that leave the root are refused. */
    private File resolve(String root, String rel) throws IOException {
        File r = new File(dir, root).getCanonicalFile();
        File f = rel.isEmpty() ? r : new File(r, rel).getCanonicalFile();
        if (root.isEmpty() || !r.getParentFile().equals(dir) || !(f.equals(r) || f.getPath().startsWith(r.getPath() + File.separator))) {
            throw new IllegalArgumentException(root + "/" + rel);
        }
        return f;
    }

    private String relOf(String root, File f) throws IOException {
        String base = new File(dir, root).getCanonicalPath() + File.separator;
        return f.getCanonicalPath().substring(base.length()).replace(File.separatorChar, '/');
    }

    static File[] children(File folder) {
        File[] list = folder.listFiles(f -> !f.getName().startsWith("."));
        if (list == null) return new File[0];
        java.util.Arrays.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    static boolean isVideo(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String e : VIDEO_EXT) if (n.endsWith(e)) return true;
        return false;
    }

    static String stripExt(String n) { int d = n.lastIndexOf('.'); return d > 0 ? n.substring(0, d) : n; }

    private String mediaUrl(String root, String rel) { return "/api/media?root=" + enc(root) + "&path=" + enc(rel); }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        try (InputStream in = ex.getRequestBody()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    static void status(HttpExchange ex, int code) throws IOException { ex.sendResponseHeaders(code, -1); }
}
