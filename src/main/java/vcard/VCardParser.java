package vcard;

import com.fm.datamigration.sony.data.exception.VCardException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Splits vCard text into records and properties (name, parameters, value) and hands them to the
 * interpreters.
 */
public class VCardParser {

    private final List<EntryConstructor> interpreters = new ArrayList<>();

    public void addInterpreter(EntryConstructor interpreter) {
        interpreters.add(interpreter);
    }

    /**
     * Reads one record, BEGIN:VCARD to END:VCARD.
     *
     * @return false when the text ends before another record starts.
     */
    boolean parseNext(BufferedReader reader, String expectedVersion)
            throws IOException, VCardException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return false;
            }
        } while (!"BEGIN:VCARD".equalsIgnoreCase(line.trim()));

        List<String> lines = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            if ("END:VCARD".equalsIgnoreCase(line.trim())) {
                break;
            }
            if (!lines.isEmpty() && (line.startsWith(" ") || line.startsWith("\t"))) {
                // A folded line continues the previous one.
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else if (!lines.isEmpty() && lines.get(lines.size() - 1).endsWith("=")
                    && lines.get(lines.size() - 1).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE")) {
                // A quoted-printable soft line break.
                String last = lines.get(lines.size() - 1);
                lines.set(lines.size() - 1, last.substring(0, last.length() - 1) + line);
            } else if (!line.isEmpty()) {
                lines.add(line);
            }
        }

        for (String l : lines) {
            if (l.toUpperCase(Locale.ROOT).startsWith("VERSION:")) {
                String version = l.substring(8).trim();
                if (!version.equals(expectedVersion)) {
                    throw new VCardException("Incompatible version: " + version + " !");
                }
            }
        }

        for (EntryConstructor interpreter : interpreters) {
            interpreter.onEntryStarted();
        }
        for (String l : lines) {
            int colon = indexOfUnquoted(l, ':');
            if (colon <= 0) {
                continue;
            }
            String[] head = l.substring(0, colon).split(";");
            String name = head[0].toUpperCase(Locale.ROOT);
            int dot = name.indexOf('.');
            if (dot >= 0) {
                // Drop a group prefix such as "item1.".
                name = name.substring(dot + 1);
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 1; i < head.length; i++) {
                int eq = head[i].indexOf('=');
                String key = eq > 0 ? head[i].substring(0, eq).toUpperCase(Locale.ROOT) : "TYPE";
                // vCard 2.1 writes bare types such as TEL;HOME;FAX; repeated types are joined with
                // commas, as vCard 3.0 writes them.
                String paramValue = eq > 0 ? head[i].substring(eq + 1) : head[i];
                params.put(key, params.containsKey(key) ? params.get(key) + "," + paramValue : paramValue);
            }
            String value = l.substring(colon + 1);
            if ("QUOTED-PRINTABLE".equalsIgnoreCase(params.get("ENCODING"))) {
                value = decodeQuotedPrintable(value, params.get("CHARSET"));
            }
            for (EntryConstructor interpreter : interpreters) {
                interpreter.onProperty(name, params, value);
            }
        }
        for (EntryConstructor interpreter : interpreters) {
            interpreter.onEntryEnded();
        }
        return true;
    }

    private static int indexOfUnquoted(String line, char c) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == c && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String decodeQuotedPrintable(String value, String charsetName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '=' && i + 2 < value.length()) {
                try {
                    out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // Not an escape: keep the character as it is.
                }
            }
            out.write(ch);
        }
        Charset charset = StandardCharsets.UTF_8;
        try {
            if (charsetName != null) {
                charset = Charset.forName(charsetName);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return new String(out.toByteArray(), charset);
    }
}
