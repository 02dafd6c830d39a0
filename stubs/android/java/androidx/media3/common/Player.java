// Stand-in for androidx.media3 (ExoPlayer): player states and the listener PrismVR implements.
package androidx.media3.common;

/**
 * Unlike media3's Player, this declares no playback methods such as play or seekTo, only the
 * constants and the listener.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;

    interface Listener {
        default void onVideoSizeChanged(VideoSize videoSize) { }
        default void onPlaybackStateChanged(int playbackState) { }
        default void onIsPlayingChanged(boolean isPlaying) { }
        default void onMediaItemTransition(MediaItem mediaItem, int reason) { }
        default void onPlayerError(PlaybackException error) { }
    }
}
