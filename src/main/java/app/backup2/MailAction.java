/*
 * Backs up and restores mail settings by broadcasting requests to the mail package and waiting for
 * its finish replies, with a 5 s limit. The first prepareData call arms the CountDownWaiter,
 * registers a MailReceiver, broadcasts the backup request with cachePath, creates an empty
 * placeholder JSON file and sets backedUp. The next call waits, then sends the file or logs that
 * it is missing. handleItem broadcasts the restore request and returns without waiting, and the
 * receiver reports the step finished when the reply arrives. cleanup resets the waiter and
 * unregisters the receiver shared by both directions.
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

public class MailAction extends SettingsActionBase
{
    // constants
    private final String backupFinishAction = "com.fm.datamigration.sony.email_backup_finish";
    /**
     * The receiver compares incoming actions against this field and backupFinishAction.
     */
    private final String restoreFinishAction = "com.fm.datamigration.sony.email_restore_finish";
    private final int timeoutMs = 5000; // timeout: 5s
    /**
     * Both broadcasts and isPackageInstalled use this package.
     */
    private final String packageName = "com.android.email";

    // variables
    private CountDownWaiter timer = new CountDownWaiter();
    /**
     * Created lazily and reused for backup and restore; it becomes null again only in
     * unregisterFinishReceiver.
     */
    private MailReceiver receiver;

    public MailAction(Context context, WeakReference<Handler> handlerRef)
    {
        super(context, handlerRef);

        // Above API 29 the folder is under the external directory's Download/DataMigration;
        // otherwise it is under the inherited cachePath. handleItem rebuilds the same MailSettings
        // folder from cacheRoot.
        if (SystemUtils.isApiAbove29()) {
            this.cachePath = StorageHelper.getExternalDirectory(context).getAbsolutePath()
                    + "/Download/DataMigration"
                    + File.separator + "MailSettings";
        } else {
            this.cachePath = this.cachePath + File.separator + "MailSettings";
        }
        // The receiver, the placeholder and the second prepareData pass all use this exact path.
        this.backupFile = this.cachePath + File.separator + "email_backup.json";
        this.actionType = 67847;
        this.backedUp = false;
        this.inProgress = false;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_mail);
        this.labelRes = R.string.action_name_mail;
    }

    private class MailReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Logger.info("MailAction", "Receive action = " + action);
            if (backupFinishAction.equals(action)) {
                File file = new File(backupFile);
                if (file.exists()){
                    totalLength = file.length();
                    // On a backup reply, totalLength is updated and message 5 is posted with arg1
                    // 2, but only if the file exists. A missing file still falls through to the
                    // reset.
                    handlerRef.get().obtainMessage(5, 2, -1).sendToTarget();
                }
            } else if (restoreFinishAction.equals(action)) {
                listener.onStepFinished(actionType, true);
            } else {
                // Unmatched actions return before the reset, so the waiter stays armed.
                return;
            }
            timer.reset();
        }
    }

    private void unregisterFinishReceiver() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    public boolean prepareData()
    {
        if (this.backedUp)
        {
            if (isBatchAddComplete()) {
                Logger.info("MailAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            // Skipped after a stop, so a cancelled run does not wait.
            if (!this.stopFlag.get()) {
                // The file check comes after this wait whether or not the reply arrived.
                timer.awaitTimeout(timeoutMs);
                File dir = new File(backupFile);
                if (dir.exists()) {
                    this.totalLength = dir.length();
                    sendSessionMessage(dir.getAbsolutePath(),
                            "/Download/DataMigration" + File.separator + "MailSettings",
                            67847);
                }else{
                    // A missing file is logged and nothing is sent; backedUp stays true.
                    Logger.error("MailAction", "Not send mailbox settings because the file doesn't exist");
                }
                timer.reset();
            }
            return true;
        }

        // Armed before registration and broadcast, so a quick reply cannot arrive before the
        // waiter is set.
        timer.set();

        if (receiver == null) {
             receiver = new MailReceiver();
        }
        IntentFilter filter = new IntentFilter(backupFinishAction);
        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        try
        {
            // A failure is only logged; the request is still broadcast.
            prepareDirectory(this.cachePath);
        }catch (IOException e)
        {
            Logger.error("MailAction", "Failed to back up mail settings!" + e);
            e.printStackTrace();
        }

        Logger.info("MailAction", "startBackupImpl mail settings: " + cachePath);
        // Here the request action is a literal, while the reply actions are fields.
        Intent i = new Intent("com.fm.datamigration.sony.email_backup");
        // This lets the broadcast reach the mail package even while it is stopped.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.putExtra("backuppath", cachePath);
        i.setPackage(packageName);
        context.sendBroadcast(i);
        // Set before the placeholder is created, so the next call sends whatever file is present.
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
        // The restore path comes from ActionBase.cacheRoot, not from this action's cachePath.
        String emailSettingsDirPath = ActionBase.cacheRoot
                + "/Download/DataMigration"
                + File.separator + "MailSettings";
        Logger.info("MailAction", "startRecoverImpl mail settings: " 
                + emailSettingsDirPath);
        if (receiver == null) {
            receiver = new MailReceiver();
        }
        IntentFilter filter = new IntentFilter(restoreFinishAction);

        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Armed but not awaited; the method returns right after the broadcast.
        timer.set();
        Intent i = new Intent("com.fm.datamigration.sony.email_restore");
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.putExtra("restorepath", emailSettingsDirPath);
        i.setPackage(packageName);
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
        return BackupSessionManager.getInstance(context).isPackageInstalled(packageName);
    }

    public void extendTimeout() {
        // Performs one more wait of timeoutMs on the shared waiter.
        timer.awaitTimeout(timeoutMs);
    }
}
