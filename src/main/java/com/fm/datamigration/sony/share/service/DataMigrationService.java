/*
 * Runs one phone-to-phone migration session at a time, client or server, on its own HandlerThread,
 * while a main-looper ServiceHandler receives events posted by TransferTask, MigrationData and the
 * session. The handler updates action state and passes each event to the registered
 * TransferCallbackAdapter listeners. A broadcast receiver watches Wi-Fi connectivity or soft-AP
 * state: it calls markWifiReady, which starts the session once, or it stops the transfer when the
 * link drops. The calls run in this order: onCreate wires the shared singletons to the handler,
 * then startClientSession or startServerSession builds a session and takes the wake and Wi-Fi
 * locks. When no action is left, notifyMigrationCompleteIfNeeded posts the completion message
 * once, and handling it tears the session down and restores the saved Wi-Fi state.
 */
package com.fm.datamigration.sony.share.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import app.backup.AppAction;
import app.migration.BaseSessionHandler;
import app.migration.ClientSessionHandler;
import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.migration.ServerMessageHandler;
import app.migration.TransferCallbackAdapter;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.network.BackupSessionManager;
import app.network.CountryCodeObserver;
import app.network.WlanHelper;
import app.network.WlanMessage;
import app.util.ChannelUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PermissionUtil;
import app.util.SystemUtils;
import app.util.WifiApHelper;
import app.util.WifiStateUtils;
import app.util.WifiStateUtils.WifiStateSnapshot;

import icloud.data.CloudTask;
import icloud.data.MigrationRepository;
import icloud.data.SenderActionRecord;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Bound in-process through LocalBinder; onStartCommand returns START_NOT_STICKY, so the system
 * does not restart the service after killing it.
 */
public class DataMigrationService extends Service {

    /**
     * Hands bound callers the service object itself, so they call its public methods directly.
     */
    public class LocalBinder extends Binder {

        public DataMigrationService getService() {
            return DataMigrationService.this;
        }
    }

    private static final String TAG = "DMService";

    /**
     * Created in onCreate just before the usage-stats listener is added; ServiceHandler walks it
     * by index on the main looper for almost every message.
     */
    private List<TransferCallbackAdapter> listeners;

    /**
     * TransferTask singleton; onCreate gives it a weak reference to sessionHandler, so its batch
     * and item events arrive here as messages.
     */
    private TransferTask dataSession = null;

    /**
     * MigrationData singleton holding the actions; onCreate links it both ways with dataSession
     * and gives it the same handler.
     */
    private MigrationData actionManager = null;

    private MigrationConfig settings = null;

    /**
     * The current client or server handler. Each start*Session call quits the old one through
     * stopSession and builds a new one, and the field is null between sessions, which is why most
     * uses test it first.
     */
    private BaseSessionHandler session = null;

    private BackupSessionManager sessionManager = null;

    /**
     * Guards the check-and-set of wifiReady in markWifiReady, so session.onStart runs once per
     * session even when several broadcasts arrive.
     */
    private Object sessionLock = new Object();

    /**
     * Cleared when a session starts and when the peer reports progress 2; set only by
     * markWifiReady.
     */
    private boolean wifiReady;

    /**
     * Set when the peer reports progress 0 and cleared by stopSession; while true, a Wi-Fi
     * disconnect or a disabled soft AP stops the transfer.
     */
    private boolean peerConnected;

    /**
     * Gates case 15: data-ready events are only logged until the start-migration message sets
     * this.
     */
    private boolean migrationStarted;

    private PowerManager.WakeLock wakeLock;

    private WifiManager.WifiLock wifiLock;

    /**
     * Set when a share starts, cleared when the share completes.
     */
    private boolean shareRunning = false;

    /**
     * Ensures the migration-complete message (code 20) is posted at most once per session; both
     * start*Session methods clear it.
     */
    private boolean migrationCompleteSent = false;

    private ConnectivityManager connectivityManager = null;

    private WifiManager wifiManager = null;

    /**
     * Monitor shared by acquireWakeLock and releaseWakeLock, so the two locks are taken and
     * released together.
     */
    private Object wakeLockLock = new Object();

    /**
     * Used only for logging: the position of each name equals its message code, for example index
     * 4 is MSG_PEER_SOCKET_CONNECTED, matching case 4. handleMessage indexes this array directly,
     * so every code it receives must be below its 34 entries.
     */
    private static final String[] messageNames = new String[]{
            "MSG_BACKUP",
            "MSG_BACKUP_SINGLE_FILE",
            "MSG_BACKUP_DIR_COMPLETE",
            "MSG_SHARE",
            "MSG_PEER_SOCKET_CONNECTED",
            "MSG_SOCKET_DATA_TIMEOUT",
            "MSG_ITEM_ADD",
            "MSG_ITEM_START",
            "MSG_ITEM_COMPLETE",
            "MSG_BATCH_ADDED",
            "MSG_BATCH_STARTED",
            "MSG_BATCH_COMPLETE",
            "MSG_SESSION_STARTED",
            "MSG_SESSION_COMPLETED",
            "MSG_START_DATA_MIGRATION",
            "MSG_ON_BACKUP_DATA_READY",
            "MSG_ACTION_ADD",
            "MSG_SHARE_COMPLETE",
            "MSG_SHARE_START",
            "MSG_ACTION_COMPLETE",
            "MSG_MIGRATION_COMPLETE",
            "MSG_ALL_SESSIONS_SHARE_FINISH",
            "MSG_BACKUP_DATA_COMPLETE",
            "MSG_ACTION_INFO_UPDATE",
            "MSG_ACTION_DELETE",
            "MSG_WIFI_5G_TIMEOUT",
            "MSG_ACTION_ADD_SHARES",
            "MSG_AVAILABLE_SIZE_CHANGED",
            "MSG_SEND_UPDATE_APP",
            "MSG_CHANGE_DEFAULT_SMS",
            "MSG_RECEIVER_SAFE_BOX_OPEND",
            "MSG_UPDATE_ACTION_INSERT_DB_STATUS",
            "MSG_UPDATE_RETRANS_MODE_ACTION_INFO",
            "MSG_NOTIFY_CUSTOM_MSG"
    };

    private CountryCodeObserver countryCodeObserver;

    private Context appContext;

    /**
     * Snapshot of the Wi-Fi setup taken before the migration. When it is non-null, the receiver
     * runs its SSID match; restoreWlanState puts the snapshot back and then sets it to null.
     */
    protected WifiStateSnapshot savedWifiState;

    /**
     * Network whose SSID the receiver compares against the connected one to decide that the
     * expected link is up.
     */
    protected WifiConfiguration savedWifiConfiguration;

    /**
     * Handles either connectivity broadcasts (client side) or soft-AP state broadcasts, depending
     * on the filter registerWifiReceiver chose; it only sets needStopTransfer and acts on it once
     * at the end.
     */
    class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needStopTransfer = false;
            Handler clientHandler =
                    DataMigrationService.this.clientHandlerRef == null ? null : clientHandlerRef.get();
            if (clientHandler != null) {
                // Every intent is first forwarded unchanged to the UI handler as code 200, before
                // any filtering below.
                clientHandler.obtainMessage(200, intent).sendToTarget();
            }
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Logger.debug(TAG, "onReceive CONNECTIVITY_ACTION, networkInfo = " + networkInfo);
                // No network info means nothing can be judged; return before any readiness or stop
                // decision.
                if (networkInfo == null) {
                    return;
                }
                int type = networkInfo.getType();
                NetworkInfo.State state = networkInfo.getState();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    // The SSID match runs only while a saved Wi-Fi state exists and the network is
                    // connected. Otherwise only a disconnect during an active peer connection
                    // matters.
                    if (savedWifiState != null && networkInfo.isConnected()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        Logger.debug(TAG, "WifiInfo: " + wifiInfo);
                        if (savedWifiState == null || wifiInfo == null) {
                            Logger.debug(TAG, " mWifiState " + savedWifiState);
                            return;
                        }
                        String ssid = "";
                        // A positive network id and a zero or negative one both read the SSID the
                        // same way. Only the second branch treats an SSID containing "unknown" as
                        // missing and falls back to the gateway check.
                        if (wifiInfo.getNetworkId() > 0) {
                            // On API levels above 27 the SSID comes from WifiInfo; below that,
                            // from the NetworkInfo extra info, and it stays empty if that extra is
                            // blank.
                            if (SystemUtils.isApiAbove27()) {
                                ssid = wifiInfo.getSSID();
                            } else {
                                if (!TextUtils.isEmpty(networkInfo.getExtraInfo())) {
                                    ssid = networkInfo.getExtraInfo();
                                }
                            }
                            Logger.debug(TAG, " ssid " + ssid + " networkId " + wifiInfo.getNetworkId() + " mWifiConfiguration " + savedWifiConfiguration);
                            if (savedWifiConfiguration != null && !TextUtils.isEmpty(savedWifiConfiguration.SSID)) {
                                // Quotes become NUL characters on both sides before comparing, so
                                // "\"AP\"" against a configured "\"AP\"" gives "\0AP\0" twice and
                                // matches. A quoted name only equals a quoted one, and an unquoted
                                // name only an unquoted one.
                                if (!TextUtils.isEmpty(ssid) && ssid.replace('"', '\0').equals(savedWifiConfiguration.SSID.replace('"', '\0'))) {
                                    Logger.debug(TAG, "ssid equal,so  connected.");
                                    markWifiReady();
                                }
                            }
                        } else {
                            if (SystemUtils.isApiAbove27()) {
                                ssid = wifiInfo.getSSID();
                            } else {
                                if (!TextUtils.isEmpty(networkInfo.getExtraInfo())) {
                                    ssid = networkInfo.getExtraInfo();
                                }
                            }
                            Logger.debug(TAG, " ssid " + ssid);
                            if (savedWifiConfiguration != null && !TextUtils.isEmpty(savedWifiConfiguration.SSID)) {
                                // An empty SSID or one containing "unknown" is treated as
                                // unreadable, and the gateway address decides instead.
                                if (!TextUtils.isEmpty(ssid) && !ssid.contains("unknown")) {
                                    if (ssid.replace('"', '\0').equals(savedWifiConfiguration.SSID.replace('"', '\0'))) {
                                        Logger.debug(TAG, "ssid equal,so  connected.");
                                        markWifiReady();
                                    }
                                } else { // SSID unavailable: fall back to the gateway address
                                    String apIp = WlanHelper.getRouteIp(appContext);
                                    Logger.debug(TAG, " apIp " + apIp);
                                    // Any gateway in 192.168.x.x, or the set peer address, counts
                                    // as the expected hotspot, whatever its SSID.
                                    if (!TextUtils.isEmpty(apIp) && (apIp.startsWith("192.168")
                                            || apIp.equals(WlanHelper.getPeerAddress(appContext)))) {
                                        markWifiReady();
                                    }
                                }
                            }
                        }
                    } else if (peerConnected && state == NetworkInfo.State.DISCONNECTED) {
                        needStopTransfer = true;
                    }
                }
            } else if (WifiApHelper.apStateChangedAction.equals(action)) {
                // The default of -1 applies when the extra is absent, so that case neither enables
                // nor stops anything.
                int state = intent.getIntExtra(WifiApHelper.extraWifiState, -1);
                Logger.debug(TAG, "onReceive soft ap state = " + state);
                if (state == WifiApHelper.apStateEnabled) {
                    markWifiReady();
                    PermissionUtil.ensureSettingsPermission(getApplicationContext());

                    // Progress 2 is the value case 4 stores when it clears wifiReady. Here the
                    // timeout message (code 25) is re-armed for 60 seconds, and markWifiReady or a
                    // new peer report cancels it.
                    if (settings.getProgress() == 2) {
                        Logger.debug(TAG, "Resend the message.");
                        sessionHandler.removeMessages(25);
                        sessionHandler.sendMessageDelayed(sessionHandler.obtainMessage(25),
                                60000L);
                    }
                } else if (peerConnected && state == WifiApHelper.apStateDisabled) {
                    needStopTransfer = true;
                }
            }

            // Reports the current Wi-Fi state to the usage-stats listener first, then stops the
            // session with reason 481. This assumes session is non-null whenever peerConnected is
            // true.
            if (needStopTransfer) {
                shareListener.onWifiLost(wifiManager.getWifiState());
                session.stopTransfer(481, false);
            }
        }
    }

    /**
     * Main-looper handler. Singletons and sessions only get weak references to it, and stopService
     * and onDestroy clear its queue.
     */
    private ServiceHandler sessionHandler;
    /**
     * Each start*Session call replaces this with a new thread at priority 5, whose looper drives
     * the session handler.
     */
    private HandlerThread sessionThread;

    private WifiStateReceiver wifiStateReceiver;

    private MigrationUsageStats shareListener;
    /**
     * Weak reference to a UI handler that receives raw receiver intents as code 200; null when no
     * UI is attached.
     */
    private WeakReference<Handler> clientHandlerRef;

    /**
     * Shows the update tip only for an AppAction item whose path contains this package's name
     * and ends in ".apk". All other items completing in role 1 produce no callback.
     */
    private void showUpdateAppTip(int transferRole, ItemInfo itemInfo) {
        Logger.debug(TAG, "onShowUpdateAppTip transferRole : " + transferRole + ", mItemType : " + itemInfo.itemType);
        ActionBase action = actionManager.findActionByCode(itemInfo.itemType);
        if (action != null && action instanceof AppAction) {
            // The apk arrives as base.apk in a folder named after its package, so its path names it.
            String apkFileName = itemInfo.filePath;
            Logger.debug(TAG, "apkFileName : " + apkFileName);
            if (!TextUtils.isEmpty(apkFileName) && apkFileName.contains(getPackageName()) && apkFileName.endsWith(".apk")) {
                // Each listener receives the item with role 1, the same as role-0 items do in case
                // 8.
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onItemResult(transferRole, itemInfo);
                }
            }
        }
    }

    /**
     * Weak reference to the service, so queued messages do not keep a destroyed service alive. The
     * handler also reads outer fields such as settings and listeners directly.
     */
    private class ServiceHandler extends Handler {
        private WeakReference<DataMigrationService> serviceRef;

        ServiceHandler(WeakReference<DataMigrationService> serviceRef) {
            super(Looper.getMainLooper());
            this.serviceRef = serviceRef;
        }

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            DataMigrationService service = serviceRef.get();
            if (service == null) {
                Logger.debug(TAG, "DataMigrationService may be destroyed already!");
                return;
            }
            int i;
            // msg.what indexes messageNames directly, so every code sent to this handler must lie
            // within that array.
            Logger.debug(TAG, "Receive message: " + messageNames[msg.what] +
                    ", SessionHandler : " + service.session);
            switch (msg.what) {
                case 4: // MSG_PEER_SOCKET_CONNECTED
                    // The peer's progress code is stored in settings, where the receiver later
                    // reads it. Code 2 clears wifiReady so a new link must be confirmed, and code
                    // 0 marks the peer as connected.
                    int progress = msg.arg1;
                    Logger.info(TAG, "MSG_PEER_SOCKET_CONNECTED code: " + progress);
                    settings.setProgress(progress);
                    // Any report from the peer cancels the pending timeout that case 25 would
                    // raise.
                    removeMessages(25);
                    if (progress == 2) {
                        wifiReady = false;
                    }
                    if (progress == 0) {
                        peerConnected = true;
                        if (service.session != null) {
                            service.session.onSocketConnected();
                        }
                        // Unfinished work is prepared only once the socket exists, then the
                        // current state is pushed to the actions.
                        actionManager.prepareUnfinished();
                        // Again after the scans above, so the actions can trim what they found.
                        actionManager.notifySessionStatus(actionManager.getState());
                    }
                    // The list size is read once; a listener added during this loop would not be
                    // called.
                    int len = listeners.size();
                    for (i = 0; i < len; ++i) {
                        listeners.get(i).onError(progress);
                    }
                    break;
                case 8: // MSG_ITEM_COMPLETE
                    ItemInfo itemInfo = (ItemInfo) msg.obj;
                    Logger.debug(TAG, "DMRCrash MSG_ITEM_COMPLETE itemInfo " + itemInfo);
                    // Role 1 forwards only the app's own apk item. Role 0 forwards every item to
                    // listeners. Any other role restores file times when needed and tells the
                    // session instead of the listeners.
                    int transferRole = settings.getRole();
                    if (transferRole == 1) {
                        showUpdateAppTip(transferRole, itemInfo);
                    } else if (transferRole == 0) {
                        for (i = 0; i < listeners.size(); ++i) {
                            listeners.get(i).onItemResult(transferRole, itemInfo);
                        }
                    } else {
                        if (MigrationConfig.getInstance(appContext).getMode() == 1) {
                            if (FileUtils.isMediaType(itemInfo.itemType)) {
                                FileTime fileTime = FileTime.fromMillis(itemInfo.lastModified);
                                Path path = FileSystems.getDefault().getPath(Uri.parse(itemInfo.filePath).getPath());
                                if (fileTime != null && path != null) {
                                    try {
                                        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                                            Files.setLastModifiedTime(path, fileTime);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (service.session != null) {
                            service.session.onItemComplete(itemInfo);
                        }
                    }
                    break;

                case 11: // MSG_BATCH_COMPLETE
                    BatchInfo batchInfo = (BatchInfo) msg.obj;
                    Logger.debug(TAG, "DMRCrash MSG_BATCH_COMPLETE batchInfo " + batchInfo);
                    if (service.session != null) {
                        service.session.onActionUpdate(batchInfo);
                    }
                    // Only batches of action type 265 write a record here;
                    // markSettingActionComplete returns for every other type.
                    markSettingActionComplete(batchInfo);
                    service.dataSession.onBatchComplete(batchInfo);
                    // The batch leaves actionManager only after the session, the settings record
                    // and dataSession have all seen it.
                    service.actionManager.removeBatch(batchInfo);
                    break;

                case 12: // MSG_SESSION_STARTED
                    ActionBase startedAction = (ActionBase) msg.obj;
                    // Status 2 is set before any listener sees the action, so they observe the
                    // started state.
                    startedAction.setStatus(2);
                    Logger.debug(TAG,
                            " MSG_SESSION_STARTED actoin type " + startedAction.getLabel() + " " + startedAction.getActionType());
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onActionFailed(startedAction);
                    }
                    break;

                case 13: // MSG_SESSION_COMPLETED
                    ActionBase completedSession = (ActionBase) msg.obj;

                    if (service.session != null) {
                        service.session.onActionReady(completedSession);
                    }

                    // Real statuses 4 and 5 both collapse to displayed status 4, and anything else
                    // becomes 3. For example, realStatus 5 gives status 4, and realStatus 2 gives
                    // status 3.
                    int status = completedSession.getRealStatus();
                    if (status == 4 ||
                            status == 5) {
                        completedSession.setStatus(4);
                    } else {
                        completedSession.setStatus(3);
                    }

                    Logger.debug(TAG, "Session complete name = " + completedSession.getLabel()
                            + ", status = " + completedSession.getStatus());

                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onActionProgress(completedSession);
                    }
                    break;

                case 14: // MSG_START_DATA_MIGRATION
                    // An arg1 of 2 makes the session flush first, and the main thread then sleeps
                    // 300 ms before the session resumes.
                    int resetStatus = msg.arg1;
                    migrationStarted = true;
                    Logger.debug(TAG, "start send data");

                    // Data sending starts before the session resumes, and unselected actions are
                    // cleaned only after both.
                    actionManager.sendData();
                    if (service.session != null) {
                        if (resetStatus == 2) {
                            service.session.onFlush();
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        service.session.onResume();

                    }
                    service.actionManager.cleanUnselectedActions();
                    break;

                case 15: // MSG_ON_BACKUP_DATA_READY
                    Logger.debug(TAG, "DMRCrash MSG_ON_BACKUP_DATA_READY " + msg.arg1);
                    // Total length is refreshed for every event, even before migration starts, so
                    // listeners always get a current figure.
                    service.actionManager.updateTotalLength();
                    if (migrationStarted) {

                        // While the manager status is 1, every ready type is sent; otherwise only
                        // types that hasContinueAction accepts.
                        if (actionManager.getStatus() == 1) {
                            Logger.debug(TAG, "Backup data ready. type = " + msg.arg1);
                            service.actionManager.sendActionIfReady(msg.arg1);
                        } else {
                            if (actionManager.hasContinueAction(msg.arg1)) {
                                Logger.debug(TAG, "Backup data ready. type = " + msg.arg1);
                                service.actionManager.sendActionIfReady(msg.arg1);
                            }
                        }
                    } else {
                        Logger.debug(TAG,
                                "Migration is not started, ignore data ready event, type = " + msg.arg1);
                    }
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onProgressChanged(msg.arg1);
                    }
                    break;

                case 16: // MSG_ACTION_ADD
                    service.actionManager.updateTotalLength();
                    ActionBase addedAction = (ActionBase) msg.obj;
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onActionBegin(addedAction);
                    }

                    break;

                case 18: // MSG_SHARE_START

                    Logger.debug(TAG, "DMRCrash MSG_SHARE_START ");
                    // shareRunning holds back the completion message until case 17 clears it.
                    service.shareRunning = true;
                    service.actionManager.setState(2);
                    if (service.session != null) {
                        service.session.setService(service);
                        service.session.onNotificationUpdate();
                    }
                    service.actionManager.setShareFlag(true);

                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onIdle();
                    }
                    break;

                case 17: // MSG_SHARE_COMPLETE
                    Logger.debug(TAG, "DMRCrash MSG_SHARE_COMPLETE " + msg.arg1);

                    // Wi-Fi is kept only when the share succeeded, the session is a server handler
                    // and finishBatch returns true. Short-circuiting means finishBatch is called
                    // only in the first two cases.
                    if (ItemInfo.isFailure(msg.arg1) || !(service.session instanceof ServerMessageHandler)
                            || !service.actionManager.finishBatch()) {
                        service.restoreWlanState();
                    }

                    service.actionManager.setShareFlag(false);
                    // The result code is applied to all actions, cancellations follow, and the
                    // overall status and reason are derived last, so the reason reflects the
                    // updated actions.
                    service.actionManager.setAllStatus(msg.arg1);

                    service.actionManager.cancelActionsIfRequired(msg.arg1);
                    service.actionManager.updateStatusFromActions();
                    service.actionManager.setReasonStatus(msg.arg1);
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onSpeedChanged(msg.arg1);
                    }
                    // Cleared before the check below, otherwise the completion message could never
                    // be posted from here.
                    service.shareRunning = false;
                    notifyMigrationCompleteIfNeeded();
                    break;

                case 19: // MSG_ACTION_COMPLETE
                    ActionBase completedAction = (ActionBase) msg.obj;
                    // In mode 1, finishing the last action ends the need for the migration
                    // network, so Wi-Fi is restored right away.
                    if (service.settings.getMode() == 1 && service.actionManager.isLastAction(completedAction)) {
                        service.restoreWlanState();
                    }
                    // Displayed status 3 is replaced by the action's real status before listeners
                    // and reportAction read it.
                    if (completedAction.getStatus() == 3) {
                        completedAction.setStatus(completedAction.getRealStatus());
                    }
                    service.actionManager.updateStatusFromActions();
                    Logger.debug(TAG, "Action complete, name = " + completedAction);
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onActionEnd(completedAction);
                    }
                    reportAction(completedAction);
                    // Every finished action rechecks completion, so the last one to finish
                    // triggers the completion message.
                    service.notifyMigrationCompleteIfNeeded();
                    break;

                case 20: // MSG_MIGRATION_COMPLETE
                    // Teardown order: listeners are told first, then progress is reset, the
                    // session is detached and the state returns to 1 before the service stops.
                    for (i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onCancel();
                    }
                    service.actionManager.resetProgressAll();
                    if (service.session != null) {
                        service.session.setService(null);
                    }
                    service.actionManager.setState(1);
                    int reasonStatus = service.actionManager.getReason();
                    int mode = MigrationConfig.getInstance(appContext).getMode();
                    // Only reason 200 in mode 1 updates the cloud task with the timeout and the
                    // remote IMEI from the config.
                    if (200 == reasonStatus && mode == 1) {
                        Logger.debug(TAG, " MSG_MIGRATION_COMPLETE " + reasonStatus + " ready to clear database connection");
                        CloudTask cloudTask = new CloudTask();
                        cloudTask.timeoutMillis = MigrationConfig.getInstance(serviceRef.get()).getTimeoutMillis();
                        cloudTask.receiverImei = MigrationConfig.getInstance(serviceRef.get()).getRemoteImei();
                        MigrationRepository.getInstance(serviceRef.get()).updateCloudTaskAsync(cloudTask);
                    }

                    // Only a server session restores Wi-Fi here; restoreWlanState would also
                    // return on its own when no state is saved.
                    if (service.session != null && service.session instanceof ServerMessageHandler &&  savedWifiState != null) {
                        service.restoreWlanState();
                    }
                    // stopService returns early in role 1, leaving the session and the service
                    // running.
                    service.stopService();
                    break;

                case 23: // MSG_ACTION_INFO_UPDATE
                    Logger.debug(TAG, "DMRCrash MSG_ACTION_INFO_UPDATE " + msg.arg1 + " arg2 " + msg.arg2);
                    // arg2 selects the follow-up: 1 recomputes the total length and is passed on
                    // as the update flag, and 2 removes action arg1 from the session.
                    boolean updateFlag = (msg.arg2 == 1);
                    if (updateFlag) {
                        service.actionManager.updateTotalLength();
                    }
                    if (msg.arg2 == 2 && service.session != null) {
                        service.session.onRemoveAction(msg.arg1);
                    }
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onStatusChanged(msg.arg1, updateFlag);
                    }
                    break;

                case 22: // MSG_BACKUP_DATA_COMPLETE
                    Logger.debug(TAG, "Backup date complete. type = " + msg.arg1);
                    if (service.session != null) {
                        service.session.onStatusChanged(msg.arg1);
                    }
                    break;

                case 21: // MSG_ALL_SESSIONS_SHARE_FINISH
                    if (service.session != null) {
                        service.session.stopTransfer(msg.arg1, false);
                    }
                    break;

                case 25: // MSG_WIFI_5G_TIMEOUT
                    // Reached when the 60-second Wi-Fi wait expires. Progress 3 is stored and sent
                    // to listeners through the same onError path as the peer codes in case 4.
                    service.settings.setProgress(3);
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onError(3);
                    }
                    break;
                case 26: // MSG_ACTION_ADD_SHARES
                    if (service.session != null) {
                        // arg1 1 means obj is a list of session items; any other value means a
                        // single TransferTask.SessionItem.
                        if (msg.arg1 == 1) {
                            service.session.onTasksUpdated((ArrayList) msg.obj);
                        } else {
                            service.session.onTaskUpdate((TransferTask.SessionItem) msg.obj);
                        }
                    }
                    break;
                case 27: // MSG_AVAILABLE_SIZE_CHANGED
                    // Only the client side stores the reported free space, taken from obj as a
                    // Long; listeners are notified either way.
                    boolean isServer = msg.arg1 == 1;
                    if (!isServer) {
                        actionManager.setAvailableStorage((Long) msg.obj);
                    }
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onFinish();
                    }
                    break;
                case 28: // MSG_SEND_UPDATE_APP
                    service.sendDataMigrationApp();
                    break;
                case 29: // MSG_CHANGE_DEFAULT_SMS
                    for (i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onCount(msg.arg1);
                    }
                    break;
                case 30: // MSG_RECEIVER_SAFE_BOX_OPEND
                    // A null obj is ignored; otherwise obj must be a Boolean.
                    if (null != msg.obj) {
                        actionManager.setReceiverOpenSoftBox((Boolean) msg.obj);
                    }
                    break;

                case 31: // MSG_UPDATE_ACTION_INSERT_DB_STATUS
                    // Listeners get onStart on every such message after all actions are inserted,
                    // not only the first time.
                    if (actionManager != null) {
                        actionManager.updateInsertToDbStatus();
                        if (actionManager.isAllActionInsertedToDb()) {
                            for (i = 0; i < listeners.size(); ++i) {
                                listeners.get(i).onStart();
                            }
                        }
                    }
                    break;
                case 32: // MSG_UPDATE_RETRANS_MODE_ACTION_INFO
                    // A null WlanMessage is skipped; otherwise it goes to the session as its
                    // message 14.
                    WlanMessage currentMessage = actionManager.createWlanMessage(msg.arg1);
                    Logger.debug(TAG, " MSG_UPDATE_RETRANS_MODE_ACTION_INFO " + currentMessage);
                    if (currentMessage != null && service.session != null) {
                        service.session.sendMessage(service.session.obtainMessage(14, currentMessage));
                    }
                    break;
                case 33: // MSG_NOTIFY_CUSTOM_MSG
                    // obj must be an Integer; a null obj or a missing session drops the message.
                    if (DataMigrationService.this.session != null && msg.obj != null) {
                        DataMigrationService.this.session.onProgress((Integer) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The Wi-Fi lock is released only when the wake lock was held. wakeLock is set to null so the
     * next acquire creates a new one, while wifiLock is kept and acquired again.
     */
    private void releaseWakeLock() {
        synchronized (wakeLockLock) {
            if (null != wakeLock && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
                if (null != wifiLock && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                Logger.debug(TAG, "Release wake lock");
            }
        }
    }

    /**
     * Clears the peer and migration flags, quits the session handler and drops the locks.
     * wifiReady is left as is, and callers reset it themselves.
     */
    private void stopSession() {
        Logger.debug(TAG, "stopSession");
        migrationStarted = false;
        peerConnected = false;
        if (session != null) {
            session.onQuit();
            session = null;
        }
        releaseWakeLock();
    }

    /**
     * Takes a partial CPU wake lock with no timeout, plus a high-performance Wi-Fi lock when the
     * WifiManager from onCreate is present; both stay held until releaseWakeLock.
     */
    private void acquireWakeLock() {
        synchronized (wakeLockLock) {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (null == wakeLock) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "datamigration:DataMigration-lock");
            }
            wakeLock.acquire();
            if (null != wifiManager) {
                if (null == wifiLock) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DataMigration-lock");
                }
                wifiLock.acquire();
            }
            Logger.debug(TAG, "Acquire wake lock");
        }
    }

    /**
     * Persists an outcome only in mode 1, only for final statuses 4 or 5, and only for
     * transferable action types other than 769.
     */
    private void reportAction(ActionBase action) {
        if (action == null) {
            return;
        }

        if (MigrationConfig.getInstance(appContext).getMode() == 1 &&
                (action.getStatus() == 4 || action.getStatus() == 5) &&
                action.getActionType() != 769 && MigrationData.isTransferable(action.getActionType())) {

            SenderActionRecord record = new SenderActionRecord();
            record.senderImei = MigrationConfig.getInstance(appContext).getRemoteImei();
            record.actionType = action.getActionType();
            record.status = action.getStatus();
            MigrationRepository.getInstance(appContext).saveActionRecordAsync(record);
        }
    }

    /**
     * Records only setting actions (type 265) in mode 1. Batch state 2 is saved as status 4 and
     * state 3 as status 5; other states are not recorded.
     */
    private void markSettingActionComplete(BatchInfo info) {
        final int actionType = ItemInfo.toActionType(info.actionType);
        switch (actionType) {
            case 265:
                break;
            default:
                return;
        }
        Logger.debug(TAG, "markSettingActionComplete " + info);
        if (MigrationConfig.getInstance(appContext).getMode() == 1 &&
                (info.state == 2 || info.state == 3)) {
            SenderActionRecord record = new SenderActionRecord();
            record.senderImei = MigrationConfig.getInstance(appContext).getRemoteImei();
            record.actionType = actionType;
            record.status = (info.state == 2) ?
                    4 : 5;
            MigrationRepository.getInstance(appContext).saveActionRecordAsync(record);
        }
    }

    public void markWifiReady() {
        // The null check runs outside sessionLock, so a readiness event before any session exists
        // is dropped instead of remembered.
        if (session == null) {
            Logger.debug(TAG, "Session handler is null.");
            return;
        }
        synchronized (sessionLock) {
            if (wifiReady) {
                Logger.debug(TAG, "The wifi has been ready.");
                return;
            }

            session.onStart();
            wifiReady = true;
            // Readiness cancels the pending Wi-Fi timeout message, so case 25 does not fire.
            sessionHandler.removeMessages(25);
        }
    }

    /**
     * Replaces any earlier receiver. Type 0 listens for connectivity and Wi-Fi state changes, and
     * any other type listens for soft-AP state. Above API 32 the receiver is registered with the
     * exported flag.
     */
    public void registerWifiReceiver(int connectType) {
        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
        }
        wifiStateReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        if (connectType == 0) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        } else {
            filter.addAction(WifiApHelper.apStateChangedAction);
        }
        if (SystemUtils.isApiAbove32()) {
            registerReceiver(wifiStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiStateReceiver, filter);
        }

    }

    /**
     * Releases the network request at once, then restores the snapshot on an io thread. Mode 0
     * restores client Wi-Fi; other modes restore the server setup. The snapshot is set to null
     * only after that restore runs.
     */
    public void restoreWlanState() {
        Logger.debug(TAG, "restoreWlanState mWifiState " + savedWifiState);
        synchronized (this) {
            if (savedWifiState == null) {
                return;
            }
            if (null != connectivityManager) {
                WifiApHelper.getInstance(appContext).releaseNetworkRequest(connectivityManager);
            }
            // Observable.empty emits only onComplete, so this chain just moves the restore work
            // onto the io scheduler.
            Observable.empty().observeOn(Schedulers.io())
                    .subscribe(new Observer<Object>() {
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
                            if (DataMigrationService.this.settings.getMode() == 0) {
                                WifiStateUtils.restoreWifiState(DataMigrationService.this.appContext, DataMigrationService.this.savedWifiState);
                            } else {
                                WifiStateUtils.restoreServerState(DataMigrationService.this.appContext, DataMigrationService.this.savedWifiState);
                            }
                            savedWifiState = null;
                        }
                    });
        }
    }

    /**
     * Stores both the snapshot to restore later and the configuration whose SSID the receiver
     * matches.
     */
    public void saveWifiState(WifiStateSnapshot state, WifiConfiguration wifiConfig) {
        this.savedWifiState = state;
        this.savedWifiConfiguration = wifiConfig;
    }

    /**
     * Turns off session notifications, then builds and sends this app's own package on a new
     * thread. The app action (type 257) is found or added, backup and copying start, and migration
     * starts with state 1.
     */
    public void sendDataMigrationApp() {
        session.setNotifying(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (AppAction.backupLock) {
                    try {
                        // If the backup lock is held elsewhere, the thread waits up to 100 seconds
                        // on its monitor; if the lock is free it is released at once and the
                        // thread continues.
                        if (!AppAction.backupLock.tryLock()) {
                            AppAction.backupLock.wait(100000);
                        } else {
                            AppAction.backupLock.unlock();
                        }
                        AppAction action = (AppAction) actionManager
                                .findActionByType(257);
                        if (action == null) {
                            action = (AppAction) actionManager.addActionByType(257, false);
                        }
                        actionManager.startActions();
                        action.startBackupSelf(appContext);
                        action.setAppDataSelected(true);

                        action.startCopying();
                        actionManager.recordTime(true);

                        actionManager.updateTotalLength();
                        actionManager.setState(1);
                        actionManager
                                .startMigration(0);
                    } catch (Exception e) {
                        Logger.debug(TAG, "sendDataMigrationApp : " + e);
                    }
                }
            }
        }).start();

    }

    /**
     * Only a server handler can report available storage; a client session or no session does
     * nothing.
     */
    public void runServerSessionTask() {
        if (session != null) {
            if (session instanceof ServerMessageHandler) {
                ((ServerMessageHandler) session).sendAvailableStorage();
            }
        }
    }

    public void setSessionEnabled(boolean enabled) {
        if (session != null) {
            session.setSyncEnabled(enabled);
        }
    }

    /**
     * Delegates to the session's own reset; it does nothing without a session.
     */
    public void resumeSession() {
        if (session != null) {
            session.reset();
        }
    }

    /** Start client session */
    public void startClientSession() {
        // The old session and its locks go first, so only one session handler is ever active. The
        // new handler starts paused and waits for markWifiReady.
        stopSession();

        wifiReady = false;
        migrationCompleteSent = false;

        sessionThread = new HandlerThread(
                ChannelUtils.prefixDm("client"),
                5);
        sessionThread.start();
        session = new ClientSessionHandler(
                this, sessionThread.getLooper(), new WeakReference<>(sessionHandler));
        session.onPause();

        Logger.debug(TAG, "Client session started");

        // Each client session gets a new random session ID after the config reset, and the shared
        // singletons are reset before preparation starts.
        settings.reset();
        settings.setSessionId(UUID.randomUUID().toString());
        actionManager.resetState();
        dataSession.reset();
        sessionManager.reset();

        // cleanAndPrepare runs on an io thread; actionManager.reset then runs on the main thread
        // only after it emits, and errors are printed and logged.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) {
                actionManager.cleanAndPrepare();
                e.onNext(1);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        actionManager.reset();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        Logger.debug(TAG, throwable.toString());
                    }
                });
        acquireWakeLock();
    }

    /** Start server session */
    public void startServerSession() {
        // Same order as the client path, except that the action list is reset too, no new session
        // ID is made and the handler is created after the resets.
        stopSession();

        wifiReady = false;
        migrationCompleteSent = false;

        settings.reset();

        actionManager.resetState();
        actionManager.resetList();
        dataSession.reset();
        sessionManager.reset();

        sessionThread = new HandlerThread(
                ChannelUtils.prefixDm("server"),
                5);
        sessionThread.start();
        session = new ServerMessageHandler(
                this, sessionThread.getLooper(), new WeakReference<>(sessionHandler));
        session.onPause();

        Logger.debug(TAG, "Server session started");

        // cleanAndPrepare runs on an io thread with no follow-up and no error handler.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                actionManager.cleanAndPrepare();
            }
        }).subscribeOn(Schedulers.io()).subscribe();

        acquireWakeLock();
    }

    /**
     * Unregisters the receiver and clears every queued message. In role 1 it stops there, leaving
     * the session, locks and service alive.
     */
    public void stopService() {
        Logger.debug(TAG, "Stop the service.");
        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        sessionHandler.removeCallbacksAndMessages(null);
        if (settings.getRole() == 1) {
            return;
        }
        stopSession();
        stopSelf();
    }

    /**
     * Without a session there is nothing to stop, so only the saved Wi-Fi state is restored.
     */
    public void stopTransfer(int reason) {
        Logger.debug(TAG, "Stop transfer reason = " + reason);
        if (session == null) {
            restoreWlanState();
            return;
        }
        session.stopTransfer(reason, true);
    }

    /**
     * The handler is created first because every singleton below receives a weak reference to it;
     * listeners must exist before addListener is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");

        sessionHandler = new ServiceHandler(new WeakReference<>(this));
        settings = MigrationConfig.getInstance(this);
        sessionManager = BackupSessionManager.getInstance(this);

        dataSession = TransferTask.getInstance(this);
        dataSession.setHandler(new WeakReference<Handler>(sessionHandler));
        actionManager = MigrationData.getInstance(this);
        actionManager.setHandler(new WeakReference<Handler>(sessionHandler));
        actionManager.setDataFactory(dataSession);

        dataSession.setMigrationData(actionManager);

        listeners = new ArrayList<TransferCallbackAdapter>();

        countryCodeObserver = new CountryCodeObserver(this, sessionHandler);
        countryCodeObserver.register();

        appContext = getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(CONNECTIVITY_SERVICE);
        MigrationUsageStats.init(getApplication());
        shareListener = MigrationUsageStats.getInstance(appContext);
        addListener(shareListener);
        BaseSessionHandler.removeNotifications(this);
        Logger.init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        sessionHandler.removeCallbacksAndMessages(null);
        // Role 2 is written before stopSession, so the config no longer holds a role in which
        // stopService would return early.
        settings.setRole(2);
        stopSession();
        if (shareListener != null) {
            removeListener(shareListener);
            shareListener = null;
        }
        // Undoes the countryCodeObserver.register call made in onCreate.
        appContext.getContentResolver().unregisterContentObserver(countryCodeObserver);
        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void addListener(TransferCallbackAdapter callback) {
        listeners.add(callback);
    }

    /**
     * Marks the session finished, then hands the received item to the matching app action on a new
     * thread; an item of any other type is only logged.
     */
    public void installDataMigrationApp(ItemInfo itemInfo) {
        if (session != null) {
            session.markFinished();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                ActionBase action = actionManager.findActionByCode(itemInfo.itemType);

                if (action != null && action instanceof AppAction) {
                    Logger.debug(TAG, "installDataMigrationApp.");
                    ((AppAction) action).onItemReceived(itemInfo);
                } else {
                    Logger.debug(TAG, "Action is null with item type " + itemInfo.itemType);
                }
            }
        }).start();
    }

    /**
     * Posts code 20 only when no action is incomplete, no share is running and it was not sent
     * yet. For example, if the last action completes mid-share, nothing happens until case 17
     * clears shareRunning and calls this again.
     */
    public void notifyMigrationCompleteIfNeeded() {
        int count = actionManager.getUncompleteActionCount();
        Logger.debug(TAG, " notifyMigrationCompleteIfNeeded "
                + count
                + " mShareRunning " + shareRunning
                + " mMigrationCompleteMsgSent " + migrationCompleteSent);
        if (count == 0 && shareRunning == false && migrationCompleteSent == false) {
            sessionHandler.obtainMessage(20).sendToTarget();
            migrationCompleteSent = true;
        }
    }

    public void removeListener(TransferCallbackAdapter callback) {
        listeners.remove(callback);
    }

    public void clearClientHandler() {
        // Stops the receiver from forwarding intents; it checks for null before each use.
        clientHandlerRef = null;
    }

    public void setClientHandler(WeakReference<Handler> clientHandler) {
        this.clientHandlerRef = clientHandler;
    }

    /**
     * Replaces only the snapshot; the saved configuration used for SSID matching stays unchanged.
     */
    public void setWifiState(WifiStateSnapshot state) {
        this.savedWifiState = state;
    }
}
