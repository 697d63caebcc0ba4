package app.action;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import app.util.FileUtils;

import java.io.File;

/**
 * Reuses the AudioItem fields. loadDocument never sets contentUri.
 */
public class DocumentItem extends AudioItem {

    // ***************************************************************
    // Public properties
    // ***************************************************************

    public  int mediaType;

    // ***************************************************************
    // Constructor
    // ***************************************************************

    public DocumentItem(Context context) {
        super(context);
    }
    // ***************************************************************
    // Object methods
    // ***************************************************************

    @Override
    public String toString() {
        return " mFullPath " + fullPath + " mSize " + size + " mSelected " + selected;
    }

    // ***************************************************************
    // Public methods
    // ***************************************************************

    /**
     * Loads one document item from database cursor
     *
     * @return true if media data loaded, false if it could not be loaded.
     */
    public boolean loadDocument(Cursor cursor) {
        try {
            fullPath = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            if (FileUtils.isIgnoredPath(fullPath)) {
                return false;
            }

            // The size is read from the file itself rather than from the cursor.
            addSize(FileUtils.getSize(new File(fullPath)));
            name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
            // Falls back to TITLE only when DISPLAY_NAME is null. An empty name is kept.
            if (name == null) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
            }
            firstLetter = Character.toUpperCase(firstLetterOf(name));
            // The relative path is built as in AudioItem. A path with no "/" throws, and the
            // method then returns false.
            relativePath = fullPath.replaceFirst(cacheRoot, "");
            relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
