// Stand-in for androidx.media3 (ExoPlayer): opens http(s) media with the factory's settings.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    public static final class Factory {
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private volatile Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties = new HashMap<>(properties);
            return this;
        }

        /** GETs the URI from its first byte; a status other than 200 or 206 fails. */
        InputStream open(Uri uri) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            // Redirects are followed here only when cross-protocol ones are allowed; the library
            // always follows same-protocol ones.
            conn.setInstanceFollowRedirects(allowCrossProtocolRedirects);
            conn.setRequestProperty("Range", "bytes=0-");
            for (Map.Entry<String, String> h : defaultRequestProperties.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            int code = conn.getResponseCode();
            // Only 200 and 206 pass here; the library accepts any 2xx status.
            if (code != 200 && code != 206) {
                conn.disconnect();
                throw new IOException("Response code: " + code);
            }
            return conn.getInputStream();
        }
    }
}
