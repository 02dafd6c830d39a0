// Stand-in for androidx.media3 (ExoPlayer): the error handed to Player.Listener.onPlayerError.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) { super(message, cause); }
}
