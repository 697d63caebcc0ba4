/*
 * Base for writers that put files into a migration tar stream. Subclasses implement tarEntry, and
 * writeEofMarker closes the stream with a fixed end entry.
 */
package app.network;

import okio.Buffer;
import app.migration.io.MigrationItem;
import app.migration.io.MigrationOutput;
import app.migration.task.ProgressHolder;
import app.util.Logger;
import app.util.MigrationItemFactory;

import java.io.File;
import java.io.IOException;

abstract class TarWriter {
    private static final String TAG = "TarCommon";

    /**
     * Static, so one staging buffer is shared by every writer instance.
     */
    protected static Buffer buffer = new Buffer();

    public abstract boolean tarEntry(String localFolderPath, MigrationOutput output,
            File file, ProgressHolder.ProgressListener progressListener, int version) throws IOException;

    public boolean writeEofMarker(String parent,
            MigrationOutput migrationOutput, ProgressHolder.ProgressListener progressListener, int version) throws IOException {
        Logger.info(TAG, "tar the last entry !");
        // The marker entry is built from a real directory, so one is created under parent, turned
        // into the ".MigrationEOF/" entry, flushed and then deleted.
        String eofParent = parent + File.separator + ".MigrationEOF/";
        File file = new File(eofParent);
        file.mkdirs();
        MigrationItem item = MigrationItemFactory.createFromFile(version, file,
                ".MigrationEOF/");
        migrationOutput.putEntry(item);
        migrationOutput.flush();
        file.delete();

        return true;
    }
}
