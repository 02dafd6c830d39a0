/*
 * Queries MediaStore for every video, newest modification first, and turns each row into a
 * MediaApiClient.MediaEntry with a cleaned name, a projection token, a saved playback position and
 * a cached thumbnail path. Per-video state lives in a private SharedPreferences file under keys
 * that stateKey builds from the content URI string, with the suffixes _pos, _proj and _ts.
 * saveState writes these keys, and scanVideos and recentLocal read them back. Missing thumbnails
 * are queued on a two-thread pool that grabs a frame, crops one eye for stereo layouts, scales it,
 * writes a JPEG and then fires the caller's callback.
 */
package dev.beldeza.prismvr;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local on-device media scanner.
 *
 * Walks MediaStore for videos, generates / locates cached thumbnails,
 * tracks per-file playback state in SharedPreferences, and exposes the
 * results as plain {@link MediaApiClient.MediaEntry} rows.
 *
 * <p>State is keyed off the content URI's string form, hashed with SHA-1
 * so SharedPreferences keys stay a fixed length.
 */
public final class LocalMediaScanner {

    /**
     * Stamped on every entry's rootId so callers can tell local rows apart from other roots.
     */
    public static final String LOCAL_ROOT_ID    = "local";
    public static final String LOCAL_ROOT_LABEL = "本机";

    private static final String TAG = "PrismLocal";

    private final Context appCtx;
    private final SharedPreferences prefs;
    private final File thumbDir;
    /** Background thread pool for thumbnail extraction (limits I/O burst). */
    private final ExecutorService thumbPool = Executors.newFixedThreadPool(2);

    public LocalMediaScanner(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
        // Shared by scanVideos, recentLocal and saveState; keys have the form k_ plus the SHA-1
        // hex of the content URI, followed by _pos, _proj or _ts.
        this.prefs = appCtx.getSharedPreferences("prism_local_state", Context.MODE_PRIVATE);
        // Thumbnails live under the cache dir; a file that is missing there is simply queued again
        // on the next scan.
        this.thumbDir = new File(appCtx.getCacheDir(), "local_thumbs");
        if (!thumbDir.exists()) thumbDir.mkdirs();
    }

    /**
     * Scan all videos in MediaStore. Sync — call from a worker thread.
     * Missing thumbnails are generated in the background.
     */
    public List<MediaApiClient.MediaEntry> scanVideos(Runnable onThumbGenerated) {
        // Exceptions are logged rather than thrown, so a failed query yields an empty or partial
        // list instead of an error.
        List<MediaApiClient.MediaEntry> out = new ArrayList<>();
        ContentResolver cr = appCtx.getContentResolver();
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] cols = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED,
        };

        try (Cursor c = cr.query(collection, cols, null, null,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC")) {
            // The resolver may return null; an empty list comes back then.
            if (c == null) return out;
            // An absent column throws here and lands in the outer catch, which gives an empty
            // list.
            int iId   = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int iName = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int iW    = c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
            int iH    = c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
            int iDur  = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int iSize = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int iMod  = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);

            while (c.moveToNext()) {
                long id = c.getLong(iId);
                String name = c.getString(iName);
                // Rows without a display name get a synthetic one, e.g. id 42 becomes "Video 42".
                if (name == null) name = "Video " + id;
                int w = c.getInt(iW);
                int h = c.getInt(iH);
                long durMs = c.getLong(iDur);
                long size = c.getLong(iSize);
                long mod = c.getLong(iMod);

                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                // The content URI string serves as relPath, mediaUrl and the state key, so saved
                // state follows the MediaStore id, not the file path.
                String relPath = contentUri.toString(); // treat URI as the path key

                MediaApiClient.MediaEntry me = new MediaApiClient.MediaEntry();
                me.rootId   = LOCAL_ROOT_ID;
                me.name     = cleanLocalName(name);
                me.relPath  = relPath;
                me.isDir    = false;
                me.size     = size;
                me.mtime    = mod;
                me.width    = w;
                me.height   = h;
                // DURATION is in milliseconds, e.g. 90500 becomes 90.5 seconds.
                me.durationSec = durMs / 1000.0;

                // Auto-detect projection from filename hint. Saved user choice
                // trumps the heuristic.
                String savedProj = prefs.getString(stateKey(relPath) + "_proj", "");
                // An empty default means nothing was saved; saveState never stores an empty
                // projection, so any stored value overrides the heuristic.
                me.projection = !savedProj.isEmpty() ? savedProj : detectProjection(name, w, h);
                // Stays 0 for a video that has never been played.
                me.progressMs = prefs.getLong(stateKey(relPath) + "_pos", 0);
                me.mediaUrl = relPath;
                me.parts = 1;

                // Thumbnail: cached by (id, size, mtime).
                File thumbFile = new File(thumbDir,
                        sha1Hex(id + "|" + size + "|" + mod) + ".jpg");
                if (thumbFile.exists() && thumbFile.length() > 0) {
                    me.thumbUrl = thumbFile.getAbsolutePath();
                } else {
                    // The entry is returned without a thumbnail; a later scan finds the file once
                    // the pool has written it.
                    me.thumbUrl = "";
                    // Schedule background generation. The UI can refresh
                    // via onThumbGenerated when files appear on disk.
                    // Seek to 12% of the duration (in microseconds) for longer clips.
                    final long seekUs = durMs > 20000 ? (durMs * 120) : 1_000_000;
                    // The flags come from the projection chosen above, so a saved user choice also
                    // decides the crop.
                    final boolean isSbs = me.projection.endsWith("_sbs");
                    final boolean isOu = me.projection.endsWith("_ou");
                    // The callback runs on a pool thread, once per thumbnail written, so callers
                    // must hop to the UI thread themselves.
                    thumbPool.execute(() -> {
                        if (generateThumb(contentUri, thumbFile, seekUs, isSbs, isOu)) {
                            if (onThumbGenerated != null) onThumbGenerated.run();
                        }
                    });
                }
                out.add(me);
            }
        } catch (Throwable t) {
            Log.w(TAG, "scanVideos failed: " + t.getMessage());
        }
        return out;
    }

    /** Continue-watching helper: pulls from cached progress only — no MediaStore hit. */
    public List<MediaApiClient.MediaEntry> recentLocal(List<MediaApiClient.MediaEntry> allLocal, int limit) {
        // Returns the immutable shared empty list, so callers must not add to the result.
        if (allLocal == null || allLocal.isEmpty() || limit <= 0) return Collections.emptyList();
        List<MediaApiClient.MediaEntry> matched = new ArrayList<>();
        for (MediaApiClient.MediaEntry e : allLocal) {
            // Keeps entries watched for at least 10 s but less than 95% through; a duration of 1 s
            // or less counts as unfinished. E.g. 57 s of 60 s gives 0.95 and is dropped, while 50
            // s gives 0.83 and is kept.
            if (e.progressMs >= 10_000
                    && (e.durationSec <= 1 || (e.progressMs / 1000.0 / e.durationSec) < 0.95)) {
                matched.add(e);
            }
        }
        // Sort by recency tag we stored at save time.
        matched.sort((a, b) -> {
            String aKey = stateKey(a.relPath) + "_ts";
            String bKey = stateKey(b.relPath) + "_ts";
            long ta = prefs.getLong(aKey, 0);
            long tb = prefs.getLong(bKey, 0);
            return Long.compare(tb, ta);
        });
        // Copies the sublist so the result is not a view backed by matched.
        if (matched.size() > limit) return new ArrayList<>(matched.subList(0, limit));
        return matched;
    }

    /**
     * A negative progress keeps the stored position, and a null or empty projection keeps the
     * stored one. The timestamp is always refreshed, which moves the entry to the front of
     * recentLocal. apply writes asynchronously.
     */
    public void saveState(String relPath, long progressMs, String projection) {
        String key = stateKey(relPath);
        SharedPreferences.Editor ed = prefs.edit();
        if (progressMs >= 0) ed.putLong(key + "_pos", progressMs);
        if (projection != null && !projection.isEmpty()) {
            ed.putString(key + "_proj", projection);
        }
        ed.putLong(key + "_ts", System.currentTimeMillis());
        ed.apply();
    }

    public void shutdown() {
        // Interrupts running extractions and drops queued ones. Call it only when done with this
        // instance, because execute then rejects tasks and scanVideos' catch turns that into a
        // cut-short list.
        thumbPool.shutdownNow();
    }

    // ---- helpers ------------------------------------------------------------

    private boolean generateThumb(Uri uri, File outFile, long seekUs,
                                   boolean cropSbs, boolean cropOu) {
        // Overlapping scans can queue the same file twice, so a finished file is reported as a
        // success without decoding again.
        if (outFile.exists() && outFile.length() > 0) return true;
        // Cap the retrieved frame size; getScaledFrameAtTime asks the
        // platform decoder to scale during extraction.
        final int TARGET_MAX = 480;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap raw = null;
        Bitmap scaled = null;
        Bitmap cropped = null;
        try {
            mmr.setDataSource(appCtx, uri);
            // Asks for a frame bounded by 960×480 near seekUs, snapped to a sync frame, leaving
            // room to halve the width for side-by-side.
            raw = mmr.getScaledFrameAtTime(seekUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    TARGET_MAX * 2, TARGET_MAX); // wider for SBS crop preview
            // Retries at time 0 when the seek point yields no frame.
            if (raw == null) {
                raw = mmr.getScaledFrameAtTime(0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        TARGET_MAX * 2, TARGET_MAX);
            }
            if (raw == null) return false;
            Bitmap src = raw;
            int w = raw.getWidth(), h = raw.getHeight();
            // Side-by-side keeps the left half and over-under keeps the top half, e.g. a 960×480
            // side-by-side frame becomes 480×480. The > 2 guards skip degenerate frames.
            if (cropSbs && w > 2) {
                cropped = Bitmap.createBitmap(raw, 0, 0, w / 2, h);
                src = cropped;
            } else if (cropOu && h > 2) {
                cropped = Bitmap.createBitmap(raw, 0, 0, w, h / 2);
                src = cropped;
            }
            int sw = src.getWidth();
            int sh = src.getHeight();
            // Width is capped at 480 and the aspect is kept, e.g. 960×240 gives 480 ×
            // (240·480/960) = 480×120; narrower sources keep their size.
            int targetW = Math.min(TARGET_MAX, sw);
            double ratio = (double) sh * targetW / sw;
            int targetH = Math.max(1, (int) Math.round(ratio));
            // When no scaling is needed, scaled aliases src (raw or cropped); the finally block
            // checks identities so no bitmap is recycled twice.
            scaled = (targetW == sw) ? src : Bitmap.createScaledBitmap(src, targetW, targetH, true);
            // Writing to .tmp and renaming means a reader checking exists/length never sees a
            // half-written JPEG; a failed rename returns false.
            File tmp = new File(outFile.getAbsolutePath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 84, fos);
            }
            return tmp.renameTo(outFile);
        } catch (Throwable t) {
            Log.w(TAG, "generateThumb failed: " + t.getMessage());
            return false;
        } finally {
            // Releases the retriever, then recycles each distinct bitmap once.
            try { mmr.release(); } catch (Throwable ignored) {}
            if (scaled != null && scaled != cropped && scaled != raw) scaled.recycle();
            if (cropped != null && cropped != raw) cropped.recycle();
            if (raw != null) raw.recycle();
        }
    }

    private static String stateKey(String relPath) {
        // A null path hashes the same as an empty one, so the two share a key.
        return "k_" + sha1Hex(relPath == null ? "" : relPath);
    }

    private static String cleanLocalName(String raw) {
        // Strip a trailing extension.
        int dot = raw.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole; e.g. "my_trip_360.mp4" becomes "my trip
        // 360".
        String stem = dot > 0 ? raw.substring(0, dot) : raw;
        return stem.replace('_', ' ').trim();
    }

    /**
     * Filename heuristic that produces only standard projection tokens
     * (vr360_sbs / vr360_ou / vr360_mono / vr180_sbs / vr180_ou /
     * flat_sbs / flat_2d), falling back to the frame aspect ratio for
     * large frames.
     */
    private static String detectProjection(String name, int w, int h) {
        String low = name.toLowerCase(Locale.US);
        // Matching is by plain substring, so "360" anywhere in the name counts.
        boolean is360 = low.contains("360");
        boolean is180 = low.contains("180") || low.contains("mkx200") || low.contains("fisheye");
        boolean isTb  = low.contains("_tb") || low.contains("_ou") || low.contains("3dv") || low.contains("overunder");
        boolean isLr  = low.contains("_lr") || low.contains("sbs") || low.contains("3dh");
        // Checks run in order: 360 before 180 before frame aspect before the left-right tag, and
        // within 360 a top-bottom tag wins over left-right.
        if (is360) {
            if (isTb) return "vr360_ou";
            return isLr ? "vr360_sbs" : "vr360_mono";
        }
        if (is180) {
            return isTb ? "vr180_ou" : "vr180_sbs";
        }
        // Only frames at least 3840 wide use the aspect: 3840×1920 (2.0) gives vr180_sbs and
        // 7680×2160 (3.56) gives flat_sbs; h > 0 avoids division by zero.
        if (w >= 3840 && h > 0) {
            double ar = (double) w / h;
            if (ar >= 1.92 && ar <= 2.08) return "vr180_sbs";
            if (ar >= 3.20) return "flat_sbs";
        }
        if (isLr) return "flat_sbs";
        return "flat_2d";
    }

    private static String sha1Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] dig = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(dig.length * 2);
            // The & 0xff stops sign extension, so the 20 digest bytes become 40 lowercase hex
            // characters.
            for (byte b : dig) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // If SHA-1 or UTF-8 is unavailable, the shorter String.hashCode hex is used, which can
            // collide across paths.
            return Integer.toHexString(s.hashCode());
        }
    }
}
