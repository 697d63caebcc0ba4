/*
 * Answers storage questions: free space on external storage, whether a protect-file database holds
 * rows, and whether a directory is one of the platform's standard ones. The external storage state
 * and directory are read once when the class loads and kept in static fields. isMounted,
 * getAvailableSize and getExternalDirectory use those copies until refreshStorageInfo reads them
 * again.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.UUID;

import softbox.SoftBoxAction;

public class StorageHelper {
    private static  String storageState = Environment.getExternalStorageState();
    private static  File externalDir = Environment.getExternalStorageDirectory();

    @TargetApi(Build.VERSION_CODES.O)
    public static long getAvailableSize(Context context) {
        if (!isMounted()) {
            Logger.warn("EnvironmentUtil", "state is not Environment.MEDIA_MOUNTED");
            return -1;
        }
        if (SystemUtils.isOreoOrLater()) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            return StorageHelper.getAllocatableBytes(sm, sm.getPrimaryStorageVolume());
        }
        long availableSize = -1l;
        try {
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // 获取单个数据块的大小
            long singleBlockSize = sf.getBlockSizeLong();
            //获取空闲的数据块的数量
            long freeBlocks = sf.getAvailableBlocksLong();

            freeBlocks -= 4L;  // leave four blocks in reserve
            availableSize = freeBlocks * singleBlockSize;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("EnvironmentUtil", "getAllAvailableSize : ", e);
        }
        return availableSize;
    }
    @TargetApi(Build.VERSION_CODES.O)
    private static long getAllocatableBytes(StorageManager sm, StorageVolume volume) {
        if (sm == null || volume == null) {
            Logger.warn("EnvironmentUtil", "storageStatsManager " + sm +
                    " volume " + volume);
            return -1;
        }

        long allocatableBytes = -1;
        try {
            String uuidStr = volume.getUuid();
            Logger.info("EnvironmentUtil", " volume " + volume + " uuid " + volume.getUuid());
            UUID uuid = StorageManager.UUID_DEFAULT;
            if(uuidStr != null){
                uuid = UUID.fromString(uuidStr);
            }
            allocatableBytes = sm.getAllocatableBytes(uuid);
            Logger.info("EnvironmentUtil", " uuid " + uuid + " allocatableBytes " + allocatableBytes);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("EnvironmentUtil", e.toString());
        }
        return allocatableBytes;
    }
    /**
     * True only when the database file exists and its protect_file table has at least one row;
     * errors opening or querying it give false.
     */
    public static boolean hasProtectFileDb(){
        if (new File(SoftBoxAction.PROTECT_DB_PATH).exists()) {
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(SoftBoxAction.PROTECT_DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db
                        .query("protect_file", new String[]{"_id"}, null,
                                null, null, null, null, null);
                int count = cursor.getCount();
                cursor.close();
                db.close();
                if (count > 0) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Passes only the directory's name, not its path, to Environment.isStandardDirectory through
     * reflection, so Download and /x/Download get the same answer. A null file, a non-directory or
     * a null reflection result gives false.
     */
    public static boolean isStandardDirectory(File file){
        boolean  isStandardDirectory = false;
        if(null != file && file.isDirectory()){
            final String CLASS_NAME = "android.os.Environment";
            final String methodName = "isStandardDirectory";
            Object obj = ReflectUtils.invokeStatic(CLASS_NAME,methodName,new Class[]{String.class},file.getName());
            if(null != obj){
                isStandardDirectory = (boolean)obj;
                Logger.info("EnvironmentUtil", file.getName() + " isStandardDirectory " + isStandardDirectory);
            }
        }
        return isStandardDirectory;
    }

    public static void refreshStorageInfo() {
        storageState = Environment.getExternalStorageState();
        externalDir = Environment.getExternalStorageDirectory();
    }
    private static File getCachedExternalDir() {
        return externalDir;
    }

    /**
     * Ignores context and returns the cached directory.
     */
    public static File getExternalDirectory(Context context) {
        return getCachedExternalDir();
    }

    public static boolean isMounted() {
        return storageState.equals(Environment.MEDIA_MOUNTED);
    }
}
