package app.migration.io;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A tar entry for newer peers: a name longer than the 100-byte name field always goes through a
 * GNU "././@LongLink" entry (no ustar prefix split).
 */
public class StreamMigrationItem extends MigrationItem {
    public StreamMigrationItem(File file, String name) {
        super(file, name);
    }

    public StreamMigrationItem(byte[] header) {
        super(header);
    }

    StreamMigrationItem(String name, MigrationItem header) {
        super(header.name, header.size, header.directory);
        this.name = name;
        this.modTime = header.modTime;
        this.mode = header.mode;
    }

    @Override
    public byte[] toHeaderBytes() {
        if (name.getBytes(StandardCharsets.UTF_8).length <= 100) {
            return buildHeader(name, "", size, directory ? '5' : '0');
        }
        return longNameHeader();
    }
}
