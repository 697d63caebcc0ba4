/*
 * Reads migration settings from Settings.Global, mostly for automated test runs, and picks
 * app-data folder paths by the device's API level.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import com.fm.datamigration.sony.R;

import java.io.File;

public class ChannelUtils {
    /**
     * Ten seconds. The field is public and not final, so any caller can change it for all users.
     */
    public static int TIMEOUT_MS = 10 * 1000;
    public static String getAppDataDownloadPath() {
        return SystemUtils.isApiAbove29()
                ? "/Download/DataMigration/AppData"
                : "/backup/DataMigration/AppData";
    }
    /**
     * When isApiAbove29 is false, this and getAppDataDownloadPath return the same folder. When it
     * is true, the cache path sits in this app's external data directory.
     */
    public static String getAppDataCachePath() {
        return SystemUtils.isApiAbove29()
                ? "/Android/data/com.fm.datamigration.sony/cache/DataMigration" + File.separator + "AppData"
                : "/backup/DataMigration/AppData";
    }

    /**
     * getInt without a default throws SettingNotFoundException when the key is unset, and that
     * case maps to role 0.
     */
    public static int getMigrationRole(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    "migration_monkey_role");
        } catch (Exception e) {
            Logger.warn("Constants",
                    "The value of SETTINGS_MIGRATION_ROLE_KEY has not been set");
            return 0;
        }
    }

    public static String getMonkeyCode(Context context) {
        String code = Settings.Global.getString(context.getContentResolver(),
                "migration_monkey_code");
        int autoTestId = Settings.Global.getInt(context.getContentResolver(),
                "migration_auto_test_id", 0);
        // An unset code gives a fixed prefix plus the test id, e.g. id 3 gives
        // SOFTAP_MONKEY_TEST3. A set code goes through StringCodec.formatCode before the id is
        // appended.
        if (code == null) {
            return "SOFTAP_MONKEY_TEST" + autoTestId;
        } else {
            code = StringCodec.formatCode(code);
        }
        return code + autoTestId;
    }

    public static String getMonkeyCodeOrDefault(Context context) {
        String code = Settings.Global.getString(context.getContentResolver(),
                "migration_monkey_code");
        if (code == null) {
            return "12345678";
        } else {
            return StringCodec.normalizeCode(code);
        }
    }

    public static String getDefaultChannelName(Context context) {
        return context.getResources().getString(R.string.migration_default_channel_name);
    }

    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }

    public static String toHexString(long value) {
        return Long.toHexString(value);
    }
    public static String prefixDm(String code){
        return "DM_"+code;
    }
    /**
     * Only the value 1 turns it on; an unset key reads as 0.
     */
    public static boolean isAutoTestEnabled(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    "migration_auto_test", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the platform reports a UI test monkey driving the device, or when the auto-test
     * setting is on.
     */
    public static boolean isMonkeyMode(Context context) {
        return ActivityManager.isUserAMonkey() || isAutoTestEnabled(context);
    }
}
