// The start: runs PrismVR's MainActivity under Robolectric as the Quest launcher would, with the
// headset stand-in as its renderer and the stand-in servers on loopback, and reads controller
// lines from standard input (see README). Also gives the tests the same start and clock.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import dev.beldeza.prismvr.MainActivity;
import dev.beldeza.prismvr.ShadowHeadset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static { allowWebDavMethods(); }

    /**
     * Host adaptation: the headset's HTTP stack sends WebDAV's PROPFIND, but the JDK's
     * HttpURLConnection that serves the app under Robolectric accepts only its fixed method list.
     * The host swaps TRACE, which the app never sends, for PROPFIND in that list.
     */
    static void allowWebDavMethods() {
        try {
            java.lang.reflect.Field f = java.net.HttpURLConnection.class.getDeclaredField("methods");
            f.setAccessible(true);
            String[] methods = (String[]) f.get(null);
            // This edits the JDK's shared list in place, so in the whole JVM every
            // HttpURLConnection accepts PROPFIND and, unlike the stock JDK, refuses TRACE; on JDKs
            // that keep java.net closed without an --add-opens, setAccessible throws and the list
            // stays as shipped.
            for (int i = 0; i < methods.length; i++) if (methods[i].equals("TRACE")) methods[i] = "PROPFIND";
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("PROPFIND stays refused: " + e);
        }
    }

    /** Points both discovery settings at loopback, and the PC server URL when one is given. */
    public static void settings(String serverUrl, String ssdpTarget) {
        Context ctx = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor api = ctx.getSharedPreferences("prism_server_prefs", Context.MODE_PRIVATE)
            .edit().putString("discovery_host", "127.0.0.1");
        if (serverUrl != null) api.putString("last_server_url", serverUrl);
        api.commit();
        ctx.getSharedPreferences("prism_net_sources", Context.MODE_PRIVATE).edit()
            .putString("ssdp_target", ssdpTarget != null ? ssdpTarget : "127.0.0.1:" + freeUdpPort()).commit();
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    public static ShadowHeadset headset(MainActivity a) { return Shadow.extract(a); }

    /** The user allows the permission the app asked for at start; returns it, or null. */
    public static String allowRequestedPermission(MainActivity a) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = headset(a).getLastRequestedPermission();
        if (req == null) return null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        int[] granted = new int[req.requestedPermissions.length];
        // No prompt is shown, unlike Android: every requested permission is granted and the result
        // array is all zeros, which is PackageManager.PERMISSION_GRANTED, before the activity
        // hears back; only the first name is returned.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
        return req.requestedPermissions[0];
    }

    /** Lets ms pass: the main looper's clock and real time for the background threads. */
    public static void pass(long ms) {
        for (long t = 0; t < ms; t += 20) step();
    }

    /** Passes time until the condition holds; false when timeoutMs went by first. */
    public static boolean until(BooleanSupplier cond, long timeoutMs) {
        for (long t = 0; t <= timeoutMs; t += 20) {
            if (cond.getAsBoolean()) return true;
            step();
        }
        return cond.getAsBoolean();
    }

    private static void step() {
        // Robolectric's main-looper clock does not advance with real time, so each step moves it
        // 20 ms and also sleeps 20 ms for background threads; pass(30) therefore runs two steps,
        // 40 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    static int freeUdpPort() {
        try (DatagramSocket s = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
        catch (Exception e) { return 9; }
    }

    @Test
    public void run() throws Exception {
        String pcDir = System.getProperty("prism.dir", "");
        PcServer pc = pcDir.isEmpty() ? null : new PcServer(new java.io.File(pcDir), 0);
        DlnaServer dlna = pcDir.isEmpty() ? null : new DlnaServer(new java.io.File(pcDir), "Prism DLNA");
        if (pc != null) System.out.println("PC server stand-in: " + pc.url() + ", DLNA stand-in: " + dlna.ssdpTarget() + ", serving " + pcDir);
        String localDir = System.getProperty("prism.local", "");
        if (!localDir.isEmpty()) MediaStoreStandIn.register(new java.io.File(localDir));
        settings(pc != null ? pc.url() : null, dlna != null ? dlna.ssdpTarget() : null);
        try { drive(); } finally { if (pc != null) { pc.close(); dlna.close(); } }
    }

    private ActivityController<MainActivity> app;
    private MainActivity a;
    private ShadowHeadset h;

    /** Opens MainActivity as the launcher does and allows its permission request. */
    private void open() {
        app = launch();
        a = app.get();
        h = headset(a);
        allowRequestedPermission(a);
        pass(300);
    }

    private void drive() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;   // the app's log lines
        open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "sim": app.newIntent(new Intent().putExtra("sim", rest)); pass(100); break;
                case "shot":
                    Intent shot = new Intent().putExtra("shot", true);
                    if (!rest.isEmpty()) shot.putExtra("shot_name", rest);
                    app.newIntent(shot);
                    pass(600);
                    System.out.println("shots: " + h.shots);
                    break;
                case "ui": {
                    String[] f = rest.split("\\s+", 6);
                    a.onUiCommand(Integer.parseInt(f[0]), f.length > 1 ? Integer.parseInt(f[1]) : 0,
                        f.length > 2 ? Double.parseDouble(f[2]) : 0, arg(f, 3), arg(f, 4), arg(f, 5));
                    pass(100);
                    break;
                }
                case "ctl": {
                    String[] f = rest.split("\\s+");
                    a.onControllerAction(Integer.parseInt(f[0]), f.length > 1 ? Double.parseDouble(f[1]) : 0);
                    pass(100);
                    break;
                }
                case "wait": pass(Long.parseLong(rest.trim())); break;
                case "show": System.out.println(show(h)); break;
                case "quit": app.pause().stop().destroy(); System.out.println("quit"); return;
                case "restart":   // the user leaves the app and opens it again: same app folder and servers
                    app.pause().stop().destroy();
                    open();
                    System.out.println("restarted");
                    break;
                default: System.out.println("unknown: " + line);
            }
        }
        app.pause().stop().destroy();
    }

    private static String arg(String[] f, int i) { return f.length > i && !f[i].equals("-") ? f[i] : ""; }

    /** What the app last pushed to the renderer. */
    public static String show(ShadowHeadset h) {
        StringBuilder sb = new StringBuilder();
        sb.append("connection: state=").append(h.pcState).append(" online=").append(h.connected)
            .append(" info=[").append(h.connInfo.replace('\t', '|')).append("]\n");
        sb.append("status: ").append(h.status).append('\n');
        sb.append("roots:\n").append(indent(h.roots));
        sb.append("current: root=").append(h.root).append(" path=").append(h.path)
            .append(" viewMode=").append(h.viewMode).append(" hzMode=").append(h.uiHzMode).append('\n');
        sb.append("entries:\n").append(indent(h.entries));
        sb.append("recent:\n").append(indent(h.recent));
        sb.append("now playing: ").append(h.nowTitle).append("  part: ").append(h.partLabel).append('\n');
        sb.append("player: ").append(java.util.Arrays.toString(h.playerActive)).append('\n');
        sb.append("diag: ").append(h.diagLine).append('\n');
        sb.append("stutter: badge=").append(h.shortBadge).append(" pill=").append(h.pillText).append('\n');
        sb.append("playback config: ").append(java.util.Arrays.toString(h.playbackConfig)).append('\n');
        sb.append("subtitle config: ").append(java.util.Arrays.toString(h.subtitleConfig))
            .append(" tracks=[").append(h.subTracks.replace('\t', '|').replace('\n', ';')).append("] job=")
            .append(h.subJobMsg).append('\n');
        sb.append("subtitle bitmap: ").append(h.subtitleW).append('x').append(h.subtitleH)
            .append(" visible=").append(h.subtitleVisible).append(" painted=").append(painted(h.subtitleRgba)).append('\n');
        sb.append("glyphs: laid out=").append(h.glyphsLaidOut).append(" placed=").append(h.glyphsPlaced)
            .append(" pushes=").append(h.pushes);
        return sb.toString();
    }

    /** RGBA pixels with any alpha. */
    public static int painted(byte[] rgba) {
        int n = 0;
        for (int i = 3; rgba != null && i < rgba.length; i += 4) if (rgba[i] != 0) n++;
        return n;
    }

    private static String indent(String lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines.split("\n")) if (!l.isEmpty()) sb.append("  ").append(l.replace('\t', '|')).append('\n');
        return sb.toString();
    }
}
