package vcard;

import com.fm.datamigration.sony.data.exception.VCardException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the vCard records of one file, one record per readNext call, and hands each to its
 * parser's interpreters. A record of another vCard version than this importer's stops the import
 * with a VCardException whose message ends in "version: &lt;version&gt; !".
 */
public class ContactImporter {

    private final String path;
    private final String version;
    private final VCardParser parser = new VCardParser();
    private InputStream currentStream;
    private BufferedReader reader;
    private int totalCount = -1;

    protected ContactImporter(String path, String version) {
        this.path = path;
        this.version = version;
    }

    public VCardParser getParser() {
        return parser;
    }

    /**
     * Reads the next record from the stream.
     *
     * @return false once the stream holds no more records.
     */
    public boolean readNext(InputStream stream) throws IOException, VCardException {
        if (stream != currentStream) {
            currentStream = stream;
            reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
        return parser.parseNext(reader, version);
    }

    /**
     * The number of records in the file.
     */
    public int getTotalCount() {
        if (totalCount < 0) {
            int count = 0;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(path), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if ("BEGIN:VCARD".equalsIgnoreCase(line.trim())) {
                        count++;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            totalCount = count;
        }
        return totalCount;
    }
}
