/*
 * Holds the connection settings of one network media source and turns them into JSON and back,
 * filling every missing key with an empty or false default. It also offers two static helpers that
 * work on file names: one checks for a video extension, and the other guesses a VR projection from
 * keywords.
 */
package dev.beldeza.prismvr;

import org.json.JSONObject;

public final class NetworkSource {

    public String id = "";
    public String kind = "";
    public String label = "";
    public String host = "";
    public String share = "";
    public String path = "";
    public String username = "";
    public String password = "";
    public String apiKey = "";
    public String controlUrl = "";
    public String userId = "";
    public boolean ephemeral = false;
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Every key is a non-null literal, so the catch only matters as a guard; on failure the
        // partly filled object is still returned.
        try {
            o.put("id", id);
            o.put("kind", kind);
            o.put("label", label);
            o.put("host", host);
            o.put("share", share);
            o.put("path", path);
            o.put("username", username);
            o.put("password", password);
            o.put("apiKey", apiKey);
            o.put("controlUrl", controlUrl);
            o.put("userId", userId);
            o.put("ephemeral", ephemeral);
        } catch (Exception ignored) {
        }
        return o;
    }

    public static NetworkSource fromJson(JSONObject o) {
        NetworkSource s = new NetworkSource();
        s.id = o.optString("id", "");
        // kind is lowercased on read, so "ABC" reads back as "abc".
        s.kind = o.optString("kind", "").toLowerCase();
        s.label = o.optString("label", "");
        s.host = o.optString("host", "");
        s.share = o.optString("share", "");
        s.path = o.optString("path", "");
        s.username = o.optString("username", "");
        s.password = o.optString("password", "");
        s.apiKey = o.optString("apiKey", "");
        s.controlUrl = o.optString("controlUrl", "");
        s.userId = o.optString("userId", "");
        s.ephemeral = o.optBoolean("ephemeral", false);
        if (s.label.isEmpty()) s.label = s.kind.toUpperCase() + " · " + s.host;
        return s;
    }

    /**
     * Case-insensitive suffix check, so "Clip.MKV" matches; null returns false.
     */
    public static boolean isVideoName(String name) {
        if (name == null) return false;
        String low = name.toLowerCase();
        return low.endsWith(".mp4") || low.endsWith(".mkv") || low.endsWith(".mov")
                || low.endsWith(".webm") || low.endsWith(".avi") || low.endsWith(".m4v")
                || low.endsWith(".ts") || low.endsWith(".wmv");
    }

    /** Best-effort projection guess from file name keywords. */
    public static String guessProjectionFromName(String name) {
        if (name == null) return "flat_2d";
        String low = name.toLowerCase();
        // Keywords are plain substring matches anywhere in the lowercased name.
        boolean is360 = low.contains("360") || low.contains("vr360");
        boolean is180 = low.contains("180") || low.contains("vr180")
                || low.contains("fisheye") || low.contains("mkx200");
        boolean isOU = low.contains("_tb") || low.contains("_ou") || low.contains("overunder")
                || low.contains("topbottom") || low.contains("3dv");
        boolean isSBS = low.contains("sbs") || low.contains("_lr") || low.contains("_rl")
                || low.contains("3dh");
        // 180 takes precedence over 360, and 180 defaults to side-by-side unless an over-under
        // keyword appears; "trip_360_180_tb.mp4" gives "vr180_ou".
        if (is180) return isOU ? "vr180_ou" : "vr180_sbs";
        if (is360) {
            if (isOU) return "vr360_ou";
            if (isSBS) return "vr360_sbs";
            return "vr360_mono";
        }
        // Outside the 360 branch side-by-side is checked first, so a flat name with both "sbs" and
        // "_tb" gives "flat_sbs", whereas a 360 name with both gives "vr360_ou".
        if (isSBS)  return "flat_sbs";
        if (isOU)   return "flat_ou";
        return "flat_2d";
    }
}
