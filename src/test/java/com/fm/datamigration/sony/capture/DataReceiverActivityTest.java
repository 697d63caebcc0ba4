package com.fm.datamigration.sony.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.migration.MigrationConfig;
import app.migration.TransferCallbackAdapter;
import app.network.BackupSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DataReceiverActivityTest {

    /** The new phone whose app is newer runs the update session, in which it sends its own app. */
    @Test
    public void theNewPhoneWithTheNewerAppRunsTheUpdateSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackupSessionManager session = BackupSessionManager.getInstance(app);
        setVersion(app, "3.70.13");
        session.setRemoteHeader(session.getHeaderBuilder().build());
        setVersion(app, "3.70.14");
        DataReceiverActivity activity = Robolectric.buildActivity(DataReceiverActivity.class).create().get();
        Field listener = DataReceiverActivity.class.getDeclaredField("migrationListener");
        listener.setAccessible(true);
        ((TransferCallbackAdapter) listener.get(activity)).onError(0);

        assertEquals(1, session.getSessionType());
        MigrationConfig.getInstance(app).reset();
        session.reset();
    }

    private static void setVersion(Application app, String versionName) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }
}
