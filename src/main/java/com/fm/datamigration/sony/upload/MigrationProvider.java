/*
 * Exposes one SQLite table, upload, in DataMigration.db through content URIs under the
 * com.fm.datamigration.sony authority. A static UriMatcher maps the upload path to 1 and
 * clear_events to 2. Each operation first matches the URI and returns null or 0 when nothing
 * matches, then opens the database from the helper built in onCreate. Insert, update and query act
 * only on the upload URI, while delete accepts both URIs. Writes that change rows notify observers
 * of the URI passed in, and applyBatch wraps operations in one transaction.
 */
package com.fm.datamigration.sony.upload;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class MigrationProvider extends ContentProvider {
    public static final Uri UPLOAD_URI;
    private static final UriMatcher URI_MATCHER;
    private int defaultMode;
    private Context context;
    private boolean contextInjected;
    private DatabaseHelper databaseHelper;

    public MigrationProvider() {
        this.defaultMode = 0;
    }

    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
        final int size = ops.size();
        final ContentProviderResult[] results = new ContentProviderResult[size];
        // Each operation calls back into this provider's insert, update or delete, which get the
        // same helper database, so their writes join the transaction begun here.
        final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        if (db == null) {
            return null;
        }
        try {
            db.beginTransaction();
            for (int i = 0; i < size; ++i) {
                // Each operation receives the results array, so back references can use ids
                // produced by earlier operations in the batch.
                results[i] = ops.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure skips setTransactionSuccessful, so endTransaction in the finally block
            // rolls back the whole batch.
            throw new OperationApplicationException(e);
        } finally {
            db.endTransaction();
        }
        return results;
    }

    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int match = MigrationProvider.URI_MATCHER.match(uri);
        // UriMatcher returns NO_MATCH (-1) for unknown URIs, so this check rejects them before any
        // database work.
        if (match < 1) {
            return 0;
        }
        final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        int ret = 0;
        if (match == 1 || match == 2) {
            // Both URIs delete from the same table; a null selection removes every row.
            ret = db.delete("upload", selection, selectionArgs);
        }
        // Only a delete that removed at least one row notifies observers.
        if (ret > 0) {
            this.context.getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    public String getType(final Uri uri) {
        final int match = MigrationProvider.URI_MATCHER.match(uri);
        if (match < 1) {
            return null;
        }
        switch (match) {
            case 1: {
                return "vnd.android.cursor.dir/event";
            }
            case 2: {
                return "vnd.android.cursor.dir/event";
            }
            default: {
                throw new IllegalStateException("Unknown URL : " + uri);
            }
        }
    }

    public Uri insert(final Uri uri, final ContentValues values) {
        final int match = MigrationProvider.URI_MATCHER.match(uri);
        if (match < 1) {
            return null;
        }
        final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        if (db == null) {
            return null;
        }
        Uri ret = null;
        if (match == 1) {
            final long id = db.insert("upload", null, values);
            if (id > 0L) {
                ret = Uri.parse(MigrationProvider.UPLOAD_URI + "/" + id);
            }
        }
        if (ret != null) {
            this.context.getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    public boolean onCreate() {
        if (!this.contextInjected) {
            // getContext() is read only when contextInjected is false; otherwise the existing
            // context field feeds the helper.
            this.context = this.getContext();
        }
        this.databaseHelper = new DatabaseHelper(this.context);
        return true;
    }

    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final int match = MigrationProvider.URI_MATCHER.match(uri);
        if (match < 1) {
            return null;
        }
        final SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Both query parameters are optional. limit goes straight into the SQL LIMIT clause, and
        // any distinct value, even an empty one, turns on DISTINCT. For example,
        // upload?limit=10&distinct=1 returns at most 10 distinct rows.
        String limit = uri.getQueryParameter("limit");
        String groupBy = null;
        if (uri.getQueryParameter("distinct") != null) {
            qb.setDistinct(true);
        }
        switch (match) {
            case 1: {
                qb.setTables("upload");
                break;
            }
            default: {
                // clear_events passes the matcher check but cannot be queried, so it throws here.
                throw new UnsupportedOperationException("Invalid URI " + uri);
            }
        }
        return qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
    }

    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final int match = MigrationProvider.URI_MATCHER.match(uri);
        if (match < 1) {
            return 0;
        }
        final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        int ret = 0;
        // Only the upload URI updates rows; clear_events returns 0 without touching the table.
        if (match == 1) {
            ret = db.update("upload", values, selection, selectionArgs);
        }
        if (ret > 0) {
            this.context.getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    static {
        UPLOAD_URI = Uri.parse("content://com.fm.datamigration.sony/upload");
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        MigrationProvider.URI_MATCHER.addURI("com.fm.datamigration.sony", "upload", 1);
        MigrationProvider.URI_MATCHER.addURI("com.fm.datamigration.sony", "clear_events", 2);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(final Context context) {
            // The schema version is 1; SQLiteOpenHelper calls onUpgrade when this number is raised
            // and onDowngrade when it is lowered.
            super(context, "DataMigration.db", null, 1);
        }

        public void onCreate(final SQLiteDatabase db) {
            // IF NOT EXISTS lets onDowngrade and onUpgrade run the same statement again without
            // error.
            db.execSQL("CREATE TABLE IF NOT EXISTS upload (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,imei TEXT NOT NULL,session_id TEXT NOT NULL,time LONG,channel TEXT,manufacturer TEXT,product_model TEXT,system_version TEXT,package_version TEXT,properties TEXT);");
        }

        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // A downgrade discards all stored rows and recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS upload");
            this.onCreate(db);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only upgrades from version 1 or earlier run the create statement; because of IF NOT
            // EXISTS, an existing table keeps its rows.
            if (oldVersion <= 1) {
                db.beginTransaction();
                db.execSQL("CREATE TABLE IF NOT EXISTS upload (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,imei TEXT NOT NULL,session_id TEXT NOT NULL,time LONG,channel TEXT,manufacturer TEXT,product_model TEXT,system_version TEXT,package_version TEXT,properties TEXT);");
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }
}
