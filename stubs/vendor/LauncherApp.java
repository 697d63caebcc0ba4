// Stand-in for the vendor launcher that exports and loads its home screen layout on request.
package vendor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the layout as a JSON string in its preferences (store(), key "layout"). On
 * "com.meizu.launcher.copytosdcard" it writes launcher_backup.json into
 * Android/data/com.meizu.flyme.launcher on shared storage; on "com.meizu.flyme.local.restore" it
 * loads the file named by "restorepath" and answers "com.meizu.flyme.local.restore.finished".
 */
public class LauncherApp extends BroadcastReceiver {
    public static final String PACKAGE = "com.meizu.flyme.launcher";
    public static final String KEY_LAYOUT = "layout";

    public SharedPreferences store(Context context) {
        return context.getSharedPreferences("standin_" + PACKAGE, Context.MODE_PRIVATE);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter("com.meizu.launcher.copytosdcard");
        filter.addAction("com.meizu.flyme.local.restore");
        // its own thread, as the app runs in its own process: the caller may block while waiting for the answer
        HandlerThread thread = new HandlerThread("standin-" + PACKAGE);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, null, handler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter, null, handler);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("com.meizu.launcher.copytosdcard".equals(intent.getAction())) {
                File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE);
                dir.mkdirs();
                String layout = store(context).getString(KEY_LAYOUT, "{\"screens\":[]}");
                try (OutputStream out = new FileOutputStream(new File(dir, "launcher_backup.json"))) {
                    out.write(layout.getBytes(StandardCharsets.UTF_8));
                }
            } else if ("com.meizu.flyme.local.restore".equals(intent.getAction())) {
                File file = new File(intent.getStringExtra("restorepath"));
                byte[] bytes = new byte[(int) file.length()];
                try (InputStream in = new FileInputStream(file)) {
                    int read = 0;
                    while (read < bytes.length) {
                        int n = in.read(bytes, read, bytes.length - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                }
                store(context).edit().putString(KEY_LAYOUT, new String(bytes, StandardCharsets.UTF_8)).apply();
                context.sendBroadcast(new Intent("com.meizu.flyme.local.restore.finished"));
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.e("LauncherApp", intent.getAction() + " failed", e);
        }
    }
}
