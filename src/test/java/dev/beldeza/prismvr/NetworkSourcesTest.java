/*
 * Runs the app against network sources on loopback: an smbd process, an rclone WebDAV server, the
 * PcServer and DlnaServer helpers, and an HttpServer returning a fixed WebDAV multistatus body.
 * Shared helpers build a share folder, start external processes and wait for their ports, and
 * launch MainActivity. They also open a source by its label in the root list and play an entry.
 * The last test drives WebDAV parsing and NetworkSourceManager directly, including what a new
 * manager reads back from storage.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;
import stubs.DlnaServer;
import stubs.PcServer;

/** Job 10: SMB (smbd), WebDAV (rclone) and DLNA (stand-in) sources, synced and kept; their rules. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSourcesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Process> procs = new ArrayList<>();
    private final List<AutoCloseable> servers = new ArrayList<>();
    private ActivityController<MainActivity> app;
    private ShadowHeadset h;

    @After
    public void stop() throws Exception {
        if (app != null) app.pause().stop().destroy();
        // Each process is destroyed and then waited on for up to 10 s.
        for (Process p : procs) { p.destroy(); p.waitFor(10, TimeUnit.SECONDS); }
        for (AutoCloseable s : servers) s.close();
    }

    /**
     * Builds a share with a movies subfolder, a top-level video whose name has a space and a plus
     * sign, and a text file that listings are expected to leave out.
     */
    private File videos() throws Exception {
        File dir = tmp.newFolder("share");
        Fixture.mp4(new File(dir, "movies/In.mp4"), 1280, 720, 30_000, 1_700_000_000L);
        Fixture.mp4(new File(dir, "My Movie+1.mp4"), 1920, 1080, 20_000, 1_700_000_000L);
        Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes());
        return dir;
    }

    /**
     * Starts a command with its output sent to a temp file, then polls for up to 10 s until a TCP
     * connect to the port succeeds. The assertion fails the test if the server never comes up.
     */
    private void run(int port, String... cmd) throws Exception {
        procs.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile()).start());
        assertTrue(AppHost.until(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } }, 10000));
    }

    private void start() {
        app = AppHost.launch();
        h = AppHost.headset(app.get());
    }

    private void sim(String op) { app.newIntent(new Intent().putExtra("sim", op)); AppHost.pass(200); }

    /**
     * Root lines read id, tab, label, tab, so the id is the text after the last newline before the
     * label. For example, "all\tAll Videos\t2\nsmb_x\tBox\t" gives smb_x. The wait for the status
     * to leave Loading is not asserted, so a slow load only shows up in the later checks.
     */
    private String open(String label) {
        String id = h.roots.substring(0, h.roots.indexOf("\t" + label + "\t"));
        id = id.substring(id.lastIndexOf('\n') + 1);
        sim("open_root:" + id);
        AppHost.until(() -> !h.status.startsWith("Loading"), 8000);
        return id;
    }

    /**
     * Plays the entry at idx and waits up to 5 s for the player to be ready and to have read
     * bytes. On timeout it reports the headset status.
     */
    private ExoPlayer play(int idx) {
        sim("play_idx:" + idx);
        ExoPlayer p = Fixture.player(app.get());
        assertTrue(h.status, AppHost.until(() -> p.getPlaybackState() == Player.STATE_READY && p.bytesRead > 0, 5000));
        return p;
    }

    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    @Test
    public void smbListsAndStreamsThroughTheBridgeWithRanges() throws Exception {
        File share = videos();
        // smbd has to read the temp tree, so every file and folder is made world-readable first.
        new ProcessBuilder("chmod", "-R", "a+rX", tmp.getRoot().getPath()).start().waitFor();
        File conf = tmp.newFile("smb.conf");
        String d = tmp.newFolder("samba").getPath();
        // The config binds smbd to loopback only and keeps all its state under the temp samba
        // folder. It maps unknown users to guest and exports the share read-only as media.
        Files.write(conf.toPath(), ("[global]\nserver role = standalone server\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
            + "smb ports = 445\ndisable netbios = yes\nmap to guest = Bad User\nserver min protocol = SMB2\n"
            + "passdb backend = tdbsam:" + d + "/passdb.tdb\nprivate dir = " + d + "\nlock directory = " + d + "\nstate directory = " + d
            + "\ncache directory = " + d + "\npid directory = " + d + "\nncalrpc dir = " + d + "\nload printers = no\n"
            + "printcap name = /dev/null\ndisable spoolss = yes\n[media]\npath = " + share + "\nread only = yes\nguest ok = yes\n").getBytes());
        // pdbedit reads the new password twice from stdin. Its output is drained before waitFor so
        // the pipe cannot fill and stall it, and exit code 0 is required.
        Process pdb = new ProcessBuilder("pdbedit", "-s", conf.getPath(), "-a", "-u", "root", "-t").redirectErrorStream(true).start();
        pdb.getOutputStream().write("pw\npw\n".getBytes());
        pdb.getOutputStream().close();
        pdb.getInputStream().readAllBytes();
        assertEquals(0, pdb.waitFor());
        run(445, "/usr/sbin/smbd", "-s", conf.getPath(), "-F", "--debug-stdout");
        AppHost.settings(null, null);
        start();
        // Pipe-separated fields carry the kind, the label Box, the host, the share and the
        // credentials.
        sim("add_net:smb|Box|127.0.0.1|media|WORKGROUP\\root|pw");
        open("Box");
        assertTrue(h.entries, h.entries.startsWith("D\tmovies\tmovies\t") && h.entries.contains("\nF\tMy Movie+1\tMy Movie+1.mp4\t"));
        // Only the movies folder and the one video are listed; notes.txt is left out.
        assertEquals(2, h.entries.split("\n").length);
        String url = play(1).getMediaItems().get(0).uri.toString();
        // SMB media is not handed to the player directly. The URL points at a local HTTP bridge,
        // with a src parameter naming the source.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("/smb?src=smb_"));
        long size = new File(share, "My Movie+1.mp4").length();
        // Range handling on the bridge: bytes=10-19 gives 206 and exactly 10 bytes. A suffix range
        // of -5 on a 1000-byte file is answered as bytes 995-999/1000. A start equal to the size
        // lies past the last byte and gets 416.
        HttpURLConnection c = get(url, "bytes=10-19");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 10-19/" + size, c.getHeaderField("Content-Range"));
        assertEquals(10, c.getInputStream().readAllBytes().length);
        c = get(url, "bytes=-5");
        assertEquals("bytes " + (size - 5) + "-" + (size - 1) + "/" + size, c.getHeaderField("Content-Range"));
        assertEquals(416, get(url, "bytes=" + size + "-").getResponseCode());
        // A path that climbs above the share with .. yields 404.
        assertEquals(404, get(url.replaceAll("path=.*", "path=..%2Fx.mp4"), null).getResponseCode());
        // A second source with no credentials connects as guest and still lists the share.
        sim("add_net:smb|Guest|127.0.0.1|media");
        String guest = open("Guest");
        assertTrue(h.entries.startsWith("D\tmovies"));
        NetworkSourceManager net = ReflectionHelpers.getField(app.get(), "netSources");
        CompletableFuture<String> err = new CompletableFuture<>();
        // A relative path that ends up above the share root is refused with the error Invalid SMB
        // path.
        net.listDirectory(guest, "movies/../..", (list, e) -> err.complete(e));
        assertEquals("Invalid SMB path", err.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void webdavListsAndPlaysWithBasicAuth() throws Exception {
        File dir = videos();
        Fixture.mp4(new File(dir, "vr clips/Reel.mp4"), 1280, 720, 10_000, 1_700_000_000L);
        int port;
        // Binding port 0 and closing the socket picks a free port for rclone.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        run(port, "rclone", "serve", "webdav", "--addr", "127.0.0.1:" + port, "--user", "u", "--pass", "pw", dir.getPath());
        AppHost.settings(null, null);
        start();
        // The host is the full URL, the share field is empty, and u and pw match rclone's basic
        // auth.
        sim("add_net:webdav|Nas|http://127.0.0.1:" + port + "/||u|pw");
        open("Nas");
        assertTrue(h.status + h.entries, h.entries.startsWith("D\tmovies\tmovies\t") && h.entries.contains("\nF\tMy Movie+1\tMy Movie+1.mp4\t"));
        // Index 2 is the file after the two folders. Its URL keeps the plus sign but encodes the
        // space as %20.
        assertTrue(play(2).getMediaItems().get(0).uri.toString().endsWith("/My%20Movie+1.mp4"));
        app.get().onControllerAction(4, 0);
        // Index 1 is the vr clips folder, whose listing starts with Reel under its relative path.
        sim("open_dir:1");
        assertTrue(h.status, AppHost.until(() -> h.entries.startsWith("F\tReel\tvr clips/Reel.mp4\t"), 8000));
        // Wrong credentials must put the server's 401 in the status line.
        sim("add_net:webdav|Bad|http://127.0.0.1:" + port + "/||x|no");
        open("Bad");
        assertEquals("WebDAV HTTP 401", h.status);
    }

    @Test
    public void dlnaIsFoundBrowsedAndPlayedAndPcSourcesAreSyncedAndKept() throws Exception {
        File dir = videos();
        // The PC server's folder holds netsources.json with one WebDAV source, which the app is
        // expected to sync into its roots.
        Files.write(new File(dir, "netsources.json").toPath(),
            "[{\"id\":\"pcnas\",\"kind\":\"webdav\",\"host\":\"http://127.0.0.1:9/\"}]".getBytes());
        PcServer pc = new PcServer(dir, 0);
        DlnaServer dlna = new DlnaServer(dir, "Den DLNA");
        servers.add(pc);
        servers.add(dlna);
        // The settings point at the PC server and at the DLNA server's SSDP target, so both can be
        // found at launch.
        AppHost.settings(pc.url(), dlna.ssdpTarget());
        start();
        assertTrue(AppHost.until(() -> h.roots.contains("\tDen DLNA\t") && h.roots.contains("pcnas\tWEBDAV · http://127.0.0.1:9/\t"), 8000));
        assertTrue(h.connInfo, h.connInfo.endsWith("\t2\t1"));
        // After command 29 and two seconds, the tail of connInfo is still the same.
        app.get().onUiCommand(29, 0, 0, "", "", "");
        AppHost.pass(2000);
        assertTrue(h.connInfo.endsWith("\t2\t1"));
        open("Den DLNA");
        // A DLNA file line has an empty thumbnail field, a size of 0 MB and the 20 s duration.
        assertTrue(h.entries, h.entries.startsWith("D\tmovies\tmovies\t") && h.entries.contains("\nF\tMy Movie+1\tMy Movie+1.mp4\t\t0 MB\t20.0\t"));
        sim("open_dir:0");
        AppHost.until(() -> h.entries.startsWith("F\tIn"), 5000);
        // DLNA playback URLs carry the relative path with its slash encoded as %2F.
        assertTrue(play(0).getMediaItems().get(0).uri.toString().endsWith("/media?path=movies%2FIn.mp4"));
        app.pause().stop().destroy();
        // After relaunching with the PC URL on port 9 and no DLNA target, the synced pcnas source
        // is still listed and the DLNA server is not.
        AppHost.settings("http://127.0.0.1:9", null);
        start();
        AppHost.pass(2500);
        assertTrue(h.roots.contains("pcnas\t") && !h.roots.contains("DLNA"));
    }

    @Test
    public void webdavParsingAndSourceRules() throws Exception {
        AppHost.settings(null, null);
        // The handler answers 207 only for the Basic header of u:p on exactly /dav/shows/, and 401
        // otherwise. So the client must join the host and folder and add the trailing slash.
        HttpServer dav = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + dav.getAddress().getPort();
        dav.createContext("/", ex -> {
            boolean ok = ("Basic " + java.util.Base64.getEncoder().encodeToString("u:p".getBytes()))
                .equals(ex.getRequestHeaders().getFirst("Authorization")) && ex.getRequestURI().getPath().equals("/dav/shows/");
            // The body mixes the cases the parser meets: the folder itself, a child folder with an
            // encoded space, an absolute href with a plus and %20, a hidden file, a non-video, and
            // a response using an upper-case D: prefix.
            byte[] b = ("<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/dav/shows/</d:href><d:propstat><d:prop>"
                + "<d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>"
                + "<d:response><d:href>/dav/shows/Season%201/</d:href></d:response>"
                + "<d:response><d:href>" + base + "/dav/shows/A+B%20C.mkv</d:href><d:propstat><d:prop>"
                + "<d:getcontentlength>1234</d:getcontentlength></d:prop></d:propstat></d:response>"
                + "<d:response><d:href>.hidden.mp4</d:href></d:response><d:response><d:href>notes.txt</d:href></d:response>"
                + "<D:response><D:href>Ep_180.mp4</D:href></D:response></d:multistatus>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 207 : 401, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        dav.start();
        NetworkSource src = new NetworkSource();
        src.kind = "webdav"; src.host = base + "/dav"; src.username = "u"; src.password = "p";
        List<MediaApiClient.MediaEntry> l = WebDavClient.list(src, "/shows");
        dav.stop(0);
        // Three entries survive; the folder itself, the hidden file and notes.txt are dropped.
        assertEquals(3, l.size());
        // The child folder's href is decoded and made relative to the source, giving shows/Season
        // 1.
        assertEquals("shows/Season 1", l.get(0).relPath);
        assertTrue(l.get(0).isDir);
        // The plus stays literal in the name while %20 becomes a space, and the absolute href is
        // kept as the media URL. The bare Ep_180.mp4 is resolved against the folder URL and tagged
        // vr180_sbs from its name.
        assertEquals("A+B C", l.get(1).name);
        assertEquals(1234, l.get(1).size);
        assertEquals(base + "/dav/shows/A+B%20C.mkv", l.get(1).mediaUrl);
        assertEquals(base + "/dav/shows/Ep_180.mp4", l.get(2).mediaUrl);
        assertEquals("vr180_sbs", l.get(2).projection);
        src.username = "";
        src.password = "";
        // Empty username and password give no Authorization header.
        assertNull(WebDavClient.basicAuthHeader(src));

        NetworkSourceManager m = new NetworkSourceManager(RuntimeEnvironment.getApplication());
        src.password = "p";
        src.controlUrl = base + "/ctl";
        src.userId = "7";
        src.ephemeral = true;
        // addOrReplace gives the source an id, which the test expects to start with webdav_.
        m.addOrReplace(src);
        NetworkSource again = NetworkSource.fromJson(src.toJson());
        again.id = "";
        again.label = "Renamed";
        // A copy with an empty id and a new label is matched to the stored source rather than
        // added, and it receives the same id.
        m.addOrReplace(again);
        assertEquals(src.id, again.id);
        assertTrue(src.id.startsWith("webdav_"));
        // A fresh manager reads the saved list and must see one source carrying the new label,
        // controlUrl, userId and ephemeral flag.
        NetworkSourceManager reloaded = new NetworkSourceManager(RuntimeEnvironment.getApplication());
        assertEquals(1, reloaded.getTotalCount());
        assertEquals("Renamed", reloaded.buildRootTabs().get(0).label);
        NetworkSource kept = reloaded.findSource(src.id);
        assertEquals(base + "/ctl|7|true", kept.controlUrl + "|" + kept.userId + "|" + kept.ephemeral);
        // The username is empty by now, so the header encodes ":p".
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString(":p".getBytes()),
            reloaded.authHeadersForRoot(src.id).get("Authorization"));
        // local is the device root, not a network one.
        assertFalse(reloaded.isNetworkRoot("local"));
        m.shutdown();
        reloaded.shutdown();
    }
}
