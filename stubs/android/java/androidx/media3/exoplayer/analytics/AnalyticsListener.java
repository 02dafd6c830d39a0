// Stand-in for androidx.media3 (ExoPlayer): playback analytics callbacks PrismVR implements.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface AnalyticsListener {
    /**
     * Only realtimeMs here; media3's EventTime also holds timeline and position fields.
     */
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) { this.realtimeMs = realtimeMs; }
    }

    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) { }
    default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) { }
    default void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation eval) { }
}
