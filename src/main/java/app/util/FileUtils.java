package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File sizes, percentages, types, removal and unzipping.
 */
public final class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileUtils() {
    }

    /** A size split into its number and its unit, e.g. "12.5" and "MB". */
    public static class FormattedSize {
        public final String value;
        public final String unit;

        public FormattedSize(String value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return value + unit;
        }
    }

    /** The size with two decimals at most, e.g. 1536 gives "1.5" "KB". */
    public static FormattedSize formatSize(long size) {
        return formatSize(size, false);
    }

    /**
     * The size in the largest unit that keeps the number at 1 or more. With oneDecimal the number
     * keeps one decimal, otherwise two; trailing zeros are dropped.
     */
    public static FormattedSize formatSize(long size, boolean oneDecimal) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = String.format(Locale.US, oneDecimal ? "%.1f" : "%.2f", value);
        if (number.contains(".")) {
            number = number.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return new FormattedSize(number, UNITS[unit]);
    }

    /** A percentage as a whole number, e.g. 45.6 gives "46". */
    public static String formatPercent(double percent) {
        return String.valueOf(Math.round(Math.max(0, Math.min(100, percent))));
    }

    /** current over total in whole percent, clamped to 0..100; whenEmpty when total is 0. */
    public static int getPercent(long current, long total, int whenEmpty) {
        if (total <= 0) {
            return whenEmpty;
        }
        return (int) Math.max(0, Math.min(100, current * 100 / total));
    }

    public static int getPercent(long current, long total) {
        return getPercent(current, total, 0);
    }

    /** The extension after the last dot of the name, lower case, or "" when it has none. */
    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The MIME type for the path's extension, or null when unknown. */
    public static String getMimeType(String path) {
        String extension = getFileExtension(path);
        if (extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /** Extracts the zip file into the app's files dir; false when it cannot be read. */
    public static boolean unzipFile(android.content.Context context, File zipFile) {
        try (java.io.InputStream in = new java.io.FileInputStream(zipFile)) {
            return unzip(in, context.getFilesDir());
        } catch (java.io.IOException e) {
            Logger.warn("FileUtils", "unzipFile " + zipFile + " : " + e);
            return false;
        }
    }

    /** Extracts the zip bundled as the named asset into the app's files dir. */
    public static boolean unzipByName(android.content.Context context, String assetName) {
        try (java.io.InputStream in = context.getAssets().open(assetName)) {
            return unzip(in, context.getFilesDir());
        } catch (java.io.IOException e) {
            Logger.warn("FileUtils", "unzipByName " + assetName + " : " + e);
            return false;
        }
    }

    private static boolean unzip(java.io.InputStream in, File dir) throws java.io.IOException {
        java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(in);
        byte[] buffer = new byte[8192];
        java.util.zip.ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File out = new File(dir, entry.getName());
            // an entry whose name leads out of dir (a ".." segment) is not extracted
            if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                continue;
            }
            if (entry.isDirectory()) {
                out.mkdirs();
                continue;
            }
            out.getParentFile().mkdirs();
            try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                int read;
                while ((read = zis.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }
        }
        return true;
    }

    /** Image, video and audio items (action types 518, 519, 520). */
    public static boolean isMediaType(int itemType) {
        return itemType == 518 || itemType == 519 || itemType == 520;
    }

    /**
     * Paths the scans skip: empty ones, hidden files and folders, and this app's own transfer
     * folders.
     */
    public static boolean isIgnoredPath(String path) {
        return TextUtils.isEmpty(path) || path.contains("/.") || path.contains("/DataMigration/");
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /** True when the folder is missing, is not a folder, or holds nothing. */
    public static boolean isEmptyDir(File dir) {
        String[] names = dir == null ? null : dir.list();
        return names == null || names.length == 0;
    }

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The size of the file, or of everything under the folder; stops early, with the size so far,
     * once cancel turns true.
     */
    public static long computeSize(String path, AtomicBoolean cancel) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        return sizeOf(new File(path), cancel);
    }

    private static long sizeOf(File file, AtomicBoolean cancel) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (cancel != null && cancel.get()) {
                    break;
                }
                total += sizeOf(child, cancel);
            }
        }
        return total;
    }

    /** Deletes the file, or the folder with everything in it; true when nothing is left. */
    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteDir(new File(path));
    }

    /** Deletes the file, or the folder with everything in it; true when nothing is left. */
    public static boolean deleteDir(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Empties this app's cache folders. */
    public static void deleteAppCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static void deleteChildren(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
    }

    public static boolean isInRange(int value, int min, int max) {
        int atLeastMin = Math.max(min, value);
        int atMostMax = Math.min(value, max);
        return atLeastMin == atMostMax;
    }

    public static long getSize(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long size = 0;
        File[] files = f.listFiles();
        if (files == null) {
            return 0L;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                size += getSize(new File(file.getPath()));
            } else {
                size += file.length();
            }
        }
        return size;
    }
}
