/*
 * Runs the sending side of a Wi-Fi share on its own thread: it connects to the peer and walks the
 * pending actions in database and the batches TransferTask hands out. For each item it sends a
 * header, waits for the reply, then sends the bytes raw, or a folder as a tar stream. Start and
 * finish headers are never sent alone: each builder nests the previous pending header under key
 * 2305, and that chain goes out with the next item or share finish header. cancel, from another
 * thread, stops the loop, folder walk and connect retries.
 */
package app.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.fm.datamigration.sony.data.ActionBase;

import okio.Buffer;
import okio.Okio;
import okio.Source;
import app.migration.io.MigrationOutput;
import app.migration.task.BatchInfo;
import app.migration.task.FileInfo;
import app.migration.task.ItemInfo;
import app.migration.task.NoOpTransferListener;
import app.migration.task.ProgressHolder;
import app.migration.task.TransferTask;
import app.util.CountDownWaiter;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

class WlanShareSession extends BaseSessionThread {
    private static final String TAG = "OkioClientSession";

    /**
     * 65535 bytes, the largest chunk sendSingleFile reads and writes per pass.
     */
    private static int maxChunkSize = 1024 * 64 - 1;

    private Context context = null;
    /**
     * run waits on it between batches; the batch listener and cancel reset it.
     */
    private CountDownWaiter batchLock = null;
    /**
     * Set by runNextAction once no pending action remains; run leaves its loop on it.
     */
    private boolean allDone = false;
    /**
     * shareInfo and fileInfo describe the item being sent; loadFileInfo sets both, and the item
     * header builder and the send methods read them.
     */
    private ItemInfo shareInfo = null;
    private FileInfo fileInfo = null;

    private TransferTask batchManager = null;
    private ShareListener listener = null;

    private ActionBase currentAction = null;
    private String host = null;

    /**
     * Cleared by cancel so connectWlanSocket stops retrying.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Per-session buffer used by sendSingleFile, separate from the static one that folder entries
     * use.
     */
    private Buffer buffer = new Buffer();

    public WlanShareSession(Context context, WeakReference<Handler> wr,
            ShareListener listener) {
        super(context, wr);
        this.context = context;
        this.listener = listener;

        // The host is the current route's IP, or a fixed default address when none is known;
        // setHost can replace it before run connects.
        String ownerIp = WlanHelper.getRouteIp(context);
        host =ownerIp==null ? "192.168.43.1" : ownerIp;

        batchManager = TransferTask.getInstance(context);

        batchLock = new CountDownWaiter();
    }

    @Override
    public void run() {
        // Set before connecting so a cancel arriving during the retries is seen by
        // connectWlanSocket.
        running.set(true);
        if (!connectWlanSocket()) {
            return;
        }

        // currentAction is still null here, so findNextPending yields the first action to share.
        final ActionBase root = database.findNextPending(currentAction);
        if (root == null) {
            Logger.error(TAG, "Error, The action is null.");
            // Nothing to send: the share ends as it does after the last item.
            sendHeader(buildShareFinishHeader(null));
            onShareFinish();
            closeSocket();
            return;
        }

        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // A high-performance Wi-Fi lock is held for the whole transfer and released at the end of
        // run.
        WifiManager.WifiLock wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                TAG);
        wifilock.acquire();

        ActionBase action = root;

        WlanMessage header = null;

        sendMessage(18, -1, -1, null);

        // The session start header is not sent yet; it becomes the first link of the pending
        // header chain.
        WlanMessage sessionHeader = onSessionStart(action, null);

        // The listener is registered only while the loop runs and is removed before the final
        // header.
        batchManager.addListener(batchListener);
        batchLock.reset();

        BatchInfo batchInfo = null;
        BatchInfo fallbackBatch = null;
        boolean needContext = false;

        // Each pass obtains a batch, sends one item of it, or finishes a batch; interrupted, set
        // by cancel, stops the loop before the next pass.
        while (!interrupted) {
            // While a fallback batch is in use needContext stays true, so each pass polls
            // takeBatch again, and a batch it returns replaces the fallback and clears
            // needContext.
            if (batchInfo == null || needContext) {
                batchInfo = takeBatch();

                if (batchInfo == null) {
                    // When the current action has no batch ready, a batch of any kind is taken and
                    // kept in fallbackBatch.
                    if (fallbackBatch == null) {
                        fallbackBatch = takeBatchAlways();
                    }
                    if (fallbackBatch == null) {
                        Logger.info(TAG, "Need wait for the next batch.");
                        // With no batch of either kind, runNextAction may finish the current
                        // action and start the next, adding their headers to the chain; then the
                        // loop waits on batchLock with a timeout of 100 and polls again.
                        sessionHeader = runNextAction(currentAction, sessionHeader);

                        if (allDone) {
                            break;
                        }

                        Logger.info(TAG, " batch mBatchLock.waitForResult ");
                        batchLock.set(); batchLock.awaitTimeout(100);

                        continue;
                    } else {
                        batchInfo = fallbackBatch;
                        needContext = true;
                    }
                } else {
                    if (needContext) {
                        Logger.info(TAG, "CurrentAction batch prepare reday, batchInfo type = "
                                + batchInfo.actionType);
                        needContext = false;
                    }
                }

                // The batch info header joins the chain, and batchLock is reset for the next wait.
                sessionHeader = onBatchStart(batchInfo, sessionHeader);
                batchLock.reset();
            }

            ItemInfo itemInfo = batchInfo.nextItem();
            // An exhausted batch gets its finish header, drops the fallback it came from, and the
            // loop waits before picking the next batch.
            if (itemInfo == null) {
                sessionHeader = onBatchFinish(batchInfo, sessionHeader);

                if (needContext) {
                    fallbackBatch = null;
                    needContext = false;
                }

                if (allDone) {
                    break;
                }

                Logger.info(TAG, " iteminfo mBatchLock.waitForResult ");
                batchLock.set(); batchLock.awaitTimeout(100);
                batchInfo = null;
                continue;
            }

            loadFileInfo(itemInfo);
            // An item whose file is missing or has a failure status is skipped without any header.
            if (!updateShareInfo(fileInfo, shareInfo)) {
                Logger.info(TAG, "update the share info error.");
                continue;
            }

            shareInfo.status = 192;
            sendMessage(7, -1, -1, shareInfo);

            // The item header carries the whole pending chain. The reply decides the item's fate:
            // 1 sends the data, 4 skips it, 2 moves on, and any other code stops the share.
            header = buildItemInfoHeader(sessionHeader);
            int type = sendHeader(header);
            header.clear();

            if (type == 1) {
                type = sendFileOnWlan(batchInfo);
                shareInfo.status = type;
                socketTimeout = type;
                sendMessage(8, -1, -1, shareInfo);

                // A failed send ends the share; status keeps the first failure recorded, so a
                // later one does not overwrite it.
                if (ItemInfo.isFailure(type)) {
                    Logger.error(TAG, "The share will be stopped, status = " + type);
                    if (!ItemInfo.isFailure(status)) {
                        status = type;
                    }
                    // the pending headers already went out with the item header
                    sessionHeader = null;
                    break;
                }
            } else if (type == 4) {
                // A skipped item is marked 201, and its full size is credited to batch progress
                // without sending any bytes.
                shareInfo.status = 201;

                ProgressHolder progress = new ProgressHolder();
                progress.byteCount = shareInfo.totalBytes;
                batchInfo.addProgress(progress);

                sendMessage(8, -1, -1, shareInfo);
                sessionHeader = null;
                continue;
            } else if (type != 2) {
                if (!ItemInfo.isFailure(status)) {
                    // An unexpected reply ends the share with 481 unless an earlier failure is
                    // already recorded.
                    status = 481;
                }
                sessionHeader = null;
                break;
            }

            // Once an item header has gone out, it has carried the chain, so the next header
            // starts a new one.
            sessionHeader = null;
        }

        batchManager.removeListener(batchListener);
        // Headers still pending, such as a last session finish, go out with the share finish
        // header.
        header = buildShareFinishHeader(sessionHeader);
        sendHeader(header);

        onShareFinish();
        closeSocket();

        wifilock.release();
    }

    /**
     * Returns -1 when no file is loaded; folder MIME types are sent as a tar stream and everything
     * else as raw bytes.
     */
    private int sendFileOnWlan(BatchInfo batchInfo) {
        if (fileInfo == null) {
            Logger.info(TAG, "error!!! sendFileByWlanW  fileInfo is null!");
            return -1;
        }

        if (ItemInfo.isFolderType(fileInfo.mimeType)) {
            return sendJtarStream(batchInfo);
        }

        return sendSingleFile(batchInfo);
    }

    /**
     * Sends the header and blocks for the reply, with a 20000 read timeout armed around the
     * exchange; a null header or a missing reply gives 3, otherwise decideNextStep maps the reply
     * to a step code.
     */
    private int sendHeader(WlanMessage header) {
        if (header == null) {
            Logger.error(TAG, "The header is null when send the header.");
            return 3;
        }

        Logger.verbose(TAG, "Send header = " + header);
        sendReadTimeoutMessage(20000L);
        WlanMessage response = WlanHelper.sendAndReceive(outputStream,
                inputStream, header);
        cancelReadTimeout();
        if (response != null) {
            Logger.info(TAG, "Response = " + response);
            return decideNextStep(response);
        }

        Logger.info(TAG, "Response header is null");
        return 3;
    }

    // Sends a folder item as a tar stream, closed by an end marker entry
    private int sendJtarStream(BatchInfo batchInfo) {
        Logger.info(TAG, "DMRCrash sendJtarStream  iteminfo "
                + shareInfo);

        TarWriter tarWriter = null;
        MigrationOutput migrationOutput = null;

        long tempTime = System.currentTimeMillis();

        // Sets targetVersion, which each tar entry and the end marker are built with.
        loadTargetVersion();

        try {
            tarWriter = new FileTarWriter();
            migrationOutput = new MigrationOutput(outputStream);
            // Entry names start at "/" relative to the shared folder, so sub/a.txt becomes
            // "/sub/a.txt".
            tarFolder(tarWriter, "/", new File(shareInfo.filePath),
                    migrationOutput, batchInfo);
            // batchInfo serves as the progress listener for every entry.
            tarWriter.writeEofMarker(shareInfo.filePath, migrationOutput, batchInfo,
                    targetVersion);
        } catch (Exception e) {
            e.printStackTrace();
            // A broken stream cannot be resumed: report a send error, as sendSingleFile does.
            return 491;
        }
        long tempInterval = System.currentTimeMillis() - tempTime;
        Logger.info(TAG, "DMRCrash sendJtarStream Done,  iteminfo "
                + shareInfo + " interval " + tempInterval);

        return 200;
    }

    /**
     * Streams the item's bytes straight onto the socket and returns 200 only when exactly
     * fileInfo.length bytes went out, otherwise 491.
     */
    private int sendSingleFile(BatchInfo batchInfo) {
        Logger.info(TAG, "DMRCrash sendSingleFile, batchinfo :" + batchInfo
                + "\n iteminfo " + shareInfo);

        long tempTime = System.currentTimeMillis();

        Source source = null;
        boolean error = false;
        int result = 200;
        long bytesTotal = 0;
        try {
            source = Okio.buffer(Okio.source(fileInfo.openInputStream(context)));
            bytesTotal = 0;
            long bytesRemaining = 0;
            long byteCount;
            ProgressHolder progress = new ProgressHolder();
            // The loop stops on a null stream, at the declared length, or when the source reports
            // end of data; 100000 bytes go out as 65535 then 34465.
            while (outputStream != null && bytesTotal < fileInfo.length) {
                bytesRemaining = fileInfo.length - bytesTotal;
                buffer.clear();
                int toRead = (int) (bytesRemaining <= maxChunkSize ? bytesRemaining
                        : maxChunkSize);
                byteCount = source.read(buffer, toRead);
                if (byteCount > 0) {
                    buffer.writeTo(outputStream, byteCount);
                    buffer.flush();
                    bytesTotal += byteCount;
                } else if (byteCount == -1) {
                    Logger.info(TAG, " mFileInfo " + fileInfo
                            + " exhausted");
                    break;
                }

                // sentBytes is the running total, while the reused progress holder carries only
                // this pass's count, which is 0 when a read returns nothing.
                shareInfo.sentBytes = bytesTotal;
                progress.byteCount = byteCount;
                batchInfo.addProgress(progress);
            }

            // A source that ends early leaves bytesTotal below the length and counts as an
            // interrupted send.
            if (bytesTotal == fileInfo.length) {
                Logger.info(TAG, "Success to sendFile, finished send out file "
                        + fileInfo.name + " length " + fileInfo.length);
                error = false;
            } else {
                error = true;
                Logger.info(TAG, "Fail to sendFile, interrupted when send out file "
                        + fileInfo.name + " at " + bytesTotal
                        + " of " + fileInfo.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } finally {
            long interval = System.currentTimeMillis() - tempTime;
            Logger.info(TAG, "DMRCrash send out file " + fileInfo.name + " at "
                    + bytesTotal + " of " + fileInfo.length + " interval " + interval);

            // Drops any bytes a failed write left behind before the buffer is used for the next
            // file.
            buffer.clear();
            try {
                if (source != null) {
                    source.close();
                } else {
                    Logger.info(TAG, "Error! a is null!");
                    error = true;
                }
                if (error) {
                    Logger.info(TAG,
                            "Error in [ sendFileByWlan ]!!!fileInfo.mFileName:"
                                    + fileInfo.name);
                    // Set here rather than in catch so that a short send, an exception and a
                    // source that never opened all yield 491.
                    result = 491;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(TAG, "Error when closing stream after send");
            }
        }

        return result;
    }

    /**
     * Walks the folder depth first, tarring each file under prefix and recursing into subfolders
     * with a longer prefix. An unlistable folder returns false; results of nested calls and of
     * tarEntry are not checked.
     */
    private boolean tarFolder(TarWriter tarWriter, String prefix, File file,
            MigrationOutput out,
            ProgressHolder.ProgressListener pl) throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            Logger.info(TAG, "folder is error. " + file);
            return false;
        }

        for (File child : files) {
            // cancel stops the walk between entries.
            if (interrupted) {
                return false;
            }
            if (child.isDirectory()) {
                tarFolder(tarWriter, prefix + child.getName() + File.separator,
                        child, out, pl);
            } else {
                tarWriter.tarEntry(prefix, out, child, pl, targetVersion);
            }
        }

        return true;
    }

    /**
     * Copies the name and real length from fileInfo into the item; returns false when either is
     * null or the file's status is a failure.
     */
    private boolean updateShareInfo(FileInfo fileInfo, ItemInfo itemInfo) {
        if ((fileInfo == null) || (itemInfo == null)) {
            Logger.info(TAG, "The file = " + fileInfo + ", share info = " + itemInfo);
            return false;
        }

        if (ItemInfo.isFailure(fileInfo.status)) {
            Logger.info(TAG, "The status of file is " + fileInfo.status);
            return false;
        }

        long tmp = itemInfo.totalBytes;
        itemInfo.fileName = fileInfo.name;
        itemInfo.totalBytes = fileInfo.length;
        // A changed length corrects the action's and the database's totals: 4096 recorded and 5000
        // found calls updateTotalLength(4096, 5000).
        if (tmp != itemInfo.totalBytes) {
            Logger.info(TAG, "total bytes = " + tmp + ", length = " + fileInfo.length);

            database.findActionByTypeCode(itemInfo.actionType).updateTotalLength(tmp,
                    fileInfo.length);
            database.updateTotalLength();
        }

        return true;
    }

    private void loadFileInfo(ItemInfo info) {
        shareInfo = info;
        fileInfo = FileInfo.from(context, info);
    }

    private WlanMessage buildBatchFinishHeader(BatchInfo batchInfo,
            WlanMessage parent) {
        Logger.info(TAG, "The batch is finished. batchInfo = " + batchInfo);

        WlanMessage header = new WlanMessage();
        header.put(776, 2);
        header.put(772, 1);
        header.put(2305, parent);

        return header;
    }

    private WlanMessage buildBatchInfoHeader(BatchInfo batchInfo,
            WlanMessage parent) {
        Logger.info(TAG, " buildBatchInfoHeader " + batchInfo);

        WlanMessage header = new WlanMessage();
        ActionBase action = database.findActionByTypeCode(batchInfo.actionType);

        header.put(776, 1);
        header.put(775, batchInfo.actionType);
        header.put(2052, batchInfo.dataType);
        header.put(772, 1);

        header.put(1537, action.getPendingCount());

        long size = action.getTotalLength();
        // Total length and setup mode are sent only when they are nonnegative.
        if (size >= 0) {
            header.put(1538, size);
        }

        int setupMode = action.getSetupMode();
        if (setupMode >= 0) {
            header.put(778, setupMode);
        }

        header.put(2305, parent);

        return header;
    }

    private WlanMessage buildItemInfoHeader(WlanMessage parent) {
        Logger.info(TAG, "buildItemInformationHeader mFileInfo.mFileName=" + fileInfo.name);

        WlanMessage header = new WlanMessage();
        header.put(2049, fileInfo.name);
        header.put(1537, fileInfo.length);
        header.put(1281, shareInfo.lastModified);
        header.put(2053, fileInfo.mimeType != null ? fileInfo.mimeType : "*/*");
        header.put(2052, shareInfo.dataType);
        header.put(775, shareInfo.actionType);
        header.put(1282,
                database.findActionByTypeCode(shareInfo.actionType).getPendingCount());
        header.put(776, 3);
        header.put(772, 1);
        header.put(2305, parent);

        return header;
    }

    public WlanMessage buildSessionFinishHeader(ActionBase action,
            WlanMessage parent) {
        Logger.info(TAG, "The session is finished. action = " + action);

        WlanMessage header = new WlanMessage();
        header.put(776, 6);
        header.put(775, action.getActionType());
        header.put(772, 1);
        header.put(2305, parent);

        return header;
    }

    public WlanMessage buildSessionStartHeader(ActionBase action,
            WlanMessage parent) {
        Logger.info(TAG, " buildSessionInfoHeader " + action);

        WlanMessage header = new WlanMessage();
        header.put(776, 4);
        header.put(775, action.getActionType());
        header.put(1537, action.getPendingCount());
        header.put(772, 1);

        long size = action.getTotalLength();
        if (size >= 0) {
            header.put(1538, size);
        }

        header.put(2305, parent);

        return header;
    }

    private WlanMessage buildShareFinishHeader(WlanMessage parent) {
        WlanMessage header = new WlanMessage();
        header.put(776, 8);
        header.put(772, 1);
        header.put(2305, parent);

        Logger.info(TAG, " buildShareFinishHeader " + header);

        return header;
    }

    /**
     * Tries to connect to port 48004 on host up to 21 times, with a 4000 ms connect timeout and a
     * 200 ms pause after each failure; the result is whether socket is set after the loop.
     */
    private boolean connectWlanSocket() {
        if (host == null) {
            Logger.info(TAG, "The host is null.");
            return false;
        }
        Logger.info(TAG, "connectWlanSocket mHost : " + host);

        InetSocketAddress address = new InetSocketAddress(host, 48004);
        int i = 0;
        // i++ <= 20 passes for i from 0 through 20, which makes 21 attempts.
        while (i++ <= 20) {
            try {
                if (!running.get()) {
                    Logger.error(TAG, "client session is stopped, stop connecting!");
                    return false;
                }

                socket = BaseSessionThread.createSocket(context);
                // Linger makes close wait up to 4 seconds for unsent data; the preferences rank
                // bandwidth above connection time and latency.
                socket.setSoLinger(true, 4);
                socket.setPerformancePreferences(0, 0, 1);
                socket.connect(address, 4000);

                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                break;
            } catch (Exception e) { // retry
                Logger.error(TAG, "Failed to connect server: " + e);
                e.printStackTrace();
            }

            // A failed attempt's socket is closed before the pause; success leaves the loop by
            // break and skips this.
            closeSocket();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.info(TAG, "connectWlanSocket end! mWlanSocket=" + socket + ", mInetSocketaddres=" + address);
        return socket != null ? true : false;
    }

    /**
     * Needs currentAction set. An action that accepts any batch asks nextBatch with true, others
     * with false, while takeBatchAlways always passes true.
     */
    private BatchInfo takeBatch() {
        if (!currentAction.acceptsAnyBatch()) {
            return batchManager.nextBatch(false);
        }

        return batchManager.nextBatch(true);
    }

    private BatchInfo takeBatchAlways() {
        return batchManager.nextBatch(true);
    }

    /**
     * Resets batchLock whenever the transfer task reports a ready batch, the same call cancel
     * makes.
     */
    private NoOpTransferListener batchListener = new NoOpTransferListener() {
        @Override
        public void onBatchReady(BatchInfo info) {
            batchLock.reset();
        }
    };

    /**
     * Takes effect only if called before run connects.
     */
    public void setHost(String h) {
        host = h;
    }

    @Override
    public void cancel() {
        Logger.info(TAG, "Session stopped");
        batchLock.reset();
        interrupted = true;
        running.set(false);
        closeSocket();
    }

    /**
     * When the action has finished all its batches, appends its session finish header, then finds
     * the next pending action, appends its start header and recurses on it, so a run of finished
     * actions closes in one call. With none left it sets allDone and clears currentAction;
     * otherwise parent is returned unchanged.
     */
    private WlanMessage runNextAction(ActionBase action, WlanMessage parent) {
        WlanMessage message = parent;

        if (action.allBatchesDone()) {
            message = onSessionFinish(action, parent);

            action = database.findNextPending(currentAction);
            Logger.info(TAG, "DMRCrash nextAction " + action);
            if (action == null) {
                allDone = true;
                currentAction = null;
            } else {
                message = onSessionStart(action, message);
                message = runNextAction(action, message);
            }
        }

        return message;
    }

    private WlanMessage onBatchFinish(BatchInfo batchInfo, WlanMessage parent) {
        Logger.info(TAG, " onBatchFinish " + batchInfo);

        batchInfo.status = 2;
        sendMessage(11, -1, -1, batchInfo);

        WlanMessage header = buildBatchFinishHeader(batchInfo, parent);

        // Only a batch of the current action's type can finish that action; a fallback batch of
        // another type leaves it open.
        int actionType = ItemInfo.toActionType(batchInfo.actionType);
        if ((currentAction != null)
                && (actionType == currentAction.getActionType())) {
            ActionBase action = database.findActionByTypeCode(actionType);

            header = runNextAction(action, header);
        }

        return header;
    }

    private WlanMessage onBatchStart(BatchInfo batchInfo, WlanMessage parent) {
        Logger.info(TAG, " onBatchStart " + batchInfo);

        batchInfo.status = 1;
        sendMessage(10, -1, -1, batchInfo);

        return buildBatchInfoHeader(batchInfo, parent);
    }

    private WlanMessage onSessionFinish(ActionBase action, WlanMessage parent) {
        Logger.info(TAG, " onSessionFinish " + action);

        sendMessage(13, -1, -1, action);

        return buildSessionFinishHeader(action, parent);
    }

    private WlanMessage onSessionStart(ActionBase action, WlanMessage parent) {
        Logger.info(TAG, " onSessionStart " + action);

        // Making the action current here is what takeBatch, onBatchFinish and runNextAction read.
        currentAction = action;
        sendMessage(12, -1, -1, action);

        return buildSessionStartHeader(action, parent);
    }

    private void onShareFinish() {
        Logger.info(TAG, " onShareFinish, send MSG_ALL_SESSIONS_SHARE_FINISH");
        // Reports status, which holds the first failure the loop recorded, if any.
        sendMessage(21, status, -1, null);
    }
}
