/*
 * Writes one regular file as an entry of a migration tar stream. It builds the entry from the
 * file, puts it on the output, then copies the file's bytes through the buffer that every
 * TarWriter shares. A file whose name holds a NUL, or that doesn't exist, is skipped with false.
 */
package app.network;

import okio.BufferedSource;
import okio.Okio;
import app.migration.io.MigrationItem;
import app.migration.io.MigrationOutput;
import app.migration.task.ProgressHolder;
import app.util.Logger;
import app.util.MigrationItemFactory;

import java.io.File;
import java.io.IOException;

class FileTarWriter extends TarWriter {
    private static final String TAG = "OkioTar";

    @Override
    public boolean tarEntry(String parent, MigrationOutput migrationOutput, File file,
            ProgressHolder.ProgressListener progressListener, int version) throws IOException {
        Logger.info(TAG, "tar the file :" + file.getPath());
        // a NUL character can't be part of an entry name
        if (file.getName().indexOf(0) >= 0) {
            Logger.error(TAG, "The file name is illegal, ignore it!");
            return false;
        }

        if (!file.exists()) {
            Logger.info(TAG, " the file " + file.getPath() + " is not exists");
            return false;
        }

        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));

            MigrationItem item = MigrationItemFactory.createFromFile(version, file,
                    parent + file.getName());
            migrationOutput.putEntry(item);
            // The copy is bounded by the size recorded in the entry, so a file that grew since is
            // cut at that size; an exhausted source ends the loop early.
            long sizeNotSend = item.getSize();
            long bytesTotal = 0;
            while (bytesTotal < sizeNotSend && !source.exhausted()) {
                long bytesRemaining = sizeNotSend - bytesTotal;
                buffer.clear();
                // Chunks are at most 512 KiB; a 1,200,000-byte file is read as 524288, 524288 and
                // then 151424 bytes.
                int toRead = (int)(bytesRemaining <= 524288 ? bytesRemaining : 524288);
                long byteCount = source.read(buffer, toRead);
                if (byteCount > 0) {
                    buffer.writeTo(migrationOutput, byteCount);
                    buffer.flush();
                    bytesTotal += byteCount;
                    // Progress is reported per chunk with the count just written, not the running
                    // total.
                    progressListener.onProgress(byteCount);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "tarFile Exception : " + e);
            // Once the file is open its entry goes out, so a failure from here on leaves the
            // stream broken; a file that can't be opened is skipped.
            if (source != null) {
                throw e;
            }
        } finally {
            if (source != null) {
                source.close();
            }
        }
        // Reached only when opening the file failed, so the skipped file still returns true.
        return true;
    }
}
