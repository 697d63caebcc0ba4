package util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Light or dark status bar icons.
 */
public final class StatusBarUtils {
    private StatusBarUtils() {
    }

    /** Light status bars (dark icons) exist from Android M on. */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Turns dark status bar icons on or off, keeping the other flags. */
    public static void setLightStatusBar(Window window, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = light ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        decor.setSystemUiVisibility(flags);
    }
}
