package app.sms.backup;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.SmsProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages written as vMessage by SmsReader come back through SmsWriter unchanged, and a
 * message the phone already holds is not inserted twice.
 */
@RunWith(RobolectricTestRunner.class)
public class VmsgRoundTripTest {

    private static void insert(ContentResolver resolver, String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.READ, 1);
        resolver.insert(Telephony.Sms.CONTENT_URI, values);
    }

    private static List<String> dump(ContentResolver resolver) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, new String[] {Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE}, null, null, Telephony.Sms.DATE)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) + "|" + c.getInt(3));
            }
        }
        return rows;
    }

    @Test
    public void messagesSurviveWriteAndRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        insert(resolver, "+4670111", "Hello = there\nsecond line", 1700000000123L, Telephony.Sms.MESSAGE_TYPE_INBOX);
        insert(resolver, "+4670111", "Svar: ja, på lördag ✓", 1700000100456L, Telephony.Sms.MESSAGE_TYPE_SENT);
        insert(resolver, "555", "", 1700000200789L, Telephony.Sms.MESSAGE_TYPE_INBOX);
        List<String> before = dump(resolver);

        File file = File.createTempFile("sms", ".vmsg");
        SmsReader reader = new SmsReader(context);
        assertEquals(3, reader.getCount());
        try (Writer writer = new FileWriter(file)) {
            while (reader.moveToNext()) {
                writer.write(reader.buildVmsg());
            }
        }
        reader.close();

        resolver.delete(Telephony.Sms.CONTENT_URI, "address = ?", new String[] {"555"});
        SmsWriter smsWriter = new SmsWriter(context, file.getPath());
        assertEquals(3, smsWriter.getCount());
        smsWriter.prepare();
        smsWriter.beginRestore();
        for (int i = 0; i < smsWriter.getCount(); i++) {
            smsWriter.restoreMessage(i);
        }
        smsWriter.finishRestore();
        smsWriter.release();

        List<String> after = dump(resolver);
        assertEquals(before, after);
    }
}
