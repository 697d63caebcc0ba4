package desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.backup2.SettingsActionBase;
import app.backup2.SettingsBackup;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.network.BackupSessionManager;
import app.util.CountDownWaiter;
import app.util.Logger;
import app.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Settings child 67844: the launcher's home screen layout. The launcher exports its layout to
 * launcher_backup.json in its own data folder when asked with "com.meizu.launcher.copytosdcard",
 * and restores it from the path given with "com.meizu.flyme.local.restore".
 */
public class DesktopLayoutAction extends SettingsActionBase {
    private static final String TAG = "DesktopLayoutAction";
    private static final String LAUNCHER = "com.meizu.flyme.launcher";
    private static final String LAYOUT_FILE = "launcher_backup.json";
    private static final String REMOTE_DIR = "/Download/DataMigration" + File.separator + "DesktopLayout";
    private static final int TIMEOUT_MS = 10000;

    private final CountDownWaiter timer = new CountDownWaiter();
    private BroadcastReceiver receiver;

    public DesktopLayoutAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.cachePath = this.cachePath + File.separator + "DesktopLayout";
        this.backupFile = this.cachePath + File.separator + LAYOUT_FILE;
        this.actionType = 67844;
        this.backedUp = false;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_desktop_layout);
        this.labelRes = R.string.action_name_desktop_layout;
    }

    /**
     * The first call asks the launcher for its layout and waits for the file, at most 10 s; a
     * later call sends the copy.
     */
    @Override
    public boolean prepareData() {
        if (backedUp) {
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            if (new File(backupFile).exists()) {
                sendSessionMessage(backupFile, REMOTE_DIR, 67844);
            }
            return true;
        }
        File exported = new File(ActionBase.cacheRoot + "/Android/data/" + LAUNCHER, LAYOUT_FILE);
        exported.delete();
        Intent intent = new Intent("com.meizu.launcher.copytosdcard");
        intent.setPackage(LAUNCHER);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!exported.exists() && System.currentTimeMillis() < deadline && !stopFlag.get()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        try {
            prepareDirectory(cachePath);
        } catch (IOException e) {
            Logger.error(TAG, "Failed to back up the layout!", e);
            return false;
        }
        if (!exported.exists() || !SettingsBackup.copyFile(exported.getAbsolutePath(), backupFile)) {
            Logger.warn(TAG, "The launcher gave no layout");
            return false;
        }
        totalLength = new File(backupFile).length();
        backedUp = true;
        return true;
    }

    @Override
    public boolean handleItem(ItemInfo item) {
        return false;
    }

    /**
     * Copies the received layout to Download and asks the launcher to load it, waiting at most
     * 10 s for "com.meizu.flyme.local.restore.finished".
     */
    @Override
    public boolean handleBatch(BatchInfo batch) {
        String received = ActionBase.cacheRoot + REMOTE_DIR + File.separator + LAYOUT_FILE;
        String target = ActionBase.cacheRoot + File.separator + Environment.DIRECTORY_DOWNLOADS
                + File.separator + LAYOUT_FILE;
        new File(target).delete();
        if (!SettingsBackup.copyFile(received, target)) {
            listener.onStepFinished(actionType, false);
            return true;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onStepFinished(actionType, true);
                timer.reset();
            }
        };
        IntentFilter filter = new IntentFilter("com.meizu.flyme.local.restore.finished");
        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        timer.set();
        Intent intent = new Intent("com.meizu.flyme.local.restore");
        intent.putExtra("restorepath", target);
        intent.setPackage(LAUNCHER);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        timer.awaitTimeout(TIMEOUT_MS);
        cleanup();
        return true;
    }

    @Override
    public void cleanup() {
        timer.reset();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected boolean isPackageInstalled() {
        return BackupSessionManager.getInstance(context).isPackageInstalled(LAUNCHER);
    }
}
