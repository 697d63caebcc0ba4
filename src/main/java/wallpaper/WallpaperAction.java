package wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.backup2.SettingsActionBase;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.util.Logger;
import app.util.WallpaperHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Settings child 67843: the home and lock screen wallpapers, sent as PNG files and set again on
 * the new phone.
 */
public class WallpaperAction extends SettingsActionBase {
    private static final String TAG = "WallpaperAction";
    private static final String REMOTE_DIR = "/Download/DataMigration" + File.separator + "Wallpaper";
    private static final String HOME_FILE = "wallpaper_home.png";
    private static final String LOCK_FILE = "wallpaper_lock.png";

    public WallpaperAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.cachePath = this.cachePath + File.separator + "Wallpaper";
        this.backupFile = this.cachePath + File.separator + HOME_FILE;
        this.actionType = 67843;
        this.backedUp = false;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_wallpaper);
        this.labelRes = R.string.action_name_wallpaper;
    }

    /**
     * The first call saves both wallpapers; a later call sends the saved files.
     */
    @Override
    public boolean prepareData() {
        File home = new File(cachePath, HOME_FILE);
        File lock = new File(cachePath, LOCK_FILE);
        if (backedUp) {
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            if (home.exists()) {
                sendSessionMessage(home.getAbsolutePath(), REMOTE_DIR, 67843);
            }
            if (lock.exists()) {
                sendSessionMessage(lock.getAbsolutePath(), REMOTE_DIR, 67843);
            }
            return true;
        }
        try {
            prepareDirectory(cachePath);
        } catch (IOException e) {
            Logger.error(TAG, "Failed to back up the wallpaper!", e);
            return false;
        }
        try {
            WallpaperHelper helper = new WallpaperHelper(context);
            helper.saveBitmap(helper.getWallpaperBitmap(), home.getAbsolutePath());
            helper.saveBitmap(helper.getLockWallpaperBitmap(), lock.getAbsolutePath());
        } catch (RuntimeException | LinkageError e) {
            // a platform without a usable wallpaper manager leaves the wallpaper out
            Logger.error(TAG, "Cannot read the wallpaper", e);
        }
        if (stopFlag.get()) {
            return false;
        }
        totalLength = home.length() + lock.length();
        backedUp = true;
        return true;
    }

    @Override
    public boolean handleItem(ItemInfo item) {
        return false;
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        String dir = ActionBase.cacheRoot + REMOTE_DIR;
        boolean result = false;
        try {
            WallpaperHelper helper = new WallpaperHelper(context);
            Bitmap home = BitmapFactory.decodeFile(dir + File.separator + HOME_FILE);
            if (home != null && !stopFlag.get()) {
                helper.setHomeWallpaper(home);
                result = true;
            }
            Bitmap lock = BitmapFactory.decodeFile(dir + File.separator + LOCK_FILE);
            if (lock != null && !stopFlag.get()) {
                helper.setLockWallpaper(lock);
                result = true;
            }
        } catch (RuntimeException | LinkageError e) {
            Logger.error(TAG, "Cannot set the wallpaper", e);
            result = false;
        }
        listener.onStepFinished(actionType, result);
        return true;
    }
}
