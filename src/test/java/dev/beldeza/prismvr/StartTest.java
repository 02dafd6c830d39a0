/*
 * Launches MainActivity with no server address and checks what the simulated headset receives
 * first: the started flag, PC state 0 within 8 s, the three fixed root tabs with "all" selected, a
 * not-found-on-LAN connection message and placed glyphs. It also checks the package name and that
 * READ_MEDIA_VIDEO is among the requested permissions.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;

/** Job 1: the app starts, pushes its first state, and reports that no PC server was found. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithTabsAndReportsNoServer() throws Exception {
        AppHost.settings(null, null);
        MainActivity a = AppHost.launch().get();
        ShadowHeadset h = AppHost.headset(a);
        assertTrue(h.started);
        assertTrue(AppHost.until(() -> h.pcState == 0, 8000));
        // Each root line is tab-separated and ends in 0 here.
        assertTrue(h.roots, h.roots.startsWith("all\tAll Videos\t0\nrecent\tRecent\t0\nlocal\tOn Quest\t0\n"));
        assertEquals("all", h.root);
        assertTrue(h.connInfo, h.connInfo.contains("not found on LAN"));
        assertTrue(h.glyphsPlaced > 0);
        assertEquals("dev.beldeza.prismvr", a.getPackageName());
        assertTrue(java.util.Arrays.asList(a.getPackageManager().getPackageInfo(a.getPackageName(),
            android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions).contains(android.Manifest.permission.READ_MEDIA_VIDEO));
    }
}
