package app.util;

import android.content.Context;

public class FeatureFlags {
    /**
     * -1 means not yet computed, 1 enabled, 0 disabled. DeviceUtils is asked only on the first
     * call.
     */
    public static int cachedResult = -1;

    public static boolean isFeatureEnabled(Context context) {
        if (cachedResult == -1) {
            cachedResult = DeviceUtils.isFeatureSupported(context) ? 1 : 0;
        }
        return cachedResult == 1;
    }

    public static String getAppId(Context context) {
        return "YOUR_APP_ID";
    }
}
