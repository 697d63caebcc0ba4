/*
 * Gathers static device and app queries: SDK level checks, compatibility wrappers for colors and
 * drawables, secure and global settings, package metadata and a localized remaining-time string.
 * The static initializer runs once when the class loads. It fills manufacturerType, flymeVersion
 * and isCta from Build fields, system properties and a reflected field, so the brand checks below
 * read values that stay fixed for the process unless the public fields are reassigned. Several
 * checks depend on isTestMode(), which returns false here.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.fm.datamigration.sony.R;

public class SystemUtils {
    private static final String TAG = "SystemUtils";
    // 0 meizu, 1 xiaomi, 2 huawei, 3 oppo, 4 vivo, -1 other
    public static int manufacturerType = -1;
    public static int flymeVersion;
    public static boolean isCta;

    public static void setLocationMode(Context context, int mode) {
        Logger.warn(TAG, " setLocationMode " + mode);
        // Writing a secure setting needs a system-granted permission, and the resulting
        // SecurityException is not caught here.
        Settings.Secure.putInt(context.getContentResolver(), "location_mode", mode);
    }

    public static boolean shouldInitMeizuUtils(Context context) {
        // && binds tighter than ||, so this is true on any device the brand check rejects. On
        // other devices it is true only when the helper package is missing and the SDK is above
        // 28.
        return !isSonyDevice() || !isFlymeHelperInstalled(context) && isApiAbove28();
    }

    public static String getChannelNum(Context context) {
        String channel = null;
        try {
            PackageManager pm = context.getPackageManager();
            Bundle metaDataBundle = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            channel = metaDataBundle.getString("uxip_channel_num");
            // getString yields null when the value was stored as an integer, so the int form is
            // read next; a missing key then gives getInt's default 0 and the string "0". null is
            // returned only when the package lookup fails.
            if (channel == null) {
                channel = String.valueOf(metaDataBundle.getInt("uxip_channel_num"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static int getColorCompat(Context context, int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(id) : context.getResources().getColor(id);
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(id) : context.getDrawable(id);
    }

    public static String getLeftTimeText(Context context, long leftTime) {
        String text;
        if (leftTime == 0) {
            text = context.getString(R.string.action_base_header_tips_left_second, Integer.toString(0));
        } else {
            // leftTime is split as seconds. 3725 gives hour 1, minutes 2 and seconds 5, which
            // selects the hour-and-minute text; 3600 gives the hour-only text, and 45 gives the
            // seconds text. Seconds are dropped once a minute or hour is shown.
            int hour = (int) (leftTime / 3600);
            int minutes = (int) ((leftTime % 3600) / 60);
            int seconds = (int) (leftTime % 60);
            if (hour > 0) {
                if (minutes != 0) {
                    text = context.getString(R.string.action_base_header_tips_left_hour_minitue, Integer.toString(hour), Integer.toString(minutes));
                } else {
                    text = context.getString(R.string.action_base_header_tips_left_hour, Integer.toString(hour));
                }
            } else {
                if (minutes > 0) {
                    text = context.getString(R.string.action_base_header_tips_left_minitue, Integer.toString(minutes));
                } else {
                    text = context.getString(R.string.action_base_header_tips_left_second, Integer.toString(seconds));
                }
            }
        }
        return text;
    }

    private static int[] parseFlymeVersion(String version) {
        String[] items = version.split(" ");
        // Expects the lowercased display string split on spaces, with the literal first word
        // checked here and an optional "os" word after it. A version "10.2.1" yields {10, 2}
        // either way, while any other first word, fewer than two dot-separated parts or a
        // non-numeric part gives null.
        if (items.length >= 2 && "flyme".equals(items[0])) {
            String major_version = "os".equals(items[1]) && items.length >= 3 ? items[2] : items[1];
            String[] values = major_version.split("\\.");
            if (values != null && values.length >= 2) {
                try {
                    int[] result = new int[2];
                    result[0] = Integer.parseInt(values[0]);
                    result[1] = Integer.parseInt(values[1]);
                    return result;
                } catch (NumberFormatException ignored) {
                    Logger.debug(TAG, "Failed to parse Flyme version code: " + version);
                }
            }
        }
        return null;
    }

    public static int detectFlymeVersion() {
        String version = Build.DISPLAY;
        Logger.debug(TAG, "Flyme version: " + version);
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        int[] versionCode = parseFlymeVersion(version.toLowerCase());
        // Only the major number is kept; an empty display string or any form that does not parse
        // gives 0.
        return versionCode != null ? versionCode[0] : 0;
    }

    public static int getLocationMode(Context context) {
        int mode = 0;
        try {
            // getInt without a default throws when the setting is absent; that exception is caught
            // and mode stays 0.
            mode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return mode;
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null or empty versionName is returned as "", as is any failure caught below, so
            // callers never get null.
            return versionName != null && versionName.length() > 0 ? versionName : "";
        } catch (Exception e) {
            Logger.debug(TAG, "getPackageVersion failed");
            e.printStackTrace();
        }
        return versionName;
    }

    public static boolean isCustOs() {
        Object vm = ReflectUtils.invokeStatic("android.os.SystemProperties", "get", new Class[]{String.class},
                "ro.boot.vm");
        // The property is read reflectively with one String argument, and only the exact string
        // "1" counts, so null or "" give false.
        if (vm != null && "1".equals(vm)) {
            Logger.info(TAG, "isCustOs = " + vm);
            return true;
        }
        return false;
    }

    public static boolean shouldNotifyPermission(Context context) {
        if (!isTestMode()) {
            return false;
        }
        // Because isTestMode() returns false, this method returns false. Otherwise a null context
        // gives false and an unset preference defaults to true; the preference file is the one
        // FeatureFlags.getAppId uses.
        return context != null && context.getSharedPreferences("data_migration_preferences", Context.MODE_PRIVATE).getBoolean("data_migration_notify_permission", true);
    }

    public static boolean isFlymeHelperInstalled(Context context) {
        try {
            // GET_UNINSTALLED_PACKAGES lets the lookup also find a package uninstalled with its
            // data kept; NameNotFoundException is the only signal that the package is absent.
            context.getPackageManager().getApplicationInfo("jp.co.sony.mc.mlc.flyme.helper", PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isSdkAbove29(int sdkVersion) {
        // Compares the given number rather than the running device's level, and the comparison is
        // strict: 30 and above pass, 29 fails.
        return sdkVersion > 29;
    }

    public static boolean isAlwaysFinishActivities(Context context) {
        // Reads the developer option that destroys activities once the user leaves them; an unset
        // value counts as 0, which means off.
        return Settings.Global.getInt(context.getContentResolver(), "always_finish_activities", 0) != 0;
    }

    public static int getNavFlags(int flags) {
        // Yields 7 (1 | 2 | 4) only in test mode with non-zero flags, else 0; with isTestMode()
        // false, every input gives 0.
        return isTestMode() && flags != 0 ? 1 | 2 | 4 : 0;
    }

    public static boolean isCtaEnabled() {
        return isCta;
    }

    public static boolean isApiAbove23() {
        // Each isApiAboveN check is strict: isApiAbove23 is true from API 24, not on 23 itself.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    public static boolean isApiAbove25() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    public static boolean isApiAbove27() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1;
    }

    public static boolean isApiAbove28() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean isApiAbove32() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2;
    }

    public static boolean isApiAbove29() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    public static boolean isFeatureDisabled() {
        return false;
    }

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isOppo() {
        return manufacturerType == 3;
    }

    public static boolean isSonyDevice() {
        return android.os.Build.BRAND.equalsIgnoreCase("sony");
    }

    /** Whether restoring the receiver's hotspot waits a moment first, for the helper app to settle (Sony). */
    public static boolean needsRestoreDelay() {
        return isSonyDevice();
    }

    public static boolean isVivo() {
        return manufacturerType == 4;
    }

    public static boolean isXiaomi() {
        return manufacturerType == 1;
    }

    static {
        // The manufacturer is compared lowercased, so any capitalisation of a listed name maps to
        // its code. An unlisted or empty value leaves the -1 set by the field initializer, which
        // runs first because that field is declared above this block.
        String sFacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(sFacturer)) {
            if ("meizu".equals(sFacturer.toLowerCase())) {
                manufacturerType = 0;
            } else if ("xiaomi".equals(sFacturer.toLowerCase())) {
                manufacturerType = 1;
            } else if ("huawei".equals(sFacturer.toLowerCase())) {
                manufacturerType = 2;
            } else if ("oppo".equals(sFacturer.toLowerCase())) {
                manufacturerType = 3;
            } else if ("vivo".equals(sFacturer.toLowerCase())) {
                manufacturerType = 4;
            }
        }
        if (manufacturerType == -1) {
            try {
                // Fallback when Build.MANUFACTURER matched nothing: a non-empty value for this
                // model property, read with "" as its default, marks the device as type 0.
                // Exceptions from the reflective call are logged and leave -1.
                Object o = ReflectUtils.invokeStatic("android.os.SystemProperties", "get", new Class[]{String.class, String.class}, "ro.meizu.product.model", "");
                if (o != null && o.toString().length() > 0) {
                    manufacturerType = 0;
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        // Runs after manufacturerType is settled; detectFlymeVersion reads Build.DISPLAY itself
        // and gives 0 when that string does not parse.
        flymeVersion = detectFlymeVersion();
        Logger.info(TAG, "SystemType = " + manufacturerType + " Build.MANUFACTURER=" + Build.MANUFACTURER + ", flymeVersion = " + flymeVersion);

        // IS_CTA is read reflectively from a class that may be absent; a null result leaves isCta
        // false.
        Object o = ReflectUtils.getStaticField("android.os.BuildExt", "IS_CTA");
        if (o != null) {
            isCta = (boolean) o;
        } else {
            isCta = false;
        }
    }
}
