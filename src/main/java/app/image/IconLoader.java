package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.action.ScanItem;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MimeIcons;
import app.util.ThumbManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Fills a list row's icon for a scan item: the MIME icon at once, then, for images, videos and
 * APKs, a thumbnail made off the main thread. The view is tagged with the item's path, so a row
 * that has been rebound to another item meanwhile keeps its new icon.
 */
public class IconLoader {
    private static final String TAG = "IconLoader";

    public static void loadIcon(Context context, ImageView view, ScanItem item) {
        final String path = item.fullPath;
        final String type = path == null ? null : FileUtils.getMimeType(path);
        view.setTag(path);
        Drawable icon = item.getIcon();
        if (icon != null) {
            view.setImageDrawable(icon);
        } else {
            view.setImageResource(MimeIcons.getIconResId(path, type));
        }
        if (path == null || !ThumbManager.isThumbnailable(type)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        Observable.fromCallable(() -> {
            Bitmap thumb = ThumbManager.createThumbnail(appContext, path, null, type);
            if (thumb == null) {
                throw new IllegalStateException("no thumbnail for " + path);
            }
            return thumb;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(thumb -> {
                    if (path.equals(view.getTag())) {
                        view.setImageBitmap(thumb);
                    }
                }, error -> Logger.debug(TAG, "thumbnail failed: " + error.getMessage()));
    }
}
