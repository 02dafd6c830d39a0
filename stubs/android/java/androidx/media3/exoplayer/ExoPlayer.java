// Stand-in for androidx.media3 (ExoPlayer), a media engine not served by the registries here.
// It keeps the playlist, index, play-when-ready and a position that runs with SystemClock while
// playing; prepare() opens the current item through the data source and reads its first bytes.
// Nothing is decoded, so the duration stays unknown. Listeners are called on the main looper.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    public static final class Builder {
        private final Context context;
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) { this.context = context; }
        /**
         * The load control is ignored here; the library builds its player with it.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }
        public ExoPlayer build() { return new ExoPlayer(mediaSourceFactory); }
    }

    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final Handler main = new Handler(Looper.getMainLooper());
    public final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    public final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private int index;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long positionMs;       // position at runningSinceMs
    private long runningSinceMs = -1;
    private int loadSeq;
    private boolean released;
    public Surface videoSurface;
    public SeekParameters seekParameters;
    public long bytesRead;         // first bytes read from the current item

    private ExoPlayer(DefaultMediaSourceFactory mediaSourceFactory) { this.mediaSourceFactory = mediaSourceFactory; }

    public void addListener(Player.Listener l) { listeners.add(l); }
    public void addAnalyticsListener(AnalyticsListener l) { analyticsListeners.add(l); }
    public void setSeekParameters(SeekParameters p) { seekParameters = p; }
    public void setVideoSurface(Surface surface) { videoSurface = surface; }

    /**
     * Setting items here neither reloads a prepared player nor tells listeners of a transition,
     * unlike the library.
     */
    public void setMediaItems(List<MediaItem> list) {
        items.clear();
        items.addAll(list);
        index = 0;
        positionMs = 0;
        restartClock();
    }

    public List<MediaItem> getMediaItems() { return new ArrayList<>(items); }
    public void clearMediaItems() { items.clear(); index = 0; positionMs = 0; restartClock(); }
    public int getCurrentMediaItemIndex() { return index; }
    public boolean hasNextMediaItem() { return index + 1 < items.size(); }
    public boolean getPlayWhenReady() { return playWhenReady; }
    public int getPlaybackState() { return state; }
    public long getDuration() { return -9223372036854775807L; } // C.TIME_UNSET: nothing is decoded

    public long getCurrentPosition() {
        return runningSinceMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - runningSinceMs;
    }

    /**
     * Nothing is buffered ahead here, so the buffered position equals the playing position; the
     * library reports how far loading has reached.
     */
    public long getBufferedPosition() { return getCurrentPosition(); }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        playWhenReady = play;
        restartClock();
        if (wasPlaying != isPlaying()) notifyIsPlaying();
    }

    public void seekTo(long ms) { seekTo(index, ms); }

    public void seekTo(int itemIndex, long ms) {
        boolean moved = itemIndex != index;
        index = itemIndex;
        positionMs = Math.max(0, ms);
        restartClock();
        if (moved) itemChanged();
    }

    public void seekToNextMediaItem() {
        if (!hasNextMediaItem()) return;
        seekTo(index + 1, 0);
    }

    public void prepare() {
        // An empty playlist leaves the state IDLE here, where the library's prepare moves to
        // ENDED.
        if (items.isEmpty() || released) return;
        load();
    }

    public void stop() {
        loadSeq++;
        positionMs = getCurrentPosition();
        boolean wasPlaying = isPlaying();
        setState(STATE_IDLE);
        if (wasPlaying) notifyIsPlaying();
    }

    public void release() {
        released = true;
        loadSeq++;
        listeners.clear();
        analyticsListeners.clear();
        items.clear();
    }

    private boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    private void restartClock() { runningSinceMs = isPlaying() ? SystemClock.elapsedRealtime() : -1; }

    private void itemChanged() {
        MediaItem item = items.get(index);
        main.post(() -> { for (Player.Listener l : listeners) l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_SEEK); });
        if (state != STATE_IDLE) load();
    }

    private void setState(int next) {
        if (state == next) return;
        positionMs = getCurrentPosition();
        state = next;
        restartClock();
        main.post(() -> { for (Player.Listener l : listeners) l.onPlaybackStateChanged(next); });
    }

    private void notifyIsPlaying() {
        boolean playing = isPlaying();
        main.post(() -> { for (Player.Listener l : listeners) l.onIsPlayingChanged(playing); });
    }

    /** Opens the current item on a worker thread and reads its first bytes. */
    private void load() {
        final int seq = ++loadSeq;
        final MediaItem item = items.get(index);
        boolean wasPlaying = isPlaying();
        setState(STATE_BUFFERING);
        if (wasPlaying) notifyIsPlaying();
        Thread t = new Thread(() -> {
            long n = 0;
            Exception failure = null;
            try (InputStream in = mediaSourceFactory.dataSourceFactory.open(item.uri)) {
                byte[] buf = new byte[8192];
                int r;
                while (n < 64 * 1024 && (r = in.read(buf)) > 0) n += r;
                if (n == 0) throw new java.io.IOException("Empty media: " + item.uri);
            } catch (Exception e) {
                failure = e;
            }
            final long got = n;
            final Exception err = failure;
            main.post(() -> {
                if (seq != loadSeq) return;
                if (err != null) {
                    setState(STATE_IDLE);
                    PlaybackException pe = new PlaybackException("Source error: " + err.getMessage(), err);
                    for (Player.Listener l : listeners) l.onPlayerError(pe);
                    return;
                }
                bytesRead = got;
                setState(STATE_READY);
                if (playWhenReady) notifyIsPlaying();
            });
        }, "ExoPlayerLoad");
        t.setDaemon(true);
        t.start();
    }
}
