package app.action;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.util.FileUtils;

public class AudioItem extends ScanItem {

    // ***************************************************************
    // Public properties
    // ***************************************************************

    public Uri contentUri;

    // ***************************************************************
    // Constructor
    // ***************************************************************

    public AudioItem(Context context) {
        super(context);
    }

    // ***************************************************************
    // Public methods
    // ***************************************************************

    /**
     * Loads one audio item from database cursor
     *
     * @return true if media data loaded, false if it could not be loaded.
     */
    public boolean loadAudio(Cursor cursor) {
        // Any exception, including a missing column, returns false, and the fields may then be
        // partly set.
        try {
            // _ID is the same column name in every media table, so the video constant reads the
            // audio id. Without a positive id, contentUri stays null.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            if (id > 0) {
                contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            }
            fullPath = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
            // An ignored path stops loading before size and name are set.
            if (FileUtils.isIgnoredPath(fullPath)) {
                return false;
            }
            addSize(cursor.getLong(cursor.getColumnIndexOrThrow(
                    MediaStore.Audio.AudioColumns.SIZE)));
            name = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
            firstLetter = Character.toUpperCase(firstLetterOf(name));
            // replaceFirst treats cacheRoot as a regular expression. Example:
            // /storage/x/Music/a.mp3 with cacheRoot /storage/x gives /Music after the next line.
            relativePath = fullPath.replaceFirst(cacheRoot, "");
            // A path with no "/" makes substring throw, and the catch then returns false.
            relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String getSummary() {
        return FileUtils.formatSize(size).toString();
    }

}
