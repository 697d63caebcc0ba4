package app.action;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One media folder: the pictures or videos that share a parent folder, listed and selected
 * together. getPath() is the folder's full path; the count is the number of files in it.
 */
public class MediaItem extends ScanItem {
    private final String path;
    private final List<String> files = new ArrayList<>();

    public MediaItem(Context context, String folderPath) {
        super(context);
        this.path = folderPath;
        this.fullPath = folderPath;
        this.name = new File(folderPath).getName();
        this.firstLetter = Character.toUpperCase(firstLetterOf(name));
        // The folder relative to the storage root, such as "/DCIM/Camera".
        this.relativePath = folderPath.startsWith(cacheRoot)
                ? folderPath.substring(cacheRoot.length()) : folderPath;
    }

    /**
     * Adds one file of this folder with its size.
     */
    public void addFile(String filePath, long fileSize) {
        files.add(filePath);
        count++;
        addSize(fileSize);
    }

    public String getPath() {
        return path;
    }

    public List<String> getFiles() {
        return files;
    }

    @Override
    public String getSummary() {
        return count + " | " + FileUtils.formatSize(size);
    }
}
