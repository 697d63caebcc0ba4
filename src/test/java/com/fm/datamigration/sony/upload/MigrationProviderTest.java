package com.fm.datamigration.sony.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stats.StatsReporter;

@RunWith(RobolectricTestRunner.class)
public class MigrationProviderTest {

    @Test
    public void reportedEventsAreQueuedInTheUploadTable() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<StatsReporter.StatsEntry> entries = new ArrayList<>();
        entries.add(new StatsReporter.StatsEntry("migration_summery", "s1", Collections.singletonMap("role", "1")));
        StatsReporter.getInstance(app).report(entries);

        try (Cursor cursor = app.getContentResolver().query(MigrationProvider.UPLOAD_URI,
                new String[]{"name", "session_id", "properties"}, "session_id = ?", new String[]{"s1"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("migration_summery", cursor.getString(0));
            assertEquals("{\"role\":\"1\"}", cursor.getString(2));
            assertEquals(1, cursor.getCount());
        }
    }

    /** A batch with a failing operation fails as a whole: nothing of it is stored. */
    @Test
    public void aFailedBatchThrowsAndStoresNothing() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(MigrationProvider.UPLOAD_URI)
                .withValue("name", "n").withValue("imei", "i").withValue("session_id", "s2").build());
        ops.add(ContentProviderOperation.newInsert(MigrationProvider.UPLOAD_URI).withValue("name", "n").build());
        assertThrows(OperationApplicationException.class,
                () -> app.getContentResolver().applyBatch("com.fm.datamigration.sony", ops));
        try (Cursor cursor = app.getContentResolver().query(MigrationProvider.UPLOAD_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
