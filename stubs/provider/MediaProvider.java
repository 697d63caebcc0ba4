// Stand-in for the system media store (authority "media") that Robolectric lacks.
package provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * content://media/external/...: one files table with the MediaStore columns the app reads;
 * images/media, video/media and audio/media are views of it by media_type, and "file" is the
 * whole table. Rows are added by insert or by a scan of one file (MediaScannerConnection).
 */
public class MediaProvider extends TableProvider {
    public static final String AUTHORITY = "media";

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER DEFAULT 0,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0,"
                        + " is_music INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER, duration INTEGER, relative_path TEXT)",
                "CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1",
                "CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2",
                "CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3"
        };
    }

    @Override
    protected String defaultTable() {
        return "files";
    }

    @Override
    protected List<String> tables() {
        return Arrays.asList("files", "images", "audio", "video");
    }

    /**
     * "external/images/media" reads the images view; "external/file" the whole table.
     */
    @Override
    protected String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1 && tables().contains(segments.get(1))) {
            return segments.get(1);
        }
        return defaultTable();
    }

    @Override
    protected String writeTable(String table) {
        return "files";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        String table = tableOf(uri);
        if (!row.containsKey("media_type")) {
            row.put("media_type", "images".equals(table) ? 1 : "audio".equals(table) ? 2
                    : "video".equals(table) ? 3 : 0);
        }
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            if (!row.containsKey("_display_name")) {
                row.put("_display_name", file.getName());
            }
            if (!row.containsKey("_size")) {
                row.put("_size", file.length());
            }
            if (!row.containsKey("bucket_display_name") && file.getParentFile() != null) {
                row.put("bucket_display_name", file.getParentFile().getName());
                row.put("bucket_id", file.getParent().toLowerCase().hashCode());
            }
        }
        return super.insert(uri, row);
    }

    /**
     * MediaStore.scanFile (as MediaScannerConnection calls it): adds the file at arg, typed by its
     * extension, unless it is listed already, and answers its uri.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method) || arg == null) {
            return super.call(method, arg, extras);
        }
        Uri files = Uri.parse("content://" + AUTHORITY + "/external/file");
        Uri uri = null;
        try (android.database.Cursor cursor = query(files, new String[] {"_id"}, "_data = ?", new String[] {arg}, null)) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(files, cursor.getLong(0));
            }
        }
        if (uri == null) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    arg.substring(arg.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT));
            int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                    : mime.startsWith("video/") ? 3 : 0;
            ContentValues row = new ContentValues();
            row.put("_data", arg);
            row.put("mime_type", mime);
            row.put("media_type", type);
            row.put("is_music", type == 2 ? 1 : 0);
            uri = insert(files, row);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    /**
     * The MIME type of one row (".../media/ID"), as RingtoneManager checks before taking a sound.
     */
    @Override
    public String getType(Uri uri) {
        if (idOf(uri) < 0) {
            return null;
        }
        try (android.database.Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
