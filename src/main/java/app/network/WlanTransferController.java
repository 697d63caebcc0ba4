/*
 * Coordinates one Wi-Fi migration session between two devices. startSession creates a command
 * thread, whose callbacks in commandListener drive a handshake in which the protocol header
 * exchange records remote device details. After that, either a server thread accepts data sockets
 * (role 1 right after the header, role 0 from startServer), or a client session thread starts once
 * both socketReady and transferStarted are true. Action lists travel as nested messages built by
 * buildActionMessage and unpacked by addActionInfo. Results reach the caller as Handler messages
 * through a weak reference, and stopShare posts message 17 with the final status at most once per
 * session.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;

import app.backup.AppAction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import app.migration.BaseSessionHandler;
import app.migration.MigrationConfig;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import app.migration.task.ItemInfo;
import app.util.CountDownWaiter;
import app.util.Logger;
import app.util.StorageHelper;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import icloud.data.MigrationRepository;
import icloud.data.SenderActionRecord;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.List;

public class WlanTransferController {
    private static final String TAG = "WlanTransfer";
    private Context context = null;
    private BaseSessionThread sessionThread = null;
    private CountDownWaiter transferCallback = null;
    private String host = null;
    /**
     * Role passed to startSession. The branches below test only for 0 and 1.
     */
    private int role = 0;
    /**
     * Set once the header exchange ends without a 5G switch.
     */
    private boolean socketReady = false;
    /**
     * Set by startTransfer. Both flags must be true before sendActionInfo or startClientSession
     * does anything, so whichever event arrives second triggers the work.
     */
    private boolean transferStarted = false;
    private WifiManager wifiManager = null;
    private MigrationData database = null;
    private BackupSessionManager migrationState = null;
    /**
     * Last stop status, reset to 200 by startSession and sent as arg1 of message 17.
     */
    private int status = 200;
    /**
     * onSocketReady checks and uses commandThread under the same lock that releaseThreads holds
     * while stopping and clearing it.
     */
    private Object lock = new Object();
    private WlanCommandThread commandThread = null;
    private WlanServerThread serverThread = null;
    private WeakReference<Handler> handlerRef = null;
    /**
     * Makes stopShare run once per session. requestSync also reads it to refuse sending a sync.
     */
    private boolean stopped = false;
    /**
     * Once true, later protocol messages still update config but no longer store the header or
     * reset the database state.
     */
    private boolean headerReceived = false;
    private BaseSessionHandler listener = null;
    private ConnectivityManager connectivityManager = null;
    /**
     * Each accepted connection gets its own SocketSessionThread, which becomes sessionThread.
     */
    private WlanServerThread.SocketListener socketListener = new WlanServerThread.SocketListener() {
        @Override
        public void onAccept(Socket socket) {
            WlanTransferController.this.startSocketSession(socket);
        }
    };
    private WlanCommandListener commandListener = new WlanCommandListener() {
        @Override
        public void onStopTransferSynAck(WlanMessage wlanMessage) {
            // Sends the acknowledgement with the current status before local teardown, while the
            // command thread still exists.
            WlanTransferController.this.commandThread.sendStopTransferAck(WlanTransferController.this.status);
            WlanTransferController.this.stopShare();
        }

        @Override
        public void onNetworkSync(WlanMessage wlanMessage) {
            Logger.info(WlanTransferController.TAG, " onRecvSyncNetwork ");
            // Moves the listener call onto a single background thread, off the thread that
            // delivered the message. Both the sync request and its acknowledgement notify the
            // listener.
            Observable.just(1).subscribeOn(Schedulers.single()).subscribe(WlanTransferController.this.syncListener);
            if (WlanTransferController.this.commandThread != null) {
                WlanTransferController.this.commandThread.sendNetworkSyncAck();
            }
        }

        @Override
        public void onStopTransfer(WlanMessage wlanMessage) {
            // The remote code is converted to a local status, stored, passed to the session
            // thread, and echoed back in the SynAck.
            WlanTransferController.this.status = ItemInfo.toLocalStatus((Integer) wlanMessage.get(773));
            if (WlanTransferController.this.sessionThread != null) {
                WlanTransferController.this.sessionThread.stopSession(WlanTransferController.this.status);
            }
            WlanTransferController.this.commandThread.sendStopTransferSynAck(WlanTransferController.this.status);
        }

        @Override
        public void onNetworkSyncAck(WlanMessage wlanMessage) {
            Logger.info(WlanTransferController.TAG, " onRecvSyncNetworkAck ");
            Observable.just(1).subscribeOn(Schedulers.single()).subscribe(WlanTransferController.this.syncListener);
        }

        @Override
        public void onProtocolMessage(WlanMessage wlanMessage) {
            Logger.info(WlanTransferController.TAG, " onRecvProtocolMsg headerSet " + wlanMessage);
            MigrationConfig instance = MigrationConfig.getInstance(WlanTransferController.this.context);
            instance.setRemoteImei((String) wlanMessage.get(1793));
            instance.setRemoteDevice((String) wlanMessage.get(1795));
            Object sameVendor = wlanMessage.get(261);
            if (sameVendor != null) {
                instance.setRemoteMeizu((Boolean) sameVendor);
            }
            Object protocolVersion = wlanMessage.get(1027);
            if (protocolVersion != null) {
                instance.setProtocolVersion((Integer) protocolVersion);
            }
            // Role 1 answers with its own header. Role 0 sent its header first, from
            // onSocketReady.
            if (WlanTransferController.this.role == 1) {
                WlanTransferController.this.commandThread.sendProtocolMessage();
            }
            if (WlanTransferController.this.role == 0) {
                // Only role 0 reads the remote setup mode, and only the value 1 marks the remote
                // as set up.
                Object setupMode = wlanMessage.get(778);
                if (setupMode != null) {
                    int remoteSetupMode = (Integer) setupMode;
                    Logger.info(WlanTransferController.TAG, " remoteSetupMode " + Integer.toHexString(remoteSetupMode));
                    BackupSessionManager.getInstance(WlanTransferController.this.context).setRemoteSetup(remoteSetupMode == 1);
                }
            }
            if (!WlanTransferController.this.headerReceived) {
                WlanTransferController.this.migrationState.setRemoteHeader(wlanMessage);
                WlanTransferController.this.headerReceived = true;
                if (WlanTransferController.this.role == 0) {
                    WlanTransferController.this.migrationState.setReceiverHeader(wlanMessage);
                    // Only the receiving role resets the database and moves it to state 1, and
                    // only with the first header.
                    WlanTransferController.this.database.resetState();
                    WlanTransferController.this.database.setState(1);
                }
            }
            if (WlanTransferController.this.role == 0) {
                // Optional fields are forwarded only when present: available size as message 27, a
                // JSON action record list as the continue list, and the safe box flag as message
                // 30.
                Object availableSize = wlanMessage.get(1282);
                if (availableSize != null) {
                    WlanTransferController.this.sendDataMessage(availableSize);
                }
                Object actionRecords = wlanMessage.get(2052);
                if (actionRecords instanceof String) {
                    WlanTransferController.this.database.createContinueList(SenderActionRecord.fromJson((String) actionRecords));
                }
                Object safeBoxOpened = wlanMessage.get(260);
                if (safeBoxOpened != null) {
                    Logger.info(WlanTransferController.TAG, " receiverOpenedSafeBox " + ((Boolean) safeBoxOpened).booleanValue());
                    WlanTransferController.this.sendSafeBoxMessage(safeBoxOpened);
                }
            }
            if (WlanTransferController.this.role == 0) {
                // Role 0 takes the remote transfer mode, while role 1 takes the session id
                // instead.
                Boolean transMode = (Boolean) wlanMessage.get(257);
                if (transMode != null) {
                    WlanTransferController.this.migrationState.setRemoteTransMode(transMode);
                }
            } else {
                instance.setSessionId((String) wlanMessage.get(1794));
            }
            BackupSessionManager.getInstance(WlanTransferController.this.context).getUpdateStatus();
            int result = 0;
            // If the remote supports 5G and this link does not use it, the threads are released,
            // socketReady stays false and message 4 carries arg1 2. Otherwise arg1 is 0. Example:
            // a 2.4 GHz link to a 5G-capable remote yields 2 and no server is started.
            if (!WlanTransferController.this.migrationState.isUsing5G() && WlanTransferController.this.migrationState.getRemoteDevice().isSupport5G()) {
                Logger.info(WlanTransferController.TAG, "Need change to 5G.");
                WlanTransferController.this.releaseThreads();
                result = 2;
            } else {
                WlanTransferController.this.socketReady = true;
                if (WlanTransferController.this.role == 0) {
                    // Role 0 tries to send its action list, which still waits for startTransfer if
                    // that has not happened yet.
                    WlanTransferController.this.sendActionInfo();
                } else {
                    // Role 1 now listens on the fixed data port for incoming sessions.
                    WlanTransferController.this.serverThread = new WlanServerThread(WlanTransferController.this.context, WlanTransferController.this.socketListener, 48004);
                    WlanTransferController.this.serverThread.startListening();
                }
            }
            WlanTransferController.this.sendMessage(4, result, -1, null);
        }

        @Override
        public void onSessionInfo(WlanMessage wlanMessage) {
            boolean noUpdate;
            // noUpdate is true only when the update status is 0. Only role 1 with no update syncs
            // cloud tasks and records actions.
            if (BackupSessionManager.getInstance(WlanTransferController.this.context).getUpdateStatus() == 0) {
                noUpdate = true;
            } else {
                noUpdate = false;
            }
            if (WlanTransferController.this.role == 1 && noUpdate) {
                MigrationRepository.getInstance(WlanTransferController.this.context).syncCloudTasks();
            }
            // Stores the remote action chain in the database before the list is read back below.
            WlanTransferController.this.addActionInfo(wlanMessage);
            if (WlanTransferController.this.role == 1 && noUpdate) {
                List<ActionBase> actions = WlanTransferController.this.database.getActionList();
                if (actions != null && actions.size() > 0) {
                    // For status 1, each transferable action with no stored record gets a new
                    // record holding the remote IMEI, type and status. This runs on the io
                    // scheduler with errors only logged, so sendStartTransfer below does not wait
                    // for it.
                    if (WlanTransferController.this.database.getStatus() == 1) {
                        Observable.fromIterable(actions).filter(new Predicate<ActionBase>() {
                            @Override
                            public boolean test(ActionBase actionBase) {
                                if (actionBase == null || !MigrationData.isTransferable(actionBase.getActionType())) {
                                    return false;
                                }
                                return true;
                            }
                        }).subscribeOn(Schedulers.io()).subscribe(new Consumer<ActionBase>() {
                            @Override
                            public void accept(ActionBase actionBase) {
                                SenderActionRecord actionRecord = MigrationRepository.getInstance(WlanTransferController.this.context).getActionRecord(actionBase.getActionType());
                                if (actionRecord == null) {
                                    SenderActionRecord senderActionRecord = new SenderActionRecord();
                                    senderActionRecord.senderImei = MigrationConfig.getInstance(WlanTransferController.this.context).getRemoteImei();
                                    senderActionRecord.actionType = actionBase.getActionType();
                                    senderActionRecord.status = actionBase.getStatus();
                                    MigrationRepository.getInstance(WlanTransferController.this.context).saveActionRecordAsync(senderActionRecord);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable th) {
                                th.printStackTrace();
                                Logger.info(WlanTransferController.TAG, " throwable " + th.toString());
                            }
                        });
                    }
                }
            }
            WlanTransferController.this.commandThread.sendStartTransfer();
        }

        @Override
        public void onSocketReady(boolean connected) {
            // A failed connection is reported as message 4 with arg1 1. On success only role 0
            // starts the header exchange.
            if (!connected) {
                WlanTransferController.this.sendMessage(4, 1, -1, null);
            } else if (WlanTransferController.this.role == 0) {
                synchronized (WlanTransferController.this.lock) {
                    if (WlanTransferController.this.commandThread != null) {
                        WlanTransferController.this.commandThread.sendProtocolMessage();
                    }
                }
            }
        }

        @Override
        public void onUpdateApp(WlanMessage wlanMessage) {
            // Stored for startClientSession, which uses it unless it is null or 0.0.0.0.
            WlanTransferController.this.host = (String) wlanMessage.get(1793);
            Logger.info(WlanTransferController.TAG, "onRecvUpdateAppMsg mHost -----> " + WlanTransferController.this.host);
            WlanTransferController.this.sendEmptyMessage(28);
        }

        @Override
        public void onUpdateActionInfo(WlanMessage wlanMessage) {
            WlanTransferController.this.updateActionInfo(wlanMessage);
        }

        @Override
        public void onAvailableSize(WlanMessage wlanMessage) {
            // The size under key 1537 is forwarded unchanged as message 27.
            WlanTransferController.this.sendDataMessage(wlanMessage.get(1537));
        }

        @Override
        public void onStartTransfer(WlanMessage wlanMessage) {
            // Starts nothing unless socketReady and transferStarted are both set and no session
            // thread exists.
            WlanTransferController.this.startClientSession();
        }

        @Override
        public void onCommandThreadStopped() {
            // When the command thread ends, the server thread is released too.
            WlanTransferController.this.releaseThreads();
        }

        @Override
        public void onStopTransferAck(WlanMessage wlanMessage) {
            // Reply to our own stop request, so the session ends locally.
            WlanTransferController.this.stopShare();
        }
    };
    /**
     * Runs on Schedulers.single() and ignores the emitted value.
     */
    private Consumer<Integer> syncListener = new Consumer<Integer>() {
        @Override
        public void accept(Integer num) {
            if (WlanTransferController.this.listener != null) {
                WlanTransferController.this.listener.onRecvSyncNetwork();
            }
        }
    };

    public WlanTransferController(Context context, WeakReference<Handler> handlerRef, BaseSessionHandler listener) {
        this.context = context;
        this.handlerRef = handlerRef;
        this.transferCallback = new CountDownWaiter();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.database = MigrationData.getInstance(this.context);
        this.migrationState = BackupSessionManager.getInstance(this.context);
        this.listener = listener;
    }

    /**
     * Wraps one action in a kind-4 message and nests the previous message under key 2305, so a
     * list becomes a chain whose outermost entry is the last action added. Example: selecting A
     * then B yields B holding A holding nothing. The pending count is added only when it is 0 or
     * more, and the setup mode only when above 0, which matches the -1 defaults addActionInfo
     * applies when those keys are missing.
     */
    private WlanMessage buildActionMessage(ActionBase actionBase, WlanMessage child) {
        WlanMessage wlanMessage = new WlanMessage();
        wlanMessage.put(776, 4);
        wlanMessage.put(775, actionBase.getActionType());
        wlanMessage.put(1537, actionBase.getTotalLength());
        wlanMessage.put(2305, child);
        long totalCount = actionBase.getPendingCount();
        if (totalCount >= 0) {
            wlanMessage.put(1538, totalCount);
        }
        int setupMode = actionBase.getSetupMode();
        if (setupMode > 0) {
            wlanMessage.put(778, setupMode);
        }
        return wlanMessage;
    }

    private void addActionInfo(WlanMessage wlanMessage) {
        WlanMessage child = (WlanMessage) wlanMessage.get(2305);
        // Recurses into the nested child first, but only for kind-4 messages, so actions are
        // stored in the sender's list order. Example: for B holding A, A is added, then B.
        // Recursion depth equals the chain length.
        if (!(child == null || ((Integer) wlanMessage.get(776)).intValue() != 4)) {
            addActionInfo(child);
        }
        // Type and total length must be present, because a missing value fails on unboxing.
        int actionType = ((Integer) wlanMessage.get(775)).intValue();
        long totalLength = ((Long) wlanMessage.get(1537)).longValue();
        Long count = (Long) wlanMessage.get(1538);
        Integer pendingCount = Integer.valueOf(count != null ? count.intValue() : -1);
        Integer setupMode = (Integer) wlanMessage.get(778);
        if (setupMode == null) {
            setupMode = -1;
        }
        Boolean transMode = (Boolean) wlanMessage.get(257);
        if (transMode != null) {
            // Only the outermost message carries key 257, so the status is set after all nested
            // actions are stored: true gives 1 and false gives 2.
            this.database.setStatus(transMode.booleanValue() ? 1 : 2);
        }
        ActionBase action = this.database.findActionByType(actionType);
        // An existing action of this type is reused and overwritten, otherwise one is created.
        // Either way it is marked as remote and added.
        if (action == null) {
            action = this.database.createAction(actionType);
        }
        action.setTotalLength(totalLength);
        action.setPendingCount(pendingCount.intValue());
        action.setSetupMode(setupMode.intValue());
        action.setFromRemote(true);
        Logger.info(TAG, " addAction " + action);
        this.database.addAction(action, true);
    }

    private synchronized void sendActionInfo() {
        Logger.info(TAG, "Send action info ready = " + this.socketReady + ", start = " + this.transferStarted);
        // Does nothing until both flags are true, so it is called from both startTransfer and
        // onProtocolMessage.
        if (this.socketReady && this.transferStarted) {
            int transMode = this.database.getStatus();
            int updateStatus = BackupSessionManager.getInstance(this.context).getUpdateStatus();
            // Any pending update forces transfer mode 1.
            if (updateStatus != 0) {
                transMode = 1;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("send the selected action info to the remote. userSelectTransMode ");
            sb.append(transMode);
            sb.append(" WlanProtocol getUpdateStatus ");
            sb.append(updateStatus);
            Logger.info(TAG, sb.toString());
            int currentUpdateStatus = BackupSessionManager.getInstance(this.context).getUpdateStatus();
            WlanMessage wlanMessage = null;
            // With no update, a mode other than 1 sends list 3 without actions in status 4, and
            // mode 1 sends list 1 with selected actions only. With an update, only a selected
            // action of type 257 is sent, and only in mode 1.
            if (currentUpdateStatus == 0) {
                if (transMode != 1) {
                    List<ActionBase> actions = this.database.switchActionList(3);
                    for (int i = 0; i < actions.size(); i++) {
                        ActionBase actionBase = actions.get(i);
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("userSelectTransMode ");
                        sb3.append(transMode);
                        sb3.append(" sendSelectedActionInfo ");
                        sb3.append(actionBase);
                        Logger.info(TAG, sb3.toString());
                        if (actionBase.getStatus() != 4) {
                            wlanMessage = buildActionMessage(actionBase, wlanMessage);
                        }
                    }
                } else {
                    List<ActionBase> actions = this.database.switchActionList(1);
                    for (int i = 0; i < actions.size(); i++) {
                        ActionBase actionBase = actions.get(i);
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append("userSelectTransMode ");
                        sb4.append(transMode);
                        sb4.append(" sendSelectedActionInfo ");
                        sb4.append(actionBase);
                        Logger.info(TAG, sb4.toString());
                        if (actionBase.isSelected()) {
                            wlanMessage = buildActionMessage(actionBase, wlanMessage);
                        }
                    }
                }
            } else {
                AppAction appAction = (AppAction) this.database.findActionByType(257);
                StringBuilder sb5 = new StringBuilder();
                sb5.append("sendSelectedActionInfo updateStatus ");
                sb5.append(currentUpdateStatus);
                sb5.append(" ");
                sb5.append(appAction);
                Logger.info(TAG, sb5.toString());
                if (!(appAction == null || transMode != 1 || !appAction.isSelected())) {
                    wlanMessage = buildActionMessage(appAction, null);
                }
            }
            if (wlanMessage != null) {
                // The flag reflects the database status, not the forced mode. For example, with
                // status 2 and an update pending, the flag is false.
                boolean normalSession = true;
                if (this.database.getStatus() != 1) {
                    normalSession = false;
                }
                wlanMessage.put(257, new Boolean(normalSession));
            }
            // Nothing is sent when no command thread exists or no action qualified; the case is
            // only logged.
            if (this.commandThread == null || wlanMessage == null) {
                StringBuilder sb6 = new StringBuilder();
                sb6.append("value is null. need return, mCommandThread ");
                sb6.append(this.commandThread);
                sb6.append(" header ");
                sb6.append(wlanMessage);
                Logger.info(TAG, sb6.toString());
                return;
            }
            this.commandThread.sendSessionInfo(wlanMessage);
        }
    }

    /**
     * Every Handler message from this class passes through here and is dropped with a log once the
     * handler is collected.
     */
    private void sendDelayedMessage(int what, int arg1, int arg2, Object obj, long delayMillis) {
        Handler handler = this.handlerRef.get();
        if (handler == null) {
            Logger.error(TAG, "handler is null");
        } else {
            handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delayMillis);
        }
    }

    /**
     * Synchronized and guarded by stopped, so concurrent stop paths post 17 only once, until
     * startSession clears the flag.
     */
    private synchronized void stopShare() {
        Logger.info(TAG, "Stop the share. And send the message.");
        if (!this.stopped) {
            stopSessionThread();
            releaseThreads();
            // The fallback 17 that stopTransfer scheduled is not needed once this one is sent.
            Handler handler = this.handlerRef.get();
            if (handler != null) {
                handler.removeMessages(17);
            }
            sendMessage(17, this.status, -1, null);
            this.stopped = true;
        }
    }

    private void stopSessionThread() {
        if (this.sessionThread != null) {
            // The thread is cancelled before the reference is cleared, so a new session thread can
            // start afterwards.
            this.sessionThread.cancel();
            this.sessionThread = null;
        }
    }

    /**
     * Updates only an action already in the database and ignores unknown types. It then posts
     * message 23 with the action type and arg2 1.
     */
    private void updateActionInfo(WlanMessage wlanMessage) {
        int actionType = ((Integer) wlanMessage.get(775)).intValue();
        long totalLength = ((Long) wlanMessage.get(1537)).longValue();
        Long count = (Long) wlanMessage.get(1538);
        Integer pendingCount = Integer.valueOf(count != null ? count.intValue() : -1);
        Integer setupMode = (Integer) wlanMessage.get(778);
        if (setupMode == null) {
            setupMode = -1;
        }
        ActionBase action = this.database.findActionByType(actionType);
        if (action != null) {
            action.setTotalLength(totalLength);
            action.setPendingCount(pendingCount.intValue());
            action.setSetupMode(setupMode.intValue());
            StringBuilder sb = new StringBuilder();
            sb.append("updateActionInfo : ");
            sb.append(action.getLabel());
            sb.append(", totalLength : ");
            sb.append(totalLength);
            Logger.info(TAG, sb.toString());
            sendMessage(23, action.getActionType(), 1, null);
        }
    }

    public synchronized void sendAvailableStorage() {
        long availableSpace = StorageHelper.getAvailableSize(this.context);
        // Sends only when free space changed and stores the new value only after a successful
        // send, so a failed send is retried on the next call.
        if (this.database.getAvailableStorage() != availableSpace) {
            if (this.commandThread != null) {
                if (this.commandThread.sendAvailableSize(availableSpace)) {
                    this.database.setAvailableStorage(availableSpace);
                }
            }
        }
    }

    public void keepAlive() {
        if (this.commandThread != null) {
            this.commandThread.sendDeleteReceiverConnection();
        }
    }

    public void requestSync() {
        if (!this.stopped) {
            WlanCommandThread wlanCommandThread = this.commandThread;
            if (wlanCommandThread != null) {
                wlanCommandThread.sendNetworkSync();
                return;
            }
        }
        // With the session stopped or no command thread, it stops locally with 481. If already
        // stopped, stopShare posts nothing again.
        stopTransfer(481, false);
        Logger.warn(TAG, "Session stopped! No SYNC will be sent!");
    }

    public void sendMessageToRemote(WlanMessage wlanMessage) {
        if (this.commandThread != null && wlanMessage != null) {
            this.commandThread.sendRetransModeActionInfo(wlanMessage);
        }
    }

    public void setTransferState(boolean screenOn) {
        if (this.commandThread != null) {
            this.commandThread.sendScreenStatus(screenOn);
        }
    }

    public synchronized void sendAction(ActionBase actionBase) {
        if (this.commandThread != null) {
            this.commandThread.sendUpdateActionInfo(actionBase);
        }
    }

    public synchronized void startServer() {
        WlanCommandThread wlanCommandThread = this.commandThread;
        if (wlanCommandThread != null) {
            wlanCommandThread.sendUpdateAppMsg();
        }
        // Role 0 starts its server here, and only once, while no server thread exists.
        if (this.serverThread == null && this.role == 0) {
            this.serverThread = new WlanServerThread(this.context, this.socketListener, 48004);
            this.serverThread.startListening();
        }
    }

    public void startSession(int role) {
        this.role = role;
        // Any previous command and server threads are released before the stop flag and status are
        // reset for the new session.
        releaseThreads();
        this.stopped = false;
        this.status = 200;
        String routeIp = WlanHelper.getRouteIp(this.context);
        this.commandThread = new WlanCommandThread(this.context, role, this.commandListener);
        if (routeIp == null) {
            // Falls back to a fixed default gateway when no route IP is found.
            routeIp = "192.168.43.1";
        }
        this.commandThread.setHostIp(routeIp);
        this.commandThread.start();
    }

    public synchronized void startClientSession() {
        Logger.info(TAG, "Start client session. socket = " + this.socketReady + ", startTransfer = " + this.transferStarted);
        if (this.sessionThread == null && this.socketReady && this.transferStarted) {
            this.sessionThread = new WlanShareSession(this.context, this.handlerRef, this.commandThread);
            // The host learned from the update-app message overrides the default only when it is
            // known and not 0.0.0.0.
            if (this.host != null && !"0.0.0.0".equals(this.host)) {
                ((WlanShareSession) this.sessionThread).setHost(this.host);
            }
            this.sessionThread.start();
        }
    }

    public void startSocketSession(Socket socket) {
        // The accepted socket's thread gets the command thread so it can use it alongside the data
        // socket.
        this.sessionThread = new SocketSessionThread(this.context, socket, this.handlerRef, this.commandThread);
        this.sessionThread.start();
    }

    public void startTransfer() {
        // Sets the flag before trying to send. If the socket is not ready yet, onProtocolMessage
        // sends later instead.
        this.transferStarted = true;
        sendActionInfo();
    }

    public void releaseThreads() {
        // Only the command thread is stopped under the lock, and the server thread is stopped
        // outside it.
        synchronized (this.lock) {
            if (this.commandThread != null) {
                this.commandThread.stopCommandThread();
                this.commandThread = null;
            }
        }
        if (this.serverThread != null) {
            this.serverThread.stopListening();
            this.serverThread = null;
        }
    }

    public void stopTransfer(int status, boolean sync) {
        Logger.info(TAG, "Stop transfer. status = " + status + ", sync = " + sync);
        this.status = status;
        if (this.sessionThread != null) {
            // Passes the status on, but the session thread keeps an earlier failure.
            this.sessionThread.stopSession(status);
        }
        // The session stops locally at once when sync is false or the command channel is missing
        // or disconnected. Otherwise the remote is asked to stop, and a fallback message 17 fires
        // after 5 seconds unless stopShare removes it first. Example: stopTransfer(481, true)
        // while connected sends the stop, and the remote's SynAck leads to stopShare.
        if (!sync || this.commandThread == null || !this.commandThread.isConnected()) {
            stopShare();
            return;
        }
        this.commandThread.sendStopTransfer(status);
        sendDelayedMessage(17, status, 0, null, 5000);
    }

    private void sendEmptyMessage(int what) {
        sendDelayedMessage(what, 0, 0, null, 0);
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        sendDelayedMessage(what, arg1, arg2, obj, 0);
    }

    private void sendDataMessage(Object obj) {
        sendMessage(27, -1, -1, obj);
    }

    private void sendSafeBoxMessage(Object obj) {
        sendMessage(30, -1, -1, obj);
    }
}
