package app.migration.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.fm.datamigration.sony.R;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.webkit.MimeTypeMap;

public class ShareUtility {
    /**
     * Builds the localized unknown-file label plus an extension guessed from the MIME type, for
     * example ".jpg" for image/jpeg. Returns null when the length is zero or unknown, or when
     * anything throws.
     */
    public static String getDefaultFileName(Context context, Uri uri, String mimeType) {
        try {
            AssetFileDescriptor openAssetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            long length = openAssetFileDescriptor.getLength();
            // getLength reports -1 when the size is unknown, so unknown and empty sources both
            // give null.
            if (length > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(context.getString(R.string.unknown_file));
                // Look up the file extension for the MIME type
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                // With no known extension, the name is the bare label with no trailing dot.
                if (extension != null) {
                    sb.append('.');
                    sb.append(extension);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e("ShareUtility", "Meet exception when get defalut name. uri = " + uri + ", mimeType = " + mimeType);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 for empty sources, unknown length (-1) and every failure alike, so callers cannot
     * tell them apart.
     */
    public static long getFileSize(ContentResolver contentResolver, Uri uri) {
        long size = 0;
        try {
            AssetFileDescriptor openAssetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
            long length = openAssetFileDescriptor.getLength();
            if (length > 0) {
                size = length;
            }
            openAssetFileDescriptor.close();
        } catch (FileNotFoundException e) {
            Log.e("ShareUtility", "Can't open file for OUTBOUND uri: " + uri);
            e.printStackTrace();
        } catch (IOException e2) {
            Log.e("ShareUtility", "close AssetFileDescriptor fd failed, uri: " + uri);
            e2.printStackTrace();
        } catch (Exception e3) {
            Log.v("ShareUtility", "Meet exception uri = " + uri);
            e3.printStackTrace();
        }
        return size;
    }

    /**
     * Takes the last path segment of the first row's _data column. Returns null if there is no
     * cursor, no row or a null path.
     */
    public static String getFileNameFromData(ContentResolver contentResolver, Uri uri) {
        Cursor query = contentResolver.query(uri, new String[]{"_data"}, null, null, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    String path = query.getString(0);
                    if (path != null) {
                        return Uri.parse(path).getLastPathSegment();
                    }
                }
            } finally {
                // Runs on the early return too, so the cursor is always closed.
                query.close();
            }
        }
        return null;
    }
}
