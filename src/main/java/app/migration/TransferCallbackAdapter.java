/*
 * Provides an empty, no-op implementation of every transfer callback. A listener can subclass it
 * and override only the events it needs, such as progress, status or per-item results, while the
 * rest stay silent.
 */
package app.migration;

import com.fm.datamigration.sony.data.ActionBase;

import app.migration.task.ItemInfo;

public class TransferCallbackAdapter {
    public void onActionBegin(ActionBase actionBase) {
    }

    public void onProgressChanged(int totalProgress) {
    }

    public void onStatusChanged(int status, boolean needSync) {
    }

    public void onActionEnd(ActionBase actionBase) {
    }

    public void onCancel() {
    }

    public void onFinish() {
    }

    public void onStart() {
    }

    public void onError(int error) {
    }

    public void onCount(int itemCount) {
    }

    public void onActionProgress(ActionBase actionBase) {
    }

    public void onActionFailed(ActionBase actionBase) {
    }

    public void onSpeedChanged(int speed) {
    }

    public void onItemResult(int itemType, ItemInfo itemInfo) {
    }

    public void onIdle() {
    }
}
