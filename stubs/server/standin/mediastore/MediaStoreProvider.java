// Stand-in for Android's media provider (MediaStore, authority "media"): audio, video and image rows in memory.
package standin.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Shadows;

/**
 * Tables are the paths content://media/&lt;volume&gt;/&lt;audio|video|images&gt;/media; a row's URI is the table's
 * with its _id. insert gives the row an _id and tells the table's observers, as delete does; query answers the
 * projection's columns (selection not supported) ordered by the sort column; a row's stream is its _data file.
 * Tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {

    private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized List<ContentValues> table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String name = path.size() >= 3 ? path.get(0) + "/" + path.get(1) + "/" + path.get(2) : uri.getPath();
        if (!tables.containsKey(name)) {
            tables.put(name, new ArrayList<ContentValues>());
        }
        return tables.get(name);
    }

    /** The row's _id when the URI names one, else -1. */
    private static long rowId(Uri uri) {
        return uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : -1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        synchronized (this) {
            row.put(BaseColumns._ID, nextId++);
            table(uri).add(row);
        }
        final Uri rowUri = ContentUris.withAppendedId(uri, row.getAsLong(BaseColumns._ID));
        // Robolectric opens content streams from its own table (its ParcelFileDescriptor can't close on this JDK)
        Shadows.shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(rowUri, () -> {
            Cursor c = query(rowUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            try {
                return c.moveToFirst() ? new FileInputStream(c.getString(0)) : null;
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        synchronized (this) {
            for (ContentValues row : new ArrayList<ContentValues>(table(uri))) {
                // The selection is ignored, so a table URI deletes every row, whereas the media
                // provider deletes only the rows the selection matches.
                if (rowId(uri) < 0 || row.getAsLong(BaseColumns._ID) == rowId(uri)) {
                    table(uri).remove(row);
                    count++;
                }
            }
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        final String sortOrder) {
        List<ContentValues> rows;
        synchronized (this) {
            rows = new ArrayList<ContentValues>(table(uri));
        }
        if (sortOrder != null) {
            // sortOrder is taken as one column name compared as a number, ascending only, whereas
            // the media provider takes an SQL ORDER BY clause with DESC and several columns.
            Collections.sort(rows, (a, b) -> Long.compare(number(a.get(sortOrder)), number(b.get(sortOrder))));
        }
        String[] columns = projection != null ? projection : new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            if (rowId(uri) < 0 || row.getAsLong(BaseColumns._ID) == rowId(uri)) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static long number(Object value) {
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update changes nothing and reports 0 rows, whereas the media provider updates the
        // matching rows.
        return 0;
    }
}
