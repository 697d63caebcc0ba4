/*
 * Builds small thumbnails for image, video and APK files. createThumbnail works out the MIME type
 * if none is given, then dispatches by prefix. Images are decoded in two passes: a bounds-only
 * pass feeds calculateSampleSize, then a sampled decode follows, which is scaled to 96 by 96.
 * Videos use the platform's micro thumbnail, and APKs use the icon loaded from the archive. Every
 * failure path returns null instead of throwing.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;

public class ThumbManager {
    public static boolean isThumbnailable(String type) {
        if (type == null) {
            return false;
        }
        // These are the same three type families that createThumbnail can turn into a bitmap.
        if (type.startsWith("image/") || type.startsWith("video/") || type.equals("application/vnd.android.package-archive")) {
            return true;
        }
        return false;
    }

    /**
     * The result is the larger of the pixel-budget divisor and the side ratio. For 4000x3000 with
     * limits 96 and 9216: sqrt(12,000,000 / 9216) rounded up is 37, and min(floor(4000/96),
     * floor(3000/96)) is 31, so 37 is returned.
     */
    private static int computeRawSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int sideRatio;
        double w = options.outWidth;
        double h = options.outHeight;
        int initialSize = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt((w * h) / maxNumOfPixels));
        // When minSideLength is -1, the side ratio is never returned by the steps below. The
        // result is then the pixel divisor, or 1 if both limits are -1.
        if (minSideLength == -1) {
            sideRatio = 128;
        } else {
            // For an image smaller than minSideLength, this floors to 0, so the pixel divisor
            // wins.
            sideRatio = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        }
        if (sideRatio < initialSize) {
            return initialSize;
        }
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        }
        if (minSideLength == -1) {
            return initialSize;
        }
        return sideRatio;
    }

    /**
     * Raw sizes up to 8 round up to a power of two: 3 becomes 4 and 5 becomes 8. Larger sizes
     * round up to a multiple of 8: 9 becomes 16 and 37 becomes 40.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int roundedSize;
        int rawSize = computeRawSampleSize(options, minSideLength, maxNumOfPixels);
        if (rawSize <= 8) {
            roundedSize = 1;
            while (roundedSize < rawSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = ((rawSize + 7) / 8) * 8;
        }
        return roundedSize;
    }

    public static Bitmap createImageThumb(File file, FileDescriptor fd) {
        boolean exists = file.exists();
        Bitmap thumb = null;
        // Decoding goes ahead if either the file exists or a descriptor is given. When fd is
        // non-null, it is used in place of the path in both passes.
        if (!exists && fd == null) {
            Log.e("ThumbManager", "createThumbFromImage() image.exists()=" + file.exists());
            return null;
        }
        Bitmap decoded = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, which the sample size needs.
            options.inJustDecodeBounds = true;
            if (fd == null) {
                BitmapFactory.decodeFile(file.toString(), options);
            } else {
                BitmapFactory.decodeFileDescriptor(fd, null, options);
            }
            // The limits are a 96-pixel minimum side and a budget of 9216 pixels, which is 96
            // times 96.
            options.inSampleSize = calculateSampleSize(options, 96, 9216);
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
            if (fd == null) {
                decoded = BitmapFactory.decodeFile(file.toString(), options);
            } else {
                decoded = BitmapFactory.decodeFileDescriptor(fd, null, options);
            }
            if (decoded != null && decoded.getWidth() != 0 && decoded.getHeight() != 0) {
                // The scale is applied to each axis separately, so the result is always 96 by 96
                // and non-square images are stretched. A 100x75 decode scales by 0.96 and 1.28.
                float scaleX = 96.0F / decoded.getWidth();
                float scaleY = 96.0F / decoded.getHeight();
                Matrix matrix = new Matrix();
                matrix.setScale(scaleX, scaleY);
                thumb = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                        matrix, false);
            } else {
                Log.e("ThumbManager",
                        "ThumbManager decodeFile is null or width is zero or height is zero! bm=" + decoded);
            }
        } catch (Exception e) {
            // A decode or scale failure leaves thumb null. The cleanup below still recycles any
            // decoded bitmap.
            e.printStackTrace();
        }
        // The scaled copy replaces the decoded bitmap unless both are the same object
        if (decoded != null && decoded != thumb) {
            decoded.recycle();
        }
        return thumb;
    }

    public static Bitmap createVideoThumb(File file, FileDescriptor fd) {
        // The descriptor only gets the call past the existence check. The thumbnail itself is
        // always made from the path.
        if (!file.exists() && fd == null) {
            return null;
        }
        Log.d("ThumbManager", "ThumbManager createThumbFromVideo: video=" + file.toString());
        Bitmap bmp;
        try {
            bmp = ThumbnailUtils.createVideoThumbnail(file.toString(), MediaStore.Video.Thumbnails.MICRO_KIND);
            Log.d("ThumbManager", "ThumbManager createVideoThumbnail : pic=" + bmp);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (bmp != null) {
            return bmp;
        }
        return null;
    }

    /**
     * The two branches below differ only in how the type is obtained: it is derived from the path
     * when null. Types other than image, video and APK fall through and return null.
     */
    public static Bitmap createThumbnail(Context context, String filePath, FileDescriptor fd, String type) {
        if (filePath == null) {
            Log.d("ThumbManager", "The file path is null.");
            return null;
        } else if (type == null) {
            type = FileUtils.getMimeType(filePath);
            if (type == null) {
                Log.d("ThumbManager", "The type is null.");
                return null;
            }
            Log.d("ThumbManager", "type = " + type);
            Bitmap bmp = null;
            File file = new File(filePath);
            if (type.startsWith("image/")) {
                bmp = createImageThumb(file, fd);
                if (bmp == null) {
                    Log.e("ThumbManager", "error! createThumbFromImage() fail, bmp=" + bmp);
                    return null;
                }
            } else if (type.startsWith("video/")) {
                bmp = createVideoThumb(file, fd);
            } else if (type.equals("application/vnd.android.package-archive")) {
                bmp = createApkThumb(file, context);
            }
            return bmp;
        } else {
            Bitmap bmp = null;
            File file = new File(filePath);
            if (type.startsWith("image/")) {
                bmp = createImageThumb(file, fd);
                if (bmp == null) {
                    Log.e("ThumbManager", "error! createThumbFromImage() fail, bmp=" + bmp);
                    return null;
                }
            } else if (type.startsWith("video/")) {
                bmp = createVideoThumb(file, fd);
            } else if (type.equals("application/vnd.android.package-archive")) {
                bmp = createApkThumb(file, context);
            }
            return bmp;
        }
    }

    private static Bitmap createApkThumb(File pathName, Context context) {
        if (!pathName.exists()) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            PackageInfo info = pm.getPackageArchiveInfo(pathName.getPath(), 0);
            if (info == null || info.applicationInfo == null) {
                return null;
            }
            Drawable icon = null;
            if (info.applicationInfo.icon != 0) {
                // Both source paths point at the archive before loadIcon, so the icon is read from
                // the archive's own resources.
                info.applicationInfo.sourceDir = pathName.getPath();
                info.applicationInfo.publicSourceDir = pathName.getPath();
                icon = info.applicationInfo.loadIcon(pm);
            }
            if (icon != null) {
                // If the icon is not a BitmapDrawable, the cast throws, and the catch below turns
                // that into null.
                return ((BitmapDrawable) icon).getBitmap();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
