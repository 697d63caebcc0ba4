package app.action;

import android.content.Context;
import android.os.Handler;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.util.FileUtils;
import app.util.Logger;

import com.fm.datamigration.sony.data.ActionBase;

import java.lang.ref.WeakReference;

public abstract class FileActionBase extends ActionBase {
    public FileActionBase(Context context, WeakReference<Handler> handler) {
        super(context, handler);
    }
    @Override
    public int getProgress() {
        // Progress is current over total as a percent, computed by FileUtils.
        return FileUtils.computePercent(current,
                total, 0);
    }

    @Override
    public boolean handleBatch(BatchInfo info) {
        return true;
    }
    @Override
    public boolean handleItem(ItemInfo item) {
        // Counts every call, even when the item is null or no transfer task exists, and always
        // returns false.
        handledCount++;
        TransferTask task = TransferTask.getInstance(context);
        if (task != null && item != null) {
            task.addItem(item);
        }
        return false;
    }

    @Override
    protected void notifyStatus() {
        // Nothing is sent once a final status is reached.
        if (isFinalStatus(status)) {
            Logger.log("FileActionBase",
                "No need notify. The status is " + status);
             return;
        }

        Logger.log("FileActionBase",
            "name = " + name + ", current = " + current + ", total = " + total);
        // Incomplete and cancelled transfers share the same status
        if (current < total) {
            status = 5;
        } else if (cancelled.get()) {
                status = 5;
            } else {
                status = 4;
            }
        // Message 19 carries this action. The weak reference must still hold its handler.
        handler.get().obtainMessage(19,
            this).sendToTarget();
    }
}
