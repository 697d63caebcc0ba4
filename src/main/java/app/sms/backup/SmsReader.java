package app.sms.backup;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the phone's SMS provider one message at a time and writes each as a vMessage record.
 * The body goes out as UTF-8 quoted-printable, which SmsWriter reads back.
 */
public class SmsReader {
    /** The Date line, in UTC so that both phones read the same instant. */
    static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss.SSS";
    private static final String[] PROJECTION = {
            Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE,
            Telephony.Sms.READ, Telephony.Sms.SEEN, Telephony.Sms.LOCKED, Telephony.Sms.DATE_SENT
    };

    private Cursor cursor;

    public SmsReader(Context context) {
        cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, PROJECTION,
                null, null, Telephony.Sms.DATE + " ASC");
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public boolean moveToNext() {
        return cursor != null && cursor.moveToNext();
    }

    /**
     * Builds the vMessage record of the message at the cursor's position.
     */
    public String buildVmsg() {
        String address = cursor.getString(0);
        String body = cursor.getString(1);
        long date = cursor.getLong(2);
        int type = cursor.getInt(3);
        int read = cursor.getInt(4);
        int seen = cursor.getInt(5);
        int locked = cursor.getInt(6);
        long dateSent = cursor.getLong(7);

        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VMSG\r\n");
        sb.append("VERSION:1.1\r\n");
        sb.append("BEGIN:VCARD\r\n");
        sb.append("TEL:").append(address == null ? "" : address).append("\r\n");
        sb.append("END:VCARD\r\n");
        sb.append("BEGIN:VBODY\r\n");
        sb.append("X-BOX:").append(boxName(type)).append("\r\n");
        sb.append("X-READ:").append(read != 0 ? "READ" : "UNREAD").append("\r\n");
        sb.append("X-SEEN:").append(seen != 0 ? "SEEN" : "UNSEEN").append("\r\n");
        sb.append("X-LOCKED:").append(locked != 0 ? "LOCKED" : "UNLOCKED").append("\r\n");
        sb.append("X-TYPE:SMS\r\n");
        sb.append("X-DATE-SENT:").append(dateSent).append("\r\n");
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        sb.append("Date:").append(format.format(new Date(date))).append("\r\n");
        sb.append("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:")
                .append(encodeQuotedPrintable(body == null ? "" : body)).append("\r\n");
        sb.append("END:VBODY\r\n");
        sb.append("END:VMSG\r\n");
        return sb.toString();
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    static String boxName(int type) {
        switch (type) {
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                return "SENDBOX";
            case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                return "DRAFT";
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
                return "OUTBOX";
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
                return "FAILED";
            default:
                return "INBOX";
        }
    }

    /**
     * Encodes every byte outside printable ASCII, and "=", as =XX, on one line.
     */
    static String encodeQuotedPrintable(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 33 && c <= 126 && c != '=') {
                sb.append((char) c);
            } else {
                sb.append('=').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
