package com.fm.datamigration.sony.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;

import app.calllog.CallLogAction;
import app.contact.ContactAction;
import app.migration.MigrationConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

/**
 * A share that ends well lets an action still restoring what arrived finish, and finishes the others;
 * a stop ends it as well.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionStatusFlowTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MigrationData data = MigrationData.getInstance(context);

    @After
    public void tearDown() {
        data.removeAction(259);
        data.removeAction(260);
        MigrationConfig.getInstance(context).setMode(0);
    }

    @Test
    public void shareEndLetsRestoringActionsFinish() {
        MigrationConfig.getInstance(context).setMode(1);
        data.resetList(); // actions that earlier tests left
        ContactAction restoring = new ContactAction(context, new WeakReference<Handler>(null));
        CallLogAction waiting = new CallLogAction(context, new WeakReference<Handler>(null));
        restoring.setStatus(3);
        data.addAction(restoring, false);
        data.addAction(waiting, false);

        data.setAllStatus(200);
        assertEquals(3, restoring.getStatus());
        assertEquals(4, waiting.getStatus());

        // a stop ends the restore too, so the new phone does not wait on it
        data.setAllStatus(484);
        assertEquals(5, restoring.getStatus());
    }
}
