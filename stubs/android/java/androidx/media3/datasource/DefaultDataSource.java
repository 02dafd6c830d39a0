// Stand-in for androidx.media3 (ExoPlayer): opens a URI by its scheme (http(s), content://, files).
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource {
    public static final class Factory {
        private final Context context;
        private final DefaultHttpDataSource.Factory httpFactory;

        public Factory(Context context, DefaultHttpDataSource.Factory httpFactory) {
            this.context = context.getApplicationContext();
            this.httpFactory = httpFactory;
        }

        public InputStream open(Uri uri) throws IOException {
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            if (scheme.equals("http") || scheme.equals("https")) return httpFactory.open(uri);
            if (scheme.equals("content")) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) throw new IOException("No content for " + uri);
                return in;
            }
            // Every other scheme is read here as a file path; the library also serves asset, data
            // and resource URIs.
            return new FileInputStream(scheme.equals("file") ? uri.getPath() : uri.toString());
        }
    }
}
