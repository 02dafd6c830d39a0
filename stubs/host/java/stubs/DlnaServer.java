// DLNA server stand-in: a small working replacement for a LAN DLNA media server, on loopback only
// (real ones advertise by multicast, which must not happen here). It answers SSDP M-SEARCH for
// ContentDirectory or MediaServer on a UDP port with the LOCATION of its device description,
// answers ContentDirectory Browse (BrowseDirectChildren) with DIDL-Lite (containers for folders,
// video items with size and duration), and serves the files over HTTP with Range.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaServer implements AutoCloseable {
    private static final Pattern OBJECT_ID = Pattern.compile("<ObjectID>([^<]*)</ObjectID>");
    private final File dir;
    private final String name;
    private final String udn;
    private final HttpServer http;
    private final DatagramSocket ssdp;

    public DlnaServer(File dir, String name) throws IOException {
        this.dir = dir.getCanonicalFile();
        this.name = name;
        udn = "uuid:" + UUID.nameUUIDFromBytes(this.dir.getPath().getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "dlna-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread t = new Thread(this::answerSearches, "dlna-ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** host:port of the SSDP socket, the value for the app's ssdp_target setting. */
    public String ssdpTarget() { return "127.0.0.1:" + ssdp.getLocalPort(); }

    private String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    @Override public void close() { ssdp.close(); http.stop(0); }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!req.startsWith("M-SEARCH")) continue;
                String st = "";
                for (String line : req.split("\r\n")) if (line.toUpperCase(Locale.ROOT).startsWith("ST:")) st = line.substring(3).trim();
                // Real servers also answer upnp:rootdevice and their uuid target, and send one
                // reply per type for ssdp:all; this answers only ContentDirectory, MediaServer or
                // ssdp:all, with one reply echoing the request's ST, sent at once whatever MX
                // says.
                if (!st.contains("ContentDirectory") && !st.contains("MediaServer") && !st.equals("ssdp:all")) continue;
                String resp = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + base() + "/desc.xml\r\n"
                    + "SERVER: Linux UPnP/1.0 PrismStandIn/1.0\r\nST: " + st + "\r\nUSN: " + udn + "::" + st + "\r\n\r\n";
                byte[] b = resp.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(b, b.length, p.getAddress(), p.getPort()));
            } catch (IOException e) {
                if (ssdp.isClosed()) return;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/desc.xml")) {
                // The description lacks specVersion, a ConnectionManager service and each
                // service's SCPDURL and eventSubURL, which UPnP device descriptions carry.
                send(ex, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>" + xml(name)
                    + "</friendlyName><UDN>" + udn + "</UDN><serviceList><service>"
                    + "<serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><controlURL>/ctl/ContentDir</controlURL>"
                    + "</service></serviceList></device></root>");
            } else if (path.equals("/ctl/ContentDir")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = OBJECT_ID.matcher(body);
                // Only ObjectID is read: BrowseFlag, StartingIndex, RequestedCount, Filter and
                // SortCriteria are ignored, so a BrowseMetadata request also gets the children and
                // every call returns the whole folder.
                String id = m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "0";
                File folder = id.equals("0") ? dir : new File(dir, id).getCanonicalFile();
                if (!folder.isDirectory() || !(folder.equals(dir) || folder.getPath().startsWith(dir.getPath() + File.separator))) {
                    // A bad id gets a bare HTTP 500 with no SOAP fault, where UPnP servers put a
                    // UPnPError in the body.
                    PcServer.status(ex, 500);
                    return;
                }
                send(ex, "text/xml; charset=\"utf-8\"", browse(id, folder));
            } else if (path.equals("/media")) {
                File f = new File(dir, PcServer.query(ex.getRequestURI().getRawQuery()).getOrDefault("path", "")).getCanonicalFile();
                PcServer.serveFile(ex, f.getPath().startsWith(dir.getPath() + File.separator) ? f : dir, "video/mp4");
            } else {
                PcServer.status(ex, 404);
            }
        } finally {
            ex.close();
        }
    }

    private String browse(String parent, File folder) {
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        int n = 0;
        for (File f : PcServer.children(folder)) {
            String id = (parent.equals("0") ? "" : parent + "/") + f.getName();
            if (f.isDirectory()) {
                didl.append("<container id=\"").append(xml(id)).append("\" parentID=\"").append(xml(parent))
                    .append("\" childCount=\"").append(PcServer.children(f).length).append("\" restricted=\"1\"><dc:title>")
                    .append(xml(f.getName())).append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
            } else if (PcServer.isVideo(f.getName())) {
                Mp4Info info = Mp4Info.read(f);
                long ms = info.durationMs;
                didl.append("<item id=\"").append(xml(id)).append("\" parentID=\"").append(xml(parent))
                    .append("\" restricted=\"1\"><dc:title>").append(xml(PcServer.stripExt(f.getName())))
                    .append("</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/mp4:*\" size=\"")
                    .append(f.length()).append("\" duration=\"")
                    .append(String.format(Locale.US, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000))
                    .append("\" resolution=\"").append(info.width).append('x').append(info.height).append("\">")
                    .append(xml(base() + "/media?path=" + PcServer.enc(id))).append("</res></item>");
            } else {
                continue;
            }
            n++;
        }
        didl.append("</DIDL-Lite>");
        // UpdateID is fixed at 1 instead of tracking changes, and TotalMatches equals
        // NumberReturned since nothing is paged.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
            + "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>" + xml(didl.toString())
            + "</Result><NumberReturned>" + n + "</NumberReturned><TotalMatches>" + n + "</TotalMatches><UpdateID>1</UpdateID>"
            + "</u:BrowseResponse></s:Body></s:Envelope>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
