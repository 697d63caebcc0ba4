package app.migration.io;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * One tar entry: a ustar header block of 512 bytes for a file or a directory. A name longer than
 * 100 bytes is split into ustar's prefix (up to 155 bytes) and name at a '/'.
 */
public class MigrationItem {
    public static final int BLOCK = 512;
    static final String LONG_LINK = "././@LongLink";

    protected String name;
    protected long size;
    protected long modTime;
    protected boolean directory;
    protected int mode;

    /** An entry for a local file or directory, stored under name. */
    public MigrationItem(File file, String name) {
        this.directory = file.isDirectory();
        this.name = directory && !name.endsWith("/") ? name + "/" : name;
        this.size = directory ? 0 : file.length();
        this.modTime = file.lastModified() / 1000;
        this.mode = directory ? 0755 : 0644;
    }

    /** An entry parsed from a 512-byte header block. */
    public MigrationItem(byte[] header) {
        String base = readString(header, 0, 100);
        String prefix = readString(header, 345, 155);
        this.name = prefix.isEmpty() ? base : prefix + "/" + base;
        this.mode = (int) readOctal(header, 100, 8);
        this.size = readOctal(header, 124, 12);
        this.modTime = readOctal(header, 136, 12);
        this.directory = header[156] == '5' || name.endsWith("/");
    }

    protected MigrationItem(String name, long size, boolean directory) {
        this.name = name;
        this.size = size;
        this.directory = directory;
        this.mode = directory ? 0755 : 0644;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getModTime() {
        return modTime;
    }

    /** The header block(s) that announce this entry. */
    public byte[] toHeaderBytes() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        String base = name;
        String prefix = "";
        if (nameBytes.length > 100) {
            int cut = name.lastIndexOf('/', name.length() - 2);
            while (cut > 0 && (name.substring(0, cut).getBytes(StandardCharsets.UTF_8).length > 155
                    || name.substring(cut + 1).getBytes(StandardCharsets.UTF_8).length > 100)) {
                cut = name.lastIndexOf('/', cut - 1);
            }
            if (cut <= 0) {
                // No split fits ustar's fields: announce the name through a long-name entry.
                return longNameHeader();
            }
            prefix = name.substring(0, cut);
            base = name.substring(cut + 1);
        }
        return buildHeader(base, prefix, size, directory ? '5' : '0');
    }

    /**
     * A GNU "././@LongLink" entry carrying the full name, padded to whole blocks, followed by the
     * entry's own header (its name field holds the name's first bytes).
     */
    protected byte[] longNameHeader() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int dataBlocks = (nameBytes.length + 1 + BLOCK - 1) / BLOCK;
        byte[] out = new byte[BLOCK * (2 + dataBlocks)];
        byte[] link = buildHeader(LONG_LINK, "", nameBytes.length + 1, 'L');
        System.arraycopy(link, 0, out, 0, BLOCK);
        System.arraycopy(nameBytes, 0, out, BLOCK, nameBytes.length);
        byte[] own = buildHeader(name, "", size, directory ? '5' : '0');
        System.arraycopy(own, 0, out, BLOCK * (1 + dataBlocks), BLOCK);
        return out;
    }

    protected byte[] buildHeader(String base, String prefix, long entrySize, char typeFlag) {
        byte[] h = new byte[BLOCK];
        writeString(h, 0, 100, base);
        writeOctal(h, 100, 8, mode);
        writeOctal(h, 108, 8, 0);
        writeOctal(h, 116, 8, 0);
        writeOctal(h, 124, 12, entrySize);
        writeOctal(h, 136, 12, modTime);
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        h[156] = (byte) typeFlag;
        writeString(h, 257, 6, "ustar");
        h[263] = '0';
        h[264] = '0';
        writeString(h, 345, 155, prefix);
        long sum = 0;
        for (byte b : h) {
            sum += b & 0xFF;
        }
        writeOctal(h, 148, 7, sum);
        h[155] = ' ';
        return h;
    }

    protected static void writeString(byte[] h, int off, int len, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, off, Math.min(len, b.length));
    }

    /** Octal digits, zero padded, NUL terminated, in len bytes. */
    protected static void writeOctal(byte[] h, int off, int len, long value) {
        String s = Long.toOctalString(value);
        if (s.length() > len - 1) {
            throw new IllegalArgumentException("Value " + value + " does not fit in " + len + " bytes");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len - 1; i++) {
            sb.append('0');
        }
        sb.append(s);
        writeString(h, off, len - 1, sb.toString());
        h[off + len - 1] = 0;
    }

    protected static String readString(byte[] h, int off, int len) {
        int end = off;
        while (end < off + len && h[end] != 0) {
            end++;
        }
        return new String(h, off, end - off, StandardCharsets.UTF_8);
    }

    protected static long readOctal(byte[] h, int off, int len) {
        long v = 0;
        for (int i = off; i < off + len; i++) {
            byte b = h[i];
            if (b == 0 || b == ' ') {
                if (v != 0) {
                    break;
                }
                continue;
            }
            if (b < '0' || b > '7') {
                break;
            }
            v = (v << 3) + (b - '0');
        }
        return v;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + ", size=" + size + "}";
    }
}
