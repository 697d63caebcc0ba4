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
    private final String backupAction;

    private final String restoreAction;

    private final String backupFinishAction;

    private final String restoreFinishAction;

    private final String packageName;

    private CountDownWaiter timer;
    private final int timeoutMs = 10000; // timeout: 10s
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

        if (SystemUtils.isApiAbove29()) {
            this.path = StorageHelper.getRootPath(context)
                    + "/Download/DataMigration" + File.separator + "Account";
        } else {
            this.path = this.path + File.separator + "Account";
        }
        this.backupFile = this.path + File.separator + "mz_backup_account.xml";
        this.type = 67850;
        this.backedUp = false;
        this.inProgress = false;
        this.iconRes = R.drawable.action_settings;
        this.title = context.getString(R.string.action_name_account);
        this.titleRes = R.string.action_name_account;
    }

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
            if (backupFinishAction.equals(action)) {
                File file = new File(backupFile);
                if (file.exists()) {
                    backupSize = file.length();
                    handlerRef.get().obtainMessage(5,
                            4,  -1)
                            .sendToTarget();
                }
            } else if (restoreFinishAction.equals(action)) {
                listener.onStepFinished(type, true);
            } else {
                return;
            }
            timer.countDown();
        }
    }

    @Override
    public boolean startBackupImpl()
    {
        if (this.backedUp)
        {
            if (isBatchInWlanSession()) {
                Logger.info("FlymeAccountAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            if (!this.cancelled.get()) {
                timer.await(10000);
                File dir = new File(backupFile);
                if (dir.exists()) {
                    this.backupSize = dir.length();
                    sendFile(dir.getAbsolutePath(),
                            "/Download/DataMigration" + File.separator + "Account",
                            67850);
                }
                timer.countDown();
            }
            return true;
        }

        timer.reset();

        if (receiver == null) {
             receiver = new AccountReceiver();
        }
        IntentFilter intent = new IntentFilter(backupFinishAction);
        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, intent, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, intent);
        }

        try
        {
            prepareDirectory(this.path);
        }catch (IOException e)
        {
            Logger.error("FlymeAccountAction", "Failed to back up account settings!" + e);
            e.printStackTrace();
        }

        Logger.info("FlymeAccountAction", "startBackupImpl account settings: " + path);
        Intent i = new Intent(backupAction);
        i.putExtra("backuppath", path);
        i.setPackage(packageName);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(i);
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
    public boolean startRecoverImpl(ItemInfo itemInfo) {
        String acccountSettingsDirPath = ActionBase.storageRoot
                + "/Download/DataMigration"
                + File.separator + "Account";
        Logger.info("FlymeAccountAction", "startRecoverImpl account settings: "
                + acccountSettingsDirPath);
        if (receiver == null) {
            receiver = new AccountReceiver();
        }
        IntentFilter intent = new IntentFilter(restoreFinishAction);

        if (SystemUtils.isApiAbove32()) {
            context.registerReceiver(receiver, intent, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, intent);
        }
        timer.reset();
        Intent i = new Intent(restoreAction);
        i.putExtra("restorepath", acccountSettingsDirPath);
        i.setPackage(packageName);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(i);
        timer.await(timeoutMs);
        return true;
    }

    @Override
    public boolean startRecoverImpl(BatchInfo batch) {
        return false;
    }

    @Override
    public void cleanup() {
        timer.countDown();
        unregisterFinishReceiver();
    }

    @Override
    protected boolean isPackageInstalled() {
        return BackupSessionManager.getInstance(context)
                .isPackageInstalled(packageName);
    }

    public void extendTimeout() {
        timer.await(timeoutMs);
    }
}
