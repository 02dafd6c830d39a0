// Stand-in for androidx.media3 (ExoPlayer): the fields of a track format that PrismVR reads.
package androidx.media3.common;

public final class Format {
    public String sampleMimeType;
    public int width;
    public int height;
    public float frameRate;
    public int bitrate;
}
