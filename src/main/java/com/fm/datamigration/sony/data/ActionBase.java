/*
 * Base class for one migration category: it keeps the category's scanned items, the user's
 * selection and its byte totals, and reports to a UI handler through Message codes. Each action
 * takes its own worker HandlerThread from ThreadManager by its type. startHandler (run by
 * onCreate) must come before the post and send methods, which queue codes to ActionHandler;
 * ActionHandler then calls the subclass hooks prepareData, handleBatch, handleItem, onProgress and
 * onFinished on that thread. Batches added through addBatch share one listener that adds
 * transferred bytes both to bytesDone and to the shared MigrationData progress. After stopAction
 * sets the stop flag, sendMessage drops everything and only sendMessageAlways still reaches the
 * UI.
 */
package com.fm.datamigration.sony.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import app.action.ActionStrategy;
import app.action.MediaItem;
import app.action.ScanItem;
import app.action.ThreadManager;

import app.migration.MigrationConfig;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.ProgressHolder;
import app.migration.task.TransferTask;

import app.util.FileUtils;
import app.util.Logger;
import app.util.StorageHelper;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ActionBase {
    private static final String TAG = "ActionBase";
    /**
     * Static and shared by every instance: InstallResultReceiver pushes (session id, install
     * status) pairs for the app-install intent here, so a subscriber sees the results of all
     * install sessions and tells them apart by session id.
     */
    protected static PublishSubject<Pair<Integer, Integer>> installSubject = PublishSubject.create();
    /**
     * Same pairing as installSubject, but fed only by the micromsg install intent.
     */
    protected static PublishSubject<Pair<Integer, Integer>> micromsgInstallSubject = PublishSubject.create();
    /**
     * Static, yet rewritten by every constructor with the external storage directory, so all
     * actions see the value from the most recent construction; buildPath resolves item paths under
     * it.
     */
    public static String cacheRoot;

    /**
     * Keys equals, hashCode, the ThreadManager thread and most of the switch statements below.
     */
    protected int actionType;
    protected String name;
    protected List<ScanItem> items;

    /**
     * Summed size of the selected items. It is the divisor of getUiPercent, and updateTotalLength
     * clamps it at 0.
     */
    protected long totalLength;
    protected long startTime;

    protected ActionStrategy strategy;
    /**
     * Hands out one HandlerThread per action type; startHandler takes it, and stopAction and
     * releaseThread give it back.
     */
    protected ThreadManager threads;

    // initialized in startHandler()
    protected Handler msgHandler;

    /**
     * Held weakly so the action does not keep the UI handler alive; once it is cleared, both send
     * methods log and drop their messages.
     */
    protected WeakReference<Handler> handlerRef;

    protected String cachePath;

    protected int labelRes;
    /**
     * Whether the category as a whole is chosen. refreshSelection and selectAllItems clear it when
     * their count comes out zero, and deselectAll always clears it.
     */
    protected boolean selected = true;
    /**
     * current and total decide the outcome in notifyStatusChanged: current below total is reported
     * as status 5.
     */
    protected int current;
    protected int total;
    /**
     * status is written by markFailed, setStatus and resetStatus and read by isRunning; realStatus
     * is written by notifyStatusChanged and onBackupComplete and guards repeat notifications.
     */
    protected int status;
    protected int realStatus;
    protected int sequence;
    protected int extraState;
    protected boolean started;
    protected boolean paused;

    protected int errorCode;
    protected int errorCount;
    protected int groupCount;

    /**
     * Raised by one on each countItem call and never lowered in this class.
     */
    protected int itemCount;
    // count selected files/categories
    protected int selectedCount = 0;
    // count to be selected (all scanned files/categories)
    protected int pendingCount = 0;
    protected int subType;
    protected boolean needRemove = false;
    /**
     * Returned by isValid; finishSelection clears it when nothing is pending.
     */
    protected boolean hasTask = true;
    protected boolean pendingFlag = false;
    /**
     * allBatchesDone answers false until this is set, so a batch list that is briefly empty is not
     * taken for a finished one.
     */
    protected boolean batchAddComplete = false;
    protected boolean receiverOpenSoftBox;
    protected boolean storing;
    protected boolean hasSent = false;
    protected boolean skipped = false;
    /**
     * Bytes moved so far, fed by the batch listener; markFailed jumps it to totalLength so the
     * byte percent reads 100.
     */
    protected long bytesDone;
    protected String remotePath = null;

    /**
     * Atomic because the worker thread and the caller's thread both read it; once set, sendMessage
     * drops every message.
     */
    protected AtomicBoolean stopFlag;
    /**
     * Every method that touches it first locks the list itself, since batches are added and
     * checked from different threads.
     */
    private List<BatchInfo> batchList;
    protected Context context;
    protected boolean needRefresh;
    protected MigrationData data;
    /** Type of the action this one must wait for before it is sent (0: none). */
    protected int parentType = 0;
    /** The action's data is prepared and can be sent. */
    protected boolean dataReady = false;
    /** Setup mode / unit count sent as key 778 (negative: none). */
    protected int setupMode = -1;
    /** The action was made from the peer's session info. */
    protected boolean fromRemote = false;
    /** This action's share of the overall progress, in percent. */
    protected int percentage = 0;
    protected int iconRes;
    protected boolean selectable = true;
    protected boolean permissionDenied = false;
    protected boolean dividerVisible = true;
    /** What the row shows: 0 count and size, 1 count, 2 size. */
    protected int displayMode = 0;
    protected boolean needsConfirm = false;
    protected String confirmMessage;
    protected boolean descriptionHidden = false;

    /**
     * One listener object shared by every added batch. Both byte callbacks add to this action's
     * bytesDone and to MigrationData's overall progress in the same step, so the two totals move
     * together; finished items are ignored here.
     */
    private BatchInfo.TaskListener taskListener = new BatchInfo.TaskListener() {
        @Override
        public void onItemFinished(ItemInfo item, BatchInfo batch) {
        }

        @Override
        public void onBytesAdded(long bytes) {
            bytesDone += bytes;
            data.addProgress(bytes);
        }

        @Override
        public void onProgressAdded(ProgressHolder holder) {
            bytesDone += holder.byteCount;
            data.addProgress(holder.byteCount);
        }
    };

    public ActionBase(Context context, WeakReference<Handler> handlerRef) {
        this.context = context;
        this.handlerRef = handlerRef;

        // A new action starts at status 1, which isRunning reports as not running.
        status = 1;
        batchList = new ArrayList<>();
        started = true;
        paused = false;
        errorCount = 0;
        groupCount = 0;
        hasTask = true;
        realStatus = 1;

        data = MigrationData.getInstance(context);
        threads = ThreadManager.getInstance(context);
        stopFlag = new AtomicBoolean(false);
        // Copied once from MigrationData; later changes there are not seen by this action.
        cachePath = data.getCachePath();
        needRefresh = false;

        subType = 0;
        storing = false;
        errorCode = 0;
        startTime = 0;
        cacheRoot = StorageHelper.getExternalDirectory(this.context).getPath();
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Byte-based percent, truncated toward zero. Example: 250 of 1000 bytes gives 0.25 times 100,
     * so 25, and 999 of 1000 gives 99. Dividing in double first keeps bytesDone times 100 from
     * overflowing a long, and the early return avoids dividing by zero.
     */
    public int getUiPercent() {
        if (totalLength <= 0) {
            return 0;
        }

        return (int) ((double) bytesDone / totalLength * 100.0);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public int getCount() {
        return getSelectedCount();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public abstract boolean handleBatch(BatchInfo batch);

    /**
     * 4 and 5 are the only two values notifyStatusChanged can end on, and the only ones treated as
     * done.
     */
    public boolean isDoneStatus(int status) {
        switch (status) {
            case 5:
            case 4:
                return true;
        }

        return false;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getSubType() {
        return subType;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /**
     * Code 26 with arg1 1 carries a whole list of SessionItems; the overloads below use arg1 0 for
     * a single item.
     */
    protected void sendSessionList(ArrayList<TransferTask.SessionItem> items) {
        sendMessage(26, 1, -1, items);
    }

    protected void sendSessionMessage(String info, String remotePath, int result) {
        sendSessionMessage(info, remotePath, result, true);
    }

    protected void sendSessionMessage(String info, String remotePath, int result, boolean isSucceed) {
        sendMessage(26, 0, -1, new TransferTask.SessionItem(info, remotePath, result, isSucceed));
    }

    protected void onBatchSession(TransferTask.SessionItem item) {
        sendMessage(26, 0, -1, item);
    }

    /**
     * The flag is set before notifyStatusChanged, so a stopped action that has counted every item
     * still ends as 5 instead of 4. That notice gets through because it uses sendMessageAlways,
     * while any later sendMessage is dropped. The worker thread is released last.
     */
    protected void stopAction() {
        Logger.info(TAG, "Stop the action name = " + name);
        stopFlag.set(true);
        storing = false;
        notifyStatusChanged();
        threads.releaseThread(actionType);
    }

    public boolean isStoring() {
        return storing;
    }

    /**
     * storing is set for every type, but only types outside the five listed ask the UI to store
     * through code 31.
     */
    public void storeSelectedData() {
        Logger.info(TAG, " storeSelectedActionDataToDb mName " + name + " mActionType " + actionType);
        storing = true;
        switch (actionType) {
            case 518:
            case 520:
            case 519:
            case 257:
            case 524:
                break;
            default:
                sendMessage(31, -1, -1, null);
        }
    }

    public void refreshSelectedCount() {
        refreshSelection(false);
    }

    /**
     * For types 518 and 519 each selected item adds its own getCount, and for all other types each
     * adds one. Example: two selected items holding 3 and 4 entries count 7 for 518 but 2
     * otherwise. totalLength becomes the summed size of the selected items. With items null
     * nothing is recounted, but notifyChange still sends code 23.
     */
    public void refreshSelection(boolean notifyChange) {
        if (items != null) {
            selectedCount = 0;
            long length = 0;

            for (ScanItem item : items) {
                if (item.selected) {
                    switch (actionType) {
                        case 518:
                        case 519:
                            selectedCount += item.getCount();
                            break;
                        default:
                            selectedCount++;
                    }

                    length += item.size;
                }
            }

            if (selectedCount == 0) {
                selected = false;
            }

            totalLength = length;
        }

        if (notifyChange) {
            sendMessage(23, actionType, 1, null);
        }
    }

    /**
     * Synchronized so two callers cannot both pass the done check: the first moves realStatus to 4
     * or 5, and any later call returns at the guard until resetStatus sets it back to 1.
     */
    protected synchronized void notifyStatusChanged() {
        Logger.info(TAG, "name = " + name + ", current = " + current + ", total = "
                + total + ", status = " + realStatus);

        if (isDoneStatus(realStatus)) {
            Logger.info(TAG, "No need notify. The status is " + realStatus);
            return;
        }

        // Not all items handled gives 5. With all handled, a set stop flag still gives 5; only a
        // full, unstopped run gives 4.
        if (current < total) {
            realStatus = 5;
        } else if (stopFlag.get()) {
            realStatus = 5;
        } else {
            realStatus = 4;
        }

        sendMessageAlways(19, -1, -1, this);
    }

    /**
     * Must run before any method that uses msgHandler, since that field is set only here. In mode
     * 1 it queues code 6 at once, which runs onPrepare on the worker thread.
     */
    public void startHandler() {
        HandlerThread thread = threads.getThread(actionType, true);
        msgHandler = new ActionHandler(thread.getLooper());

        int strategyType = MigrationConfig.getInstance(context).getMode();
        if (strategyType == 1) {
            msgHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Code 32 goes out only once startTime has been set to a positive value.
     */
    protected void sendTimeRecord() {
        if (startTime > 0) {
            sendMessage(32, actionType, 0, null);
        }
    }

    /**
     * batchAddComplete is reset together with the list, so allBatchesDone stays false until
     * batches are added again and the flag is set.
     */
    public void clearBatchList() {
        batchAddComplete = false;
        synchronized (batchList) {
            batchList.clear();
        }
    }

    /**
     * A new list holding the same ScanItem objects: changing the list leaves items alone, but
     * changing an element changes it in both.
     */
    public List<ScanItem> copyItems() {
        List<ScanItem> list = new ArrayList<ScanItem>();
        list.addAll(items);
        return list;
    }

    /**
     * Only types 518 and 519 recount, by summing each item's getCount. For other types, or with no
     * items, pendingCount keeps what addItem or setPendingCount left there.
     */
    public void refreshPending() {
        List<ScanItem> items = getItems();
        if (items != null && items.size() != 0) {
            switch (actionType) {
                case 518:
                case 519:
                    pendingCount = 0;
                    for (ScanItem item : items) {
                        pendingCount += item.getCount();
                    }
                    break;
            }
        }
    }

    /**
     * Swaps a part counted as src bytes for dst bytes. Example: a total of 1000 with src 200 and
     * dst 150 becomes 950. A result of zero or below is logged and clamped to 0, so getUiPercent
     * then returns 0.
     */
    public void updateTotalLength(long src, long dst) {
        totalLength = totalLength + dst - src;

        if (totalLength <= 0) {
            Logger.info(TAG, "totalLength is " + totalLength + ", dst = " + dst);
            totalLength = 0;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * A batch whose status is 0 or 1 is still open, and any other value counts as finished. Once
     * batchAddComplete is set, an empty list also counts as done.
     */
    public boolean allBatchesDone() {
        // batch adding not complete -> false
        if (!batchAddComplete) {
            return false;
        }

        // otherwise, check status only
        synchronized (batchList) {
            for (int i = 0; i < batchList.size(); i++) {
                int status = batchList.get(i).status;
                if (status == 0 || status == 1) {
                    return false;
                }
            }
        }

        return true;
    }

    public void onBatchAdded(BatchInfo batch) {
        // do nothing
    }

    /**
     * onBatchAdded runs while batchList is locked, and the shared listener is attached only after
     * it.
     */
    public void addBatch(BatchInfo batch) {
        synchronized (batchList) {
            batchList.add(batch);
            onBatchAdded(batch);
            batch.addListener(taskListener);
        }
    }

    public boolean removeBatch(BatchInfo batch) {
        synchronized (batchList) {
            batch.addListener(null);
            return batchList.remove(batch);
        }
    }

    public void addItemAt(ScanItem item, int index) {
        addItem(item, false, index);
    }

    public void addItem(ScanItem item) {
        addItem(item, false);
    }

    public void addItem(ScanItem item, boolean sort) {
        addItem(item, sort, -1);
    }

    /**
     * Every item raises pendingCount, but only a selected one adds to totalLength, and
     * selectedCount is not touched. An index of 0 or more takes precedence over sort. With items
     * null the call does nothing, not even the counting.
     */
    public void addItem(ScanItem item, boolean sort, int index) {
        if (items == null) {
            return;
        }

        pendingCount++;
        if (item.selected) {
            totalLength += item.size;
        }

        if (index >= 0) {
            items.add(index, item);
        } else if (sort) {
            insertSorted(items, item);
        } else {
            items.add(item);
        }
    }

    /**
     * Linear scan for the first saved item whose firstLetter is not smaller than the new one; the
     * new item goes just before it, so it lands ahead of equal keys. Example: keys a, c, c with a
     * new c insert at index 1; if all keys are smaller, it goes at the end.
     */
    public void insertSorted(List<ScanItem> items, ScanItem item) {
        // keep the list ordered by firstLetter
        int size = items.size();
        int i = 0;

        for (; i < size; i++) {
            ScanItem itemSaved = items.get(i);
            if (item.firstLetter > itemSaved.firstLetter) {
                continue;
            }
            break;
        }

        items.add(i, item);
    }

    /**
     * mkdirs also creates any missing parent directories.
     */
    protected void ensureDir(String dirPath) {
        File dir = new File(dirPath);

        if (!dir.exists()) {
            dir.mkdirs();
            Logger.debug(TAG, "Created new dir: " + dirPath);
        }
    }

    /**
     * java.io.File.createNewFile throws IOException when the parent directory is missing, which
     * this method passes on to its caller.
     */
    protected void ensureFile(String filePath) throws IOException {
        File file = new File(filePath);

        if (!file.exists()) {
            file.createNewFile();
        }
    }

    /**
     * The selection is recounted first; if the UI handler is gone, the method returns after that.
     * The decision rests on pendingCount, not selectedCount: with nothing pending the action loses
     * its task (isValid becomes false) and is reported with 23, otherwise with 15. The actionType
     * parameter, not the field, goes into arg1.
     */
    public void finishSelection(int actionType) {
        started = true;
        refreshSelectedCount();
        if (handlerRef.get() == null) {
            return;
        }

        boolean noAction = false;
        // Select 0 item
        if (pendingCount <= 0) {
            Logger.warn(TAG, "Select action count is " + selectedCount + ". Need remove name = " + name);
            noAction = true;
            hasTask = false;

            // clear data
            selected = false;
            needRemove = false;
            selectedCount = 0;
            pendingCount = 0;
        } else {
            hasTask = true;
        }

        if (noAction) {
            sendMessage(23, actionType, 0, null);
        } else {
            sendMessage(15, actionType, 0, null);
        }
    }

    /**
     * selectedCount is copied from pendingCount instead of being recounted from the items.
     */
    public void selectAllItems() {
        if (items != null) {
            long length = 0;
            selected = true;

            for (ScanItem item : items) {
                item.selected = true;
                length += item.size;
            }

            totalLength = length;

            selectedCount = pendingCount;
            if (selectedCount == 0) {
                selected = false;
            }
        }
    }

    public void deselectAll() {
        if (items != null) {
            for (ScanItem item : items) {
                item.selected = false;
            }

            selectedCount = 0;
            totalLength = 0;
        }

        selected = false;
    }

    /**
     * The type of the whole list is judged by its first element. Paths are compared with equals,
     * so only an exact, case-sensitive match is found.
     */
    public MediaItem findMediaItem(String filePath) {
        if (items.size() <= 0) {
            return null;
        }

        if (!(items.get(0) instanceof MediaItem)) {
            Logger.info(TAG, "The item is not media info.");
            return null;
        }

        for (int i = 0; i < items.size(); i++) {
            MediaItem item = (MediaItem) items.get(i);
            if (item.getPath().equals(filePath)) {
                return item;
            }
        }

        return null;
    }

    /**
     * obtainMessage followed by sendToTarget queues the message on the UI handler's own thread.
     */
    protected void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (stopFlag.get()) {
            Logger.info(TAG, "Do not need send the message " + what);
            return;
        }

        Handler handler = handlerRef.get();
        if (handler == null) {
            Logger.warn(TAG, "The handler is null. msg = " + what + ", action = " + name);
            return;
        }

        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        msg.sendToTarget();
    }

    /**
     * Same as sendMessage but ignores stopFlag, for notices that must still arrive after a stop.
     */
    protected void sendMessageAlways(int what, int arg1, int arg2, Object obj) {
        Handler handler = handlerRef.get();

        if (handler == null) {
            Logger.warn(TAG, "The handler is null. msg = " + what + ", action = " + name);
            return;
        }

        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        msg.sendToTarget();
    }

    /**
     * realStatus is set to 4 directly, so any later notifyStatusChanged returns at its done check.
     */
    public void onBackupComplete(int actionType) {
        Logger.info(TAG, "Action back up complete name = " + name);
        realStatus = 4;
        sendMessage(22, actionType, 0, null);
    }

    /**
     * Actions are equal exactly when their types match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ActionBase)) {
            return false;
        }

        ActionBase action = (ActionBase) obj;
        return actionType == action.getActionType();
    }

    /** Matches equals: actions of one type hash alike. */
    @Override
    public int hashCode() {
        return actionType;
    }

    @Override
    public String toString() {
        return " mSelected " + selected + " mActionType " + actionType + " mSubType " + subType
                + " mName " + name + " mStatus " + status + " mRealStatus " + realStatus + " mBatchAddCompleteFlag " + batchAddComplete;
    }

    /**
     * Bound to the action's own HandlerThread looper, so the hooks it calls run off the caller's
     * thread, one message at a time and in the order they were queued.
     */
    public class ActionHandler extends Handler {
        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "action name = " + name + ", message = " + msg.what);

            switch (msg.what) {
                case 6:
                    onPrepare();
                    break;

                case 0:
                    // Code 0 is skipped while started is true and MigrationData's state is 1; the
                    // constructor and finishSelection both set started.
                    if (started && data.getState() == 1) {
                        Logger.info(TAG, " prepare data is call twice and our migration is not started");
                        break;
                    }

                    prepareData();
                    break;

                // Code 1 prepares the data and then reports completion right away on the same
                // thread.
                case 1:
                    prepareData();
                    onBackupComplete(actionType);
                    break;

                case 5:
                    onProgress(msg.arg1);
                    break;

                // onFinished runs before notifyStatusChanged so a subclass can update current and
                // total, which decide between 4 and 5.
                case 4:
                    onFinished();
                    notifyStatusChanged();
                    break;

                case 2:
                    BatchInfo batch = (BatchInfo) msg.obj;
                    handleBatch(batch);
                    break;

                case 3:
                    ItemInfo entry = (ItemInfo) msg.obj;
                    handleItem(entry);
                    break;

                case 7:
                    sendTimeRecord();
                    break;
            }
        }
    }

    protected void onProgress(int currentCount) {
        // do nothing
    }

    protected void onFinished() {
        // do nothing
    }

    /**
     * The joined path is checked after canonicalization, and a folder or file name whose dot
     * segments leave cacheRoot throws IllegalArgumentException. Example: under a root of /s/cache,
     * the folder ../x resolves to /s/x and is rejected.
     */
    protected String buildPath(ItemInfo item) {
        String path = cacheRoot + File.separator + item.folder + File.separator + item.fileName;
        if (!isInsideDir(cacheRoot, path)) {
            throw new IllegalArgumentException("Path is outside the cache root: " + path);
        }
        return path;
    }

    /**
     * Adding the separator to basePath keeps a sibling such as /s/cache2 from passing as inside
     * /s/cache. A canonicalization IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void releaseThread() {
        threads.releaseThread(actionType);
    }

    /**
     * These post methods queue codes on msgHandler: 1 prepares and reports completion, 0 prepares,
     * 4 runs the finish check, 5 carries progress in arg1, 7 sends the time record, 2 a batch and
     * 3 an item.
     */
    public void sendStartMessage() {
        msgHandler.sendMessage(msgHandler.obtainMessage(1));
    }

    public void sendPrepare() {
        msgHandler.sendMessage(msgHandler.obtainMessage(0));
    }

    public void sendFinishCheck() {
        msgHandler.sendMessage(msgHandler.obtainMessage(4));
    }

    public void sendProgress(int progress) {
        msgHandler.obtainMessage(5, progress, -1).sendToTarget();
    }

    public void sendStart() {
        msgHandler.sendMessage(msgHandler.obtainMessage(7));
    }

    public void postBatch(BatchInfo batch) {
        msgHandler.sendMessage(msgHandler.obtainMessage(2, batch));
    }

    public void postItem(ItemInfo item) {
        msgHandler.sendMessage(msgHandler.obtainMessage(3, item));
    }

    public boolean isValid() {
        return hasTask;
    }

    /**
     * Both statuses go back to 1, which lets notifyStatusChanged report again; for the five listed
     * types the selection is cleared as well.
     */
    public void resetStatus() {
        status = 1;
        realStatus = 1;

        // reset selection
        switch (actionType) {
            case 524:
            case 522:
            case 523:
            case 767:
            case 525:
                selected = false;
        }
    }

    /**
     * bytesDone is set to totalLength so the byte percent shows 100. ItemInfo.isFailure chooses
     * between status 5 and 4, and stopAction then notifies and releases the thread.
     */
    public void markFailed(int errorCode) {
        bytesDone = totalLength;
        if (ItemInfo.isFailure(errorCode)) {
            status = 5;
        } else {
            status = 4;
        }

        stopAction();
    }

    public void countItem(ItemInfo item) {
        itemCount++;
    }

    /**
     * Only statuses 1 and 2 count as not running; every other value returns true, the done values
     * 4 and 5 among them.
     */
    public boolean isRunning() {
        switch (status) {
            case 1:
            case 2:
                return false;
        }

        return true;
    }

    public List<ScanItem> getItems() {
        return items;
    }

    public int getActionType() {
        return actionType;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRealStatus() {
        return realStatus;
    }

    public int getCurrent() {
        return current;
    }

    /**
     * labelRes must hold a valid string resource id here, or Resources.getString throws
     * NotFoundException.
     */
    public String getLabel() {
        return context.getString(labelRes);
    }

    public int getExtraState() {
        return extraState;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public boolean isSent() {
        return hasSent;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isNeedRemove() {
        return needRemove;
    }

    public boolean isReceiverOpenSoftBox() {
        return receiverOpenSoftBox;
    }

    public void setReceiverOpenSoftBox(boolean receiverOpenSoftBox) {
        this.receiverOpenSoftBox = receiverOpenSoftBox;
    }

    public boolean isBatchAddComplete() {
        return batchAddComplete;
    }

    public void setBatchAddComplete(boolean batchAddComplete) {
        this.batchAddComplete = batchAddComplete;
    }

    /**
     * A type not in the list gives an empty string, which getRecordName also returns.
     */
    public String getTypeName() {
        String type = "";

        switch (actionType) {
            case 265:
                type = "settings";
                break;

            case 260:
                type = "call-log";
                break;

            case 258:
                type = "sms";
                break;

            case 259:
                type = "contact";
                break;

            case 257:
                type = "app";
                break;

            case 769:
                type = "report_app";
                break;

            case 523:
                type = "micromsg";
                break;

            case 518:
                type = "image";
                break;

            case 519:
                type = "movie";
                break;

            case 520:
                type = "music";
                break;

            case 522:
                type = "file";
                break;

            case 524:
                type = "doc";
                break;

            default:
                break;
        }

        return type;
    }

    public abstract boolean handleItem(ItemInfo item);

    public abstract boolean prepareData();

    /**
     * Counts items (current of total), unlike getUiPercent, which counts bytes.
     */
    public int getPercent() {
        return FileUtils.getPercent(current, total, 0);
    }

    public void onPrepare() {

    }

    public boolean isPendingFlag() {
        return pendingFlag;
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public int getParentType() {
        return parentType;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    public int getSetupMode() {
        return setupMode;
    }

    public void setSetupMode(int setupMode) {
        this.setupMode = setupMode;
    }

    public void setFromRemote(boolean fromRemote) {
        this.fromRemote = fromRemote;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getIconResId() {
        return iconRes;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isPermissionDenied() {
        return permissionDenied;
    }

    public void setPermissionDenied(boolean permissionDenied) {
        this.permissionDenied = permissionDenied;
    }

    /** The row opens a detail list of the action's items. */
    public boolean isExpandable() {
        switch (actionType) {
            case 257:
            case 265:
            case 518:
            case 519:
            case 520:
            case 524:
                return true;
            default:
                return false;
        }
    }

    /** A child row (a part of another action, such as one kind of settings). */
    public boolean isGroupItem() {
        return subType != 0;
    }

    public boolean isDividerVisible() {
        return dividerVisible;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public boolean needsConfirm() {
        return needsConfirm;
    }

    public void setNeedsConfirm(boolean needsConfirm) {
        this.needsConfirm = needsConfirm;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public boolean isDescriptionHidden() {
        return descriptionHidden;
    }

    /** MigrationData's state changed (1: the peer's header arrived, 2: sending). */
    protected void onSessionStatusChanged(int newStatus) {
    }

    /** Whether the share session may take a batch of any action while this one runs. */
    public boolean acceptsAnyBatch() {
        return false;
    }

    /** Runs once on every new action, after its constructor: starts its handler thread. */
    public void onCreate() {
        startHandler();
    }

    /** The action shows the items left over from the last transfer (continue list). */
    public void showContinueActions() {
    }

    /** Puts the action's selection back to its defaults. */
    public void resetToDefault() {
    }

    /** Clears the byte and item progress. */
    public void resetProgress() {
        // totalLength, total and both statuses are left as they are.
        bytesDone = 0;
        current = 0;
    }

    /**
     * Counts what a retransmission has to send again (refreshSelection counts status 2) and hands
     * the new totals to the peer (svc 32), which got this action's info before the count. Some
     * counts run on the single scheduler, so the hand-over waits there for them.
     */
    public void prepareRetransmission() {
        refreshSelection(true);
        Schedulers.single().scheduleDirect(() -> sendMessage(32, actionType, 0, null));
    }

    /** A message (such as the default-SMS change) for the action. */
    public void notifyCallback(int type) {
    }

    /** Name of the settings record that stores the action. */
    public String getRecordName() {
        return getTypeName();
    }

    /** Data of the settings record that stores the action. */
    public String getRecordData() {
        return null;
    }

    /**
     * Turns PackageInstaller result broadcasts into subject events. A missing status extra reads
     * as STATUS_FAILURE and a missing session id as -1, and the intent's action string chooses
     * which static subject is fed.
     */
    public class InstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Logger.info(TAG, " intent action " + action);
            if (action != null && action.equals("intent_action_install_app")) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                Logger.debug(TAG, " onReceive status " + status + " sessionId " + sessionId);
                if (installSubject != null) {
                    installSubject.onNext(new Pair<>(sessionId, status));
                }
                Logger.debug(TAG, intent.getStringExtra(PackageInstaller.
                        EXTRA_STATUS_MESSAGE));
            } else if (action.equals("intent_action_install_micromsg")) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                Logger.debug(TAG, " onReceive status " + status + " sessionId " + sessionId);
                if (micromsgInstallSubject != null) {
                    micromsgInstallSubject.onNext(new Pair<>(sessionId, status));
                }
            }
        }
    }
}
