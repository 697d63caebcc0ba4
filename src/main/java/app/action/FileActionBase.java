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
    public int getPercent() {
        // Progress is current over total as a percent, computed by FileUtils.
        return FileUtils.getPercent(current,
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
        itemCount++;
        TransferTask task = TransferTask.getInstance(context);
        if (task != null && item != null) {
            task.addItem(item);
        }
        return false;
    }

    @Override
    protected synchronized void notifyStatusChanged() {
        // Nothing is sent once a final status is reached.
        if (isDoneStatus(realStatus)) {
            Logger.log("FileActionBase",
                "No need notify. The status is " + realStatus);
             return;
        }

        Logger.log("FileActionBase",
            "name = " + name + ", current = " + current + ", total = " + total);
        // Incomplete and cancelled transfers share the same status
        if (current < total) {
            realStatus = 5;
        } else if (stopFlag.get()) {
                realStatus = 5;
            } else {
                realStatus = 4;
            }
        // Message 19 carries this action. The weak reference must still hold its handler.
        handlerRef.get().obtainMessage(19,
            this).sendToTarget();
    }
}
