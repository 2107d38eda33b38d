// Stand-in for Android's download service behind DownloadManager, for tests under Robolectric (whose own shadow
// fetches nothing): enqueue fetches the request's URL into the app's cache directory under the URL's file name on a
// worker thread, then sends DOWNLOAD_COMPLETE to the app as the service does; query answers status and local file.
// Tests use it with @Config(shadows = DownloadServiceStandin.class).
package standin.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DownloadServiceStandin {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Uri> URIS = new ConcurrentHashMap<Long, Uri>();
    /** id -> the downloaded file; absent while running, a non-existent file when it failed */
    private static final Map<Long, File> FILES = new ConcurrentHashMap<Long, File>();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        final long id = NEXT.getAndIncrement();
        final Uri uri = ReflectionHelpers.getField(request, "mUri");
        final Context app = RuntimeEnvironment.getApplication();
        URIS.put(id, uri);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file always goes into the app's cache directory under the URL's last path
                // segment, and the request's destination is never read, unlike DownloadManager,
                // which writes where the request says.
                File file = new File(app.getCacheDir(), uri.getLastPathSegment());
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    file.delete();
                }
                FILES.put(id, file);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                    }
                });
            }
        }, "download-standin").start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI});
        // A query with no ids gives an empty cursor here, whereas DownloadManager's query without
        // an id filter lists every download; status filters are not applied either.
        for (long id : ids == null ? new long[0] : ids) {
            Uri uri = URIS.get(id);
            if (uri != null) {
                File f = FILES.get(id);
                boolean done = f != null && f.exists();
                int status = f == null ? DownloadManager.STATUS_RUNNING : done ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;
                c.addRow(new Object[]{id, uri.toString(), status, done ? f.getPath() : null, done ? Uri.fromFile(f).toString() : null});
            }
        }
        return c;
    }
}
