/*
 * Lists one folder of a WebDAV server by sending a Depth:1 PROPFIND, with Basic auth when the
 * source has credentials, and parses the multistatus XML with a pull parser into MediaEntry
 * objects. Each child response becomes a directory entry or, if NetworkSource.isVideoName accepts
 * the name, a video entry. Stored relPaths are decoded and relative to the source root, and list
 * escapes them again when building a request, so a directory entry's relPath can be passed
 * straight back to list. The result holds directories first, then files, each group in the order
 * the server sent them.
 */
package dev.beldeza.prismvr;

import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Minimal WebDAV client (Basic auth). One level per PROPFIND (Depth:1).
 * Files come back with a direct mediaUrl (href resolved against the request URL).
 */
public final class WebDavClient {

    /**
     * Only getcontentlength and resourcetype are read from the reply; getlastmodified is requested
     * but never parsed.
     */
    private static final String PROPFIND_BODY =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<d:propfind xmlns:d=\"DAV:\"><d:prop>"
        + "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/>"
        + "</d:prop></d:propfind>";

    /** Basic auth header value, or null when the source has no credentials. */
    public static String basicAuthHeader(NetworkSource src) {
        // A header is built whenever either field is non-empty; an empty password gives "user:".
        // NO_WRAP keeps the Base64 text on one line, as a header value requires.
        if (src == null || (src.username.isEmpty() && src.password.isEmpty())) return null;
        String raw = src.username + ":" + src.password;
        return "Basic " + Base64.encodeToString(
            raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** PROPFIND one folder level; dirs first, then video files. */
    public static List<MediaApiClient.MediaEntry> list(NetworkSource src, String relPath) throws Exception {
        String base = src.host;
        // A trailing slash makes both the concatenation below and later href resolution stay
        // inside the base folder instead of replacing its last segment.
        if (!base.endsWith("/")) base = base + "/";
        String target = base;
        if (relPath != null && !relPath.isEmpty()) {
            if (relPath.startsWith("/")) relPath = relPath.substring(1);
            // relPath holds decoded names (see relFromRoot below), so they are escaped again here.
            target = base + new URI(null, null, "/" + relPath, null).getRawPath().substring(1);
            // Request the folder form of the URL so relative hrefs in the reply resolve inside it.
            if (!target.endsWith("/")) target = target + "/";
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setRequestMethod("PROPFIND");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(12000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Depth", "1");
        conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
        String auth = basicAuthHeader(src);
        if (auth != null) conn.setRequestProperty("Authorization", auth);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(PROPFIND_BODY.getBytes(StandardCharsets.UTF_8));
        }
        int code;
        String xml;
        try {
            code = conn.getResponseCode();
            // A 2xx reply is read from the input stream and anything else from the error stream.
            // readAll turns a null stream into "".
            xml = readAll(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
        } finally {
            conn.disconnect();
        }
        if (code >= 300) throw new RuntimeException("WebDAV HTTP " + code);

        URI baseUri = URI.create(base);
        URI targetUri = URI.create(target);
        // Both paths are compared without trailing slashes, so "/dav/Movies/" and "/dav/Movies"
        // match.
        String targetPath = normalizePath(targetUri.getPath());
        String basePath = normalizePath(baseUri.getPath());

        List<MediaApiClient.MediaEntry> dirs = new ArrayList<>();
        List<MediaApiClient.MediaEntry> files = new ArrayList<>();

        XmlPullParser p = Xml.newPullParser();
        // With namespaces off, names arrive with their prefix, such as "d:href", and localName
        // strips it, so any prefix the server chooses matches.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(new StringReader(xml));

        String hrefVal = "";
        boolean isColl = false;
        long size = 0;
        boolean inResp = false;
        String curTag = "";

        int ev = p.getEventType();
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                // curTag names the most recently opened element and is cleared at every other end
                // tag, so text is credited only to the element that directly contains it.
                curTag = localName(p.getName());
                if ("response".equalsIgnoreCase(curTag)) {
                    inResp = true; hrefVal = ""; isColl = false; size = 0;
                } else if (inResp && "collection".equalsIgnoreCase(curTag)) {
                    isColl = true;
                }
            } else if (ev == XmlPullParser.TEXT && inResp) {
                String text = p.getText() == null ? "" : p.getText().trim();
                if (!text.isEmpty()) {
                    if ("href".equalsIgnoreCase(curTag)) hrefVal = text;
                    else if ("getcontentlength".equalsIgnoreCase(curTag)) {
                        // A missing or malformed length leaves size at 0.
                        try { size = Long.parseLong(text); } catch (Exception ignore) {}
                    }
                }
            } else if (ev == XmlPullParser.END_TAG && "response".equalsIgnoreCase(localName(p.getName())) && inResp) {
                inResp = false;
                if (hrefVal.isEmpty()) { ev = p.next(); continue; }
                // An href may be an absolute path or a full URL; resolving against the request URL
                // handles both.
                URI itemUri = targetUri.resolve(hrefVal);
                String itemPath = normalizePath(itemUri.getPath());
                // A Depth:1 reply also describes the requested folder itself, so that response is
                // dropped.
                if (itemPath.equals(targetPath)) { ev = p.next(); continue; } // skip the folder itself
                // An entry counts as a folder if its resourcetype holds a collection element or
                // its href ends in "/".
                boolean isDir = isColl || hrefVal.endsWith("/");
                // relPath relative to source root, always no leading slash.
                String relFromRoot = itemPath;
                // Example: a base path of "/dav" and an item path of "/dav/Movies/a.mp4" give
                // "Movies/a.mp4" once the slashes are trimmed.
                if (relFromRoot.startsWith(basePath)) relFromRoot = relFromRoot.substring(basePath.length());
                while (relFromRoot.startsWith("/")) relFromRoot = relFromRoot.substring(1);
                while (relFromRoot.endsWith("/")) relFromRoot = relFromRoot.substring(0, relFromRoot.length() - 1);

                // The name comes from the raw path, so it is decoded once.
                String segment = relFromRoot.isEmpty() ? "" : lastSegment(normalizePath(itemUri.getRawPath()));
                // "+" is escaped first so URLDecoder keeps a literal plus instead of turning it
                // into a space. If decoding fails, the raw segment is kept.
                try { segment = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"); }
                catch (Exception ignore) {}
                // Entries with an empty name, such as the source root itself, and dot-prefixed
                // hidden names are skipped.
                if (segment.isEmpty() || segment.startsWith(".")) { ev = p.next(); continue; }

                if (isDir) {
                    MediaApiClient.MediaEntry d = new MediaApiClient.MediaEntry();
                    d.rootId = src.id;
                    d.isDir = true;
                    d.name = segment;
                    d.relPath = relFromRoot;
                    dirs.add(d);
                } else if (NetworkSource.isVideoName(segment)) {
                    // segment is already percent-decoded for display; stream straight from the resolved href.
                    MediaApiClient.MediaEntry f = new MediaApiClient.MediaEntry();
                    f.rootId = src.id;
                    f.isDir = false;
                    // stripExt uses lastIndexOf, so "a.b.mp4" becomes "a.b"; a name whose only dot
                    // is the first character keeps its full text.
                    f.name = stripExt(segment);
                    f.relPath = relFromRoot;
                    f.size = size;
                    // The resolved absolute URL keeps the server's own percent-encoding, so it can
                    // be streamed without re-escaping.
                    f.mediaUrl = itemUri.toString();
                    f.projection = NetworkSource.guessProjectionFromName(segment);
                    f.parts = 1;
                    files.add(f);
                }
                // Advancing here skips the generic end-tag branch, which is not needed once the
                // response has been handled.
                ev = p.next();
                continue;
            } else if (ev == XmlPullParser.END_TAG) {
                curTag = "";
            }
            ev = p.next();
        }

        List<MediaApiClient.MediaEntry> out = new ArrayList<>(dirs.size() + files.size());
        out.addAll(dirs);
        out.addAll(files);
        return out;
    }

    /**
     * Returns "/" for null or empty input and strips trailing slashes, but keeps the single "/" of
     * the root.
     */
    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) return "/";
        while (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String lastSegment(String rel) {
        int i = rel.lastIndexOf('/');
        return i >= 0 ? rel.substring(i + 1) : rel;
    }

    private static String stripExt(String name) {
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(0, i) : name;
    }

    private static String localName(String n) {
        if (n == null) return "";
        int i = n.indexOf(':');
        return i >= 0 ? n.substring(i + 1) : n;
    }

    /**
     * Reads until read returns 0 or −1, in 8 KB chunks, and decodes the result as UTF-8; the
     * stream is left open for the caller.
     */
    static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
