package app.util;

import android.content.Context;

/**
 * Device checks for optional features.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** The helper-assisted features need a Sony device with the helper app installed. */
    public static boolean isFeatureSupported(Context context) {
        return SystemUtils.isSonyDevice() && SystemUtils.isFlymeHelperInstalled(context);
    }
}
