// Stand-in for androidx.media3 (ExoPlayer): buffer tuning, kept but not used (nothing is buffered).
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) { return this; }
        public Builder setTargetBufferBytes(int targetBufferBytes) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
