package com.fm.datamigration.sony.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.Robolectric;

import java.io.IOException;

import provider.MediaProvider;
import vendor.LauncherApp;
import vendor.LocalBackupApp;

/**
 * The vendor side of the phone: the account, e-mail, input method and launcher apps installed
 * and answering the settings children's broadcasts, the media store with the built-in sounds, and
 * the commands that play the phone's Settings app (setting, wallpaper).
 */
public class HostVendorApps {
    /** The built-in sounds, in the internal media volume as on a device. */
    static final String[] SOUNDS = {
        "/system/media/audio/ringtones/Technology.ogg", "/system/media/audio/ringtones/Bell.ogg",
        "/system/media/audio/notifications/Triumph.ogg"
    };

    /** Installs and registers the vendor apps and the media store. */
    public static void install(Application app) {
        for (LocalBackupApp vendorApp : new LocalBackupApp[] {
                LocalBackupApp.account(), LocalBackupApp.mail(), LocalBackupApp.inputMethod()}) {
            installPackage(app, vendorApp.getPackageName());
            vendorApp.register(app);
        }
        installPackage(app, LauncherApp.PACKAGE);
        new LauncherApp().register(app);
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        for (String sound : SOUNDS) {
            ContentValues values = new ContentValues();
            values.put("_data", sound);
            values.put("mime_type", "audio/ogg");
            app.getContentResolver().insert(Uri.parse("content://media/internal/audio/media"), values);
        }
    }

    public static void installPackage(Application app, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM; // preinstalled, as on the device
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * "setting KEY [VALUE]" prints or puts a Settings.System value; "wallpaper [COLOR]" prints the
     * home and lock wallpapers' colours or sets both to one colour. False for other commands.
     */
    static boolean command(Application app, String[] words) throws IOException {
        if (words[0].equals("setting") && words.length > 1) {
            if (words.length > 2) {
                Settings.System.putString(app.getContentResolver(), words[1], words[2]);
            }
            System.out.println("[phone] " + words[1] + " = " + Settings.System.getString(app.getContentResolver(), words[1]));
            return true;
        }
        if (words[0].equals("wallpaper")) {
            WallpaperManager manager = WallpaperManager.getInstance(app);
            if (words.length > 1) {
                Bitmap bitmap = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.parseColor(words[1]));
                manager.setBitmap(bitmap);
            }
            System.out.println("[phone] wallpaper home " + colour(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM))
                + ", lock " + colour(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK)));
            return true;
        }
        return false;
    }

    private static String colour(Bitmap bitmap) {
        return bitmap == null ? "none" : String.format("#%06X", bitmap.getPixel(0, 0) & 0xFFFFFF);
    }
}
