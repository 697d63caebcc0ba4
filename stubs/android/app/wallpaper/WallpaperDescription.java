// Stand-in for the SDK 36 framework class that Robolectric's ShadowWallpaperManager names; the sdk 35 framework lacks it.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * The crop hints of a wallpaper, the one member the shadow calls.
 */
public final class WallpaperDescription {
    private final SparseArray<Rect> cropHints = new SparseArray<>();

    public SparseArray<Rect> getCropHints() {
        return cropHints;
    }
}
