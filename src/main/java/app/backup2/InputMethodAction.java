/*
 * Backs up and restores input-method data by broadcasting to the input method package, which
 * writes or reads the files itself. The first prepareData call arms the shared CountDownWaiter,
 * registers an InputMethodReceiver for the backup-finish action, broadcasts the backup request
 * with cachePath and creates an empty placeholder zip. The next call waits on the waiter and sends
 * the zip through the listener. handleItem registers for the restore-finish action and broadcasts
 * the restore path without waiting, so completion is reported only when the receiver calls
 * onStepFinished. cleanup resets the waiter and unregisters the receiver.
 */
package app.backup2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.network.BackupSessionManager;
import app.util.CountDownWaiter;
import app.util.Logger;
import app.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class InputMethodAction extends SettingsActionBase {
    /**
     * These are requests sent to the input method package; the finish actions are the replies that
     * InputMethodReceiver matches.
     */
    private final String backupAction;

    private final String restoreAction;

    private final String backupFinishAction;

    private final String restoreFinishAction;

    private final int timeoutMs = 10000; // timeout: 10s

    /**
     * Set before each broadcast and reset by the receiver on a finish reply, or by cleanup.
     */
    private CountDownWaiter timer;

    /**
     * Created lazily and shared by backup and restore; it becomes null again only in
     * unregisterFinishReceiver.
     */
    private InputMethodReceiver receiver;

    public InputMethodAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.backupAction = "com.meizu.flyme.input.local.backup";
        this.restoreAction = "com.meizu.flyme.input.local.restore";
        this.backupFinishAction = "com.meizu.flyme.input.local.backup_finish";
        this.restoreFinishAction = "com.meizu.flyme.input.local.restore_finish";
        this.timer = new CountDownWaiter();

        // The folder is under the inherited cachePath at every API level, unlike the account and
        // mail actions.
        this.cachePath = this.cachePath + File.separator + "InputMethod";
        this.backupFile = this.cachePath + File.separator + "input_backup.zip";
        this.actionType = 67848;
        this.backedUp = false;
        this.inProgress = false;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_input_method);
        this.labelRes = R.string.action_name_input_method;
    }

    /**
     * The null check makes a second call, or a call with nothing registered, a no-op.
     */
    private void unregisterFinishReceiver() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    private class InputMethodReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("InputMethodAction", "Receive action = " + action);
            // On a backup reply, totalLength is set and message 5 is posted with arg1 3, but only
            // if the zip exists. If it is missing, control still reaches the reset below.
            if (backupFinishAction.equals(action)) {
                File file = new File(backupFile);
                if (file.exists()) {
                    totalLength = file.length();
                    handlerRef.get().obtainMessage(5,
                            3,  -1).sendToTarget();
                }
            } else if (restoreFinishAction.equals(action)) {
                listener.onStepFinished(actionType, true);
            } else {
                // Any other action returns without resetting the waiter.
                return;
            }
            timer.reset();
        }
    }

    @Override
    public boolean prepareData() {
        if (this.backedUp) {
            if (isBatchAddComplete()) {
                Logger.info("InputMethodAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            // Skipped after a stop, so a cancelled run neither waits nor sends.
            if (!this.stopFlag.get()) {
                // The zip is checked after this wait whether or not the reply came, and
                // totalLength is read again here.
                timer.awaitTimeout(timeoutMs);
                File dir = new File(backupFile);
                if (dir.exists()) {
                    this.totalLength = dir.length();
                    sendSessionMessage(dir.getAbsolutePath(),
                            "/Download/DataMigration" + File.separator + "InputMethod",
                            67848);
                }
                timer.reset();
            }
            return true;
        }

        // The waiter is armed before the receiver and the broadcast, so an early reply cannot
        // reset it before it is set.
        timer.set();

        if (receiver == null) {
             receiver = new InputMethodReceiver();
        }
        IntentFilter filter = new IntentFilter(backupFinishAction);
        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        try
        {
            // A failure is only logged; the request still goes out.
            prepareDirectory(this.cachePath);
        }catch (IOException e)
        {
            Logger.error("InputMethodAction", "Failed to back up input method settings!" + e);
            e.printStackTrace();
        }

        Logger.info("InputMethodAction", "startBackupImpl input method settings: " + cachePath);
        Intent i = new Intent(backupAction);
        i.putExtra("backuppath", cachePath);
        i.setPackage("com.meizu.flyme.input");
        // This lets the broadcast reach the package even while it is in the stopped state.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(i);
        // It is set before the placeholder exists, so the next call takes the send path regardless
        // of createNewFile's outcome.
        this.backedUp = true;

        File dir = new File(backupFile);
        try {
            dir.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean handleItem(ItemInfo itemInfo) {
        // The path is built from ActionBase.cacheRoot, not from this action's cachePath.
        String inputMethodDirPath = ActionBase.cacheRoot
                + "/Download/DataMigration"
                + File.separator + "InputMethod";
        Logger.info("InputMethodAction", "startRecoverImpl input method settings: "
                + inputMethodDirPath);
        if (receiver == null) {
            receiver = new InputMethodReceiver();
        }
        IntentFilter filter = new IntentFilter(restoreFinishAction);

        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The waiter is armed but not awaited here; handleItem returns right after the broadcast.
        timer.set();
        Intent i = new Intent(restoreAction);
        i.putExtra("restorepath", inputMethodDirPath);
        i.setPackage("com.meizu.flyme.input");
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(i);
        return true;
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        // Always false; restore runs through handleItem.
        return false;
    }

    @Override
    public void cleanup() {
        timer.reset();
        unregisterFinishReceiver();
    }

    @Override
    protected boolean isPackageInstalled() {
        return BackupSessionManager.getInstance(context).isPackageInstalled("com.meizu.flyme.input");
    }

    /**
     * Performs one more wait of timeoutMs on the shared waiter; the limit itself stays the same.
     */
    public void extendTimeout() {
        timer.awaitTimeout(timeoutMs);
    }
}
