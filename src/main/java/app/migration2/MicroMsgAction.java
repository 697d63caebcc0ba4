package app.migration2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.action.ActionStrategy;
import app.action.AppInfo;

import app.backup.AppAction;
import app.hotspot.WifiAssistantClient;

import app.migration.MigrationConfig;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;

import app.network.BackupSessionManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.AppDataFiles;
import app.util.ChannelUtils;
import app.util.FileUtils;
import app.util.InstallStatus;
import app.util.Logger;
import app.util.StorageHelper;
import app.util.SystemUtils;

/**
 * Migration action for the MM_PACKAGE app. On the sending side it scans the installed package and
 * its external folders, then queues the APK, the data and the folders. On the receiving side it
 * installs the APK and restores the data. It is linked to action 519.
 */
public class MicroMsgAction extends ActionBase {
    private static final String TAG = "MicroMsgAction";
    private static final String MM_PACKAGE = "com.tencent.mm";
    private BackupSessionManager backupSession = null;
    /**
     * 在Android O之后的版本通过广播接收MicroMsg的安装结果
     */
    public InstallResultReceiver installReceiver = new InstallResultReceiver();
    private int installStatus;
    private boolean useReceiver;
    private boolean receiverRegistered;
    private int installedCount;
    private int sentCount;
    @TargetApi(Build.VERSION_CODES.O)
    public MicroMsgAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        iconRes = R.drawable.action_micromsg;
        actionType = 523;
        name = context.getString(R.string.action_name_micromsg);
        labelRes = R.string.action_name_micromsg;
        dataReady = false;
        // Not expandable: isExpandable() leaves type 523 out.
        selected = false;
        needsConfirm = true;
        confirmMessage = context.getString(R.string.select_micromsg_prompt_msg);
        displayMode = 2;

        parentType = 519;
        strategy = new ActionStrategy();
        packageManager = this.context.getPackageManager();
        packageInstaller = new AppDataFiles.PackageInstallerHelper(this.context);
        backupSession = BackupSessionManager.getInstance(this.context);
        receiverRegistered = false;
        // storageStatsManager stays null before Oreo. computeSizeWithStats is only reached on O or
        // later with usage permission.
        if (SystemUtils.isOreoOrLater()) {
            storageStatsManager = (StorageStatsManager) this.context.getSystemService(Context.STORAGE_STATS_SERVICE);
        }
        storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
    }

    private PackageManager packageManager;

    @Override
    public void startHandler() {
        super.startHandler();
        // Read once at init so handleItemEvent and onCleanup agree on whether the install receiver
        // is in use. It is used only in mode 1.
        useReceiver = MigrationConfig.getInstance(context).getMode() == 1;
    }

    private AppDataFiles.PackageInstallerHelper packageInstaller;

    public void initItems() {
        items = new ArrayList<>();
        collectMicroMsgItem();
    }

    /**
     * 将微信APP的相关信息加入items列表中，已备后续操作
     */
    private void collectMicroMsgItem() {
        // If the package is not installed, items stays empty and sendMicroMsgBatch returns false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(MM_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            AppInfo microMsgAppInfo = new AppInfo(context);

            microMsgAppInfo.setAppInfo(packageInfo.applicationInfo);
            microMsgAppInfo.name = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            char firstLetter = microMsgAppInfo.firstLetterOf(microMsgAppInfo.name);
            microMsgAppInfo.firstLetter = Character.toUpperCase(firstLetter);
            microMsgAppInfo.setPkgName(packageInfo.applicationInfo.packageName);
            microMsgAppInfo.setDataDir(packageInfo.versionName);
            microMsgAppInfo.setCachePath(packageInfo.applicationInfo.dataDir);
            microMsgAppInfo.setSourcePath(packageInfo.applicationInfo.sourceDir);

            String pref = StorageHelper.getExternalDirectory(context).getAbsolutePath();
            // When either this device or the peer's protocol is above API 29, the legacy folder is
            // left out, but the other folders are still checked.
            if (SystemUtils.isApiAbove29() || SystemUtils.isSdkAbove29(MigrationConfig.getInstance(context).getProtocolVersion())) {
                Logger.debug(TAG, " don't send path /tencent/MicroMsg");
            } else {
                // A folder is queued only when it is not empty. The item types 133891 and 133892
                // must match the cases in handleItemEvent.
                if (!FileUtils.isEmptyDir(new File(pref + "/tencent/MicroMsg"))) {
                    microMsgAppInfo.addItem("/tencent/MicroMsg", 133891, stopFlag);
                }
            }
            if (!FileUtils.isEmptyDir(new File(pref + "/Android/data/com.tencent.mm"))) {
                microMsgAppInfo.addItem("/Android/data/com.tencent.mm", 133892, stopFlag);
            }

            String picturePath = pref + "/Pictures/WeiXin";
            if (!FileUtils.isEmptyDir(new File(picturePath))) {
                microMsgAppInfo.addItem("/Pictures/WeiXin", 133892, stopFlag);
            }

            String downLoadPath = pref + "/Download/WeiXin";
            if (!FileUtils.isEmptyDir(new File(downLoadPath))) {
                microMsgAppInfo.addItem("/Download/WeiXin", 133892, stopFlag);
            }

            //Check see if we have USAGE PERMISSION or not
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Without stats, the size is the APK length plus the queued folders.
                setSizeFromApk(microMsgAppInfo);
            } else {
                boolean hasUsagePermission = context.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
                if (hasUsagePermission) {
                    computeSizeWithStats(microMsgAppInfo);
                } else {
                    setSizeFromApk(microMsgAppInfo);
                }
            }
            // This single AppInfo is what sendMicroMsgBatch and startTransfer read back as
            // items.get(0).
            addItem(microMsgAppInfo, true);
        }
    }

    private StorageStatsManager storageStatsManager;
    private StorageManager storageManager;


    /**
     * 发送微信相关数据的流程包括：
     * 1、将微信APK加入列表 2、检查剩余空间，不足时只发送APK 3、将微信的data信息加入列表
     * 4、将微信的附加目录加入列表 5、执行addSessionItems(sessionItemList)，准备发送
     */
    @TargetApi(Build.VERSION_CODES.O)
    private boolean sendMicroMsgBatch() {
        int count = items.size();
        if (count <= 0) {
            Logger.debug(TAG, "mItemInfoList is 0, then return");
            return false;
        }

        // Order of items: APK first, then app data, then the external folders.
        ArrayList<TransferTask.SessionItem> sessionItemList = new ArrayList<>(1);

        AppInfo appInfo = (AppInfo) items.get(0);
        TransferTask.SessionItem mainItem = new TransferTask.SessionItem(appInfo.getSourcePath(),
                                                                         "/Download/DataMigration" + File.separator + "apk" + File.separator + appInfo.getPkgName(),
                                                                         133889, true);
        mainItem.setSelected(true);
        sessionItemList.add(mainItem);

        long availableSize = StorageHelper.getAvailableSize(context);
        // 估算大小为内部数据大小减去2GB
        long microMsgGuessSize = appInfo.getInternalSize() + -2147483648L;

        Logger.debug(TAG, " microMsgGuessSize " + microMsgGuessSize + " availableSize " + availableSize);
        // When the data is too large, only the APK item is queued. The app name is recorded on
        // action 257, and the method returns false.
        if (microMsgGuessSize > availableSize) {
            Logger.debug(TAG, appInfo.getName() + " data is too large!");
            addErrorItem(appInfo.getName());
            sendSessionList(sessionItemList);
            sendMessage(33, 1, -1, R.string.migration_transfer_partial_data);
            return false;
        }
        // Selection and totalLength must be set before the data item is built.
        refreshSelection(true);

        TransferTask.SessionItem dataItem;
        // The data is sent raw when the peer copies directly, and packed with strategy otherwise.
        // restoreData makes the same choice when unpacking.
        if (backupSession.getPeerInfo().supportsDirectCopy()) {
            dataItem = AppDataFiles.sendAppToRemote(context, appInfo, 133890);
        } else {
            dataItem = AppDataFiles.backupAppToRemote(context, appInfo, 133890, strategy);
        }

        // If building the data item fails, nothing is queued, not even the APK.
        if (dataItem == null) {
            Logger.warn(TAG, "The element is null.");
            sessionItemList.clear();
            return false;
        }
        dataItem.setSelected(true);
        sessionItemList.add(dataItem);

        ArrayList<AppInfo.AppEntry> appEntries = appInfo.getItems();
        for (int index = 0; index < appEntries.size(); index++) {
            AppInfo.AppEntry entry = appEntries.get(index);
            // Folder items are read from cacheRoot under the entry name and sent as tar
            // streams with that name as destination.
            String path = cacheRoot + entry.name;
            TransferTask.SessionItem item = new TransferTask.SessionItem(path, entry.name, entry.type, true);
            item.setContentType(ItemInfo.FOLDER_MIME);
            item.setSelected(true);
            sessionItemList.add(item);
        }

        if (sessionItemList.size() > 0) {
            sendSessionList(sessionItemList);
        }

        return true;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // Same condition as the registration in handleItemEvent. The registered flag prevents
        // unregistering a receiver that was never registered, which Android rejects with an
        // exception.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            if (useReceiver && installReceiver != null) {
                if (receiverRegistered) {
                    context.unregisterReceiver(installReceiver);
                    receiverRegistered = false;
                }
            }
        }
    }

    @Override
    public void refreshSelection(boolean notify) {
        // In status 2 the selection is forced to the single AppInfo and totalLength is taken from
        // it, so getProgress has a denominator.
        if (data.getStatus() == 2) {
            if (items != null) {
                selectedCount = 0;
                totalLength = 0L;
                AppInfo appData = (AppInfo) items.get(0);
                if (appData != null) {
                    totalLength = appData.getTotalSize();
                    appData.selected = true;
                    selectedCount++;
                }
                if (selectedCount == 0) {
                    selected = false;
                }
            }
            if (notify) {
                sendMessage(23, actionType, 1, null);
            }
        } else {
            super.refreshSelection(notify);
        }
    }

    private void setSizeFromApk(AppInfo microMsgAppInfo) {
        File apkFile = new File(microMsgAppInfo.getSourcePath());
        // File.length returns 0 when the APK is missing, so the size falls back to the folders
        // only.
        long size = apkFile.length();
        microMsgAppInfo.setSize(size + microMsgAppInfo.computeItemsSize());
    }

    @Override
    public boolean prepareData() {
        // The first call only scans and reports. Later calls send the batch unless it was already
        // added.
        if (!dataReady) {
            initItems();
            dataReady = true;
            onBackupComplete(actionType);
        } else {
            if (isBatchAddComplete()) {
                Logger.debug(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            return sendMicroMsgBatch();
        }
        return true;
    }

    public void onItemReceived(ItemInfo item) {
    }

    @Override
    public boolean handleItem(ItemInfo info) {
        // Outside test mode no received item is handled here.
        if (!SystemUtils.isTestMode()) {
            return false;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            if (useReceiver) {
                if (!receiverRegistered) {
                    // Above API 32 the export flag is passed explicitly, so broadcasts from
                    // outside the process can reach the receiver.
                    if (SystemUtils.isApiAbove32()) {
                        context.registerReceiver(installReceiver, new IntentFilter("intent_action_install_micromsg"), Context.RECEIVER_EXPORTED);
                    } else
                        context.registerReceiver(installReceiver, new IntentFilter("intent_action_install_micromsg"));
                    // Set once, so later items do not register the receiver again.
                    receiverRegistered = true;
                }
            }
        }
        switch (info.itemType) {
            case 133892:
            case 133891:
                 // Folder items are restored only on API 29 or later. Below that, this case does
                 // nothing.
                 if (SystemUtils.isApiAbove29()) {
                     Logger.debug(TAG, " ITEM_TYPE_MICROMSG_SDCARD_DATA or ITEM_TYPE_MICROMSG_FILE " + info);
                     AppDataFiles.fixupAppDir(storageManager, new File(info.filePath), stopFlag);
                 }
                break;

            case 133889:
                Logger.debug(TAG, "Receive app package = " + info.filePath);
                installApp(info);
                // This counts received APK items, whatever the install result.
                installedCount++;
                break;
            case 133890:
                Logger.warn(TAG, "Received data for package: " + info.filePath);
                restoreData(info);
                break;
        }
        return true;
    }

    /**
     * 恢复微信数据
     */
    private void restoreData(ItemInfo info) {
        ApplicationInfo microMsgAppInfo = null;
        try {
            microMsgAppInfo = context.getPackageManager().getApplicationInfo(MM_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, e.toString());
        }
        // 恢复数据前需确认微信已安装
        boolean apkInstalled;
        // Above API 25, an app already present counts as installed. Otherwise only a recorded
        // success or an already-installed status does.
        if (SystemUtils.isApiAbove25()) {
            apkInstalled = installStatus == 0 || microMsgAppInfo != null;
        } else {
            apkInstalled = installStatus == InstallStatus.SUCCEEDED ||
                    installStatus == InstallStatus.ALREADY_INSTALLED;
        }
        Logger.info("Try to restore data for app: " + info.fileName
             + " apkInstalled " + apkInstalled + " microAppInfo " + microMsgAppInfo);

        String dir;
        if (apkInstalled) {
            Logger.info("---restore data = " + info.filePath);
            PackageManager pm = context.getPackageManager();
            // finally deletes whatever dir holds: the received path itself on direct copy, or the
            // temp dir after unpacking. It stays empty only if createTempDir throws.
            dir = "";
            try {
                if (backupSession.getPeerInfo().supportsDirectCopy()) {
                    dir = info.filePath;
                } else {
                    dir = AppDataFiles.createTempDir(context);
                    strategy.unpack(info.filePath, dir);
                    FileUtils.deleteFile(info.filePath);
                    if (stopFlag.get()) {
                        Logger.debug(TAG, "Do not need backup the data.");
                    }
                }
                // The data dir is looked up again so the copy targets the installed package's
                // location.
                ApplicationInfo pi = pm.getApplicationInfo(MM_PACKAGE, 0);
                AppDataFiles.copyData(context, dir, pi.dataDir);
            } catch (Exception e) {
                Logger.error("MicroMsgAction", "copyData exception ", e);
                e.printStackTrace();
            } finally {
                if (!TextUtils.isEmpty(dir))
                    FileUtils.deleteFile(dir);
            }
        } else {
            Logger.warn(TAG, "App is not restored as expected, please check the isntall result before restore data status = " + installStatus);
        }
    }

    /**
     * 安装APP
     */
    private void installApp(ItemInfo info) {
        String installPkg = info.filePath;
        Logger.debug(TAG, "Start recover app: " + installPkg);
        try {
            File apkFile = new File(installPkg);
            if (apkFile.exists()) {
                // A null result means the file is not a readable archive. The file is then left in
                // place.
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (packageInfo == null) {
                    Logger.warn(TAG, "Can't get the package information form file " + apkFile);
                    return;
                }
                // Once parsed, the APK file is deleted whether or not an install was started.
                if (AppDataFiles.shouldInstall(context, packageInfo.packageName)) {
                    WifiAssistantClient.getInstance(context).installApp(installPkg);
                }
                Logger.debug(TAG, " mInstallStatus " + installStatus);
                apkFile.delete();
            } else {
                Logger.debug(TAG, "apk file " + installPkg + "is not found, install failed");
            }
        } catch (Exception e) {
            Logger.error(TAG, "tryToInstallApp", e);
        }
    }

    /**
     * 获取安装已安装的APP的数量
     */
    public int getInstalledCount() {
        return installedCount;
    }

    @Override
    public int getUiPercent() {
        return FileUtils.getPercent(bytesDone, totalLength, 0);
    }

    /**
     * Compute the size of the app with StorageStatsManager
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void computeSizeWithStats(AppInfo info) {
        StorageVolume volume = storageManager.getPrimaryStorageVolume();
        UserHandle handle = android.os.Process.myUserHandle();

        File apkFile = new File(info.getSourcePath());
        info.setApkSize(apkFile.length());

        String uuidStr = volume.getUuid();
        // A null UUID means the primary internal volume, which the stats query addresses as
        // UUID_DEFAULT.
        UUID uuid = StorageManager.UUID_DEFAULT;
        if (uuidStr != null)
            uuid = UUID.fromString(uuidStr);
        Logger.debug(TAG, " primaryStorageVolume " + volume + " uuid " + uuid);
        try {
            StorageStats stats = storageStatsManager.queryStatsForPackage(uuid, info.getPkgName(), handle);
            // 从data大小中减去外部目录的大小
            long extraDataLength = info.computeItemsSize();
            long internalSize;
            // The folders are subtracted only while the result stays positive. Example: data 5,000
            // with folders 1,200 gives 3,800. Data 800 with folders 1,200 stays 800.
            if (stats.getDataBytes() > extraDataLength) {
                internalSize = stats.getDataBytes() - extraDataLength;
            } else {
                internalSize = stats.getDataBytes();
            }
            Logger.debug(TAG, " internalSize " + internalSize + ", getDataBytes = " + stats.getDataBytes() + " getExtraDataLength = " + extraDataLength);
            // The total counts app bytes plus all data bytes. The internal size is kept separately
            // for the free-space estimate.
            info.setTotalSize(stats.getAppBytes() + stats.getDataBytes());
            info.setSize(info.getTotalSize());
            info.setInternalSize(internalSize);
            Logger.debug(TAG, " size " + info.size + " internal size " + info.getInternalSize());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "MicroMsg appinfo " + info + " size " + info.size + " internal size " + info.getInternalSize());
        sendMessage(23, actionType, 2, null);
        sendMessage(27, 1, -1, null);
    }

    @Override
    public boolean handleBatch(BatchInfo task) {
        switch (task.actionType) {
            case 133889:
                sentCount++;
                break;
            case 133890:
                // After the data item is sent, the temp files under this channel's folder are
                // removed.
                String destFile = cacheRoot + ChannelUtils.getAppDataDownloadPath() + File.separator;
                SystemUtils.isApiAbove29();
                AppDataFiles.deleteAppTempFile(destFile, MM_PACKAGE);
                break;
            default:
                break;
        }
        return true;
    }
    @Override
    public boolean acceptsAnyBatch() {
        // This action never claims batch events.
        return false;
    }

    private void addErrorItem(String name) {
        // The name is added to action 257's package list, and only when that action and its list
        // exist.
        AppAction headAction = (AppAction) data.findActionByType(257);
        if (headAction != null) {
            List<String> itemNameList = headAction.getPackageNames();
            if (itemNameList != null) {
                itemNameList.add(name);
            }
        }
    }
}
