package dev.beldeza.prismvr;

/**
 * Pure stutter-cause classifier. No Android deps -> unit-testable on host.
 *
 * Fed by the playback loop:
 *   onBufferingChanged / onDroppedFrames / onCompositorOverruns / updateRates, then evaluate().
 *
 * Causes are computed independently then applied with priority (NETWORK > DECODE > COMPOSITOR)
 * and per-cause cooldown so a cause that just disappeared cannot instantly re-appear. evaluate()
 * keeps the active cause briefly (HOLD) after its condition ends and then requires a COOLDOWN
 * before the same cause may re-fire (anti-flicker).
 */
public final class StutterDetector {
    /**
     * Declaration order is the priority order: evaluateInternal treats a lower ordinal as higher
     * priority, and cooldownUntilMs is indexed by ordinal, so reordering changes both.
     */
    public enum Cause { NONE, NETWORK, DECODE, COMPOSITOR }

    /** Sustained buffering beyond this => network stutter. */
    public static final long BUFFERING_THRESHOLD_MS = 300L;
    /** Ignore metrics for this long after playback (re)start / seek. */
    public static final long SILENCE_MS = 3000L;
    /** After the condition ends, keep showing this cause this long. */
    public static final long HOLD_MS = 4000L;
    /** Minimum gap before the same cause may re-fire. */
    public static final long COOLDOWN_MS = 30000L;

    public static final class Status {
        public final Cause cause;
        public final String shortBadge; // short label, e.g. "Slow Net" / "Frame Drop"
        public final String pillText;   // longer detail text
        Status(Cause c, String shortBadge, String pillText) {
            this.cause = c; this.shortBadge = shortBadge; this.pillText = pillText;
        }
        public boolean active() { return cause != Cause.NONE; }
    }

    // ---- accumulated raw signals ----
    private long silenceUntilMs = 0L;
    private long bufferingSinceMs = -1L;   // CURRENT uninterrupted buffering stretch start
    private int droppedWindowFrames = 0;
    private long droppedWindowStartMs = 0L;
    private int compositorOverruns = 0;
    private long compositorWindowStartMs = 0L;
    private int lastBitrateMbps = 0;
    private int lastBandwidthMbps = 0;

    // ---- state machine ----
    private Cause activeCause = Cause.NONE;   // cause currently displayed (hold window)
    private long activeUntilMs = 0L;          // hold expiry for the displayed cause
    private final long[] cooldownUntilMs = new long[Cause.values().length]; // per cause, by ordinal

    /** Call when (re)starting a playback. */
    public void resetForPlayback(long nowMs) {
        silenceUntilMs = nowMs + SILENCE_MS;
        bufferingSinceMs = -1L;
        droppedWindowFrames = 0;
        droppedWindowStartMs = nowMs;
        compositorOverruns = 0;
        compositorWindowStartMs = nowMs;
        activeCause = Cause.NONE;
        activeUntilMs = 0L;
        // Unlike onSeek, a new playback also clears the cooldowns and the displayed cause.
        for (int i = 0; i < cooldownUntilMs.length; i++) cooldownUntilMs[i] = 0L;
    }

    /** Call on seek; ignores metrics for SILENCE_MS, clears stutter accumulation (keeps cooldown). */
    public void onSeek(long nowMs) {
        silenceUntilMs = nowMs + SILENCE_MS;
        bufferingSinceMs = -1L;
        droppedWindowFrames = 0;
        droppedWindowStartMs = nowMs;
        compositorOverruns = 0;
        compositorWindowStartMs = nowMs;
        // Leave activeCause/cooldowns so a badge already on screen isn't instantly cleared,
        // but silence suppresses new detection.
    }

    /**
     * Buffering (rebuffering) state changed. Tracks the CURRENT uninterrupted stretch — bufferingSinceMs
     * starts on the buffering=true edge and clears on buffering=false.
     */
    public void onBufferingChanged(boolean isBuffering, long nowMs) {
        if (isBuffering) {
            // Only the first true edge records the start. Repeated true reports keep the earlier
            // time, so the 300 ms threshold covers the whole stretch.
            if (bufferingSinceMs < 0) bufferingSinceMs = nowMs; // start
        } else {
            bufferingSinceMs = -1L; // playback resumed
        }
    }

    /** Player dropped N frames since the last report. */
    public void onDroppedFrames(int count, long nowMs) {
        if (nowMs < silenceUntilMs || count <= 0) return;
        // Counts build up in a window of about one second. A report more than 1000 ms after the
        // window start opens a new window. Reports during silence, or with a count of 0 or less,
        // are dropped.
        if (nowMs - droppedWindowStartMs > 1000L) { droppedWindowFrames = 0; droppedWindowStartMs = nowMs; }
        droppedWindowFrames += count;
    }

    /** Compositor missed its frame deadline N times since the last report. */
    public void onCompositorOverruns(int count, long nowMs) {
        if (nowMs < silenceUntilMs || count <= 0) return;
        if (nowMs - compositorWindowStartMs > 1000L) { compositorOverruns = 0; compositorWindowStartMs = nowMs; }
        compositorOverruns += count;
    }

    /** Current rates for the network badge: bitrate (what we're playing) / bandwidth (what the link can do). */
    public void updateRates(int bitrateMbps, int bandwidthMbps) {
        // Values of 0 or less are ignored, so the badge keeps the last known rate.
        if (bitrateMbps > 0) lastBitrateMbps = bitrateMbps;
        if (bandwidthMbps > 0) lastBandwidthMbps = bandwidthMbps;
    }

    /** Evaluate current active cause for the badge; {@code en} selects English labels. */
    public Status evaluate(long nowMs, float videoFrameRate, boolean en) {
        return evaluateInternal(nowMs, videoFrameRate, en);
    }

    /** Convenience overload: Chinese labels. */
    public Status evaluate(long nowMs, float videoFrameRate) { return evaluateInternal(nowMs, videoFrameRate, false); }

    private Status evaluateInternal(long nowMs, float videoFrameRate, boolean en) {
        // During silence nothing is evaluated and NONE is returned. activeCause, the hold and the
        // cooldowns are left untouched for later calls.
        if (nowMs < silenceUntilMs) { return format(Cause.NONE, en); }

        // decay stale frame-drop window
        if (nowMs - droppedWindowStartMs > 1500L) { droppedWindowFrames = 0; droppedWindowStartMs = nowMs; }
        // A window not refreshed within 1.5 s is cleared here, so a single burst cannot keep a
        // stutter alive between reports.
        if (nowMs - compositorWindowStartMs > 1500L) { compositorOverruns = 0; compositorWindowStartMs = nowMs; }

        // Needs an unbroken buffering stretch of at least 300 ms. A value of -1 means not
        // buffering.
        boolean networkStutter = bufferingSinceMs >= 0 && (nowMs - bufferingSinceMs) >= BUFFERING_THRESHOLD_MS;
        // Drops needed in the current window are 8% of the frame rate, but never fewer than 5. At
        // 60 fps round(4.8) gives 5, at 90 fps 7, and at 120 fps round(9.6) gives 10. A rate of 1
        // or less is treated as 60.
        int dropThresh = Math.max(5, Math.round((videoFrameRate > 1f ? videoFrameRate : 60f) * 0.08f));
        boolean decodeStutter = droppedWindowFrames >= dropThresh;
        boolean compStutter = compositorOverruns >= 3;

        Cause candidate = Cause.NONE;
        if (networkStutter) candidate = Cause.NETWORK;
        else if (decodeStutter) candidate = Cause.DECODE;
        else if (compStutter) candidate = Cause.COMPOSITOR;

        if (candidate != Cause.NONE) {
            int cIdx = candidate.ordinal();
            // A lower ordinal wins. A lower-priority candidate never replaces the cause already
            // shown.
            boolean higherPriority = activeCause != Cause.NONE && cIdx < activeCause.ordinal();
            if (activeCause == candidate) {
                // Max keeps the later expiry, so the hold runs 4 s past the last call that saw the
                // condition.
                activeUntilMs = Math.max(activeUntilMs, nowMs + HOLD_MS);       // keep displaying it
            } else if (activeCause == Cause.NONE || higherPriority) {
                // A candidate that is still cooling down is ignored, and the display stays as it
                // is.
                if (nowMs >= cooldownUntilMs[cIdx]) {                           // cooldown gate
                    // A cause pushed out by a higher-priority one starts its 30 s cooldown now.
                    if (activeCause != Cause.NONE) cooldownUntilMs[activeCause.ordinal()] = nowMs + COOLDOWN_MS;
                    activeCause = candidate;
                    activeUntilMs = nowMs + HOLD_MS;
                }
            }
        }
        if (activeCause != Cause.NONE && nowMs >= activeUntilMs) {              // hold expired
            // The cooldown starts when the hold expires. That is about 4 s after the last
            // sighting, and the cause stays blocked 30 s from there. It expires even while a
            // lower-priority cause is seen, and that cause can show from the next call.
            cooldownUntilMs[activeCause.ordinal()] = nowMs + COOLDOWN_MS;
            activeCause = Cause.NONE;
            activeUntilMs = 0L;
        }
        return format(activeCause, en);
    }

    private Status format(Cause c, boolean en) {
        switch (c) {
            case NETWORK: {
                String shortBadge = en ? "Slow Net" : "网络慢";
                String pill;
                // The figures are shown only when both rates are known. Otherwise the generic
                // buffering text is used.
                if (lastBandwidthMbps > 0 && lastBitrateMbps > 0) {
                    pill = en
                        ? ("Slow Network \u00b7 " + lastBandwidthMbps + " / " + lastBitrateMbps + " Mbps")
                        : ("网络慢 \u00b7 " + lastBandwidthMbps + " / " + lastBitrateMbps + " Mbps");
                } else {
                    pill = en ? "Slow Network \u00b7 Buffering" : "网络慢 \u00b7 正在缓冲";
                }
                return new Status(c, shortBadge, pill);
            }
            case DECODE: {
                String shortBadge = en ? "Decode Drop" : "解码过载";
                String pill = en ? "Dropped frames \u00b7 Lower bitrate" : "解码掉帧 \u00b7 建议降码率";
                return new Status(c, shortBadge, pill);
            }
            case COMPOSITOR: {
                String shortBadge = en ? "Frame Drop" : "合成掉帧";
                String pill = en ? "Compositor drop \u00b7 Lower Hz" : "合成掉帧 \u00b7 可降刷新率";
                return new Status(c, shortBadge, pill);
            }
            default:
                // NONE gets empty labels; use active() to test for a cause.
                return new Status(Cause.NONE, "", "");
        }
    }
}
