// Stand-in for androidx.media3 (ExoPlayer), a media engine not served by the registries here:
// only the members PrismVR calls. See stubs/README in the project README.
package androidx.media3.common;

import android.net.Uri;

/** One playlist item: just its URI. */
public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }

    public static MediaItem fromUri(String uri) { return new MediaItem(Uri.parse(uri)); }
}
