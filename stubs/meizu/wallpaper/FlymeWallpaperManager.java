// Stand-in for the vendor lock-screen wallpaper manager, over the platform WallpaperManager's lock wallpaper.
package meizu.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * The members WallpaperHelper calls by reflection.
 */
public class FlymeWallpaperManager {
    private static FlymeWallpaperManager instance;
    private final WallpaperManager wallpaperManager;

    private FlymeWallpaperManager(Context context) {
        wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
    }

    public static synchronized FlymeWallpaperManager getInstance(Context context) {
        if (instance == null) {
            instance = new FlymeWallpaperManager(context);
        }
        return instance;
    }

    /**
     * Nothing is cached here; every read goes to the platform manager.
     */
    public void forgetLoadedLockWallpaper() {
    }

    public void setBitmapToLockWallpaper(Bitmap bitmap) {
        try {
            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
        } catch (IOException e) {
            android.util.Log.e("FlymeWallpaperManager", "setBitmapToLockWallpaper", e);
        }
    }

    /**
     * The lock wallpaper, or null when none is set.
     */
    public Bitmap getLockWallpaperBitmap() {
        try (ParcelFileDescriptor fd = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK)) {
            return fd == null ? null : BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
