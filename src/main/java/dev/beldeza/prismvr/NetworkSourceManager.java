/*
 * Keeps the list of network library sources and answers folder listings for them. The constructor
 * loads saved sources from preferences; addOrReplace and syncFromPcServer change that list and
 * persist it, while discoverDlna swaps in a new in-memory list of DLNA servers. shown() merges the
 * saved list with the DLNA list, and buildRootTabs, findSource and listDirectory all read that
 * merged snapshot. listDirectory, discoverDlna and syncFromPcServer run on the cached worker pool
 * and call their callbacks on a worker thread. listDirectory dispatches by source kind and records
 * file counts that buildRootTabs later reports.
 */
package dev.beldeza.prismvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Network sources shown as library tabs: SMB shares (through {@link SmbHttpBridge}), WebDAV
 * folders ({@link WebDavClient}) and DLNA servers (SSDP discovery + ContentDirectory Browse).
 * Configured sources persist as a JSON array in SharedPreferences; DLNA servers found on the
 * network are kept only in memory.
 */
public final class NetworkSourceManager {
    private static final String TAG = "PrismNet";
    private static final String PREFS_NAME = "prism_net_sources";
    private static final String KEY_SOURCES = "sources";
    private static final String KEY_SSDP_TARGET = "ssdp_target";
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private final SharedPreferences prefs;
    /**
     * Synchronized list: every iteration and every lookup-then-write in this class locks on the
     * list itself.
     */
    private final List<NetworkSource> sources = Collections.synchronizedList(new ArrayList<>());
    /**
     * Swapped whole when a discovery ends, so readers get a consistent snapshot without locking.
     */
    private volatile List<NetworkSource> dlnaServers = new ArrayList<>();
    /**
     * Per root id, the number of non-folder entries in the last folder listed for it; tabs show 0
     * until a folder has been listed.
     */
    private final Map<String, Integer> lastCounts = new ConcurrentHashMap<>();
    /**
     * The bridge is given findSource as its lookup, so it resolves ids against both saved and
     * discovered sources.
     */
    private final SmbHttpBridge smbBridge = new SmbHttpBridge(this::findSource);
    /**
     * Cached pool: concurrent listings each get a thread; daemon threads do not keep the process
     * alive.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PrismNet");
        t.setDaemon(true);
        return t;
    });

    public NetworkSourceManager(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // A missing key reads as an empty array; if reading fails partway, the entries already
            // added stay loaded.
            JSONArray arr = new JSONArray(prefs.getString(KEY_SOURCES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Array slots that are not JSON objects are skipped.
                if (o != null) sources.add(NetworkSource.fromJson(o));
            }
        } catch (Exception e) {
            Log.w(TAG, "saved sources unreadable: " + e.getMessage());
        }
    }

    /** Adds a source, or replaces the one with the same id; an empty id is made from its address. */
    public void addOrReplace(NetworkSource ns) {
        if (ns.id == null || ns.id.isEmpty()) {
            // The id is the kind, an underscore, then the hex hashCode of
            // "host|share|path|username". The same address fields give the same id, so re-adding
            // them replaces the entry. A null field joins as "null". The id is written back into
            // the caller's object.
            ns.id = ns.kind + "_" + Integer.toHexString((ns.host + "|" + ns.share + "|" + ns.path + "|" + ns.username).hashCode());
        }
        // The lookup and the write happen under one lock, so no other thread can insert between
        // them.
        synchronized (sources) {
            int at = indexOf(ns.id);
            if (at >= 0) sources.set(at, ns); else sources.add(ns);
        }
        // persist takes its own lock and is called after this one is released.
        persist();
    }

    public List<MediaApiClient.RootInfo> buildRootTabs() {
        List<MediaApiClient.RootInfo> tabs = new ArrayList<>();
        // Tabs come in the order saved sources first, then discovered DLNA servers.
        for (NetworkSource s : shown()) {
            MediaApiClient.RootInfo r = new MediaApiClient.RootInfo();
            r.id = s.id;
            r.label = s.label;
            Integer n = lastCounts.get(s.id);
            r.videoCount = n != null ? n : 0;
            tabs.add(r);
        }
        return tabs;
    }

    /**
     * True for both saved and discovered ids.
     */
    public boolean isNetworkRoot(String rootId) { return rootId != null && findSource(rootId) != null; }

    public NetworkSource findSource(String id) {
        // The first match wins, so a saved source hides a DLNA server with the same id; a null id
        // matches nothing.
        for (NetworkSource s : shown()) if (s.id.equals(id)) return s;
        return null;
    }

    /** Lists one folder of a source on a worker thread; errors come back as the message. */
    public void listDirectory(String rootId, String path, MediaApiClient.Callback<List<MediaApiClient.MediaEntry>> cb) {
        worker.execute(() -> {
            NetworkSource src = findSource(rootId);
            try {
                if (src == null) throw new Exception("Unknown network source: " + rootId);
                List<MediaApiClient.MediaEntry> list;
                if ("smb".equals(src.kind)) {
                    // The bridge is started on demand before every SMB listing.
                    smbBridge.start();
                    list = smbBridge.list(src, path);
                } else if ("webdav".equals(src.kind)) {
                    list = WebDavClient.list(src, path);
                } else if ("dlna".equals(src.kind)) {
                    // An empty or null path maps to "0", the UPnP ContentDirectory root object id.
                    list = browseDlna(src, path == null || path.isEmpty() ? "0" : path);
                } else {
                    throw new Exception("Unsupported source kind: " + src.kind);
                }
                int videos = 0;
                for (MediaApiClient.MediaEntry e : list) if (!e.isDir) videos++;
                // The count covers only the folder just listed, not the whole source, and it
                // replaces any earlier count.
                lastCounts.put(rootId, videos);
                cb.onResult(list, null);
            } catch (Exception e) {
                Log.w(TAG, "list " + rootId + " failed: " + e);
                // On failure the list is null and the error falls back to toString when there is
                // no message.
                cb.onResult(null, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
    }

    /** Basic auth for a WebDAV source with credentials, else no headers. */
    public Map<String, String> authHeadersForRoot(String rootId) {
        // Always returns a new map; it is empty for unknown roots, non-WebDAV sources, or sources
        // without credentials.
        Map<String, String> h = new HashMap<>();
        NetworkSource src = rootId != null ? findSource(rootId) : null;
        if (src != null && "webdav".equals(src.kind)) {
            String auth = WebDavClient.basicAuthHeader(src);
            if (auth != null) h.put("Authorization", auth);
        }
        return h;
    }

    /** SSDP M-SEARCH to the ssdp_target setting; each answering server becomes a tab. */
    public void discoverDlna(Runnable done) {
        worker.execute(() -> {
            List<NetworkSource> found = new ArrayList<>();
            // Defaults to the standard SSDP multicast group and port.
            String target = prefs.getString(KEY_SSDP_TARGET, "239.255.255.250:1900");
            try (DatagramSocket sock = new DatagramSocket()) {
                // The target is split at the last colon. A target with no colon makes substring
                // throw; that is caught below and leaves the server list empty.
                int colon = target.lastIndexOf(':');
                InetAddress host = InetAddress.getByName(target.substring(0, colon));
                int port = Integer.parseInt(target.substring(colon + 1));
                // MX 1 lets responders delay their answer by up to one second, which the 1.5 s
                // receive timeout covers.
                String msg = "M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: " + CONTENT_DIRECTORY + "\r\n\r\n";
                byte[] probe = msg.getBytes(StandardCharsets.US_ASCII);
                sock.send(new DatagramPacket(probe, probe.length, host, port));
                // Each receive waits up to 1.5 s, so the loop ends only after 1.5 s with no reply;
                // each reply restarts the wait.
                sock.setSoTimeout(1500);
                // Keeps each LOCATION once, even if several replies repeat it, in arrival order.
                LinkedHashSet<String> locations = new LinkedHashSet<>();
                // The buffer is reused, but each reply is turned into a String before the next
                // receive. Datagrams longer than 2048 bytes are truncated.
                byte[] buf = new byte[2048];
                while (true) {
                    DatagramPacket resp = new DatagramPacket(buf, buf.length);
                    try { sock.receive(resp); } catch (SocketTimeoutException timeout) { break; }
                    String text = new String(resp.getData(), 0, resp.getLength(), StandardCharsets.UTF_8);
                    for (String line : text.split("\r?\n")) {
                        // Header names are matched case-insensitively; substring(9) drops the nine
                        // characters of "location:".
                        if (line.toLowerCase().startsWith("location:")) locations.add(line.substring(9).trim());
                    }
                }
                for (String loc : locations) {
                    // A server whose description fails is logged and skipped; the others are still
                    // added.
                    try { found.add(describeDlna(loc)); }
                    catch (Exception e) { Log.w(TAG, "DLNA description " + loc + " failed: " + e.getMessage()); }
                }
            } catch (Exception e) {
                Log.w(TAG, "DLNA discovery failed: " + e.getMessage());
            }
            // Runs on success and failure alike, so a failed discovery replaces the previous list
            // with whatever was found, possibly nothing.
            dlnaServers = found;
            if (done != null) done.run();
        });
    }

    /** Merges the sources remembered on the PC server (GET /api/netsources) and saves them. */
    public void syncFromPcServer(String baseUrl, Runnable done) {
        worker.execute(() -> {
            try {
                // With no body, http() sends a plain GET.
                JSONObject obj = new JSONObject(http(baseUrl + "/api/netsources", "GET", null, null));
                JSONArray arr = obj.optJSONArray("sources");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    // Each entry goes through addOrReplace, so an entry with a matching id
                    // overwrites the local one and the list is saved after every entry.
                    if (o != null) addOrReplace(NetworkSource.fromJson(o));
                }
            } catch (Exception e) {
                Log.w(TAG, "PC source sync failed: " + e.getMessage());
            }
            // done runs even when the sync failed.
            if (done != null) done.run();
        });
    }

    /** Sources shown as tabs. */
    public int getTotalCount() { return shown().size(); }

    /** DLNA servers found by the last discovery. */
    public int getDlnaCount() { return dlnaServers.size(); }

    public void shutdown() {
        // Interrupts running tasks and drops queued ones, so pending callbacks may never fire.
        worker.shutdownNow();
        smbBridge.stop();
    }

    // ---- internals ----

    private List<NetworkSource> shown() {
        List<NetworkSource> all;
        // The saved list is copied under its lock and the DLNA snapshot is appended. Callers
        // iterate the copy without locking.
        synchronized (sources) { all = new ArrayList<>(sources); }
        all.addAll(dlnaServers);
        return all;
    }

    /**
     * The caller must hold the sources lock, as addOrReplace does.
     */
    private int indexOf(String id) {
        for (int i = 0; i < sources.size(); i++) if (sources.get(i).id.equals(id)) return i;
        return -1;
    }

    private void persist() {
        JSONArray arr = new JSONArray();
        // Only saved sources are written; discovered DLNA servers never enter this list.
        synchronized (sources) { for (NetworkSource s : sources) arr.put(s.toJson()); }
        // apply() writes to disk asynchronously.
        prefs.edit().putString(KEY_SOURCES, arr.toString()).apply();
    }

    private static NetworkSource describeDlna(String location) throws Exception {
        String xml = http(location, "GET", null, null);
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        // tag holds the name of the element whose text is being read.
        String name = "", udn = "", urlBase = "", serviceType = "", controlUrl = "", tag = "";
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) tag = p.getName();
            else if (ev == XmlPullParser.END_TAG) tag = "";
            else if (ev == XmlPullParser.TEXT) {
                String t = p.getText().trim();
                // The first friendlyName and UDN in document order are kept. For URLBase and
                // serviceType, the last one seen wins.
                if ("friendlyName".equals(tag) && name.isEmpty()) name = t;
                else if ("UDN".equals(tag) && udn.isEmpty()) udn = t;
                else if ("URLBase".equals(tag)) urlBase = t;
                else if ("serviceType".equals(tag)) serviceType = t;
                else if ("controlURL".equals(tag) && serviceType.contains("ContentDirectory")) controlUrl = t;
            }
        }
        if (controlUrl.isEmpty()) throw new Exception("no ContentDirectory service");
        NetworkSource s = new NetworkSource();
        s.kind = "dlna";
        // Non-alphanumerics are stripped: UDN "uuid:12-ab" gives id "dlna_uuid12ab". Without a
        // UDN, the location URL is used instead.
        s.id = "dlna_" + (udn.isEmpty() ? location : udn).replaceAll("[^A-Za-z0-9]", "");
        s.label = name.isEmpty() ? "DLNA" : name;
        s.host = location;
        s.controlUrl = URI.create(urlBase.isEmpty() ? location : urlBase).resolve(controlUrl).toString();
        s.ephemeral = true;
        return s;
    }

    /** ContentDirectory Browse(BrowseDirectChildren) of one object: containers, then video items. */
    private static List<MediaApiClient.MediaEntry> browseDlna(NetworkSource src, String objectId) throws Exception {
        // StartingIndex 0 with RequestedCount 0 asks the server for all children at once.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
            + "<u:Browse xmlns:u=\"" + CONTENT_DIRECTORY + "\">"
            + "<ObjectID>" + escapeXml(objectId) + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
            + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount>"
            + "<SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
        // The SOAPACTION header is the quoted service type plus "#Browse".
        String soap = http(src.controlUrl, "POST", body, "\"" + CONTENT_DIRECTORY + "#Browse\"");
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(soap));
        String didl = "";
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            // Result carries the DIDL-Lite listing as escaped text. nextText unescapes it, so a
            // second parser reads it below. Only the first Result is used.
            if (ev == XmlPullParser.START_TAG && "Result".equals(p.getName())) { didl = p.nextText(); break; }
        }
        List<MediaApiClient.MediaEntry> dirs = new ArrayList<>(), files = new ArrayList<>();
        XmlPullParser d = Xml.newPullParser();
        // With namespaces off, element names keep their prefixes, which is why "dc:title" is
        // matched literally.
        d.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        d.setInput(new StringReader(didl));
        MediaApiClient.MediaEntry cur = null;
        String tag = "";
        for (int ev = d.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = d.next()) {
            if (ev == XmlPullParser.START_TAG) {
                tag = d.getName();
                if ("container".equals(tag) || "item".equals(tag)) {
                    cur = new MediaApiClient.MediaEntry();
                    cur.rootId = src.id;
                    cur.isDir = "container".equals(tag);
                    // The object id becomes relPath, so listing that path later browses into this
                    // container.
                    cur.relPath = attr(d, "id");
                    // childCount, or 0 when absent or unreadable.
                    cur.videoCount = parseInt(attr(d, "childCount"));
                } else if ("res".equals(tag) && cur != null && cur.mediaUrl.isEmpty()) {
                    cur.size = parseLong(attr(d, "size"));
                    cur.durationSec = parseDuration(attr(d, "duration"));
                    String res = attr(d, "resolution");
                    int x = res.indexOf('x');
                    // "1920x1080" gives width 1920 and height 1080. x > 0 requires a value before
                    // the x.
                    if (x > 0) { cur.width = parseInt(res.substring(0, x)); cur.height = parseInt(res.substring(x + 1)); }
                    // nextText leaves the parser on the res end tag, which the loop's next() then
                    // passes, so the tag is cleared by hand here.
                    cur.mediaUrl = d.nextText().trim();
                    tag = "";
                }
            } else if (ev == XmlPullParser.TEXT && cur != null && "dc:title".equals(tag)) {
                cur.name = d.getText().trim();
            } else if (ev == XmlPullParser.END_TAG) {
                String end = d.getName();
                // Containers are always kept; items without a media URL are dropped.
                if (cur != null && ("container".equals(end) || "item".equals(end))) {
                    if (cur.isDir) dirs.add(cur);
                    else if (!cur.mediaUrl.isEmpty()) {
                        cur.projection = NetworkSource.guessProjectionFromName(cur.name);
                        cur.parts = 1;
                        files.add(cur);
                    }
                    cur = null;
                }
                tag = "";
            }
        }
        // Containers come first, then files, each group in server order.
        dirs.addAll(files);
        return dirs;
    }

    private static String attr(XmlPullParser p, String name) {
        String v = p.getAttributeValue(null, name);
        return v != null ? v : "";
    }

    /**
     * Blank or unreadable text gives 0.
     */
    private static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    private static long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }

    /** "H:MM:SS(.fff)" in seconds; 0 when absent. */
    private static double parseDuration(String s) {
        // "1:02:03.5" gives 3723500 ms, or 3723.5 s. An unreadable value (-1) or zero gives 0.
        long ms = SubtitleManager.parseTime(s);
        return ms > 0 ? ms / 1000.0 : 0;
    }

    private static String escapeXml(String s) {
        // & is replaced first so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String http(String url, String method, String body, String soapAction) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(8000);
        // Only requests with a body get output enabled and the XML content type.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            if (soapAction != null) conn.setRequestProperty("SOAPACTION", soapAction);
            try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        try {
            int code = conn.getResponseCode();
            // A non-2xx status becomes an exception such as "HTTP 404", which listDirectory passes
            // back as the error text.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            return WebDavClient.readAll(conn.getInputStream());
        } finally {
            // Disconnects whether the read succeeded or threw.
            conn.disconnect();
        }
    }
}
