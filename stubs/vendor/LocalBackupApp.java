// Stand-in for the vendor apps (account, e-mail, input method) that back up and restore their own settings on request.
package vendor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One vendor app whose settings live in its own preferences (store()). On its backup broadcast
 * it writes them to the given folder ("backuppath") and answers with its backup-finished
 * broadcast; on its restore broadcast it reads them from "restorepath" and answers with its
 * restore-finished broadcast. The host registers one instance per app.
 */
public class LocalBackupApp extends BroadcastReceiver {
    private final String packageName;
    private final String backupAction;
    private final String restoreAction;
    private final String backupFinishAction;
    private final String restoreFinishAction;
    private final String fileName;
    private final boolean zipped;

    public LocalBackupApp(String packageName, String backupAction, String restoreAction,
            String backupFinishAction, String restoreFinishAction, String fileName, boolean zipped) {
        this.packageName = packageName;
        this.backupAction = backupAction;
        this.restoreAction = restoreAction;
        this.backupFinishAction = backupFinishAction;
        this.restoreFinishAction = restoreFinishAction;
        this.fileName = fileName;
        this.zipped = zipped;
    }

    /** The Flyme account app (AccountAction). */
    public static LocalBackupApp account() {
        return new LocalBackupApp("com.meizu.account", "com.meizu.account.local.backup",
                "com.meizu.account.local.restore", "com.meizu.account.local.backup_finish",
                "com.meizu.account.local.restore_finish", "mz_backup_account.xml", false);
    }

    /** The e-mail app (MailAction). */
    public static LocalBackupApp mail() {
        return new LocalBackupApp("com.android.email", "com.fm.datamigration.sony.email_backup",
                "com.fm.datamigration.sony.email_restore", "com.fm.datamigration.sony.email_backup_finish",
                "com.fm.datamigration.sony.email_restore_finish", "email_backup.json", false);
    }

    /** The input method (InputMethodAction). */
    public static LocalBackupApp inputMethod() {
        return new LocalBackupApp("com.meizu.flyme.input", "com.meizu.flyme.input.local.backup",
                "com.meizu.flyme.input.local.restore", "com.meizu.flyme.input.local.backup_finish",
                "com.meizu.flyme.input.local.restore_finish", "input_backup.zip", true);
    }

    public String getPackageName() {
        return packageName;
    }

    /** This app's settings. */
    public SharedPreferences store(Context context) {
        return context.getSharedPreferences("standin_" + packageName, Context.MODE_PRIVATE);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(backupAction);
        filter.addAction(restoreAction);
        // its own thread, as the app runs in its own process: the caller may block while waiting for the answer
        HandlerThread thread = new HandlerThread("standin-" + packageName);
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
            if (backupAction.equals(intent.getAction())) {
                File dir = new File(intent.getStringExtra("backuppath"));
                dir.mkdirs();
                write(store(context), new File(dir, fileName));
                context.sendBroadcast(new Intent(backupFinishAction));
            } else if (restoreAction.equals(intent.getAction())) {
                read(new File(intent.getStringExtra("restorepath"), fileName), store(context));
                context.sendBroadcast(new Intent(restoreFinishAction));
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.e("LocalBackupApp", packageName + ": " + intent.getAction() + " failed", e);
        }
    }

    private void write(SharedPreferences prefs, File file) throws IOException {
        Properties properties = new Properties();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (zipped) {
                ZipOutputStream zip = new ZipOutputStream(out);
                zip.putNextEntry(new ZipEntry("settings.properties"));
                properties.store(zip, packageName);
                zip.closeEntry();
                zip.finish();
            } else {
                properties.store(out, packageName);
            }
        }
    }

    private void read(File file, SharedPreferences prefs) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            if (zipped) {
                ZipInputStream zip = new ZipInputStream(in);
                if (zip.getNextEntry() != null) {
                    properties.load(zip);
                }
            } else {
                properties.load(in);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : properties.stringPropertyNames()) {
            editor.putString(key, properties.getProperty(key));
        }
        editor.apply();
    }
}
