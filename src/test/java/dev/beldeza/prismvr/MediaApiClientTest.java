/*
 * Checks MediaApiClient against small loopback HttpServer instances and a UDP socket, and checks
 * MainActivity's projection-code helpers by reflection. Each client test points the saved settings
 * at its server, calls init with the Robolectric application, and turns each callback into a value
 * through await. Each client test calls shutdown at the end. The projection test traces codes to
 * their two-int form and back again.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.AppHost;

/** MediaApiClient's fallbacks and parsing, and the projection codes the entries carry. */
@RunWith(RobolectricTestRunner.class)
public class MediaApiClientTest {
    /**
     * Answers /api/ping with the ping body and every other path with the list body, on an
     * ephemeral loopback port. Each exchange is closed after one write.
     */
    private static HttpServer serve(String ping, String list) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = (ex.getRequestURI().getPath().equals("/api/ping") ? ping : list).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }

    /**
     * Turns the client's callback into a blocking result. The error string goes into err[0], the
     * result (null on failure) completes the future, and the caller waits at most 10 s.
     */
    private static <T> T await(java.util.function.Consumer<MediaApiClient.Callback<T>> call, String[] err) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept((r, e) -> { err[0] = e; f.complete(r); });
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void discoveredServerThatFailsIsReportedAndCachedOneIsTheLastResort() throws Exception {
        HttpServer pc = serve("{\"roots\":[{\"id\":\"m\"}]}", "{}");
        String url = "http://127.0.0.1:" + pc.getAddress().getPort();
        AppHost.settings(url, null);
        MediaApiClient api = new MediaApiClient();
        api.init(RuntimeEnvironment.getApplication());
        String[] err = new String[1];
        // With only a saved URL, the connection is made through the cached URL. The ping body
        // names no server, so the name comes back as PC, and a root that has only an id shows that
        // id as its label.
        MediaApiClient.PingResult r = await(cb -> api.connectAndPing(true, cb), err);
        assertEquals("cached", r.connMethod);
        assertEquals("PC", r.serverName);
        assertEquals("m", r.roots.get(0).label);
        // A UDP socket on port 13399 answers the first datagram it receives with a reply naming
        // port 1. The next connect receives that reply and tries that port.
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 13399))) {
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    udp.receive(p);
                    byte[] reply = "{\"app\":\"prismvr\",\"port\":1}".getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
                } catch (Exception ignored) { }
            }).start();
            // The failing discovered server is reported as a null result with a "Connection
            // failed: " error. The base URL stays at the cached one.
            assertNull(MediaApiClientTest.<MediaApiClient.PingResult>await(cb -> api.connectAndPing(true, cb), err));
            assertTrue(err[0], err[0].startsWith("Connection failed: "));
        }
        assertEquals(url, api.getBaseUrl());
        pc.stop(0);
        api.shutdown();
    }

    @Test
    public void parsesEntriesWithDefaultsAndResolvesUrls() throws Exception {
        // The first entry has no rootId and a parts count of 0. The second is a folder with its
        // own rootId. The bare number 7 is not an object.
        HttpServer pc = serve("{}", "{\"entries\":[{\"name\":\"a\",\"parts\":0,\"partPaths\":[\"x\",\"y\"]},"
            + "{\"rootId\":\"other\",\"isDir\":true,\"videoCount\":3}, 7]}");
        AppHost.settings("http://127.0.0.1:" + pc.getAddress().getPort(), null);
        MediaApiClient api = new MediaApiClient();
        api.init(RuntimeEnvironment.getApplication());
        String[] err = new String[1];
        MediaApiClient.ListResult lr = await(cb -> api.listFolder("movies", null, true, cb), err);
        // The number is skipped, leaving two entries. The first takes the requested root movies,
        // has its parts raised to 1 and its projection set to flat_2d, and keeps both partPaths.
        assertEquals(2, lr.entries.size());
        assertEquals("movies", lr.entries.get(0).rootId);
        assertEquals(1, lr.entries.get(0).parts);
        assertEquals("flat_2d", lr.entries.get(0).projection);
        assertEquals(2, lr.entries.get(0).partPaths.size());
        assertEquals(3, lr.entries.get(1).videoCount);
        // resolveUrl adds the base URL only to paths starting with a slash. Full URIs and bare
        // relative names come back unchanged, and null becomes an empty string.
        assertEquals(api.getBaseUrl() + "/api/media?x", api.resolveUrl("/api/media?x"));
        assertEquals("content://media/1", api.resolveUrl("content://media/1"));
        assertEquals("thumb.jpg", api.resolveUrl("thumb.jpg"));
        assertEquals("", api.resolveUrl(null));
        pc.stop(0);
        // Once the server is stopped, listing fails with a null result and an error carrying the
        // client's directory-read failure prefix.
        assertNull(MediaApiClientTest.<MediaApiClient.ListResult>await(cb -> api.listFolder("movies", "", false, cb), err));
        assertTrue(err[0], err[0].startsWith("读取目录失败: "));
        api.shutdown();
    }

    /**
     * parseProjectionCode is private and returns two ints, shown here as "first/second".
     */
    private static String proj(String code, int w, int h) {
        int[] r = ReflectionHelpers.callStaticMethod(MainActivity.class, "parseProjectionCode",
            ClassParameter.from(String.class, code), ClassParameter.from(int.class, w), ClassParameter.from(int.class, h));
        return r[0] + "/" + r[1];
    }

    @Test
    public void projectionCodesAndSizeFallback() {
        assertEquals("2/2", proj("vr360_ou", 0, 0));
        assertEquals("0/1", proj("flat_sbs", 0, 0));
        // A null code leaves the decision to the size, so 3840x1920 gives 1/1.
        assertEquals("1/1", proj(null, 3840, 1920));
        assertEquals("1/1", proj("flat_2d", 3840, 1920));  // flat_2d is the default, so size decides
        // With an empty code, 3840x1080 and 3000x1500 both come out as 0/0.
        assertEquals("0/0", proj("", 3840, 1080));
        assertEquals("0/0", proj("", 3000, 1500));
        // Each listed code must survive a round trip: parsed with no size, its two ints passed to
        // encodeProjectionCode must give the same string back.
        for (String c : new String[]{"vr180_sbs", "vr180_ou", "vr360_sbs", "vr360_ou", "vr360_mono", "flat_sbs", "flat_ou"}) {
            String[] ps = proj(c, 0, 0).split("/");
            assertEquals(c, ReflectionHelpers.callStaticMethod(MainActivity.class, "encodeProjectionCode",
                ClassParameter.from(int.class, Integer.parseInt(ps[0])), ClassParameter.from(int.class, Integer.parseInt(ps[1]))));
        }
    }
}
