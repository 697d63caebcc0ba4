/*
 * Keeps two per-process values: a cached answer to whether a device feature is supported, and a
 * random install id stored in shared preferences.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FeatureFlags {
    /**
     * -1 means not yet checked, 1 supported and 0 unsupported; DeviceUtils.isFeatureSupported runs
     * only while the value is -1.
     */
    public static int cachedResult = -1;

    public static boolean isFeatureEnabled(Context context) {
        if (cachedResult == -1) {
            cachedResult = DeviceUtils.isFeatureSupported(context) ? 1 : 0;
        }
        return cachedResult == 1;
    }

    /**
     * A stable id for this install, made once and kept in preferences.
     */
    public static synchronized String getAppId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("data_migration_preferences", Context.MODE_PRIVATE);
        String appId = prefs.getString("app_id", null);
        // Because the method is synchronized, two first calls in one process return the same new
        // id; apply() writes in the background, but the id is returned at once.
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            prefs.edit().putString("app_id", appId).apply();
        }
        return appId;
    }
}
