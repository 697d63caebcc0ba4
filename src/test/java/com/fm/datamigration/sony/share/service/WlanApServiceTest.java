package com.fm.datamigration.sony.share.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.hotspot.WifiAssistantClient;
import app.migration.MigrationConfig;
import app.util.NetworkUtils;
import jp.co.sony.mc.mlc.flyme.helper.AssistantManagerService;
import jp.co.sony.mc.mlc.flyme.helper.IAssistantManager;

/**
 * The hotspot service brings the soft AP up through the helper app with the code's credentials and
 * reports ready (3); a dropped hotspot reports expired (2), and a channel change brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanApServiceTest {
    private final List<Integer> reports = new CopyOnWriteArrayList<>();

    private IBinder helperBinder;

    @Test
    public void readyExpiredAndRecreated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WlanApService service = start(app, 1);

        waitFor(3);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        SoftApConfiguration config = wifi.getSoftApConfiguration();
        assertEquals("SOFTAP_81dc9bdb", config.getSsid());
        assertEquals("84845343", config.getPassphrase());

        // The hotspot goes down under the service: the code expires.
        reports.clear();
        IAssistantManager.Stub.asInterface(helperBinder).stopTehering();
        waitFor(2);

        // Recreate: the hotspot comes back with the same credentials.
        reports.clear();
        service.changeApChannel(true);
        waitFor(3);
        assertEquals("SOFTAP_81dc9bdb", wifi.getSoftApConfiguration().getSsid());
    }

    /** With the mode still the sending phone's (0), the hotspot reports ready all the same. */
    @Test
    public void readyInTheSendersMode() throws Exception {
        start(RuntimeEnvironment.getApplication(), 0);
        waitFor(3);
    }

    private WlanApService start(Application app, int mode) {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        WifiAssistantClient.getInstance(app).unbind(app); // a client that an earlier test's phone bound
        ComponentName helper = new ComponentName("jp.co.sony.mc.mlc.flyme.helper",
                "jp.co.sony.mc.mlc.flyme.helper.AssistantManagerService");
        AssistantManagerService helperService = Robolectric.buildService(AssistantManagerService.class).create().get();
        helperBinder = helperService.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(helper), helper, helperBinder);
        MigrationConfig.getInstance(app).setMode(mode);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getIntExtra("local_action_wlan_ap", -1));
            }
        }, new IntentFilter("local_action_wlan_ap"));

        WlanApService service = Robolectric.buildService(WlanApService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.setCredentials(NetworkUtils.getSoftApSsid("1234"), NetworkUtils.getSoftApPassword("1234"));
        service.registerWifiReceiver();
        return service;
    }

    private void waitFor(int report) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!reports.contains(report) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("no report " + report + " in " + reports, reports.contains(report));
    }
}
