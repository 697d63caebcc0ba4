/*
 * Runs one command channel between two devices over a TCP connection on port 48006: mode 0
 * connects out to hostIp, and any other mode listens and accepts one peer. run() opens the socket,
 * reports the result to the listener, then loops reading frames through WlanHelper and routing
 * each by its key-776 code to a listener callback. Most outgoing commands are queued to a
 * CommandHandler on a separate HandlerThread that writes them to whatever output stream is
 * current, while acknowledgements, the protocol message and the start message are written straight
 * from the caller's thread. Read errors arrive as code-19 messages, which trigger a reconnect or
 * end the thread. The running flag, sockets and streams are shared by the reading thread, the
 * sender thread and outside callers.
 */
package app.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import app.migration.MigrationConfig;
import app.util.ChannelUtils;
import app.util.FeatureFlags;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.StorageHelper;
import app.util.SystemUtils;
import icloud.data.CloudTask;
import icloud.data.MigrationRepository;
import icloud.data.SenderActionRecord;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WlanCommandThread extends Thread implements ShareListener {

    private Context context = null;
    /**
     * 0 connects out to hostIp and 1 listens; run treats any non-zero value as listening, while
     * tryReconnectSocket returns false for any value other than 0 or 1.
     */
    private int mode = 0;
    private WlanCommandListener listener = null;
    /**
     * Target of the outgoing connection in mode 0, set through setHostIp before run;
     * connectWlanSocket replaces it when the route IP changes.
     */
    private String hostIp = null;
    private Socket peerSocket = null;
    private ServerSocket serverSocket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Set only after both streams are obtained, and cleared by either close method; isConnected
     * reads it.
     */
    private boolean connected = false;
    /**
     * Starts true. abortConnection and stopCommandThread set it false and nothing sets it back, so
     * a stopped instance cannot be restarted.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Created in run on handlerThread's looper. It is null before run and after closeSockets, and
     * enqueueCommand drops commands while it is null.
     */
    private CommandHandler handler = null;
    private HandlerThread handlerThread = null;

    /**
     * Time of the last received frame with an operation code; run overwrites it before the read
     * loop first compares against it.
     */
    private long lastResponseTime = Long.MAX_VALUE;


    public WlanCommandThread(Context ctx, int mode, WlanCommandListener listener) {

        this.context = ctx;
        this.mode = mode;
        this.listener = listener;
        this.connected = false;
    }

    /**
     * Reopens the channel after a read error unless the migration is complete or the thread is
     * stopping. It closes only the sockets and streams, which keeps the send queue, then waits 500
     * ms and listens again in mode 1, or waits 2000 ms and retries connecting in mode 0. The
     * result is false for any other mode or on failure, and handleCommand aborts on false.
     */
    private Boolean tryReconnectSocket() {

            if (MigrationData.getInstance(context).isCompleteState()
                || !running.get()) {
            Logger.debug("WlanCommandThread", " tryReconnectSocket " +
                    MigrationData.getInstance(context).getState() + running.get() + " is not transfering or not int running, so retrun");
            return false;
        }

        // 1. Close all the sockets.
        this.closeConnections();

        // 2. Reconnect the socket.
        if (this.mode == 1) {
            try {
                // An interrupt during the wait is swallowed and the reopen goes ahead;
                // openWlanSocket then relies on its own running check.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            Logger.debug("WlanCommandThread", "tryReconnectSocket " + "openWlanSocket ");
            return this.openWlanSocket();

        } else if (this.mode == 0) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            Logger.debug("WlanCommandThread", "tryReconnectSocket " + "connectWlanSocket ");
            return this.connectWlanSocket();
        }

        return false;
    }

    /**
     * Full teardown used on abort, on stop and after a failed listen. Unlike closeConnections, it
     * also quits the sender HandlerThread, which discards any commands still queued, and drops the
     * handler, so later queued sends are ignored.
     */
    private void closeSockets() {
        Logger.debug("WlanCommandThread", "close socket");


        if (this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }

        if (this.handler != null) {
            this.handler = null;
        }


        // Close failures are logged and ignored, so the other socket is still closed and every
        // field is still reset.
        if (this.peerSocket != null) {
            try {
                this.peerSocket.close();
                Logger.debug("WlanCommandThread", "peer socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
                Logger.debug("WlanCommandThread", "server socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.peerSocket = null;
        this.serverSocket = null;
        this.outputStream = null;
        this.inputStream = null;
        this.connected = false;

    }

    /**
     * Makes up to 21 attempts (count runs 0 through 20) to reach hostIp on port 48006, each with a
     * fresh socket, a 4000 ms connect timeout and a 200 ms pause after a failure. The worst case
     * is therefore about 21 × 4.2 s ≈ 88 s. It returns false early as soon as running is cleared.
     */
    private boolean connectWlanSocket() {
        InetSocketAddress address = new InetSocketAddress(this.hostIp, 48006);
        int count = 0;

        boolean succ = false;
        while (count++ <= 20) {
            try {
                if (!this.running.get()) {
                    Logger.error("WlanCommandThread", "command thread is stopped, stop connecting!");
                    return false;
                }

                 this.peerSocket = BaseSessionThread.createSocket(this.context);
                 // Linger of 4 s makes close block up to 4 seconds while unsent data is delivered.
                 // No-delay sends each small command frame at once instead of waiting to coalesce.
                 // The preferences rank bandwidth above latency and connection time.
                 this.peerSocket.setSoLinger(true, 4);
                 this.peerSocket.setTcpNoDelay(true);
                 this.peerSocket.setPerformancePreferences(0, 0, 1);

                // The route IP is re-read on every attempt, but it replaces hostIp only when both
                // are non-null and differ, so a null lookup keeps the last known address.
                String newHostIp = WlanHelper.getRouteIp(this.context);
                if (this.hostIp != null && newHostIp != null && !this.hostIp.equals(newHostIp)) {
                    // The route IP changed, connect to the new address.
                    this.hostIp = newHostIp;
                    address = new InetSocketAddress(newHostIp, 48006);
                }

                // A refused, unreachable or timed-out connect throws here and lands in the catch
                // below, which closes just this socket before the next attempt.
                this.peerSocket.connect(address, 4000);

                this.outputStream = this.peerSocket.getOutputStream();
                this.inputStream = this.peerSocket.getInputStream();

                succ = true;
                this.connected = true;
                break;
            } catch (Exception e) {
                Logger.error("WlanCommandThread", "Failed to connect server: " + e);
                e.printStackTrace();
                // Only the failed socket goes; the command queue (SendCmdThread) stays for the retry.
                closeConnections();
            }

            try {
                Thread.sleep(200);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        Logger.info("WlanCommandThread", "connectWlanSocket end! mWlanSocket=" + this.peerSocket + ", mInetSocketaddres=" + address);
        if (this.peerSocket != null) {
            succ = true;
        }

        return succ;
    }

    private void dispatchCmd(WlanMessage header) {
        // Handles code-18 messages by their key-775 sub-command. Sub-command 0 comes from
        // sendDeleteReceiverConnection and makes the listening side delete the cloud task stored
        // for the remote IMEI. Sub-command 1 comes from sendScreenStatus and publishes whether key
        // 778 equals 1. A missing Integer at 775 or 778, or any other sub-command, is ignored.
        Object arg1Value = header.get(775);
        if (!(arg1Value instanceof Integer)) {
            Logger.debug("WlanCommandThread", " dispatchCmd arg1 missing");
            return;
        }
        int arg1 = (Integer) arg1Value;
        Logger.debug("WlanCommandThread", " dispatchCmd arg1 " + arg1);
        switch (arg1) {
            case 0:
                    String imei = MigrationConfig.getInstance(this.context).getRemoteImei();
                    if (mode == 1) {
                        MigrationRepository.getInstance(this.context).deleteCloudTask(imei);
                    }
                break;

            case 1:
                Object screenOnValue = header.get(778);
                if (!(screenOnValue instanceof Integer)) {
                    break;
                }
                int screenOn = (Integer) screenOnValue;
                MigrationData.getInstance(context).postLiveDataValue(screenOn == 1);
                break;

            default:
                break;
        }
    }


    /**
     * Routes one received frame by its key-776 code to the matching listener callback, and drops
     * codes without a case silently. Any frame with an Integer code refreshes lastResponseTime,
     * which keeps run's 105 s silence check from firing. Frames lacking the code are ignored and
     * do not refresh it.
     */
    private void handleCommand(WlanMessage header) {
        Object opValue = header.get(776);
        if (!(opValue instanceof Integer)) {
            Logger.debug("WlanCommandThread", "Operation code is missing");
            return;
        }
        Integer op = (Integer) opValue;

        this.lastResponseTime = System.currentTimeMillis();

        int opCode = op.intValue();
        Logger.debug("WlanCommandThread", "Receive code = " + opCode + " headerset " + header);

        switch (opCode) {
            case 0:

                this.listener.onProtocolMessage(header);
                break;

            case 4:
                this.listener.onSessionInfo(header);
                break;

            case 5:

                this.listener.onStartTransfer(header);
                break;

            case 10:
                this.listener.onStopTransfer(header);
                break;

            case 11:
                this.listener.onStopTransferSynAck(header);
                break;

            case 12:
                this.listener.onStopTransferAck(header);
                break;

            case 13:
                this.listener.onNetworkSync(header);
                break;

            case 14:
                this.listener.onNetworkSyncAck(header);
                break;

            case 15:
                this.listener.onAvailableSize(header);
                break;

            case 16:
                this.listener.onUpdateApp(header);
                break;

            case 17:
                this.listener.onUpdateActionInfo(header);
                break;

            case 18:
                dispatchCmd(header);

                break;

            case 19:
                // Code 19 is what WlanHelper.readResponse produces on a missing stream or a read
                // exception; a peer sending 19 takes the same path.
                if (!this.running.get()) {
                    Logger.debug("WlanCommandThread", " wlan command is not running");
                    break;
                }

                // The listening side always tries to reconnect; the connecting side only after a read failure (arg1 100).
                if (this.mode == 1) {
                    Boolean succ = tryReconnectSocket();
                    if (succ != null && !succ) {
                        abortConnection();
                    }

                } else {
                    // A read exception tags the error with 775 = 100, so the connecting side
                    // reconnects. A null stream carries no 775, defaults to 0 here, and makes the
                    // connecting side abort.
                    Object arg1Value = header.get(775);
                    int arg1 = (arg1Value instanceof Integer) ? (Integer) arg1Value : 0;
                    if (arg1 == 100) {
                        Boolean succ = tryReconnectSocket();
                        if (succ != null && !succ) {
                            abortConnection();
                        }

                    } else {
                        abortConnection();
                    }
                }
                break;


            default:
                break;
        }
    }


    /**
     * Ends the channel for good: it tears everything down including the send queue, clears running
     * so the read loop exits and no reconnect starts, then tells the listener. It is reached only
     * from the reading thread, so the interrupt only sets that thread's own flag for the loop
     * check.
     */
    private void abortConnection() {
        closeSockets();
        this.running.set(false);
        interrupt();
        listener.onCommandThreadStopped();
    }

    /**
     * Listens on port 48006 and blocks until one peer connects, then takes its streams. The
     * running check and server socket creation sit under the same lock as stopCommandThread. A
     * stop therefore either happens first and is seen here, or happens after the socket exists and
     * closes it, which makes accept throw. On any failure everything is torn down, send queue
     * included, and false is returned.
     */
    private boolean openWlanSocket() {
        try {
            synchronized (this) {
                if (!this.running.get()) {
                    Logger.warn("WlanCommandThread", "Thread is not running.");
                    return false;
                }

                Logger.info("WlanCommandThread", "begin openWlanSocket...");
                // Binding throws if the port is still held, for example by a server socket not yet
                // closed; the exception goes to the catch below.
                this.serverSocket = new ServerSocket(48006);
                this.serverSocket.setPerformancePreferences(0, 0, 1);
            }

            // Wait new connect.
            this.peerSocket = this.serverSocket.accept();
            this.peerSocket.setTcpNoDelay(true);
            this.peerSocket.setSoLinger(true, 4);
            this.peerSocket.setPerformancePreferences(0, 0, 1);
            Logger.debug("WlanCommandThread", "accept connect");

            this.inputStream = this.peerSocket.getInputStream();
            this.outputStream = this.peerSocket.getOutputStream();
            this.connected = true;

            Logger.info("WlanCommandThread", "end openWlanSocket success!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeSockets();
        Logger.error("WlanCommandThread", "end openWlanSocket fail!");
        return false;
    }

    /**
     * Synchronized with the listening setup in openWlanSocket. Closing the sockets is what
     * unblocks a pending accept or read, because interrupting a thread does not wake blocking
     * java.net socket I/O.
     */
    public synchronized void stopCommandThread() {
        Logger.debug("WlanCommandThread", "stop the command thread.");
        this.running.set(false);
        interrupt();
        closeSockets();
    }

    /**
     * Closes the sockets and clears the streams but leaves the sender HandlerThread and handler in
     * place, so the send queue keeps working across a reconnect.
     */
    public void closeConnections() {
        if (this.peerSocket != null) {
            try {
                this.peerSocket.close();
                Logger.debug("WlanCommandThread", "peer socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
                Logger.debug("WlanCommandThread", "server socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.peerSocket = null;
        this.serverSocket = null;
        this.outputStream = null;
        this.inputStream = null;
        this.connected = false;
    }

    /**
     * Hands a command to the sender thread as message what = 1. With flush set, every message
     * still waiting in the queue is removed first, so the new command goes out next. Nothing is
     * sent if run has not yet created the handler or closeSockets has cleared it.
     */
    private void enqueueCommand(PendingCommand cmd, boolean flush) {
        if (this.handler == null) {
            return;
        }

        if (flush) {
            this.handler.removeCallbacksAndMessages(null);
        }

        Message msg = this.handler.obtainMessage(1, cmd);
        msg.sendToTarget();
    }

    /**
     * Always returns true because the command is only queued; a write failure happens later on the
     * sender thread and is not reported back.
     */
    public boolean sendAvailableSize(long size) {
        Logger.debug("WlanCommandThread", "Send sdCard avaiable size " + size);

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 15);
        requestHeader.put(772, 1);
        requestHeader.put(1537, size);

        PendingCommand cmd = new PendingCommand(requestHeader, "sendAvaiableSizeInfo");
        enqueueCommand(cmd, false);

        return true;
    }


    public void sendDeleteReceiverConnection() {
        Logger.debug("WlanCommandThread", "Send delete current receiver connection message from client");

        WlanMessage requestHeader = new WlanMessage();
        // Code 18 with 775 = 0 is read by the listening peer's dispatchCmd, which deletes its
        // stored cloud task.
        requestHeader.put(776, 18);
        requestHeader.put(775, 0);
        requestHeader.put(772, 1);

        PendingCommand cmd = new PendingCommand(requestHeader, "sendDelCurrentReceiverConnection");
        enqueueCommand(cmd, false);
    }


    public void sendNetworkSync() {
        Logger.debug("WlanCommandThread", "Send sync message.");

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 13);
        requestHeader.put(772, 1);

        PendingCommand cmd = new PendingCommand(requestHeader, "sendNetworkSync");
        enqueueCommand(cmd, false);
    }


    /**
     * Acks are written directly on the caller's thread instead of being queued, so they are not
     * ordered behind commands still waiting on the sender thread. The send result is not checked.
     */
    public void sendNetworkSyncAck() {
        Logger.debug("WlanCommandThread", "Send sync ack message.");

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 14);
        // Key 772 becomes the frame's second byte in WlanHelper.writeMessage, so every outgoing
        // message must hold an Integer there.
        requestHeader.put(772, 3);

        WlanHelper.sendMessage(this.outputStream, requestHeader);
    }


    /**
     * Packs three package checks into bits 1, 2 and 4. For example, with only the first and third
     * packages present the result is 1 | 4 = 5.
     */
    private int getAppFlags(BackupSessionManager bsm) {
        int flags = bsm.hasPackage("com.android.email") ? 1 : 0;
        flags = bsm.hasPackage("com.meizu.flyme.input") ? flags | 2 : flags;
        flags = bsm.hasPackage("com.meizu.account") ? flags | 4 : flags;

        return flags;
    }

    /**
     * Builds the opening message (code 0) on top of BackupSessionManager's header and writes it
     * straight to the stream. The listening side adds its model, free storage, app flags, setup
     * flag and a send timestamp. It also adds any saved cloud-task connection string and sender
     * action records for the remote IMEI.
     */
    public void sendProtocolMessage() {
        Logger.debug("WlanCommandThread", "Send protocol message");


        BackupSessionManager bsm = BackupSessionManager.getInstance(this.context);
        WlanMessage req = bsm.getHeaderBuilder()
                .build();

        req.put(257, bsm.isNormalSession());
        req.put(776, 0);
        req.put(772, 1);
        req.put(777, SystemUtils.getNavFlags(this.mode));
        req.put(1793, FeatureFlags.getAppId(context));
        req.put(1795, Build.SERIAL);
        req.put(261, SystemUtils.isTestMode());
        req.put(1027, Build.VERSION.SDK_INT);
        req.put(262, SystemUtils.isFeatureDisabled());

        if (this.mode == 1) {
            req.put(1796, Build.MODEL);
            req.put(1282, StorageHelper.getAvailableSize(this.context));
            req.put(775, getAppFlags(bsm));

            boolean isSetup = MigrationConfig.getInstance(this.context).isEnabled();
            Logger.debug("WlanCommandThread", "enterFromSetup arg2 " + Integer.toHexString(isSetup?1:0));
            req.put(778, isSetup ? 1 : 0);
            req.put(260, StorageHelper.hasProtectFileDb());


            // The same timestamp goes into the message and into MigrationConfig, so the stored
            // value matches what the peer receives.
            long now = System.currentTimeMillis();

            req.put(1281, now);

            MigrationConfig.getInstance(this.context).setTimeoutMillis(now);

            CloudTask cloudTask = MigrationRepository.getInstance(this.context).getCloudTask(MigrationConfig.getInstance(this.context).getRemoteImei());
            if (cloudTask != null) {
                String connectionStr = cloudTask.getConnectionString();
                Logger.debug("WlanCommandThread", " server connectionStr " + connectionStr);
                req.put(2050, connectionStr);
            }

            List<SenderActionRecord> actionRecords = MigrationRepository.getInstance(context)
                    .getActionRecords(MigrationConfig.getInstance(context).getRemoteImei());
            // Both optional entries are left out, not sent empty, when nothing is stored or the
            // JSON conversion yields null.
            if (actionRecords != null) {
                String actionJsonStr = SenderActionRecord.toJson(actionRecords);
                Logger.debug("WlanCommandThread", " server actionJsonStr " + actionJsonStr);
                if (actionJsonStr != null) {

                    req.put(2052, actionJsonStr);
                }
            }

        }

        MigrationConfig migrationConfig = MigrationConfig.getInstance(context);
        // This checks MigrationConfig's mode, which is separate from this thread's connect/listen
        // mode, so the session id can be added on either side.
        if (migrationConfig.getMode() == 0) {
            req.put(1794, migrationConfig.getSessionId());
        }

        Logger.debug("WlanCommandThread", " Send protocol message " + req.toString());
        WlanHelper.sendMessage(this.outputStream, req);
    }

    public void sendRetransModeActionInfo(WlanMessage requestHeader) {
        Logger.debug("WlanCommandThread", " sendRetransModeActionInfo " + requestHeader);
        // A null header is ignored. Otherwise the caller's header is queued as given, so it must
        // already carry key 776 and an Integer at 772.
        if (requestHeader != null) {
            PendingCommand cmd = new PendingCommand(requestHeader, "sendRetransModeActionInfo");
            enqueueCommand(cmd, false);
        }
    }

    public void sendScreenStatus(boolean isOn) {
        Logger.debug("WlanCommandThread", " sendScreenStatus " + isOn);

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 18);
        requestHeader.put(775, 1);
        requestHeader.put(778, isOn ? 1 : 0);
        requestHeader.put(772, 1);


        PendingCommand cmd = new PendingCommand(requestHeader, "sendScreenStatus");
        enqueueCommand(cmd, false);
    }

    public void sendSessionInfo(WlanMessage requestHeader) {

        // Sets 772 on the caller's own header object before queuing it, so the caller sees the
        // change.
        requestHeader.put(772, 1);

        PendingCommand cmd = new PendingCommand(requestHeader, "sendSessionInfo");
        enqueueCommand(cmd, false);
    }

    /**
     * Starts the sender thread first, so commands can be queued while the socket is still being
     * set up. It then connects or listens according to mode and always reports the outcome through
     * onSocketReady. On success it reads one frame at a time until interrupted or until running is
     * cleared: a null frame counts as silence, and a frame with a code is dispatched.
     */
    @Override
    public void run() {
        boolean succ = false;

            if (this.handlerThread == null) {
                this.handlerThread = new HandlerThread(ChannelUtils.prefixDm("SendCmdThread"));
                this.handlerThread.start();
            }

        if (this.handler == null) {
            // getLooper blocks until the started thread has prepared its looper, so the handler
            // can be created right away.
            this.handler = new CommandHandler(this.handlerThread.getLooper());
        }

        if (this.mode == 0) {
            succ = this.connectWlanSocket();
        } else {
            succ = this.openWlanSocket();
        }

        this.listener.onSocketReady(succ);
        if (!succ) {
            Logger.debug("WlanCommandThread", "Failed when create socket.");
            return;
        }

        // Starting the silence clock here makes the 105 s limit count from the moment the
        // connection is up.
        this.lastResponseTime = System.currentTimeMillis();

        WlanMessage responseHeader;

        while (!Thread.interrupted() && this.running.get()) {
            // readResponse never throws: stream errors come back as code-19 messages, and a frame
            // with no body comes back as null.
            responseHeader = WlanHelper.readResponse(this.inputStream);

            if (responseHeader == null) {
                // A long silence from the remote side is treated as an error.
                long respTimeInterval = Math.abs(System.currentTimeMillis() - lastResponseTime);
                if (respTimeInterval >= 105000L) {
                    Logger.debug("WlanCommandThread", " long time no response from remote, so is error status");
                    // abortConnection clears running, so continue leads straight out of the loop.
                    abortConnection();
                    continue;
                } else {
                    Logger.debug("WlanCommandThread", "The header is null, but we pass this header, respTimeInterval " + respTimeInterval);

                    continue;
                }
            }

            handleCommand(responseHeader);
        }
    }

    /**
     * Written directly with 772 = 3, like the acks, and never queued.
     */
    public void sendStartTransfer() {
        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 5);
        requestHeader.put(772, 3);

        WlanHelper.sendMessage(this.outputStream, requestHeader);
    }

    /**
     * The only command queued with flush, so commands still waiting on the sender thread are
     * discarded and the stop request goes out next; key 773 carries the caller's argument.
     */
    public void sendStopTransfer(int arg1) {
        Logger.debug("WlanCommandThread", "Send transfer stop message.");

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 10);
        requestHeader.put(773, arg1);
        requestHeader.put(772, 1);

        PendingCommand cmd = new PendingCommand(requestHeader, "sendStopTransfer");
        enqueueCommand(cmd, true);
    }


    public void sendStopTransferAck(int arg1) {
        Logger.debug("WlanCommandThread", "Send transfer stop ack.");

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 12);
        requestHeader.put(773, arg1);
        requestHeader.put(772, 3);

        WlanHelper.sendMessage(this.outputStream, requestHeader);
    }


    /**
     * The only outgoing message with 772 = 2; like the other acks it bypasses the queue.
     */
    public void sendStopTransferSynAck(int arg1) {
        Logger.debug("WlanCommandThread", "Send transfer stop syn ack.");

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 11);
        requestHeader.put(773, arg1);
        requestHeader.put(772, 2);

        WlanHelper.sendMessage(this.outputStream, requestHeader);
    }


    /**
     * Reports one action's type, total length, pending count and setup mode as code 17; the
     * pending count is widened to long before it is stored.
     */
    public void sendUpdateActionInfo(ActionBase actionInfo) {
        Logger.debug("WlanCommandThread", "send update action info : " + actionInfo.getLabel());

        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 17);
        requestHeader.put(775, actionInfo.getActionType());
        requestHeader.put(1537, actionInfo.getTotalLength());
        requestHeader.put(772, 1);
        requestHeader.put(1538, (long) actionInfo.getPendingCount());
        requestHeader.put(778, actionInfo.getSetupMode());

        PendingCommand cmd = new PendingCommand(requestHeader, "sendUpdateActionInfo");
        enqueueCommand(cmd, false);

    }


    public void sendUpdateAppMsg() {
        Logger.debug("WlanCommandThread", "Send update app message");


        WlanMessage requestHeader = new WlanMessage();
        requestHeader.put(776, 16);
        requestHeader.put(772, 1);
        // Code 16 carries this device's local IP address under key 1793, the same key the protocol
        // message uses for the app id.
        requestHeader.put(1793, NetworkUtils.getLocalIpAddress(this.context));

        PendingCommand cmd = new PendingCommand(requestHeader, "sendUpdateAppMsg");
        enqueueCommand(cmd, false);

    }


    /**
     * Changes only when this class opens or closes a socket.
     */
    public boolean isConnected() {
        return this.connected;
    }

    public void setHostIp(String ip) {
        this.hostIp = ip;
    }

    /**
     * Runs on the SendCmdThread looper and writes queued commands one at a time, ignoring the send
     * result. It reads the outer outputStream when each message is handled, not when it was
     * queued, so after a reconnect pending commands go to the new connection.
     */
    class CommandHandler extends Handler {
        CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // send
                    if (msg.obj != null) {
                        PendingCommand cmd = (PendingCommand) msg.obj;
                        Logger.debug("WlanCommandThread", cmd.toString());
                        WlanHelper.sendMessage(WlanCommandThread.this.outputStream, cmd.header);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Pairs a message with a name that is used only in the debug line logged before sending.
     */
    class PendingCommand {
        WlanMessage header;
        String name;

        PendingCommand(WlanMessage header, String name) {
            this.header = header;
            this.name = name;
        }

        @Override
        public String toString() {
            return " cmd: " + this.name;
        }
    }


}
