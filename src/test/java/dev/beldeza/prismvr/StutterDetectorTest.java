/*
 * Drives a StutterDetector with explicit millisecond timestamps, so no clock is involved, and
 * reads back what evaluate reports. The traces pin its rules: buffering is not reported within the
 * first 3 s after resetForPlayback and must then last 300 ms, a badge is held for 4 s after the
 * last evaluate that found it, then 30 s of cooldown follow, a higher-priority cause replaces a
 * lower one, and the drop threshold follows the frame rate within one-second windows.
 */
package dev.beldeza.prismvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dev.beldeza.prismvr.StutterDetector.Cause;

/** StutterDetector's rules: silence, threshold, hold, cooldown, priority, drop thresholds. */
public class StutterDetectorTest {
    private final StutterDetector d = new StutterDetector();

    /**
     * Evaluates at 60 fps with the flag true and keeps only the cause.
     */
    private Cause at(long ms) { return d.evaluate(ms, 60f, true).cause; }

    @Test
    public void bufferingNeedsThresholdAfterSilenceThenHoldsAndCoolsDown() {
        d.resetForPlayback(0);
        // Buffering from 0 ms is still unreported at 2999 ms.
        d.onBufferingChanged(true, 0);
        assertEquals(Cause.NONE, at(2999));                 // silence
        d.onBufferingChanged(false, 3000);
        d.onBufferingChanged(true, 4000);
        d.onBufferingChanged(true, 4200);                   // a repeated edge keeps the start
        assertEquals(Cause.NONE, at(4299));
        // Buffering restarted at 4000, the repeat at 4200 kept that start, so the 300 ms threshold
        // is first met at 4300.
        assertEquals(Cause.NETWORK, at(4300));
        assertEquals("Slow Network \u00b7 Buffering", d.evaluate(4301, 60f, true).pillText);
        d.updateRates(40, 20);
        d.updateRates(0, -1);                               // ignored
        // Once valid rates arrive the pill shows them; the zero and negative pair left them as
        // they were.
        assertEquals("Slow Network \u00b7 20 / 40 Mbps", d.evaluate(4302, 60f, true).pillText);
        d.onBufferingChanged(false, 4400);
        // The last evaluate that found the cause was at 4302, so the hold ends at 4302 + 4000 =
        // 8302.
        assertEquals(Cause.NETWORK, at(8301));              // hold: 4 s after the last sighting
        assertEquals(Cause.NONE, at(8302));
        d.onBufferingChanged(true, 9000);
        assertEquals(Cause.NONE, at(9500));                 // cooling down for 30 s
        // Cooldown runs 30 s from the hold's end, 8302 + 30000 = 38302, when the still-open
        // buffering is reported again.
        assertEquals(Cause.NETWORK, at(38302));
    }

    @Test
    public void higherPriorityReplacesLowerNeverTheOtherWay() {
        d.resetForPlayback(0);
        d.onCompositorOverruns(2, 3500);
        assertEquals(Cause.NONE, at(3600));
        // One more overrun after the first two brings COMPOSITOR.
        d.onCompositorOverruns(1, 3700);
        assertEquals(Cause.COMPOSITOR, at(3800));
        // Five drops at 60 fps give DECODE, which replaces COMPOSITOR; three later overruns cannot
        // take it back.
        d.onDroppedFrames(5, 3900);
        assertEquals(Cause.DECODE, at(3950));
        d.onSeek(4000);                                     // keeps the badge, silences detection
        assertEquals(Cause.NONE, at(4100));
        assertEquals(Cause.DECODE, at(7000));
        d.onCompositorOverruns(3, 7100);
        assertEquals(Cause.DECODE, at(7200));

        StutterDetector e = new StutterDetector();          // network held, then drops go on
        e.resetForPlayback(0);
        e.onBufferingChanged(true, 3000);
        assertEquals(Cause.NETWORK, e.evaluate(3400, 60f).cause);
        e.onBufferingChanged(false, 3500);
        // NETWORK was found at 3400, so its hold ends at 3400 + 4000 = 7400; that evaluate returns
        // NONE, and the ongoing drops show DECODE at the next one.
        for (long t = 3600; t < 7400; t += 200) {
            e.onDroppedFrames(5, t);
            e.evaluate(t, 60f);
        }
        assertEquals(Cause.NONE, e.evaluate(7400, 60f).cause); // hold over, though drops go on
        assertEquals(Cause.DECODE, e.evaluate(7500, 60f).cause);
    }

    @Test
    public void dropThresholdFollowsFrameRateWithinOneSecondWindows() {
        d.resetForPlayback(0);
        // At 120 fps nine drops within one second stay below the threshold, and a tenth at 4500
        // crosses it.
        d.onDroppedFrames(9, 4000);
        assertEquals(Cause.NONE, d.evaluate(4100, 120f, true).cause);
        d.onDroppedFrames(1, 4500);
        assertEquals("Decode Drop", d.evaluate(4600, 120f, true).shortBadge);
        StutterDetector e = new StutterDetector();
        e.resetForPlayback(0);
        e.onDroppedFrames(4, 4000);
        // At 5100 the four drops from 4000 lie in an older window, so the count is 4; one more
        // makes 5, which gives DECODE even at 0 fps, and the false flag selects the Chinese badge.
        e.onDroppedFrames(4, 5100);                         // a new window
        assertEquals(Cause.NONE, e.evaluate(5200, 0f, true).cause);
        e.onDroppedFrames(1, 5300);
        assertEquals("解码过载", e.evaluate(5400, 0f, false).shortBadge);
    }
}
