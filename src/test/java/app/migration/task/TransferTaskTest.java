package app.migration.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.hotspot.WifiAssistantClient;

import com.fm.datamigration.sony.data.MigrationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

/**
 * The share session takes the batches of the action it runs; a batch of another action taken as
 * its fallback does not make that action the current one, so its siblings wait their turn; with
 * the action list known, the first action in list order that still has a batch is the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTaskTest {

    @Test
    public void aFallbackBatchLeavesTheCurrentAction() {
        TransferTask task = TransferTask.getInstance(RuntimeEnvironment.getApplication());
        task.reset();
        task.updateTask(new TransferTask.SessionItem("/c/reportApp.xml", "/Download/DataMigration/ReportApp", 0x30101, true));
        assertEquals(0x30101, task.nextBatch(false).actionType);

        task.updateTask(new TransferTask.SessionItem("/c/display.xml", "/Download/DataMigration/DisplaySettings", 67841, true));
        task.updateTask(new TransferTask.SessionItem("/c/sound.xml", "/Download/DataMigration/SoundVibration", 67842, true));
        assertNull(task.nextBatch(false));
        assertEquals(67841, task.nextBatch(true).actionType);
        // the display batch is still being sent: the sound batch is no batch of the current action
        assertNull(task.nextBatch(false));
        assertEquals(67842, task.nextBatch(true).actionType);
    }

    @Test
    public void theNextActionInListOrderTakesOver() {
        Context context = RuntimeEnvironment.getApplication();
        MigrationData data = MigrationData.getInstance(context);
        data.setHandler(new WeakReference<>(new Handler(Looper.getMainLooper())));
        data.reset();
        TransferTask task = TransferTask.getInstance(context);
        task.reset();
        task.setMigrationData(data);
        try {
            task.updateTask(new TransferTask.SessionItem("/c/reportApp.xml", "/Download/DataMigration/ReportApp", 0x30101, true));
            task.updateTask(new TransferTask.SessionItem("/c/contacts.vcf", "/Download/DataMigration/Contact", 66305, true));
            task.updateTask(new TransferTask.SessionItem("/c/calllog.json", "/Download/DataMigration/CallLog", 66561, true));
            // contacts, then call log (the session's next action), though the report was queued first
            assertEquals(66305, task.nextBatch(false).actionType);
            assertEquals(66561, task.nextBatch(false).actionType);
            assertEquals(0x30101, task.nextBatch(false).actionType);
        } finally {
            task.setMigrationData(null);
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
            WifiAssistantClient.getInstance(context).unbind(context);
        }
    }
}
