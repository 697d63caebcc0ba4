package com.fm.datamigration.sony.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.hotspot.WifiAssistantClient;

import icloud.data.MigrationRepository;
import icloud.data.SenderActionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The new phone's stored records of an unfinished transfer, sent as JSON under key 2052, become
 * the old phone's continue list: only this sender's actions that did not finish (status 4), in
 * the old phone's list order, and the status turns to retransmission.
 */
@RunWith(RobolectricTestRunner.class)
public class ContinueListTest {

    private static SenderActionRecord record(String sender, int type, int status) {
        SenderActionRecord record = new SenderActionRecord();
        record.senderImei = sender;
        record.actionType = type;
        record.status = status;
        return record;
    }

    @Test
    public void continueListHoldsWhatDidNotFinish() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MigrationData data = MigrationData.getInstance(context);
        data.setHandler(new WeakReference<>(new Handler(Looper.getMainLooper())));
        data.reset();
        MigrationRepository repository = MigrationRepository.getInstance(context);
        ExecutorService io = Executors.newSingleThreadExecutor();
        String json = io.submit(() -> {
            repository.insertActionRecord(record("old-phone", 524, 5));
            repository.insertActionRecord(record("old-phone", 259, 4));
            repository.insertActionRecord(record("old-phone", 258, 1));
            repository.insertActionRecord(record("other-phone", 518, 5));
            return SenderActionRecord.toJson(repository.getActionRecords("old-phone"));
        }).get();
        io.shutdown();
        try {
            data.createContinueList(SenderActionRecord.fromJson(json));
            List<Integer> types = new ArrayList<>();
            for (ActionBase action : data.getContinueList()) {
                types.add(action.getActionType());
            }
            assertEquals(Arrays.asList(258, 524), types);
            assertEquals(2, data.getStatus());
        } finally {
            data.clearRetransInfo();
            // reset() bound the helper client (AppAction); let it go quietly for the next test class
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
            WifiAssistantClient.getInstance(context).unbind(context);
        }
    }
}
