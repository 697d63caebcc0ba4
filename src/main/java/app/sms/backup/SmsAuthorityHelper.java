package app.sms.backup;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import app.util.Logger;
import app.util.ReflectUtils;

/**
 * Grants the app the write-SMS app op by calling AppOpsManager.setMode through reflection.
 */
public class SmsAuthorityHelper {
    private static final String TAG = "SmsUtils";


    /**
     * Asks the system to set the app op with code 15 to MODE_ALLOWED for this app's own uid and
     * package. It does nothing when the app-ops service is unavailable or the SDK level is 27 or
     * lower.
     */
    public static void grantWriteSmsAuthority(Context context) {

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // These types must match the four-argument setMode signature in order, because the method
        // is looked up by its name and parameter types.
        Class parameters[] = new Class[] {
            int.class,
            int.class,
            String.class,
            int.class
        };
        Logger.info(TAG, "setWriteSmsAuthority ");
        if (appOps != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            Logger.info(TAG, "setWriteSmsAuthority try to call setMode");
            ReflectUtils.invokeMethod(appOps, "setMode", parameters,
                    15,
                    context.getApplicationInfo().uid, context.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
        }
    }
}
