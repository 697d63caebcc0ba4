package com.fm.datamigration.sony.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.share.service.DataMigrationService;
import com.fm.datamigration.sony.share.service.WlanApService;

import app.migration.MigrationConfig;
import app.migration.TransferCallbackAdapter;
import app.network.BackupSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** A screen closed before its services connect releases both bindings. */
    @Test
    public void aScreenClosedBeforeItsServicesConnectLeavesNoBinding() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        Robolectric.buildActivity(DataReceiverActivity.class).create().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Once closed, the screen takes no more of the hotspot service's reports. */
    @Test
    public void aClosedScreenTakesNoHotspotReports() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DataMigrationService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WlanApService.class),
                Robolectric.buildService(WlanApService.class).create().get().onBind(null));
        ActivityController<DataReceiverActivity> screen = Robolectric.buildActivity(DataReceiverActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        screen.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent("local_action_wlan_ap").putExtra("local_action_wlan_ap", 1));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    /** Get a new code, tapped before the hotspot service is bound, waits for the service. */
    @Test
    public void newCodeBeforeTheHotspotServiceIsBound() {
        DataReceiverActivity activity = Robolectric.buildActivity(DataReceiverActivity.class).create().get();
        activity.findViewById(R.id.data_receiver_code_recreate).performClick();
    }

    private static void setVersion(Application app, String versionName) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }
}
