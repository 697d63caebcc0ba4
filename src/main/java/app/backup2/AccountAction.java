/*
 * Backs up and restores account data by sending broadcasts to an external package, which writes or
 * reads the files itself. The first prepareData call arms the shared CountDownWaiter, registers an
 * AccountReceiver for the backup-finish action, broadcasts the backup request naming cachePath,
 * creates an empty placeholder file and sets backedUp. The next call waits on the waiter and then
 * hands the file to the listener. handleItem registers for the restore-finish action, broadcasts
 * the restore path and waits. The receiver updates totalLength, notifies the handler or listener
 * and resets the waiter, and cleanup resets it and unregisters the receiver.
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
import app.util.StorageHelper;
import app.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AccountAction extends SettingsActionBase
{
    /**
     * These are requests sent to the target package; the two finish actions are the replies that
     * AccountReceiver matches.
     */
    private final String backupAction;

    private final String restoreAction;

    private final String backupFinishAction;

    private final String restoreFinishAction;

    /**
     * Both broadcasts and isPackageInstalled use this package.
     */
    private final String packageName;

    /**
     * Shared by prepareData, handleItem and the receiver: it is set before a broadcast goes out
     * and reset by the receiver on a finish reply, or by cleanup.
     */
    private CountDownWaiter timer;
    private final int timeoutMs = 10000; // timeout: 10s
    /**
     * Created lazily and reused for both directions; it becomes null again only in
     * unregisterFinishReceiver.
     */
    private AccountReceiver receiver;

    public AccountAction(Context context, WeakReference<Handler> handlerRef)
    {
        super(context, handlerRef);
        this.backupAction = "com.meizu.account.local.backup";
        this.restoreAction = "com.meizu.account.local.restore";
        this.backupFinishAction = "com.meizu.account.local.backup_finish";
        this.restoreFinishAction = "com.meizu.account.local.restore_finish";
        this.packageName = "com.meizu.account";
        this.timer = new CountDownWaiter();

        // Above API 29 the folder sits under the external directory's Download/DataMigration;
        // otherwise it is appended to the inherited cachePath. Either way it ends in the Account
        // folder that handleItem rebuilds on restore.
        if (SystemUtils.isApiAbove29()) {
            this.cachePath = StorageHelper.getExternalDirectory(context).getAbsolutePath()
                    + "/Download/DataMigration" + File.separator + "Account";
        } else {
            this.cachePath = this.cachePath + File.separator + "Account";
        }
        this.backupFile = this.cachePath + File.separator + "mz_backup_account.xml";
        // The same literal is passed to sendSessionMessage in prepareData and to onStepFinished.
        this.actionType = 67850;
        this.backedUp = false;
        this.inProgress = false;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_account);
        this.labelRes = R.string.action_name_account;
    }

    /**
     * The null check lets cleanup run safely when no receiver was ever registered, and running it
     * twice has no further effect.
     */
    private void unregisterFinishReceiver() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    private class AccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("FlymeAccountAction", "Receive action = " + action);
            // On a backup reply, totalLength is updated and message 5 is posted with arg1 4, but
            // only if the file exists. If the file is missing, control still reaches the reset
            // below.
            if (backupFinishAction.equals(action)) {
                File file = new File(backupFile);
                if (file.exists()) {
                    totalLength = file.length();
                    handlerRef.get().obtainMessage(5,
                            4,  -1)
                            .sendToTarget();
                }
            } else if (restoreFinishAction.equals(action)) {
                listener.onStepFinished(actionType, true);
            } else {
                // Other actions return without resetting, so the waiter stays armed.
                return;
            }
            timer.reset();
        }
    }

    @Override
    public boolean prepareData()
    {
        // This is the second pass: the request already went out, so the method only waits and
        // sends.
        if (this.backedUp)
        {
            if (isBatchAddComplete()) {
                Logger.info("FlymeAccountAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            // Skipped once stopped, so a cancelled run does not wait.
            if (!this.stopFlag.get()) {
                // The file is checked after this wait whether or not the finish reply arrived, and
                // totalLength is refreshed here in case the receiver never ran.
                timer.awaitTimeout(timeoutMs);
                File dir = new File(backupFile);
                if (dir.exists()) {
                    this.totalLength = dir.length();
                    sendSessionMessage(dir.getAbsolutePath(),
                            "/Download/DataMigration" + File.separator + "Account",
                            67850);
                }
                timer.reset();
            }
            return true;
        }

        // The waiter is armed before the receiver is registered and the broadcast sent, so a quick
        // reply cannot reset it before it is set.
        timer.set();

        if (receiver == null) {
             receiver = new AccountReceiver();
        }
        IntentFilter filter = new IntentFilter(backupFinishAction);
        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        try
        {
            // A failure is only logged; the broadcast is still sent.
            prepareDirectory(this.cachePath);
        }catch (IOException e)
        {
            Logger.error("FlymeAccountAction", "Failed to back up account settings!" + e);
            e.printStackTrace();
        }

        Logger.info("FlymeAccountAction", "startBackupImpl account settings: " + cachePath);
        Intent i = new Intent(backupAction);
        i.putExtra("backuppath", cachePath);
        i.setPackage(packageName);
        // This lets the broadcast reach the package even if it is in the stopped state.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(i);
        // It is set before the placeholder is made, so the next call takes the send path whatever
        // createNewFile does.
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
        // The restore path is built from ActionBase.cacheRoot rather than from this action's
        // cachePath.
        String accountSettingsDirPath = ActionBase.cacheRoot
                + "/Download/DataMigration"
                + File.separator + "Account";
        Logger.info("FlymeAccountAction", "startRecoverImpl account settings: "
                + accountSettingsDirPath);
        if (receiver == null) {
            receiver = new AccountReceiver();
        }
        IntentFilter filter = new IntentFilter(restoreFinishAction);

        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Here the waiter is armed after registration. handleItem then blocks in the wait below
        // until the reply resets the waiter or the limit passes.
        timer.set();
        Intent i = new Intent(restoreAction);
        i.putExtra("restorepath", accountSettingsDirPath);
        i.setPackage(packageName);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(i);
        timer.awaitTimeout(timeoutMs);
        return true;
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        // Always false; restore runs through handleItem.
        return false;
    }

    @Override
    public void cleanup() {
        // The waiter is reset before the receiver is unregistered, so any pending wait is released
        // as well.
        timer.reset();
        unregisterFinishReceiver();
    }

    @Override
    protected boolean isPackageInstalled() {
        return BackupSessionManager.getInstance(context)
                .isPackageInstalled(packageName);
    }

    /**
     * Performs one more wait of timeoutMs on the shared waiter; timeoutMs itself is never changed.
     */
    public void extendTimeout() {
        timer.awaitTimeout(timeoutMs);
    }
}
