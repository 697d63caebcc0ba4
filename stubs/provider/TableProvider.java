// Stand-in base for the system content providers that Robolectric lacks (SMS, call log, contacts).
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * A content provider over one SQLite database whose tables are named by the first path segment of
 * the uri ("content://sms" uses the default table). "content://authority/table/ID" addresses one
 * row. Values are passed as SQL parameters.
 */
public abstract class TableProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    /**
     * The CREATE statements of the schema.
     */
    protected abstract String[] schema();

    /**
     * The table used when the uri has no table segment, or an unknown one.
     */
    protected abstract String defaultTable();

    /**
     * The tables (and views) this provider serves.
     */
    protected abstract List<String> tables();

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), getClass().getSimpleName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema()) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    protected SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * The table for a uri: its first path segment when that names a table.
     */
    protected String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty() && tables().contains(segments.get(0))) {
            return segments.get(0);
        }
        return defaultTable();
    }

    /**
     * The row id in "table/ID" or "ID", or -1.
     */
    protected static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null) {
            return -1;
        }
        try {
            return Long.parseLong(last);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String withId(String selection, long id) {
        if (id < 0) {
            return selection;
        }
        String byId = "_id = " + id;
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    /**
     * The table that writes to a served table go to (default: the same; a view maps to its table).
     */
    protected String writeTable(String table) {
        return table;
    }

    /**
     * Table-specific values filled in before an insert (default: none).
     */
    protected void beforeInsert(String table, ContentValues values) {
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db().query(tableOf(uri), projection, withId(selection, idOf(uri)), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = writeTable(tableOf(uri));
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        beforeInsert(table, row);
        long id = db().insert(table, null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(writeTable(tableOf(uri)), values, withId(selection, idOf(uri)), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(writeTable(tableOf(uri)), withId(selection, idOf(uri)), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
