package com.fm.datamigration.sony.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's Wi-Fi service: as the system does, a switch of Wi-Fi on or off is broadcast
 * (WIFI_STATE_CHANGED_ACTION with the new and the previous state), which Robolectric's own
 * WifiManager leaves out; and, as on a phone that runs either Wi-Fi or its soft AP, Wi-Fi goes off
 * when the soft AP comes up; a phone that joins the other's network gets its own address there.
 */
@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        int previous = getWifiState();
        boolean result = super.setWifiEnabled(enabled);
        if (getWifiState() != previous) {
            Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intent.putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState());
            intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous);
            RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        }
        return result;
    }

    /** This phone's address on the other phone's network once it joins it (--peer), or null. */
    static DhcpInfo joinedAddress;

    /** Joining a network gives the DHCP address joinedAddress (Robolectric's reads 1.0.0.127). */
    @Implementation
    @Override
    protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
        super.connect(config, null);
        if (joinedAddress != null) {
            setDhcpInfo(joinedAddress);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /** Turns Wi-Fi off whenever the soft AP starts (the helper's "wifi_state" 12, enabling). */
    static void install(Context app) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("wifi_state", -1) == 12) {
                    ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
                }
            }
        }, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"), Context.RECEIVER_EXPORTED);
    }
}
