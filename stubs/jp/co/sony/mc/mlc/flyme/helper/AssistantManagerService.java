// Stand-in for the Sony helper app's service jp.co.sony.mc.mlc.flyme.helper/.AssistantManagerService.
package jp.co.sony.mc.mlc.flyme.helper;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The helper app's privileged service, done with this phone's own framework: Wi-Fi on/off,
 * connect, forget and saved networks through WifiManager; the soft AP configuration through
 * WifiManager and the soft AP on/off state kept here, announced with the system's
 * android.net.wifi.WIFI_AP_STATE_CHANGED broadcast (wifi_state 12 then 13 on start, 10 then 11
 * on stop) as a real phone does; APK install through a PackageInstaller session; the write-SMS
 * app-op through AppOpsManager. Bound with the explicit component
 * jp.co.sony.mc.mlc.flyme.helper/jp.co.sony.mc.mlc.flyme.helper.AssistantManagerService.
 */
public class AssistantManagerService extends Service {
    private static final String TAG = "AssistantManagerService";
    /** Hidden WifiManager names of the soft AP state broadcast and its extras. */
    static final String ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    static final String EXTRA_PREVIOUS_WIFI_AP_STATE = "previous_wifi_state";
    static final int WIFI_AP_STATE_DISABLING = 10;
    static final int WIFI_AP_STATE_DISABLED = 11;
    static final int WIFI_AP_STATE_ENABLING = 12;
    static final int WIFI_AP_STATE_ENABLED = 13;
    /** Time the soft AP takes to come up or go down. */
    static final long AP_TRANSITION_MS = 300;
    /** The install result goes back to the calling app under this action, with the installer's extras. */
    static final String ACTION_INSTALL_RESULT = "intent_action_install_app";
    private static final String OPSTR_WRITE_SMS = "android:write_sms";
    private static final String PERMISSION_WRITE_SMS = "android.permission.WRITE_SMS";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiManager wifiManager;
    private int apState = WIFI_AP_STATE_DISABLED;
    private Runnable pendingTransition;
    private final Binder binder = new AssistantManager();

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Moves the soft AP to a new state and tells the phone, as the framework's SoftApManager does:
     * the state changes at once, the broadcast goes out from the main thread.
     */
    private void setApState(final int state) {
        final int previous;
        synchronized (this) {
            previous = apState;
            apState = state;
        }
        Log.i(TAG, "soft AP state " + previous + " -> " + state);
        handler.post(() -> {
            Intent intent = new Intent(ACTION_WIFI_AP_STATE_CHANGED);
            intent.putExtra(EXTRA_WIFI_AP_STATE, state);
            intent.putExtra(EXTRA_PREVIOUS_WIFI_AP_STATE, previous);
            sendBroadcast(intent);
        });
    }

    private synchronized int getApState() {
        return apState;
    }

    /** Starts a move to a stable state (ENABLED or DISABLED) that ends after AP_TRANSITION_MS. */
    private synchronized void beginTransition(int transientState, final int target) {
        handler.removeCallbacks(pendingTransition);
        setApState(transientState);
        pendingTransition = () -> setApState(target);
        handler.postDelayed(pendingTransition, AP_TRANSITION_MS);
    }

    /** The package of the app that called in; the helper answers for its caller. */
    private String callerPackage(int uid) {
        String[] packages = getPackageManager().getPackagesForUid(uid);
        return packages != null && packages.length > 0 ? packages[0] : getPackageName();
    }

    private static void notifyResult(IActionListener listener, boolean success, int reason) {
        if (listener == null) {
            return;
        }
        try {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure(reason);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "listener gone", e);
        }
    }

    private class AssistantManager extends IAssistantManager.Stub {

        @Override
        public boolean checkOpsWriteSMSEnable() {
            int uid = Binder.getCallingUid();
            AppOpsManager appOps = getSystemService(AppOpsManager.class);
            return appOps.unsafeCheckOpNoThrow(OPSTR_WRITE_SMS, uid, callerPackage(uid)) == AppOpsManager.MODE_ALLOWED;
        }

        @Override
        public boolean checkPermissionWriteSMSEnable() {
            return checkPermission(PERMISSION_WRITE_SMS, Binder.getCallingPid(), Binder.getCallingUid())
                    == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public void requireWriteSMSOps(boolean grant) {
            int uid = Binder.getCallingUid();
            AppOpsManager appOps = getSystemService(AppOpsManager.class);
            appOps.setMode(OPSTR_WRITE_SMS, uid, callerPackage(uid),
                    grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        }

        @Override
        public void connectWifi(WifiConfiguration config, final IActionListener listener) {
            if (config == null) {
                notifyResult(listener, false, 0);
                return;
            }
            wifiManager.connect(config, new WifiManager.ActionListener() {
                @Override
                public void onSuccess() {
                    notifyResult(listener, true, 0);
                }

                @Override
                public void onFailure(int reason) {
                    notifyResult(listener, false, reason);
                }
            });
        }

        @Override
        public void forget(int networkId, IActionListener listener) {
            // WifiManager.forget is removeNetwork plus a save; the result goes to the listener.
            boolean removed = wifiManager.removeNetwork(networkId);
            notifyResult(listener, removed, 0);
        }

        @Override
        public boolean addNetWork(WifiConfiguration config) {
            if (config == null) {
                return false;
            }
            int networkId = wifiManager.addNetwork(config);
            return networkId != -1 && wifiManager.enableNetwork(networkId, false);
        }

        @Override
        public List<WifiConfiguration> getSavedWifiList() {
            return wifiManager.getConfiguredNetworks();
        }

        @Override
        public WifiInfo getConnectionInfo() {
            return wifiManager.getConnectionInfo();
        }

        @Override
        public SoftApConfiguration getSoftApConfiguration() {
            return wifiManager.getSoftApConfiguration();
        }

        @Override
        public void setSoftApConfiguration(SoftApConfiguration config) {
            if (config != null) {
                wifiManager.setSoftApConfiguration(config);
            }
        }

        @Override
        public void setSoftApConfigurationBySsidAndPass(String ssid, String passphrase) {
            SoftApConfiguration.Builder builder = new SoftApConfiguration.Builder();
            builder.setSsid(ssid);
            if (passphrase != null && !passphrase.isEmpty()) {
                builder.setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK);
            }
            wifiManager.setSoftApConfiguration(builder.build());
        }

        @Override
        public boolean isWifiApEnabled() {
            return getApState() == WIFI_AP_STATE_ENABLED;
        }

        @Override
        public void startTehering() {
            int state = getApState();
            if (state == WIFI_AP_STATE_ENABLING || state == WIFI_AP_STATE_ENABLED) {
                return;
            }
            SoftApConfiguration config = wifiManager.getSoftApConfiguration();
            Log.i(TAG, "start soft AP " + (config != null ? config.getSsid() : null));
            beginTransition(WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED);
        }

        @Override
        public void stopTehering() {
            int state = getApState();
            if (state == WIFI_AP_STATE_DISABLING || state == WIFI_AP_STATE_DISABLED) {
                return;
            }
            beginTransition(WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED);
        }

        @Override
        public boolean setWifiEnabled(boolean enabled) {
            return wifiManager.setWifiEnabled(enabled);
        }

        @Override
        public void installApk(String apkPath) {
            String caller = callerPackage(Binder.getCallingUid());
            File apk = new File(apkPath);
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            try {
                int sessionId = installer.createSession(
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        session.fsync(out);
                    }
                    Intent result = new Intent(ACTION_INSTALL_RESULT).setPackage(caller);
                    PendingIntent pending = PendingIntent.getBroadcast(AssistantManagerService.this, sessionId, result,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(pending.getIntentSender());
                }
                Log.i(TAG, "install committed: " + apkPath);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "install failed: " + apkPath, e);
            }
        }
    }
}
