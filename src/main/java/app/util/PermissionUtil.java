package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks.
 */
public class PermissionUtil {
    private static Context appContext;

    /**
     * Keeps the application context for the checks that follow.
     */
    public static void prepare(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The permissions of the given list that are not granted, in the given order.
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        Context ctx = context != null ? context : appContext;
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Whether this app may perform the app op with the given code (14 = read SMS, 15 = write
     * SMS). Ops with a public name are checked through it, others through the hidden
     * checkOpNoThrow(int, int, String); an op that cannot be checked counts as allowed.
     */
    public static boolean isOpAllowed(Context context, int op) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return true;
        }
        int uid = context.getApplicationInfo().uid;
        String pkg = context.getPackageName();
        String name = op == 14 ? AppOpsManager.OPSTR_READ_SMS : op == 15 ? AppOpsManager.OPSTR_WRITE_SMS : null;
        int mode;
        if (name != null) {
            mode = appOps.checkOpNoThrow(name, uid, pkg);
        } else {
            Object result = ReflectUtils.invokeMethod(appOps, "checkOpNoThrow",
                    new Class[] {int.class, int.class, String.class}, op, uid, pkg);
            mode = result instanceof Integer ? (Integer) result : AppOpsManager.MODE_ALLOWED;
        }
        return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT;
    }

    /**
     * Whether this app may change system settings (WRITE_SETTINGS), which the hotspot setup needs;
     * a missing grant is logged.
     */
    public static boolean ensureSettingsPermission(Context context) {
        boolean granted = android.provider.Settings.System.canWrite(context);
        if (!granted) {
            Logger.warn("PermissionUtil", "WRITE_SETTINGS is not granted.");
        }
        return granted;
    }
}
