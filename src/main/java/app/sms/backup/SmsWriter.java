package app.sms.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import app.util.Logger;

import com.fm.datamigration.sony.data.exception.VMsgException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads a vMessage file written by SmsReader and inserts its messages into the SMS provider.
 * prepare() loads the messages already on the phone so that a message is not inserted twice.
 */
public class SmsWriter {
    private static final String TAG = "SmsWriter";

    private final Context context;
    private final List<ContentValues> messages = new ArrayList<>();
    private Set<String> existing = new HashSet<>();
    private boolean restoring;

    public SmsWriter(Context context, String path) throws IOException {
        this.context = context;
        try {
            parse(path);
        } catch (VMsgException e) {
            throw new IOException(e);
        }
    }

    public int getCount() {
        return messages.size();
    }

    /**
     * Loads the keys of the messages already stored, so restoreMessage skips those.
     */
    public void prepare() {
        existing = new HashSet<>();
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY},
                null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                existing.add(key(cursor.getString(0), cursor.getLong(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * In test mode every message is inserted, whatever the phone already holds.
     */
    public void prepareTestMode() {
        existing = new HashSet<>();
    }

    public void beginRestore() {
        restoring = true;
    }

    /**
     * Inserts the message at index. A message already on the phone counts as restored.
     */
    public boolean restoreMessage(int index) {
        if (!restoring || index < 0 || index >= messages.size()) {
            return false;
        }
        ContentValues values = messages.get(index);
        String k = key(values.getAsString(Telephony.Sms.ADDRESS), values.getAsLong(Telephony.Sms.DATE),
                values.getAsString(Telephony.Sms.BODY));
        if (existing.contains(k)) {
            return true;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI, values);
            if (uri != null) {
                existing.add(k);
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to insert message " + index, e);
        }
        return false;
    }

    public void finishRestore() {
        restoring = false;
        context.getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
    }

    public void release() {
        restoring = false;
        messages.clear();
        existing.clear();
    }

    private static String key(String address, Long date, String body) {
        return address + "\u0000" + date + "\u0000" + body;
    }

    private void parse(String path) throws IOException, VMsgException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            ContentValues current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("BEGIN:VMSG")) {
                    current = new ContentValues();
                    current.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
                    current.put(Telephony.Sms.READ, 1);
                    current.put(Telephony.Sms.SEEN, 1);
                    continue;
                }
                if (current == null) {
                    throw new VMsgException("Line outside a message: " + line);
                }
                if (line.equals("END:VMSG")) {
                    messages.add(current);
                    current = null;
                } else if (line.startsWith("TEL:")) {
                    current.put(Telephony.Sms.ADDRESS, line.substring(4));
                } else if (line.startsWith("X-BOX:")) {
                    current.put(Telephony.Sms.TYPE, boxType(line.substring(6)));
                } else if (line.startsWith("X-READ:")) {
                    current.put(Telephony.Sms.READ, "READ".equals(line.substring(7)) ? 1 : 0);
                } else if (line.startsWith("X-SEEN:")) {
                    current.put(Telephony.Sms.SEEN, "SEEN".equals(line.substring(7)) ? 1 : 0);
                } else if (line.startsWith("X-LOCKED:")) {
                    current.put(Telephony.Sms.LOCKED, "LOCKED".equals(line.substring(9)) ? 1 : 0);
                } else if (line.startsWith("X-DATE-SENT:")) {
                    current.put(Telephony.Sms.DATE_SENT, parseLong(line.substring(12)));
                } else if (line.startsWith("Date:")) {
                    current.put(Telephony.Sms.DATE, parseDate(line.substring(5)));
                } else if (line.startsWith("Subject")) {
                    int colon = line.indexOf(':');
                    String value = colon < 0 ? "" : line.substring(colon + 1);
                    if (line.substring(0, Math.max(colon, 0)).contains("QUOTED-PRINTABLE")) {
                        value = SmsBackupAction.decodeQuotedPrintableLatin1(value);
                    }
                    current.put(Telephony.Sms.BODY, value);
                }
            }
            if (current != null) {
                throw new VMsgException("Unterminated message in " + path);
            }
        }
    }

    private static int boxType(String box) {
        switch (box) {
            case "SENDBOX":
                return Telephony.Sms.MESSAGE_TYPE_SENT;
            case "DRAFT":
                return Telephony.Sms.MESSAGE_TYPE_DRAFT;
            case "OUTBOX":
                return Telephony.Sms.MESSAGE_TYPE_OUTBOX;
            case "FAILED":
                return Telephony.Sms.MESSAGE_TYPE_FAILED;
            default:
                return Telephony.Sms.MESSAGE_TYPE_INBOX;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseDate(String value) throws VMsgException {
        String[] patterns = {SmsReader.DATE_PATTERN, "yyyy/MM/dd HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(value.trim()).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new VMsgException("Bad date: " + value);
    }
}
