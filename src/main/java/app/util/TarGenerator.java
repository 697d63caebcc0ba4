/*
 * Copies one migration item's bytes from a MigrationReader into a file at outputPath, creating the
 * parent directory first. The copy reads up to 512 KiB at a time into one buffer per instance,
 * then writes and flushes each chunk. Each chunk's byte count goes to the progress listener.
 * Because the buffer is reused, calls on one instance must not overlap.
 */
package app.util;

import app.migration.CrashLogger;
import app.migration.io.MigrationItem;
import app.migration.io.MigrationReader;
import app.migration.task.ProgressHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TarGenerator {
    private static final String TAG = "TarHelper";

    private final int maxArchiveSize = 10 * 1024 * 1024;
    public final int maxPartSize = 1 * 1024 * 1024;
    private final int chunkSize = 512 * 1024;
    private byte[] chunkBuffer = new byte[chunkSize];

    public static boolean isEofEntry(MigrationItem item) {
        // The literal is on the left of equals, so a null name gives false rather than a
        // NullPointerException.
        return ".MigrationEOF/".equals(item.getName());
    }

    public boolean generateTarFile(MigrationReader reader, MigrationItem item, String outputPath, ProgressHolder.ProgressListener progressListener) {
        FileOutputStream fileOutputStream = null;
        OutputStream tarOutputStream = null;
        int lastSeparatorIndex = outputPath.lastIndexOf(File.separator);
        // Only a separator after position 0 names a directory: "/data/x.tar" creates "/data",
        // while "x.tar" or "/x.tar" skips this step.
        if (lastSeparatorIndex > 0) {
            String dir = outputPath.substring(0, lastSeparatorIndex);
            File f = new File(dir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        Logger.info(TAG, "generate tar file :" + outputPath);
        CrashLogger.log("generate > " + outputPath);
        try {
            final long fileSize = item.getSize();
            long readSize = 0;
            fileOutputStream = new FileOutputStream(outputPath);
            tarOutputStream = new BufferedOutputStream(fileOutputStream);
            while (readSize < fileSize) {
                long remainingSize = fileSize - readSize;
                // The local chunkSize shadows the field, hence this.chunkSize. A 1,300,000-byte
                // item is read as 524,288, 524,288 and 251,424 bytes, and an item of size 0 skips
                // the loop and leaves an empty file.
                int chunkSize = remainingSize > this.chunkSize ? this.chunkSize : (int) remainingSize;
                int result = reader.read(chunkBuffer, 0, chunkSize);
                tarOutputStream.write(chunkBuffer, 0, result);
                // Advances by the count read actually returned, which may be less than requested,
                // so the loop continues until fileSize bytes are written.
                readSize += result;
                progressListener.onProgress(result);
                tarOutputStream.flush();
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown: callers get false instead of an exception.
            Logger.debug(TAG, "generateTarFile Exception : " + e);
            return false;
        } finally {
            try {
                // Closing the buffered stream first flushes whatever it still holds into the file
                // stream. These closes also run after the false return above.
                if (tarOutputStream != null) {
                    tarOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                Logger.debug(TAG, "IO close Exception : " + e);
            }
        }
        return true;
    }
}
