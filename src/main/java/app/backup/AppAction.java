/*
 * Scans installed non-system apps into the item list with their apk and data sizes, then queues
 * each chosen app's base and split apks, plus an app-data-select marker and the launcher layout
 * file, into the transfer session. The shared cursor waitItemIndex, the copying queue and the
 * retransmission records kept through MigrationRepository decide what is sent and when the action
 * reports backup complete. handleItem routes each item by the configured mode. On the sending
 * phone, onSendComplete confirms apks in resultApps. On the receiving phone, onItemReceived
 * installs apks one at a time through a helper client, waiting up to 60 seconds for each result,
 * then restores app data and hands the layout to the launcher by broadcast. collectResultApps
 * reports the apps whose apk path is known but which are not yet confirmed, and onFinished undoes
 * the receiver registrations.
 */
package app.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.data.app.launcher.LauncherReceiver;

import app.action.ActionStrategy;
import app.action.AppInfo;
import app.action.ScanItem;
import blacklist.BlacklistManager;
import app.hotspot.WifiAssistantClient;
import app.launcher.LauncherFileObserver;
import app.migration.MigrationConfig;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask.SessionItem;
import app.network.BackupSessionManager;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import app.util.AppDataFiles;
import app.util.ChannelUtils;
import app.util.CountDownWaiter;
import app.util.FileUtils;
import app.util.InstallStatus;
import app.util.Logger;
import app.util.PermissionUtil;
import app.util.StorageHelper;
import app.util.SystemUtils;
import icloud.data.FileRecord;
import icloud.data.MigrationRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Backs up installed apps (apk, split apks, data and launcher layout) on the sending side
 * and installs / restores them on the receiving side.
 */
public class AppAction extends ActionBase {

    private static final String TAG = "AppAction";

    /**
     * Relative folder used as the remote path of the app-data-select marker; deleteTempFiles also
     * removes the layout file found under cacheRoot plus this folder.
     */
    public static final String launcherDir =
            "/Download/DataMigration" + File.separator + "launcher";
    /** Remote folder that the launcher layout file is sent to. */
    public static final String DEFAULT_PATH = "/Android/data/com.fm.datamigration.sony/cache";
    /**
     * Copied from the session's select mode at the start of each prepareBackupRun; being static,
     * it is shared by every instance.
     */
    private static boolean isDataSelectMode = false;
    /**
     * Receiving-side copy target for the launcher layout where isApiAbove29 holds, in the
     * Downloads folder of the external directory; the constructor sets it, so each new instance
     * overwrites it for all.
     */
    private static String cacheLauncherFile = null;
    /**
     * Copy target for the launcher layout on the other API levels, inside this app's cache folder
     * on external storage; deleteTempFiles removes it too.
     */
    private static String oldLauncherFile = null;
    /**
     * Whether app data was chosen for sending; set by prepareBackupRun from isAppDataSelectEnabled
     * or by setAppDataSelected, and read by onBackupComplete to recognise the size-sorted copying
     * mode.
     */
    private static boolean appDataSelect = false;
    /**
     * Held around the scan in prepareData, which also synchronizes on this object and wakes its
     * monitor waiters when the scan ends.
     */
    public static final ReentrantLock backupLock = new ReentrantLock();
    /**
     * Cursor into items for triggerCopyingEvent. Integer.MAX_VALUE means the final marker
     * and launcher items were already sent, so later calls return at once. It is static, so all
     * instances share one cursor.
     */
    private static int waitItemIndex = 0;
    /**
     * Registered by onItemReceived for install-result broadcasts and removed by onFinished; its
     * results reach onInstallResult through installSubject.
     */
    public ActionBase.InstallResultReceiver installResultReceiver;
    /**
     * Starts true; refreshLauncherItem sets it from the session's launcher type. While true,
     * sendLauncherBackup requires a selected, allowed launcher item; while false it goes straight
     * to the file. onSendComplete counts a sent layout only while it is true.
     */
    private boolean hasLauncherItem;
    /**
     * Set once addInstalledApps ends, even when it stopped early; it switches prepareData from
     * scanning to sending and lets computeSizeWithStats report the scan complete.
     */
    private boolean scanFinished;
    /**
     * Package name to its latest install status from onInstallResult; restoreAppData reads it to
     * decide whether the data can be restored.
     */
    private Map<String, Integer> installStatusMap;
    /**
     * Apk path to its app. On the sender, backupAppApk fills it and onSendComplete looks sent apks
     * up in it; on the receiver the install path fills it. collectResultApps lists its values that
     * are missing from resultApps.
     */
    private Map<String, AppInfo> appsByApkPath;
    /**
     * Apps whose data is still being sent, guarded by its own monitor; deleteCopyingItem removes
     * one when its data send completes, and triggerCopyingEvent uses the size to choose the wait
     * before reporting backup complete.
     */
    private final ArrayDeque<AppInfo> copyingApps;
    /** Received apps handed to the installer, oldest first, waiting for their install result. */
    private final ArrayDeque<AppInfo> installingApps = new ArrayDeque<>();
    /** Set while an install runs; onInstallResult releases it. */
    private final CountDownWaiter installWaiter = new CountDownWaiter();
    /**
     * Subscription to installSubject made together with the receiver registration and disposed in
     * onFinished.
     */
    private Disposable installResults;
    private PackageManager packageManager = null;
    /**
     * Blocks the receiving thread while the launcher restores its layout; launcherRestoreReceiver
     * releases it on the restore-finished broadcast.
     */
    private CountDownWaiter waitLock;
    /**
     * Synchronized set of packages whose data restoreAppData skips; startHandler and
     * updateBlackList save it through BlacklistManager on the handler thread.
     */
    private Set<String> blackList;
    private BroadcastReceiver launcherRestoreReceiver;
    private Comparator<ScanItem> sizeComparator;
    /**
     * Confirmed apps: on the sender those sent with status 200, on the receiver those installed
     * with status 0. It is emptied by each scan and each prepareBackupRun.
     */
    private List<ScanItem> resultApps;
    private BackupSessionManager sessionManager;
    /**
     * Cleared at the start of each prepareBackupRun and handed out by getPackageNames.
     */
    private List<String> packageNames;
    /**
     * Local folder, ending in a separator, for files this action creates in order to send them:
     * the app-data-select marker and the launcher layout file.
     */
    private String backupRootPath;
    /**
     * Size computations started and not yet finished; computeSizeWithStats decrements it and
     * reports the scan complete when it reaches zero after scanFinished is set.
     */
    private AtomicInteger pendingTasks;
    /**
     * True when the configured mode is 1; recomputed on each received item and checked by
     * onFinished before unregistering the install receiver.
     */
    private boolean isInstallReceiverNeeded;
    /**
     * Keeps onItemReceived from registering the receiver and subscribing a second time; only
     * onFinished clears it.
     */
    private boolean isReceiverRegistered;
    /**
     * Created when the local layout file is unusable, to watch for the launcher's export; stopped
     * in onFinished.
     */
    private LauncherFileObserver launcherFileObserver;
    private StorageStatsManager storageStatsManager;
    private StorageManager storageManager;
    /**
     * Set by startBackupSelf. While set, addInstalledApps stops scanning and the size-sorted
     * copying mode is off in both prepareBackupRun and onBackupComplete.
     */
    private AtomicBoolean needSendUpdateApp;
    /**
     * Source of the transfer status: 1 is what storeSelectedData calls experience mode and 2 what
     * refreshSelection calls retransmission mode.
     */
    private MigrationData transferSettings;
    /**
     * Keeps, per remote IMEI, which packages were chosen earlier; in retransmission the validity
     * checks count these records.
     */
    private MigrationRepository senderAppDao;
    private Context mContext;
    /** Set by startBackupSelf: the next sender step sends only this app's own package. */
    private boolean mSelfBackup;
    /**
     * Incremented for each received apk, each counted launcher layout and each data-select marker.
     */
    private int receivedCount;
    /**
     * Incremented for each completed apk send and, while hasLauncherItem is true, each completed
     * launcher send.
     */
    private int sendCompleteCount;
    /**
     * Both retransmission totals are filled by prepareRetransmission on a worker thread before it
     * calls the base prepareRetransmission.
     */
    private int mReTransModeSelectedCount;
    private long mReTransModeTotalLength;

    /**
     * Sets the action's fixed identity (type, parent type, icon, label), derives the folders and
     * creates the receivers and comparator; the two static layout paths are overwritten for all
     * instances.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public AppAction(Context context, WeakReference<Handler> uiHandler) {
        super(context, uiHandler);

        mContext = context;
        // Narrows the inherited cachePath to an App subfolder for this action.
        cachePath = cachePath + File.separator + "App";

        strategy = new ActionStrategy();

        // cacheRoot plus the channel's download path, so locally created files sit where sending
        // reads them.
        backupRootPath =
                cacheRoot
                        + ChannelUtils.getAppDataDownloadPath()
                        + File.separator;

        this.packageManager = context.getPackageManager();
        installStatusMap = new HashMap<>();
        appsByApkPath = new HashMap<>();
        blackList = Collections.synchronizedSet(new HashSet<>());
        scanFinished = false;
        hasLauncherItem = true;
        pendingTasks = new AtomicInteger();
        sessionManager = BackupSessionManager.getInstance(mContext);

        waitLock = new CountDownWaiter();
        installResultReceiver = new ActionBase.InstallResultReceiver();
        // Releases waitLock on the restore-finished action so the launcher branch of
        // onItemReceived can stop waiting before its 10 s timeout; other actions and a null intent
        // are ignored.
        launcherRestoreReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            String action = intent.getAction();
                            Logger.info(TAG, "mBroadcastReceiver action " + action);
                            if ("com.meizu.flyme.local.restore.finished".equals(action)) {
                                Logger.info(TAG, "mBroadcastWaitLock unlock ");
                                waitLock.reset();
                            }
                        }
                    }
                };
        // Apps with more internal data come first.
        sizeComparator =
                new Comparator<ScanItem>() {
                    @Override
                    public int compare(ScanItem first, ScanItem second) {
                        // Only a pair of AppInfo items is ordered; any other pair compares as
                        // equal. For internal sizes 500 and 200 the first call returns -1, so the
                        // 500 one sorts ahead.
                        if (first instanceof AppInfo && second instanceof AppInfo) {
                            AppInfo firstApp = (AppInfo) first;
                            AppInfo secondApp = (AppInfo) second;
                            if (firstApp != null && secondApp != null) {
                                if (firstApp.getInternalSize() == secondApp.getInternalSize()) {
                                    return 0;
                                }
                                return firstApp.getInternalSize() > secondApp.getInternalSize() ? -1 : 1;
                            }
                            return 0;
                        }
                        Logger.info(TAG, " o1 " + first.getName() + " o2 " + second.getName());
                        return 0;
                    }
                };
        packageNames = new ArrayList<>();
        copyingApps = new ArrayDeque<>();
        isReceiverRegistered = false;
        needRemove = false;
        iconRes = R.drawable.action_app;
        actionType = 257;
        name = context.getString(R.string.action_name_app);
        labelRes = R.string.action_name_app;

        mSelfBackup = false;
        parentType = 523;
        needSendUpdateApp = new AtomicBoolean(false);

        WifiAssistantClient.getInstance(context);

        transferSettings = MigrationData.getInstance(mContext);
        senderAppDao = MigrationRepository.getInstance(mContext);

        // StorageStatsManager exists only from Oreo; below it the field stays null and addAppInfo
        // measures sizes with computeSizeLegacy.
        if (SystemUtils.isOreoOrLater()) {
            storageStatsManager =
                    (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
        }
        storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        // Built from the external directory so the launcher can read the copy at a path passed in
        // the restore broadcast.
        cacheLauncherFile =
                StorageHelper.getExternalDirectory(mContext).getAbsolutePath() + File.separator
                        + Environment.DIRECTORY_DOWNLOADS + File.separator
                        + "launcher_backup.json";
        oldLauncherFile =
                StorageHelper.getExternalDirectory(mContext).getAbsolutePath()
                        + "/Android/data/com.fm.datamigration.sony/cache"
                        + File.separator
                        + "launcher_backup.json";
    }

    /**
     * With status 1 the answer is the selected flag of the first item of type 65798, the
     * data-select item, and false when none exists; with any other status it is whether the
     * repository holds any record for the remote IMEI.
     */
    private boolean isAppDataSelectEnabled() {
        if (transferSettings.getStatus() == 1) {
            ScanItem selectInfo = null;
            for (ScanItem info : items) {
                if (info.itemType == 65798) {
                    selectInfo = info;
                    break;
                }
            }
            Logger.info(TAG, " selectInfo " + selectInfo);

            if (selectInfo != null) {
                if (!selectInfo.selected) {
                    return false;
                }
            }

            if (selectInfo == null) {
                Logger.info(TAG, "no ITEM_TYPE_APP_DATA_SELECT to be selected ");
                return false;
            }

            return true;
        } else {
            String imei = MigrationConfig.getInstance(mContext).getRemoteImei();
            boolean isAppDataSelect = senderAppDao.hasFileRecord(imei);

            Logger.info(TAG, "retrans mode  isAppDataSelect " + isAppDataSelect);
            return isAppDataSelect;
        }
    }

    /**
     * Decides whether an app's data counts toward the retransmission size: status 1 always, status
     * 2 only when the repository's path count for the package is above zero, any other status
     * never.
     */
    private boolean isNeededToTransData(AppInfo appInfo) {
        int transferType = transferSettings.getStatus();
        if (transferType == 1) {
            return true;
        }
        String imei = MigrationConfig.getInstance(mContext).getRemoteImei();
        int size = senderAppDao.countFileRecordsByPath(imei, appInfo.getPkgName());
        Logger.info(
                TAG, " isNeededToTransData querySenderApp packageName " + appInfo + " count " + size);
        return transferType == 2 && size > 0;
    }

    /**
     * Same rule as isValidToTrans, applied to the fixed launcher package name that
     * storeSelectedData records when the launcher item is chosen.
     */
    private boolean isLauncherValidToTrans() {
        int migrationType = transferSettings.getStatus();
        if (migrationType == 1) {
            return true;
        }
        String remoteImei = MigrationConfig.getInstance(mContext).getRemoteImei();
        int count = senderAppDao.countFileRecords(remoteImei, "com.meizu.flyme.launcher");
        Logger.info(
                TAG, " isValidToTrans querySenderApp packageName com.meizu.flyme.launcher count " + count);
        return migrationType == 2 && count > 0;
    }

    /**
     * Status 1 accepts every app. Otherwise the app passes only with status 2 and at least one
     * stored record for its package and the remote IMEI; status 2 with count 0, or status 0 with
     * any count, gives false.
     */
    private boolean isValidToTrans(AppInfo appInfo) {

        int migrationType = transferSettings.getStatus();
        if (migrationType == 1) {

            return true;
        }
        String remoteImei = MigrationConfig.getInstance(mContext).getRemoteImei();
        int count = senderAppDao.countFileRecords(remoteImei, appInfo.getPkgName());
        Logger.info(
                TAG, " isValidToTrans querySenderApp packageName " + appInfo + " count " + count);

        return migrationType == 2 && count > 0;
    }

    /**
     * Queues one split apk as type 65796 under the same relative folder as its base apk, with the
     * same large-app flag; a null list drops it.
     */
    private static void addApkSplit(
            String relativePath, boolean isLargeApp, ArrayList<SessionItem> sendList,
            String apkSplitPath) {
        Logger.info(TAG, "startBackupAppApk apkSplitPath " + apkSplitPath);
        SessionItem apkSplitItem =
                new SessionItem(
                        apkSplitPath, relativePath, 65796, true);
        apkSplitItem.setFlag(isLargeApp);
        if (null != sendList) {
            sendList.add(apkSplitItem);
        }
    }

    /**
     * Sends one app's base and split apks as a batch of their own; triggerCopyingEvent uses it for
     * the one-at-a-time walk.
     */
    private void sendApkOnly(AppInfo appInfo) {
        if (appInfo != null) {
            Logger.info(TAG, " sendApkOnly appInfo " + appInfo);
            final ArrayList<SessionItem> sendList = new ArrayList<>(1);
            backupAppApk(appInfo, sendList);
            sendBackupList(sendList);
        }
    }

    /**
     * Appends the split apks first, then the base apk, all aimed at
     * /Download/DataMigration/apk/<package> on the other side. Splits are added only when the API
     * check passes and the array is non-empty; an app with two splits yields three items, the base
     * last.
     */
    private void backupAppApk(AppInfo appInfo, final ArrayList<SessionItem> sendList) {
        String packageName = appInfo.getPkgName();
        final String relativePath =
                "/Download/DataMigration" + File.separator + "apk" + File.separator + packageName;
        Logger.info(TAG, " startBackupAppApk relativePath " + relativePath);
        // Decided once per app so the base and the split items carry the same flag.
        boolean isLargeApp = isLargeApp(appInfo);
        if (null != appInfo.getSplitPaths() && SystemUtils.isApiAbove25()) {
            String[] splitPaths = appInfo.getSplitPaths();
            if (splitPaths.length > 0) {
                Stream.of(splitPaths)
                        .forEach(
                                apkSplitPath -> addApkSplit(relativePath, isLargeApp, sendList, apkSplitPath));
            }
        }

        String apkPath = appInfo.getSourcePath();
        SessionItem item =
                new SessionItem(apkPath, relativePath, 65793, true);
        item.setFlag(isLargeApp);
        if (null != sendList) {
            sendList.add(item);
        }
        Logger.info(TAG, "Add apk into share: " + apkPath);
        // Map the apk path back to its app, to look it up when sending completes.
        if (!appsByApkPath.containsKey(appInfo.getSourcePath())) {
            appsByApkPath.put(appInfo.getSourcePath(), appInfo);
        }
    }

    /**
     * Sends the app-data-select marker, an empty file of type 65798 created under backupRootPath
     * on first use; a failed creation is printed and the item is still queued.
     */
    private void sendAppDataSelect() {
        File file = new File(backupRootPath + "AppDataSelect");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        sendTransferItem(new SessionItem(
                file.getAbsolutePath(), launcherDir, 65798, true));
    }

    /**
     * Does nothing after stop. With hasLauncherItem it needs the first item of type 65795 to exist
     * and be selected and the launcher to pass isLauncherValidToTrans; sendLauncherFile then
     * checks the file itself.
     */
    private void sendLauncherBackup() {
        if (stopFlag.get()) {
            Logger.info(TAG, "Stop is true, need quit.");

            return;
        }
        if (hasLauncherItem) {
            ScanItem info = null;
            for (ScanItem scanItem : items) {
                if (scanItem.itemType == 65795) {
                    info = scanItem;
                    break;
                }
            }
            if (info == null || !info.selected) {
                Logger.debug(TAG, "No need send the launcher info. info = " + info);

                return;
            }
            if (!isLauncherValidToTrans()) {
                Logger.info(TAG, " user had not select launcher to trans last time, return");
                return;
            }
        }
        sendLauncherFile(new File(backupRootPath + "launcher_backup.json"));
    }

    /**
     * Walks the shared cursor over items, sending through sendApkOnly each app that passes
     * isValidToTrans and, in status 1, is selected; other items are stepped over. Synchronized so
     * the delayed and the send-complete callers cannot walk the cursor at once. Only a call with
     * delayTrigger true can reschedule itself or send the final markers.
     */
    private synchronized void triggerCopyingEvent(boolean delayTrigger) {
        if (stopFlag.get()) {
            Logger.info(TAG, "tiggerCopyingEvent stop");
            return;
        }
        if (null != items && waitItemIndex >= Integer.MAX_VALUE) {
            Logger.info(
                    TAG,
                    "tiggerCopyingEvent return, items.size = "
                            + items.size()
                            + " mWaitItemIndex "
                            + waitItemIndex);
            return;
        }
        Logger.info(
                TAG,
                "tiggerCopyingEvent mWaitItemIndex "
                        + waitItemIndex
                        + " size "
                        + items.size()
                        + " delayTrigger "
                        + delayTrigger);
        // One call runs to the end of the list, so afterwards the cursor equals items.size()
        // unless stop was seen.
        while (waitItemIndex < items.size()) {
            if (stopFlag.get()) {
                Logger.info(TAG, "tiggerCopyingEvent, while loop, stop");
                return;
            }
            ScanItem actionItemInfo = items.get(waitItemIndex);
            if (null != actionItemInfo && actionItemInfo instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) actionItemInfo;
                if (!isValidToTrans(appInfo)) {
                    Logger.info(TAG, "tiggerCopyingEvent isValidToTrans false, " + appInfo);
                    waitItemIndex = waitItemIndex + 1;
                    continue;
                }

                int transferType = transferSettings.getStatus();
                if (transferType == 1 && !actionItemInfo.selected) {
                    Logger.info(TAG, "tiggerCopyingEvent don't selected by user, " + appInfo);
                    waitItemIndex = waitItemIndex + 1;
                    continue;
                }
                sendApkOnly(appInfo);
                waitItemIndex = waitItemIndex + 1;
            } else {
                Logger.info(TAG, "tiggerCopyingEvent pass, actionItemInfo " + actionItemInfo);
                waitItemIndex = waitItemIndex + 1;
            }
        }
        // When items remain, another walk with delayTrigger true runs five seconds later on the
        // handler's looper through copyingEventConsumer.
        if (delayTrigger && waitItemIndex < items.size() && !stopFlag.get()) {
            final Looper looper = msgHandler.getLooper();
            if (looper != null) {
                Observable.just(true)
                        .delay(5, TimeUnit.SECONDS)
                        .subscribeOn(AndroidSchedulers.from(looper))
                        .subscribe(copyingEventConsumer);
            }
        }

        // Final step, taken only with more than two items, so a list of two never sends the
        // markers here. With five items the cursor stops at 5, the data-select marker and layout
        // are sent, and the cursor is parked at Integer.MAX_VALUE so later calls return at once.
        if (delayTrigger && waitItemIndex == items.size() && waitItemIndex > 2) {
            Logger.info(TAG, " tiggerCopyingEvent send app data select item and launcher item");
            sendAppDataSelect();
            sendLauncherBackup();
            refreshSelection(true);
            waitItemIndex = Integer.MAX_VALUE;
            // With apps still sending data, completion is reported after a wait on the single
            // scheduler: 20 s for one to three apps, 60 s for four or more; with none it is
            // reported at once.
            if (copyingApps.size() > 0) {
                int delayTime = 20;
                if (copyingApps.size() > 3) {
                    delayTime = 60;
                }
                Observable.just(1)
                        .delay(delayTime, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.single())
                        .subscribe(
                                new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) {
                                        Logger.info(TAG, " tiggerCopyingEvent,notify to start next action");

                                        onBackupComplete(actionType);
                                    }
                                });
            } else {
                Logger.info(TAG, " tiggerCopyingEvent the last app is deleted,notify to start next action");
                onBackupComplete(actionType);
            }
        }
    }

    /**
     * Lets delayed walks share one consumer; the emitted boolean becomes delayTrigger.
     */
    private final Consumer<Boolean> copyingEventConsumer =
            new Consumer<Boolean>() {
                @Override
                public void accept(Boolean delayTrigger) {
                    triggerCopyingEvent(delayTrigger);
                }
            };

    /**
     * Reads the received file's package info and deletes the file when it parses; a missing or
     * unreadable file is only logged, and exceptions are logged rather than thrown.
     */
    private void startRecoverImpl(ItemInfo item) {
        String apkPath = item.filePath;
        Logger.info(TAG, "startRecoverImpl app: " + apkPath);
        try {
            File file = new File(apkPath);
            if (file.exists()) {
                PackageInfo pi = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (pi == null) {
                    Logger.warn(TAG, "Can't get the package information form file " + file);
                } else {
                    file.delete();
                }
            } else {
                Logger.info(TAG, "apk file " + apkPath + "is not found, install failed");
            }
        } catch (Exception e) {
            Logger.error(TAG, "tryToInstallApp", e);
        }
    }

    private void installAppForSony(ItemInfo item) {
        String apkPath = item.filePath;
        Logger.info(TAG, "tryToInstallAppForSony startRecoverImpl app: " + apkPath);
        // The apk arrives in a folder named after its package. It counts as moved once its
        // install result says so (onInstallResult), so collectResultApps lists it until then.
        AppInfo appInfo = new AppInfo(mContext);
        appInfo.itemType = 65793;
        appInfo.setPkgName(new File(apkPath).getParentFile().getName());
        appInfo.name = appInfo.getPkgName();
        appsByApkPath.put(apkPath, appInfo);
        // Created here when no scan ran on this phone, so onInstallResult and collectResultApps
        // have a list to use.
        if (resultApps == null) {
            resultApps = new ArrayList<>();
        }
        // Queued before the install starts, so a result arriving on another thread finds its app.
        synchronized (installingApps) {
            installingApps.add(appInfo);
        }

        // Armed before the install call, so a result that arrives quickly still releases the wait.
        installWaiter.set();
        WifiAssistantClient.getInstance(mContext).installApp(apkPath);
        // One install at a time: its result is in before the next item (restoreAppData reads it)
        // and before onFinished stops listening.
        installWaiter.awaitTimeout(60 * 1000L);
    }

    /**
     * The helper installs one apk at a time, so each result is that of the oldest apk still
     * waiting. Status 0 (PackageInstaller.STATUS_SUCCESS) marks the app as moved.
     */
    private void onInstallResult(int status) {
        AppInfo appInfo;
        synchronized (installingApps) {
            appInfo = installingApps.poll();
        }
        // A result with no waiting app is ignored and does not release the waiter.
        if (appInfo == null) {
            return;
        }
        Logger.info(TAG, "install result " + appInfo.getPkgName() + " status " + status);
        // Stored for every status, so restoreAppData can tell a failed install from one never
        // attempted.
        installStatusMap.put(appInfo.getPkgName(), status);
        if (status == PackageInstaller.STATUS_SUCCESS && !resultApps.contains(appInfo)) {
            resultApps.add(appInfo);
        }
        // Releasing the waiter lets the install path return and the next item proceed.
        installWaiter.reset();
    }

    /**
     * Restores one app's received data into the installed package's data folder. With a recorded
     * status the apk counts as installed on success, or, on newer APIs, when the package manager
     * knows the package, and on older ones also for ALREADY_INSTALLED; with no status only the
     * package lookup decides. Blacklisted packages and uninstalled apps are only logged.
     */
    private void restoreAppData(ItemInfo item) {
        Logger.info(TAG, "Try to restore data for app: " + item.key);
        ApplicationInfo appInfo = null;
        PackageManager pm;
        String srcDataFolderPath = "";
        // The data item's key carries the package name, which AppDataFiles extracts.
        String pkg = AppDataFiles.extractPackage(item.key);
        Integer status = installStatusMap.get(pkg);
        boolean apkInstalled = false;
        try {
            pm = mContext.getPackageManager();
            appInfo = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(TAG, e.toString());
            appInfo = null;
        }
        if (status != null) {
            if (SystemUtils.isApiAbove25()) {
                apkInstalled = (status == PackageInstaller.STATUS_SUCCESS) || (appInfo != null);
            } else {
                apkInstalled = (status == InstallStatus.SUCCEEDED) || (status == InstallStatus.ALREADY_INSTALLED);
            }
        } else {
            apkInstalled = appInfo != null;
        }
        Logger.verbose(TAG,
                "Try to restore data for app: "
                        + item.key
                        + " apkInstalled "
                        + apkInstalled
                        + " appInfo "
                        + appInfo);
        if (apkInstalled) {
            Logger.info(TAG, "---restore data = " + item.filePath);
            if (!blackList.contains(pkg)) {
                try {
                    // In select mode the received path is the data folder itself; otherwise it is
                    // an archive unpacked into a new temp folder and then deleted.
                    if (sessionManager.getSession().isSelectMode()) {
                        srcDataFolderPath = item.filePath;
                    } else {
                        srcDataFolderPath = AppDataFiles.createTempDir(mContext);

                        strategy.unpack(item.filePath, srcDataFolderPath);
                        FileUtils.deleteFile(item.filePath);

                        // Returning here still runs the finally block, so the unpacked folder is
                        // removed.
                        if (stopFlag.get()) {
                            Logger.info(TAG, "The operation should be stopped.");

                            return;
                        }
                    }

                    // Copying needs the package's data folder; when the lookup failed but the
                    // status said success, nothing is copied and the folder is still removed.
                    if (appInfo != null) {
                        AppDataFiles.copyData(mContext, srcDataFolderPath, appInfo.dataDir);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "copyData exception ", e);
                    e.printStackTrace();
                } finally {
                    // Removes the source folder in both modes, so in select mode the received
                    // folder itself is deleted after the copy.
                    if (!TextUtils.isEmpty(srcDataFolderPath)) {
                        FileUtils.deleteFile(srcDataFolderPath);
                    }
                }
            } else {
                Logger.info(TAG, "Skip restoring data for blacklisted package: " + pkg);
            }
        } else {
            Logger.warn(
                    TAG,
                    "App is not restored as expected, please check the isntall result before restore data. status = "
                            + status
                            + ", pkg = "
                            + pkg);
        }
    }

    /**
     * Syncs hasLauncherItem with the session. When the launcher type 65795 is off, the first such
     * item is removed and the pending count and selection totals are republished; when on, nothing
     * else changes.
     */
    private void refreshLauncherItem() {
        hasLauncherItem =
                BackupSessionManager.getInstance(mContext).isTypeEnabled(65795);
        if (!hasLauncherItem && items != null) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).itemType == 65795) {
                    items.remove(i);
                    break;
                }
            }
            setPendingCount(items.size());
            refreshSelection(true);
        }
    }

    /**
     * Clears the batch list and republishes the selection totals; used after a scan and after a
     * self-backup run.
     */
    private void finishBackup() {
        clearBatchList();
        refreshSelection(true);
    }

    /**
     * Builds the item list from installed packages, passing each kept one to addAppInfo, which can
     * still reject it. However the loop ends, by stop, by a self-update request or at the end, the
     * scan is marked finished and reported.
     */
    private void addInstalledApps(Context context) {
        List<PackageInfo> packageInfos =
                context.getPackageManager().getInstalledPackages(/* flags */0);

        int size = packageInfos.size();
        for (int i = 0; i < size; i++) {
            PackageInfo packInfo = packageInfos.get(i);
            // Packages without a name and system packages are skipped.
            if (TextUtils.isEmpty(packInfo.packageName)
                    || (packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                continue;
            }

            // Ends the whole scan, not just this package, once stop is set or a self-update send
            // was requested.
            if (stopFlag.get() || needSendUpdateApp.get()) {
                Logger.info(TAG, "Need stop the operation.");
                break;
            }

            // This app's own package is left out; startBackupSelf sends it on its own.
            if (mContext.getPackageName().equals(packInfo.packageName)) {
                continue;
            }

            // Outside test mode, packages starting with either of the two name prefixes are
            // skipped.
            if (!SystemUtils.isTestMode()) {
                if (packInfo.packageName.startsWith("com.xiaomi")
                        || packInfo.packageName.startsWith("com.miui")) {
                    Logger.info(TAG, " packagename " + packInfo.packageName + " continue");

                    continue;
                }
            }

            boolean isSelfUpdated =
                    BackupSessionManager.getInstance(mContext)
                            .getSession()
                            .isSelfUpdated();
            // In test mode, unless the feature is disabled, this one package is listed only after
            // a self-update.
            if (SystemUtils.isTestMode()
                    && "com.tencent.mm".equals(packInfo.packageName)
                    && !SystemUtils.isFeatureDisabled()) {
                if (!isSelfUpdated) {
                    Logger.info(TAG, "MicroMsg should not be backup in app list.");
                    continue;
                }
            }

            // Packages that share this user id are skipped.
            if (null != packInfo.sharedUserId
                    && "com.google.uid.shared".equals(packInfo.sharedUserId)) {
                // gms相关
                Logger.info(
                        TAG,
                        " gms pak pass, packageName "
                                + packInfo.packageName
                                + " sharedUserId "
                                + packInfo.sharedUserId);

                continue;
            }

            // An index of -1 appends at the end of items.
            addAppInfo(packInfo, -1);
        }

        scanFinished = true;
        notifyScanComplete();
    }

    // Add an app info into list and try to calculate its data size.
    private AppInfo addAppInfo(PackageInfo packInfo, int index) {
        // Returns null and adds nothing for a null package, for one blocked by the device-specific
        // AppDataFiles check, and for an app with split names on the newer API; otherwise the app
        // is in items when it returns.
        if (packInfo == null) {
            Logger.info(TAG, "addAppInfo return null while PackageInfo is null");
            return null;
        }

        if (SystemUtils.isSonyDevice()) {
            if (AppDataFiles.isBlockedSendApkForSony(packageManager, packInfo.packageName)) {
                Logger.info(TAG, "addAppInfo return null while app install from sony`uc");
                return null;
            }
        }

        AppInfo appInfo = new AppInfo(mContext);
        appInfo.itemType = 65793;
        appInfo.setAppInfo(packInfo.applicationInfo);
        appInfo.name = packageManager.getApplicationLabel(packInfo.applicationInfo).toString();
        appInfo.firstLetter = Character.toUpperCase(appInfo.firstLetterOf(appInfo.name));
        appInfo.setPkgName(packInfo.applicationInfo.packageName);
        appInfo.setVersionName(packInfo.versionName);
        appInfo.setVersionCode(packInfo.versionCode);
        appInfo.setDataDir(packInfo.applicationInfo.dataDir);
        appInfo.setSourcePath(packInfo.applicationInfo.sourceDir);
        if (SystemUtils.isApiAbove25()) {
            appInfo.setSplitPaths(packInfo.applicationInfo.splitSourceDirs);
            Logger.info(
                    TAG,
                    " splitSourceDirs "
                            + packInfo.applicationInfo.splitSourceDirs
                            + " names "
                            + packInfo.applicationInfo.splitNames);

            // The rejection comes after the split paths were stored but before addItem, so such an
            // app never enters the list.
            if (!(null == packInfo.applicationInfo.splitNames
                    || packInfo.applicationInfo.splitNames.length <= 0)) {
                Logger.info(TAG, "sony split apk, return");
                return null;
            }
        }

        Logger.info(TAG, "name : " + appInfo.name + ", versionCode : " + packInfo.versionCode);

        // add external sdcard data path which need be copied
        String externalSdcardDataPath = "/Android/data" + File.separator + appInfo.getPkgName();

        // When the app's /Android/data folder exists on external storage, it is attached to the
        // app as a type 65797 sub-item to send with it.
        if (FileUtils.exists(
                new File(StorageHelper.getExternalDirectory(mContext).getAbsolutePath() + externalSdcardDataPath))) {
            appInfo.addItem(externalSdcardDataPath, 65797, stopFlag);
        }

        boolean selfUsagePermissionGranted = true;
        // A negative index appends with addItem; any other index inserts at that position.
        if (index < 0) {
            addItem(appInfo, true);
        } else {
            addItemAt(appInfo, index);
        }

        // Sizes come from StorageStatsManager only on Oreo and later with usage-stats access;
        // otherwise only the apk file is measured.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            computeSizeLegacy(appInfo);
        } else {
            AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode =
                    appOps.checkOpNoThrow(
                            AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(),
                            mContext.getPackageName());
            // MODE_DEFAULT leaves the decision to the manifest permission check; any other mode
            // counts as granted only when it is MODE_ALLOWED.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                selfUsagePermissionGranted =
                        (mContext.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                                == PackageManager.PERMISSION_GRANTED);
            } else {
                selfUsagePermissionGranted = (mode == AppOpsManager.MODE_ALLOWED);
            }

            Logger.info(
                    TAG,
                    " selfUsagePermissionGranted " + selfUsagePermissionGranted + " mode " + mode);
            if (selfUsagePermissionGranted) {
                computeSizeWithStats(appInfo);
            } else {
                computeSizeLegacy(appInfo);
            }
        }
        return appInfo;
    }

    /**
     * Sends the local layout when it is readable text containing "screen". Otherwise it asks the
     * launcher to export its data and watches for the file, sending nothing in this call. A
     * missing file sends and asks nothing.
     */
    private void sendLauncherFile(File launcherFile) {
        if (!launcherFile.exists()) {
            Logger.info(TAG, "Not send desktop layout!");
            return;
        }
        FileInputStream inputStream = null;
        String layout = "";
        try {
            inputStream = new FileInputStream(launcherFile);
            // Reads the file in one call sized by available() and decodes it as UTF-8; a read
            // error leaves layout empty, which leads to the export branch.
            byte[] in = new byte[inputStream.available()];
            inputStream.read(in);
            layout = new String(in, "UTF-8");
        } catch (Exception e) {
            Logger.warn(TAG, "File read Exception : " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                    Logger.warn(TAG, "File close Exception : " + e2);
                }
            }
        }
        if (TextUtils.isEmpty(layout) || !layout.contains("screen")) {
            // The observer watches the launcher's folder under cacheRoot for the expected layout
            // path and reports through msgHandler.
            launcherFileObserver =
                    new LauncherFileObserver(
                            mContext,
                            cacheRoot + "/Android/data/com.meizu.flyme.launcher",
                            launcherFile.getAbsolutePath(),
                            msgHandler);

            // Broadcast to let launcher copy layout data into sdcard.
            launcherFileObserver.startWatching();
            Logger.info(TAG, "Launcher backup file is error, than copy launcher db");
            Intent intent = new Intent("com.meizu.launcher.copytosdcard");
            mContext.sendBroadcast(intent);
            // Give the launcher time to export its data.
            try {
                // Blocks the calling thread for two seconds; an interruption is ignored.
                Thread.sleep(2000L);
            } catch (Exception e2) {
            }

        } else {
            Logger.info(TAG, "Launcher backup file is perfect");
            // The layout goes to DEFAULT_PATH on the other side as type 65795.
            SessionItem item =
                    new SessionItem(
                            launcherFile.getAbsolutePath(),
                            "/Android/data/com.fm.datamigration.sony/cache",
                            65795,
                            true);
            sendTransferItem(item);
        }
    }

    /**
     * Runs on the handler thread when an app's data send completes: removes the first queued app
     * whose package matches the item key, then walks the cursor again. A null item does nothing;
     * an empty package name removes nothing but still walks.
     */
    private void deleteCopyingItem(ItemInfo itemInfo) {
        if (itemInfo != null) {
            String packageName = AppDataFiles.extractPackage(itemInfo.key);
            synchronized (copyingApps) {
                if (copyingApps.size() > 0 && !TextUtils.isEmpty(packageName)) {
                    AppInfo appToDelete = null;
                    for (AppInfo appInfo : copyingApps) {
                        if (appInfo.getPkgName().equals(packageName)) {
                            appToDelete = appInfo;
                            break;
                        }
                    }

                    if (appToDelete != null) {
                        Logger.info(TAG, " deleteCopyingItem remove " + appToDelete);
                        copyingApps.remove(appToDelete);
                    }
                }
            }
            Logger.info(
                    TAG,
                    " deleteCopyingItem tiggerCopyingEvent,mCopyingAppsDeque size = "
                            + copyingApps.size());
            // The remaining apps are listed only when one or two are left.
            if (copyingApps.size() <= 2 && copyingApps.size() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append("[ ");
                for (AppInfo appInfo : copyingApps) {
                    builder.append(appInfo.toString() + " \n ");
                }
                builder.append(" ]");
                Logger.info(TAG, " deleteCopyingItem " + builder.toString());
            }

            // With false the walk neither reschedules nor sends the final markers or the
            // completion report.
            triggerCopyingEvent(false);
        }
    }

    /**
     * Removes layout copies left from an earlier run: the one under cacheRoot plus launcherDir,
     * whose folder is created first, and both receiving-side copies. A folder failure is printed
     * and the deletions still run.
     */
    private void deleteTempFiles() {
        String dirPath = cacheRoot + launcherDir;
        try {
            ensureDir(dirPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String filePath = dirPath + File.separator + "launcher_backup.json";
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        File cacheFile = new File(cacheLauncherFile);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        File oldCacheFile = new File(oldLauncherFile);
        if (oldCacheFile.exists()) {
            oldCacheFile.delete();
        }
    }

    /**
     * Null or empty lists are ignored. Sending happens off the calling thread on
     * Schedulers.single().
     */
    private void sendBackupList(final ArrayList<SessionItem> sendList) {
        if (null != sendList && sendList.size() > 0) {
            // Posted on the calling thread, so the list is queued before the action reports its
            // backup complete (message 22), which counts its batches as all added.
            Observable.just(sendList)
                    .subscribe(
                            new Consumer<ArrayList<SessionItem>>() {
                                @Override
                                public void accept(ArrayList<SessionItem> sendlist) {
                                    sendSessionList(sendlist);
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    throwable.printStackTrace();
                                    Logger.info(TAG, throwable.toString());
                                }
                            });
        }
    }

    /**
     * Lists the apps that were queued for sending but never confirmed with a 200 result, or, on
     * the receiving phone, that arrived but did not install. The list is empty while resultApps is
     * null. Order follows HashMap iteration, not scan order.
     */
    @SuppressLint("NewApi")
    public List<ScanItem> collectResultApps() {
        final List<ScanItem> list = new ArrayList<>();
        if (null != appsByApkPath && appsByApkPath.size() > 0) {
            appsByApkPath.forEach(
                    new BiConsumer<String, AppInfo>() {
                        @Override
                        public void accept(String s, AppInfo appInfo) {
                            // A null resultApps yields an empty list even when apps were queued.
                            if (resultApps != null && !resultApps.contains(appInfo)) {
                                list.add(appInfo);
                            }
                        }
                    });
        }
        Logger.info(TAG, " mResultApps size " + list.size());

        return list;
    }

    /**
     * Scans from scratch: empties items, resultApps and appsByApkPath, scans only when app-op 56
     * is allowed and otherwise flags permission denied with an empty list, then resets the cursor
     * and copying queue and finishes selection.
     */
    @SuppressLint("NewApi")
    public void startBackup() {

        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        if (resultApps == null) {
            resultApps = new ArrayList<>();
        } else {
            resultApps.clear();
        }

        if (null != appsByApkPath) {
            appsByApkPath.clear();
        }

        boolean permissionGranted = PermissionUtil.isOpAllowed(mContext, 56);

        if (!permissionGranted) {
            setPermissionDenied(true);
        } else {

            addInstalledApps(mContext);
        }

        // Reset after the scan and before finishSelection, so the first walk starts at item 0.
        waitItemIndex = 0;
        Logger.info(TAG, " mWaitItemIndex " + waitItemIndex);
        copyingApps.clear();

        finishSelection(actionType);
    }

    /**
     * Called repeatedly by the action's run. Before a scan it scans under backupLock and marks the
     * data ready. Later calls, and any call after startBackupSelf, queue apps for sending unless
     * the batch was already added to the session. Every branch returns true, as prepareBackupRun
     * does on all its paths.
     */
    @Override
    public boolean prepareData() {
        if (mSelfBackup) {
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            prepareBackupRun();

            finishBackup();
        } else if (scanFinished) {
            // The scan ran on the first call; later calls send the selected apps.
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            return prepareBackupRun();
        } else {
            // The scan holds both the monitor and the ReentrantLock of backupLock, and threads
            // waiting on the monitor are woken when it ends.
            synchronized (backupLock) {
                backupLock.tryLock();

                Logger.info(TAG, "[DM-PerfDebug]: start backing up " + name);

                startBackup();

                Logger.info(TAG, "[DM-PerfDebug]: end backing up " + name);

                backupLock.notifyAll();
                backupLock.unlock();

                // clear list, equals action over
                finishBackup();
                // The scan is the data: the start of the transfer may now send the selected apps.
                dataReady = true;
            }
        }

        return true;
    }

    /**
     * The action thread's per-item entry: on the sending phone (mode 0) the item has been sent,
     * on the receiving phone it has arrived.
     */
    @Override
    public boolean handleItem(ItemInfo item) {
        if (MigrationConfig.getInstance(mContext).getMode() == 0) {
            onSendComplete(item);
            return true;
        }
        return onItemReceived(item);
    }

    /**
     * Handles one arrived item by its type. It returns false only when the install helper is
     * missing, leaving the item unhandled; every other path, unknown types included, returns true.
     */
    public boolean onItemReceived(ItemInfo item) {
        boolean isFlymeInstalled = SystemUtils.isFlymeHelperInstalled(mContext);
        if (!isFlymeInstalled) {
            return false;
        }
        // Recomputed for each item; mode 1 needs install results, and onFinished uses the last
        // value to decide whether to unregister.
        isInstallReceiverNeeded =
                MigrationConfig.getInstance(mContext).getMode() == 1;

        // The install-result receiver is registered at most once. isReceiverRegistered is cleared
        // only in onFinished.
        if (SystemUtils.isApiAbove25() && isInstallReceiverNeeded) {
            if (!isReceiverRegistered) {
                // isApiAbove32 picks the overload that passes the RECEIVER_EXPORTED flag.
                if (SystemUtils.isApiAbove32()) {
                    mContext.registerReceiver(
                            installResultReceiver,
                            new IntentFilter("intent_action_install_app"),
                            Context.RECEIVER_EXPORTED);
                } else {
                    mContext.registerReceiver(
                            installResultReceiver, new IntentFilter("intent_action_install_app"));
                }

                isReceiverRegistered = true;
                // Only the status, the pair's second value, is used; onInstallResult matches it to
                // the oldest waiting app.
                installResults = installSubject.subscribe(result -> onInstallResult(result.second));
            }
        }

        switch (item.itemType) {
            // Apk item: installed through the helper, which waits for its result, then counted as
            // received.
            case 65793:
                Logger.info(TAG, "Receive app package = " + item.filePath);
                if (SystemUtils.isFlymeHelperInstalled(mContext)) {
                    installAppForSony(item);
                } else {
                    startRecoverImpl(item);
                }
                receivedCount++;

                break;
            // Launcher layout. Where isApiAbove29 holds and setup mode is off, it is copied to
            // cacheLauncherFile and a restore broadcast carries that path; on other API levels it
            // is copied to oldLauncherFile and broadcast. A failed copy is printed and the
            // broadcast still goes out.
            case 65795:
                Logger.warn(TAG, "Received launcher layout: " + item.filePath);
                if (SystemUtils.isApiAbove29()) {
                    boolean setupMode = MigrationConfig.getInstance(mContext).isEnabled();
                    if (!setupMode) {
                        Logger.info(TAG, " is not setup mode, just send broadcast now");
                        Intent setupLauncherIntent = new Intent("com.meizu.flyme.local.restore");
                        try {
                            Logger.info(TAG, " targetFilePath mCacheLauncherFile " + cacheLauncherFile);
                            strategy.copyFile(item.filePath, cacheLauncherFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        setupLauncherIntent.putExtra("restorepath", cacheLauncherFile);
                        mContext.sendBroadcast(setupLauncherIntent);
                    }
                } else {
                    String srcFullPath = item.filePath;
                    if (srcFullPath != null) {
                        try {
                            Logger.info(TAG, " targetFilePath mOldLauncherFile " + oldLauncherFile);
                            strategy.copyFile(item.filePath, oldLauncherFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Intent setupLauncherIntent = new Intent("com.meizu.flyme.local.restore");
                        setupLauncherIntent.putExtra("restorepath", oldLauncherFile);
                        mContext.sendBroadcast(setupLauncherIntent);
                    }
                }

                // Second step for the same API levels: in setup mode the file is copied and a
                // LauncherReceiver registered for the desktop-complete and restore-finished
                // actions; otherwise the thread waits for the launcher's restore.
                if (SystemUtils.isApiAbove29()) {
                    boolean setupMode = MigrationConfig.getInstance(mContext).isEnabled();
                    if (setupMode) {
                        String srcFullPath = item.filePath;
                        if (srcFullPath != null) {
                            try {
                                Logger.info(TAG, " targetFilePath mCacheLauncherFile " + cacheLauncherFile);
                                strategy.copyFile(item.filePath, cacheLauncherFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("com.meizu.setup.intent.desktop.complete");
                            filter.addAction("com.meizu.flyme.local.restore.finished");
                            if (SystemUtils.isApiAbove32()) {
                                mContext.registerReceiver(
                                        new LauncherReceiver(cacheLauncherFile),
                                        filter,
                                        Context.RECEIVER_EXPORTED);
                            } else {
                                mContext.registerReceiver(new LauncherReceiver(cacheLauncherFile), filter);
                            }
                        }
                    } else {
                        // Registered only for this wait and unregistered right after it.
                        if (SystemUtils.isApiAbove32()) {
                            mContext.registerReceiver(
                                    launcherRestoreReceiver,
                                    new IntentFilter("com.meizu.flyme.local.restore.finished"),
                                    Context.RECEIVER_EXPORTED);
                        } else {
                            mContext.registerReceiver(
                                    launcherRestoreReceiver,
                                    new IntentFilter("com.meizu.flyme.local.restore.finished"));
                        }
                        // The waiter is armed before the wait, so a release left over from an
                        // earlier item cannot end it early. The wait gives up after 10 s; the
                        // cache file is then deleted and the receiver removed either way.
                        waitLock.set();
                        waitLock.awaitTimeout(10 * 1000L);
                        Logger.info(TAG, " ITEM_TYPE_APP_LAUNCHER unlock");
                        waitLock.reset();
                        Logger.info(TAG, " delete " + cacheLauncherFile);
                        FileUtils.deleteFile(cacheLauncherFile);
                        mContext.unregisterReceiver(launcherRestoreReceiver);
                    }
                }
                // The layout counts as received only when the session has the launcher type
                // enabled.
                if (BackupSessionManager.getInstance(mContext).isTypeEnabled(item.itemType)) {
                    receivedCount++;
                }
                break;
            // App data is restored only when the install status or the package's presence allows
            // it.
            case 65794:
                Logger.warn(TAG, "Received data for package: " + item.filePath);
                restoreAppData(item);
                break;
            // External app data gets a folder fix-up where isApiAbove29 holds and is not counted.
            case 65797:
                Logger.info(TAG, " ITEM_TYPE_APP_SDCARD_DATA " + item);
                if (SystemUtils.isApiAbove29()) {
                    AppDataFiles.fixupAppDir(storageManager, new File(item.filePath), stopFlag);
                }
                break;
            // The data-select marker carries no content; it is only counted.
            case 65798:
                receivedCount++;

                break;
            default:
                Logger.warn(TAG, "Have nothing to do with this item: " + item.key + ", type = " + item.itemType);
        }
        return true;
    }

    /**
     * Undoes the receiving setup and resets copying: stops the layout observer, unregisters the
     * install receiver and disposes its subscription when they were set up, and clears copyingApps
     * under its monitor.
     */
    @Override
    protected void onFinished() {
        super.onFinished();
        if (null != launcherFileObserver) {
            launcherFileObserver.stopWatching();
        }
        if (SystemUtils.isApiAbove25() && isInstallReceiverNeeded) {
            if (installResultReceiver != null) {
                if (isReceiverRegistered) {
                    mContext.unregisterReceiver(installResultReceiver);
                    installResults.dispose();
                    isReceiverRegistered = false;
                }
            }
        }

        synchronized (copyingApps) {
            if (null != copyingApps && copyingApps.size() > 0) {
                copyingApps.clear();
            }
        }
    }

    /**
     * In status 1 and with update status 0, records each selected app and a selected launcher item
     * for the remote IMEI, so a later retransmission in status 2 can tell what was chosen. The
     * writes run on an io thread, and message 31 is sent when the stream completes.
     */
    @Override
    public void storeSelectedData() {
        super.storeSelectedData();
        int transferType = transferSettings.getStatus();
        boolean experienceMode = transferType == 1;

        int updateStatus = BackupSessionManager.getInstance(mContext).getUpdateStatus();

        if (items != null) {
            Logger.info(
                    TAG,
                    " storeSelectedActionDataToDb size "
                            + items.size()
                            + " update self app status "
                            + updateStatus);
        }

        if (experienceMode && null != items && items.size() > 0) {
            if (updateStatus == 0) {
                final String imei = MigrationConfig.getInstance(mContext).getRemoteImei();
                // Read once before the stream, so every app record gets the same data flag: 1 when
                // app data was selected, else 0.
                final boolean isAppDataSelect = isAppDataSelectEnabled();
                Observable.fromIterable(items)
                        .filter(
                                new Predicate<ScanItem>() {
                                    @Override
                                    public boolean test(ScanItem item) {
                                        if (item == null) {
                                            return false;
                                        }
                                        if (item instanceof AppInfo) {
                                            if (!item.selected) {

                                                return false;
                                            }

                                            return true;
                                        }

                                        // The data-select item is never stored; other non-app
                                        // items pass only when selected.
                                        if (item.itemType == 65798) {

                                            return false;
                                        }
                                        if (!item.selected) {
                                            return false;
                                        }

                                        return true;
                                    }
                                })
                        .map(
                                new Function<ScanItem, FileRecord>() {
                                    @Override
                                    public FileRecord apply(ScanItem t) {
                                        if (t instanceof AppInfo) {
                                            AppInfo info = (AppInfo) t;
                                            FileRecord item = new FileRecord();
                                            item.imei = imei;
                                            item.packageName = info.getPkgName();
                                            item.dataSelected = isAppDataSelect ? 1 : 0;
                                            return item;
                                        } else if (t.itemType == 65795) {
                                            FileRecord item = new FileRecord();
                                            item.imei = imei;
                                            item.packageName = "com.meizu.flyme.launcher";
                                            item.dataSelected = 0;
                                            return item;
                                        }

                                        return null;
                                    }
                                })
                        .doOnComplete(
                                new Action() {
                                    @Override
                                    public void run() {
                                        sendMessage(31, -1, -1, null);
                                    }
                                })
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                new Consumer<FileRecord>() {
                                    @Override
                                    public void accept(FileRecord senderApp) {
                                        Logger.info(
                                                TAG, " storeSelectedActionDataToDb insertSenderApp " + senderApp.packageName);
                                        senderAppDao.insertFileRecord(senderApp);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        Logger.info(TAG, " " + throwable);
                                    }
                                });
            }
        }
    }

    /**
     * Queues the chosen apps. It resets result tracking, then either starts the size-sorted cursor
     * walk (test mode, app data chosen, no self-update) or loops over the apps itself. It returns
     * true on all paths.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public boolean prepareBackupRun() {
        if (resultApps != null) {
            resultApps.clear();
        }
        if (null != appsByApkPath) {
            appsByApkPath.clear();
        }
        packageNames.clear();
        isDataSelectMode = sessionManager.getSession().isSelectMode();
        appDataSelect = isAppDataSelectEnabled();

        Logger.debug(
                TAG,
                "appDataSelect : " + appDataSelect + " mNeedSendUpdateApp = " + needSendUpdateApp.get());

        final int transferType = transferSettings.getStatus();
        // Sorted mode: apps with the most internal data go first, and triggerCopyingEvent sends
        // them one at a time, ending with the markers and the completion report.
        if (SystemUtils.isTestMode() && (appDataSelect && !needSendUpdateApp.get())) {
            if (items != null && items.size() > 0) {
                if (SystemUtils.isApiAbove23()) {
                    items.sort(sizeComparator);
                    Logger.info(TAG, " startBackupApp sort");
                }
            }
            triggerCopyingEvent(true);

            return true;
        }

        for (ScanItem actionItemInfo : items) {
            if (stopFlag.get()) {
                break;
            }

            // Launcher and data-select items are handled after the loop, not as apps.
            if (actionItemInfo.itemType == 65795
                    || actionItemInfo.itemType == 65798) {
                continue;
            }

            AppInfo appInfo = (AppInfo) actionItemInfo;

            if (!isValidToTrans(appInfo)) {
                continue;
            }

            // In status 1 only user-selected apps are sent; in status 2 isValidToTrans alone
            // decides.
            if (transferType == 1 && !actionItemInfo.selected) {
                continue;
            }
            final ArrayList<SessionItem> sendList = new ArrayList<>(1);
            try {

                // With role 0 the method returns after the first app that reaches here, skipping
                // the markers below; any other role moves on to the next app. The finally clause
                // queues the list in both cases and after a failure. With three valid apps, role 1
                // queues three batches and role 0 queues one.
                backupAppApk(appInfo, sendList);
                if (MigrationConfig.getInstance(mContext).getRole() != 0) {
                    continue;
                }
                Logger.info(
                        TAG,
                        "return, getTransferRole = "
                                + MigrationConfig.getInstance(mContext).getRole());
            } catch (final Exception e) {
                Logger.warn(TAG, "Failed to add app into share: " + e);
                e.printStackTrace();
                continue;
            } finally {
                sendBackupList(sendList);
            }
            return true;
        }

        // Reached only when the loop did not return: the marker goes when app data is chosen, the
        // layout only in test mode.
        if (appDataSelect) {
            Logger.info(TAG, " startBackupAppDataSelect ");
            sendAppDataSelect();
        }

        if (SystemUtils.isTestMode()) {
            sendLauncherBackup();
        }

        return true;
    }

    /**
     * Recomputes selectedCount and totalLength over items, first resetting each app's size to its
     * apk size. In status 2 an app counts when isValidToTrans passes, whatever its selected flag,
     * and non-app items never count; otherwise any selected item counts. Two selected apps of 10
     * and 30 MB give 2 and 40 MB. Message 23 goes out when notify is true.
     */
    @Override
    public void refreshSelection(boolean notify) {
        final int transferType = transferSettings.getStatus();
        boolean retransMode = transferType == 2;
        if (items != null) {
            totalLength = 0;
            selectedCount = 0;
            for (ScanItem actionItemInfo : items) {
                if (actionItemInfo instanceof AppInfo) {
                    AppInfo appInfo = (AppInfo) actionItemInfo;
                    appInfo.setSize(appInfo.getApkSize());
                }

                if (retransMode) {
                    if (actionItemInfo instanceof AppInfo) {
                        if (isValidToTrans((AppInfo) actionItemInfo)) {
                            selectedCount++;
                            totalLength += actionItemInfo.size;
                        }
                    }
                } else {
                    if (actionItemInfo.selected) {
                        selectedCount++;
                        totalLength += actionItemInfo.size;
                    }
                }
            }
            // A count of zero clears needRefresh.
            if (selectedCount == 0) {
                needRefresh = false;
            }
        }
        if (notify) {
            sendMessage(23, actionType, 1, null);
        }
    }

    /**
     * Queues setup on the action's handler thread: creates the backup folders, deletes leftover
     * layout files and saves the blacklist; a folder failure is logged and the rest still runs.
     */
    @Override
    public void startHandler() {
        super.startHandler();
        msgHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ensureDir(backupRootPath);
                            String actionPath = cacheRoot + ChannelUtils.getAppDataDownloadPath();
                            ensureDir(actionPath);
                        } catch (RuntimeException e) {
                            Logger.warn(TAG, "Failed to create dir: " + backupRootPath);
                        }
                        deleteTempFiles();
                        BlacklistManager.getInstance(mContext).save(blackList);
                    }
                });
    }

    /**
     * Computes the retransmission totals on a single worker thread. An app counts when
     * isValidToTrans passes, and every app adds its total size when its data is needed, else its
     * apk size. The base prepareRetransmission runs on completion, after both totals are final. A
     * null or empty list does nothing, not even the base call.
     */
    @Override
    public void prepareRetransmission() {
        if (items != null && items.size() > 0) {
            mReTransModeTotalLength = 0;
            mReTransModeSelectedCount = 0;
            Observable.fromIterable(items)
                    .observeOn(Schedulers.single())
                    .doOnComplete(
                            new Action() {
                                @Override
                                public void run() {
                                    Logger.info(
                                            TAG,
                                            " mReTransModeSelectedCount "
                                                    + mReTransModeSelectedCount
                                                    + " mReTransModeTotalLength "
                                                    + mReTransModeTotalLength);
                                    AppAction.super.prepareRetransmission();
                                }
                            })
                    .subscribe(
                            new Consumer<ScanItem>() {
                                @Override
                                public void accept(ScanItem item) {
                                    if (item instanceof AppInfo) {
                                        AppInfo senderApp = (AppInfo) item;
                                        if (isValidToTrans(senderApp)) {
                                            mReTransModeSelectedCount++;
                                        }
                                        if (isNeededToTransData(senderApp)) {

                                            mReTransModeTotalLength += senderApp.getTotalSize();
                                        } else {

                                            mReTransModeTotalLength += senderApp.getApkSize();
                                        }
                                    }
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    throwable.printStackTrace();
                                    Logger.info(TAG, throwable.toString());
                                }
                            });
        }
    }

    /**
     * Measures only the apk file, storing it as the apk size and adding it to the app's size.
     */
    public void computeSizeLegacy(AppInfo appInfo) {
        pendingTasks.getAndIncrement();

        final File file = new File(appInfo.getSourcePath());
        long size = FileUtils.getSize(file);
        appInfo.setApkSize(size);
        appInfo.addSize(size);
    }

    /**
     * Measures the apk file, then queries StorageStatsManager for the package on the primary
     * volume: the total becomes app bytes plus data bytes, the size is set to that total and the
     * internal size to the data bytes. A 40 MB app with 60 MB of data gives 100 MB total and 60 MB
     * internal. A failed query keeps the apk-only figures.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void computeSizeWithStats(AppInfo appInfo) {
        pendingTasks.getAndIncrement();

        StorageVolume primaryStorageVolume = storageManager.getPrimaryStorageVolume();
        UserHandle user = android.os.Process.myUserHandle();

        final File file = new File(appInfo.getSourcePath());
        long size = FileUtils.getSize(file);
        appInfo.setApkSize(size);
        appInfo.addSize(size);
        // A primary volume without a UUID maps to StorageManager.UUID_DEFAULT, the internal
        // storage default.
        UUID uuid =
                primaryStorageVolume.getUuid() == null
                        ? StorageManager.UUID_DEFAULT
                        : UUID.fromString(primaryStorageVolume.getUuid());
        Logger.info(TAG, " primaryStorageVolume " + primaryStorageVolume + " uuid " + uuid);
        try {
            StorageStats storageStats =
                    storageStatsManager.queryStatsForPackage(uuid, appInfo.getPkgName(), user);

            appInfo.setTotalSize(storageStats.getAppBytes() + storageStats.getDataBytes());
            appInfo.setSize(appInfo.getTotalSize());
            appInfo.setInternalSize(storageStats.getDataBytes());
            Logger.info(
                    TAG,
                    " total size "
                            + appInfo.getTotalSize()
                            + " internal size "
                            + appInfo.getInternalSize());
        } catch (PackageManager.NameNotFoundException | IOException e) {
            e.printStackTrace();
        }
        // Republishes the totals once per measured app.
        refreshSelection(true);

        // Reports scan complete when the last outstanding computation ends after the scan
        // finished; one that ends before leaves the report to addInstalledApps.
        int task = pendingTasks.decrementAndGet();
        if (task == 0 && scanFinished) {
            notifyScanComplete();
        }
    }

    /**
     * Saves the blacklist on the handler thread; without a handler it only logs.
     */
    public void updateBlackList() {
        if (msgHandler != null) {
            msgHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            BlacklistManager.getInstance(mContext).save(blackList);
                        }
                    });
        } else {
            Logger.warn(TAG, "error update black list because msgHandler is null");
        }
    }

    @Override
    public void onBackupComplete(int actionType) {
        if (SystemUtils.isTestMode() && appDataSelect && !needSendUpdateApp.get()) {
            Logger.info(
                    TAG,
                    "notifyBackUpComplete mWaitItemIndex = "
                            + waitItemIndex
                            + " list size = "
                            + items.size());
            // In the size-sorted copying mode, the batch is forwarded only after
            // triggerCopyingEvent has moved the cursor to the end. Integer.MAX_VALUE passes this
            // check, so early calls are dropped. actionType is always forwarded, whatever
            // argument came in.
            if (waitItemIndex >= items.size()) {
                Logger.info(TAG, "tiggerCopyingEvent, AppAction notify add batch complete");
                super.onBackupComplete(actionType);
            }
        } else {
            Logger.info(TAG, "AppAction notify add batch complete");
            super.onBackupComplete(actionType);
        }
    }

    /**
     * Sender-side result of one sent item. Apks are counted and, with status 200, confirmed in
     * resultApps. App data deletes its temp file and frees its place in the copying queue.
     * Launcher items count only while hasLauncherItem is true, and other types are ignored.
     */
    public void onSendComplete(ItemInfo item) {
        switch (item.itemType) {
            case 65793: {
                Logger.info(TAG, "onSendComplete ITEM_TYPE_APP");

                // For an apk item, filePath is the source path used as the key in backupAppApk.
                // The send is counted whatever its status. Only a 200 status (every byte went out)
                // records the app in resultApps.
                String apkPath = item.filePath;
                AppInfo appInfo = appsByApkPath.get(apkPath);
                if (apkPath != null) {
                    if (item.status == 200) {
                        if (appInfo != null) {
                            if (resultApps != null && !resultApps.contains(appInfo)) {
                                resultApps.add(appInfo);
                            }
                        }
                    }
                }
                sendCompleteCount++;
                break;
            }
            case 65794: {
                Logger.info(TAG, "onSendComplete ITEM_TYPE_APP_DATA");
                // Deletes the app's temporary data file under the external download path, using
                // the package taken from the key.
                String packageName = AppDataFiles.extractPackage(item.key);
                AppDataFiles.deleteAppTempFile(
                        StorageHelper.getExternalDirectory(mContext).getAbsolutePath() + ChannelUtils.getAppDataDownloadPath() + File.separator,
                        packageName);
                // deleteCopyingItem runs on the handler's looper; without a handler or looper
                // nothing is removed and the cursor does not move.
                if (msgHandler != null) {
                    final Looper looper = msgHandler.getLooper();
                    if (looper != null) {
                        Observable.just(item)
                                .subscribeOn(AndroidSchedulers.from(looper))
                                .subscribe(
                                        new Consumer<ItemInfo>() {
                                            @Override
                                            public void accept(ItemInfo itemInfo) {
                                                deleteCopyingItem(itemInfo);
                                            }
                                        });
                    }
                }
                break;
            }
            case 65795: {
                if (hasLauncherItem) {
                    sendCompleteCount++;
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares a self-update send: sets needSendUpdateApp, replaces items with this app's own
     * package through addAppInfo, which may reject it, republishes the totals and sets mSelfBackup
     * so the next prepareData sends it. If the lookup fails only the flag is set and the list is
     * left unchanged.
     */
    public void startBackupSelf(Context context) {
        needSendUpdateApp.set(true);
        try {
            PackageInfo packInfo =
                    packageManager.getPackageInfo(
                            context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }

            addAppInfo(packInfo, -1);
            refreshSelection(true);
            mSelfBackup = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overrides the value prepareBackupRun derived until the next prepareBackupRun recomputes it.
     */
    public void setAppDataSelected(boolean selected) {
        appDataSelect = selected;
    }

    /**
     * Puts the copying cursor back to the first item and empties the copying queue, as
     * startBackup does for a scanned list; used after startBackupSelf has replaced the list.
     */
    public void startCopying() {
        waitItemIndex = 0;
        synchronized (copyingApps) {
            copyingApps.clear();
        }
    }

    /**
     * Writes the same index into both the inherited current and status.
     */
    public void setCurrentIndex(int index) {
        current = index;
        status = index;
    }

    /**
     * Large means a total size above 2 GiB, 2147483648 bytes; the L suffix makes the product long,
     * since an int product would overflow. A null app is not large.
     */
    private boolean isLargeApp(AppInfo appInfo) {
        if (appInfo != null) {
            if (appInfo.getTotalSize() > 2 * 1024 * 1024 * 1024L) {
                return true;
            }
        }
        return false;
    }

    private void notifyScanComplete() {
        sendMessage(27, 1, -1, null);
    }

    /**
     * Hands one item to onBatchSession on the single scheduler, so it runs after the caller
     * returns; errors are printed and logged. Used for the marker and the layout.
     */
    private void sendTransferItem(final SessionItem transferItem) {
        if (null != transferItem) {
            Observable.just(transferItem)
                    .subscribeOn(Schedulers.single())
                    .subscribe(
                            new Consumer<SessionItem>() {
                                @Override
                                public void accept(SessionItem sessionItem) {
                                    onBatchSession(sessionItem);
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    throwable.printStackTrace();
                                    Logger.info(TAG, throwable.toString());
                                }
                            });
        }
    }

    /**
     * This action handles no batches; it always returns false.
     */
    @Override
    public boolean handleBatch(BatchInfo batchInfo) {
        return false;
    }

    /**
     * State 1 re-reads whether the launcher type is enabled; other states are ignored.
     */
    @Override
    protected void onSessionStatusChanged(int newState) {
        if (newState == 1) {
            refreshLauncherItem();
        }
    }

    /**
     * Returns the live list, which prepareBackupRun clears, not a copy.
     */
    public List<String> getPackageNames() {
        return packageNames;
    }
}
