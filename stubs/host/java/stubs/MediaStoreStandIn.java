// MediaStore stand-in: stands in for Android's media database (the "media" provider) on the
// headset. It lists the video files of one folder as MediaStore.Video.Media rows (sizes, dates,
// and the duration and frame size from each file's MP4 header boxes), opens them for reading, and
// gives Robolectric's MediaMetadataRetriever a plain solid frame for each (at time 0, the frame a
// retriever falls back to), so thumbnails can be made.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public final class MediaStoreStandIn extends ContentProvider {
    private final File folder;

    private MediaStoreStandIn(File folder) { this.folder = folder; }

    /** Registers the stand-in as the "media" provider, listing the videos of folder. */
    public static MediaStoreStandIn register(File folder) {
        MediaStoreStandIn p = new MediaStoreStandIn(folder);
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        p.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, p);
        return p;
    }

    @Override public boolean onCreate() { return true; }

    private List<File> videos() {
        List<File> out = new ArrayList<>();
        for (File f : PcServer.children(folder)) if (f.isFile() && PcServer.isVideo(f.getName())) out.add(f);
        return out;
    }

    /**
     * Unlike the real media provider, which filters rows by selection and follows any sort order,
     * this query ignores the uri, selection and arguments, lists every video of the folder, and
     * sorts only by DATE_MODIFIED; _ID is the file's place in name order, not a stored id.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> files = videos();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) ids.add(i + 1);
        if (sortOrder != null && sortOrder.startsWith(MediaStore.Video.Media.DATE_MODIFIED)) {
            boolean desc = sortOrder.endsWith("DESC");
            ids.sort((a, b) -> (desc ? -1 : 1) * Long.compare(files.get(a - 1).lastModified(), files.get(b - 1).lastModified()));
        }
        MatrixCursor c = new MatrixCursor(projection);
        Context ctx = RuntimeEnvironment.getApplication();
        for (int id : ids) {
            File f = files.get(id - 1);
            Mp4Info info = Mp4Info.read(f);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Video.Media._ID: row[i] = id; break;
                    case MediaStore.Video.Media.DISPLAY_NAME: row[i] = f.getName(); break;
                    case MediaStore.Video.Media.WIDTH: row[i] = info.width; break;
                    case MediaStore.Video.Media.HEIGHT: row[i] = info.height; break;
                    case MediaStore.Video.Media.DURATION: row[i] = info.durationMs; break;
                    case MediaStore.Video.Media.SIZE: row[i] = f.length(); break;
                    case MediaStore.Video.Media.DATE_MODIFIED: row[i] = f.lastModified() / 1000; break;
                    default: row[i] = null;
                }
            }
            c.addRow(row);
            Uri item = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            int w = Math.max(2, info.width), h = Math.max(2, info.height);
            float fit = Math.min(960f / w, 480f / h);
            Bitmap frame = Bitmap.createBitmap(Math.max(2, Math.round(w * fit)), Math.max(2, Math.round(h * fit)), Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF000000 | (0x3F51B5 + id * 0x101010) & 0xFFFFFF);
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(ctx, item), 0, 960, 480, frame);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> files = videos();
        int id;
        try { id = Integer.parseInt(uri.getLastPathSegment()); } catch (Exception e) { throw new FileNotFoundException(uri.toString()); }
        if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every uri gets video/mp4 here, even the collection uri, while the real provider returns the
     * stored MIME type of the row.
     */
    @Override public String getType(Uri uri) { return "video/mp4"; }
    /**
     * Insert, delete and update change nothing here and return null, 0 and 0, unlike the real
     * provider, which writes to the media database.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
