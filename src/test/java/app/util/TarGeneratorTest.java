package app.util;

import static org.junit.Assert.assertFalse;

import app.migration.io.MigrationItem;
import app.migration.io.MigrationOutput;
import app.migration.io.MigrationReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A tar entry that cannot be copied whole is not reported as written.
 */
@RunWith(RobolectricTestRunner.class)
public class TarGeneratorTest {

    @Test
    public void entryCutShortIsNotReportedWritten() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "a.bin");
        Files.write(source.toPath(), new byte[2000]);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MigrationOutput out = new MigrationOutput(wire);
        out.putEntry(new MigrationItem(source, "/a.bin"));
        out.write(new byte[2000]);
        out.closeEntry();
        // the link drops 100 bytes into the entry's data
        byte[] cut = Arrays.copyOf(wire.toByteArray(), MigrationItem.BLOCK + 100);
        MigrationReader reader = new MigrationReader(new ByteArrayInputStream(cut));
        MigrationItem entry = reader.getNextEntry();

        assertFalse(new TarGenerator().generateTarFile(reader, entry,
                new File(dir, "in/a.bin").getPath(), bytes -> { }));
    }
}
