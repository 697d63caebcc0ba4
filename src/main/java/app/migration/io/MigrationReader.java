package app.migration.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a tar stream written by MigrationOutput: getNextEntry gives the next entry (either kind,
 * long names included) and read gives that entry's bytes only. It never reads past the entry
 * that it has been asked for, so the stream can go on with other data after the EOF entry.
 */
public class MigrationReader extends InputStream {
    private final InputStream in;
    private long entryRemaining;
    private long entryPadding;

    public MigrationReader(InputStream in) {
        this.in = in;
    }

    /** The next entry, or null at a zero block / end of stream. */
    public MigrationItem getNextEntry() throws IOException {
        skipRest();
        byte[] header = new byte[MigrationItem.BLOCK];
        if (!readBlock(header)) {
            return null;
        }
        if (isZero(header)) {
            return null;
        }
        MigrationItem item = new MigrationItem(header);
        if (header[156] == 'L' && MigrationItem.LONG_LINK.equals(item.getName())) {
            int len = (int) item.getSize();
            int blocks = (len + MigrationItem.BLOCK - 1) / MigrationItem.BLOCK;
            byte[] data = new byte[blocks * MigrationItem.BLOCK];
            readFully(data);
            int end = 0;
            while (end < len && data[end] != 0) {
                end++;
            }
            String longName = new String(data, 0, end, StandardCharsets.UTF_8);
            if (!readBlock(header)) {
                throw new EOFException("Stream ended after a long name entry");
            }
            item = new StreamMigrationItem(longName, new MigrationItem(header));
        }
        entryRemaining = item.isDirectory() ? 0 : item.getSize();
        entryPadding = (MigrationItem.BLOCK - (entryRemaining % MigrationItem.BLOCK)) % MigrationItem.BLOCK;
        return item;
    }

    private void skipRest() throws IOException {
        byte[] skip = new byte[8192];
        long left = entryRemaining + entryPadding;
        while (left > 0) {
            int n = in.read(skip, 0, (int) Math.min(skip.length, left));
            if (n < 0) {
                throw new EOFException("Stream ended inside an entry");
            }
            left -= n;
        }
        entryRemaining = 0;
        entryPadding = 0;
    }

    private boolean readBlock(byte[] block) throws IOException {
        int read = 0;
        while (read < block.length) {
            int n = in.read(block, read, block.length - read);
            if (n < 0) {
                if (read == 0) {
                    return false;
                }
                throw new EOFException("Stream ended inside a header");
            }
            read += n;
        }
        return true;
    }

    private void readFully(byte[] data) throws IOException {
        if (!readBlock(data) && data.length > 0) {
            throw new EOFException("Stream ended");
        }
    }

    private static boolean isZero(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    /** Up to len bytes of the current entry; -1 at its end. */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (entryRemaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, entryRemaining));
        if (n < 0) {
            throw new EOFException("Stream ended inside an entry");
        }
        entryRemaining -= n;
        return n;
    }
}
