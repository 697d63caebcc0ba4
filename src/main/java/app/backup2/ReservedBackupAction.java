package app.backup2;

import android.content.Context;
import android.os.Handler;

import com.fm.datamigration.sony.R;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;

import java.lang.ref.WeakReference;

/**
 * Settings child 67849, a slot kept for a settings kind this version does not carry. It backs up
 * nothing, and createAction drops it because isPackageInstalled is false.
 */
public class ReservedBackupAction extends SettingsActionBase {
    public ReservedBackupAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.actionType = 67849;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_reserved);
        this.labelRes = R.string.action_name_reserved;
    }

    @Override
    public boolean prepareData() {
        return true;
    }

    @Override
    public boolean handleItem(ItemInfo item) {
        return false;
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        listener.onStepFinished(actionType, true);
        return true;
    }

    @Override
    protected boolean isPackageInstalled() {
        return false;
    }
}
