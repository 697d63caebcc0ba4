package app.migration.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The share session takes the batches of the action it runs; a batch of another action taken as
 * its fallback does not make that action the current one, so its siblings wait their turn.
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
}
