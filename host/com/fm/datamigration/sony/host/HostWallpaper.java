package com.fm.datamigration.sony.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The phone's wallpaper service: as the system does, it keeps its own copy of a wallpaper that is
 * set and hands out a copy from getBitmap, which Robolectric's own WallpaperManager leaves null.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper extends ShadowWallpaperManager {

    @Implementation
    @Override
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        return super.setBitmap(copy(bitmap), visibleCropHint, allowBackup, which);
    }

    @Implementation
    protected Bitmap getBitmap(boolean hardware) {
        return copy(getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    private static Bitmap copy(Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
