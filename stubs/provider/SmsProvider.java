// Stand-in for the system SMS provider (authority "sms") that Robolectric lacks.
package provider;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

/**
 * content://sms: one table with the Telephony.Sms columns the app reads and writes. A message
 * gets the thread of the earlier messages with the same address, or a new one.
 */
public class SmsProvider extends TableProvider {
    public static final String AUTHORITY = "sms";

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, type INTEGER,"
                + " body TEXT, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, subject TEXT, service_center TEXT, protocol INTEGER,"
                + " reply_path_present INTEGER, error_code INTEGER DEFAULT 0, creator TEXT,"
                + " sub_id INTEGER DEFAULT -1)"};
    }

    @Override
    protected String defaultTable() {
        return "sms";
    }

    @Override
    protected List<String> tables() {
        return Arrays.asList("sms");
    }

    @Override
    protected void beforeInsert(String table, ContentValues values) {
        if (values.containsKey("thread_id")) {
            return;
        }
        String address = values.getAsString("address");
        long thread;
        try (Cursor c = db().rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1",
                new String[] {address == null ? "" : address})) {
            if (c.moveToFirst()) {
                thread = c.getLong(0);
            } else {
                try (Cursor max = db().rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null)) {
                    max.moveToFirst();
                    thread = max.getLong(0);
                }
            }
        }
        values.put("thread_id", thread);
    }
}
