/*
 * Tracks subtitle state for the part being played and drives server-side subtitle generation.
 * loadForPart bumps a generation counter and clears state, then the single io thread fetches the
 * track list and the first track's cues. Every background result compares the generation captured
 * at call time with the current one and is dropped if they differ. triggerGenerate starts a job,
 * pollIfNeeded must be called repeatedly by the owner to follow it, and cancelGenerate stops it.
 * Shared state lives in volatile fields whose lists are replaced whole, so findCueAt and the
 * getters read them from any thread.
 */
package dev.beldeza.prismvr;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subtitle tracks of the playing part, fetched from the PC server through {@link MediaApiClient}:
 *
 *   GET  /api/subtitles?root&path      → {aiReady, tracks:[{label,lang,url}]}
 *   POST /api/subtitles/generate       {root,path,fromMs}
 *   GET  /api/subtitles/job?root&path  → {state: none|running|done|failed, progress, message}
 *   POST /api/subtitles/cancel         {root,path}
 *
 * Work runs on one background thread; every change calls onChanged there.
 */
public final class SubtitleManager {
    private static final String TAG = "PrismSubs";

    public static final class SubCue {
        public final long startMs;
        public final long endMs;
        public final String text;      // first line
        public final String subText;   // the rest, "" when none

        SubCue(long startMs, long endMs, String text, String subText) {
            this.startMs = startMs; this.endMs = endMs; this.text = text; this.subText = subText;
        }
    }

    /**
     * url is passed through api.resolveUrl when the track is loaded.
     */
    static final class Track {
        String label = "";
        String lang = "";
        String url = "";
    }

    private final MediaApiClient api;
    private final Runnable onChanged;
    /**
     * One thread runs tasks in the order they were submitted, so a poll queued after a generate
     * runs after its POST.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PrismSubs");
        t.setDaemon(true);
        return t;
    });

    private volatile int loadGen = 0;   // bumped by loadForPart / reset, so stale replies are dropped
    private volatile String root = "";
    private volatile String path = "";
    /**
     * Both lists are replaced whole and never changed after being assigned, so readers iterate
     * them without locks.
     */
    private volatile List<Track> tracks = Collections.emptyList();
    private volatile List<SubCue> cues = Collections.emptyList();
    /**
     * -1 means subtitles are off.
     */
    private volatile int selected = -1;
    private volatile boolean aiReady = false;
    private volatile boolean jobRunning = false;
    /**
     * -1 when no job is running, otherwise 0 to 100.
     */
    private volatile int jobProgress = -1;
    private volatile String jobMessage = "";

    public SubtitleManager(MediaApiClient api, Runnable onChanged) {
        this.api = api;
        this.onChanged = onChanged;
    }

    /** Fetches the tracks of one part and loads the first. */
    public void loadForPart(String rootId, String relPath, int partIdx) {
        // The captured generation lets fetchTracks and loadTrack discard replies once another part
        // is loaded.
        final int gen = ++loadGen;
        // State is cleared at once on the caller's thread, so no old cues show while the fetch
        // runs.
        root = rootId != null ? rootId : "";
        path = relPath != null ? relPath : "";
        tracks = Collections.emptyList();
        cues = Collections.emptyList();
        selected = -1;
        io.execute(() -> {
            // False when the reply is stale or the fetch failed; a current failure has already
            // notified.
            if (!fetchTracks(gen)) return;
            Log.i(TAG, "part " + partIdx + ": " + tracks.size() + " tracks");
            // loadTrack notifies when it finishes, so only the empty case calls changed here.
            if (!tracks.isEmpty()) loadTrack(gen, 0);
            else changed();
        });
    }

    /** Loads a track's cues; -1 turns subtitles off. */
    public void selectTrack(int idx) {
        // The generation is not bumped: a later loadForPart discards this load, while two quick
        // selects both run in order and the last one wins.
        final int gen = loadGen;
        cues = Collections.emptyList();
        // An index outside the track list turns subtitles off.
        selected = idx >= 0 && idx < tracks.size() ? idx : -1;
        if (selected < 0) { changed(); return; }
        // If the load fails, selected keeps idx while cues stay empty.
        io.execute(() -> loadTrack(gen, idx));
    }

    /**
     * Relies on cues sorted by start and scans only until a cue starts after posMs. Start is
     * inclusive and end exclusive: with [1000,3000) and [2500,4000), 2800 gives the first cue and
     * 3000 the second.
     */
    public SubCue findCueAt(long posMs) {
        for (SubCue c : cues) {
            if (c.startMs > posMs) break;
            if (posMs < c.endMs) return c;
        }
        return null;
    }

    /** One "label\tlang" line per track. */
    public String serializeTracks() {
        StringBuilder sb = new StringBuilder();
        // Tabs and newlines become spaces, so each track stays one line with two fields.
        for (Track t : tracks) sb.append(clean(t.label)).append('\t').append(clean(t.lang)).append('\n');
        return sb.toString();
    }

    public void triggerGenerate(long posMs) {
        // root and path are captured now, so loading another part before the POST runs does not
        // redirect the request.
        final String r = root, p = path;
        if (p.isEmpty()) return;
        // The job shows as running at 0% before the POST, so the UI responds immediately.
        jobRunning = true;
        jobProgress = 0;
        jobMessage = "";
        changed();
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("root", r).put("path", p).put("fromMs", posMs);
                // On success the job stays running until pollIfNeeded sees another state.
                post("/api/subtitles/generate", body);
            } catch (Exception e) {
                jobRunning = false;
                jobProgress = -1;
                jobMessage = e.getMessage() != null ? e.getMessage() : "Generate failed";
            }
            changed();
        });
    }

    /** Polls a running job; when it is done the tracks are reloaded and the new one selected. */
    public void pollIfNeeded() {
        // Cheap to call every frame: nothing is queued unless a job is running.
        if (!jobRunning) return;
        final int gen = loadGen;
        io.execute(() -> {
            // Checked again on the io thread, since cancelGenerate or reset may have run in the
            // meantime.
            if (!jobRunning || gen != loadGen) return;
            try {
                JSONObject job = new JSONObject(new String(api.httpGetBytes(
                    api.resolveUrl("/api/subtitles/job" + query()), 4000), StandardCharsets.UTF_8));
                String state = job.optString("state", "none");
                jobMessage = job.optString("message", "");
                if ("running".equals(state)) {
                    // Clamped to 0 to 100, so 130 becomes 100 and -5 becomes 0.
                    jobProgress = Math.max(0, Math.min(100, job.optInt("progress", 0)));
                } else {
                    // Any state other than running ends the job, including "none" and "failed".
                    jobRunning = false;
                    jobProgress = -1;
                    if ("done".equals(state)) {
                        // The old list is kept so the track added by the job can be found by its
                        // url.
                        List<Track> before = tracks;
                        if (fetchTracks(gen) && !tracks.isEmpty()) {
                            loadTrack(gen, newTrackIndex(before, tracks));
                            // loadTrack already notifies, so this return skips the second call
                            // below.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // On error the job stays marked running, so the next poll tries again.
                jobMessage = e.getMessage() != null ? e.getMessage() : "";
            }
            changed();
        });
    }

    public void cancelGenerate() {
        // Local state is cleared at once; the server cancel follows on the io thread, and a
        // failure there is only logged.
        if (!jobRunning) return;
        final String r = root, p = path;
        jobRunning = false;
        jobProgress = -1;
        jobMessage = "";
        io.execute(() -> {
            try { post("/api/subtitles/cancel", new JSONObject().put("root", r).put("path", p)); }
            catch (Exception e) { Log.w(TAG, "cancel failed: " + e.getMessage()); }
            changed();
        });
    }

    /**
     * -1 whenever no job is running, whatever jobProgress holds.
     */
    public int getJobProgress() { return jobRunning ? jobProgress : -1; }

    public String getJobMessage() { return jobMessage; }

    public boolean isAiReady() { return aiReady; }

    public int getSelectedTrackIdx() { return selected; }

    public void reset() {
        // Bumping the generation makes queued loads and polls drop their results. No change is
        // announced here.
        loadGen++;
        root = "";
        path = "";
        tracks = Collections.emptyList();
        cues = Collections.emptyList();
        selected = -1;
        jobRunning = false;
        jobProgress = -1;
        jobMessage = "";
    }

    // ---- internals ----

    private void changed() { if (onChanged != null) onChanged.run(); }

    private String query() throws Exception {
        // Form-style encoding, so a space in the path is sent as "+".
        return "?root=" + URLEncoder.encode(root, "UTF-8") + "&path=" + URLEncoder.encode(path, "UTF-8");
    }

    private boolean fetchTracks(int gen) {
        try {
            JSONObject obj = new JSONObject(new String(api.httpGetBytes(
                api.resolveUrl("/api/subtitles" + query()), 6000), StandardCharsets.UTF_8));
            // The generation is checked after the network call and before any write, so a stale
            // reply never replaces current state.
            if (gen != loadGen) return false;
            List<Track> list = new ArrayList<>();
            JSONArray arr = obj.optJSONArray("tracks");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Array slots that are not objects are skipped; missing fields read as "".
                if (o == null) continue;
                Track t = new Track();
                t.label = o.optString("label", "");
                t.lang = o.optString("lang", "");
                t.url = o.optString("url", "");
                list.add(t);
            }
            aiReady = obj.optBoolean("aiReady", false);
            tracks = list;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "tracks failed: " + e.getMessage());
            // A failure is announced only if this load is still current.
            if (gen == loadGen) changed();
            return false;
        }
    }

    private void loadTrack(int gen, int idx) {
        try {
            // An index out of range throws here and is logged like a download failure.
            Track t = tracks.get(idx);
            String text = new String(api.httpGetBytes(api.resolveUrl(t.url), 8000), StandardCharsets.UTF_8);
            List<SubCue> parsed = parse(text);
            // Parsing runs before the check, but the result is published only if the generation is
            // still current.
            if (gen != loadGen) return;
            selected = idx;
            cues = parsed;
        } catch (Exception e) {
            Log.w(TAG, "track " + idx + " failed: " + e.getMessage());
        }
        // Notifies after success or failure, as long as the load is still current.
        if (gen == loadGen) changed();
    }

    // The first track whose url was not listed before, else the last one.
    static int newTrackIndex(List<Track> before, List<Track> after) {
        for (int i = 0; i < after.size(); i++) {
            boolean known = false;
            for (Track b : before) if (b.url.equals(after.get(i).url)) known = true;
            if (!known) return i;
        }
        return after.size() - 1;
    }

    private void post(String apiPath, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(api.resolveUrl(apiPath)).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(4000); conn.setReadTimeout(4000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        int code;
        try {
            try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            // Only the status is read; the response body is ignored. It is read before the finally
            // disconnects.
            code = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
        if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
    }

    /** SRT and WebVTT: each block with a "start --> end" line; its text lines follow. */
    static List<SubCue> parse(String text) {
        List<SubCue> out = new ArrayList<>();
        // The BOM is removed and CR LF or lone CR become LF before the split.
        String[] lines = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            int arrow = lines[i].indexOf("-->");
            if (arrow < 0) continue;
            long start = parseTime(lines[i].substring(0, arrow));
            // Text after the end time, such as WebVTT cue settings, is split off and ignored:
            // "00:00:01,000 --> 00:00:02,500 align:start" gives 1000 to 2500 ms.
            String[] rest = lines[i].substring(arrow + 3).trim().split("\\s+");
            long end = parseTime(rest[0]);
            List<String> body = new ArrayList<>();
            // Text lines run until a blank line or the end of the file; inline tags like <i> are
            // stripped and lines left empty are dropped.
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                String l = lines[++i].replaceAll("<[^>]*>", "").trim();
                if (!l.isEmpty()) body.add(l);
            }
            // A cue is skipped when its start is unreadable (-1), its end is not after its start
            // (an unreadable end is -1), or it has no text.
            if (start < 0 || end <= start || body.isEmpty()) continue;
            out.add(new SubCue(start, end, body.get(0), String.join("\n", body.subList(1, body.size()))));
        }
        // List.sort is stable, so cues with equal starts keep file order; findCueAt depends on
        // this ordering.
        out.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        return out;
    }

    /** "hh:mm:ss,mmm", "hh:mm:ss.mmm" or "mm:ss.mmm"; -1 when unreadable. */
    static long parseTime(String s) {
        try {
            // "01:02:03,500" gives 1 h 2 min 3.5 s = 3723500 ms; "02:03.5" gives 123500; a bare
            // "5" gives 5000. Non-numeric parts give -1.
            String[] hms = s.trim().replace(',', '.').split(":");
            double sec = Double.parseDouble(hms[hms.length - 1]);
            long min = hms.length >= 2 ? Long.parseLong(hms[hms.length - 2]) : 0;
            long hr = hms.length >= 3 ? Long.parseLong(hms[hms.length - 3]) : 0;
            return Math.round(((hr * 60 + min) * 60 + sec) * 1000.0);
        } catch (Exception e) {
            return -1;
        }
    }

    private static String clean(String s) { return s.replace('\t', ' ').replace('\n', ' '); }
}
