package app.migration.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * MigrationOutput's stream reads back entry by entry through MigrationReader, for both entry
 * kinds and long names, and the reader stops right after the migration EOF entry.
 */
public class TarStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31);
        }
        return b;
    }

    @Test
    public void entriesReadBackAndTheStreamGoesOn() throws Exception {
        StringBuilder longName = new StringBuilder("/DCIM/");
        for (int i = 0; i < 40; i++) {
            longName.append("folder").append(i);
        }
        longName.append("/photo.jpg");
        File small = tmp.newFile("a.txt");
        File big = tmp.newFile("b.bin");
        byte[] content = bytes(1500);
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(content);
        }
        try (FileOutputStream out = new FileOutputStream(small)) {
            out.write("hello".getBytes("UTF-8"));
        }

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MigrationOutput out = new MigrationOutput(wire);
        out.putEntry(new MigrationItem(small, "/a.txt"));
        out.write("hel".getBytes("UTF-8")); // the file shrank: the entry is zero filled
        out.putEntry(new StreamMigrationItem(big, longName.toString()));
        out.write(content);
        out.putEntry(new MigrationItem(big, longName.toString()));
        out.write(content);
        File eof = tmp.newFolder(".MigrationEOF");
        out.putEntry(new MigrationItem(eof, ".MigrationEOF/"));
        out.flush();
        wire.write("NEXT".getBytes("UTF-8"));

        InputStream in = new ByteArrayInputStream(wire.toByteArray());
        MigrationReader reader = new MigrationReader(in);

        MigrationItem first = reader.getNextEntry();
        assertEquals("/a.txt", first.getName());
        assertEquals(5, first.getSize());
        byte[] head = new byte[5];
        assertEquals(5, reader.read(head, 0, 5));
        assertArrayEquals(new byte[]{'h', 'e', 'l', 0, 0}, head);

        for (int i = 0; i < 2; i++) {
            MigrationItem entry = reader.getNextEntry();
            assertEquals(longName.toString(), entry.getName());
            byte[] read = new byte[content.length];
            int total = 0;
            int n;
            while ((n = reader.read(read, total, read.length - total)) > 0) {
                total += n;
            }
            assertArrayEquals(content, read);
        }

        MigrationItem end = reader.getNextEntry();
        assertEquals(".MigrationEOF/", end.getName());
        assertTrue(end.isDirectory());
        byte[] rest = new byte[4];
        assertEquals(4, in.read(rest));
        assertEquals("NEXT", new String(rest, "UTF-8"));
        assertNull(new MigrationReader(new ByteArrayInputStream(new byte[0])).getNextEntry());
    }
}
