// Stand-in for androidx.media3 (ExoPlayer): a decoded video's size.
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
