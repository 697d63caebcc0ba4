/*
 * Bound service that brings up a Wi-Fi hotspot with caller-supplied credentials and reports
 * progress to in-process listeners through local broadcasts. A client binds, calls setCredentials,
 * then calls registerWifiReceiver, which stops any running hotspot and starts one.
 * WifiStateReceiver then moves apState from idle (1) through starting (2) to started (3) as the
 * system reports hotspot state changes. A one-off 60-second monitor gives up if the hotspot is
 * still pending, and changeApChannel restarts the hotspot with another band choice.
 */
package com.fm.datamigration.sony.share.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.migration.MigrationConfig;
import app.network.BackupSessionManager;
import app.hotspot.WifiAssistantClient;
import app.util.Logger;
import app.util.SystemUtils;
import app.util.WifiApHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class WlanApService extends Service {

    private static final String TAG = "WlanApService";
    private static final int MSG_START_AP = 1;
    private static final long MONITOR_AP_DELAY = 60;

    /**
     * Three minutes in milliseconds (3 × 60 × 1000 = 180000).
     */
    private static final long VALUE_SERVICE_CREATE_LIMIT = 3 * 60 * 1000;
    private WifiAssistantClient apManager;
    private String ssid;
    private String sharedKey;

    private boolean use5GHz = true;
    private WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
    private volatile boolean receiverRegistered = false;
    private WifiManager wifiManager;
    // 1: idle, 2: hotspot starting, 3: hotspot started
    private volatile int apState;
    /**
     * Cleared on the first registerWifiReceiver call, so the timeout monitor is armed at most once
     * per service instance.
     */
    private boolean firstMonitor = true;
    private Disposable monitorDisposable;

    /**
     * Fires once, 60 seconds after the first registration, unless it was disposed first. If the
     * hotspot is still starting or started at that point, it broadcasts 2 and returns to idle.
     */
    private Observer<Object> monitorObserver = new Observer<Object>() {
        @Override
        public void onComplete() {
            Logger.info(TAG, " mMonitor onComplete");
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(Object value) {
            Logger.info(TAG, "mMonitor onNext mApState " + apState);
            if (apState == 2 || apState == 3) {
                sendApStateBroadcast(2);
                apState = 1;
            }
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            Logger.info(TAG, " onSubscribe ");
            monitorDisposable = disposable;
        }
    };

    public class LocalBinder extends Binder {
        public WlanApService getService() {
            return WlanApService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "onCreate");
        apState = 1;

        use5GHz = shouldUse5GHz();
        apManager = WifiAssistantClient.getInstance(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not recreate the service to redeliver a start
        // after killing its process.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        unregisterWifiReceiver();
        disposeMonitor();
    }

    private void disposeMonitor() {
        if (monitorDisposable != null && !monitorDisposable.isDisposed()) {
            Logger.info(TAG, " disposeMonitor ");
            monitorDisposable.dispose();
            monitorDisposable = null;
        }
    }

    /**
     * Returns true whenever the SystemUtils device check passes. Otherwise it uses the last stored
     * creation time: the first creation stores the current time and returns true. A creation 60 s
     * later sees 60000 ≤ 180000 and returns false without updating the stored time. A creation 4
     * minutes after the stored time sees 240000 > 180000, stores the new time and returns true.
     * Math.abs keeps a clock set backwards from producing a negative interval.
     */
    private boolean shouldUse5GHz() {
        boolean result5GHz = true;
        if (SystemUtils.isSonyDevice()) {
            return result5GHz;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("wlan_ap_file", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("key_create_service_time")) {
            long lastCreateTime = sharedPreferences.getLong("key_create_service_time", 0L);
            long creating = System.currentTimeMillis();
            long intervalTime = Math.abs(creating - lastCreateTime);
            Logger.info(TAG, " isUse5GHz intervalTime " + intervalTime);
            if (intervalTime > VALUE_SERVICE_CREATE_LIMIT) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("key_create_service_time", creating);
                editor.commit();
                result5GHz = true;
            } else {
                result5GHz = false;
            }
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("key_create_service_time", System.currentTimeMillis());
            editor.commit();
        }

        Logger.info(TAG, " result5GHz " + result5GHz);
        return result5GHz;
    }

    /**
     * Codes sent to listeners: 3 when the hotspot came up, 2 when it dropped or timed out while
     * starting or started, and 4 when the system reported failure or sent no state.
     */
    private void sendApStateBroadcast(int apState) {
        Intent changeIntent = new Intent("local_action_wlan_ap");
        changeIntent.putExtra("local_action_wlan_ap", apState);
        LocalBroadcastManager.getInstance(WlanApService.this).sendBroadcast(changeIntent);
    }

    /**
     * Requires credentials and the idle state. Setting apState to 2 before enabling makes a
     * repeated call return early, and synchronized keeps the check and the update together. The
     * band flag goes to BackupSessionManager, not to the hotspot call here.
     */
    private synchronized void startAp() {
        if (ssid == null || sharedKey == null) {
            Logger.info(TAG, " mSSID: " + ssid + " mSharedKey: " + sharedKey);
            return;
        }

        if (apState != 1 || apManager == null) {
            return;
        }
        Logger.info(TAG, " startAp: " + apState + " useFrg5Hz: " + use5GHz + " mSSID: " + ssid);

        apState = 2;
        apManager.setSoftApCredentials(ssid, sharedKey);
        apManager.setSoftApEnabled(null, true);
        BackupSessionManager.getInstance(this).setUse5GHz(use5GHz);
    }

    private void scheduleStartAp() {
        // Runs startAp on RxJava's single scheduler thread instead of the caller's thread, such as
        // the main thread that delivers broadcasts.
        Observable.just(MSG_START_AP).observeOn(Schedulers.single()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                startAp();
            }
        });
    }

    /**
     * When idle, the hotspot starts right away with the new band. Otherwise the state drops to
     * idle and the hotspot is disabled; the disabled broadcast then arrives with apState 1, so the
     * receiver schedules a fresh start. The monitor disposed here is never re-armed, because
     * firstMonitor is already false.
     */
    public void changeApChannel(boolean use5GHz) {
        Logger.info(TAG, "changeApChannel use5GHz " + use5GHz);
        disposeMonitor();
        this.use5GHz = use5GHz;
        if (apState == 1) {
            scheduleStartAp();
        } else {
            apState = 1;
            apManager.setSoftApEnabled(null, false);
        }
    }

    /**
     * Must be called before registerWifiReceiver; without both values, startAp only logs and
     * returns.
     */
    public void setCredentials(String ssid, String sharedKey) {
        this.ssid = ssid;
        this.sharedKey = sharedKey;
    }

    public void registerWifiReceiver() {
        if (receiverRegistered) {
            Logger.info(TAG, " already be registered");
            return;
        }

        Logger.info(TAG, " registerReceiver");
        // In mode 0 the receiver also gets connectivity and Wi-Fi state actions, but it acts only
        // on the hotspot state action and just logs the rest.
        int mode = MigrationConfig.getInstance(this).getMode();

        IntentFilter intentFilter = new IntentFilter();
        if (mode == 0) {
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }
        intentFilter.addAction(WifiApHelper.apStateChangedAction);
        if (SystemUtils.isApiAbove32()) {
            registerReceiver(wifiStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiStateReceiver, intentFilter);
        }
        receiverRegistered = true;

        // Any running hotspot is stopped first. If it already reports disabled, startAp runs after
        // a 1-second delay. If it is still enabled, the start is skipped here, and the later
        // disabled broadcast, seen while idle, schedules it instead.
        if (apManager.isWifiApEnabled()) {
            apManager.stopTethering();
        }
        if (!apManager.isWifiApEnabled()) {
            Observable.empty().delay(1L, TimeUnit.SECONDS)
                    .observeOn(Schedulers.single()).subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object o) {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {
                    Logger.info(TAG, "registerReceiver startAp");
                    startAp();
                }
            });
        }

        if (firstMonitor) {
            firstMonitor = false;
            // Gives up on the hotspot if it has not come up in time
            Observable.just(1).delay(MONITOR_AP_DELAY, TimeUnit.SECONDS).observeOn(Schedulers.single()).subscribe(monitorObserver);
        }
    }

    private void unregisterWifiReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(wifiStateReceiver);
            receiverRegistered = false;
        }
    }

    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, " action is " + action);
            if (action == null) {
                return;
            }

            if (WifiApHelper.apStateChangedAction.equals(action)) {
                // A missing extra yields -1 and is handled like a reported failure: listeners get
                // 4 and the state returns to idle.
                int state = intent.getIntExtra(WifiApHelper.extraWifiState, -1);
                Logger.info(TAG, " state " + state + " mApState " + apState + " mUseFrq5GHz " + use5GHz);
                if (state == -1 || state == WifiApHelper.apStateFailed) {
                    sendApStateBroadcast(4);
                    if (apState != 1) {
                        apState = 1;
                    }
                } else if (state == WifiApHelper.apStateEnabled) {
                    if (apState == 1) {
                        // An enabled hotspot while idle means no pending startAp asked for it, so
                        // it is turned off; its disabled broadcast then leads to a start with this
                        // service's credentials.
                        apManager.setSoftApEnabled(null, false);
                    } else if (apState == 2) {
                        apState = 3;
                        sendApStateBroadcast(3);
                        disposeMonitor();
                    }
                } else if (state == WifiApHelper.apStateDisabled) {
                    if (apState == 1) {
                        // Disabled while idle is the restart path taken after stopTethering in
                        // registerWifiReceiver or after changeApChannel.
                        scheduleStartAp();
                    } else if (apState == 2
                            || apState == 3) {
                        Logger.info(TAG, "notify NETWORK_VIEW_MODE_EXPIRED");
                        // Losing the hotspot while starting or started is reported as 2 and leaves
                        // the service idle with no automatic restart.
                        sendApStateBroadcast(2);
                        apState = 1;
                    }
                }
            }
        }
    }
}
