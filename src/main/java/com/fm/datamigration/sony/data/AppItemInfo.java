package com.fm.datamigration.sony.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.fm.datamigration.sony.R;

/**
 * One app shown in a recommended-app grid: its label, icon and whether the user ticked it.
 */
public class AppItemInfo {
    private final CharSequence name;
    private final Bitmap bitmap;
    private boolean check;

    public AppItemInfo(CharSequence name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }

    /**
     * The item for a package: its label and icon when it is installed here, otherwise the package
     * name and the app placeholder icon.
     */
    public static AppItemInfo fromPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        CharSequence name = packageName;
        Drawable icon;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            name = info.loadLabel(pm);
            icon = info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            icon = context.getDrawable(R.drawable.action_app);
        }
        return new AppItemInfo(name, toBitmap(icon));
    }

    /** Draws any drawable (bitmap or adaptive icon) onto a 96-pixel bitmap. */
    private static Bitmap toBitmap(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        if (icon != null) {
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, 96, 96);
            icon.draw(canvas);
        }
        return bitmap;
    }

    public CharSequence getName() {
        return name;
    }

    /**
     * The icon; the screens recycle it when they are destroyed.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
