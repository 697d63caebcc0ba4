/*
 * Captures the Wi-Fi and soft-AP state of the device into a parcelable snapshot and later puts it
 * back. saveWifiState fills the snapshot either through WifiApHelper, the legacy path, or through
 * WifiAssistantClient, depending on device checks in SystemUtils. restoreWifiState undoes network
 * and band changes and turns Wi-Fi back off if it was off before. restoreServerState resets the
 * soft AP and Wi-Fi radio through WifiAssistantClient. Each snapshot holds either a
 * SoftApConfiguration or a WifiConfiguration, chosen by the same API-29 check on every path.
 */
package app.util;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import app.hotspot.WifiAssistantClient;

public class WifiStateUtils {

    /**
     * Snapshot of the Wi-Fi and AP state. The fields are written and read in one fixed order:
     * configuration, networkId, band, Wi-Fi flag, then AP flag.
     */
    public static class WifiStateSnapshot implements Parcelable {
        public static final Parcelable.Creator<WifiStateSnapshot> CREATOR = new Parcelable.Creator<WifiStateSnapshot>() {
            @Override
            public WifiStateSnapshot createFromParcel(Parcel in) {
                WifiStateSnapshot state = new WifiStateSnapshot();
                // Reading branches on the same API check as writeToParcel. A parcel is read
                // correctly only on the API level that wrote it, because only one of the two
                // configurations is stored.
                if (SystemUtils.isApiAbove29()) {
                    state.softApConfiguration = in.readParcelable(null);
                } else {
                    state.wifiConfiguration = in.readParcelable(null);
                }
                state.networkId = in.readInt();
                state.band = in.readInt();
                // Booleans travel as ints, with any non-zero value read as true.
                state.wifiEnabled = in.readInt() != 0;
                state.softApEnabled = in.readInt() != 0;
                return state;
            }

            @Override
            public WifiStateSnapshot[] newArray(int size) {
                return new WifiStateSnapshot[size];
            }
        };
        public WifiConfiguration wifiConfiguration = null;
        /**
         * -2 is below the zero cutoff used by the restore methods, so a snapshot whose networkId
         * was never set forgets no network.
         */
        public int networkId = -2;
        public boolean softApEnabled = false;
        public boolean wifiEnabled = false;
        /**
         * Reads the static field at construction time. If WifiApHelper has not loaded its
         * constants yet, the snapshot gets the default value.
         */
        public int band = WifiApHelper.bandAuto;
        public SoftApConfiguration softApConfiguration = null;

        @Override
        public int describeContents() {
            return 0;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Enable wifi = ").append(this.wifiEnabled).append("\n").append("Enable softAp = ").append(this.softApEnabled).append("\n").append("Network id = ").append(this.networkId).append("\n");
            if (this.wifiConfiguration != null) {
                sb.append("Last configuration = ").append(this.wifiConfiguration);
            }
            if (this.softApConfiguration != null) {
                sb.append("ap configuration = ").append(this.softApConfiguration);
            }
            return sb.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Exactly one configuration is written. The other is dropped and comes back as null
            // after unparceling.
            if (SystemUtils.isApiAbove29()) {
                dest.writeParcelable(this.softApConfiguration, flags);
            } else {
                dest.writeParcelable(this.wifiConfiguration, flags);
            }
            dest.writeInt(this.networkId);
            dest.writeInt(this.band);
            dest.writeInt(this.wifiEnabled ? 1 : 0);
            dest.writeInt(this.softApEnabled ? 1 : 0);
        }
    }

    public static WifiStateSnapshot saveWifiState(Context ctx) {
        WifiStateSnapshot snapshot = new WifiStateSnapshot();
        // The assistant-client path is used only when both SystemUtils device checks pass.
        // Otherwise the WifiApHelper path records the state.
        if (SystemUtils.isSonyDevice() && SystemUtils.isFlymeHelperInstalled(ctx)) {
            saveSoftApState(ctx, snapshot);
        } else {
            saveLegacyState(ctx, snapshot);
        }
        return snapshot;
    }

    private static void saveLegacyState(Context ctx, WifiStateSnapshot snapshot) {
        WifiApHelper helper = WifiApHelper.getInstance(ctx);
        if (SystemUtils.isApiAbove29()) {
            snapshot.softApConfiguration = helper.getSoftApConfiguration();
            Logger.debug("WifiStateUtil", " saveWifiState mSoftApConfiguration " + snapshot.softApConfiguration);
        } else {
            snapshot.wifiConfiguration = helper.getWifiApConfiguration();
        }
        // The legacy path is the only one that records the band. The assistant path leaves it at
        // its default, so restoreLegacyState would not change the band for such snapshots.
        snapshot.band = helper.getFrequencyBand();
        int apState = helper.getWifiApState();
        // Both enabling and enabled count as on, so an AP that is still starting is recorded as
        // enabled.
        if (apState == WifiApHelper.apStateEnabling || apState == WifiApHelper.apStateEnabled) {
            snapshot.softApEnabled = true;
        }
        markWifiEnabled(ctx, snapshot);
    }

    /**
     * Reads the AP configuration and AP state from WifiAssistantClient instead of the hidden
     * WifiManager calls.
     */
    private static void saveSoftApState(Context ctx, WifiStateSnapshot snapshot) {
        WifiAssistantClient apmgr = WifiAssistantClient.getInstance(ctx);
        snapshot.softApConfiguration = apmgr.getSoftApConfiguration();
        Logger.debug("WifiStateUtil", " saveWifiState mSoftApConfiguration " + snapshot.softApConfiguration);
        snapshot.softApEnabled = apmgr.isWifiApEnabled();
        markWifiEnabled(ctx, snapshot);
    }

    /**
     * Always returns true, including for a null snapshot, which does nothing. It branches on a
     * single device check, not on the pair that saveWifiState uses.
     */
    public static boolean restoreWifiState(Context ctx, WifiStateSnapshot snapshot) {
        if (snapshot == null) {
            return true;
        }
        if (SystemUtils.isSonyDevice()) {
            restoreSoftApState(ctx, snapshot);
            return true;
        }
        restoreLegacyState(ctx, snapshot);
        return true;
    }

    private static void restoreLegacyState(Context ctx, WifiStateSnapshot snapshot) {
        WifiManager wifiMgr = (WifiManager) ctx.getApplicationContext().getSystemService("wifi");
        WifiApHelper helper = WifiApHelper.getInstance(ctx);
        // bandAuto counts as unchanged, so setFrequencyBand is called only when the snapshot holds
        // another band.
        if (snapshot.band != WifiApHelper.bandAuto) {
            helper.setFrequencyBand(snapshot.band, true);
        }
        // Above API 29 the network is dropped with the reflective forget. Below that, the public
        // removeNetwork is used.
        if (SystemUtils.isApiAbove29()) {
            if (snapshot.networkId >= 0) {
                helper.forgetNetwork(snapshot.networkId);
            }
        } else if (snapshot.networkId >= 0) {
            wifiMgr.removeNetwork(snapshot.networkId);
        }
        // Wi-Fi is switched off only when it was off in the snapshot and is fully enabled now.
        // Enabling it back is left to restoreServerState.
        if (snapshot.wifiEnabled || wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return;
        }
        setWifiEnabledAsync(wifiMgr, false);
    }

    /**
     * Forgets the network and then sets Wi-Fi to the recorded flag, turning it on or off through
     * WifiAssistantClient.
     */
    private static void restoreSoftApState(Context ctx, WifiStateSnapshot snapshot) {
        WifiAssistantClient apmgr = WifiAssistantClient.getInstance(ctx);
        if (snapshot.networkId >= 0) {
            apmgr.forgetNetwork(snapshot.networkId);
        }
        apmgr.setWifiEnabled(snapshot.wifiEnabled);
    }

    /**
     * Only ever sets the flag to true. A new snapshot starts at false, so disabled, disabling and
     * unknown states all stay false.
     */
    private static void markWifiEnabled(Context ctx, WifiStateSnapshot snapshot) {
        WifiManager wifiMgr = (WifiManager) ctx.getApplicationContext().getSystemService("wifi");
        int wifiState = wifiMgr.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            snapshot.wifiEnabled = true;
        }
    }

    /**
     * On the main looper the toggle runs on a new thread, so this method returns before
     * setWifiEnabled has been called. On any other thread the call runs inline.
     */
    private static void setWifiEnabledAsync(final WifiManager wifiMgr, final boolean enabled) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.debug("WifiStateUtil", "Current thread is main thread ! Create child thread to setWifiEnabled");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    wifiMgr.setWifiEnabled(enabled);
                }
            }).start();
            return;
        }
        wifiMgr.setWifiEnabled(enabled);
    }

    /**
     * Applies the soft-AP state first and the Wi-Fi state second, both through
     * WifiAssistantClient. Always returns true.
     */
    public static boolean restoreServerState(Context ctx, WifiStateSnapshot snapshot) {
        if (snapshot == null) {
            return true;
        }
        WifiAssistantClient mClient = WifiAssistantClient.getInstance(ctx);
        // On devices that need it, waits 300 ms before restoring. An interrupt ends the wait early
        // and the restore still runs.
        if (SystemUtils.needsRestoreDelay()) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The AP call is skipped only when the snapshot says the AP was on but holds no
        // SoftApConfiguration. A disable request goes through even without a configuration.
        if (snapshot.softApConfiguration != null || !snapshot.softApEnabled) {
            Logger.debug("WifiStateUtil", " restoreServerState mSoftApConfiguration " + snapshot.softApConfiguration);
            mClient.setSoftApEnabled(snapshot.softApConfiguration, snapshot.softApEnabled);
        }
        WifiManager mWifiManager = (WifiManager) ctx.getApplicationContext().getSystemService("wifi");
        int wifiState = mWifiManager.getWifiState();
        // Wi-Fi is always re-enabled when it was on. When it was off, it is disabled only if it is
        // now enabled or enabling, which avoids a redundant toggle.
        if (snapshot.wifiEnabled) {
            Logger.debug("WifiStateUtil", "set wifiEnabled: true");
            mClient.setWifiEnabled(true);
        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            Logger.debug("WifiStateUtil", "set wifiEnabled: false");
            mClient.setWifiEnabled(false);
        }
        return true;
    }
}
