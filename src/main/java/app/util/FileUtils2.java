package app.util;

import java.io.File;

public class FileUtils2 {

    public static boolean isInRange(int value, int min, int max) {
        int r = Math.max(min, value);
        int r2 = Math.min(value, max);
        return r == r2;
    }

    public static long getSize(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long size = 0;
        File[] flist = f.listFiles();
        if (flist == null) {
            return 0L;
        }
        for (File file : flist) {
            if (file.isDirectory()) {
                size += getSize(new File(file.getPath()));
            } else {
                size += file.length();
            }
        }
        return size;
    }
}
