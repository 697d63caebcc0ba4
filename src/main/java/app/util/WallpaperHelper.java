/*
 * Wraps the platform WallpaperManager and a lock-screen wallpaper manager reached by reflection,
 * to read and write home, lock and night-mode wallpapers. The constructor clears both managers'
 * loaded wallpapers so later reads load fresh ones. Methods that take a Bitmap recycle it after
 * use, so callers must not draw or pass it again.
 */
package app.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WallpaperHelper {
    private static final String TAG = "WallpaperManagerUtil";

    private Context context;
    private WallpaperManager wallpaperManager;
    private Object lockWallpaperManager;
    private static Object lock = new Object();

    public WallpaperHelper(Context context) {
        Logger.info(TAG, "WallpaperManagerUtil init");
        // Holding the application context keeps the helper from referencing a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        wallpaperManager = WallpaperManager.getInstance(this.context);
        wallpaperManager.forgetLoadedWallpaper();
        lockWallpaperManager = ReflectUtils.invokeStatic("meizu.wallpaper.FlymeWallpaperManager","getInstance",new Class[]{Context.class},context);
        ReflectUtils.invokeNoArgs(lockWallpaperManager,"forgetLoadedLockWallpaper");
    }


    /**
     * Opens the file through the content resolver as a file Uri and hands the stream to the home
     * manager's reflected createNightModeLauncherWallpaper. A missing file is only logged and
     * nothing is set. The stream is closed after the call.
     */
    public void setNightModeLauncherWallpaper(Context context, File file){
        final Uri uri = Uri.fromFile(file);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Logger.info(TAG, e.toString());
        }
        if (null != in){
            Logger.info(TAG, " createNightModeLauncherWallpaper file " + file.getAbsolutePath());
            ReflectUtils.invokeMethod(wallpaperManager, "createNightModeLauncherWallpaper",
                    new Class[]{InputStream.class},in);
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the launcher variant, but the stream goes to the lock manager's
     * createNightModeLockWallpaper.
     */
    public void setNightModeLockWallpaper(Context context, File file){
        final Uri uri = Uri.fromFile(file);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Logger.info(TAG, e.toString());
        }
        if (null != in){
            Logger.info(TAG, " createNightModeLauncherWallpaper file " + file.getAbsolutePath());
            ReflectUtils.invokeMethod(lockWallpaperManager, "createNightModeLockWallpaper",
                    new Class[]{InputStream.class},in);
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Replaces any file at pathName with a PNG of the bitmap; PNG is lossless, so the quality
     * value of 100 has no effect. The bitmap is recycled in the finally block even when writing
     * fails, and a null bitmap does nothing.
     */
    public void saveBitmap(Bitmap bitmap, String pathName) {
        if (bitmap == null)
            return;
        File file = new File(pathName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            Logger.error(TAG, "saveBitmap", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (IOException e) {
                Logger.error(TAG, "FileOutputStream close", e);
            }
        }
    }

    /**
     * The bitmap is recycled only when setBitmap succeeds; if it throws, the bitmap stays usable.
     */
    public void setHomeWallpaper(Bitmap bitmap) {
        try {
            wallpaperManager.setBitmap(bitmap);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (IOException e) {
            Logger.error(TAG, "setBitmap", e);
        }
    }

    /**
     * Sets the lock wallpaper through the reflected setBitmapToLockWallpaper, then recycles the
     * bitmap whatever that call did.
     */
    public void setLockWallpaper(Bitmap bitmap) {
        Class[] types = new Class[]{Bitmap.class};
        ReflectUtils.invokeMethod(lockWallpaperManager,"setBitmapToLockWallpaper",types,bitmap);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }


    public Bitmap getWallpaperBitmap(){
        return (Bitmap) ReflectUtils.invokeNoArgs(wallpaperManager, "getBitmap");
    }

    public Bitmap getLockWallpaperBitmap(){
        return (Bitmap)  ReflectUtils.invokeNoArgs(lockWallpaperManager, "getLockWallpaperBitmap");
    }

}
