package dev.beldeza.prismvr;

import android.util.Log;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * SMB 本地 HTTP 桥：用 smbj 列目录，并在 127.0.0.1 上起一个小 HTTP 服务，
 * 把播放器的请求（含 Range）翻译成 smbj 文件句柄的 read(offset, length) 读流。
 *
 * URL 形式：
 *
 *   http://127.0.0.1:PORT/smb?src=<idUrlEnc>&path=<relEnc>
 *
 * 每个请求单独开一条 smbj 连接，用完即关。
 */
public final class SmbHttpBridge {
    private static final String TAG = "PrismSMB";

    private final SMBClient smbClient;
    /**
     * Cached pool with one task per accepted socket, so overlapping range requests from a player
     * each run on their own thread.
     */
    private final ExecutorService connPool = Executors.newCachedThreadPool();
    /**
     * Volatile because the acceptor and worker threads read it while start and stop write it under
     * the object lock.
     */
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    /**
     * Stays 0 until start binds a socket; buildStreamUrl reads it right after calling start.
     */
    private volatile int listenPort = 0;

    /**
     * Maps the src id carried in a stream URL back to its host, credentials, share and base path;
     * a null result makes handleClient answer 404.
     */
    public interface SourceLookup {
        NetworkSource findSource(String srcId);
    }
    private final SourceLookup lookup;
    public SmbHttpBridge(SourceLookup lookup) {
        this.lookup = lookup;
        // 1048576 is 1 MiB for the read buffer.
        SmbConfig cfg = SmbConfig.builder()
                .withTimeout(15, TimeUnit.SECONDS)
                .withSoTimeout(30, TimeUnit.SECONDS)
                .withReadBufferSize(1048576)
                .build();
        this.smbClient = new SMBClient(cfg);
    }

    /**
     * Synchronized so concurrent buildStreamUrl calls bind at most one socket; once running,
     * repeat calls return at once.
     */
    public synchronized void start() {
        if (running) return;
        try {
            // Port 0 lets the OS pick a free port, 16 is the accept backlog, and binding to the
            // loopback address keeps the server off other interfaces.
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            listenPort = serverSocket.getLocalPort();
            // Set before the acceptor starts so acceptLoop's while condition holds on its first
            // check.
            running = true;
            Thread acceptor = new Thread(this::acceptLoop, "PrismSmbHttp");
            acceptor.setDaemon(true);
            acceptor.start();
            Log.i(TAG, "SMB HTTP bridge listening on 127.0.0.1:" + listenPort);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start SMB HTTP bridge: " + e.getMessage());
        }
    }

    /**
     * Closing the socket makes a blocked accept() throw; the loop then exits quietly because
     * running is already false.
     */
    public synchronized void stop() {
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (Exception ignored) {}
            serverSocket = null;
        }
        try { smbClient.close(); } catch (Exception ignored) {}
    }

    /**
     * URLEncoder turns spaces into "+", which URLDecoder in parseQuery turns back; "" is returned
     * only if encoding throws.
     */
    public String buildStreamUrl(String srcId, String relPath) {
        start();
        try {
            return "http://127.0.0.1:" + listenPort + "/smb"
                    + "?src=" + java.net.URLEncoder.encode(srcId, "UTF-8")
                    + "&path=" + java.net.URLEncoder.encode(relPath, "UTF-8");
        } catch (Exception e) { return ""; }
    }

    // ---- directory listing ----
    public List<MediaApiClient.MediaEntry> list(NetworkSource src, String sub) throws Exception {
        // sub is relative to src.path and uses forward slashes.
        String shareName = (src.share != null && !src.share.isEmpty()) ? src.share : null;
        if (shareName == null) throw new RuntimeException("SMB share name is required");
        // Checked before joining so a ".." segment cannot climb above the source's base folder.
        if (escapesBase(sub)) throw new RuntimeException("Invalid SMB path");
        String relPath = joinSmbPath(src.path, sub);
        List<MediaApiClient.MediaEntry> dirs = new ArrayList<>();
        List<MediaApiClient.MediaEntry> files = new ArrayList<>();
        // A new connection per listing; try-with-resources closes share, session and connection in
        // reverse order.
        try (Connection conn = smbClient.connect(src.host);
             Session sess = conn.authenticate(makeAuth(src));
             DiskShare share = (DiskShare) sess.connectShare(shareName)) {
            for (FileIdBothDirectoryInformation info : share.list(relPath)) {
                String name = info.getFileName();
                // Dot entries and names starting with "." are skipped.
                if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)
                        || name.startsWith(".")) continue;
                boolean isDir = (info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
                // childRel keeps forward slashes, e.g. sub "a/b" and name "x.mp4" give
                // "a/b/x.mp4"; joinSmbPath converts it to backslashes later.
                String childRel = (sub == null || sub.isEmpty()) ? name : sub + "/" + name;
                if (isDir) {
                    MediaApiClient.MediaEntry d = new MediaApiClient.MediaEntry();
                    d.rootId = src.id; d.isDir = true; d.name = name; d.relPath = childRel;
                    dirs.add(d);
                } else if (NetworkSource.isVideoName(name)) {
                    MediaApiClient.MediaEntry e = new MediaApiClient.MediaEntry();
                    e.rootId = src.id; e.isDir = false; e.name = stripExt(name); e.relPath = childRel;
                    e.size = info.getEndOfFile();
                    // Calls start, so listing a folder also brings the HTTP server up.
                    e.mediaUrl = buildStreamUrl(src.id, childRel);
                    e.projection = NetworkSource.guessProjectionFromName(name);
                    e.parts = 1;
                    files.add(e);
                }
            }
        }
        // Folders come first, then videos, each group in the order the server returned them.
        List<MediaApiClient.MediaEntry> all = new ArrayList<>(dirs.size() + files.size());
        all.addAll(dirs); all.addAll(files);
        return all;
    }

    // ---- HTTP dispatcher ----

    private void acceptLoop() {
        while (running && serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                connPool.execute(() -> handleClient(s));
            } catch (Exception e) {
                // Errors after stop are silent; others are logged and the loop keeps accepting.
                if (running) Log.w(TAG, "accept err: " + e.getMessage());
            }
        }
    }

    private void handleClient(Socket sock) {
        // Closes the socket on every return path, which matches the Connection: close header sent
        // below.
        try (sock) {
            sock.setSoTimeout(30000);
            BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.US_ASCII));
            String request = br.readLine();
            if (request == null || request.isEmpty()) return;
            // For "GET /smb?src=x&path=y HTTP/1.1", parts[0] is the method and parts[1] the target
            // with its query.
            String[] parts = request.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String urlPath = parts[1];
            String line; String rangeHeader = null;
            // Headers are read up to the blank line; the name match ignores case and the last
            // Range header wins.
            while ((line = br.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) rangeHeader = line.substring(6).trim();
            }
            // Only the query is read, so the path before "?" is never checked.
            Map<String, String> q = parseQuery(urlPath);
            String srcId = q.get("src");
            String relPath = q.get("path");
            OutputStream out = sock.getOutputStream();
            NetworkSource src = srcId != null ? lookup.findSource(srcId) : null;
            if (src == null || relPath == null || escapesBase(relPath)
                    || (src.share == null || src.share.isEmpty())) {
                writeStatus(out, "404 Not Found");
                return;
            }
            // e.g. src.path "/Videos/" and relPath "a/b.mp4" give "Videos\a\b.mp4".
            String smbPath = joinSmbPath(src.path, relPath);
            try (Connection conn = smbClient.connect(src.host);
                 Session sess = conn.authenticate(makeAuth(src));
                 DiskShare share = (DiskShare) sess.connectShare(src.share);
                 File f = share.openFile(smbPath, EnumSet.of(AccessMask.GENERIC_READ),
                         null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
                long total = f.getFileInformation().getStandardInformation().getEndOfFile();
                // The defaults cover the whole file; for an empty file end is clamped to 0.
                long start = 0, end = Math.max(0, total - 1); boolean partial = false;
                if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                    // 单区间 "A-B" / "A-" / "-N" 后缀形式；多区间（","）只取第一段。
                    String spec = rangeHeader.substring(6).split(",")[0].trim();
                    int dash = spec.indexOf('-');
                    if (dash >= 0) {
                        String ss = spec.substring(0, dash).trim();
                        String ee = spec.substring(dash + 1).trim();
                        // "A-B" or "A-": with total 1000, "bytes=100-" gives 100..999, and an end
                        // past the file is clamped to 999.
                        if (!ss.isEmpty()) {
                            start = Long.parseLong(ss);
                            if (!ee.isEmpty()) end = Math.min(end, Long.parseLong(ee));
                        } else if (!ee.isEmpty()) {
                            long n = Long.parseLong(ee);
                            start = Math.max(0, total - n);
                        }
                        // Any spec with a dash gives a 206, even when it covers the whole file; a
                        // non-numeric value throws and the outer catch closes the socket with no
                        // reply.
                        partial = true;
                    }
                }
                // 416 is sent only when start is at or past the end of a non-empty file.
                if (start >= total && total > 0) { writeStatus(out, "416 Range Not Satisfiable"); return; }
                // e.g. 800..999 gives 200 bytes.
                long len = (total == 0) ? 0 : (end - start + 1);
                StringBuilder h = new StringBuilder();
                h.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
                h.append("Content-Type: ").append(guessMime(relPath)).append("\r\n");
                h.append("Accept-Ranges: bytes\r\n");
                h.append("Content-Length: ").append(len).append("\r\n");
                if (partial) h.append("Content-Range: bytes ").append(start).append("-").append(end)
                        .append("/").append(total).append("\r\n");
                h.append("Connection: close\r\n\r\n");
                out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // HEAD requests and empty spans get headers only.
                if ("HEAD".equalsIgnoreCase(method) || len == 0) return;
                byte[] buf = new byte[256 * 1024];
                long pos = start; long remaining = len;
                // Checking running lets stop end a copy in progress.
                while (remaining > 0 && running) {
                    final int r = (int) Math.min(buf.length, remaining);
                    // smbj read(buffer, fileOffset, bufferOffset, length) returns bytes read; zero
                    // or less ends the copy early.
                    final int rr = f.read(buf, pos, 0, r);
                    if (rr <= 0) break;
                    out.write(buf, 0, rr); pos += rr; remaining -= rr;
                }
                out.flush();
            }
        } catch (Exception e) {
            // Players that drop a connection to seek show up here, so it is logged only at debug
            // level.
            Log.d(TAG, "SMB stream closed: " + e.getMessage());
        }
    }

    private static AuthenticationContext makeAuth(NetworkSource src) {
        // A missing username means a guest login.
        if (src.username == null || src.username.isEmpty()) return AuthenticationContext.guest();
        // 支持 "DOMAIN\\user" 拆解，否则 domain=""。
        String u = src.username, d = "";
        int bs = u.indexOf('\\');
        // "CORP\alice" gives domain CORP and user alice; a leading backslash (index 0) keeps the
        // whole string as the user.
        if (bs > 0) { d = u.substring(0, bs); u = u.substring(bs + 1); }
        return new AuthenticationContext(u, src.password != null ? src.password.toCharArray() : new char[0], d);
    }

    /**
     * Splits on / or \ and flags any segment that is two or more dots after trimming, e.g.
     * "a/../b"; a single "." passes, and null is allowed.
     */
    private static boolean escapesBase(String p) {
        if (p == null) return false;
        for (String seg : p.split("[/\\\\]")) {
            if (seg.trim().matches("\\.{2,}")) return true;
        }
        return false;
    }

    private static String joinSmbPath(String basePath, String p) {
        // Both parts are cut of leading and trailing backslashes, so "/x/" and "\x" both become
        // "x".
        String a = basePath != null ? basePath.replace('/', '\\').replaceAll("^\\\\+|\\\\+$", "") : "";
        String b = p != null ? p.replace('/', '\\').replaceAll("^\\\\+|\\\\+$", "") : "";
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + "\\" + b;
    }

    /**
     * Pairs with no "=" or an empty key are skipped, pairs that fail to decode are dropped, and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> parseQuery(String urlPath) {
        Map<String, String> m = new HashMap<>();
        int qi = urlPath.indexOf('?');
        if (qi < 0) return m;
        String[] parts = urlPath.substring(qi + 1).split("&");
        for (String p : parts) {
            int e = p.indexOf('=');
            if (e > 0) {
                try {
                    String k = java.net.URLDecoder.decode(p.substring(0, e), "UTF-8");
                    String v = java.net.URLDecoder.decode(p.substring(e + 1), "UTF-8");
                    m.put(k, v);
                } catch (Exception ignored) {}
            }
        }
        return m;
    }

    /**
     * A status line with an empty body; the socket closes after it.
     */
    private static void writeStatus(OutputStream out, String status) throws Exception {
        String resp = "HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        out.write(resp.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Chosen by extension only; .mp4 and any unknown extension fall through to video/mp4.
     */
    private static String guessMime(String relPath) {
        String lower = relPath.toLowerCase();
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".srt") || lower.endsWith(".vtt") || lower.endsWith(".ass"))
            return "text/plain; charset=utf-8";
        return "video/mp4";
    }

    private static String stripExt(String n) {
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps ".hidden" whole; "a.b.mkv" gives "a.b".
        return dot > 0 ? n.substring(0, dot) : n;
    }
}
