package com.fm.datamigration.sony.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An action's backup pass queues no batches: only its report once sending has started (state 2)
 * says that all its batches are queued, so the sending pass is not skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDataForTest {

    @Test
    public void batchesCountAsAddedOnlyOnceSendingStarted() {
        MigrationData data = MigrationData.getInstance(RuntimeEnvironment.getApplication());
        data.reset();
        ActionBase sms = data.findActionByType(258);

        data.sendDataFor(258);
        assertTrue(sms.isDataReady());
        assertFalse(sms.isBatchAddComplete());

        data.setState(2);
        data.sendDataFor(258);
        assertTrue(sms.isBatchAddComplete());
    }
}
