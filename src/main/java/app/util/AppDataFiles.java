/*
 * Helpers that move app data during migration. copyData asks a package manager reached by
 * reflection to copy an app's data into a local folder. backupAppToRemote zips that folder for a
 * backup location, and sendAppToRemote sends it as a tar stream; each wraps the result in a
 * TransferTask.SessionItem. Other helpers build temp paths, check whether packages are installed
 * or may be sent, run StorageManager's fixupAppDir over a directory tree, and delete packages.
 * PackageInstallerHelper makes the asynchronous delete blocking by pairing deletePackage with a
 * CountDownWaiter that the delete callback clears.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.fm.datamigration.sony.data.ActionBase;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.action.ActionStrategy;
import app.action.AppInfo;
import app.migration.MigrationConfig;
import app.migration.task.TransferTask;
import installer.FlymeInstallerService;
import pm.PackageDeleteObserver;

public class AppDataFiles {
    /**
     * Joins dir and path with no separator between them, so one of the two must supply it. The
     * time the delete takes is logged in milliseconds.
     */
    public static void deleteAppTempFile(String dir, String path){
        String tmpFilePaths = dir + path;
        Logger.info("AppUtils", "DMRCrash deleteAppTempFile : " + tmpFilePaths );
        long start = System.currentTimeMillis();
        FileUtils.deleteFile(tmpFilePaths);
        long interval = System.currentTimeMillis() - start;
        Logger.info("AppUtils", "DMRCrash deleteAppTempFile : " + tmpFilePaths + " interval " + interval);
    }
    /**
     * Built on StorageHelper's cached external directory, so it follows the storage seen at class
     * load or at the last refreshStorageInfo call; a root of /sdcard gives /sdcard/backupTmp.
     */
    public static String getBackupTmpPath(Context context){
        String sdpath = StorageHelper.getExternalDirectory(context).getAbsolutePath() + File.separator;
        Logger.info("AppUtils", "storagePath = " + sdpath);
        return sdpath + "backupTmp";
    }
    private static boolean isNullOrEmpty(String string) {
        return null == string || "".equals(string);
    }

    /**
     * Returns true (blocked) for a null or empty name and for apps whose recorded installer is one
     * specific package. This app's own package is never blocked, and every other name is allowed.
     */
    public static boolean isBlockedSendApkForSony(PackageManager pm, String appPackageName) {
        Logger.info("AppUtils", "isBlockedSendApkForSony appPackageName: "+ appPackageName);
        if (!isNullOrEmpty(appPackageName)) {
            if("com.fm.datamigration.sony".equals(appPackageName)) {
                return false;
            } else if("com.sonyericsson.updatecenter".equals(pm.getInstallerPackageName(appPackageName))) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the local folder from cacheRoot, the download path for this device's API level and
     * the package name, then copies the app's data into it. It zips the folder to the same path
     * plus .zip, removes the unzipped folder and returns a session item for the zip. The remote
     * folder follows the peer's protocol version from MigrationConfig, so the two sides can
     * differ. Failures are only printed, and the result is null when one happens before the item
     * is built.
     */
    public static TransferTask.SessionItem backupAppToRemote(Context context, AppInfo appInfo, int moduleId, ActionStrategy actionStrategy) {
        TransferTask.SessionItem sessionItem = null;
        String destLocalPath = ChannelUtils.getAppDataDownloadPath();
        destLocalPath = destLocalPath + File.separator + appInfo.getPkgName();
        destLocalPath = ActionBase.cacheRoot + destLocalPath;
        String remotePath ;
        if(SystemUtils.isSdkAbove29(MigrationConfig.getInstance(context).getProtocolVersion())){
            remotePath = "/Download/DataMigration/AppData";
        }else{
            remotePath = "/backup/DataMigration/AppData";
        }
        try {
            FileUtils.createDir(destLocalPath);
            Logger.log("AppUtils", "Transfer data from:"+ appInfo.getCachePath() + ", to: "+ destLocalPath);
            AppDataFiles.copyData(context, appInfo.getCachePath(), destLocalPath);
            String destZipPath  = AppDataFiles.appendZipSuffix(destLocalPath);
            actionStrategy.prepareZip(destLocalPath, destZipPath);
            // The zip is what gets sent, so the raw copy is deleted and destLocalPath is pointed
            // at the zip for the session item.
            FileUtils.deleteFile(destLocalPath);
            destLocalPath = destZipPath;
            Logger.info("AppUtils", "send to remote dir : " + remotePath);
            sessionItem = new TransferTask.SessionItem(destLocalPath, remotePath, moduleId, true);
            // The recorded size is the APK file length plus the zip length plus computeItemsSize,
            // e.g. 20 MB + 5 MB + 1 MB gives 26 MB. If this line throws, the session item already
            // built is still returned.
            long backupSize = new File(appInfo.getSourcePath()).length() + new File(destZipPath).length() + appInfo.computeItemsSize();
            appInfo.setSize(backupSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionItem;
    }
    /**
     * Unlike backupAppToRemote, nothing is zipped and the remote folder does not depend on
     * version. Data goes into a subfolder named after the package, so com.example lands in
     * .../AppData/com.example/com.example locally. The outer folder is what the item sends, tagged
     * with a tar stream content type. Failures are printed and give null.
     */
    public static TransferTask.SessionItem sendAppToRemote(Context context, AppInfo appInfo, int moduleId){
        TransferTask.SessionItem sessionItem = null;
        String appCachePath = ChannelUtils.getAppDataCachePath();
        String destLocalPath = appCachePath + File.separator + appInfo.getPkgName();
        destLocalPath = ActionBase.cacheRoot + destLocalPath;
        String remotePath = "/Android/data/com.fm.datamigration.sony/cache/DataMigration" + File.separator + "AppData" + File.separator + appInfo.getPkgName();
        try {
            FileUtils.createDir(destLocalPath);
            Logger.info("AppUtils", "Transfer data from:"+ appInfo.getCachePath() + ", to: "+ destLocalPath);
            String destDataPath = destLocalPath + File.separator + appInfo.getPkgName();
            AppDataFiles.copyData(context, appInfo.getCachePath(), destDataPath);
            Logger.info("AppUtils", "send to remote dir targetPath : " + remotePath);
            sessionItem = new TransferTask.SessionItem(destLocalPath, remotePath, moduleId, true);
            sessionItem.setContentType("meizu_stream/tar");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionItem;
    }

    /**
     * Calls a static getInstance(Context) on a package manager class by reflection, then calls
     * backupData(source, dest) on the instance. When no instance is found it logs and returns
     * without copying. The call's result is only logged, so callers get no success signal.
     */
    public static void copyData(Context context, String sourcePath, String destPath){
        Logger.info("AppUtils", "DMRCrash copyData  srcFile = " + sourcePath + ",  destFile = " + destPath);
        long start = System.currentTimeMillis();
        final String CLASS_NAME = "android.content.pm.FlymePackageManager";
        Object managerObject = ReflectUtils.invokeStatic(CLASS_NAME, "getInstance",
                new Class[]{Context.class}, context);
        if(managerObject == null){
            Logger.info("AppUtils", "Can't find FlymePackageManager");
            return;
        }
        Object ret = ReflectUtils.invokeMethod(managerObject, "backupData",
                new Class[]{String.class, String.class}, sourcePath, destPath);
        long interval = System.currentTimeMillis() - start;
        Logger.info("AppUtils", "DMRCrash Copy complete. destFile = " + destPath + " result " + ret + " interval " + interval);
    }

    public static String appendZipSuffix(String path) {
        return path + ".zip";
    }

    public static String stripZipSuffix(String zipName) {
        // Drops exactly the last four characters when the name ends in .zip, so a.zip gives a and
        // a.tar comes back unchanged; only one suffix goes, so b.zip.zip gives b.zip.
        return zipName.endsWith(".zip") ? zipName.substring(0, zipName.length() - 4) : zipName;
    }
    /**
     * The package name an item key stands for: its last path segment without a trailing ".zip",
     * so "/x/AppData/com.example.zip" gives "com.example". A null key gives "".
     */
    public static String extractPackage(String key) {
        if (key == null) {
            return "";
        }
        return stripZipSuffix(new File(key).getName());
    }

    /**
     * Creates a new, empty folder under getBackupTmpPath and returns its path.
     */
    public static String createTempDir(Context context) {
        File dir = new File(getBackupTmpPath(context), UUID.randomUUID().toString());
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * A received package is installed only when it is not installed yet.
     */
    public static boolean shouldInstall(Context context, String pkgName) {
        return !TextUtils.isEmpty(pkgName) && !isPackageInstalled(context, pkgName);
    }

    public static int getFormatVersion() {
        return 1;
    }
    /**
     * Scans every installed package (flags 0) in turn and returns the match's versionCode. Returns
     * -1 for an empty name or a package that is not installed.
     */
    public static int getVersionCode(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);// 获取所有安装包的信息
        Iterator<PackageInfo> iterator = infos.iterator();
        while (iterator.hasNext()) {
            PackageInfo info = iterator.next();
            if (pkgName.equals(info.packageName)) {
                versionCode = info.versionCode;
                break;
            }
        }
        return versionCode;
    }

    /**
     * Walks the tree depth first and calls StorageManager's reflected fixupAppDir on a directory
     * only after its subdirectories, so the deepest folders come first. The stop flag is checked
     * on entry and before each child. Once it is set, no further child is entered, and a folder
     * still looping over its children returns without its own call.
     */
    public static void fixupAppDir(StorageManager sm, File dir, AtomicBoolean stop) {
        if (stop.get()){
            Logger.info("AppUtils", "fixupAppDir stop");
            return;
        }
        if (null == dir || null == sm || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        final File[] files = dir.listFiles();
        // listFiles gives null when the folder cannot be read; then only the folder itself is
        // fixed up.
        if(files != null && files.length > 0){
            for (File file : files) {
                if(stop.get()){
                    Logger.info("AppUtils", "fixupAppDir dir sub stop");
                    return;
                }
                if(file.isDirectory()){
                    fixupAppDir(sm, file, stop);
                }
            }
        }
        ReflectUtils.invokeMethod(sm,"fixupAppDir",new Class[]{File.class},dir);
        Logger.info("AppUtils", "fixupAppDir dir = " + dir.getAbsolutePath());
    }


    /**
     * Same linear scan as getVersionCode; a null or empty name is never reported as installed.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);// 获取所有安装包的信息
        Iterator<PackageInfo> localIterator = infos.iterator();
        while (localIterator.hasNext()) {
            PackageInfo info = localIterator.next();
            if (pkgName.equals(info.packageName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * The waiter is armed before each request, and onPackageDeleted stores the code and clears the
     * waiter to wake the caller. The returnCode field and the waiter are shared, so one instance
     * handles one delete at a time.
     */
    public static class PackageInstallerHelper extends PackageDeleteObserver.Stub {
        private Context context;
        private CountDownWaiter waiter;
        private int returnCode;

        public PackageInstallerHelper(Context context) {
            this.context = context;
            waiter = new CountDownWaiter();
        }

        @Override
        public void onPackageDeleted(String pkg, int returnCode) {
            Logger.info("AppUtils", "package = " + pkg + " deleted , returnCode = " + returnCode);
            this.returnCode = returnCode;
            // Clearing the waiter is the signal that releases deletePackageBlocking.
            waiter.reset();
        }

        public int deletePackageBlocking(String packageName) {
            Logger.info("AppUtils", "try to delete package " + packageName);
            int ret;
            // Armed before the request so that an early callback is not lost: the callback clears
            // the flag, and await then returns at once.
            waiter.set();
            try {
                AppDataFiles.deletePackage(context, packageName, this);
                // Below O the wait is capped at 5000 ms. If it times out, ret is the previous
                // returnCode, which is 0 on an instance's first call. On O and later the wait has
                // no limit.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    waiter.awaitTimeout(5000L);
                }else{
                    waiter.await();
                }
                ret = returnCode;
            } finally {
                // Disarms the waiter even after an exception, so the next call starts clear.
                waiter.reset();
            }
            return ret;
        }
    }

    /**
     * Below O, invokes PackageManager.deletePackage(String, observer, int) by reflection with
     * flags 0; a reflection error is reported to the observer as a failure. On O and later, binds
     * the installer service and requests deletion once connected; a failed bind or request is
     * reported to the observer the same way.
     */
    public static void deletePackage(final Context context, final String pkgName, PackageDeleteObserver observer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.info("AppUtils", "deletePackage use package manager interface");
            try {
                PackageManager mPackageManager = context.getPackageManager();
                Class<?> mDeletePackageParameterTypes[] = new Class<?>[]{String.class, PackageDeleteObserver.class, Integer.TYPE};
                Method mDeletePackage = mPackageManager.getClass()
                        .getMethod("deletePackage", mDeletePackageParameterTypes);
                mDeletePackage.invoke(mPackageManager, pkgName, observer, 0);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                reportDeleteFailed(observer, pkgName);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                reportDeleteFailed(observer, pkgName);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                reportDeleteFailed(observer, pkgName);
            }
        } else {
            Logger.info("AppUtils", "deletePackage use bind service");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.packageinstaller", "com.meizu.FlymeInstallerService"));
            boolean bound = context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Logger.info("AppUtils", "onServiceConnected");
                    FlymeInstallerService installerService = FlymeInstallerService.Stub.asInterface(iBinder);
                    if (installerService != null) {
                        try {
                            installerService.deletePackage(pkgName, observer, 2, 0);
                        } catch (RemoteException e) {
                            Logger.info("AppUtils", e.toString());
                            reportDeleteFailed(observer, pkgName);
                        }
                    }
                    // Unbinds right after issuing the request, so each delete makes its own
                    // binding; the outcome still arrives through the observer.
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Logger.info("AppUtils", "onServiceDisconnected");
                }
            }, Context.BIND_AUTO_CREATE);
            if (!bound) {
                reportDeleteFailed(observer, pkgName);
            }
        }
    }

    /** Tells the observer that the request failed (-1, the platform's DELETE_FAILED_INTERNAL_ERROR). */
    private static void reportDeleteFailed(PackageDeleteObserver observer, String pkgName) {
        try {
            observer.onPackageDeleted(pkgName, -1);
        } catch (RemoteException e) {
            Logger.info("AppUtils", e.toString());
        }
    }

    /**
     * Row of the app-data title item (itemType 65798) in the app detail list: the list's first
     * row, with the app-data rows after it. Only the test-mode path of the detail screen reads it.
     */
    public static int getTitlePosition() {
        return 0;
    }

    /** Row whose name dims with the app-data selection: the title row itself. */
    public static int getAppItemPosition() {
        return getTitlePosition();
    }
}
