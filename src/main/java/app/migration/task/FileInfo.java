package app.migration.task;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * What is about to be sent for one item: its name, length and MIME type as read from the file (or
 * content URI) now, and a status (200 ready, 491 when the source cannot be read).
 */
public class FileInfo {
    public String name;
    public long length;
    public String mimeType;
    public int status;
    public String path;

    private FileInfo() {
    }

    /**
     * Reads the item's source. A folder item's length is the sum of its files; a missing source
     * gives status 491, which the session skips.
     */
    public static FileInfo from(Context context, ItemInfo item) {
        FileInfo info = new FileInfo();
        info.path = item.filePath;
        info.mimeType = item.mimeType;
        info.name = item.fileName;
        info.status = 200;
        if (item.filePath == null) {
            info.status = 491;
            return info;
        }
        if (item.filePath.startsWith("content:")) {
            Uri uri = Uri.parse(item.filePath);
            info.length = ShareUtility.getFileSize(context.getContentResolver(), uri);
            if (info.name == null) {
                info.name = ShareUtility.getFileNameFromData(context.getContentResolver(), uri);
            }
            if (info.name == null) {
                info.name = ShareUtility.getDefaultFileName(context, uri, info.mimeType);
            }
            return info;
        }
        File file = new File(item.filePath);
        if (!file.exists() || !file.canRead()) {
            info.status = 491;
            return info;
        }
        if (info.name == null) {
            info.name = file.getName();
        }
        info.length = ItemInfo.isFolderType(info.mimeType) ? sizeOf(file) : file.length();
        return info;
    }

    static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    public InputStream openInputStream(Context context) throws FileNotFoundException {
        if (path != null && path.startsWith("content:")) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }

    @Override
    public String toString() {
        return "FileInfo{name=" + name + ", length=" + length + ", mime=" + mimeType + ", status=" + status + "}";
    }
}
