// Stand-in for androidx.media3 (ExoPlayer): seek precision; seeks here are exact.
package androidx.media3.exoplayer;

public final class SeekParameters {
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();
}
