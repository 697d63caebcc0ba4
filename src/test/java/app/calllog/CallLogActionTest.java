package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import app.migration.task.ItemInfo;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import provider.CallLogProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The call log written by the old phone's CallLogAction is inserted by the new phone's, and an
 * entry already there is not inserted twice.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogActionTest {

    private static void insert(ContentResolver resolver, String number, long date, long duration, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, 0);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    private static List<String> dump(ContentResolver resolver) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.NUMBER,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE}, null, null, CallLog.Calls.DATE)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getLong(1) + "|" + c.getLong(2) + "|" + c.getInt(3));
            }
        }
        return rows;
    }

    @Test
    public void callLogSurvivesExportAndImport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        insert(resolver, "+4670111", 1700000000000L, 65, CallLog.Calls.INCOMING_TYPE);
        insert(resolver, "+4670111", 1700000500000L, 0, CallLog.Calls.MISSED_TYPE);
        insert(resolver, "555", 1700001000000L, 12, CallLog.Calls.OUTGOING_TYPE);
        insert(resolver, "112", 1700002000000L, 300, CallLog.Calls.OUTGOING_TYPE);
        List<String> before = dump(resolver);

        CallLogAction sender = new CallLogAction(context, new WeakReference<Handler>(null));
        assertTrue(sender.prepareData());
        assertEquals(4, sender.getPendingCount());
        assertEquals(4, sender.getSelectedCount());

        // the new phone finds the received file under its storage root
        File sent = new File(MigrationData.getInstance(context).getCachePath(), "CallLog/calllog.json");
        File received = new File(ActionBase.cacheRoot, "Download/DataMigration/CallLog/calllog.json");
        received.getParentFile().mkdirs();
        Files.copy(sent.toPath(), received.toPath(), StandardCopyOption.REPLACE_EXISTING);
        resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " = ?", new String[] {"112"});

        CallLogAction receiver = new CallLogAction(context, new WeakReference<Handler>(null));
        ItemInfo item = new ItemInfo();
        item.folder = "Download/DataMigration/CallLog";
        item.fileName = "calllog.json";
        assertTrue(receiver.handleItem(item));
        assertEquals(before, dump(resolver));
    }
}
