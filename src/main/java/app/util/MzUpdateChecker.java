/*
 * checkUpdate only writes a log line; it performs no update check itself.
 */
package app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MzUpdateChecker {
	private static Handler handler=new Handler(Looper.getMainLooper());
	public static void checkUpdate(Activity activity) {
		Logger.info("UpdateUtils", "MzUpdatePlatform.checkUpdate");
	}
}
