/*
 * Keeps one process-wide registry of the transfer actions and the overall transfer state for a
 * migration session. Actions are built from numeric type codes in createAction and held in up to
 * three lists: senderFullActionList (used in mode 0 with session type 0), actionList, and
 * continueActionList, which is built from the peer's records for a resumed transfer.
 * switchActionList points actionList at one of the other two, so after it runs they are the same
 * list object. Most lookups and loops pick their list from the MigrationConfig mode, the
 * BackupSessionManager session type and the status field (1 normal, 2 retransmission). Totals,
 * percentages, counts and the overall state are derived from the selected actions' lengths and
 * statuses, and the UI is reached through a Handler held by weak reference and a Boolean LiveData.
 */
package com.fm.datamigration.sony.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.backup.AppAction;
import app.backup.PackageMapHelper;
import app.backup.ReportAppAction;

import blacklist.BlacklistManager;

import app.calllog.CallLogAction;

import app.migration.MigrationConfig;

import app.contact.ContactAction;

import icloud.data.DeviceRecord;
import icloud.data.MigrationRepository;
import icloud.data.SenderActionRecord;
import icloud.data.SettingEntry;

import io.reactivex.disposables.Disposable;

import app.group.DocumentsAction;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.media.MediaAction;
import app.media.MusicAction;
import app.media.VideoAction;

import app.migration2.MicroMsgAction;

import app.network.BackupSessionManager;
import app.network.WlanMessage;

import other.UnknownAction;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.schedulers.Schedulers;

import app.backup2.SystemSettingsAction;

import app.skipscan.SkipScanAction;

import app.sms.backup.SmsBackupAction;

import softbox.SoftBoxAction;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;

import app.util.FileUtils;
import app.util.Logger;
import app.util.StorageHelper;
import app.util.SystemUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

public class MigrationData {
    /**
     * Log tag shared by every Logger call here, including the calls made from the anonymous
     * observers.
     */
    private static final String TAG = "ActionManager";
    /**
     * Static monitor that serialises changes to the action lists in addAction, removeAction,
     * startActions, clearRetransInfo, createContinueList and isLastAction; the other methods read
     * the lists without it.
     */
    private static final Object actionLock = new Object();
    /**
     * Volatile so that the double-checked locking in getInstance publishes the reference across
     * threads.
     */
    private static volatile MigrationData instance;
    private static final Object instanceLock = new Object();
    private Context context = null;
    private TransferTask dataFactory = null;
    /**
     * The list most methods work on; switchActionList may replace it with senderFullActionList or
     * continueActionList itself, so a change made through one name is seen through the other.
     */
    protected List<ActionBase> actionList = null;
    /**
     * Handed to every action createAction builds, and the target of messages 14 and 16 sent from
     * here.
     */
    private WeakReference<Handler> handlerRef = null;
    private String cachePath = null;
    /**
     * Sum of the selected actions' lengths as last computed by updateTotalLength; read by
     * getTotalLength and by the remaining-time estimate.
     */
    private long totalLength = 0;

    /**
     * Running byte count, raised by addProgress and zeroed by reset and resetList through
     * setProgress.
     */
    private long progress = 0L;

    private long startTime = 0L;

    private long elapsedTime = 0L;

    /**
     * -1 while no estimate has been set; resetState puts -1 back.
     */
    private long remainingTime = -1;

    /**
     * 1 for a normal transfer, 2 once createContinueList found unfinished actions; it decides
     * which list findActionByType searches and how canSendData and updateInsertToDbStatus behave.
     */
    private volatile int status;

    /**
     * Last end reason; once ItemInfo.isFailure accepts it, setReasonStatus keeps it until
     * resetState.
     */
    private int reason;

    private boolean receiverOpenSoftBox = false;
    /**
     * Overall transfer state: 1 before sending, then as updateStatusFromActions derives it, 2
     * while a selected action has status 1 or 2, 3 when one has status 3, 4 or 5 once all are
     * finished.
     */
    private int state;

    /**
     * Never null, since init creates it holding false; exposed through observeStatus and
     * isLiveDataTrue.
     */
    private MutableLiveData<Boolean> statusLiveData;

    /**
     * True once every selected action is storing to the database; startTransfer and the status 2
     * case set it without asking the actions.
     */
    private volatile boolean allActionInsertedToDb;

    /**
     * Set by createContinueList once the peer's records arrived, cleared by reset.
     */
    private boolean batchAddComplete = false;

    private boolean needRefresh = false;
    /** The receiving phone's free storage in bytes (-1 unknown): the peer's on the sender, the last one reported on the receiver. */
    private long availableStorage = -1;
    /** A share (data connection) is running. */
    private volatile boolean shareFlag = false;
    /**
     * Peer records of unfinished transferable actions, filled by createContinueList and read by
     * containsType; null after clearRetransInfo.
     */
    private List<SenderActionRecord> typeList = null;
    private ArrayList<ActionBase> continueActionList = null;
    private List<ActionBase> senderFullActionList = null;
    /**
     * Polled by startMigration in mode 3; set only at the end of createContinueList.
     */
    private volatile boolean continueListCreated = false;
    /**
     * Guards deleteFiles; a second caller returns at once instead of waiting.
     */
    private final ReentrantLock delFileLock = new ReentrantLock();

    /**
     * The context is used only by the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static MigrationData getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new MigrationData();
                    instance.init(context);
                }
            }
        }
        return instance;
    }

    // Splits 100 percent evenly over the actions; the last one gets the remainder.
    private void updatePercentages() {
        int modeValue = MigrationConfig.getInstance(context).getMode();
        // In the self-update session the sender's action sits in actionList, so the full list is empty.
        if (modeValue == 0 && !senderFullActionList.isEmpty()) {
            int size = senderFullActionList.size();
            // Example: with 3 actions the first two get 100 / 3 = 33 each and the last gets 100 -
            // 66 = 34; with 7 actions six get 14 and the last 16.
            int percentage = size > 0 ? 100 / size : 0;
            int percentageSum = 0;
            int i = 0;
            while (i < size - 1) {
                ActionBase action = senderFullActionList.get(i);
                action.setPercentage(percentage);
                percentageSum += percentage;
                i++;
            }
            ActionBase lastAction = senderFullActionList.get(i);
            lastAction.setPercentage(100 - percentageSum);
        } else if (!actionList.isEmpty()) {
            int size = actionList.size();
            int percentage = 100 / size;
            int percentageSum = 0;
            int i = 0;
            while (i < size - 1) {
                ActionBase actionBase = actionList.get(i);
                actionBase.setPercentage(percentage);
                percentageSum += percentage;
                i++;
            }
            ActionBase lastAction = actionList.get(i);
            lastAction.setPercentage(100 - percentageSum);
        }
    }

    private void init(Context context) {
        // The application context is kept, so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
        this.actionList = new ArrayList<>();
        this.senderFullActionList = new ArrayList<>();
        this.continueActionList = new ArrayList<>();
        this.state = 1;
        // getExternalCacheDir returns null when external storage is not available, so the path
        // falls back to Download/DataMigration under the external directory, the folder
        // deleteFiles also clears as its default directory.
        File cacheDir = this.context.getExternalCacheDir();
        if (cacheDir != null) {
            this.cachePath = cacheDir.getAbsolutePath() + "/DataMigration";
        } else {
            this.cachePath = StorageHelper.getExternalDirectory(this.context).getPath() + "/Download/DataMigration";
        }
        // The blacklist and the package map are loaded once, when the singleton is built.
        BlacklistManager.getInstance(this.context).initialize();
        PackageMapHelper.getInstance(this.context).requestPackageMapInfo();
        // A new instance starts as a normal transfer (status 1) in state 1, before any sending.
        this.status = 1;
        this.allActionInsertedToDb = false;
        this.continueListCreated = false;
        // The initial value is given to the constructor: setValue would fail when the first
        // getInstance runs off the main thread.
        this.statusLiveData = new MutableLiveData<>(false);
    }

    /**
     * Only DocumentsAction and MicroMsgAction are asked to show their continue view; other
     * actions, and null, are only logged.
     */
    private static void showContinueAction(ActionBase action) {
        Logger.debug(TAG, "getActionList showContinueActions true : " + action);
        if (action != null && ((action instanceof DocumentsAction) || (action instanceof MicroMsgAction))) {
            action.showContinueActions();
        }
    }

    /**
     * Null-tolerant wrapper that switchActionList applies to each action in state 2.
     */
    private static void resetToDefault(ActionBase action) {
        Logger.debug(TAG, "getActionList resetToDefault " + action);
        if (action != null) {
            action.resetToDefault();
        }
    }

    /**
     * Removes base.apk from this app's external files folder when present; the result of delete is
     * ignored.
     */
    private void deleteMigrationApk() {
        File apkFile = new File(StorageHelper.getExternalDirectory(this.context).getPath() + "/Android/data/com.fm.datamigration.sony/files" + File.separator + "base.apk");
        if (apkFile.exists()) {
            Logger.debug(TAG, " delete migrationApk " + apkFile.getAbsolutePath());
            apkFile.delete();
        }
    }

    /**
     * Mode 0 reads the full sender list whatever actionList points at; every other mode reads
     * actionList.
     */
    public List<ActionBase> getActionList() {
        int modeValue = MigrationConfig.getInstance(this.context).getMode();
        if (modeValue == 0) {
            return this.senderFullActionList;
        }
        return this.actionList;
    }

    /**
     * Removes the action of this type from the list the current mode and session use and returns
     * it, or returns null when findActionByType finds none.
     */
    public ActionBase removeAction(int type) {
        ActionBase action;
        int modeValue = MigrationConfig.getInstance(this.context).getMode();
        int sessionType = BackupSessionManager.getInstance(this.context).getSessionType();
        synchronized (actionLock) {
            action = findActionByType(type);
            // Read as: found and session type 0, then the mode picks the list as in addAction; a
            // found action in any other session type is removed from actionList.
            if (!(action == null || sessionType != 0)) {
                if (modeValue == 0) {
                    this.senderFullActionList.remove(action);
                } else {
                    this.actionList.remove(action);
                }
            } else if (action != null) {
                this.actionList.remove(action);
            }
            if (action != null) {
                // The total is recomputed after any removal.
                updateTotalLength();
                Logger.info(TAG, "Remove action name = " + action.getLabel());
            }
        }
        return action;
    }

    @SuppressLint("NewApi")
    public List<ActionBase> switchActionList(int state) {
        // State 3 resumes: actionList becomes the continue list itself, so later adds, removes and
        // clears on actionList also change continueActionList.
        if (state == 3) {
            this.actionList = this.continueActionList;
            if (this.actionList != null && this.actionList.size() > 0) {
                this.actionList.stream().forEach(x -> showContinueAction(x));
            }
        } else if (state == 2) {
            // State 2 sends the whole list again, with resetToDefault called on each action first.
            this.actionList = this.senderFullActionList;
            if (this.actionList != null && this.actionList.size() > 0) {
                this.actionList.stream().forEach(x -> resetToDefault(x));
            }
        } else {
            // Any other state only points at the full list, with no per-action call;
            // startMigration uses this for mode 1.
            this.actionList = this.senderFullActionList;
        }
        return this.actionList;
    }

    /**
     * The batch is matched through its type code, falling back to the action of type 767 via
     * findActionByTypeCode; with neither, the batch is dropped with a warning.
     */
    public void removeBatch(BatchInfo batchInfo) {
        ActionBase action = findActionByTypeCode(batchInfo.actionType);
        if (action == null) {
            Logger.warn(TAG, "Can't find the action when remove batch. type = " + batchInfo.actionType);
            return;
        }
        action.removeBatch(batchInfo);
    }

    /**
     * Synchronized on this instance, while the writers of the flag rely only on its volatile
     * field.
     */
    public synchronized boolean isAllActionInsertedToDb() {
        return this.allActionInsertedToDb;
    }

    public void startTransfer() {
        // Runs only while the overall state is 1; once setState has moved away from 1, a call does
        // nothing.
        if (this.state == 1) {
            setStatus(1);
            this.allActionInsertedToDb = true;
            if (this.senderFullActionList != null && this.senderFullActionList.size() > 0) {
                for (ActionBase actionBase : this.senderFullActionList) {
                    // Every full-list action is forced to status 1, selected or not.
                    if (actionBase.getStatus() != 1) {
                        actionBase.setStatus(1);
                    }
                }
            }
            // Observable.just reads the remote IMEI on the calling thread; only the repository
            // refresh runs on the io scheduler, and an error is only logged.
            Observable.just(MigrationConfig.getInstance(this.context).getRemoteImei()).subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
                public void accept(String remoteImei) {
                    MigrationRepository.getInstance(MigrationData.this.context).refreshDeviceRecord(remoteImei);
                }
            }, new Consumer<Throwable>() {
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                    Logger.debug(MigrationData.TAG, throwable.toString());
                }
            });
        }
    }

    public void startActions() {
        // Starting happens under actionLock, so no action is added or removed halfway; the list is
        // chosen by the same rule as in addAction.
        synchronized (actionLock) {
            int modeValue = MigrationConfig.getInstance(this.context).getMode();
            if (BackupSessionManager.getInstance(this.context).getSessionType() == 0) {
                if (modeValue == 0) {
                    for (ActionBase action : this.senderFullActionList) {
                        action.startHandler();
                    }
                } else {
                    for (ActionBase action : this.actionList) {
                        action.startHandler();
                    }
                }
            } else {
                for (ActionBase action : this.actionList) {
                    action.startHandler();
                }
            }
        }
    }

    public void sendData() {
        int sessionType = BackupSessionManager.getInstance(this.context).getSessionType();
        // Read once, so every action of this call takes the same branch.
        int status = getStatus();
        if (sessionType == 0) {
            // Indexes actionList, which in session type 0 may be the full or the continue list
            // depending on switchActionList.
            for (int i = 0; i < this.actionList.size(); i++) {
                ActionBase action = this.actionList.get(i);
                if (canSendData(action.getActionType())) {
                    // In status 2 each sendable action prepares for retransmission before sending;
                    // its counts read the database, which Room keeps off the main thread. The send
                    // waits on the single scheduler for counts that run there, so its own recount
                    // does not add to theirs.
                    if (status == 2) {
                        Completable.fromAction(action::prepareRetransmission).subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.single()).subscribe(action::sendStartMessage);
                    } else {
                        action.sendStartMessage();
                    }
                }
            }
        } else {
            // Any other session type sends only the app action (type 257), the one the self-update
            // session carries.
            AppAction appExchangeAction = (AppAction) findActionByType(257);
            if (appExchangeAction != null) {
                Logger.debug(TAG, " sendData, update migration app ,just send appAction");
                appExchangeAction.sendStartMessage();
            }
        }
    }

    /**
     * Calls must pair: elapsedTime is only meaningful after a false call that follows a true one,
     * and getRemainingTimeText also measures from startTime.
     */
    public void recordTime(boolean isStart) {
        if (isStart) {
            this.startTime = System.currentTimeMillis();
        } else {
            this.elapsedTime = System.currentTimeMillis() - this.startTime;
        }
    }

    @SuppressLint("NewApi")
    public long getContinueTotalLength() {
        // Returns 0 for a null or empty continue list; otherwise the bytes a resumed transfer
        // carries, without types 522 and 525 and without the ReportAppAction.
        if (this.continueActionList == null || this.continueActionList.size() <= 0) {
            return 0;
        }
        return this.continueActionList.stream().filter(new Predicate<ActionBase>() {
            public boolean test(ActionBase action) {
                return MigrationData.isTransferable(action.getActionType()) && !(action instanceof ReportAppAction);
            }
        }).mapToLong(new ToLongFunction<ActionBase>() {
            public final long applyAsLong(ActionBase x) {
                return x.getTotalLength();
            }
        }).sum();
    }

    /**
     * Counts selected actions at status 5; getDoneCount counts status 4 the same way.
     */
    public int getFinishedCount() {
        int iCount = 0;
        for (int i = 0; i < this.actionList.size(); i++) {
            ActionBase action = this.actionList.get(i);
            if (action.isSelected() && action.getStatus() == 5) {
                iCount++;
            }
        }
        return iCount;
    }

    public void setReasonStatus(int reason) {
        // Once the stored reason is a failure it sticks: later reasons, other failures too, are
        // only logged until resetState puts 200 back.
        if (ItemInfo.isFailure(this.reason)) {
            Logger.debug(TAG, "Reason = " + this.reason + ", status = " + reason);
            return;
        }
        this.reason = reason;
    }

    public ActionBase findNextPending(ActionBase prev) {
        int start = -1;
        // indexOfAction matches by type, and a prev not in the list gives -1, so the search then
        // starts from the first action.
        if (prev != null) {
            start = indexOfAction(prev);
        }
        for (int i = start + 1; i < this.actionList.size(); i++) {
            ActionBase action = this.actionList.get(i);
            // Only selected actions at status 1 qualify; the first one after prev in list order is
            // returned, or null.
            if (action.isSelected() && action.getStatus() == 1) {
                return action;
            }
        }
        return null;
    }

    public void setReceiverOpenSoftBox(boolean isOpen) {
        Logger.debug(TAG, " setReceiverOpenSoftBox " + isOpen);
        this.receiverOpenSoftBox = isOpen;
    }

    /**
     * Acts on the action of type 525, a SoftBoxAction per createAction; nothing happens when there
     * is none.
     */
    public void setSoftBoxEnabled(boolean enable) {
        SoftBoxAction action;
        if (this.actionList != null && (action = (SoftBoxAction) findActionByType(525)) != null) {
            action.setSoftBoxEnabled(enable);
        }
    }

    public void postLiveDataValue(boolean isValue) {
        // Hops to the main thread first and then uses postValue, so the value lands on a later
        // main-loop pass; errors are only logged.
        Observable.just(Boolean.valueOf(isValue)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            public void accept(Boolean aBoolean) {
                MigrationData.this.statusLiveData.postValue(aBoolean);
            }
        }, new Consumer<Throwable>() {
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
                Logger.debug(MigrationData.TAG, throwable.toString());
            }
        });
    }

    /**
     * First selected action at status 3 in list order, or null.
     */
    public ActionBase findPausedAction() {
        for (int i = 0; i < this.actionList.size(); i++) {
            ActionBase action = this.actionList.get(i);
            if (action.isSelected() && action.getStatus() == 3) {
                return action;
            }
        }
        return null;
    }

    public void cancelActionsIfRequired(int reason) {
        // For a failure reason every action of actionList is stopped, selected or not; any other
        // reason does nothing.
        if (ItemInfo.isFailure(reason)) {
            for (int i = 0; i < this.actionList.size(); i++) {
                this.actionList.get(i).stopAction();
            }
        }
    }

    public String getRemainingTimeText() {
        long remainSeconds = 0;
        // No estimate before any progress, which also keeps the division below from dividing by
        // zero.
        if (this.progress <= 0) {
            return null;
        }
        long time = System.currentTimeMillis() - this.startTime;
        // Bytes left times time spent, over bytes done, in seconds. Example: total 1000, progress
        // 250 and 20000 ms since recordTime(true) give 750 × 20000 / 250 = 60000, then 60 s.
        long remain = (((this.totalLength - this.progress) * time) / this.progress) / 1000;
        // Progress above the total makes the estimate negative; 0 seconds is shown instead.
        if (remain < 0) {
            Logger.debug(TAG, "The remain time is " + remain);
        } else {
            remainSeconds = remain;
        }
        return SystemUtils.getLeftTimeText(this.context, remainSeconds);
    }

    public void resumeDataCopy() {
        // Lets the SMS action (type 258) go on with its restore; nothing happens when there is
        // none.
        SmsBackupAction action = (SmsBackupAction) findActionByType(258);
        if (action != null) {
            action.unlockRecoverSms();
        }
    }

    public WlanMessage createWlanMessage(int type) {
        ActionBase action = findActionByType(type);
        // Returns null when no action of this type is found.
        if (action == null) {
            return null;
        }
        WlanMessage message = new WlanMessage();
        // The keys and fixed values are protocol constants passed through unchanged; the action's
        // type and total length always go in.
        message.put(776, 4);
        message.put(775, action.getActionType());
        message.put(1537, action.getTotalLength());
        message.put(772, 1);
        long length = action.getPendingCount();
        // The pending count and the setup mode are added only when positive, so the peer sees them
        // absent rather than zero.
        if (length > 0) {
            message.put(1538, length);
        }
        int file = action.getSetupMode();
        if (file > 0) {
            message.put(778, file);
        }
        return message;
    }

    public void removeObserver(Observer<Boolean> observer) {
        // A null observer, or a LiveData with no observers at all, is ignored.
        if (observer != null && this.statusLiveData.hasObservers()) {
            this.statusLiveData.removeObserver(observer);
        }
    }

    public boolean isSoftBoxEnabled() {
        SoftBoxAction softBoxAction;
        // False when there is no action list or no action of type 525.
        if (this.actionList == null || (softBoxAction = (SoftBoxAction) findActionByType(525)) == null) {
            return false;
        }
        return softBoxAction.isSoftBoxEnabled();
    }

    public void notifyActionsCallback(int smsType) {
        Logger.debug(TAG, "mActionList size : " + this.actionList.size());
        // Forwards smsType only in mode 0 and only to the full sender list; other modes do
        // nothing, despite the actionList size being logged.
        if (MigrationConfig.getInstance(this.context).getMode() == 0) {
            for (int i = 0; i < this.senderFullActionList.size(); i++) {
                this.senderFullActionList.get(i).notifyCallback(smsType);
            }
        }
    }

    public void updateInsertToDbStatus() {
        // An empty actionList counts as not stored.
        if (this.actionList.size() <= 0) {
            this.allActionInsertedToDb = false;
            return;
        }
        boolean isAllInsert = true;
        // In retransmission (status 2) the flag is set true without asking the actions.
        if (this.status == 2) {
            Logger.debug(TAG, " updateActionInsertToDbStatus user select retransmission mode");
            this.allActionInsertedToDb = true;
            return;
        }
        for (ActionBase action : this.actionList) {
            Logger.debug(TAG, "updateActionInsertToDbStatus action " + action.getActionType() + " " + action.getLabel() + " isStoredToDb " + action.isStoring());
            // Unselected actions do not hold it back; a single selected action that is not storing
            // makes it false.
            if (action.isSelected() && !action.isStoring()) {
                isAllInsert = false;
            }
        }
        this.allActionInsertedToDb = isAllInsert;
        Logger.debug(TAG, " updateActionInsertToDbStatus mAllActionInsertToDb " + this.allActionInsertedToDb);
    }

    public int getValidActionCount() {
        int iCount = 0;
        List<ActionBase> mList = null;
        // Uses actionList when it has entries, otherwise the full sender list; the ReportAppAction
        // is never counted.
        if (this.actionList != null && this.actionList.size() > 0) {
            mList = this.actionList;
        } else {
            mList = this.senderFullActionList;
        }
        for (int i = 0; i < mList.size(); i++) {
            ActionBase action = mList.get(i);
            if (action.isSelected() && !(action instanceof ReportAppAction)) {
                iCount++;
            }
        }
        return iCount;
    }

    public void updateStatusFromActions() {
        // Starts at 4, so the state stays 4 when every selected action is at status 4 or when none
        // is selected.
        int newState = 4;
        // An empty list goes straight to state 5.
        if (this.actionList.size() == 0) {
            Logger.debug(TAG, "There's no actions.");
            this.state = 5;
            return;
        }
        int i = 0;
        while (true) {
            if (i >= this.actionList.size()) {
                break;
            }
            ActionBase action = this.actionList.get(i);
            if (action.isSelected()) {
                int actionStatus = action.getStatus();
                // Status 1 or 2 wins and ends the scan.
                if (actionStatus == 1 || actionStatus == 2) {
                    newState = 2;
                    break;
                } else if (actionStatus == 3) {
                    newState = 3;
                } else if (actionStatus == 5) {
                    // A 5 replaces only 4 or 5, never 3. Example: statuses 4, 5, 3 give 4, then 5,
                    // then 3; statuses 5, 3, 1 end at 2.
                    if (isFinishedState(newState)) {
                        newState = 5;
                    }
                }
            }
            i++;
        }
        this.state = newState;
    }

    public long updateTotalLength() {
        long totalSize = 0;
        // The sender's actions sit in the full list until the share starts, as in getValidActionCount.
        List<ActionBase> mList = this.actionList.isEmpty() ? this.senderFullActionList : this.actionList;
        for (int i = 0; i < mList.size(); i++) {
            ActionBase action = mList.get(i);
            // Only selected actions count; null entries are skipped.
            if (action != null && action.isSelected()) {
                totalSize += action.getTotalLength();
            }
        }
        Logger.debug(TAG, "updateTotalLength " + this.totalLength);
        this.totalLength = totalSize;
        return totalSize;
    }

    public int getDoneCount() {
        int iCount = 0;
        for (int i = 0; i < this.actionList.size(); i++) {
            ActionBase action = this.actionList.get(i);
            // Counts selected actions at status 4.
            if (action.isSelected() && action.getStatus() == 4) {
                iCount++;
            }
        }
        return iCount;
    }

    public long getTotalLength() {
        return this.totalLength;
    }

    public int getUncompleteActionCount() {
        int count = 0;
        for (int i = 0; i < this.actionList.size(); i++) {
            ActionBase action = this.actionList.get(i);
            if (action != null && action.isSelected()) {
                Logger.debug(TAG, " getUncompleteActionCount " + action);
                int status = action.getStatus();
                // Selected actions whose status is neither 4 nor 5 count as not complete.
                if (!(status == 4 || status == 5)) {
                    count++;
                }
            }
        }
        Logger.debug(TAG, " getUncompleteActionCount count " + count);
        return count;
    }

    public void resetState() {
        // Clears per-transfer values only; lists, progress and status stay.
        this.reason = 200;
        this.remainingTime = -1;
        this.receiverOpenSoftBox = false;
    }

    public void initActions() {
        int modeValue = MigrationConfig.getInstance(this.context).getMode();
        // Mode 0 resets the full sender list and returns; other modes reset actionList.
        if (modeValue == 0) {
            if (this.senderFullActionList != null) {
                for (int j = 0; j < this.senderFullActionList.size(); j++) {
                    this.senderFullActionList.get(j).resetStatus();
                }
                return;
            }
            return;
        }
        for (int i = 0; i < this.actionList.size(); i++) {
            this.actionList.get(i).resetStatus();
        }
    }

    public void cleanAndPrepare() {
        // Old files go first, then the cache folder is made again; mkdir creates only its last
        // level.
        deleteFiles();
        new File(this.cachePath).mkdir();
        deleteMigrationApk();
    }

    public void reset() {
        // postValue lets reset run off the main thread.
        this.statusLiveData.postValue(false);
        // Both lists are cleared because they may be different objects; when actionList is the
        // full list, the second clear finds it empty.
        this.senderFullActionList.clear();
        this.actionList.clear();
        this.state = 1;
        this.batchAddComplete = false;
        this.needRefresh = false;
        this.continueListCreated = false;
        // The add order fixes list order, which decides the percentage shares (the last action
        // takes the remainder), the search order of findNextPending and the order of the continue
        // list; each add goes to the list mode and session pick, and isUi false sends no UI
        // message.
        addActionByType(259, false);
        addActionByType(260, false);
        addActionByType(258, false);
        addActionByType(257, false);
        // WeChat follows the apps (257 is its parent); the app report is sent with them, unlisted.
        addActionByType(523, false);
        addActionByType(769, false);
        if (SystemUtils.isFlymeHelperInstalled(this.context)) {
            // Type 265, a SystemSettingsAction, is added only when the helper app check passes.
            addActionByType(265, false);
        }
        addActionByType(522, false);
        addActionByType(525, false);
        addActionByType(520, false);
        addActionByType(518, false);
        addActionByType(519, false);
        addActionByType(524, false);
        // Progress is zeroed and the total recomputed from the new, default actions.
        setProgress(0);
        updateTotalLength();
    }

    /** Drops what the last, unfinished transfer left (continue list and its records): the next one starts anew. */
    public void clearRetransInfo() {
        synchronized (actionLock) {
            if (this.continueActionList != null) {
                this.continueActionList.clear();
            }
            this.typeList = null;
            this.continueListCreated = false;
            // Status 1 sends findActionByType and canSendData back to their normal-transfer
            // branches.
            this.status = 1;
        }
    }

    /**
     * Builds the continue list from the peer's records of the last transfer (key 2052): the
     * transferable actions, in the sender's list order, that the peer has not finished (status 4).
     * Status 2 (retransmission) follows when the list is not empty.
     */
    public void createContinueList(List<SenderActionRecord> records) {
        synchronized (actionLock) {
            this.typeList = new ArrayList<>();
            if (records != null) {
                for (SenderActionRecord record : records) {
                    // Finished records (status 4) and non-transferable types are left out.
                    if (record.status != 4 && isTransferable(record.actionType)) {
                        this.typeList.add(record);
                    }
                }
            }
            // When actionList currently points at the continue list, this clear empties it too.
            this.continueActionList.clear();
            // Walking the full list keeps the sender's order and takes only actions that exist
            // here.
            for (ActionBase action : this.senderFullActionList) {
                if (containsType(action.getActionType())) {
                    this.continueActionList.add(action);
                }
            }
            if (this.continueActionList.size() > 0) {
                this.status = 2;
            }
            // the peer's records are in: the sender may offer to send again (DataSenderActivity)
            this.batchAddComplete = true;
            this.continueListCreated = true;
        }
        Logger.debug(TAG, "continue list created " + this.continueActionList);
        // Sent after the lock is released, to receivers in this process.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("android.intent.action.ACTION_CONTINUE_LIST_CREATED"));
    }

    public void resetList() {
        // Unlike reset, adds no actions and leaves the full sender list, unless actionList is that
        // very list.
        this.statusLiveData.postValue(false);
        this.actionList.clear();
        this.state = 1;
        setProgress(0);
    }

    /**
     * Creates, registers and returns an action of this type; with isUi the UI is also told.
     */
    public ActionBase addActionByType(int type, boolean isUi) {
        ActionBase action = createAction(type);
        if (action == null) {
            Logger.debug(TAG, "The action was not supported. type = " + type);
            return null;
        }
        addAction(action, isUi);
        return action;
    }

    public void addAction(ActionBase action, boolean isUi) {
        // Mode and session type are read before the lock is taken.
        int modeValue = MigrationConfig.getInstance(this.context).getMode();
        int sessionType = BackupSessionManager.getInstance(this.context).getSessionType();
        synchronized (actionLock) {
            // Session type 0 in mode 0 fills the full sender list, every other case actionList;
            // contains (by equals) keeps the same action from being added twice.
            if (sessionType == 0) {
                if (modeValue == 0) {
                    if (!this.senderFullActionList.contains(action)) {
                        Logger.debug(TAG, "addAction  mSenderFullActionList " + action);
                        this.senderFullActionList.add(action);
                    }
                } else if (!this.actionList.contains(action)) {
                    this.actionList.add(action);
                }
            } else if (!this.actionList.contains(action)) {
                this.actionList.add(action);
            }
            // Every add re-splits the percentages under the lock.
            updatePercentages();
        }
        if (isUi) {
            // setHandler must have been called before an add with isUi true; message 16 carries
            // the new action.
            Handler handler = this.handlerRef.get();
            if (handler != null) {
                handler.obtainMessage(16, action).sendToTarget();
            }
        }
    }

    public boolean hasContinueAction(int type) {
        // Matches by type; false for a null list or no match.
        if (this.continueActionList != null) {
            for (int i = 0; i < this.continueActionList.size(); i++) {
                if (this.continueActionList.get(i).getActionType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateBatch(BatchInfo batchInfo) {
        // Same lookup and fallback as removeBatch, adding the batch instead.
        ActionBase action = findActionByTypeCode(batchInfo.actionType);
        if (action == null) {
            Logger.warn(TAG, "Can't find the action. type = " + batchInfo.actionType);
            return;
        }
        action.addBatch(batchInfo);
    }

    public void addProgress(long increment) {
        // Plain running sum; setProgress overwrites it.
        this.progress += increment;
    }

    public void sendPath(String pcFileName) {
        ((AppAction) getInstance(this.context).findActionByType(257)).sendSessionMessage(pcFileName, AppAction.DEFAULT_PATH, 65795);
    }

    public boolean containsType(int type) {
        // False when typeList is null or empty, that is before createContinueList or after
        // clearRetransInfo.
        if (this.typeList != null && this.typeList.size() > 0) {
            for (SenderActionRecord record : this.typeList) {
                if (record.actionType == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canSendData(int type) {
        ActionBase action = findActionByType(type);
        Logger.debug(TAG, " checkActionCanSendData " + action);
        // A missing or invalid action, or one already at status 4, is not sent.
        if (action == null || !action.isValid() || action.getStatus() == 4) {
            Logger.debug(TAG, "Action should not be send because it is unselected or already finish to send last time " + action + "\n");
            return false;
        } else if (!action.isDataReady()) {
            Logger.debug(TAG, "Action should not be send because data is not ready. " + action);
            return false;
        } else {
            int modeValue = MigrationConfig.getInstance(this.context).getMode();
            if (modeValue == 0) {
                // A normal transfer in mode 0 waits until every selected child has added all its
                // batches.
                if (this.status == 1) {
                    int size = this.senderFullActionList.size();
                    for (int j = 0; j < size; j++) {
                        ActionBase mAction = this.senderFullActionList.get(j);
                        // A child is an action whose getParentType equals this type; for example
                        // action 523 names 257, so the app action is held until 523 reports all
                        // batches added.
                        if (mAction.isSelected() && mAction.getParentType() == type && !mAction.isBatchAddComplete()) {
                            Logger.debug(TAG, "mSenderFullActionList mIsClientRole " + modeValue + " isBatchAddComplete " + mAction.isBatchAddComplete());
                            return false;
                        }
                    }
                } else {
                    // Retransmission in mode 0 skips the child check.
                    Logger.debug(TAG, "checkActionCanSendData is retrans, return true");
                    return true;
                }
            } else {
                // Other modes apply the same child check to actionList.
                int size = this.actionList.size();
                for (int i = 0; i < size; i++) {
                    ActionBase mAction = this.actionList.get(i);
                    if (mAction.isSelected() && mAction.getParentType() == type && !mAction.isBatchAddComplete()) {
                        Logger.debug(TAG, "mIsClientRole " + modeValue + " isBatchAddComplete " + mAction.isBatchAddComplete());
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public void setAllStatus(int reason) {
        // Only actionList is walked; actions outside it keep their status.
        for (int i = 0; i < this.actionList.size(); i++) {
            ActionBase action = this.actionList.get(i);
            // Finished actions keep their status, and after a share that ended well so do those
            // whose session completed (3) and that still restore what arrived; after a stop or a
            // failure those end too (5), or the new phone would wait on their restore.
            if (!action.isDoneStatus(action.getStatus())
                    && (action.getStatus() != 3 || ItemInfo.isFailure(reason))) {
                action.markFailed(reason);
            }
        }
    }

    public void cleanUnselectedActions() {
        int i = 0;
        while (i < this.actionList.size()) {
            ActionBase action = this.actionList.get(i);
            Logger.debug(TAG, " cleanUnSelectedActions action " + action);
            // Unselected actions that are not done are ended with markFailed(200).
            if (!action.isSelected() && !action.isDoneStatus(action.getStatus())) {
                action.markFailed(200);
            }
            i++;
        }
        // In retransmission actionList may be the continue list, so unselected actions of the full
        // list are ended here too.
        if (this.status == 2 && this.senderFullActionList != null && this.senderFullActionList.size() > 0) {
            int i2 = 0;
            while (i2 < this.senderFullActionList.size()) {
                ActionBase action2 = this.senderFullActionList.get(i2);
                Logger.debug(TAG, "mSenderFullActionList cleanUnSelectedActions action " + action2);
                if (!action2.isSelected() && !action2.isDoneStatus(action2.getStatus())) {
                    action2.markFailed(200);
                }
                i2++;
            }
        }
    }

    /**
     * Maps type codes to action classes; unknown codes get an UnknownAction, so an action is
     * returned for any code.
     */
    public ActionBase createAction(int type) {
        ActionBase action;
        if (type == 265) {
            action = new SystemSettingsAction(this.context, this.handlerRef);
        } else if (type != 769) {
            switch (type) {
                case 257:
                    action = new AppAction(this.context, this.handlerRef);
                    break;
                case 258:
                    action = new SmsBackupAction(this.context, this.handlerRef);
                    break;
                case 259:
                    action = new ContactAction(this.context, this.handlerRef);
                    break;
                case 260:
                    action = new CallLogAction(this.context, this.handlerRef);
                    break;
                default:
                    switch (type) {
                        case 518:
                            action = new MediaAction(this.context, this.handlerRef);
                            break;
                        case 519:
                            action = new VideoAction(this.context, this.handlerRef);
                            break;
                        case 520:
                            action = new MusicAction(this.context, this.handlerRef);
                            break;
                        default:
                            switch (type) {
                                case 522:
                                    action = new SkipScanAction(this.context, this.handlerRef);
                                    break;
                                case 523:
                                    action = new MicroMsgAction(this.context, this.handlerRef);
                                    break;
                                case 524:
                                    action = new DocumentsAction(this.context, this.handlerRef);
                                    break;
                                case 525:
                                    action = new SoftBoxAction(this.context, this.handlerRef);
                                    break;
                                default:
                                    Logger.debug(TAG, "Unkown type = " + type);
                                    action = new UnknownAction(this.context, this.handlerRef);
                                    break;
                            }
                    }
            }
        } else {
            action = new ReportAppAction(this.context, this.handlerRef);
        }
        // onCreate runs on each new action before it is returned, so addAction always receives a
        // created action.
        action.onCreate();
        return action;
    }

    public void deleteFiles() {
        // A caller arriving while another thread holds the lock returns at once; the holder is
        // already deleting.
        if (this.delFileLock.isLocked()) {
            Logger.debug(TAG, " mDelFileLock is locked");
            return;
        }
        this.delFileLock.lock();
        try {
            File cacheDir = new File(this.cachePath);
            if (cacheDir.exists()) {
                // Above API 28 the cache is removed through FileUtils.deleteAppCache, otherwise
                // the folder itself is deleted.
                if (SystemUtils.isApiAbove28()) {
                    FileUtils.deleteAppCache(this.context);
                } else {
                    FileUtils.deleteFile(cacheDir.getAbsolutePath());
                }
                Logger.debug(TAG, "Deleted cache files");
            }
            // The fallback folder and the backup folder are deleted whether or not the cache
            // folder existed.
            File defaultDir = new File(StorageHelper.getExternalDirectory(this.context).getPath() + "/Download/DataMigration");
            if (defaultDir.exists()) {
                FileUtils.deleteFile(defaultDir.getAbsolutePath());
                Logger.debug(TAG, "Deleted default files " + defaultDir);
            }
            File backDir = new File(StorageHelper.getExternalDirectory(this.context).getPath() + "/backup/DataMigration/");
            if (backDir.exists()) {
                FileUtils.deleteFile(backDir.getAbsolutePath());
                Logger.debug(TAG, "Deleted backup files " + backDir);
            }
        } finally {
            // Released in finally, so a throwing deletion does not leave later calls returning
            // early.
            this.delFileLock.unlock();
        }
    }

    public boolean isContinueSettingsAction(ActionBase action) {
        if (action == null) {
            return false;
        }
        // True only for type 265 in continue mode; the cast holds because createAction maps 265 to
        // SystemSettingsAction.
        if (action.getActionType() != 265 || !((SystemSettingsAction) action).isContinueMode()) {
            return false;
        }
        return true;
    }

    public void deleteFilesAsync() {
        Logger.debug(TAG, "deleteFilesAsync.");
        // Observable.empty completes at once; with subscribeOn(io), onComplete and so deleteFiles
        // run on an io thread, and the caller does not wait.
        Observable.empty().subscribeOn(Schedulers.io()).subscribeWith(new io.reactivex.Observer<Object>() {
            public void onComplete() {
                Logger.debug(MigrationData.TAG, "deleteFiles aSync start");
                MigrationData.this.deleteFiles();
                Logger.debug(MigrationData.TAG, "deleteFiles aSync done");
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(Object any) {
            }

            public void onError(Throwable e) {
            }
        });
    }

    public void notifyAppAction() {
        AppAction appExchangeAction = (AppAction) findActionByType(257);
        if (appExchangeAction != null) {
            // Tells the listeners that the app action changed (svc 23), as refreshSelection(true) does.
            appExchangeAction.refreshSelection(true);
        } else {
            Logger.debug(TAG, "stop notifying because appAction is null");
        }
    }

    public void startMigration(int mode) {
        // Without a live handler nothing happens in any mode.
        if (this.handlerRef.get() != null) {
            Logger.debug(TAG, " notifyMigrationStarted startMode " + mode);
            if (mode == 1) {
                // A first transfer sends the full list the start screen showed (modes 2 and 3 switched already).
                switchActionList(1);
            }
            if (mode == 1 || mode == 2) {
                // For modes 1 and 2, the settings of every selected transferable action are saved
                // on an io thread first. Message 14 is posted only from the completion step, after
                // every selected action has stored its selection (storeSelectedData).
                Observable.create(new ObservableOnSubscribe<ActionBase>() {
                    public void subscribe(ObservableEmitter<ActionBase> tObservableEmitter) {
                        DeviceRecord deviceRecord = MigrationRepository.getInstance(MigrationData.this.context).getDeviceRecord(MigrationConfig.getInstance(MigrationData.this.context).getRemoteImei());
                        // An existing device record for the peer is saved again before the actions
                        // are emitted.
                        if (deviceRecord != null) {
                            MigrationRepository.getInstance(MigrationData.this.context).saveDeviceRecord(deviceRecord);
                        }
                        // The emitter walks actionList on the io thread.
                        if (MigrationData.this.actionList != null && MigrationData.this.actionList.size() > 0) {
                            for (ActionBase mAction : MigrationData.this.actionList) {
                                tObservableEmitter.onNext(mAction);
                            }
                        }
                        tObservableEmitter.onComplete();
                    }
                }).filter(new io.reactivex.functions.Predicate<ActionBase>() {
                    public boolean test(ActionBase action) {
                        return action != null && action.isSelected() && MigrationData.isTransferable(action.getActionType());
                    }
                }).flatMap(new Function<ActionBase, Observable<SettingEntry>>() {
                    public Observable<SettingEntry> apply(ActionBase action) {
                        // Any type but 265 gives one entry carrying the action's record name, the
                        // peer IMEI, its type and record data.
                        if (action.getActionType() != 265) {
                            SettingEntry settingEntry = new SettingEntry();
                            settingEntry.recordName = action.getRecordName();
                            settingEntry.imei = MigrationConfig.getInstance(MigrationData.this.context).getRemoteImei();
                            settingEntry.type = action.getActionType();
                            settingEntry.recordData = action.getRecordData();
                            return Observable.just(settingEntry);
                        }
                        // The settings action expands into one entry per item buildSenderInfos
                        // returns.
                        return Observable.fromIterable(((SystemSettingsAction) action).buildSenderInfos());
                    }
                }).doOnComplete(new Action() {
                    public void run() {
                        if (MigrationData.this.actionList != null && MigrationData.this.actionList.size() > 0) {
                            for (ActionBase mAction : MigrationData.this.actionList) {
                                if (mAction != null && mAction.isSelected()) {
                                    mAction.storeSelectedData();
                                }
                            }
                        }
                        Handler handler = MigrationData.this.handlerRef.get();
                        if (handler != null) {
                            handler.obtainMessage(14, mode, -1).sendToTarget();
                        }
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Consumer<SettingEntry>() {
                    public void accept(SettingEntry settingEntry) {
                        // For each entry a device record for the peer is inserted when none
                        // exists, then the entry is saved.
                        if (MigrationRepository.getInstance(MigrationData.this.context).getDeviceRecord(MigrationConfig.getInstance(MigrationData.this.context).getRemoteImei()) == null) {
                            DeviceRecord newDeviceRecord = new DeviceRecord();
                            newDeviceRecord.timeoutMillis = MigrationConfig.getInstance(MigrationData.this.context).getTimeoutMillis();
                            newDeviceRecord.receiverImei = MigrationConfig.getInstance(MigrationData.this.context).getRemoteImei();
                            MigrationRepository.getInstance(MigrationData.this.context).insertDeviceRecord(newDeviceRecord);
                        }
                        MigrationRepository.getInstance(MigrationData.this.context).saveSettings(settingEntry);
                    }
                }, new Consumer<Throwable>() {
                    public void accept(Throwable throwable) {
                        // An error is only logged; doOnComplete is then not reached, so no message
                        // 14 is posted for that start.
                        Logger.debug(MigrationData.TAG, " throwable " + throwable.toString());
                    }
                });
            }
            // Mode 3 blocks the calling thread, polling continueListCreated up to 20 times 300 ms
            // apart, about 6 s, then posts message 14 whether or not the list exists.
            if (mode == 3) {
                int num = 0;
                while (!this.continueListCreated && num < 20) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.debug(TAG, e.toString());
                    }
                    Logger.debug(TAG, "wait for continue list to be created times " + num);
                    num++;
                }
                this.handlerRef.get().obtainMessage(14, mode, -1).sendToTarget();
            }
            // Any other mode posts message 14 at once.
            if (mode != 1 && mode != 2 && mode != 3) {
                this.handlerRef.get().obtainMessage(14, mode, -1).sendToTarget();
            }
        }
    }

    public void removeUnneededActions() {
        // In transfer mode 2 the settings (265), app (257) and 523 actions are removed.
        if (BackupSessionManager.getInstance(this.context).getSessionInfo().getTransferMode() == 2) {
            removeAction(265);
            removeAction(257);
            removeAction(523);
        }
    }

    public void sendDataFor(int type) {
        ActionBase mAction = findActionByType(type);
        if (mAction != null) {
            // Marks this action's data ready before any send check.
            mAction.setDataReady(true);
            // Once sending has started (state 2), the action's pass that queues its session items
            // is complete, so they are all batches; the scan or backup pass before it queues none.
            if (this.state != 1) {
                mAction.setBatchAddComplete(true);
            }
            int parentType = mAction.getParentType();
            // A parent type of 0 means none; a child turning ready can release its parent, for
            // example 523 lets 257 send its start message once canSendData passes.
            if (parentType != 0 && canSendData(parentType)) {
                findActionByType(parentType).sendStartMessage();
            }
        }
    }

    public void sendActionIfReady(int type) {
        ActionBase mAction = findActionByType(type);
        // canSendData returns false for a missing action, so mAction is not null when it is used.
        if (canSendData(type)) {
            mAction.sendStartMessage();
        }
    }

    private static boolean matchType(int type, ActionBase b) {
        return b.getActionType() == type;
    }

    @SuppressLint("NewApi")
    public ActionBase findActionByType(int type) {
        ActionBase baseAction = null;
        int modeValue = MigrationConfig.getInstance(this.context).getMode();
        if (BackupSessionManager.getInstance(this.context).getSessionType() == 0) {
            if (modeValue == 0) {
                // A normal transfer, or API 28 and below, searches the full list linearly and
                // returns the first match.
                if (this.status == 1 || !SystemUtils.isApiAbove28()) {
                    int i = 0;
                    while (i < this.senderFullActionList.size()) {
                        ActionBase action = this.senderFullActionList.get(i);
                        if (action.getActionType() != type) {
                            i++;
                        } else {
                            return action;
                        }
                    }
                } else {
                    // On retransmission the continue list is searched before the full sender list.
                    Optional<ActionBase> filterAction = Optional.empty();
                    if (this.continueActionList.size() > 0) {
                        // findFirst on a parallel stream still returns the first match in list
                        // order.
                        filterAction = this.continueActionList.parallelStream().filter(x -> matchType(type, x)).findFirst();
                    }
                    if (filterAction.isPresent()) {
                        return filterAction.get();
                    }
                    Optional<ActionBase> fullListAction = this.senderFullActionList.parallelStream().filter(x -> matchTypeAlt(type, x)).findFirst();
                    if (fullListAction != null && fullListAction.isPresent()) {
                        baseAction = fullListAction.get();
                    }
                    return baseAction;
                }
            } else {
                // Other modes in session type 0 search actionList.
                int i = 0;
                while (i < this.actionList.size()) {
                    ActionBase action = this.actionList.get(i);
                    if (action.getActionType() != type) {
                        i++;
                    } else {
                        return action;
                    }
                }
            }
        } else {
            // Any other session type also searches actionList; null when nothing matches.
            int i = 0;
            while (i < this.actionList.size()) {
                ActionBase action = this.actionList.get(i);
                if (action.getActionType() != type) {
                    i++;
                } else {
                    return action;
                }
            }
        }
        return null;
    }

    private static boolean matchTypeAlt(int type, ActionBase b) {
        return b.getActionType() == type;
    }

    /** Tells every action of the current list that the session status changed (1: the peer's header arrived, 2: sending). */
    public void notifySessionStatus(int newStatus) {
        List<ActionBase> actions = getActionList();
        if (actions != null) {
            // Iterating a copy lets an action's callback change the list without breaking the
            // loop.
            for (ActionBase action : new ArrayList<>(actions)) {
                action.onSessionStatusChanged(newStatus);
            }
        }
    }

    public void prepareUnfinished() {
        int modeValue = MigrationConfig.getInstance(this.context).getMode();
        // Only actions whose data is not ready get prepareData; mode 0 walks the full list, others
        // actionList.
        if (modeValue == 0) {
            for (int j = 0; j < this.senderFullActionList.size(); j++) {
                ActionBase mAction = this.senderFullActionList.get(j);
                if (!mAction.isDataReady()) {
                    mAction.prepareData();
                }
            }
            return;
        }
        for (int i = 0; i < this.actionList.size(); i++) {
            ActionBase action = this.actionList.get(i);
            if (!action.isDataReady()) {
                action.prepareData();
            }
        }
    }

    public ActionBase findActionOrDefault(int type) {
        // Falls back to the action of type 767; null when neither exists.
        ActionBase action = findActionByType(type);
        if (action != null) {
            return action;
        }
        return findActionByType(767);
    }

    public boolean finishBatch() {
        // True only when a settings action exists and is in continue mode, and then its batch is
        // finished.
        SystemSettingsAction settingsAction = (SystemSettingsAction) findActionByType(265);
        if (settingsAction == null) {
            return false;
        }
        if (!settingsAction.isContinueMode()) {
            return false;
        }
        settingsAction.finishBatch();
        return true;
    }

    public ActionBase findActionByCode(int code) {
        // Converts the code with ItemInfo.toActionType; unlike findActionByTypeCode there is no
        // 767 fallback.
        return findActionByType(ItemInfo.toActionType(code));
    }

    public void resetProgressAll() {
        // Resets progress on actionList only.
        for (int i = 0; i < this.actionList.size(); i++) {
            this.actionList.get(i).resetProgress();
        }
    }

    public ActionBase findActionByTypeCode(int code) {
        return findActionOrDefault(ItemInfo.toActionType(code));
    }

    public void setHandler(WeakReference<Handler> handlerRef) {
        // Actions built earlier keep whichever reference was set when createAction ran.
        this.handlerRef = handlerRef;
    }

    public int indexOfAction(ActionBase action) {
        // Matches by type, not identity, and returns the first index or -1.
        int type = action.getActionType();
        for (int i = 0; i < this.actionList.size(); i++) {
            if (this.actionList.get(i).getActionType() == type) {
                return i;
            }
        }
        return -1;
    }

    public void observeStatus(LifecycleOwner owner, Observer<Boolean> observer) {
        // A null observer is ignored; the observer follows the owner's lifecycle.
        if (observer != null) {
            this.statusLiveData.observe(owner, observer);
        }
    }

    public long getRemainingTime() {
        return this.remainingTime;
    }

    public boolean isNeedRefresh() {
        return this.needRefresh;
    }

    public List<ActionBase> getContinueList() {
        return this.continueActionList;
    }

    public void setRemainingTime(long value) {
        this.remainingTime = value;
    }

    public long getProgress() {
        return this.progress;
    }

    public void setDataFactory(TransferTask dataFactory) {
        this.dataFactory = dataFactory;
    }

    public void setProgress(long value) {
        this.progress = value;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    // Converts a byte size to a block count; a non-empty size is at least one block.
    public long calcBlocks(long size) {
        // Shift 23 in large-block mode (8 MiB blocks), else 22 (4 MiB). Example: 5,000,000 bytes
        // >> 22 = 1; 100 bytes gives 0, raised to 1; 0 bytes stays 0.
        long blocks = size >> (BackupSessionManager.getInstance(this.context).getSessionInfo().isLargeBlockMode() ? 23 : 22);
        return (blocks != 0 || size == 0) ? blocks : 1;
    }

    public int getReason() {
        return this.reason;
    }

    public boolean isReceiverOpenSoftBoxFlag() {
        return this.receiverOpenSoftBox;
    }

    public void setState(int state) {
        // Besides storing the state, every action of the current list is told through
        // notifySessionStatus.
        this.state = state;
        notifySessionStatus(state);
    }

    public boolean isLiveDataTrue() {
        // The value is never null since init, but a postValue from reset or resetList shows here
        // only after the main thread has run it.
        return this.statusLiveData.getValue().booleanValue();
    }

    public boolean isBatchAddComplete() {
        return this.batchAddComplete;
    }

    public int getState() {
        return this.state;
    }

    public boolean isContinueListNull() {
        return this.continueActionList == null;
    }

    public boolean isCompleteState() {
        return isFinishedState(this.state);
    }

    public boolean isFinishedState(int status) {
        // States 4 and 5 both count as finished.
        if (status == 4 || status == 5) {
            return true;
        }
        return false;
    }

    public static boolean isTransferable(int type) {
        // Types 522 and 525, SkipScanAction and SoftBoxAction in createAction, are never
        // transferred; every other type is.
        return type != 522 && type != 525;
    }

    public long getAvailableStorage() {
        return this.availableStorage;
    }

    public void setAvailableStorage(long availableStorage) {
        this.availableStorage = availableStorage;
    }

    public void setShareFlag(boolean shareFlag) {
        this.shareFlag = shareFlag;
    }

    public boolean isShareFlag() {
        return this.shareFlag;
    }

    /** True when every other selected action of the list has finished (status 4 or 5). */
    public boolean isLastAction(ActionBase action) {
        synchronized (actionLock) {
            // Others are compared by identity, so the action's own status is ignored; an empty
            // list or no other selected action gives true.
            for (ActionBase other : this.actionList) {
                if (other != action && other.isSelected() && !isFinishedState(other.getStatus())) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getCachePath() {
        // Fixed in init, from the external cache folder or its fallback.
        return this.cachePath;
    }
}
