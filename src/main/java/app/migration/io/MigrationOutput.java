package app.migration.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a tar stream: putEntry writes an entry's header, the entry's bytes follow through
 * write, and the next putEntry (or flush) pads the entry to its announced size and to a whole
 * 512-byte block, so the stream stays in step even when fewer bytes came than announced. Closing
 * blocks are not written: the stream ends with the migration EOF entry and the socket carries on.
 */
public class MigrationOutput extends OutputStream {
    private final OutputStream out;
    private long entryRemaining;
    private long entryWritten;
    private boolean inEntry;

    public MigrationOutput(OutputStream out) {
        this.out = out;
    }

    public void putEntry(MigrationItem item) throws IOException {
        closeEntry();
        out.write(item.toHeaderBytes());
        entryRemaining = item.isDirectory() ? 0 : item.getSize();
        entryWritten = 0;
        inEntry = true;
    }

    /** Ends the current entry: zero fill up to its size, then up to the block boundary. */
    public void closeEntry() throws IOException {
        if (!inEntry) {
            return;
        }
        byte[] zeros = new byte[MigrationItem.BLOCK];
        while (entryRemaining > 0) {
            int n = (int) Math.min(zeros.length, entryRemaining);
            out.write(zeros, 0, n);
            entryRemaining -= n;
            entryWritten += n;
        }
        int pad = (int) ((MigrationItem.BLOCK - (entryWritten % MigrationItem.BLOCK)) % MigrationItem.BLOCK);
        if (pad > 0) {
            out.write(zeros, 0, pad);
        }
        inEntry = false;
    }

    @Override
    public void write(int b) throws IOException {
        if (entryRemaining <= 0) {
            throw new IOException("Entry is full");
        }
        out.write(b);
        entryRemaining--;
        entryWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len > entryRemaining) {
            throw new IOException("Write of " + len + " bytes exceeds the entry (" + entryRemaining + " left)");
        }
        out.write(b, off, len);
        entryRemaining -= len;
        entryWritten += len;
    }

    /** Finishes the current entry and flushes the stream. */
    @Override
    public void flush() throws IOException {
        closeEntry();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
